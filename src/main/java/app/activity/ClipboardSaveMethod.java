/*
 * Saves the current image, copies it into a "clipboard" files directory under a sanitized name,
 * and puts a share uri for that copy on the clipboard. execute checks the size limit, then
 * prepareClipboardUri runs through the dialog's runInBackground while the dialog cannot be
 * cancelled. The uri travels back through a one-element array, and the dismiss callback hands it
 * to saveToFile, which copies it to the clipboard, reports the result and deletes the saved file.
 * External files storage is tried first, internal storage is the fallback.
 */
package app.activity;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import app.provider.LShareProvider;

import java.io.File;

import clipboard.ClipboardHelper;
import errno.Errno;
import app.fs.StreamUtils;
import lib.exception.LErrnoException;
import lib.exception.LException;
import lib.image.bitmap.LBitmapCodec;
import lib.widget.BaseDialog;
import lib.widget.ErrorReports;
import logging.Logger;
import app.resources3.DrawableIds;
import app.storage.StorageUtils;

// Save image to the clipboard as a temporary content uri.
public class ClipboardSaveMethod extends BaseImageSaver {
    public ClipboardSaveMethod(Context context) {
        super(context, "SaveMethodClipboard", 329, DrawableIds.iconClipboard);
    }

    /**
     * Runs only when a uri was produced. The clipboard type is "pdf" for PDF output and "image"
     * otherwise; below API 33 a message naming the uri is shown, from 33 on completeWithUri takes
     * over. The saved file is deleted whether or not the copy succeeded.
     */
    private void saveToFile(Uri uri) {
        Logger.debug(getName(), "uri=" + uri);
        notifyCompleted();
        String type = getFormat() == LBitmapCodec.ImageFormat.PDF ? "pdf" : "image";
        if (ClipboardHelper.copyUriToClipboard(getContext(), type, getMimeType(), uri)) {
            if (Build.VERSION.SDK_INT < 33) {
                showMessage(331, uri);
            } else {
                completeWithUri(uri);
            }
        } else {
            ErrorReports.showError(getContext(), 45, null, true);
        }
        deleteSavedFile();
    }

    /**
     * Empties destDir first, so each call leaves only the newest copy there. An empty base name
     * becomes "noname", and the format name is appended after sanitizing, so the extension follows
     * the output format. The uri carries the tag, scheme, current time and name.
     */
    private Uri createShareUri(String tag, String scheme, String src, String destDir) throws LException {
        StorageUtils.deleteFilesInDirectory(destDir);
        String[] parts = StorageUtils.splitExtension(getFileName());
        if (parts[0].length() <= 0) {
            parts[0] = "noname";
        }
        String safeName = StorageUtils.sanitizeFileName(parts[0], getFormatName().length()) + getFormatName();
        StreamUtils.copyFile(src, destDir + "/" + safeName);
        return LShareProvider.buildUri(tag, scheme, System.currentTimeMillis(), safeName);
    }

    /**
     * saveBitmap(null) writes the image whose path is the copy source. Any LException in the
     * external branch, including EACCES for an unwritable directory, falls back to internal
     * storage with tag "i"; a failure there propagates to the caller.
     */
    private Uri prepareClipboardUri() throws LException {
        String imagePath = saveBitmap(null);
        Uri uri;
        try {
            String dir = StorageUtils.getExternalFilesDirectory(getContext(), "clipboard", null, true);
            if (!new File(dir).canWrite()) {
                throw new LErrnoException(Errno.EACCES, "not writable path: " + dir);
            }
            uri = createShareUri("e", "clipboard", imagePath, dir);
        } catch (LException e) {
            uri = createShareUri("i", "clipboard", imagePath, StorageUtils.getInternalFilesDirectory(getContext(), "clipboard", null, true));
        }
        if (uri == null) {
            throw new LException("uri == null");
        }
        return uri;
    }

    @Override // app.activity.BaseImageSaver
    public void execute() {
        // Nothing is saved when isWithinSizeLimit() is false.
        if (!isWithinSizeLimit()) {
            return;
        }
        // Lets the background Runnable hand its uri to the dismiss callback; it stays null on
        // failure, so no clipboard copy is attempted.
        final Uri[] result = {null};
        BaseDialog dialog = new BaseDialog(getContext());
        dialog.setCancelable(false);
        dialog.setDismissCallback(new BaseDialog.DismissCallback() {
            @Override
            public void onDismiss(BaseDialog dialog) {
                Uri uri = result[0];
                if (uri != null) {
                    saveToFile(uri);
                }
            }
        });
        dialog.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    result[0] = prepareClipboardUri();
                } catch (LException ex) {
                    Logger.error(ex);
                    // The error is logged and shown; result[0] stays null.
                    ErrorReports.showError(getContext(), 404, ex, true);
                }
            }
        });
    }
}
