package app.filter2;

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

/**
 * Stretches the image by a percentage along each axis; the result is fitted into the output and
 * centred, and its rect returned.
 */
class StretchFilter extends ImageFilter {
    private final Paint paint;

    public StretchFilter(Context context, String name, String localizeKey) {
        super(context, name, localizeKey);
        // Both amounts range from 50 to 200 percent; 100 leaves that axis unchanged.
        addParam(new IntParam("AmountX", ResourceUtils.getString(context, 127), 50, 200, 100));
        addParam(new IntParam("AmountY", ResourceUtils.getString(context, 128), 50, 200, 100));
        paint = createPaint();
    }

    @Override
    public Rect apply(Bitmap bitmap, Bitmap out, boolean preview) {
        int amountX = ((IntParam) getParam(0)).getValue();
        int amountY = ((IntParam) getParam(1)).getValue();
        // The preview stretches to one and a half times the width so the effect can be seen.
        if (preview) {
            amountX = 150;
            amountY = 100;
        }
        float sw = bitmap.getWidth() * amountX / 100.0f;
        float sh = bitmap.getHeight() * amountY / 100.0f;
        // The stretched size is fitted into the output with its aspect kept. Source 400x300 at
        // 150/100 gives 600x300; into a 400x400 output the scale is 0.667, so w is 400, h is 200,
        // x is 0 and y is 100.
        float scale = Math.min(out.getWidth() / sw, out.getHeight() / sh);
        // Width and height are at least 1, so the canvas scale and the returned rect never
        // collapse to zero.
        int w = Math.max(Math.round(sw * scale), 1);
        int h = Math.max(Math.round(sh * scale), 1);
        int x = (out.getWidth() - w) / 2;
        int y = (out.getHeight() - h) / 2;
        Canvas canvas = new Canvas(out);
        // The output is cleared so the margins around the fitted image are transparent.
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        canvas.translate(x, y);
        // The scale maps the source onto w by h, and the translate above places it at (x, y).
        canvas.scale(w / (float) bitmap.getWidth(), h / (float) bitmap.getHeight());
        BitmapUtils.drawBitmapAntiAlias(canvas, bitmap, 0, 0, paint, false);
        BitmapUtils.releaseCanvas(canvas);
        return new Rect(x, y, x + w, y + h);
    }

    @Override
    public int getFlags() {
        return 6145;
    }
}
