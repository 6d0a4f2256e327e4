package filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import app.filterbase.IntParam;
import filter.ImageFilter;

import app.stringkeys.ResourceUtils;

import lib.image.filter.jni.LNativeFilter;

/**
 * Lens correction: straightens barrel (below 0) or pincushion (above 0) distortion, from a -100 to
 * 100 slider, zoomed in just enough that no corner falls outside the photo.
 */
class LensCorrectionFilter extends ImageFilter {

    public LensCorrectionFilter(Context context, String name, String folder) {
        super(context, name, folder);
        addParam(new IntParam("Amount", ResourceUtils.getString(context, 158), -100, 100, 0));
    }

    @Override
    public int getFlags() {
        return 0x1000 | 1;
    }

    @Override
    public Rect apply(Bitmap bitmap, Bitmap preview, boolean is_preview) {
        // 100 gives a distortion of 0.25 at the corners; a positive one pushes them out, and the zoom
        // brings them back.
        final float distortion = ((IntParam) getParam(0)).getValue() / 400.0f;
        // Zoom is 1 for barrel correction and 1 + distortion otherwise, e.g. 1.25 at amount 100
        // and 1 at -100; realtime rendering is passed on.
        LNativeFilter.applyLensCorrection(bitmap, preview, distortion, 1 + Math.max(distortion, 0), isRealtime());
        return null;
    }

}
