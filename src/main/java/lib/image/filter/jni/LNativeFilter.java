/*
 * Declares the Java entry points into the native image library "iudeskimage25". The static
 * initializer loads that library when the class is first initialized. Most methods take a target
 * Bitmap plus a mask Bitmap, and most return nothing, so their output can only reach the caller
 * through the bitmaps or arrays passed in. The methods marked static synchronized all lock the
 * LNativeFilter class object, so only one of them runs at a time; the unsynchronized filters can
 * still run alongside them.
 */
package lib.image.filter.jni;

import android.graphics.Bitmap;

import logging.Logger;

public abstract class LNativeFilter {

    static {
        // A load failure is caught and logged so that class initialization itself does not fail.
        // Any native method called afterwards will then throw UnsatisfiedLinkError at the call
        // site.
        try {
            System.loadLibrary("iudeskimage25");
        } catch (UnsatisfiedLinkError e) {
            Logger.error(e);
        }
    }

    public static native void applyBlendBacklight(Bitmap bitmap, Bitmap mask, int intensity, int color);

    public static native void applyBlendColor(Bitmap bitmap, Bitmap mask, int color, int intensity);

    public static native void applyBloom(Bitmap src, Bitmap mask, int radius, int intensity, int color);

    public static native void applyBlur(Bitmap bitmap, Bitmap mask, int blurRadius);

    public static native void applyBlurA8(Bitmap bitmap, Bitmap mask, int blurRadius, int[] color);

    public static native void applyBlurAlpha(Bitmap bitmap, Bitmap mask, int blurRadius, int[] color);

    public static native void applyChannelMixer(Bitmap bitmap, Bitmap mask, int[] matrix243);

    public static native void applyColorMapRGB(Bitmap src, Bitmap mask, int[] red, int[] green, int[] blue);

    public static native void applyColorMapY(Bitmap bitmap, Bitmap mask, int[] matrix33);

    public static native void applyColorSplashHue(Bitmap bitmap, Bitmap mask, int mode, int hue, int range, int strength, boolean reserved);

    public static native void applyColorSplashRgb(Bitmap bitmap, Bitmap mask, int rRange, int gRange, int bRange);

    public static native void applyConvolutionMatrix(Bitmap bitmap, Bitmap mask, int[] matrix, int factor, int strength);

    /**
     * This is the first of the class-locked methods, which cover cutout, flood fill and the
     * store/restore calls. Two threads calling any of them will run one after the other.
     */
    public static synchronized native void applyCutout(Bitmap bitmap, Bitmap mask, int startX, int startY, int mode, int fillTolerance);

    public static synchronized native void applyCutoutFinal(Bitmap bitmap, Bitmap stroke, String maskPath);

    public static synchronized native void applyCutoutInvertMask(Bitmap bitmap, Bitmap mask);

    public static native void applyDiffuse(Bitmap bitmap, Bitmap mask, int strength);

    public static native void applyFishEye(Bitmap bitmap, Bitmap mask, int cornersAlpha, int backgroundColor, float amount, boolean isBalloon);

    public static native void applyFlipX(Bitmap bitmap, Bitmap mask);

    public static native void applyFlipY(Bitmap bitmap, Bitmap mask);

    public static synchronized native void applyFloodFill(Bitmap bitmap, int startX, int startY, int mode, int fillTolerance, int strokeTolerance);

    public static native void applyLensCorrection(Bitmap bitmap, Bitmap mask, float distortion, float zoomScale, boolean reserved);

    public static native void applyMedian(Bitmap bitmap, Bitmap mask, int strength);

    public static native void applyOilPaint(Bitmap bitmap, Bitmap mask, int brushSize, int coarseness);

    public static native void applyPerspective(Bitmap bitmap, Bitmap mask, float[] matrix33, boolean reserved);

    public static native void applyPixelate(Bitmap bitmap, Bitmap mask, int pixelWidth);

    public static native void applyRedEyeFull(Bitmap bitmap, Bitmap mask, int targetPoints);

    public static native void applySketch(Bitmap bitmap, Bitmap mask, int sketchType);

    public static native void applySmartBlur(Bitmap bitmap, Bitmap mask, int radius, int blurType, int color);

    public static native void applySobel(Bitmap bitmap, Bitmap mask, int radius, float color);

    public static native void applySobelColor(Bitmap bitmap, Bitmap mask, int radius, float color);

    public static native void applyUnderwater(Bitmap bitmap, Bitmap mask, int startX, int startY, boolean reserved);

    public static native void applyUnsharpMask(Bitmap bitmap, Bitmap mask, int factor, int aa, int bb);

    public static native void applyVibrance(Bitmap bitmap, Bitmap mask, int monoVal, int monoIndex);

    public static native void applyVignette(Bitmap bitmap, Bitmap mask, int vignetteRadius, int vignetteStrength, int width, int height, int srvalue, int color);

    public static native boolean applyWhiteBalance(Bitmap bitmap, Bitmap mask, int x, int y, boolean auto);

    public static native void applyWhiten(Bitmap bitmap, Bitmap mask, float h, int s);

    public static native void applyZoomBlur(Bitmap bitmap, Bitmap mask, int centerX, int centerY, int blurRadius, boolean blurAround);

    public static native void copyPixels(Bitmap src, Bitmap dst);

    /**
     * Reports a name as a String, and is class-locked like the cutout and storage calls.
     */
    public static synchronized native String getAbiName();

    /**
     * The caller allocates the long arrays, and the native side fills them, since nothing is
     * returned.
     */
    public static native void getHistogramRGB(Bitmap bitmap, long[] red, long[] green, long[] blue);

    public static native void getHistogramY(Bitmap bitmap, long[] luma);

    /**
     * The int array is the only place a result can come back, so the caller must allocate it.
     */
    public static native void getPadding(Bitmap bitmap, int[] paddings);

    /**
     * Unlike most of the filters, this method hands back its answer as an int.
     */
    public static native int hasAlpha(Bitmap bitmap, int threshold);

    public static synchronized native void mergeBitmap(Bitmap bitmap, Bitmap destination, String path, boolean blur);

    /**
     * The boolean result is the only success signal for the restore and store calls that read or
     * write the given file path.
     */
    public static synchronized native boolean restoreAlpha(Bitmap bitmap, String maskFile);

    public static synchronized native boolean restoreBitmap(Bitmap bitmap, String outPath);

    public static synchronized native boolean restoreScaledBitmap(Bitmap scaled, String outPath);

    public static native void scale(Bitmap bitmap, Bitmap mask);

    public static synchronized native boolean storeAlpha(Bitmap bitmap, String maskFile);

    public static synchronized native boolean storeAlpha2(Bitmap bitmap, String maskFile);

    public static synchronized native boolean storeBitmap(Bitmap bitmap, String outPath);
}
