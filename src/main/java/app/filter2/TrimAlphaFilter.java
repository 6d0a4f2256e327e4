package app.filter2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import filter.ImageFilter;
import lib.image.filter.jni.LNativeFilter;

/**
 * Cuts off the fully transparent rows and columns around the image: the result is the source,
 * limited to the bounds of its visible pixels (null when there is nothing to cut).
 */
class TrimAlphaFilter extends ImageFilter {
    public TrimAlphaFilter(Context context, String name, String localizeKey) {
        super(context, name, localizeKey);
    }

    @Override
    public Rect apply(Bitmap bitmap, Bitmap out, boolean preview) {
        LNativeFilter.copyPixels(bitmap, out);
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // One row buffer is reused for every row instead of reading all pixels at once.
        int[] row = new int[w];
        // The starting values are inverted so the first visible pixel replaces them. right stays
        // -1 only when no pixel is visible.
        int left = w, top = h, right = -1, bottom = -1;
        for (int y = 0; y < h; y++) {
            bitmap.getPixels(row, 0, w, 0, y, w, 1);
            for (int x = 0; x < w; x++) {
                // Alpha is the top byte of ARGB. The unsigned shift keeps it within 0..255.
                if ((row[x] >>> 24) != 0) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    // Rows are scanned top to bottom, so the last row with a visible pixel is the
                    // bottom, and no max is needed.
                    bottom = y;
                }
            }
        }
        // Null is returned for a fully transparent image and when the visible bounds already fill
        // the whole image.
        if (right < 0 || (left == 0 && top == 0 && right == w - 1 && bottom == h - 1)) {
            return null;
        }
        // Right and bottom are exclusive. Visible columns 2..5 give left 2 and right 6.
        return new Rect(left, top, right + 1, bottom + 1);
    }

    @Override
    public int getFlags() {
        return 6145;
    }
}
