/*
 * Runs after the background checker-loading dialog closes. If CaptureRunnable stored an exception
 * it shows a find error, otherwise it runs the StartCaptureTask.
 */
package app.activity;

import androidx.annotation.NonNull;

import lib.exception.LException;
import lib.widget.BaseDialog;

class ErrorCheckListener implements BaseDialog.DismissCallback {

	@NonNull final BatchConfirmListener outer;
	@NonNull final LException[] errors;
	@NonNull final Runnable runnable;

	ErrorCheckListener(
		@NonNull BatchConfirmListener outer,
		@NonNull LException[] errors,
		@NonNull Runnable runnable
	) {
		this.outer = outer;
		this.errors = errors;
		this.runnable = runnable;
	}

	@Override
	public void onDismiss(BaseDialog dialog) {
		LException e = errors[0];
		// Both outcomes are exclusive: a failed load never reaches the start confirmation.
		if (e != null) {
			StorageFileChecker.showFindError(outer.context, 38, e);
		} else {
			runnable.run();
		}
	}

}
