/*
 * Opens the file chooser from a button, starting at the path in a one-element array that the
 * creating dialog also holds. ButtonPickCallback then writes the chosen path into that same slot
 * and relabels the button.
 */
package app.activity;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import app.core.CoreActivity;

class ButtonPickListener implements View.OnClickListener {
    final SaveLocationHelper owner;
    final Context context;
    final String[] paths;
    final Button button;

    ButtonPickListener(SaveLocationHelper owner, Context context, String[] paths, Button button) {
        this.owner = owner;
        this.context = context;
        this.paths = paths;
        this.button = button;
    }

    @Override

    public void onClick(View view) {
        FileChooser.pickFile(CoreActivity.requireCoreActivity(context), 8000, paths[0], new ButtonPickCallback(this));
    }
}
