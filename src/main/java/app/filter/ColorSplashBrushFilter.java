package app.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import filter.ImageFilter;
import lib.image.filter.jni.LNativeFilter;

/**
 * Colour splash by brush: the image turns grey (luma weights in percent) where the brush mask
 * lets the filter through, so the colour stays only where the user leaves it.
 */
class ColorSplashBrushFilter extends ImageFilter {
    /**
     * Every output channel uses the same row: 21% red, 72% green, 7% blue and a constant of 0.
     * Equal channels make grey.
     */
    private final int[] matrix = {21, 72, 7, 0, 21, 72, 7, 0, 21, 72, 7, 0};

    public ColorSplashBrushFilter(Context context, String name, String label) {
        super(context, name, label);
    }

    @Override
    public int getFlags() {
        return 4;
    }

    @Override
    public Rect apply(Bitmap src, Bitmap dst, boolean preview) {
        LNativeFilter.applyChannelMixer(src, dst, matrix);
        return null;
    }
}
