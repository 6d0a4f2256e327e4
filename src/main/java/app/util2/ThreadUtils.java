/*
 * Detects the main thread by comparing the main Looper with the caller's Looper.
 */
package app.util2;

import android.os.Looper;

public abstract class ThreadUtils {

    public static boolean isMainThread() {
        return Looper.getMainLooper() == Looper.myLooper();
    }

}
