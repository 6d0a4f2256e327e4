/*
 * Handles the chosen target of a settings export by running ExportTask, which calls exportConfig,
 * under a BaseDialog. ExportDoneListener shows the outcome, and the two share one result slot.
 */
package app.activity;

import android.net.Uri;

import lib.widget.BaseDialog;

class ExportCallback implements FileSaveHelper.FileChooseListener {
    final BackupActivity activity;
    final String title;

    ExportCallback(BackupActivity activity, String title) {
        this.activity = activity;
        this.title = title;
    }

    @Override
    public void onFileChosen(final Uri uri, String displayName) {
        final String[] resultBox = {null};
        BaseDialog progress = new BaseDialog(this.activity);
        progress.setDismissCallback(new ExportDoneListener(this, resultBox));
        progress.runInBackground(new ExportTask(this, resultBox, uri));
    }
}
