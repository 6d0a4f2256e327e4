// Stand-in for the Google Mobile Ads SDK's FullScreenContentCallback, which no registry serves.
package mobileads;

/**
 * Lacks the click callback of FullScreenContentCallback.
 */
public abstract class FullScreenCallback {
    public void onShown() {
    }

    public void onShowFailed(AdShowError error) {
    }

    public void onImpression() {
    }

    public void onDismissed() {
    }
}
