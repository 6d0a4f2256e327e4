/*
 * Static helpers for ad decisions: whether an ad-free purchase exists, when an interstitial is
 * due, cached device checks, and opening settings. The interstitial timer lives in the "ad"
 * preferences under InterstitialTime. shouldShowInterstitial reads it, and recordInterstitialTime
 * resets it after a show.
 */
package app.ads;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import app.activity.SettingsActivity;
import billing.PurchaseStore;
import app.core.ActivityManager2;
import app.core.CoreActivity;
import app.prefs.RemoteConfig;
import app.storage.DeviceInfo;
import storage.DeviceType;

public abstract class AdHelper {
    /**
     * Both caches use -1 for not yet computed and then hold 0 or 1, so each device check runs once
     * per process.
     */
    private static int adEnabledCache = -1;
    private static int adsAllowedCache = -1;

	public static boolean isPurchased(CoreActivity activity) {
	    return activity.isBillingSupported();
	}

    public static boolean shouldShowInterstitial(Context context) {
        SharedPreferences pref = context.getSharedPreferences("ad", Context.MODE_PRIVATE);
        long interstitialTime = pref.getLong("InterstitialTime", 0);

        // First call only records the current time
        if (interstitialTime <= 0) {
            SharedPreferences.Editor edit = pref.edit();
            edit.putLong("InterstitialTime", System.currentTimeMillis());
            edit.apply();

            return false;
        }

        // Due once the interval has passed since the stored time. For example, if the time was
        // stored at T and the interval is 600000 ms, this returns true from T + 600000 ms on.
        long interstitialInterval = getInterstitialInterval();
        return (System.currentTimeMillis() >= interstitialTime + interstitialInterval);
    }

    /**
     * The remote value is in seconds with a floor of 600. A value of 300 becomes 600 and yields
     * 600000 ms; 1800 yields 1800000 ms.
     */
    public static long getInterstitialInterval() {
        long interval = RemoteConfig.getLong("ads_interstitial_interval");
        if (interval < 600) {
            interval = 600;
        }
        return interval * 1000;
    }

    public static boolean isAdAllowed(Context context) {
        return !PurchaseStore.hasPurchase(context, "no.advertisement");
    }

    public static boolean isTablet(Context context) {
        if (adEnabledCache < 0) {
            adEnabledCache = DeviceType.isTablet(context) ? 1 : 0;
        }
        return adEnabledCache > 0;
    }

    /**
     * Caches whether DeviceInfo.isPlayStoreInstalled returns true.
     */
    public static boolean isLargeDevice(Context context) {
        if (adsAllowedCache < 0) {
            adsAllowedCache = DeviceInfo.isPlayStoreInstalled(context) ? 1 : 0;
        }
        return adsAllowedCache > 0;
    }

    public static void openBillingSettings(Context context) {
        ActivityManager2.getInstance().finishActivity(SettingsActivity.class);
        Intent intent = new Intent(context, SettingsActivity.class);
		intent.putExtra("SettingsActivity.extra.MENU", "Billing");
        context.startActivity(intent);
    }

    public static void recordInterstitialTime(Context context) {
        long now = System.currentTimeMillis();
        SharedPreferences.Editor edit = context.getSharedPreferences("ad", Context.MODE_PRIVATE).edit();
        edit.putLong("InterstitialTime", now);
        edit.apply();
    }
}
