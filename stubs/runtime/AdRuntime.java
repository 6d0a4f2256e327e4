// Stand-in for the Google Mobile Ads SDK's runtime, which no registry serves: it has no resource
// package of its own, so its resources are null.
package runtime;

import android.content.res.Resources;

public final class AdRuntime {
    private static final AdRuntime INSTANCE = new AdRuntime();

    public static AdRuntime resourceProvider() {
        return INSTANCE;
    }

    public Resources getResources() {
        return null;
    }
}
