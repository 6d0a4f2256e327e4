/*
 * Builds send, view, text and mail intents and launches each one through the system chooser. Every
 * public method fills in one intent and passes it to startChooser. startChooser first runs
 * prepareIntent, which copies the stream or data URIs into clip data with a read grant, and then
 * wraps the intent in a chooser whose title falls back to string key 17. A failed launch is logged
 * and shown as error 20 rather than thrown to the caller.
 */
package picker;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;

import app.stringkeys.ResourceUtils;
import lib.widget.ErrorReports;
import logging.Logger;

/**
 * Hands photos, text and mail to other apps through the system share sheet.
 */
public abstract class ImagePicker {
    /**
     * Puts the intent's streams into its clip data as well, so the read grant reaches them through
     * the share sheet.
     */
    public static void prepareIntent(Context context, Intent intent) {
        // URIs come from EXTRA_STREAM first, as a single Uri or a list of them; the intent's data
        // is used only when the stream extra is neither of these.
        ArrayList<Uri> uris = new ArrayList<>();
        Object stream = intent.getExtras() != null ? intent.getExtras().get(Intent.EXTRA_STREAM) : null;
        if (stream instanceof Uri) {
            uris.add((Uri) stream);
        } else if (stream instanceof ArrayList) {
            // The list is read raw, so any entry that is not a Uri is skipped rather than failing
            // the cast.
            for (Object object : (ArrayList) stream) {
                if (object instanceof Uri) {
                    uris.add((Uri) object);
                }
            }
        } else if (intent.getData() != null) {
            uris.add(intent.getData());
        }
        // When there is nothing to grant, the intent is left exactly as it came in, with no clip
        // data and no flag.
        if (uris.isEmpty()) {
            return;
        }
        // The first URI seeds the clip with no label and the rest are appended, so the clip items
        // keep the stream's order.
        ClipData clip = ClipData.newRawUri(null, uris.get(0));
        for (int i = 1; i < uris.size(); i++) {
            clip.addItem(new ClipData.Item(uris.get(i)));
        }
        intent.setClipData(clip);
        // The read grant covers the URIs in the clip data set just above.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    private static void startChooser(Context context, Intent intent, String title) {
        prepareIntent(context, intent);
        try {
            // A null title falls back to string key 17, so only shareText gives the chooser a
            // title of its own.
            context.startActivity(Intent.createChooser(intent, title != null ? title : ResourceUtils.getString(context, 17)));
        } catch (Exception e) {
            // Any launch failure, such as no activity handling the chooser, ends here and is not
            // passed on to the caller.
            Logger.error(e);
            ErrorReports.showError(context, 20);
        }
    }

    public static void share(Context context, String mimeType, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        startChooser(context, intent, null);
    }

    public static void share(Context context, String mimeType, ArrayList<Uri> uris) {
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType(mimeType);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        startChooser(context, intent, null);
    }

    public static void openWith(Context context, String mimeType, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // With no stream extra, prepareIntent falls through to this data URI and grants read
        // access to it.
        intent.setDataAndType(uri, mimeType);
        startChooser(context, intent, null);
    }

    public static void shareText(Context context, String title, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // The same title serves as the mail subject and as the chooser title; a null title falls
        // back to the default chooser title.
        startChooser(context, intent, title);
    }

    /**
     * Opens a mail to the address, with the file attached when one is given.
     */
    public static void sendEmail(Context context, String address, String subject, String body, Uri attachment) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        // Without an attachment, prepareIntent finds no stream or data and adds no clip or grant.
        if (attachment != null) {
            intent.putExtra(Intent.EXTRA_STREAM, attachment);
        }
        startChooser(context, intent, null);
    }
}
