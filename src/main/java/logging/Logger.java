package logging;

import android.content.Context;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayDeque;

/**
 * The app's log. Messages go to android.util.Log; the most recent ones are also kept so that a
 * bug report can include them (getActionLog).
 */
public abstract class Logger {
    /**
     * Every line goes to logcat under this one tag; the caller's tag becomes a prefix of the
     * message instead.
     */
    private static final String TAG = "PhotoEditor";
    private static final int ACTION_LOG_SIZE = 100;
    /**
     * Ring buffer of the last ACTION_LOG_SIZE lines; any thread may log, so every access holds its
     * monitor.
     */
    private static final ArrayDeque<String> actionLog = new ArrayDeque<>();

    public static void debug(Object tag, String message) {
        Log.d(TAG, record("D", tag, message));
    }

    public static void info(Object tag, String message) {
        Log.i(TAG, record("I", tag, message));
    }

    public static void warn(Object tag, String message) {
        Log.w(TAG, record("W", tag, message));
    }

    public static void error(Object tag, String message) {
        Log.e(TAG, record("E", tag, message));
    }

    /** Logs a throwable with its stack trace, or any other object as text, at error level. */
    public static void error(Object o) {
        if (o instanceof Throwable) {
            // The message carries only toString(); Log.e adds the stack trace. A null argument
            // falls through to "null".
            Log.e(TAG, record("E", null, o.toString()), (Throwable) o);
        } else {
            Log.e(TAG, record("E", null, String.valueOf(o)));
        }
    }

    /** An event of the app's use, such as a tool opened or a photo loaded. */
    public static void logEvent(Context context, String event) {
        // The kept line is marked V while logcat gets it at info level.
        Log.i(TAG, record("V", "Event", event));
    }

    public static String getActionLog() {
        StringBuilder sb = new StringBuilder();
        // Copies under the lock so a concurrent record() cannot change the deque while it is
        // iterated.
        synchronized (actionLog) {
            for (String line : actionLog) {
                sb.append(line).append('\n');
            }
        }
        return sb.toString();
    }

    public static String formatStackTrace(Throwable t) {
        if (t == null) return "";
        StringWriter w = new StringWriter();
        t.printStackTrace(new PrintWriter(w));
        return w.toString();
    }

    /**
     * Returns the line without its level letter, since the logcat call already carries the level.
     */
    private static String record(String level, Object tag, String message) {
        String line = (tag == null ? "" : tagName(tag) + ": ") + message;
        synchronized (actionLog) {
            // Drops the oldest line first, so the buffer never exceeds 100 lines.
            if (actionLog.size() >= ACTION_LOG_SIZE) actionLog.removeFirst();
            actionLog.addLast(level + " " + line);
        }
        return line;
    }

    /**
     * Strings are used as is, a Class by its simple name, and any other object by its class's
     * simple name, so callers can pass this.
     */
    private static String tagName(Object tag) {
        if (tag instanceof CharSequence) return tag.toString();
        if (tag instanceof Class) return ((Class<?>) tag).getSimpleName();
        return tag.getClass().getSimpleName();
    }
}
