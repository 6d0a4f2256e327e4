package app.activity;

import lib.widget.BaseDialog;

/**
 * Shows the message left by ImportTask once the progress dialog closes. A null message shows
 * nothing.
 */
class ImportDoneListener implements BaseDialog.DismissCallback {
    final ImportCallback callback;
    final String[] results;

    ImportDoneListener(ImportCallback callback, String[] results) {
        this.callback = callback;
        this.results = results;
    }

    @Override
    public void onDismiss(BaseDialog dlg) {
        // The title comes from the callback, so it matches the menu label for the preset item.
        ImportCallback importCallback = this.callback;
        importCallback.activity.showResultDialog(importCallback.title, this.results[0]);
    }
}
