/*
 * Confirm handler for a reset prompt: it restores each checkbox of its ResetClickListener to its
 * default and resets the handle bar, while cancel does nothing.
 */
package app.activity;

import app.filename.DialogHelper;

class ResetCallback implements DialogHelper.Callback {
    final ResetClickListener listener;

    ResetCallback(ResetClickListener listener) {
        this.listener = listener;
    }

    public void onCancel() {
    }

    public void onConfirm() {
        for(int i = 0; i < this.listener.boxes.length; ++i) {
            this.listener.boxes[i].setChecked(this.listener.defs[i]);
        }

        this.listener.handle.resetDefaults();
    }
}
