/*
 * Fills the output with a single chosen color, which defaults to 0 (fully transparent). The full
 * render replaces dst outright, and the preview draws part of the source instead of the color.
 */
package app.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Rect;

import lib.image.filter.ColorOption;
import filter.ImageFilter;
import app.stringkeys.ResourceUtils;
import lib.image.bitmap.BitmapUtils;

class ColorFillFilter extends ImageFilter {
    public ColorFillFilter(Context context, String title, String cat) {
        super(context, title, cat);
        addParam(new ColorOption("Color",
                ResourceUtils.getString(context, 141), 0, 11));
    }
    @Override
    public int getFlags() {
        return 6;
    }

    @Override
    public Rect apply(Bitmap src, Bitmap dst, boolean preview) {
        int color = ((ColorOption) getParam(0)).getColor();
        Canvas canvas = new Canvas(dst);
        if (preview) {
            // Preview shows the left half of the source.
            canvas.drawColor(0, PorterDuff.Mode.CLEAR);
            canvas.clipRect(0, 0, src.getWidth() / 2.0f, src.getHeight());
            BitmapUtils.drawBitmapAntiAlias(canvas, src, 0.0f, 0.0f, null, false);
        } else {
            // SRC mode writes the color exactly, alpha included, so a translucent color is not
            // mixed with the pixels dst held before.
            canvas.drawColor(color, PorterDuff.Mode.SRC);
        }
        BitmapUtils.releaseCanvas(canvas);
        return null;
    }
}
