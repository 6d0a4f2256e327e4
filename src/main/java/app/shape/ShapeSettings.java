/*
 * Static helpers that read and write shape preferences through the SettingsDatabase singleton,
 * adding the prefix "Shape." to every key, so putInt("size", 4) and getInt("size", 0) both address
 * the entry "Shape.size".
 */
package app.shape;

import app.database.SettingsDatabase;

public abstract class ShapeSettings
{
	public static int getInt(String key, int defaultValue)
	{
		return SettingsDatabase.getInstance().getInt("Shape." + key, defaultValue);
	}

	public static String getString(String key, String defaultValue)
	{
		return SettingsDatabase.getInstance().getString("Shape." + key, defaultValue);
	}

	public static boolean getBoolean(String key, boolean defaultValue)
	{
		return SettingsDatabase.getInstance().getBoolean("Shape." + key, defaultValue);
	}

	public static void putInt(String key, int value)
	{
		SettingsDatabase.getInstance().putInt("Shape." + key, value);
	}

	public static void putString(String key, String value)
	{
		SettingsDatabase.getInstance().putString("Shape." + key, value);
	}

	public static void putBoolean(String key, boolean value)
	{
		SettingsDatabase.getInstance().putBoolean("Shape." + key, value);
	}
}
