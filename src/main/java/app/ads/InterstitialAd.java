/*
 * Loads one full-screen ad per screen, shows it when the user presses back, then closes the
 * activity. The constructor arms loading only when ads are allowed, the remote page string has '1'
 * at this adType, and the interval has passed; load then requests the ad once. A successful load
 * enables interstitialBackCallback, which on back shows the ad and enables fastBackCallback, and
 * the shown ad triggers an overlay that finishes the activity. Back callbacks take effect only
 * after registerBackCallbacks and registerFastBack add them.
 */
package app.ads;

import android.content.ActivityNotFoundException;
import android.content.Context;

import androidx.activity.OnBackPressedCallback;

import app.core.CoreActivity;
import app.prefs.EventReporter;
import app.prefs.RemoteConfig;

import fullscreenads.FullScreenAd;
import fullscreenads.FullScreenAdLoadCallback;

import lib.widget.ViewUtils;

import logging.Logger;

import mobileads.AdLoadError;
import mobileads.AdLoadRequest;
import mobileads.AdShowError;
import mobileads.FullScreenCallback;

public class InterstitialAd {
	public interface InterstitialListener {
		void onOpened();

		void onClosed(boolean success);
	}

	private final InterstitialListener listener;
	private final CoreActivity activity;
	private final int adType;
	private final String subtitle;
	/**
	 * shown makes notifyClosed report to the listener at most once, and loading lets showOverlay
	 * create only one overlay.
	 */
	private boolean shown = false;
	private boolean loading = false;
	private FullScreenAd interstitialAd;
	private long createdTime;
	private long lastShownTime;
	private InterstitialOverlay overlay = null;
	private boolean shouldShow;

	private final OnBackPressedCallback exitCallback = new OnBackPressedCallback(false) {
		@Override
		public void handleOnBackPressed() {
		    setEnabled(false);
			activity.finish();
		}
	};

	private final OnBackPressedCallback fastBackCallback = new OnBackPressedCallback(false) {
		@Override
		public void handleOnBackPressed() {
			// prevent fast double click
			long now = System.currentTimeMillis();
			// abs keeps the gap positive if the clock moves back. Presses within 1000 ms of
			// showing the ad are swallowed; a later press finishes the activity and removes the
			// overlay.
			long duration = Math.abs(now - lastShownTime);
			if (duration <= 1000) {
				Logger.info(InterstitialAd.this, "skip fast back");
				return;
			}

			setEnabled(false);
			activity.finish();
			if (overlay != null) {
				ViewUtils.removeFromParent(overlay);
				overlay.dismiss();
				overlay = null;
			}
		}
	};

	private final OnBackPressedCallback interstitialBackCallback = new OnBackPressedCallback(false) {
		@Override
		public void handleOnBackPressed() {
			// Disabled first so the ad is attempted only once; if it cannot show, this back press
			// finishes the activity instead.
			setEnabled(false);
			if (tryShowAd()) {
				lastShownTime = System.currentTimeMillis();
				fastBackCallback.setEnabled(true);
			} else {
				activity.finish();
			}
		}
	};

	@SuppressWarnings("ConstantConditions")
	public InterstitialAd(CoreActivity activity, int adType, String subtitle, InterstitialListener listener, boolean load) {
		this.activity = activity;
		this.adType = adType;
		this.subtitle = subtitle;
		this.listener = listener;
		this.createdTime = System.currentTimeMillis();

		if (!AdHelper.isAdAllowed(activity)) {
			return;
		}

		// One character per page type; '1' enables interstitials for that page
		String settingText = RemoteConfig.getString("ads_interstitial_pages");

		// For example, with "0101" adTypes 1 and 3 are enabled and adType 0 is not. adType 4 or
		// above returns here because the string is too short.
		if (settingText == null || settingText.length() <= adType) {
			return;
		}

		if (settingText.charAt(adType) != '1') {
			return;
		}

		if (!AdHelper.shouldShowInterstitial(activity)) {
			return;
		}

		this.shouldShow = true;
		if (load) {
           this.load(activity);
        }
	}

	private void showOverlay() {
		if (loading) {
			return;
		}

		loading = true;
		overlay = new InterstitialOverlay(activity, subtitle);
		if (listener != null) {
			listener.onOpened();
		}
	}

