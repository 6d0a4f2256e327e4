package app.effects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;

import app.filterbase.IntParam;
import app.stringkeys.ResourceUtils;
import filter.ImageFilter;
import lib.image.bitmap.BitmapUtils;
import lib.image.filter.ColorOption;

/**
 * A border of one colour around the image; the framed image is fitted into the output, centred,
 * and its rect returned. Thickness is in 1/10000 of the shorter side. The other plain frames draw
 * their own border through drawBorder.
 */
class ColorFilter2 extends ImageFilter {
    protected final Paint paint;

    public ColorFilter2(Context context, String name, String label) {
        this(context, name, label, 0xFFFFFFFF);
    }

    protected ColorFilter2(Context context, String name, String label, int color) {
        super(context, name, label);
        // The range 0..2000 means 0–20% of the shorter side, and the default 500 means 5%.
        IntParam thickness = new IntParam("Thickness", ResourceUtils.getString(context, 157), 0, 2000, 500);
        thickness.setScale(10000);
        addParam(thickness);
        addParam(new ColorOption("Color", ResourceUtils.getString(context, 141), color, 3));
        paint = createPaint();
    }

    @Override
    public int getFlags() {
        return 6145;
    }

    @Override
    public Rect apply(Bitmap src, Bitmap dst, boolean preview) {
        // Previews use a fixed 15% border.
        int thickness = preview ? 1500 : ((IntParam) getParam(0)).getValue();
        int color = ((ColorOption) getParam(1)).getColor();
        int w = src.getWidth();
        int h = src.getHeight();
        // Example: a 1000x800 image at 500 gives a border of 40, so the card is 1080x880.
        float border = Math.min(w, h) * thickness / 10000.0f;
        float totalWidth = w + border * 2;
        float totalHeight = h + border * 2;
        // Fits the whole card into dst, keeping its aspect ratio.
        float scale = Math.min(dst.getWidth() / totalWidth, dst.getHeight() / totalHeight);
        // At least 1 px, so the returned rect is never empty.
        int cw = Math.max((int) (totalWidth * scale), 1);
        int ch = Math.max((int) (totalHeight * scale), 1);
        int x = (dst.getWidth() - cw) / 2;
        int y = (dst.getHeight() - ch) / 2;
        Canvas canvas = new Canvas(dst);
        // dst is cleared first, because the centred card may leave margins uncovered.
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        canvas.translate(x, y);
        // The clip is set before scaling, so it is in pixels and matches the returned rect.
        canvas.clipRect(0, 0, cw, ch);
        canvas.scale(scale, scale);
        drawBorder(canvas, totalWidth, totalHeight, border, color);
        // drawBorder may leave a shader (airmail) or stroke style (wood) on the shared paint;
        // these are reset before the image is drawn.
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFFFFFFF);
        BitmapUtils.drawBitmapAntiAlias(canvas, src, border, border, paint, false);
        drawOver(canvas, totalWidth, totalHeight, border);
        BitmapUtils.releaseCanvas(canvas);
        return new Rect(x, y, x + cw, y + ch);
    }

    /** Fills the whole card, which the image then covers except for the border. */
    protected void drawBorder(Canvas canvas, float width, float height, float border, int color) {
        paint.setColor(color);
        canvas.drawRect(0, 0, width, height, paint);
    }

    /** Draws over the framed image. */
    protected void drawOver(Canvas canvas, float width, float height, float border) {
    }
}
