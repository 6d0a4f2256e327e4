/*
 * Opens the folder chooser from the output-path button, starting at the current settings
 * directory. It uses request code 8000, the same code BatchTaskController.onResultReceived reads.
 * OutputPathCallback uses the fields kept here to apply the choice.
 */
package app.activity;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import app.core.CoreActivity;

class OutputPathClickListener implements View.OnClickListener {
    final CoreActivity activity;
    final OutputSettings settings;
    final Button button;
    final CheckBox checkBox;
    final BatchTaskController owner;

    OutputPathClickListener(BatchTaskController owner,
                            CoreActivity activity,
                            OutputSettings settings,
                            Button button, CheckBox checkBox) {
        this.owner = owner;
        this.activity = activity;
        this.settings = settings;
        this.button = button;
        this.checkBox = checkBox;
    }

    @Override
    public void onClick(View v) {
        FileChooser.pickFile(activity, 8000,
            settings.directory, new OutputPathCallback(this));
    }
}
