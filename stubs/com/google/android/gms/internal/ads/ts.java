// Stand-in for a Google Mobile Ads SDK internal (under the SDK's own name), which no registry serves:
// the overlay close button's flags, at their defaults (default image, no fade).
package com.google.android.gms.internal.ads;

public final class ts {
    public static final ks a1 = new ks("default");
    public static final ks b1 = new ks(0L);
    public static final ks c1 = new ks(false);
}
