/*
 * Raises contrast with a sigmoid curve, passed as the first of three color-map tables with
 * identity tables as the other two. It then applies a vignette centered on the image with opaque
 * black as its color. Amount sets how steep the curve is, and Vignette drives the three vignette
 * size arguments.
 */
package app.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import filter.ImageFilter;
import app.filterbase.IntParam;
import lib.image.filter.jni.LNativeFilter;
import app.stringkeys.ResourceUtils;

class LomoFilter extends ImageFilter
{
    private int[] curve;
    private int[] identity;

    public LomoFilter(final Context context, final String name, final String label) {
        super(context, name, label);
        this.curve = new int[256];
        this.identity = new int[256];
        this.addParam(new IntParam("Amount", ResourceUtils.getString(context, 158), 0, 1000, 500));
        this.addParam(new IntParam("Vignette", ResourceUtils.getString(context, 582), 0, 100, 25));
        for (int i = 0; i <= 255; ++i) {
            this.identity[i] = Math.min(Math.max(0, i), 255);
        }
    }

    // Sigmoid contrast curve, rescaled so that 0 and 255 map to 0 and 255
    private void buildCurve(final float steepness) {
        // low and high are the raw sigmoid values at inputs 0 and 255, used for the rescaling;
        // with steepness 0.25 they are about 0.119 and 0.881.
        final float low = 1.0f / (1.0f + (float)Math.exp(-(-0.5f / steepness)));
        final float high = 1.0f / (1.0f + (float)Math.exp(-(0.5f / steepness)));
        for (int i = 0; i <= 255; ++i) {
            this.curve[i] = Math.min(Math.max(0, (int)((1.0f / (1.0f + (float)Math.exp(-(i / 255.0f - 0.5f) / steepness)) - low) * 255.0f / (high - low))), 255);
        }
    }

    @Override
    public Rect apply(final Bitmap bitmap, final Bitmap outputBitmap, final boolean preview) {
        final int amount = ((IntParam)this.getParam(0)).getValue();
        final int vignette = ((IntParam)this.getParam(1)).getValue();
        // Amount 0 gives a steepness of 0.25 and Amount 1000 gives 0.05; the smaller the value,
        // the steeper the curve.
        this.buildCurve(0.25f - 2.0f * amount / 10000.0f);
        LNativeFilter.applyColorMapRGB(bitmap, outputBitmap, this.curve, this.identity, this.identity);
        // Vignette 25 gives an offset of 5, so the vignette arguments are 95, 45 and 42, the last
        // one through integer division.
        final int vignetteOffset = 20 * vignette / 100;
        LNativeFilter.applyVignette(outputBitmap, outputBitmap, outputBitmap.getWidth() / 2, outputBitmap.getHeight() / 2, 100 - vignetteOffset, vignetteOffset + 40, 30 + 50 * vignette / 100, -16777216);
        return null;
    }

    @Override
    public int getFlags() {
        return 6145;
    }
}
