package app.activity;

import android.app.Activity;
import android.content.Context;

import app.core.ActivityResult;
import app.filebrowser.FolderChooserView;
import app.storage.StorageUtils;

/**
 * Picks a folder with the app's folder browser. A pick that came back as an activity result (the
 * request code given to pickFile) is read with getPathFromResult.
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

    public static void pickFile(Activity activity, int requestCode, String startPath, PathCallback callback) {
        pickPath(activity, startPath, callback);
    }

    /** The folder of a successful result of requestCode, or null. */
    public static String getPathFromResult(Context context, ActivityResult result, int requestCode) {
        if (result == null || !result.isSameRequestGroup(requestCode) || result.resultCode != Activity.RESULT_OK
                || result.data == null || result.data.getData() == null) {
            return null;
        }
        return StorageUtils.getPathFromUri(context, result.data.getData());
    }
}
