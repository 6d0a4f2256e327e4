package filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;

import app.shape.BaseShape;
import filter.ImageFilter;
import lib.image.bitmap.BitmapUtils;

/**
 * Free crop: the photo view applies it through the shape or brush mask (inverted, so outside the
 * kept area), where it leaves the "color" value, or transparency when none is set. Its result is
 * the bounding rectangle in the image of the kept "shape", which the photo view hands in.
 */
public class CropFilter extends ImageFilter {
    public CropFilter(Context context, String key, String label) {
        super(context, key, label);
    }

    @Override
    public int getFlags() {
        // 6 is shape (2) plus brush (4) mode, with no whole-image bit.
        return 6;
    }

    @Override
    public Rect apply(Bitmap src, Bitmap dst, boolean preview) {
        Object color = getParameter("color");
        Canvas canvas = new Canvas(dst);
        // SRC replaces dst's pixels, alpha included, so without a colour they become fully
        // transparent.
        canvas.drawColor(color instanceof Integer ? (Integer) color : 0, PorterDuff.Mode.SRC);
        BitmapUtils.releaseCanvas(canvas);
        BaseShape shape = (BaseShape) getParameter("shape");
        if (shape == null) {
            return null;
        }
        RectF bounds = new RectF();
        shape.getRotatedBounds(bounds);
        Rect r = new Rect();
        // roundOut takes the enclosing integer rectangle, e.g. 1.2..5.6 becomes 1..6.
        bounds.roundOut(r);
        // Clipped to the bitmap; a shape wholly outside it gives null, the whole image.
        return r.intersect(0, 0, dst.getWidth(), dst.getHeight()) ? r : null;
    }
}