	private void notifyClosed(boolean success) {
        if (shown) {
            return;
        }

        shown = true;

		if (success) {
			interstitialBackCallback.setEnabled(true);
		}

		if (listener != null) {
            listener.onClosed(success);
        }
	}

    private boolean tryShowAd() {
        // Each failed gate drops the loaded ad so it is never shown later. A null ad fails without
        // touching the timer.
        if (activity.isFinishing()) {
            interstitialAd = null;
            return false;
        }

        if (!AdHelper.isAdAllowed(activity)) {
            interstitialAd = null;
            return false;
        }

        if (!AdHelper.shouldShowInterstitial(activity)) {
            interstitialAd = null;
            return false;
        }

        if (interstitialAd == null) {
            return false;
        }

        try {
            interstitialAd.show(activity);
        } catch (ActivityNotFoundException error) {
            Logger.error(error);
            interstitialAd = null;
            AdHelper.recordInterstitialTime(activity);
			EventReporter.track(activity, "ads-admob-int-exception");
            return false;
        }

        interstitialAd = null;
        AdHelper.recordInterstitialTime(activity);
        return true;
    }

    private static AdLoadRequest buildAdRequest(Context context) {
        return new AdLoadRequest.Builder().build();
    }

	private void setFullScreenCallback() {
		interstitialAd.setContentCallback(new FullScreenCallback() {
			@Override
			public void onShown() {
				// The overlay is created as soon as the ad reports it is shown, and it finishes
				// the activity after its delay.
				showOverlay();
			}

			@Override
			public void onShowFailed(AdShowError error) {
			}

			@Override
			public void onImpression() {
			}

			@Override
			public void onDismissed() {
				interstitialAd = null;
			}
		});
	}

	public void registerFastBack() {
		activity.getOnBackPressedDispatcher().addCallback(activity, fastBackCallback);
	}

	public void registerBackCallbacks() {
		activity.getOnBackPressedDispatcher().addCallback(activity, exitCallback);
		// Added after exitCallback, so while it is enabled the dispatcher tries it first.
		activity.getOnBackPressedDispatcher().addCallback(activity, interstitialBackCallback);
	}

	public void load(Context context) {
		if (!shouldShow) {
			return;
		}

		// Cleared on the first call, so any later load call does nothing.
		shouldShow = false;

		String unit;
		// adType 0 and all other types use separate pairs of unit ids. Within each pair, the
		// tablet id is used only when isTablet and isLargeDevice are both true.
		if (adType == 0) {
			unit = "ca-app-pub-0000000000000000/0000000003";
			if (AdHelper.isTablet(context) && AdHelper.isLargeDevice(context)) {
			  unit = "ca-app-pub-0000000000000000/0000000004";
			}
		} else {
            unit = "ca-app-pub-0000000000000000/0000000005";
            if (AdHelper.isTablet(context) && AdHelper.isLargeDevice(context)) {
              unit = "ca-app-pub-0000000000000000/0000000006";
            }
        }

		try {
			FullScreenAd.load(context, unit, buildAdRequest(context), new FullScreenAdLoadCallback() {
				@Override
				public void onAdFailedToLoad(AdLoadError error) {
					interstitialAd = null;
					notifyClosed(false);
				}

				@Override
				public void onAdLoaded(Object obj) {
					onLoaded((FullScreenAd) obj);
				}

				public void onLoaded(FullScreenAd ad) {
					interstitialAd = ad;
					setFullScreenCallback();
					notifyClosed(true);
					try {
						String responseId = interstitialAd.getResponseInfo().getResponseId();
						Logger.info(InterstitialAd.class, "ads_interstitial_response_id=" + responseId);
					} catch (Throwable error) {
						Logger.error(error);
					}
				}
			});
		} catch (Throwable error) {
			// An exception thrown from the load call itself is handled like a failed load and is
			// also reported as an event.
			interstitialAd = null;
			notifyClosed(false);
			Logger.error(error);
			EventReporter.track(context, "ads-admob-int-exception");
		}
	}

	public void showIfIntervalPassed() {
		if (!this.exitCallback.isEnabled()) {
			long now = System.currentTimeMillis();
			// Measured from construction, not from the last show. For example, with the 600 s
			// minimum, exitCallback is enabled only after more than ten minutes on this screen.
			long duration = Math.abs(now - this.createdTime);
			if (duration > AdHelper.getInterstitialInterval()) {
				this.exitCallback.setEnabled(true);
			}
		}
	}
}
