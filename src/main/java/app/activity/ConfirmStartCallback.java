package app.activity;

import androidx.annotation.NonNull;

import app.filename.DialogHelper;

/**
 * Starts the batch after the user confirms, passing on the values StartCaptureTask checked and the
 * listener's shared suffix item and options.
 */
class ConfirmStartCallback implements DialogHelper.Callback {

	@NonNull final StartCaptureTask outer;

	ConfirmStartCallback(@NonNull StartCaptureTask outer) {
		this.outer = outer;
	}

	@Override
	public void onConfirm() {
		outer.dialog.dismiss();
		BatchConfirmListener listener = outer.outer;
		listener.activity.startBatch(outer.startPage, outer.endPage,
			outer.directory, outer.fileName, listener.suffixItem,
			outer.overwrite, outer.checker, outer.format, outer.quality, outer.background, listener.options);
	}

	@Override
	public void onCancel() {
	}

}
