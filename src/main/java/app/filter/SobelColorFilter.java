/*
 * Runs the native color Sobel routine with an Amount slider from 100 to 600 that is held in
 * hundredths. Previews use a fixed amount.
 */
package app.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import filter.ImageFilter;
import app.filterbase.IntParam;
import app.stringkeys.ResourceUtils;
import lib.image.filter.jni.LNativeFilter;

class SobelColorFilter extends ImageFilter {

    public SobelColorFilter(Context context, String title, String cat) {
        super(context, title, cat);
        IntParam intParam = new IntParam("Amount", ResourceUtils.getString(context, 158), 100, 600, 300);
        intParam.setScale(100);
        addParam(intParam);
    }
    @Override
    public int getFlags() {
        return 6151;
    }

    @Override
    public Rect apply(Bitmap src, Bitmap dst, boolean preview) {
        int ratio = ((IntParam) getParam(0)).getValue();
        if (preview) {
            ratio = 100;
        }
        // The division turns the default 300 into 3.0f and the preview's 100 into 1.0f. The 16 is
        // passed unchanged on every call.
        LNativeFilter.applySobelColor(src, dst, 16, ratio / 100.0f);
        return null;
    }
}
