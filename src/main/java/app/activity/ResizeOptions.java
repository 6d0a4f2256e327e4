/*
 * Reads a comma-separated option list stored under a key and strips its leading "v=N," version
 * marker. A list stored without the marker counts as version 0 and gets the four resize entries
 * put in front. saveOptions writes lists with "v=1,", which normalizeOptions then strips again.
 */
package app.activity;

import app.database.SettingsDatabase;
import logging.Logger;

public abstract class ResizeOptions {
    public static String normalizeOptions(String key) {
        String options = SettingsDatabase.getInstance().getString(key, "v=1,rotate90,resize-l,resize-t,resize-r,resize-b,");
        int version = 0;
        // A marker that fails to parse or is at most zero is treated as 1. Example:
        // "v=1,rotate90," returns "rotate90,".
        if (options.startsWith("v=")) {
            int i = options.indexOf(',');
            if (i > 0) {
                try {
                    version = Integer.parseInt(options.substring(2, i));
                } catch (Exception e) {
                    Logger.error(e);
                }
                options = options.substring(i + 1);
            }
            if (version <= 0) {
                version = 1;
            }
        }
        // Reached only for lists without a marker. Example: "rotate90," becomes
        // "resize-l,resize-t,resize-r,resize-b,rotate90,".
        if (version < 1) {
            options = "resize-l,resize-t,resize-r,resize-b," + options;
        }
        return options;
    }

    public static void saveOptions(String key, String options) {
        options = "v=1," + options;
        SettingsDatabase.getInstance().putString(key, options);
    }
}
