// Stand-in for Firebase Remote Config, which no registry serves: nothing is fetched; the defaults
// registered at start are served.
package app.prefs;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Remote settings. No remote source is fetched: the defaults registered at start are served. Like
 * the remote values, a key is read in any type (a missing or unreadable key gives 0, false or
 * "").
 */
public abstract class RemoteConfig {
    private static final HashMap<String, String> values = new HashMap<>();

    public static void initWithDefaults(Context context, Map<String, Object> defaults) {
        synchronized (values) {
            for (Map.Entry<String, Object> entry : defaults.entrySet()) {
                values.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
    }

    public static String getString(String key) {
        synchronized (values) {
            String value = values.get(key);
            return value != null ? value : "";
        }
    }

    public static long getLong(String key) {
        try {
            return Long.parseLong(getString(key).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static double getDouble(String key) {
        try {
            return Double.parseDouble(getString(key).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static boolean getBoolean(String key) {
        String value = getString(key).trim();
        // Only "true" and "1" count here. Firebase also accepts forms such as "yes" and "on".
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }
}
