/*
 * Sends one Amount value, from 1 to 50 and starting at 1, straight to the native sketch routine.
 * The value is shown with a linear formatter.
 */
package app.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import filter.ImageFilter;
import app.filterbase.IntParam;
import app.stringkeys.ResourceUtils;
import lib.image.filter.jni.LNativeFilter;

class SketchFilter extends ImageFilter {

    public SketchFilter(Context context, String title, String cat) {
        super(context, title, cat);
        IntParam intParam = new IntParam("Amount", ResourceUtils.getString(context, 158), 1, 50, 1);
        intParam.setFormatter(new IntParam.IntParamLinear());
        addParam(intParam);
    }
    @Override
    public int getFlags() {
        return 6151;
    }
    @Override
    public Rect apply(Bitmap src, Bitmap dst, boolean preview) {
        int amount = ((IntParam) getParam(0)).getValue();
        // No preview branch exists, so previews and full renders get the same amount.
        LNativeFilter.applySketch(src, dst, amount);
        return null;
    }
}
