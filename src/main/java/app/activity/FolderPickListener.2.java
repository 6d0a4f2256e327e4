package app.activity;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import app.core.CoreActivity;

/**
 * Opens the file chooser from the current folder; the chosen path is written into the shared paths
 * array.
 */
class FolderPickListener implements View.OnClickListener {
    final SaveLocationHelper owner;
    final Context context;
    final String[] paths;
    final Button button;

    FolderPickListener(SaveLocationHelper owner, Context context, String[] paths, Button button) {
        this.owner = owner;
        this.context = context;
        this.paths = paths;
        this.button = button;
    }

    @Override

    public void onClick(View view) {
        // requireCoreActivity is given the dialog's context, so that context must lead to a
        // CoreActivity.
        FileChooser.pickFile(CoreActivity.requireCoreActivity(context), 8000, paths[0], new FolderPickCallback(this));
    }
}
