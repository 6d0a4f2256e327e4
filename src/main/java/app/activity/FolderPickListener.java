package app.activity;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import app.core.CoreActivity;

/**
 * Opens the folder chooser starting at the current folder; the result lands in the shared dirs
 * array through FolderPathCallback.
 */
class FolderPickListener implements View.OnClickListener {
	final ToolGifFrameActivity activity;
	final Context context;
	final Button button;
	final String[] dirs;
	final CheckBox box;

	FolderPickListener(ToolGifFrameActivity a, Context ctx, String[] d, Button bt, CheckBox b) {
		activity = a;
		context = ctx;
		dirs = d;
		button = bt;
		box = b;
	}

	@Override
	public void onClick(View v) {
		FileChooser.pickFile(
				CoreActivity.requireCoreActivity(context),
				8000, dirs[0],
				new FolderPathCallback(this));
	}
}
