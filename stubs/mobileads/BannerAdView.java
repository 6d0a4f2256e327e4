// Stand-in for the Google Mobile Ads SDK's banner view (AdView), which no registry serves: an
// empty view that loads and shows nothing.
package mobileads;

import android.content.Context;
import android.view.View;

public class BannerAdView extends View {
    public BannerAdView(Context context) {
        super(context);
        // Hidden from the start.
        setVisibility(GONE);
    }

    public void setAdSize(BannerSize size) {
    }

    public void setAdUnitId(String unit) {
    }

    public void setAdListener(BannerAdListener listener) {
    }

    /**
     * Never calls the listener back, unlike AdView, which reports a load or failure.
     */
    public void loadAd(AdLoadRequest request) {
    }

    public boolean isLoading() {
        return false;
    }

    public ResponseInfo getResponseInfo() {
        return null;
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
