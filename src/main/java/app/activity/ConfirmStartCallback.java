package app.activity;

import logging.Logger;
import app.filename.DialogHelper;

/**
 * Starts a confirmed run: the batch of BatchTaskController (through ConfirmStartRunnable) or the
 * page batch of ToolPdfCaptureActivity (through StartCaptureTask).
 */
class ConfirmStartCallback implements DialogHelper.Callback {
    private final ConfirmStartRunnable runnable;
    private final StartCaptureTask outer;

    ConfirmStartCallback(ConfirmStartRunnable runnable) {
        this.runnable = runnable;
        this.outer = null;
    }

    ConfirmStartCallback(StartCaptureTask outer) {
        this.runnable = null;
        this.outer = outer;
    }

    @Override
    public void onCancel() {}

    /**
     * flags[1] guards against starting the same batch twice from repeated confirmations. The page
     * batch closes its dialog and gets the values StartCaptureTask checked and the listener's
     * shared suffix item and options.
     */
    @Override
    public void onConfirm() {
        if (outer != null) {
            outer.dialog.dismiss();
            BatchConfirmListener listener = outer.outer;
            listener.activity.startBatch(outer.startPage, outer.endPage,
                outer.directory, outer.fileName, listener.suffixItem,
                outer.overwrite, outer.checker, outer.format, outer.quality, outer.background, listener.options);
            return;
        }
        runnable.dialog.dismiss3();
        if (runnable.flags[1]) {
            Logger.warn(runnable.owner,
                "Task already executed #2");
        } else {
            // flags[0] is cleared so the setup dialog's close listener does not save the settings
            // over the run's own.
            runnable.flags[0] = false;
            runnable.flags[1] = true;
            runnable.owner.startBatch(runnable.list, runnable.settings,
                runnable.taskName, runnable.record);
        }
    }
}
