/*
 * Background body of the overwrite check. It loads the checker for the chosen folder and keeps any
 * LException in the shared one-slot array.
 */
package app.activity;

import lib.exception.LException;

class ExtractRunnable implements Runnable {
	final ConfirmClickListener clickListener;
	final StorageFileChecker checker;
	final String dirPath;
	final LException[] errors;

	ExtractRunnable(ConfirmClickListener c, StorageFileChecker ch, String p, LException[] e) {
		clickListener = c;
		checker = ch;
		dirPath = p;
		errors = e;
	}

	@Override
	public void run() {
		try {
			checker.load(clickListener.context, dirPath);
		} catch (LException e) {
			errors[0] = e;
		}
	}
}
