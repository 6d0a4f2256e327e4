/*
 * Passes an amount from 1 to 100, default 30, to the native diffuse routine. Previews always use a
 * fixed amount of 50, whatever the slider says.
 */
package app.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import filter.ImageFilter;
import app.filterbase.IntParam;
import app.stringkeys.ResourceUtils;
import lib.image.filter.jni.LNativeFilter;

class DiffuseFilter extends ImageFilter {

    public DiffuseFilter(Context context, String title, String cat) {
        super(context, title, cat);
        addParam(new IntParam("Amount", ResourceUtils.getString(context, 158), 1, 100, 30));
    }
    @Override
    public int getFlags() {
        return 6151;
    }

    @Override
    public Rect apply(Bitmap src, Bitmap dst, boolean preview) {
        int amount = ((IntParam) getParam(0)).getValue();
        if (preview) {
            amount = 50;
        }
        LNativeFilter.applyDiffuse(src, dst, amount);
        return null;
    }
}
