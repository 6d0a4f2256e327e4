/*
 * Runs the native smart blur with a radius from 1 to 150 and a threshold from 1 to 30, defaulting
 * to 30 and 10. The radius uses a linear formatter and the threshold uses a curve formatter.
 */
package app.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import filter.ImageFilter;
import app.filterbase.IntParam;
import app.stringkeys.ResourceUtils;
import lib.image.filter.jni.LNativeFilter;

class SmartBlurFilter extends ImageFilter {

    public SmartBlurFilter(Context context, String title, String cat) {
        super(context, title, cat);
        IntParam intParam1 = new IntParam("Radius", ResourceUtils.getString(context, 161), 1, 150, 30);
        intParam1.setFormatter(new IntParam.IntParamLinear());
        addParam(intParam1);

        IntParam intParam2 = new IntParam("Threshold", ResourceUtils.getString(context, 159), 1, 30, 10);
        intParam2.setFormatter(new IntParam.IntParamCurve());
        addParam(intParam2);
    }
    @Override
    public int getFlags() {
        return 6151;
    }

    @Override
    public Rect apply(Bitmap src, Bitmap dst, boolean preview) {
        int radius = ((IntParam) getParam(0)).getValue();

        int threshold = ((IntParam) getParam(1)).getValue();

        // The third argument is fixed at 1. Only radius and threshold come from the sliders, and
        // previews use the same values as full renders.
        LNativeFilter.applySmartBlur(src, dst, radius, 1, threshold);

        return null;
    }
}
