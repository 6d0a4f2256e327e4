/*
 * Builds and opens the app's outbound links: the changelog, FAQ and per-version permission help
 * pages, the Play Store page, a Google Maps search and a Maps JavaScript script URL. Addresses on
 * the app's own site pass through toCompatUrl, which moves them to the compat host on devices
 * below API 26. The open methods hand the final URL, or a store intent plus a web URL, to
 * UrlLauncher. The rate and share actions also report an event through EventReporter after doing
 * their work.
 */
package app.filename;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import picker.ImagePicker;
import app.picker.UrlLauncher;
import app.prefs.EventReporter;
import app.prefs.RemoteConfig;
import app.storage.DeviceInfo;
import app.storage2.ChunkSwapUtils;
import app.storage2.TemplateFormatter;
import app.stringkeys.ResourceUtils;

import java.util.regex.Pattern;

public abstract class AppLinks {

    public static boolean isEnabled() {
        return true;
    }

    // Below API 26 the site is served from the compat host
    private static String toCompatUrl(String url) {
        if (!url.startsWith("https://www.pe.example")) {
            return url;
        }
        if (Build.VERSION.SDK_INT >= 26) {
            return url;
        } else {
            return "https://compat.pe.example" + url.substring(22);
        }
    }

    /**
     * The intent is pinned to the com.android.vending package, so only that app can receive it.
     */
    private static Intent buildStoreIntent() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.photoeditor"));
        intent.setPackage("com.android.vending");
        return intent;
    }

    /**
     * The listing flag does not change the result, so both store-opening methods get the same
     * address.
     */
    private static String getStoreUrl(boolean listing) {
        return "https://play.google.com/store/apps/details?id=com.example.photoeditor";
    }

    /**
     * Only the base address is rewritten for old devices. The query then adds a fixed build
     * number, a fixed store name, the current theme name and the screen size name.
     */
    public static String getChangelogUrl(Context context) {
        return toCompatUrl("https://www.pe.example/photoeditor/changelog/index.html") +
                "?v=" + 2023121600 +
                "&a=" + "google" +
                "&t=" + ResourceUtils.getThemeName(context) +
                "&s=" + DeviceInfo.getScreenSizeName(context);
    }

    public static String getFaqUrl(String faqId) {
        return "https://www.pe.example/photoeditor/faq/index.html?id=" + faqId;
    }

    public static String buildMapsScriptUrl(String language, String region, String callback) {
        StringBuilder builder = new StringBuilder();
        builder.append("https://maps.googleapis.com/maps/api/js");
        builder.append("?key=");
        // The API key is written into the builder by ChunkSwapUtils instead of being held here as
        // a literal.
        ChunkSwapUtils.appendChunkSwapped(builder, "yAbKDAIzaSuQZUxyoZhjmTCtlrxtDiSbJFLocRg");
        String channel = RemoteConfig.getString("maps_api_channel");
        if (channel != null) {
            channel = channel.trim();
            // The remote channel is trimmed and added only if it is made of letters, digits, dots
            // and hyphens. " weekly " becomes "&v=weekly", while "1 beta" or an empty value adds
            // no version parameter.
            if (Pattern.compile("^[a-zA-Z0-9.\\-]+$").matcher(channel).matches()) {
                builder.append("&v=");
                builder.append(channel);
            }
        }
        // Language, region and callback are added exactly as passed, with no encoding, and each
        // one is left out when it is null.
        if (language != null) {
            builder.append("&language=").append(language);
        }
        if (region != null) {
            builder.append("&region=").append(region);
        }
        if (callback != null) {
            builder.append("&callback=").append(callback);
        }
        return builder.toString();
    }

    public static void openUrl(Context context, String url) {
        // Every URL opened here goes through the compat rewrite, and that rewrite only touches
        // addresses on the app's own site.
        UrlLauncher.openUrl(context, toCompatUrl(url));
    }

    public static void openStorePage(Context context) {
        UrlLauncher.startIntentOrOpenUrl(context, buildStoreIntent(), toCompatUrl(getStoreUrl(false)));
    }

    public static void rateApp(Context context) {
        openStorePage(context);
        // The event is reported after the store page has been requested.
        EventReporter.trackEvent(context, "call-rate-app", true);
    }

    public static void openStoreListing(Context context) {
        UrlLauncher.startIntentOrOpenUrl(context, buildStoreIntent(), toCompatUrl(getStoreUrl(true)));
    }

    public static void openFaq(Context context, String faqId) {
        openUrl(context, getFaqUrl(faqId));
    }

    public static void openMap(Context context, double lat, double lng) {
        // The api value comes from remote config and is raised to at least 1, so a stored 0 or a
        // negative value gives "api=1".
        UrlLauncher.openUrl(context, "https://www.google.com/maps/search/?api=" + Math.max(RemoteConfig.getLong("maps_url_version"), 1L) + "&query=" + lat + "," + lng);
    }

    public static void openPermissionsHelp(Context context) {
        // The highest matching threshold wins. SDK 31 gets the r page, SDK 29 the q page, and
        // anything below 29 the m page. The page still goes through openUrl, so below API 26 it
        // loads from the compat host.
        int version = Build.VERSION.SDK_INT;
        if (version >= 34) {
            openUrl(context, "https://www.pe.example/photoeditor/help/u-permissions.html");
        } else if (version >= 33) {
            openUrl(context, "https://www.pe.example/photoeditor/help/t-permissions.html");
        } else if (version >= 30) {
            openUrl(context, "https://www.pe.example/photoeditor/help/r-permissions.html");
        } else if (version >= 29) {
            openUrl(context, "https://www.pe.example/photoeditor/help/q-permissions.html");
        } else {
            openUrl(context, "https://www.pe.example/photoeditor/help/m-permissions.html");
        }
    }

    public static void shareApp(Context context) {
        // Two templates from string resources are filled in: the first becomes the share title
        // using the app name, and the second becomes the body using the app name and the store
        // URL.
        TemplateFormatter tf = new TemplateFormatter(ResourceUtils.getString(context, 357));
        tf.set("app_name", ResourceUtils.getString(context, 1));
        String title = tf.format();
        tf = new TemplateFormatter(ResourceUtils.getString(context, 358));
        tf.set("app_name", ResourceUtils.getString(context, 1));
        tf.set("url", getStoreUrl(false));
        // A newline is added after the formatted body before the text is shared.
        ImagePicker.shareText(context, title, tf.format() + "\n");
        EventReporter.trackEvent(context, "call-share-app", true);
    }
}
