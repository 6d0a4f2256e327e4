package system;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import logging.Logger;

public abstract class DeveloperOptions {
    /**
     * Opens the system's developer options (where "Don't keep activities" is turned off).
     */
    public static void open(Context context) {
        // A failure, such as no activity for this action, is only logged.
        try {
            context.startActivity(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
        } catch (Exception e) {
            Logger.error(e);
        }
    }
}
