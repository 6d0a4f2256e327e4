/*
 * Click handler that opens a confirmation dialog through DialogHelper and passes
 * ResetConfirmCallback this listener, which carries the panel, context, check boxes, defaults
 * array and handle bar for the callback to use once the dialog is confirmed.
 */
package app.activity;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;

import app.filename.DialogHelper;
import app.stringkeys.ResourceUtils;

class ResetSettingsListener implements View.OnClickListener {
    final CheckBox[] checkBoxes;
    final Context outerContext;
    final boolean[] defaults;
    final ResizeHandleBar handleBar;
    final ObjectToolPanel outer;

    ResetSettingsListener(ObjectToolPanel undoFeature, Context context, CheckBox[] checkBoxArr, boolean[] zArr, ResizeHandleBar resizeHandleBar) {
        this.outer = undoFeature;
        this.outerContext = context;
        this.checkBoxes = checkBoxArr;
        this.defaults = zArr;
        this.handleBar = resizeHandleBar;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        Context context = this.outerContext;
        DialogHelper.showConfirmDialog(context, ResourceUtils.getString(context, 59), ResourceUtils.getString(this.outerContext, 58), ResourceUtils.getString(this.outerContext, 52), null, new ResetConfirmCallback(this), "Reset.Object.Settings");
    }
}
