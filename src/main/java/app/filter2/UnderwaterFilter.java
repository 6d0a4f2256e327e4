package app.filter2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import app.filterbase.IntParam;
import app.stringkeys.ResourceUtils;
import filter.ImageFilter;
import lib.image.filter.jni.LNativeFilter;

/**
 * Ripples the image as if seen through water: Amount is the wave height and Size the wave length,
 * both relative to the shorter side.
 */
class UnderwaterFilter extends ImageFilter {
    public UnderwaterFilter(Context context, String name, String localizeKey) {
        super(context, name, localizeKey);
        // Both range from 1 to 100 with default 30 and are passed unchanged to the native filter.
        addParam(new IntParam("Amount", ResourceUtils.getString(context, 158), 1, 100, 30));
        addParam(new IntParam("Size", ResourceUtils.getString(context, 152), 1, 100, 30));
    }

    @Override
    public Rect apply(Bitmap bitmap, Bitmap out, boolean preview) {
        int amount = ((IntParam) getParam(0)).getValue();
        int size = ((IntParam) getParam(1)).getValue();
        // All pixel work happens natively, and the preview flag is passed through as given.
        LNativeFilter.applyUnderwater(bitmap, out, amount, size, preview);
        return null;
    }

    @Override
    public int getFlags() {
        return 6145;
    }
}
