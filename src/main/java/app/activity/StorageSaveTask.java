/*
 * Saves an image through the Storage Access Framework in two stages. execute encodes the bitmap to
 * a temporary file in the background and records the file's size and timestamp. When that dialog
 * is dismissed, chooseSaveLocation builds a suggested name from the filename template and launches
 * a create-document picker. onSaveUriResult stores the picked URI, and in the background
 * performSave checks that the temporary file is unchanged and copies it into the document, after
 * which the temporary file is deleted. saveState and restoreState carry the source path, size,
 * time, URI and serial flag in a Bundle so the flow can resume.
 */
package app.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;

import androidx.core.os.BundleCompat;

import java.io.File;

import app.core.CoreActivity;
import app.prefs.EventReporter;
import app.filename.DialogHelper;
import app.filename.FilenameTemplate;
import app.fs.StreamUtils;
import app.resources3.DrawableIds;
import lib.exception.LException;
import lib.widget.BaseDialog;
import lib.widget.ErrorReports;
import logging.Logger;
import app.storage.StorageUtils;

/** Image save method using the Storage Access Framework. */
public class StorageSaveTask extends BaseImageSaver {

    /** Path name of a temporary file, which will be copied to the output file. */
    private String srcPath;
    /** File size of srcPath at the time of reading. */
    private long srcSize;
    /** File timestamp of srcPath at the time of reading. */
    private long srcTime;

    /** URI of the output document chosen by the user. */
    private Uri prepareSource;
    /**
     * Set when the filename template is numbered. The stored serial number is advanced only after
     * a successful copy.
     */
    private boolean hasSerialNumber;

    public StorageSaveTask(Context context) {
        super(context, "SaveMethodStorage", 387, DrawableIds.saveStorage);
    }

    private void performSave() {
        Logger.error(getName(), "uri=" + prepareSource);
        try {
            if (srcPath == null)
                throw new LException("srcPath is null");
            // Make sure the source file has not changed
            File file = new File(srcPath);
            // A size or timestamp different from the values execute recorded means the temporary
            // file was altered, so nothing is copied.
            if (file.length() != srcSize || file.lastModified() != srcTime) {
                Logger.error(getName(), "mSrcPath changed");
                EventReporter.track(getContext(), "save-storage-src-changed");
                throw new LException("srcPath changed");
            }
            // Transfer data from the source file
            StreamUtils.copyFileToUri(getContext(), srcPath, prepareSource);
        } catch (LException e) {
            Logger.error(e);
            // Tell user about failure.
            ErrorReports.showError(getContext(),
                    409, e, true);
            // Clean up output file on error.
            try {
                // The partly written document is removed. Cleanup failures are only logged, so the
                // error already shown stays the one the user sees.
                DocumentsContract.deleteDocument(
                        getContext().getContentResolver(), prepareSource);
            } catch (Throwable cleanupError) {
                Logger.error(cleanupError);
            }
            return;
        }
        // Tell user about success.
        showMessage(399, prepareSource);
        // Update serial number after succeeded.
        if (hasSerialNumber) {
            AppSettings.setStorageSerialNumber(
                    AppSettings.nextSerialNumber(AppSettings.getStorageSerialNumber()));
        }
        // Update the media scanner.
        String destPath = StorageUtils.getPathFromUri(getContext(), prepareSource);
        // Stale thumbnails are removed only for common image formats, before the media scan.
        if (isCommonImageFormat())
            StorageUtils.deleteThumbnail(getContext(), destPath);
        scanMediaFile(destPath);
    }

    private void chooseSaveLocation() {
        String[] fileNameNoExt = StorageUtils.splitExtension(
                StorageUtils.getFileNameOnly(getFileName()));
        FilenameTemplate template = new FilenameTemplate(AppSettings.getStorageFilename());
        hasSerialNumber = template.isNumbered();
        // The name is resolved with the current serial number and bitmap size, then trimmed, given
        // the format's extension and sanitized.
        String fileName = template.resolve(fileNameNoExt[0], 0, 0, AppSettings.getStorageSerialNumber()
                , getBitmapSize());
        fileName = fileName.trim() + getFormatName();
        fileName = StorageUtils.sanitizeFileName(fileName);
        final String fileName_f = fileName;
        // The picker is launched only after the help dialog is confirmed, and cancelling it ends
        // the save without a message.
        StorageHelper.showKitKatHelp(getContext(), new DialogHelper.Callback() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onConfirm() {
                Intent intent = StorageHelper.createDocumentIntent(
                        "SaveMethodStorage.SaveUri",
                        getMimeType(), fileName_f);
                // The picker result is routed back through onSaveUriResult, and a launch failure
                // shows a message instead.
                CoreActivity.requireCoreActivity(getContext())
                        .startActivityForResultWithCallback(intent, 2040, new CoreActivity.ActivityResultCallback() {
                            @Override
                            public void onResult(int resultCode, Intent data) {
                                onSaveUriResult(resultCode, data);
                            }

                            @Override
                            public void onError(Exception e) {
                                ErrorReports.showMessage(getContext(), 20);
                            }
                        });
            }
        });
    }

    @Override
    public void execute() {
        // An image over the size limit is not saved at all.
        if (!isWithinSizeLimit())
            return;
        // Cleared so that a failed encode leaves srcPath null and the dismiss callback skips the
        // picker.
        srcPath = null;
        srcSize = 0;
        srcTime = 0;
        final BaseDialog pd = new BaseDialog(getContext());
        pd.setCancelable(false);
        pd.setDismissCallback(new BaseDialog.DismissCallback() {
            @Override
            public void onDismiss(BaseDialog dialog) {
                // Skip if the temporary file could not be created
                if (srcPath == null)
                    return;
                chooseSaveLocation();
            }
        });
        pd.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    // Create temporary file
                    srcPath = saveBitmap("saf");
                    File file = new File(srcPath);
                    srcSize = file.length();
                    srcTime = file.lastModified();
                } catch (LException e) {
                    Logger.error(e);
                    // Tell user about failure.
                    ErrorReports.showError(getContext(),
                            404, e, true);
                }
            }
        });
    }

    public void onSaveUriResult(int resultCode, Intent result) {
        // A cancelled picker or missing result data does nothing.
        if (resultCode != Activity.RESULT_OK || result == null)
            return;
        prepareSource = StorageHelper.rememberPickedUri("SaveMethodStorage.SaveUri", result);
        // notifyCompleted runs before the copy starts, so completion is signalled without waiting
        // for the copy's result.
        notifyCompleted();
        // Copy the file in the background.
        new BaseDialog(getContext()).runInBackground(new Runnable() {
            @Override
            public void run() {
                performSave();
                // Runs after performSave whether the copy succeeded or not, because performSave
                // handles its own LException.
                deleteSavedFile();
            }
        });
    }

    @Override
    public void restoreState(Bundle in) {
        super.restoreState(in);
        srcPath = in.getString("srcPath");
        srcSize = in.getLong("srcSize");
        srcTime = in.getLong("srcTime");
        prepareSource = BundleCompat.getParcelable(in, "uri", Uri.class);
        hasSerialNumber = in.getBoolean("hasSerialNumber");
    }

    @Override
    public Bundle saveState() {
        Bundle out = super.saveState();
        // These keys must match the ones read in restoreState, and the URI is stored as a
        // Parcelable.
        out.putString("srcPath", srcPath);
        out.putLong("srcSize", srcSize);
        out.putLong("srcTime", srcTime);
        out.putParcelable("uri", prepareSource);
        out.putBoolean("hasSerialNumber", hasSerialNumber);
        return out;
    }
}
