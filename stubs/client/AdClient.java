// Stand-in for the Google Mobile Ads SDK's client singleton, which no registry serves: holds nothing.
package client;

public final class AdClient {
    private static final AdClient INSTANCE = new AdClient();

    public static AdClient instance() {
        return INSTANCE;
    }
}
