package app.prefs;

import android.content.Context;

import logging.Logger;

/**
 * What a report may carry: the action log goes out only with the user's consent.
 */
public class ConsentManager {
    private static final ConsentManager instance = new ConsentManager();

    public static ConsentManager getInstance() {
        return instance;
    }

    /**
     * Returns the log to send, or null without consent.
     */
    public String collectLog(Context context, boolean consent) {
        // The action log is read only after consent, so nothing is collected otherwise.
        if (!consent) {
            return null;
        }
        return Logger.getActionLog();
    }
}
