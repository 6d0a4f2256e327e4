// Stand-in for the Google Mobile Ads SDK's platform check, which no registry serves: the SDK's own
// platform is never there.
package util;

public final class PlatformCheck {
    public static boolean isSupported() {
        return false;
    }
}
