/*
 * Clicking the mode button opens the crop view's size dialog and hands it a ModeRefreshTask that
 * refreshes this button's label.
 */
package app.activity;

import android.view.View;
import android.widget.Button;

class ModeClickListener implements View.OnClickListener {
    final ToolCropPuzzleActivity activity;
    final Button button;

    ModeClickListener(ToolCropPuzzleActivity activity, Button button) {
        this.activity = activity;
        this.button = button;
    }

    public void onClick(View view) {
        activity.cropView.showSizeDialog(new ModeRefreshTask(this));
    }
}
