/*
 * Holds what the options dialog's confirm button gathered: the target folder, the trimmed name,
 * the overwrite flag and the checker, which travels on as params. When run, it asks the user to
 * confirm the export and hands those values to ConfirmDialogCallback. It runs either directly or
 * after the background check stored no error.
 */
package app.activity;

import android.content.Context;

import app.filename.DialogHelper;
import app.stringkeys.ResourceUtils;
import lib.widget.AlertDialogController;

class ConfirmRunnable implements Runnable {
	final ConfirmClickListener clickListener;
	final AlertDialogController dialog;
	final String dirPath;
	final String fileName;
	final boolean overwrite;
	final StorageFileChecker params;

	ConfirmRunnable(ConfirmClickListener c, AlertDialogController d, String p, String n, boolean o, StorageFileChecker pa) {
		clickListener = c;
		dialog = d;
		dirPath = p;
		fileName = n;
		overwrite = o;
		params = pa;
	}

	@Override
	public void run() {
		Context ctx = clickListener.context;
		DialogHelper.showConfirmDialog(ctx, ResourceUtils.getString(ctx, 256), ResourceUtils.getString(clickListener.context, 61), ResourceUtils.getString(clickListener.context, 52), null, new ConfirmDialogCallback(this), "Tool.GifFrameExtractor.ConfirmStart");
	}
}
