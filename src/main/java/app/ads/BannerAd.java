/*
 * Banner controller that picks a banner size from screen metrics and remote flags, builds the view
 * inside its own holder layout, and loads it. The constructor forces a size calculation. attach
 * uses that size for the holder height and the view, and refresh recomputes it and reports whether
 * it changed so the container can rebuild. release detaches and destroys the view, first handing
 * it to AdViewCache if it is still loading. A load exception falls back to LocalAdHelper's text
 * ad.
 */
package app.ads;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;

import androidx.appcompat.app.f0_2;

import app.core.ContextHelper;
import app.prefs.EventReporter;
import app.prefs.RemoteConfig;
import app.storage.DeviceInfo;
import app.stringkeys.ResourceUtils;

import java.lang.ref.WeakReference;

import lib.widget.ViewUtils;

import logging.Logger;

import mobileads.AdLoadError;
import mobileads.AdLoadRequest;
import mobileads.BannerAdListener;
import mobileads.BannerAdView;
import mobileads.BannerSize;

public class BannerAd extends AdBase {
	private static final String UNIT_ADMOB_PHONE = "ca-app-pub-0000000000000000/0000000001";
	private static final String UNIT_ADMOB_TABLET = "ca-app-pub-0000000000000000/0000000002";

	/**
	 * Holds the view and callback weakly so the listener does not keep them alive; attach passes
	 * null as the callback.
	 */
	private static class BannerListener extends BannerAdListener {
		private final WeakReference adRef;
		private final WeakReference listenerRef;

		public BannerListener(BannerAdView view, AdCallback listener) {
			this.adRef = new WeakReference(view);
			this.listenerRef = new WeakReference(listener);
		}

		@Override
		public void onAdFailedToLoad(AdLoadError error) {
			super.onAdFailedToLoad(error);
			f0_2.a(this.listenerRef.get());
		}

		@Override
		public void onAdLoaded() {
			super.onAdLoaded();
			f0_2.a(this.listenerRef.get());
			BannerAdView view = (BannerAdView)this.adRef.get();
			if (view != null) {
				try {
					String responseId = view.getResponseInfo().getResponseId();
					Logger.info(BannerAd.class, "ads_banner_response_id=" + responseId);
				} catch (Throwable error) {
					Logger.error(error);
				}
			}

		}
	}

	private static AdLoadRequest buildAdRequest(Context context) {
		return new AdLoadRequest.Builder().build();
	}

	private BannerAdView adView;
	private LinearLayout bannerLayout;
	private BannerSize adSize;
	private int lastWidth;
	private int lastHeight;
	/**
	 * lastWidth and lastHeight start at 0, so the first calculation logs a change. force makes
	 * adSize take the computed size even when it equals STANDARD.
	 */
	public BannerAd(Context context, int adType) {
		super(context, adType);
		this.lastWidth = 0;
		this.lastHeight = 0;
		this.adSize = BannerSize.STANDARD;
		this.updateAdSize(context, true);
	}

	@Override
	public void attach(LinearLayout container, boolean startLoading) {
		Context context = this.getContext();
		String unit = null;
		this.bannerLayout = new LinearLayout(context);
		this.bannerLayout.setOrientation(LinearLayout.HORIZONTAL);
		// The holder is one dp taller than the ad height and fills the width (-1 is MATCH_PARENT).
		int adHeight = this.getAdHeight() + ResourceUtils.dpToPx(context, 1);
		container.addView(this.bannerLayout, new LinearLayout.LayoutParams(-1, adHeight));
		// The tablet unit id is used only when isTablet and isLargeDevice are both true.
		if (AdHelper.isTablet(context) && AdHelper.isLargeDevice(context)) {
		  unit = UNIT_ADMOB_TABLET;
		} else {
		  unit = UNIT_ADMOB_PHONE;
		}

		this.adView = new BannerAdView(context);
		this.adView.setAdSize(this.adSize);
		this.adView.setAdUnitId(unit);
		BannerAdView adView = this.adView;
		this.getBannerAd();
		adView.setAdListener(new BannerListener(adView, null));
		LinearLayout.LayoutParams adParams = new LinearLayout.LayoutParams(-1, -2);
		adParams.gravity = Gravity.BOTTOM;
		this.bannerLayout.addView(adView, adParams);
		// With startLoading false, the view is added but no request is sent until loadAd is
		// called.
		if (startLoading) {
			this.loadAd(context);
		}
	}

