package filterbase;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;

import filter.ImageFilter;
import lib.image.bitmap.BitmapUtils;

/**
 * Base of the filters that are one 4x5 colour matrix.
 */
public abstract class ColorMatrixFilter extends ImageFilter {
    private final Paint paint;

    public ColorMatrixFilter(Context context, String key, String label) {
        super(context, key, label);
        // One Paint is reused for every run of this filter.
        paint = createPaint();
    }

    /** Draws src into dst through the row-major 4x5 matrix. */
    protected void applyColorMatrix(Bitmap src, Bitmap dst, float[] matrix) {
        Canvas canvas = new Canvas(dst);
        // Cleared first so transparent areas of the source stay transparent.
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        // A new colour filter is built on each call because the matrix can differ between runs.
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        BitmapUtils.drawBitmapAntiAlias(canvas, src, 0.0f, 0.0f, paint, false);
        // Removed afterwards so the reused paint carries no colour filter into the next draw.
        paint.setColorFilter(null);
        BitmapUtils.releaseCanvas(canvas);
    }
}
