/*
 * Carries out a confirmed reset for one of two sources. The source is either a
 * ResetSettingsListener for checkbox settings, or a ResetClickListener for the metadata editor or
 * the batch task order. Exactly one of outer and clickListener is non-null, and onConfirm checks
 * them in that order.
 */
package app.activity;

import android.view.View;
import android.widget.CheckBox;

import app.database.SettingsDatabase;
import app.filename.DialogHelper;

class ResetConfirmCallback implements DialogHelper.Callback{
    final ResetClickListener clickListener;
    /** Set only for the object panel's settings: each checkbox goes back to its default */
    final ResetSettingsListener outer;

    ResetConfirmCallback(ResetClickListener outerInstance) {
        this.clickListener = outerInstance;
        this.outer = null;
    }

    ResetConfirmCallback(ResetSettingsListener resetSettingsListener) {
        this.clickListener = null;
        this.outer = resetSettingsListener;
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onConfirm() {
        if (this.outer != null) {
            int i = 0;
            // Sets each checkbox to the default at the same index, so defaults must be at least as
            // long as checkBoxes. After the last checkbox, the handle bar resets too.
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
        if (this.clickListener.metadataEditor != null) {
            ResetClickListener listener = this.clickListener;
            listener.fieldGroup.resetValues();
            // applyPreview runs after resetValues so the preview shows the reset fields. It is
            // passed the selected tab item minus one; for example, item 2 becomes 1.
            listener.metadataEditor.applyPreview(listener.metadataEditor.context, listener.views, listener.tabs.getSelectedItem() - 1, listener.fieldGroup);
            return;
        }
        // Restore the default task order and clear the saved one
        for (int i = 0; i < this.clickListener.size; i++) {
            this.clickListener.ordered[i] = this.clickListener.original[i];
        }
        // Leaves edit mode in the same way that cancel and save do in the dialog.
        this.clickListener.taskListAdapter.setDragEnabled(false);
        this.clickListener.taskListAdapter.notifyDataSetChanged();
        this.clickListener.editRow.setVisibility(View.VISIBLE);
        this.clickListener.editActionRow.setVisibility(View.GONE);
        SettingsDatabase.getInstance().putString(this.clickListener.key, "");
    }
}
