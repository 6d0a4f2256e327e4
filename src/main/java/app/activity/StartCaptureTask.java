/*
 * Holds the values BatchConfirmListener has checked and asks the user to confirm the start. On
 * confirm, ConfirmStartCallback reads these fields, closes the setup dialog held in dialog, and
 * calls the activity's startBatch.
 */
package app.activity;

import androidx.annotation.NonNull;

import lib.image.bitmap.LBitmapCodec;
import lib.widget.AlertDialogController;
import app.stringkeys.ResourceUtils;
import app.filename.DialogHelper;

class StartCaptureTask implements Runnable {

	@NonNull final BatchConfirmListener outer;
	@NonNull final AlertDialogController dialog;
	/**
	 * Zero-based page indexes, already checked against the renderer and ordered start ≤ end.
	 */
	final int startPage;
	final int endPage;
	@NonNull final String directory;
	@NonNull final String fileName;
	final boolean overwrite;
	@NonNull final StorageFileChecker checker;
	@NonNull final LBitmapCodec.ImageFormat format;
	/**
	 * 100 when the format has no quality setting.
	 */
	final int quality;
	final int background;

	StartCaptureTask(@NonNull BatchConfirmListener outer, @NonNull AlertDialogController dialog,
					  int startPage, int endPage,
					  @NonNull String directory, @NonNull String fileName, boolean overwrite,
					  @NonNull StorageFileChecker checker,
					  @NonNull LBitmapCodec.ImageFormat format, int quality, int background) {
		this.outer = outer;
		this.dialog = dialog;
		this.startPage = startPage;
		this.endPage = endPage;
		this.directory = directory;
		this.fileName = fileName;
		this.overwrite = overwrite;
		this.checker = checker;
		this.format = format;
		this.quality = quality;
		this.background = background;
	}

	@Override
	public void run() {
		// The last argument is the key DialogHelper uses for this confirmation; the callback
		// receives this whole task so it can forward every field.
		DialogHelper.showConfirmDialog(
			outer.context,
			ResourceUtils.getString(outer.context, 256),
			ResourceUtils.getString(outer.context, 61),
			ResourceUtils.getString(outer.context, 52),
			null,
			new ConfirmStartCallback(this),
			"Tool.PdfCapture.ConfirmStart");
	}

}
