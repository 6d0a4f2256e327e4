// Stand-in for the Google Mobile Ads SDK's internal log, which no registry serves: logs nothing.
package diagnostics;

public final class AdLog {
    public static void error(String message) {
    }
}
