package app.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import app.lut.LutFilter;
import app.filterbase.IntParam;
import app.stringkeys.ResourceUtils;
import lib.image.filter.jni.LNativeFilter;

/**
 * The curve from LutFilter is turned into one 256-entry lookup table. The same table is applied
 * to R, G and B.
 */
public class ColorMapFilter extends LutFilter {
    private final int[] colorMap = new int[256];

    public ColorMapFilter(Context context, String title, String cat) {
        super(context, title, cat);
        IntParam amount = new IntParam("Amount", ResourceUtils.getString(context, 158), 0, 100, 30);
        amount.setScale(100);
        addParam(amount);
    }
    @Override
    public int getFlags() {
        return 6151;
    }

    @Override
    public Rect apply(Bitmap src, Bitmap dst, boolean preview) {
        int diff = ((IntParam) getParam(0)).getValue();
        // The table is rebuilt on every call, and its contents depend on both the curve and the
        // amount.
        buildLookup(curve, diff, colorMap);
        LNativeFilter.applyColorMapRGB(src, dst, colorMap, colorMap, colorMap);
        return null;
    }
}
