/*
 * Horizontal black strip that hosts one banner controller and keeps it in step with purchase
 * state, configuration changes and ad type. If an ad-free purchase exists at construction, the
 * strip is hidden and no controller is made, so every later method must tolerate a null
 * controller. Otherwise it creates a BannerAd, sets padding and attaches it. Whenever refresh or
 * setAdType reports a new size, rebuildAd tears the views down and attaches again.
 */
package app.ads;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.widget.LinearLayout;

import app.core.CoreActivity;
import app.prefs.RemoteConfig;
import app.stringkeys.ResourceUtils;

import logging.Logger;

public class AdContainer extends LinearLayout implements CoreActivity.BillingStateListener {

	private AdBase adController;
	private boolean showImmediately;
	private boolean adAllowed = true;

    public AdContainer(Context context) {
        this(context, 0, true);
    }

	public AdContainer(Context context, int adType) {
        this(context, adType, true);
	}

	public AdContainer(Context context, int adType, boolean immediately) {
		super(context);
		this.setOrientation(HORIZONTAL);
        this.setBackgroundColor(Color.BLACK);

        if (RemoteConfig.getBoolean("fix_focus_crash")) {
            this.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        }

		// adAllowed is only ever switched off, here and in updateVisibility, so applyVisibility
		// keeps the strip hidden from then on.
		if (!AdHelper.isAdAllowed(context)) {
            this.setVisibility(GONE);
            this.adAllowed = false;
			return;
		}

		adController = new BannerAd(context, adType);
		showImmediately = immediately;
		this.updatePadding();
        adController.attach(this, showImmediately);
	}

	public AdContainer(Context context, boolean immediately) {
		this(context, 0, immediately);
	}

	/**
	 * A purchase found here removes and destroys the ad for good. Billing callbacks pass false for
	 * isResume, so they never resume a paused ad.
	 */
	private void updateVisibility(boolean isResume) {
        if (!AdHelper.isAdAllowed(getContext())) {
            removeAllViews();
            setVisibility(GONE);
            adAllowed = false;
            destroyAd();
        } else if (isResume) {
            if (adController != null) {
                adController.resume();
            }
        }
    }

	/**
	 * Pause and release run before attach so that the old view is detached and destroyed before a
	 * new one is added at the refreshed size.
	 */
	private void rebuildAd() {
		this.removeAllViews();
		adController.pause();
		adController.release();
        adController.attach(this, showImmediately);
		Logger.info(this, "AdSize changed");
	}

	private void updatePadding() {
		AdBase ad = this.adController;
		if (ad == null) {
			return;
		}

		final int margin = 15;

		// The remote extra is clamped to 0..5 dp. For example, 8 gives a top padding of 15 + 5 =
		// 20 dp, and -2 gives 15 dp.
		int extra = (int) RemoteConfig.getLong("ads_banner_padding_extra");
        if (extra < 0) {
            extra = 0;
        } else if (extra > 5) {
            extra = 5;
        }

        Context context = this.getContext();

		int left = 0;
		int top = ResourceUtils.dpToPx(context, (margin + extra));
		int right = 0;
		int bottom = 0;

		if (ad.getAdType() == 1) {
			bottom = ResourceUtils.dpToPx(context, margin);
		}

		this.setPadding(left, top, right, bottom);
	}

	public void destroyAd() {
        if (adController != null) {
            adController.destroy();
            adController = null;
        }
	}

	public void pauseAd() {
        if (adController != null) {
            adController.pause();
        }
	}

	public void resumeAd() {
        updateVisibility(true);
	}

    public void applyVisibility() {
	    setVisibility(adAllowed ? VISIBLE : GONE);
    }

    @Override
    public void onBillingStateChanged() {
        updateVisibility(false);
    }

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (adController != null && adController.refresh()) {
			this.rebuildAd();
		}

	}

	/**
	 * Padding is recomputed even when no rebuild happens, because the ad type alone decides
	 * whether there is a bottom margin.
	 */
	public void setAdType(int adType) {
		if (adController != null && adController.setAdType(adType)) {
			this.rebuildAd();
		}

		this.updatePadding();
	}
}
