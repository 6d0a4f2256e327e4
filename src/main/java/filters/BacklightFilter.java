/*
 * Reads its amount and colour parameters and passes them, with the source and destination bitmaps,
 * to the native backlight blend; the result covers the whole destination.
 */
package filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import app.filterbase.IntParam;
import filter.ImageFilter;

import app.stringkeys.ResourceUtils;

import lib.image.filter.ColorOption;
import lib.image.filter.jni.LNativeFilter;

/**
 * Backlight correction: a fill light of the chosen colour that brightens the shadows, by an amount
 * from a 0 to 100 slider.
 */
class BacklightFilter extends ImageFilter {

    public BacklightFilter(Context context, String name, String folder) {
        super(context, name, folder);
        // The order matters: apply reads index 0 as the IntParam amount, with a default of 50, and
        // index 1 as the ColorOption, with a default of opaque white.
        addParam(new IntParam("Amount", ResourceUtils.getString(context, 158), 0, 100, 50));
        addParam(new ColorOption("Color", ResourceUtils.getString(context, 141), 0xffffffff, 1));
    }

    @Override
    public int getFlags() {
        // The flags mark the filter as allowed in batch and as whole-image mode.
        return 0x1000 | 1;
    }

    @Override
    public Rect apply(Bitmap bitmap, Bitmap preview, boolean is_preview) {
        // These casts would fail if the parameters were added in a different order.
        final int amount = ((IntParam) getParam(0)).getValue();
        final int color = ((ColorOption) getParam(1)).getColor();
        LNativeFilter.applyBlendBacklight(bitmap, preview, amount, color);
        return null;
    }

}
