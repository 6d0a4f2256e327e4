/*
 * Writes startup diagnostics to the log: a fixed version label, a fixed build time formatted in
 * UTC, the API level and the device manufacturer, model, brand and product, then initializes the
 * pattern drawables.
 */
package app.core;

import android.content.Context;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import logging.Logger;
import ui.drawable.PatternHelper;

public abstract class AppInitializer {

    public void logEnvironment(Context context) {
        Logger.info("AppInitRunnable", "Version: 9.7.1:2023121600");

        // Locale.US and UTC keep the logged time the same whatever the device's locale and time
        // zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Logger.info("AppInitRunnable", "BuildTime: " + format.format(1702710544220L));
        Logger.info("AppInitRunnable", "ApiLevel: " + Build.VERSION.SDK_INT);
        // Null Build fields are logged as empty strings.
        Logger.info("AppInitRunnable", "Manufacturer: " + (Build.MANUFACTURER != null ? Build.MANUFACTURER : ""));
        Logger.info("AppInitRunnable", "Model: " + (Build.MODEL != null ? Build.MODEL : "") + " (" + (Build.BRAND != null ? Build.BRAND : "") + " " + (Build.PRODUCT != null ? Build.PRODUCT : "") + ")");

        PatternHelper.initPatterns();
    }
}
