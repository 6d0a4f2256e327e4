/*
 * Picks a color from a touched pixel and passes it, with an RGB tolerance and a chosen color, to a
 * native color-splash routine. The picked point lives in a two-int array that persists across
 * apply calls. onReset sets it to -1, apply overwrites it from getTouchPoint when one is given,
 * and a preview always uses the image centre. When the point is outside src or the native call
 * throws, dst receives an unchanged copy of src.
 */
package app.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import lib.image.filter.ColorOption;
import filter.ImageFilter;
import app.filterbase.IntParam;
import logging.Logger;
import app.stringkeys.ResourceUtils;
import lib.image.bitmap.BitmapUtils;
import lib.image.filter.jni.LNativeFilter;

class ColorSplashRgbFilter2 extends ImageFilter {
    /**
     * The last picked point. It is kept between calls, so apply reuses it when getTouchPoint
     * returns null.
     */
    private final int[] point = new int[2];
    private final Paint paint;

    public ColorSplashRgbFilter2(Context context, String title, String cat) {
        super(context, title, cat);
        // The default of -1 is the ARGB int 0xFFFFFFFF, which is opaque white.
        addParam(new ColorOption("Color",
                ResourceUtils.getString(context, 141), -1, 3));
        IntParam intParam = new IntParam("Tolerance", ResourceUtils.getString(context, 160), 0, 255, 50);
        intParam.setFormatter(new IntParam.IntParamCurve());
        addParam(intParam);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(false);
        paint.setFilterBitmap(true);
        // SRC mode makes the fallback copy overwrite dst rather than blend with it.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        this.paint = paint;
    }

    @Override
    public int getFlags() {
        return 1;
    }

    @Override
    public String getHelpText() {
        return ResourceUtils.getString(getContext(), 597);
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
        int color = ((ColorOption) getParam(0)).getColor();
        // Unlike the hue variant, the tolerance is passed unscaled, in the range 0 to 255.
        int tol = ((IntParam) getParam(1)).getValue();
        int[] point = getTouchPoint();
        if (point != null) {
            this.point[0] = point[0];
            this.point[1] = point[1];
        }
        if (preview) {
            // A preview samples the centre pixel, for example (60, 45) in a 120 by 90 image,
            // whatever was touched.
            this.point[0] = src.getWidth() / 2;
            this.point[1] = src.getHeight() / 2;
        }
        // The -1 reset values fail this test, so getPixel only sees valid coordinates.
        if (this.point[0] >= 0 && this.point[0] < src.getWidth()
                && this.point[1] >= 0 && this.point[1] < src.getHeight()) {
            try {
                int pcolor = src.getPixel(this.point[0], this.point[1]);
                LNativeFilter.applyColorSplashRgb(src, dst, pcolor, tol, color);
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
