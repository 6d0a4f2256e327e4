package app.activity;

import android.os.Build;

import app.database.SettingsDatabase;

/**
 * Font manager mode by Android version: always on for Android 11 and above, on Android 10
 * the inverse of the stored "FontManager.LegacyMode" setting, and off below Android 10.
 */
public abstract class LegacyFontMode {
	private static final String DB_KEY = "FontManager.LegacyMode";
	public static final boolean IS_ANDROID_10 = Build.VERSION.SDK_INT == Build.VERSION_CODES.Q;

	public static synchronized boolean isLegacyFontMode() {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) { // Android 11+
			return true;
		} else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) { // Android 10
			// Inverted: a stored true turns legacy mode off. The setting defaults to false, so
			// legacy mode defaults to on.
			return !SettingsDatabase.getInstance().getBoolean(DB_KEY, false);
		}
		return false;
	}

	public static synchronized void setLegacyFontModeOff(boolean off) {
		// Writes only on Android 10; on other versions the mode is fixed, so the call has no
		// effect.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
			SettingsDatabase.getInstance().putBoolean(DB_KEY, off);
		}
	}
}
