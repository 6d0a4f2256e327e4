/*
 * Runs when the dialog of the background existence scan is dismissed. If the load stored an error,
 * it shows that error and stops; otherwise it starts the batch through the listener's
 * startRunnable.
 */
package app.activity;

import lib.exception.LException;
import lib.widget.BaseDialog;

class ValidationCallback implements BaseDialog.DismissCallback {
    private final StartButtonListener listener;
    private final LException[] errors;

    ValidationCallback(StartButtonListener listener, LException[] errors) {
        this.listener = listener;
        this.errors = errors;
    }

    @Override
    public void onDismiss(BaseDialog dlg) {
        if (errors[0] != null) {
            StorageFileChecker.showFindError(listener.activity,
                38, errors[0]);
        } else {
            listener.startRunnable.run();
        }
    }
}
