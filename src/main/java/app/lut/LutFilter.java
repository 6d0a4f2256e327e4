package app.lut;

import android.content.Context;

import filter.ImageFilter;

/**
 * Base of the look-up-table filters: a 256-entry table that moves from the identity toward one of
 * the tables below by an amount in percent.
 */
public abstract class LutFilter extends ImageFilter {
    /** Darkening and brightening curves for the brightness filter. */
    protected static final int[] darkTable = new int[256];
    protected static final int[] brightTable = new int[256];
    /** The image blended with itself: colour burn, colour dodge and vivid light. */
    protected static final int[] contrastCurve = new int[256];
    protected static final int[] gammaCurve = new int[256];
    protected static final int[] curve = new int[256];

    static {
        for (int i = 0; i < 256; i++) {
            float x = i / 255.0f;
            // For i = 128, x is about 0.502, so the dark entry is 64 and the bright entry is 191.
            darkTable[i] = Math.round(255 * x * x);
            brightTable[i] = Math.round(255 * (1 - (1 - x) * (1 - x)));
            // This uses integer division. For i = 128 the entry is 255 - 127 * 255 / 128 = 2.
            contrastCurve[i] = i == 0 ? 0 : Math.max(0, 255 - (255 - i) * 255 / i);
            // For i = 128 the entry is 128 * 255 / 127 = 257, clamped to 255.
            gammaCurve[i] = i == 255 ? 255 : Math.min(255, i * 255 / (255 - i));
            // Below 128 the burn form uses 2 * i; from 128 up the dodge form uses 2 * (256 - i).
            curve[i] = i < 128 ? (i == 0 ? 0 : Math.max(0, 255 - (255 - i) * 255 / (2 * i)))
                    : Math.min(255, i * 255 / (2 * (256 - i)));
        }
    }

    public LutFilter(Context context, String key, String label) {
        super(context, key, label);
    }

    /** lut[i] = i + (table[i] - i) * amount / 100. */
    protected void buildLookup(int[] table, int amount, int[] lut) {
        for (int i = 0; i < 256; i++) {
            // Amount 0 gives the identity and 100 gives the table. Division truncates toward zero:
            // i = 128 with table 64 and amount 50 gives 96.
            lut[i] = Math.max(0, Math.min(255, i + (table[i] - i) * amount / 100));
        }
    }
}
