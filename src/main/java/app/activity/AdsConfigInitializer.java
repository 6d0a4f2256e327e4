/*
 * Adds startup work to the base app initializer: after the inherited logEnvironment runs, it
 * registers a default value for each remote configuration key listed here, then, when the
 * ads_call_initialize flag is true, starts the Mobile Ads SDK and may set its app volume. The
 * defaults must reach RemoteConfig.initWithDefaults before the getBoolean and getDouble reads
 * below. Each ads SDK call is wrapped so that a failure is logged and reported as an event instead
 * of stopping startup. The ad view cache and graphic settings are set up last, whatever the flag.
 */
package app.activity;

import android.content.Context;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.HashMap;

import app.ads.AdViewCache;
import app.core.AppInitializer;
import logging.Logger;
import app.prefs.EventReporter;
import app.prefs.RemoteConfig;
import app.shape.GraphicSettings;

public class AdsConfigInitializer extends AppInitializer {

    @Override
    public void logEnvironment(Context context) {
        super.logEnvironment(context);
        HashMap<String, Object> defaults = new HashMap<>();
        defaults.put("ads_interstitial_interval", 43200L);
        defaults.put("ads_interstitial_pages", "11111111");
        // The default is false, so the SDK block below is skipped unless remote configuration
        // supplies true.
        defaults.put("ads_call_initialize", false);
        // -1.0 lies outside the 0 to 1 range checked below, so by default the ads volume is left
        // as it is.
        defaults.put("ads_interstitial_volume", -1.0);
        defaults.put("ads_local_data",
                "Upgrade to No-Advertisement version|internal://settings/purchase");
        defaults.put("maps_api_channel", "quarterly");
        defaults.put("maps_url_version", 1);
        defaults.put("undo_lossless_threshold", 1920 * 1000);
        defaults.put("ads_adaptive_banner", true);
        defaults.put("ads_banner_padding_extra", 0);
        defaults.put("ads_fix_memory_leak", true);
        defaults.put("google_play_pass_url", "https://goo.gle/2l5eCCP");
        defaults.put("google_play_show_in_notice", true);
        defaults.put("fix_focus_crash", true);
        defaults.put("media_play_use_thread", true);
        // Each limit is a multiple of 0x100000 (1,048,576): 8 × 0x100000 = 8,388,608 here, down to
        // 1,048,576 for the _000 key.
        defaults.put("graphic_max_pixels_512", 8 * 0x100000L);
        defaults.put("graphic_max_pixels_384", 7 * 0x100000L);
        defaults.put("graphic_max_pixels_256", 6 * 0x100000L);
        defaults.put("graphic_max_pixels_192", 4 * 0x100000L);
        defaults.put("graphic_max_pixels_128", 2 * 0x100000L);
        defaults.put("graphic_max_pixels_000", 1 * 0x100000L);
        defaults.put("ump_check_show_error", 25);
        defaults.put("storage_keep_data_path", false);
        defaults.put("maps_show_script_error", true);
        defaults.put("api_level_off_gallery_view", 99999);
        defaults.put("builtin_image_picker_home", 1);
        defaults.put("builtin_image_picker_object", 0);
        defaults.put("builtin_image_picker_overflow", 1);
        defaults.put("api_level_fix_294776102_max", 34);
        RemoteConfig.initWithDefaults(context, defaults);

        if (RemoteConfig.getBoolean("ads_call_initialize")) {
            Logger.debug(this, "call MobileAds.initialize");
            try {
                // The completion listener does nothing, so startup neither waits for nor reacts to
                // the SDK finishing.
                MobileAds.initialize(context, new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {
                    }
                });
            } catch (Throwable e) {
                // Throwable is caught, so even an Error from the SDK is only logged and tracked,
                // and the volume step below still runs.
                Logger.error(e);
                EventReporter.track(context, "ads-admob-initialize");
            }
            float ads_interstitial_volume = (float) RemoteConfig.getDouble("ads_interstitial_volume");
            // Only values in [0, 1] are passed on: 0.5 sets half volume, while the -1.0 default
            // skips the call.
            if (ads_interstitial_volume >= 0.0f && ads_interstitial_volume <= 1.0f) {
                try {
                    MobileAds.setAppVolume(ads_interstitial_volume);
                } catch (Throwable e) {
                    Logger.error(e);
                    EventReporter.track(context, "ads-admob-set-volume");
                }
            }
        }
        // Called for its side effect; the returned instance is not kept.
        AdViewCache.getInstance();
        GraphicSettings.init(context);
    }

}
