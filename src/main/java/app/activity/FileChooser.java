package app.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.core.ActivityResult;
import app.core.CoreActivity;
import app.filebrowser.FolderChooserView;
import lib.widget.ErrorReports;

/**
 * Picks a folder: with the app's folder browser, or from Android 10 on with the system folder
 * picker, whose tree URI comes back as the activity result of the request code given to pickFile.
 * A pick that came back after the activity was recreated is read with getPathFromResult.
 */
public final class FileChooser {
    public interface PathCallback {
        void onPathSelected(String path);
    }

    private FileChooser() {
    }

    public static void pickPath(Context context, String startPath, final PathCallback callback) {
        new FolderChooserView(context).show(startPath, null, new FolderChooserView.OnFolderSelectedListener() {
            @Override
            public void onFolderSelected(String path) {
                callback.onPathSelected(path);
            }
        });
    }

    public static void pickFile(final CoreActivity activity, int requestCode, String startPath, final PathCallback callback) {
        // Below Android 10 the in-app browser is used and requestCode is ignored.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            pickPath(activity, startPath, callback);
            return;
        }
        activity.startActivityForResultWithCallback(StorageHelper.openTreeIntent(startPath), requestCode, new CoreActivity.ActivityResultCallback() {
            @Override
            public void onResult(int resultCode, Intent data) {
                // A cancelled picker is ignored without a message.
                if (resultCode != Activity.RESULT_OK) {
                    return;
                }
                // The callback is skipped when the tree URI cannot be taken.
                String path = StorageHelper.takeTreeUri(activity, data, null);
                if (path != null) {
                    callback.onPathSelected(path);
                }
            }

            @Override
            public void onError(Exception error) {
                ErrorReports.showError(activity, 20);
            }
        });
    }

    /** The folder of a successful result of requestCode, or null. */
    public static String getPathFromResult(Context context, ActivityResult result, int requestCode) {
        // Anything but a successful result with a Uri, for the same request group, gives null.
        if (result == null || !result.isSameRequestGroup(requestCode) || result.resultCode != Activity.RESULT_OK
                || result.data == null || result.data.getData() == null) {
            return null;
        }
        return StorageHelper.takeTreeUri(context, result.data, null);
    }
}
