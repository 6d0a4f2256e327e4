/*
 * Loads the StorageFileChecker for the chosen directory, through BaseDialog.runInBackground,
 * before a batch that may overwrite files. A load failure is not thrown but put into slot 0 of the
 * shared errors array, which ErrorCheckListener reads when that dialog closes.
 */
package app.activity;

import androidx.annotation.NonNull;

import lib.exception.LException;

class CaptureRunnable implements Runnable {

	@NonNull final BatchConfirmListener outer;
	@NonNull final StorageFileChecker checker;
	@NonNull final String path;
	@NonNull final LException[] errors;

	CaptureRunnable(@NonNull BatchConfirmListener outer,
					@NonNull StorageFileChecker checker, @NonNull String path,
					@NonNull LException[] errors) {
		this.outer = outer;
		this.checker = checker;
		this.path = path;
		this.errors = errors;
	}

	@Override
	public void run() {
		try {
			checker.load(outer.context, path);
		} catch (LException e) {
			errors[0] = e;
		}
	}

}
