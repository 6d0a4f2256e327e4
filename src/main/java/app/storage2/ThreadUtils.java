package app.storage2;

/**
 * Threading utilities.
 */
public abstract class ThreadUtils {

    /**
     * Sleeps for a given amount of time.
     */
    public static void sleep(final long millis) {
        try {
            Thread.sleep(millis);
        } catch (final InterruptedException e) {
            // The interrupt is swallowed and the flag stays cleared, so the caller cannot see it.
            e.printStackTrace();
        }
    }
}
