/*
 * Wraps the system ClipboardManager so the app can copy plain text and content URIs, read the
 * first clip item as text, and collect URIs of wanted MIME types from a pasted clip or a drop.
 * Both pick and the drag listener from register pass the clip to getUris, which filters its items
 * by type, and each calls the PickResultListener only with a non-empty list. The copy methods only
 * log their failures, while readText hands them to the caller as LException.
 */
package clipboard;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.view.DragEvent;
import android.view.View;

import java.util.ArrayList;

import lib.exception.LException;
import lib.widget.ErrorReports;
import logging.Logger;

/**
 * The system clipboard and drag and drop: text and URIs are copied to the clipboard, and photos
 * come in pasted from it or dropped on a view.
 */
public abstract class ClipboardHelper {
    /**
     * Receives the matching URIs; pick and the drop handler call it only when at least one URI
     * matched.
     */
    public interface PickResultListener {
        void onPicked(ArrayList<Uri> uris);
    }

    private static ClipboardManager getManager(Context context) {
        return (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    /**
     * From API 33 the system confirms a copy itself; before, the app shows its message.
     */
    private static void showCopied(Context context) {
        if (Build.VERSION.SDK_INT < 33) {
            ErrorReports.showMessage(context, 331);
        }
    }

    public static void copyText(Context context, String label, String text) {
        // Any exception from the clipboard service is logged and swallowed, and showCopied runs
        // only after setPrimaryClip has returned.
        try {
            getManager(context).setPrimaryClip(ClipData.newPlainText(label, text));
            showCopied(context);
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Puts a content URI on the clipboard; returns false when that failed.
     */
    public static boolean copyUriToClipboard(Context context, String label, String mimeType, Uri uri) {
        try {
            // The clip holds one item, and its description lists only the given MIME type, so
            // paste targets see that type whatever the URI itself resolves to.
            ClipData clip = new ClipData(label, new String[]{mimeType}, new ClipData.Item(uri));
            getManager(context).setPrimaryClip(clip);
            return true;
        } catch (Exception e) {
            Logger.error(e);
            return false;
        }
    }

    /**
     * The clipboard's text, or null when it holds none.
     */
    public static String readText(Context context) throws LException {
        try {
            ClipData clip = getManager(context).getPrimaryClip();
            if (clip == null || clip.getItemCount() <= 0) {
                return null;
            }
            // Only the first item is read; coerceToText also yields text for items that hold a URI
            // or an intent rather than plain text.
            CharSequence text = clip.getItemAt(0).coerceToText(context);
            return text != null ? text.toString() : null;
        } catch (Exception e) {
            // Unlike the copy methods, any failure reaches the caller, wrapped as LException.
            throw LException.wrap(e);
        }
    }

    /**
     * Returns an empty list for a null clip, and items without a URI are skipped.
     */
    private static ArrayList<Uri> getUris(Context context, ClipData clip, ClipDescription description, String[] mimeTypes) {
        ArrayList<Uri> uris = new ArrayList<>();
        if (clip == null) {
            return uris;
        }
        for (int i = 0; i < clip.getItemCount(); i++) {
            Uri uri = clip.getItemAt(i).getUri();
            if (uri == null) {
                continue;
            }
            String type = context.getContentResolver().getType(uri);
            for (String mimeType : mimeTypes) {
                if ((type != null && ClipDescription.compareMimeTypes(type, mimeType))
                        || (description != null && description.hasMimeType(mimeType))) {
                    uris.add(uri);
                    break;
                }
            }
        }
        return uris;
    }

    /**
     * Pastes the clipboard's URIs of the type; with none, says so and doesn't call back.
     */
    public static void pick(Context context, String mimeType, PickResultListener listener) {
        ArrayList<Uri> uris;
        try {
            ClipData clip = getManager(context).getPrimaryClip();
            uris = getUris(context, clip, clip != null ? clip.getDescription() : null, new String[]{mimeType});
        } catch (Exception e) {
            Logger.error(e);
            // A failure counts as an empty result, so the user gets the error message below rather
            // than nothing.
            uris = new ArrayList<>();
        }
        if (uris.isEmpty()) {
            ErrorReports.showError(context, 333);
            return;
        }
        listener.onPicked(uris);
    }

    /**
     * Makes the view take URIs of the types dropped on it (API 24+).
     */
    public static void register(final Activity activity, View view, final String[] mimeTypes, final PickResultListener listener) {
        // Below API 24, or without an activity, the view gets no drag listener at all;
        // requestDragAndDropPermissions needs API 24.
        if (Build.VERSION.SDK_INT < 24 || activity == null) {
            return;
        }
        view.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                // Returning false at DRAG_STARTED tells the system this view declines the drag, so
                // it receives no later events, the drop included.
                if (event.getAction() == DragEvent.ACTION_DRAG_STARTED) {
                    ClipDescription description = event.getClipDescription();
                    for (String mimeType : mimeTypes) {
                        if (description != null && description.hasMimeType(mimeType)) {
                            return true;
                        }
                    }
                    return false;
                }
                if (event.getAction() == DragEvent.ACTION_DROP) {
                    // Requested before getUris reads the dropped items, so that content URIs from
                    // another app can be resolved; the returned permissions object is not kept.
                    activity.requestDragAndDropPermissions(event);
                    ArrayList<Uri> uris = getUris(activity, event.getClipData(), event.getClipDescription(), mimeTypes);
                    if (!uris.isEmpty()) {
                        listener.onPicked(uris);
                    }
                    // The drop counts as consumed even when no URI matched and the listener is not
                    // called.
                    return true;
                }
                return true;
            }
        });
    }
}
