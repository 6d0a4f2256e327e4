/*
 * Picks a color from a touched pixel and passes it, with tolerance and saturation, to a native
 * hue-based color-splash routine. The picked point lives in a two-int array that persists across
 * apply calls. onReset sets both slots to -1, apply overwrites them from getTouchPoint when one is
 * given, and a preview always uses the image centre. If the stored point falls outside src, or the
 * native call throws, dst gets a plain copy of src.
 */
package app.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import filter.ImageFilter;
import app.filterbase.IntParam;
import logging.Logger;
import app.stringkeys.ResourceUtils;
import lib.image.bitmap.BitmapUtils;
import lib.image.filter.jni.LNativeFilter;

class ColorSplashHueFilter2 extends ImageFilter {
    /**
     * The last picked point. It survives between apply calls, so a later apply with no new touch
     * reuses it.
     */
    private final int[] point = new int[2];
    private final Paint paint;

    public ColorSplashHueFilter2(Context context, String title, String cat) {
        super(context, title, cat);
        IntParam intParam1 = new IntParam("Tolerance", ResourceUtils.getString(context, 160), 0, 180, 50);
        intParam1.setFormatter(new IntParam.IntParamCurve());
        addParam(intParam1);

        IntParam intParam2 = new IntParam("Saturation", ResourceUtils.getString(context, 478), -50, 50, 0);
        intParam2.setFormatter(new IntParam.IntParamCurve());
        addParam(intParam2);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(false);
        paint.setFilterBitmap(true);
        // SRC mode makes the fallback copy replace dst pixels instead of blending over them.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        this.paint = paint;
    }

    @Override
    public int getFlags() {
        return 1;
    }

    @Override
    public String getHelpText() {
        return ResourceUtils.getString(getContext(), 596);
    }

    @Override
    public void onReset() {
        point[0] = -1;
        point[1] = -1;
    }

    @Override
    public boolean needsPoint() {
        return true;
    }

    @Override
    public Rect apply(Bitmap src, Bitmap dst, boolean preview) {
        // Both sliders are multiplied by ten before the native call, so tolerance 50 becomes 500
        // and saturation -50 becomes -500.
        int tol = ((IntParam) getParam(0)).getValue() * 10;
        int sat2 = ((IntParam) getParam(1)).getValue() * 10;
        int[] point = getTouchPoint();
        if (point != null) {
            this.point[0] = point[0];
            this.point[1] = point[1];
        }
        if (preview) {
            // A preview ignores the touch and samples the centre, for example (50, 40) in a 100 by
            // 80 image.
            this.point[0] = src.getWidth() / 2;
            this.point[1] = src.getHeight() / 2;
        }
        // The bounds check also rejects the -1 values that onReset sets, so getPixel is only
        // reached with coordinates inside src.
        if (this.point[0] >= 0 && this.point[0] < src.getWidth()
                && this.point[1] >= 0 && this.point[1] < src.getHeight()) {
            try {
                int pcolor = src.getPixel(this.point[0], this.point[1]);
                LNativeFilter.applyColorSplashHue(src, dst, pcolor, tol, -1, sat2, true);
                return null;
            } catch (java.lang.Exception e) {
                Logger.error(e);
            }
        }

        // No usable point or the native filter failed: copy the source unchanged.
        Canvas canvas = new Canvas(dst);
        BitmapUtils.drawBitmapAntiAlias(canvas, src, 0.0f, 0.0f, paint, false);
        BitmapUtils.releaseCanvas(canvas);
        return null;
    }
}
