/*
 * Application subclass that keeps its application context in a static field during onCreate, so
 * code without a Context can reach it; getContext returns null until then.
 */
package app.application;

import android.content.Context;

import app.core.CoreApplication;

public class LApplication extends CoreApplication {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
