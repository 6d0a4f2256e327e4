// Stand-in for the Google Mobile Ads SDK's banner listener (AdListener), which no registry serves.
package mobileads;

/**
 * Lacks the click, open, close and impression callbacks of AdListener.
 */
public abstract class BannerAdListener {
    public void onAdFailedToLoad(AdLoadError error) {
    }

    public void onAdLoaded() {
    }
}
