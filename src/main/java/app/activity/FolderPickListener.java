package app.activity;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import app.core.CoreActivity;

/**
 * Opens the folder chooser starting at the current folder; the result lands in the shared dirs
 * array, through FolderPathCallback for the frame export (which also has the overwrite box) and
 * through FolderPickCallback for SaveLocationHelper.
 */
class FolderPickListener implements View.OnClickListener {
	final ToolGifFrameActivity activity;
	final SaveLocationHelper owner;
	final Context context;
	final Button button;
	final String[] dirs;
	final CheckBox box;

	FolderPickListener(ToolGifFrameActivity a, Context ctx, String[] d, Button bt, CheckBox b) {
		activity = a;
		owner = null;
		context = ctx;
		dirs = d;
		button = bt;
		box = b;
	}

	FolderPickListener(SaveLocationHelper owner, Context context, String[] paths, Button button) {
		this.activity = null;
		this.owner = owner;
		this.context = context;
		this.dirs = paths;
		this.button = button;
		this.box = null;
	}

	@Override
	public void onClick(View v) {
		// requireCoreActivity is given the dialog's context, so that context must lead to a
		// CoreActivity.
		FileChooser.pickFile(
				CoreActivity.requireCoreActivity(context),
				8000, dirs[0],
				box != null ? new FolderPathCallback(this) : new FolderPickCallback(this));
	}
}
