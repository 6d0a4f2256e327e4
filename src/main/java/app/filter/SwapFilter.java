package app.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import filter.ImageFilter;
import lib.image.filter.jni.LNativeFilter;

/**
 * Swaps the red and blue channels (channel mixer rows in percent: R, G, B, constant).
 */
class SwapFilter extends ImageFilter {
    /**
     * Output red takes 100% of blue, green keeps green, and blue takes 100% of red. The fourth
     * value of each row is the constant, 0.
     */
    private final int[] matrix = {0, 0, 100, 0, 0, 100, 0, 0, 100, 0, 0, 0};

    public SwapFilter(Context context, String name, String label) {
        super(context, name, label);
    }

    @Override
    public int getFlags() {
        return 6151;
    }

    @Override
    public Rect apply(Bitmap src, Bitmap dst, boolean preview) {
        LNativeFilter.applyChannelMixer(src, dst, matrix);
        return null;
    }
}
