/*
 * Chooses, once per process, an upper bound on pixel count for graphics from the device's memory
 * class. getMaxPixels returns that bound and throws until init has run. Each memory tier takes a
 * remote-config value but never drops below a built-in floor.
 */
package app.shape;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import logging.Logger;
import app.prefs.RemoteConfig;

public abstract class GraphicSettings {
    private static boolean initialized;
    private static long maxPixels;

    public static long getMaxPixels() {
        if (!initialized) {
            throw new RuntimeException("LGraphicSetting.init() not called");
        }
        return maxPixels;
    }

    public static void init(Context context) {
        if (initialized) {
            return;
        }
        // Set before the lookup, so every later call returns at the top without recomputing.
        initialized = true;

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // The large memory class is used only with a large heap request, so the limit stays
        // within the heap the app actually has.
        boolean largeHeap = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_LARGE_HEAP) != 0;
        int memoryClass = largeHeap ? activityManager.getLargeMemoryClass() : activityManager.getMemoryClass();

        // Tier floors are 8,388,608 pixels at 512 MB or more, 7,340,032 at 384 and 6,291,456 at
        // 256. Below that they are 4,194,304 at 192, 2,097,152 at 128 and 1,048,576 under 128.
        // Math.max lets the remote value only raise a floor, never lower it.
        if (memoryClass >= 512) {
            maxPixels = Math.max(RemoteConfig.getLong("graphic_max_pixels_512"), 2048 * 2048 * 2);
        } else if (memoryClass >= 384) {
            maxPixels = Math.max(RemoteConfig.getLong("graphic_max_pixels_384"), 7 * 1024 * 1024);
        } else if (memoryClass >= 256) {
            maxPixels = Math.max(RemoteConfig.getLong("graphic_max_pixels_256"), 6 * 1024 * 1024);
        } else if (memoryClass >= 192) {
            maxPixels = Math.max(RemoteConfig.getLong("graphic_max_pixels_192"), 2048 * 2048);
        } else if (memoryClass >= 128) {
            maxPixels = Math.max(RemoteConfig.getLong("graphic_max_pixels_128"), 512 * 512 * 2 * 4);
        } else {
            maxPixels = Math.max(RemoteConfig.getLong("graphic_max_pixels_000"), 512 * 512 * 2 * 2);
        }

        Logger.error(GraphicSettings.class, "init: memoryClass=" + memoryClass + ",mMaxPixels=" + maxPixels);
    }
}
