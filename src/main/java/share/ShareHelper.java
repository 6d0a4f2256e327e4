package share;

import android.content.Context;
import android.content.Intent;

import logging.Logger;

/**
 * Shares text with another app through the system chooser.
 */
public final class ShareHelper {
    private ShareHelper() {
    }

    /** A null title leaves the chooser's own. */
    public static void shareText(Context context, String title, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        try {
            context.startActivity(Intent.createChooser(intent, title));
        } catch (Exception e) {
            Logger.error(e);
        }
    }
}
