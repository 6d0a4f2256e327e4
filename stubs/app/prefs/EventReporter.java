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
}
