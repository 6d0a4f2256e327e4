// Stand-in for a helper that the shrinker made and placed in appcompat's package; no library
// holds it. BannerAd calls it with its screen's ad callback when a banner loads or fails.
// AdBase.AdCallback has no members to call, so there is nothing to hand on.
package androidx.appcompat.app;

public final class f0_2 {
    private f0_2() {
    }

    public static void a(Object callback) {
    }
}
