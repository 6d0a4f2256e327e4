/*
 * Corrects white balance from a point the user touches, with one button that toggles automatic
 * white detection. apply copies the latest touch point into whitePoint when there is one and
 * otherwise reuses the stored point. The boolean result of the native call decides whether the
 * filter reports an effect.
 */
package filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

import filter.ImageFilter;

import app.stringkeys.ResourceUtils;

import lib.image.filter.jni.LNativeFilter;

class WhiteBalanceFilter extends ImageFilter {

    /**
     * Keeps the last touched coordinates between apply calls; onReset sets it to (-1, -1) until a
     * touch arrives.
     */
    private Point whitePoint       = new Point();
    private boolean        balanced       = false;
    /**
     * This starts false here, but onReset turns it on, and the single button flips it.
     */
    private boolean        autoWhite      = false;

    public WhiteBalanceFilter(Context context, String name, String folder) {
        super(context, name, folder);
    }

    @Override
    public int getFlags() {
        return 0x001;
    }

    @Override
    public int getButtonCount() {
        return 1;
    }

    @Override
    public int getButtonIcon(int index) {
        return 0;
    }

    @Override
    public String getButtonText(Context context, int index) {
        if (index == 0) {
            return ResourceUtils.getString(context, 171);
        } else {
            return "";
        }
    }

    @Override
    public boolean needsPoint() {
        return true;
    }

    @Override
    public boolean isButtonEnabled(int index) {
        // There is only one button, and it is always enabled.
        return (index == 0);
    }

    @Override
    public boolean hasEffect() {
        return balanced;
    }

    @Override
    public boolean isButtonSelected(int index) {
        if (index == 0) {
            return autoWhite;
        } else {
            return false;
        }
    }

    @Override
    public int onButtonClick(int index) {
        if (index == 0) {
            autoWhite ^= true;
            return 2;
        } else {
            return 0;
        }
    }

    @Override
    public void onReset() {
        whitePoint.set(-1, -1);
        balanced = false;
        autoWhite = true;
    }

    @Override
    public Rect apply(Bitmap bitmap, Bitmap preview, boolean is_preview) {
        int[] gps = getTouchPoint();
        // With no new touch, the previous white point, or (-1, -1) after a reset, is sent
        // unchanged.
        if (gps != null) {
            whitePoint.x = gps[0];
            whitePoint.y = gps[1];
        }
        // balanced stores the boolean returned by the native call, and hasEffect reports that
        // value.
        balanced = LNativeFilter.applyWhiteBalance(bitmap, preview, whitePoint.x, whitePoint.y, autoWhite);
        return null;
    }

    @Override
    public String getHelpText() {
        return ResourceUtils.getString(getContext(), 598);
    }
}
