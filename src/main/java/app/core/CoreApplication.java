/*
 * Application base that, on API levels below 24, logs an error and kills its own process during
 * onCreate when getResources() returns null.
 */
package app.core;

import android.app.Application;
import android.os.Build;

import logging.Logger;

public abstract class CoreApplication extends Application {

    private void killIfResourcesMissing() {
        if (getResources() == null) {
            Logger.error(this, "App is replacing and getResources() found to be null, killing process. (Workaround for framework bug 36972466");
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.info(this, "onCreate");
        // On API 24 and later the resource check is skipped entirely.
        if (Build.VERSION.SDK_INT < 24) {
            killIfResourcesMissing();
        }
    }
}
