package app.activity;

import android.net.Uri;

import lib.widget.BaseDialog;

/**
 * Save-dialog listener used by the preset transfer. It runs ImportTask in the background and shows
 * the result on dismissal.
 */
class ImportCallback implements FileSaveHelper.FileChooseListener {
    final BackupActivity activity;
    final String title;

    ImportCallback(BackupActivity activity, String title) {
        this.activity = activity;
        this.title = title;
    }

    @Override
    public void onFileChosen(final Uri uri, String displayName) {
        // Shared result slot: written by ImportTask, read by ImportDoneListener.
        final String[] resultBox = {null};
        BaseDialog progress = new BaseDialog(this.activity);
        progress.setDismissCallback(new ImportDoneListener(this, resultBox));
        progress.runInBackground(new ImportTask(this, resultBox, uri));
    }
}
