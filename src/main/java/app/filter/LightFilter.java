/*
 * Applies a fixed color adjustment through a 20-entry color matrix whose distance from identity
 * scales with the Amount parameter divided by 100.
 */
package app.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import app.stringkeys.ResourceUtils;
import app.filterbase.IntParam;
import filterbase.ColorMatrixFilter;

class LightFilter extends ColorMatrixFilter
{
    public LightFilter(final Context context, final String name, final String label) {
        super(context, name, label);
        this.addParam(new IntParam("Amount", ResourceUtils.getString(context, 158), 50, 100, 100));
    }

    @Override
    public Rect apply(final Bitmap bitmap, final Bitmap outputBitmap, final boolean preview) {
        final float amount = ((IntParam)this.getParam(0)).getValue() / 100.0f;
        // At Amount 100 the first group of five is 1.438, -0.122, -0.016, 0, -7.65, with the fifth
        // term a factor times 255; the last group stays 0, 0, 0, 1, 0.
        this.applyColorMatrix(bitmap, outputBitmap, new float[] { 1.0f + amount * 0.438f, amount * -0.122f, amount * -0.016f, 0.0f, amount * -0.03f * 255.0f, amount * -0.062f, 1.0f + amount * 0.378f, amount * -0.016f, 0.0f, amount * 0.05f * 255.0f, amount * -0.062f, amount * -0.122f, 1.0f + amount * 0.483f, 0.0f, amount * -0.02f * 255.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f });
        return null;
    }

    @Override
    public int getFlags() {
        return 6151;
    }
}
