package app.effects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;

import app.filterbase.IntParam;
import app.stringkeys.ResourceUtils;
import filter.ImageFilter;
import lib.image.bitmap.BitmapUtils;
import lib.image.filter.ColorOption;

/**
 * Outlines the shape of the image's visible pixels: a copy in the outline colour is drawn shifted
 * around a circle of the outline's thickness, then the image on top. Thickness is in 1/1000 of the
 * shorter side; the result is fitted into the output and its rect returned.
 */
class OutlineFilter extends ImageFilter {
    private final Paint paint;

    public OutlineFilter(Context context, String name, String label) {
        super(context, name, label);
        // The range 1..100 means 0.1–10% of the shorter side, and the default 20 means 2%.
        IntParam thickness = new IntParam("Thickness", ResourceUtils.getString(context, 157), 1, 100, 20);
        thickness.setScale(1000);
        addParam(thickness);
        addParam(new ColorOption("Color", ResourceUtils.getString(context, 141), 0xFF000000, 3));
        paint = createPaint();
    }

    @Override
    public int getFlags() {
        return 6145;
    }

    @Override
    public Rect apply(Bitmap src, Bitmap dst, boolean preview) {
        // Previews use a 6% outline.
        int thickness = preview ? 60 : ((IntParam) getParam(0)).getValue();
        int color = ((ColorOption) getParam(1)).getColor();
        int w = src.getWidth();
        int h = src.getHeight();
        // The outline is at least 1 px.
        float border = Math.max(Math.min(w, h) * thickness / 1000.0f, 1);
        // A margin of border on each side leaves room for the shifted copies.
        float scale = Math.min(dst.getWidth() / (w + border * 2), dst.getHeight() / (h + border * 2));
        int cw = Math.max((int) ((w + border * 2) * scale), 1);
        int ch = Math.max((int) ((h + border * 2) * scale), 1);
        int x = (dst.getWidth() - cw) / 2;
        int y = (dst.getHeight() - ch) / 2;
        Canvas canvas = new Canvas(dst);
        // dst is cleared because the fitted area may not cover it.
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        canvas.translate(x, y);
        canvas.scale(scale, scale);
        // The colour replaces every pixel's colour and scales its alpha.
        paint.setColorFilter(new ColorMatrixColorFilter(new float[]{
                0, 0, 0, 0, (color >> 16) & 0xFF,
                0, 0, 0, 0, (color >> 8) & 0xFF,
                0, 0, 0, 0, color & 0xFF,
                0, 0, 0, ((color >> 24) & 0xFF) / 255.0f, 0}));
        // There are 16 copies at 22.5° steps on a circle of radius border. For example, i = 4
        // gives a = π/2, an offset of (0, +border).
        for (int i = 0; i < 16; i++) {
            double a = Math.PI * i / 8;
            BitmapUtils.drawBitmapAntiAlias(canvas, src, border + (float) (Math.cos(a) * border),
                    border + (float) (Math.sin(a) * border), paint, false);
        }
        // The image itself keeps its own colours.
        paint.setColorFilter(null);
        BitmapUtils.drawBitmapAntiAlias(canvas, src, border, border, paint, false);
        BitmapUtils.releaseCanvas(canvas);
        return new Rect(x, y, x + cw, y + ch);
    }
}
