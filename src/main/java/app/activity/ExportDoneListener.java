/*
 * Shows the export outcome under the callback's title once the dialog is dismissed, reading the
 * message ExportTask stored. A null message shows nothing.
 */
package app.activity;

import lib.widget.BaseDialog;

class ExportDoneListener implements BaseDialog.DismissCallback {
    final ExportCallback callback;
    final String[] results;

    ExportDoneListener(ExportCallback callback, String[] results) {
        this.callback = callback;
        this.results = results;
    }

    @Override
    public void onDismiss(BaseDialog dlg) {
        ExportCallback exportCallback = this.callback;
        exportCallback.activity.showResultDialog(exportCallback.title, this.results[0]);
    }
}
