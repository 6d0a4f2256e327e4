/*
 * Answers the export confirmation. On confirm it dismisses the options dialog and starts the frame
 * save with the values captured earlier; cancelling does nothing.
 */
package app.activity;

import app.filename.DialogHelper;

class ConfirmDialogCallback implements DialogHelper.Callback {
	final ConfirmRunnable owner;

	ConfirmDialogCallback(ConfirmRunnable o) {
		owner = o;
	}

	@Override
	public void onCancel() {
	}

	@Override
	public void onConfirm() {
		owner.dialog.dismiss();
		ToolGifFrameActivity act = owner.clickListener.activity;
		String name = act.srcFileName;
		ConfirmRunnable own = owner;
		ConfirmClickListener conf = own.clickListener;
		act.startExtraction(name, conf.files, own.dirPath, own.fileName, conf.suffix, own.overwrite, own.params);
	}
}
