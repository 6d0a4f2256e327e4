/*
 * Continues trySaveLocalQ after the WRITE_EXTERNAL_STORAGE request, carrying the task, the target
 * path and the first save error.
 */
package app.activity;

import app.core.CoreActivity;
import lib.exception.LException;
import lib.widget.BaseDialog;
import logging.Logger;

class StorageGrantCallback implements CoreActivity.PermissionResultCallback {
    final OverwriteSaveTask task;
    final String path;
    final LException error;

    StorageGrantCallback(OverwriteSaveTask task, String path, LException error) {
        this.task = task;
        this.path = path;
        this.error = error;
    }

    @Override
    public void onPermissionsResult(int[] grants) {
        // Index 0 equal to 0 (PERMISSION_GRANTED) means granted, and the write runs on a
        // background dialog. An empty or denied result reports the stored error and deletes the
        // temporary file.
        if (grants.length >= 1 && grants[0] == 0) {
            Logger.debug(task.getName(), "tryLocalFileQ: WRITE_EXTERNAL_STORAGE granted");
            BaseDialog dialog = new BaseDialog(task.getContext());
            dialog.runInBackground(new LocalSaveRunnable(this));
        } else {
            Logger.debug(task.getName(), "tryLocalFileQ: WRITE_EXTERNAL_STORAGE denied");
            task.showSaveError(error, task.targetUri);
            task.deleteSavedFile();
        }
    }
}
