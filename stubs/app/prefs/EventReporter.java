// Stand-in for Firebase Analytics, which no registry serves: events are only logged.
package app.prefs;

import android.content.Context;

import logging.Logger;

/**
 * Usage events. They are kept in the action log, which bug reports carry; nothing is sent
 * elsewhere.
 */
public abstract class EventReporter {
    public static void track(Context context, String event) {
        Logger.logEvent(context, event);
    }

    /** An event that is kept in the action log only when {@code log} is set. */
    public static void trackEvent(Context context, String event, boolean log) {
        if (log) {
            Logger.logEvent(context, event);
        }
    }
}
