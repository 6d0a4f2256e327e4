// Stand-in for the Google Mobile Ads SDK's InterstitialAdLoadCallback, which no registry serves.
package fullscreenads;

import mobileads.AdLoadError;

public abstract class FullScreenAdLoadCallback {
    public void onAdLoaded(Object ad) {
    }

    public void onAdFailedToLoad(AdLoadError error) {
    }
}
