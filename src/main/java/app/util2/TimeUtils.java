/*
 * Converts milliseconds to whole seconds by truncation and passes -1 through; 1999 gives 1.
 */
package app.util2;

public abstract class TimeUtils {

    public static int millisToSeconds(int millis) {
        if (millis == -1) return -1;
        return millis / 1000;
    }
}
