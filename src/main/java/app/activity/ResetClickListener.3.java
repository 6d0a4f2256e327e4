package app.activity;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;

import app.filename.DialogHelper;
import app.stringkeys.ResourceUtils;

/**
 * Holds the settings dialog's checkboxes, their defaults and the handle bar, so the confirm
 * callback can reset them after the user agrees.
 */
class ResetClickListener implements View.OnClickListener {
    final Context context;
    final CheckBox[] boxes;
    final boolean[] defs;
    final ResizeHandleBar handle;

    ResetClickListener(Context context, CheckBox[] boxes, boolean[] defs, ResizeHandleBar handle) {
        this.context = context;
        this.boxes = boxes;
        this.defs = defs;
        this.handle = handle;
    }

    public void onClick(View view) {
        Context context = this.context;
        // The final string is the key passed to showConfirmDialog for this reset prompt.
        DialogHelper.showConfirmDialog(context, ResourceUtils.getString(context, 59), ResourceUtils.getString(this.context, 58), ResourceUtils.getString(this.context, 52), null, new ResetCallback(this), "Reset.ObjectMenu.Settings");
    }
}
