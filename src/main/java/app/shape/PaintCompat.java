/*
 * Holds API-level flags computed once at class load, plus stroke-cap helpers that use them. On API
 * 33 only, a small drawing probe checks whether a blur mask filter visibly spreads an alpha mask,
 * and the outcome is recorded in hasBlurBug. setButtCap and setCap choose the stroke cap from the
 * API 27–29 flag.
 */
package app.shape;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import lib.image.bitmap.BitmapUtils;
import logging.Logger;

public abstract class PaintCompat {

    public static final boolean isAndroidPie;
    public static final boolean isAndroid11Plus;
    public static final boolean hasBlurBug;

    static {
        int sdk = Build.VERSION.SDK_INT;
        isAndroidPie = sdk >= 27 && sdk <= 29;
        isAndroid11Plus = sdk >= 30;
        // Runs during static initialisation, so on API 33 the first use of this class allocates
        // and draws two 5x5 bitmaps.
        hasBlurBug = detectBlurBug();
    }

    private static boolean detectBlurBug() {
        if (Build.VERSION.SDK_INT != 33) {
            return false;
        }

        Bitmap sourceBitmap = null;
        Bitmap blurredBitmap = null;
        // Assume the bug is present when the probe itself fails
        boolean hasBug = true;
        try {
            Paint filterPaint = new Paint();
            filterPaint.setAntiAlias(false);
            filterPaint.setDither(false);
            filterPaint.setFilterBitmap(true);
            filterPaint.setStyle(Paint.Style.FILL);
            filterPaint.setColor(0xFFFFFFFF);

            sourceBitmap = BitmapUtils.createBitmap(5, 5, Bitmap.Config.ALPHA_8);
            Canvas sourceCanvas = new Canvas(sourceBitmap);
            // Fills only pixel (2,2) of the 5x5 mask.
            sourceCanvas.drawRect(2.0f, 2.0f, 3.0f, 3.0f, filterPaint);
            BitmapUtils.releaseCanvas(sourceCanvas);

            blurredBitmap = BitmapUtils.createBitmap(5, 5, Bitmap.Config.ARGB_8888);
            Canvas blurCanvas = new Canvas(blurredBitmap);
            filterPaint.setMaskFilter(new BlurMaskFilter(1.0f, BlurMaskFilter.Blur.NORMAL));
            // Draws the mask in the paint's white color through a normal blur of radius 1. Pixel
            // (2,3), directly below, should then reach an alpha of at least 10 out of 255.
            BitmapUtils.drawBitmapAntiAlias(blurCanvas, sourceBitmap, 0.0f, 0.0f, filterPaint, false);
            filterPaint.setMaskFilter(null);
            BitmapUtils.releaseCanvas(blurCanvas);

            // The blurred alpha mask should spread into the neighbouring pixel
            hasBug = (blurredBitmap.getPixel(2, 3) >>> 24) < 10;
        } catch (Exception exception) {
            Logger.error(exception);
        } finally {
            // Both bitmaps are recycled whether the probe succeeded or threw.
            BitmapUtils.recycleBitmap(sourceBitmap);
            BitmapUtils.recycleBitmap(blurredBitmap);
        }

        Logger.debug(PaintCompat.class, "hasBug244121207=" + hasBug);
        return hasBug;
    }

    public static void setButtCap(Paint paint) {
        if (isAndroidPie) {
            paint.setStrokeCap(Paint.Cap.BUTT);
        }
    }

    /**
     * Flat caps are used only on API 27–29 when requested; every other case gets round caps.
     */
    public static void setCap(Paint paint, boolean preferFlat) {
        if (isAndroidPie && preferFlat) {
            paint.setStrokeCap(Paint.Cap.BUTT);
        } else {
            paint.setStrokeCap(Paint.Cap.ROUND);
        }
    }
}
