// Stand-in for the Google Mobile Ads SDK's remote flags, which no registry serves: every flag has
// its default value.
package client;

import com.google.android.gms.internal.ads.ks;

public final class AdFlags {
    private static final AdFlags INSTANCE = new AdFlags();

    public static AdFlags instance() {
        return INSTANCE;
    }

    public Object get(ks flag) {
        return flag.defaultValue();
    }
}
