package app.activity;

import android.widget.CheckBox;

import app.filename.DialogHelper;

/**
 * On confirm, each checkbox is set to the default at the same position; defaults must be at least
 * as long as checkBoxes. The handle bar is reset after all boxes are set.
 */
class ResetConfirmCallback implements DialogHelper.Callback {
    final ResetSettingsListener outer;

    ResetConfirmCallback(ResetSettingsListener resetSettingsListener) {
        this.outer = resetSettingsListener;
    }

    @Override // app.filename.DialogHelper.Callback
    public void onConfirm() {
        int i = 0;
        while (true) {
            ResetSettingsListener resetSettingsListener = this.outer;
            CheckBox[] checkBoxArr = resetSettingsListener.checkBoxes;
            if (i >= checkBoxArr.length) {
                resetSettingsListener.handleBar.resetDefaults();
                return;
            } else {
                checkBoxArr[i].setChecked(this.outer.defaults[i]);
                i++;
            }
        }
    }

    @Override // app.filename.DialogHelper.Callback
    public void onCancel() {
    }
}
