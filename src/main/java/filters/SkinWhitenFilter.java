/*
 * Whitens skin tones by passing a strength taken from one slider to the native whitening routine.
 */
package filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import app.filterbase.IntParam;
import filter.ImageFilter;

import app.stringkeys.ResourceUtils;

import lib.image.filter.jni.LNativeFilter;

class SkinWhitenFilter extends ImageFilter {

    public SkinWhitenFilter(Context context, String name, String folder) {
        super(context, name, folder);
        // Amount runs from 0 to 100 with a default of 50, and as the only parameter it is read
        // back through getParam(0).
        addParam(new IntParam("Amount", ResourceUtils.getString(context, 158), 0, 100, 50));
    }

    @Override
    public int getFlags() {
        return 196;
    }

    @Override
    public int getControlSize() {
        final Context context = getContext();
        return ResourceUtils.dpToPx(context, 40);
    }

    @Override
    public Rect apply(Bitmap bitmap, Bitmap preview, boolean is_preview) {
        // The slider value is scaled to a fraction, so 50 becomes 0.5 and 100 becomes 1.0, before
        // being handed to the native call.
        float whiten = ((IntParam) getParam(0)).getValue() / 100.0f;
        LNativeFilter.applyWhiten(bitmap, preview, whiten, 255);
        return null;
    }
	
}
