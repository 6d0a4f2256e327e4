/*
 * Passes two slider values to the native vibrance routine: an amount from -100 to 100 (default 0)
 * and a saturation from 0 to 200 (default 100). Previews replace both with fixed values.
 */
package app.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import filter.ImageFilter;
import app.filterbase.IntParam;
import app.stringkeys.ResourceUtils;
import lib.image.filter.jni.LNativeFilter;

class VibranceFilter extends ImageFilter {

    public VibranceFilter(Context context, String title, String cat) {
        super(context, title, cat);
        IntParam vibranceParam = new IntParam("Amount", ResourceUtils.getString(context, 525), -100, 100, 0);
        vibranceParam.setScale(100);
        addParam(vibranceParam);

        IntParam intParam = new IntParam("Saturation", ResourceUtils.getString(context, 478), 0, 200, 100);
        intParam.setFormatter(new IntParam.IntParamCurve());
        addParam(intParam);
    }
    @Override
    public int getFlags() {
        return 6151;
    }

    @Override
    public Rect apply(Bitmap src, Bitmap dst, boolean preview) {
        int diff = ((IntParam) getParam(0)).getValue();
        int diff2 = ((IntParam) getParam(1)).getValue();
        if (preview) {
            // A preview always uses 50 and 150, so its look does not follow the sliders.
            diff = 50;
            diff2 = 150;
        }
        // The raw slider integers are passed without dividing by 100, so the default call receives
        // (0, 100).
        LNativeFilter.applyVibrance(src, dst, diff, diff2);
        return null;
    }
}
