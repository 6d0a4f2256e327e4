/*
 * Builds a fixed 255 - v table once in the constructor and passes it for all three channels to the
 * native colour map on each apply.
 */
package app.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import filter.ImageFilter;
import lib.image.filter.jni.LNativeFilter;

/**
 * Negative image: every channel v becomes 255 - v.
 */
class InvertFilter extends ImageFilter {
    private final int[] table = new int[256];

    public InvertFilter(Context context, String name, String label) {
        super(context, name, label);
        // For example, 0 maps to 255 and 200 maps to 55; alpha is not part of the table.
        for (int i = 0; i < 256; i++) {
            table[i] = 255 - i;
        }
    }

    @Override
    public int getFlags() {
        return 6151;
    }

    @Override
    public Rect apply(Bitmap src, Bitmap dst, boolean preview) {
        LNativeFilter.applyColorMapRGB(src, dst, table, table, table);
        return null;
    }
}
