/*
 * Runs a fixed 3x3 integer kernel over the image through native code. The Amount slider sets the
 * divisor and the Brightness slider sets an offset.
 */
package app.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import filter.ImageFilter;
import app.filterbase.IntParam;
import app.stringkeys.ResourceUtils;
import lib.image.filter.jni.LNativeFilter;

class ConvolutionFilter extends ImageFilter {
    public ConvolutionFilter(Context context, String title, String cat) {
        super(context, title, cat);
        addParam(new IntParam("Amount", ResourceUtils.getString(context, 158), 0, 100, 50));
        addParam(new IntParam("Brightness", ResourceUtils.getString(context, 481), -100, 100, 0));
    }

    @Override
    public int getFlags() {
        return 6151;
    }

    @Override
    public Rect apply(Bitmap src, Bitmap dst, boolean preview) {
        // Amount 50 gives mul = (-450 / 100.0 + 10) * 100 = 550. Amount 0 gives 1000 and amount
        // 100 gives 100.
        int amount = ((IntParam) getParam(0)).getValue();
        int brightness = ((IntParam) getParam(1)).getValue();

        // Divisor shrinks from 1000 to 100 as the amount grows.
        int mul = (int) ((amount * -9 / 100.0f + 10) * 100);
        // Brightness in -100..100 becomes 28..228, so the default 0 reaches the native call as
        // 128.
        brightness += 128;

        // Weights row by row: positive in the top-left triangle, negative in the bottom-right, and
        // zero on the anti-diagonal, including the centre.
        int[] matrix = new int[9];
        matrix[0] = 100;
        matrix[1] = 100;
        matrix[2] = 0;
        matrix[3] = 100;
        matrix[4] = 0;
        matrix[5] = -100;
        matrix[6] = 0;
        matrix[7] = -100;
        matrix[8] = -100;
        LNativeFilter.applyConvolutionMatrix(src, dst, matrix, mul, brightness);
        return null;
    }
}
