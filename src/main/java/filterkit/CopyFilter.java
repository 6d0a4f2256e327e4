package filterkit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import filter.ImageFilter;
import lib.image.filter.jni.LNativeFilter;

/**
 * The neutral filter at the head of every list: the image passes through unchanged.
 */
public class CopyFilter extends ImageFilter {
    public CopyFilter(Context context, String key, String label) {
        super(context, key, label);
    }

    @Override
    public int getFlags() {
        // Flag 1 only: whole-image mode, never shape or brush mode.
        return 1;
    }

    @Override
    public boolean hasEffect() {
        return false;
    }

    @Override
    public Rect apply(Bitmap src, Bitmap dst, boolean preview) {
        LNativeFilter.copyPixels(src, dst);
        // Null, since the copy fills all of dst.
        return null;
    }
}
