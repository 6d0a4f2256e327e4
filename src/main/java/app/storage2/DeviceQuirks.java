package app.storage2;

import android.os.Build;

import java.util.Locale;

import logging.Logger;

/**
 * Known device quirks and workarounds.
 */
public abstract class DeviceQuirks {

	/**
	 * Broken state cache (-1: undetermined).
	 */
	private static int filterBitmapBrokenState = -1;

	/**
	 * Checks for broken setFilterBitmap (Motorola devices on API 23 and below).
	 *
	 * @param stub If true, returns true without checking the device.
	 */
	public static boolean isFilterBitmapBroken(final boolean stub) {
		// A true stub skips the device check and the cache.
		if (stub) {
			return true;
		} else if (filterBitmapBrokenState < 0) {
			// Cached after the first check, since manufacturer and API level do not change at
			// runtime.
			filterBitmapBrokenState = 0;
			String manufacturer = Build.MANUFACTURER;
			manufacturer = manufacturer != null ? manufacturer.toUpperCase(Locale.US) : "";
			if ("MOTOROLA".equals(manufacturer) && Build.VERSION.SDK_INT <= 23) {
				filterBitmapBrokenState = 1;
			}
			Logger.info(DeviceQuirks.class, "sBrokenFilterBitmap: " + filterBitmapBrokenState + " (" + manufacturer + ")");
		}
		return filterBitmapBrokenState > 0;
	}

	/** Tablet quirk cache (-1: undetermined). */
	private static int tabletQuirkState = -1;

	/**
	 * Checks for specific Samsung models ("SM-" + letter + "92" + digit, or "SM-P600").
	 */
	public static boolean isSamsungTablet() {
		if (tabletQuirkState < 0) {
			tabletQuirkState = 0;
			String model = Build.MODEL;
			if (model != null) {
				// Strips an optional "SAMSUNG-" prefix, so "SAMSUNG-SM-T920" is checked as
				// "SM-T920".
				if (model.startsWith("SAMSUNG-")) model = model.substring(8);
				// The length check keeps charAt(6) in range.
				if (model.startsWith("SM-") && model.length() >= 7) {
					final char c3 = model.charAt(3);
					final char c4 = model.charAt(4);
					final char c5 = model.charAt(5);
					final char c6 = model.charAt(6);
					if (Character.isLetter(c3) && c4 == '9' && c5 == '2' && Character.isDigit(c6)) tabletQuirkState = 1;
				}
				if (model.startsWith("SM-P600")) tabletQuirkState = 1;
			}
		}
		return tabletQuirkState > 0;
	}
}
