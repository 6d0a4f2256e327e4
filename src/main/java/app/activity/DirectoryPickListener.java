/*
 * Opens the directory chooser from the batch dialog's path button, starting at the current
 * directory. The choice comes back through DirectoryPickCallback, which writes into the same
 * directories array this listener holds.
 */
package app.activity;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.annotation.NonNull;

import app.core.CoreActivity;

class DirectoryPickListener implements View.OnClickListener {

	@NonNull final ToolPdfCaptureActivity activity;
	@NonNull final Context context;
	@NonNull final String[] directories;
	@NonNull final Button button;
	@NonNull final CheckBox checkBox;

	DirectoryPickListener(@NonNull ToolPdfCaptureActivity activity,
						  @NonNull Context context, @NonNull String[] directories,
						  @NonNull Button button, @NonNull CheckBox checkBox) {
		this.activity = activity;
		this.context = context;
		this.directories = directories;
		this.button = button;
		this.checkBox = checkBox;
	}

	@Override
	public void onClick(View v) {
		// Request code 8000 is the one applyPickedDirectory reads back when the activity is
		// restored with a pending chooser result.
		FileChooser.pickFile(CoreActivity.requireCoreActivity(context), 8000, directories[0], new DirectoryPickCallback(this));

	}

}
