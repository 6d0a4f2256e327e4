package app.activity;

import lib.widget.BaseDialog;

/**
 * Shows the message left by PresetExportTask once the progress dialog closes. A null message shows
 * nothing.
 */
class PresetExportDoneListener implements BaseDialog.DismissCallback {
    final PresetExportCallback callback;
    /**
     * One-element slot shared with PresetExportTask, which fills index 0. It is read here only
     * after the progress dialog has closed.
     */
    final String[] results;

    PresetExportDoneListener(PresetExportCallback callback, String[] results) {
        this.callback = callback;
        this.results = results;
    }

    @Override
    public void onDismiss(BaseDialog dlg) {
        // The title comes from the callback, so it matches the menu label for the preset item.
        PresetExportCallback exportCallback = this.callback;
        exportCallback.activity.showResultDialog(exportCallback.title, this.results[0]);
    }
}
