// Stand-in for the Google Mobile Ads SDK's interstitial ad (InterstitialAd), which no registry
// serves: loading always fails, so nothing is ever shown.
package fullscreenads;

import android.app.Activity;
import android.content.Context;

import mobileads.AdLoadError;
import mobileads.AdLoadRequest;
import mobileads.FullScreenCallback;
import mobileads.ResponseInfo;

public abstract class FullScreenAd {
    public static void load(Context context, String unit, AdLoadRequest request, FullScreenAdLoadCallback callback) {
        // Fails synchronously, inside load. The SDK calls back later.
        callback.onAdFailedToLoad(new AdLoadError());
    }

    public abstract void show(Activity activity);

    public abstract void setContentCallback(FullScreenCallback callback);

    public abstract ResponseInfo getResponseInfo();
}
