/*
 * Checks the batch dialog's inputs when its button 0 is pressed and starts capturing the page
 * range; any other button just closes the dialog. The fields hold the dialog's views, plus the
 * one-element directories array and the options map that the activity shares with other listeners,
 * so each read sees the latest value. Checks run in a fixed order: directory, writability, file
 * name, then page range. The first check that fails shows a message and leaves the dialog open.
 * With overwrite checked and StorageFileChecker supported, the checker is first loaded in a
 * background dialog by CaptureRunnable, and ErrorCheckListener runs the StartCaptureTask only if
 * that load threw nothing; otherwise the task runs at once.
 */
package app.activity;

import android.content.Context;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.annotation.NonNull;

import java.util.Map;

import lib.exception.LException;
import lib.image.bitmap.LBitmapCodec;
import lib.widget.AlertDialogController;
import lib.widget.BaseDialog;
import lib.widget.ComplexPickerButton;
import lib.widget.ErrorReports;
import lib.widget.ViewUtils;
import app.stringkeys.ResourceUtils;
import app.filename.ImageFormatView;
import app.filename.ImageOptionView;
import app.filename.ImageQualityView;
import app.storage2.TemplateFormatter;

class BatchConfirmListener implements AlertDialogController.OnButtonClickListener {

	@NonNull final ToolPdfCaptureActivity activity;
	/**
	 * One-element array shared with DirectoryPickListener, DirectoryPickCallback and the dialog's
	 * dismiss listener, so slot 0 always holds the last picked directory.
	 */
	@NonNull final String[] directories;
	@NonNull final Context context;
	@NonNull final Button pathButton;
	@NonNull final EditText nameEdit;
	@NonNull final CheckBox overwriteCheck;
	@NonNull final ImageFormatView formatView;
	@NonNull final ImageQualityView qualityView;
	@NonNull final ImageOptionView optionView;
	/**
	 * The same map given to the ImageQualityView; putOptions adds the option view's values to it
	 * before it is passed on to startBatch.
	 */
	@NonNull final Map options;
	@NonNull final EditText fromField;
	@NonNull final EditText toField;
	@NonNull final ComplexPickerButton.PickerItem suffixItem;

	BatchConfirmListener(@NonNull ToolPdfCaptureActivity activity,
						 @NonNull String[] directories, @NonNull Context context,
						 @NonNull Button pathButton, @NonNull EditText nameEdit,
						 @NonNull CheckBox overwriteCheck,
						 @NonNull ImageFormatView formatView,
						 @NonNull ImageQualityView qualityView,
						 @NonNull ImageOptionView optionView,
						 @NonNull Map options,
						 @NonNull EditText fromField,
						 @NonNull EditText toField,
						 @NonNull ComplexPickerButton.PickerItem suffixItem) {
		this.activity = activity;
		this.directories = directories;
		this.context = context;
		this.pathButton = pathButton;
		this.nameEdit = nameEdit;
		this.overwriteCheck = overwriteCheck;
		this.formatView = formatView;
		this.qualityView = qualityView;
		this.optionView = optionView;
		this.options = options;
		this.fromField = fromField;
		this.toField = toField;
		this.suffixItem = suffixItem;
	}

	@Override
	public void onClick2(AlertDialogController alertDialogController, int buttonId) {
		// Closing through dismiss lets the activity's dismiss listener store the dialog's
		// settings; the return paths below keep the dialog open so the user can correct input.
		if (buttonId != 0) {
			alertDialogController.dismiss();
			return;
		}

		String path = directories[0];
		if (!StorageHelper.isContentOrAbsolutePath(path)) {
			TemplateFormatter templateFormatter = new TemplateFormatter(
					ResourceUtils.getString(context, 261));
			// The name filled in is the label shown above the directory button, so the message
			// points at that field.
			templateFormatter.set("name", ResourceUtils.getString(context, 396));
			ErrorReports.showMessage(this.context, templateFormatter.format());
			return;
		}
		if (!StorageHelper.isPathWritable(context, path, true)) {
			StorageHelper.showSavePathError(context, path, pathButton);
			return;
		}

		String fileName = nameEdit.getText().toString().trim();
		if (fileName.length() <= 0) {
			TemplateFormatter templateFormatter2 = new TemplateFormatter(
					ResourceUtils.getString(context, 261));
			// Here the name is the file name field's hint label.
			templateFormatter2.set("name", ResourceUtils.getString(context, 397));
			ErrorReports.showMessage(this.context, templateFormatter2.format());
			return;
		}
		final boolean overwrite = overwriteCheck.isChecked();
		final LBitmapCodec.ImageFormat format = formatView.getFormat();
		// Formats without a quality setting are given a fixed 100 and never read the quality view.
		int quality = LBitmapCodec.supportsQuality(format) ? qualityView.getQuality() : 100;
		final int background = optionView.getImageBackgroundColor();
		optionView.putOptions(options);
		
		// The fields are one-based and the renderer is zero-based; an empty or unparsable field
		// gives 0 and so index -1. For example, from "3" to "2" gives 2 and 1, which endPage <
		// startPage rejects.
		final int startPage = ViewUtils.getIntText(fromField, 0) - 1;
		final int endPage = ViewUtils.getIntText(toField, 0) - 1;
		if (!activity.renderer.isValidPage(startPage) || !activity.renderer.isValidPage(endPage) || endPage < startPage) {
			TemplateFormatter formatter = new TemplateFormatter(ResourceUtils.getString(context, 261));
			formatter.set("name", ResourceUtils.getString(context, 165));
			ErrorReports.showMessage(context, formatter.format());
			return;
		}
		
		final StorageFileChecker checker = new StorageFileChecker();
		final StartCaptureTask task = new StartCaptureTask(
			this,
			alertDialogController,
			startPage, endPage,
			path,
			fileName, overwrite,
			checker,
			format, quality, background
		);
		
		// The checker must be loaded before the batch starts so it can check existing files during
		// overwrite; the one-slot errors array carries any load failure from CaptureRunnable to
		// ErrorCheckListener.
		if (StorageFileChecker.SUPPORTED && overwrite) {
			final LException[] errors = new LException[]{null};
			BaseDialog dialog = new BaseDialog(context);
			dialog.setDismissCallback(new ErrorCheckListener(this, errors, task));
			dialog.runInBackground(new CaptureRunnable(this, checker, path, errors));

			return;
		}
		
		// Without the preload, the start confirmation is shown at once.
		task.run();
	}

}
