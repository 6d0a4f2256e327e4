package filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import lib.exception.LException;
import lib.image.filter.jni.LNativeFilter;

/**
 * Tone curves and levels: "colorMap" holds four 256-entry tables (red, green, blue, then RGB,
 * which applies after the channel's own). With "initHistogram" set, the next run first stores the
 * source's red, green, blue and luminance histograms as "histogram" (long[4][256]).
 */
public class ColorCurveFilterImpl extends ImageFilter {
    private final int[][] tables = new int[3][256];

    public ColorCurveFilterImpl(Context context, String key, String label) {
        super(context, key, label);
    }

    @Override
    public int getFlags() {
        return 1;
    }

    @Override
    public boolean hasEffect() {
        // Four identity tables mean no effect. Any entry with table[i] != i, in any table, counts
        // as an effect.
        int[][] map = (int[][]) getParameter("colorMap");
        if (map == null) {
            return false;
        }
        for (int[] table : map) {
            for (int i = 0; i < 256; i++) {
                if (table[i] != i) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public Rect apply(Bitmap src, Bitmap dst, boolean preview) throws LException {
        if (Boolean.TRUE.equals(getParameter("initHistogram"))) {
            long[][] histogram = new long[4][256];
            LNativeFilter.getHistogramRGB(src, histogram[0], histogram[1], histogram[2]);
            LNativeFilter.getHistogramY(src, histogram[3]);
            setParameter("histogram", histogram);
            // The flag is cleared after one run, so the histograms describe the source before
            // curves and are not recomputed on later runs.
            setParameter("initHistogram", Boolean.FALSE);
        }
        int[][] map = (int[][]) getParameter("colorMap");
        if (map == null) {
            LNativeFilter.copyPixels(src, dst);
            return null;
        }
        for (int c = 0; c < 3; c++) {
            for (int i = 0; i < 256; i++) {
                // The RGB curve is applied after the channel's own curve. If red maps 100 to 120
                // and RGB maps 120 to 130, then red 100 becomes 130.
                tables[c][i] = map[3][map[c][i]];
            }
        }
        LNativeFilter.applyColorMapRGB(src, dst, tables[0], tables[1], tables[2]);
        return null;
    }
}
