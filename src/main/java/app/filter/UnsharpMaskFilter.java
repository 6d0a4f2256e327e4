/*
 * Sharpens through the native unsharp mask, using three sliders: radius 1 to 120, amount 0 to 500
 * percent, and threshold 0 to 255. The defaults are 5, 50 and 0. Previews use the same values as
 * full renders.
 */
package app.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import filter.ImageFilter;
import app.filterbase.IntParam;
import app.stringkeys.ResourceUtils;
import lib.image.filter.jni.LNativeFilter;

class UnsharpMaskFilter extends ImageFilter {

    public UnsharpMaskFilter(Context context, String title, String cat) {
        super(context, title, cat);
        IntParam intParam1 = new IntParam("Radius", ResourceUtils.getString(context, 161), 1, 120, 5);
        intParam1.setFormatter(new IntParam.IntParamLinear());
        addParam(intParam1);

        IntParam intParam2 = new IntParam("Amount", ResourceUtils.getString(context, 158), 0, 500, 50);
        intParam2.setFormatter(new IntParam.IntParamCurve());
        addParam(intParam2);

        IntParam intParam3 = new IntParam("Threshold", ResourceUtils.getString(context, 159), 0, 255, 0);
        intParam3.setFormatter(new IntParam.IntParamCurve());
        addParam(intParam3);
    }

    @Override
    public int getFlags() {
        return 6151;
    }

    @Override
    public Rect apply(Bitmap src, Bitmap dst, boolean preview) {
        int radius = ((IntParam) getParam(0)).getValue();

        int amount = ((IntParam) getParam(1)).getValue();

        int threshold = ((IntParam) getParam(2)).getValue();

        // Percent to 1024-based fixed point.
        amount = amount * 1024 / 100;
        // The default 50 percent arrives as 50 * 1024 / 100 = 512, and the maximum 500 arrives as
        // 5120. Integer division truncates, so 1 becomes 10.
        LNativeFilter.applyUnsharpMask(src, dst, radius, amount, threshold);

        return null;
    }
}
