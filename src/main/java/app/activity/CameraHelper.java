/*
 * Prepares a capture target for the system camera app and remembers it across the round trip.
 * launchCamera resolves a file name from the camera filename template. It tries an external files
 * directory first and falls back to an internal one, then sends an image capture intent whose
 * output is a provider URI built by prepareOutput. The URI, and whether the template is numbered,
 * live in two fields that saveState and restoreState carry across activity recreation. consumeUri
 * hands the URI over once, advances the stored serial number when needed and clears both fields.
 */
package app.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.os.BundleCompat;

import app.provider.LShareProvider;
import app.storage.StorageUtils;
import app.fs.FileOps;
import app.filename.FilenameTemplate;
import errno.Errno;
import logging.Logger;
import lib.widget.ErrorReports;
import app.core.CoreActivity;

import java.io.File;

import lib.exception.LErrnoException;
import lib.exception.LException;

public class CameraHelper {
    /**
     * True when the filename template reports itself numbered, so consumeUri must advance the
     * stored serial counter after a capture.
     */
    private boolean hasSerialNumber;
    private Uri uri;

    /**
     * Deletes any existing file with the same name so the camera writes into a fresh target, then
     * records the share URI. The volume tag, directory label, current time and file name all go to
     * the provider's URI builder, so each launch gets a distinct URI.
     */
    private void prepareOutput(String volume, String cacheDir, String uristr, boolean needSaveMedia, boolean hasSerial) throws LErrnoException {
        if (needSaveMedia) {
            StorageUtils.ensureNoMediaDir(cacheDir);
        }
        File f = new File(cacheDir + "/" + uristr);
        if (f.exists()) {
            FileOps.deleteFileQuietly(f);
        }
        this.uri = LShareProvider.buildUri(volume, "camera", System.currentTimeMillis(), uristr);
        this.hasSerialNumber = hasSerial;
    }

    public void launchCamera(CoreActivity activity, int requestCode, boolean needSaveMedia) {
        // Cleared first so a launch that fails in both directories leaves no stale URI for
        // consumeUri.
        this.uri = null;
        this.hasSerialNumber = false;
        FilenameTemplate filename = new FilenameTemplate(AppSettings.getCameraFilename());
        // The .jpg extension is appended before sanitizing, so it passes through the same name
        // cleanup as the resolved template.
        String uristr = StorageUtils.sanitizeFileName(filename.resolve("", 0L, 0L, AppSettings.getCameraSerialNumber(), null) + ".jpg");
        try {
            String cacheDir = StorageUtils.getExternalFilesDirectory(activity, "camera", null, true);
            File dir = new File(cacheDir);
            if (!dir.canWrite()) {
                throw new LErrnoException(Errno.EPERM, "not writable path: " + cacheDir);
            }
            prepareOutput("e", cacheDir, uristr, needSaveMedia, filename.isNumbered());
        } catch (LException e) {
            try {
                Logger.error(e);
                String cacheDir2 = StorageUtils.getInternalFilesDirectory(activity, "camera", null, true);
                prepareOutput("i", cacheDir2, uristr, needSaveMedia, filename.isNumbered());
            } catch (LException e2) {
                ErrorReports.showError(activity, 45, e2, true);
                return;
            }
        }
        Logger.debug(CameraHelper.class, "mUri=" + this.uri + ",mHasSerialNumber=" + this.hasSerialNumber);
        Intent intent = new Intent();
        intent.setAction("android.media.action.IMAGE_CAPTURE");
        intent.putExtra("output", this.uri);
        // Flag value 3 combines the read and write URI permission grants, which lets the camera
        // app write into the provider URI.
        intent.addFlags(3);
        activity.startActivitySafely(intent, requestCode, 19);
    }

    public Uri consumeUri(Context context) {
        // The serial advances only when a capture target existed and was numbered. Both fields are
        // then cleared, so a second call returns null and never advances it twice.
        if (this.uri != null && this.hasSerialNumber) {
            AppSettings.setCameraSerialNumber(AppSettings.nextSerialNumber(AppSettings.getCameraSerialNumber()));
        }
        this.hasSerialNumber = false;
        Uri u = this.uri;
        this.uri = null;
        return u;
    }

    public void restoreState(Bundle savedInstanceState) {
        this.uri = (Uri) BundleCompat.getParcelable(savedInstanceState, "CameraHelper.Uri", Uri.class);
        this.hasSerialNumber = savedInstanceState.getBoolean("CameraHelper.HasSerialNumber");
    }

    public void saveState(Bundle outState) {
        Uri uri = this.uri;
        // A null URI is simply not written; restoreState then reads the missing key as null and
        // the boolean as false.
        if (uri != null) {
            outState.putParcelable("CameraHelper.Uri", uri);
        }
        outState.putBoolean("CameraHelper.HasSerialNumber", this.hasSerialNumber);
    }
}