	private BannerSize chooseAdaptiveSize(Context context, int screenTier, int widthDp, int heightDp) {
		BannerSize adSize = null;
		// Adaptive sizing is tried only outside multi-window mode, in portrait (width below
		// height) and with ads_adaptive_banner on. Its result is kept only when it is valid and at
		// most 90 high.
		if (!ContextHelper.isInMultiWindowMode(context)) {
			if (widthDp < heightDp && RemoteConfig.getBoolean("ads_adaptive_banner")) {
				adSize = BannerSize.forWidth(context, widthDp);
			} else {
			  adSize = null;
			}

			if (adSize != null && adSize != BannerSize.INVALID) {
				if (adSize.getHeight() <= 90) {
					return adSize;
				}

				adSize = null;
			} else {
			  adSize = null;
			}
		}

		// Fallback by screen tier. For example, tier 4 at 800x800 dp gives LARGE, tier 1 gives
		// STANDARD, and tier 3 at 800x1280 gives MEDIUM. Tier 4 at only 700 dp wide also gives
		// MEDIUM.
		if (adSize == null) {
			if (screenTier >= 4 && widthDp > 760 && heightDp > 720) {
				adSize = BannerSize.LARGE;
			} else if (screenTier < 2) {
				adSize = BannerSize.STANDARD;
			} else {
				adSize = BannerSize.MEDIUM;
			}
		}

		return adSize;
	}

	private BannerSize chooseFixedSize(Context context, int screenTier, int widthDp, int heightDp) {
		// Only the height matters here: below 640 dp gives STANDARD, otherwise TALL.
		return heightDp < 640 ? BannerSize.STANDARD : BannerSize.TALL;
	}

	public int getAdHeight() {
		// Never below 0, so the holder is at least the 1 dp added in attach.
		return Math.max(this.adSize.getHeightInPixels(this.getContext()), 0);
	}

	public void loadAd(Context context) {
		// Views released while still loading are destroyed once they have had their time.
		AdViewCache.getInstance().removeExpired();
		try {
			BannerAdView adView = this.adView;
			AdLoadRequest request = buildAdRequest(context);
			adView.loadAd(request);
		} catch (Throwable error) {
			Logger.error(error);
			EventReporter.track(context, "ads-admob-exception");
			// On any load exception, the holder's content may be replaced by the remote text ad,
			// subject to LocalAdHelper's own conditions.
			LocalAdHelper.addLocalAd(this.bannerLayout);
		}

	}

	@Override
	public void pause() {
		BannerAdView adView = this.adView;
		if (adView != null) {
			try {
				adView.pause();
			} catch (Throwable error) {
				Logger.error(error);
			}
		}

		super.pause();
	}

	@Override
	public void release() {
		BannerAdView adView = this.adView;
		if (adView != null) {
			ViewUtils.removeFromParent(adView);

			// A view that is still loading is also handed to the cache
			if (RemoteConfig.getBoolean("ads_fix_memory_leak")) {
				boolean loading = false;
				try {
					// If isLoading throws, the view counts as not loading, so it is only destroyed
					// and not cached.
					loading = this.adView.isLoading();
				} catch (Throwable error) {
					Logger.error(error);
				}
				if (loading) {
					AdViewCache.getInstance().add(this.adView);
				}
			}

			try {
				this.adView.destroy();
			} catch (Throwable error) {
				Logger.error(error);
			}

			this.adView = null;
		}

		LinearLayout bannerLayout = this.bannerLayout;
		if (bannerLayout != null) {
			ViewUtils.removeFromParent(bannerLayout);
			this.bannerLayout = null;
		}

		super.release();
	}

	@Override
	public void resume() {
		super.resume();
		BannerAdView adView = this.adView;
		if (adView != null) {
			try {
				adView.resume();
			} catch (Throwable error) {
				Logger.error(error);
			}
		}

	}

	@Override
	public boolean refresh() {
		return this.updateAdSize(this.getContext(), false);
	}

	private boolean updateAdSize(Context context, boolean force) {
		int screenTier = DeviceInfo.getScreenTier(context);
		int widthDp = DeviceInfo.getScreenWidthDp(context);
		int heightDp = DeviceInfo.getScreenHeightDp(context);
		BannerSize size = null;
		if (this.getAdType() == 1) {
			size = this.chooseFixedSize(context, screenTier, widthDp, heightDp);
		} else{
		  size = this.chooseAdaptiveSize(context, screenTier, widthDp, heightDp);
		}

		// The remembered dimensions only feed this log line; they do not affect the returned
		// result.
		if (widthDp != this.lastWidth || heightDp != this.lastHeight) {
			Logger.info(this, "Screen size changed: (" + this.lastWidth + "x" + this.lastHeight + ") -> (" + widthDp + "x" + heightDp + ")");
			this.lastWidth = widthDp;
			this.lastHeight = heightDp;
		}

		// Returns true when the size changed, or always when forced. For example, a type 1 banner
		// whose screen height goes from 800 dp to 400 dp switches from TALL to STANDARD and
		// returns true.
		if (!force && size.equals(this.adSize)) {
			return false;
		} else {
			this.adSize = size;
			Logger.info(this, "AdSize: " + this.adSize.getWidth() + "x" + this.adSize.getHeight());
			return true;
		}
	}
}
