package app.activity;

import app.filename.DialogHelper;

/**
 * Cancelling leaves everything unchanged; confirming clears the field values and refreshes the
 * visible preview.
 */
class ResetConfirmCallback implements DialogHelper.Callback {
    final ResetClickListener listener;

    ResetConfirmCallback(ResetClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCancel() {}

    @Override
    public void onConfirm() {
        listener.fieldGroup.resetValues();
        // Tab position minus 1 is the preview index; on the fields tab it is -1 and nothing is
        // refreshed.
        listener.metadataEditor.applyPreview(listener.metadataEditor.context, listener.views, listener.tabs.getSelectedItem() - 1, listener.fieldGroup);
    }
}
