package app.activity;

import android.net.Uri;

import lib.widget.BaseDialog;

/**
 * Save-dialog listener used by the preset transfer. It runs PresetExportTask in the background and shows
 * the result on dismissal.
 */
class PresetExportCallback implements FileSaveHelper.FileChooseListener {
    final BackupActivity activity;
    final String title;

    PresetExportCallback(BackupActivity activity, String title) {
        this.activity = activity;
        this.title = title;
    }

    @Override
    public void onFileChosen(final Uri uri, String displayName) {
        // Shared result slot: written by PresetExportTask, read by PresetExportDoneListener.
        final String[] resultBox = {null};
        BaseDialog progress = new BaseDialog(this.activity);
        progress.setDismissCallback(new PresetExportDoneListener(this, resultBox));
        // The export runs inside the progress dialog; the done listener reads resultBox when the
        // dialog is dismissed.
        progress.runInBackground(new PresetExportTask(this, resultBox, uri));
    }
}
