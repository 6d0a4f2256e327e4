/*
 * Runs when the background check's progress dialog is dismissed: it shows the error
 * ExtractRunnable stored, or else continues to the export confirmation.
 */
package app.activity;

import lib.exception.LException;
import lib.widget.BaseDialog;

class ErrorDismissListener implements BaseDialog.DismissCallback {
	final ConfirmClickListener clickListener;
	final LException[] errors;
	final Runnable onSuccess;

	ErrorDismissListener(ConfirmClickListener c, LException[] e, Runnable r) {
		clickListener = c;
		errors = e;
		onSuccess = r;
	}

	@Override
	public void onDismiss(BaseDialog dialog) {
		LException err = errors[0];
		if (err != null) {
			StorageFileChecker.showFindError(clickListener.context, 38, err);
		} else {
			onSuccess.run();
		}
	}
}
