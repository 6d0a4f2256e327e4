package app.picker;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import lib.widget.ErrorReports;
import logging.Logger;

/**
 * Opens web pages and store pages in other apps.
 */
public abstract class UrlLauncher {
    public static void openUrl(Context context, String url) {
        // Any failure, such as no app for the URL or a bad URL, is logged and shown as an error
        // instead of thrown.
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            Logger.error(e);
            ErrorReports.showError(context, 20);
        }
    }

    /**
     * Starts the intent, or opens the URL when no app takes it.
     */
    public static void startIntentOrOpenUrl(Context context, Intent intent, String url) {
        // If the fallback URL also fails, openUrl shows the error.
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            Logger.info("UrlLauncher", "no activity for " + intent + ": " + e);
            openUrl(context, url);
        }
    }
}
