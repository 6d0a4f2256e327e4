/*
 * Removes red eye across the whole image by passing one threshold setting to the native red-eye
 * routine.
 */
package filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import app.filterbase.IntParam;
import filter.ImageFilter;

import app.stringkeys.ResourceUtils;

import lib.image.filter.jni.LNativeFilter;

class RedEyeFilter extends ImageFilter {

    public RedEyeFilter(Context context, String name, String folder) {
        super(context, name, folder);
        // Threshold ranges from 0 to 100 with a default of 50, and as the only parameter it is the
        // one that getParam(0) in apply reads.
        addParam(new IntParam("Threshold", ResourceUtils.getString(context, 159), 0, 100, 50));
    }

    @Override
    public int getFlags() {
        return 228;
    }

    @Override
    public int getControlSize() {
        final Context context = getContext();
        // The control size is 40 dp converted to pixels for this device.
        return ResourceUtils.dpToPx(context, 40);
    }

    @Override
    public Rect apply(Bitmap bitmap, Bitmap preview, boolean is_preview) {
        final int threshold = ((IntParam) getParam(0)).getValue();
        LNativeFilter.applyRedEyeFull(bitmap, preview, threshold);
        return null;
    }

}
