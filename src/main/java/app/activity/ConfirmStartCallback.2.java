package app.activity;

import logging.Logger;
import app.filename.DialogHelper;

class ConfirmStartCallback implements DialogHelper.Callback {
    private final ConfirmStartRunnable runnable;

    ConfirmStartCallback(ConfirmStartRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onCancel() {}

    /**
     * flags[1] guards against starting the same batch twice from repeated confirmations.
     */
    @Override
    public void onConfirm() {
        runnable.dialog.dismiss3();
        if (runnable.flags[1]) {
            Logger.warn(runnable.owner,
                "Task already executed #2");
        } else {
            // flags[0] is cleared so the setup dialog's show listener does not save the settings
            // over the run's own.
            runnable.flags[0] = false;
            runnable.flags[1] = true;
            runnable.owner.startBatch(runnable.list, runnable.settings,
                runnable.taskName, runnable.record);
        }
    }
}
