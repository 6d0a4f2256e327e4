/*
 * Handles the buttons of the frame export options dialog. Button 0 checks the chosen folder and
 * the name, then leads to the confirmation prompt in ConfirmRunnable. When StorageFileChecker is
 * supported and overwrite is ticked, ExtractRunnable first loads the checker for the folder behind
 * a progress dialog. ErrorDismissListener then either reports the stored error or goes on to the
 * prompt. The dirs array is shared with FolderPickListener, so dirHolder[0] always holds the
 * folder picked last.
 */
package app.activity;

import android.content.Context;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.ArrayList;

import app.stringkeys.ResourceUtils;
import app.storage2.TemplateFormatter;
import lib.exception.LException;
import lib.widget.AlertDialogController;
import lib.widget.BaseDialog;
import lib.widget.ComplexPickerButton;
import lib.widget.ErrorReports;

class ConfirmClickListener implements AlertDialogController.OnButtonClickListener {
	final ToolGifFrameActivity activity;
	final String[] dirHolder;
	final Context context;
	final Button button;
	final EditText nameField;
	final CheckBox overwriteBox;
	final ArrayList<FileEntry> files;
	final ComplexPickerButton.PickerItem suffix;

	ConfirmClickListener(ToolGifFrameActivity a, String[] h, Context ctx, Button btn, EditText e, CheckBox cb, ArrayList<FileEntry> f, ComplexPickerButton.PickerItem s) {
		activity = a;
		dirHolder = h;
		context = ctx;
		button = btn;
		nameField = e;
		overwriteBox = cb;
		files = f;
		suffix = s;
	}

	@Override
	public void onClick2(AlertDialogController dialog, int which) {
		// Any button other than 0 just closes the options dialog without exporting.
		if (which != 0) {
			dialog.dismiss();
			return;
		}
		String path = dirHolder[0];
		// A path this check rejects is reported with template 261, its name slot filled with the
		// same string the options dialog uses as its folder label.
		if (!StorageHelper.isContentOrAbsolutePath(path)) {
			TemplateFormatter errFormatter = new TemplateFormatter(ResourceUtils.getString(context, 261));
			errFormatter.set("name", ResourceUtils.getString(context, 396));
			ErrorReports.showError(context, errFormatter.format());
			return;
		}
		if (!StorageHelper.isPathWritable(context, path, true)) {
			StorageHelper.showSavePathError(context, path, button);
			return;
		}
		// A blank or whitespace-only name fails, since "  " trims to an empty string; the error
		// names the field whose hint is string 397.
		String nameInput = nameField.getText().toString().trim();
		if (nameInput.length() <= 0) {
			TemplateFormatter errFormatter = new TemplateFormatter(ResourceUtils.getString(context, 261));
			errFormatter.set("name", ResourceUtils.getString(context, 397));
			ErrorReports.showError(context, errFormatter.format());
			return;
		}
		boolean overwrite = overwriteBox.isChecked();
		StorageFileChecker checker = new StorageFileChecker();
		Runnable confirmRunnable = new ConfirmRunnable(this, dialog, path, nameInput, overwrite, checker);
		// The checker is loaded only when overwriting is both supported and chosen; otherwise the
		// prompt appears at once and the checker stays unloaded.
		if (StorageFileChecker.SUPPORTED && overwrite) {
			LException[] errorHolder = { null };
			BaseDialog progressDialog = new BaseDialog(context);
			progressDialog.setDismissCallback(new ErrorDismissListener(this, errorHolder, confirmRunnable));
			progressDialog.runInBackground(new ExtractRunnable(this, checker, path, errorHolder));
		} else {
			confirmRunnable.run();
		}
	}
}
