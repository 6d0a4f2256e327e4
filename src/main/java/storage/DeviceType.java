package storage;

import android.content.Context;

import app.storage.DeviceInfo;

public abstract class DeviceType {
    /**
     * Tablets are the devices whose smallest screen width is at least 600 dp.
     */
    public static boolean isTablet(Context context) {
        // Compares the smallest width, so rotating the device does not change the result.
        return DeviceInfo.getSmallestScreenWidthDp(context) >= 600;
    }
}
