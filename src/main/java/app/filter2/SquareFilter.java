/*
 * Copies the image unchanged and returns the centred square as the region to keep.
 */
package app.filter2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import filter.ImageFilter;
import lib.image.filter.jni.LNativeFilter;

/**
 * Keeps the centred square of the image, its side the shorter side.
 */
class SquareFilter extends ImageFilter {
    public SquareFilter(Context context, String name, String localizeKey) {
        super(context, name, localizeKey);
    }

    @Override
    public Rect apply(Bitmap bitmap, Bitmap out, boolean preview) {
        LNativeFilter.copyPixels(bitmap, out);
        return centerSquare(bitmap.getWidth(), bitmap.getHeight());
    }

    /**
     * For example, w=400 and h=300 give a size of 300 and Rect(50, 0, 350, 300). With an odd
     * difference, such as w=401, integer division puts the extra column on the right.
     */
    static Rect centerSquare(int w, int h) {
        int size = Math.min(w, h);
        int x = (w - size) / 2;
        int y = (h - size) / 2;
        return new Rect(x, y, x + size, y + size);
    }

    @Override
    public int getFlags() {
        return 6145;
    }
}
