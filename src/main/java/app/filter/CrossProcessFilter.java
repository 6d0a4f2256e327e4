/*
 * Builds three 256-entry colour maps each time the filter runs, from the Amount parameter, and
 * hands them to the native colour-map call. Red and green add a smoothstep-minus-identity bend,
 * and blue leans toward a flat line, so Amount 0 yields the identity for all three channels.
 */
package app.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import app.filterbase.IntParam;
import app.stringkeys.ResourceUtils;
import filter.ImageFilter;
import lib.image.filter.jni.LNativeFilter;

/**
 * Cross processing: red and green get an S-shaped contrast curve (green half as strong), blue is
 * flattened toward the middle; Amount mixes the curves in.
 */
class CrossProcessFilter extends ImageFilter {
    private final int[] red = new int[256];
    private final int[] green = new int[256];
    private final int[] blue = new int[256];

    public CrossProcessFilter(Context context, String name, String label) {
        super(context, name, label);
        addParam(new IntParam("Amount", ResourceUtils.getString(context, 158), 0, 100, 50));
    }

    @Override
    public int getFlags() {
        return 6151;
    }

    @Override
    public Rect apply(Bitmap src, Bitmap dst, boolean preview) {
        // Amount 0..100 becomes 0..1, so the tables are rebuilt on every call to follow the
        // current value.
        float amount = ((IntParam) getParam(0)).getValue() / 100.0f;
        for (int i = 0; i < 256; i++) {
            float x = i / 255.0f;
            // s is zero at 0 and 1, so red and green keep black and white; at i=64 and Amount 50,
            // red is 52 and green is 58.
            float s = x * x * (3 - 2 * x) - x;
            red[i] = Math.round(255 * (x + s * amount));
            green[i] = Math.round(255 * (x + s * amount / 2));
            // Blue at full Amount runs from about 32 up to 223; at i=64 and Amount 50 it gives 72.
            blue[i] = Math.round(255 * (x + (0.125f + 0.75f * x - x) * amount));
        }
        LNativeFilter.applyColorMapRGB(src, dst, red, green, blue);
        return null;
    }
}
