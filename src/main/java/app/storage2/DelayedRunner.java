package app.storage2;

import android.content.Context;

import lib.widget.BaseDialog;
import logging.Logger;

/**
 * Runs a runnable; on the first call with a positive delay it is run when a dialog that waits the delay is dismissed,
 * otherwise it is run right away.
 */
public class DelayedRunner {

    /**
     * Delay (ms).
     */
    private final int delayMillis;
    /**
     * State.
     */
    private boolean ran;

    public DelayedRunner(final int delayMillis) {
        this.delayMillis = delayMillis;
    }

    /**
     * Runs the runnable, delayed on the first call only (see {@link #DelayedRunner(int)}).
     */
    public void runOnce(final Context context, final Runnable runnable) {
        // After the first call every run happens at once with no dialog.
        if (this.ran) {
            // Block ran already.
            try {
                runnable.run();
            } catch (final Exception e) {
                Logger.error(e);
            }
            return;
        }
        // Set before the dialog so a second call during the delay runs at once.
        this.ran = true;
        if (this.delayMillis <= 0) {
            // No delay: run the block.
            try {
                runnable.run();
            } catch (final Exception e) {
                Logger.error(e);
            }
            return;
        }
        // Wait the delay in the dialog's background task and run the block when the dialog is dismissed.
        final BaseDialog d = new BaseDialog(context);
        d.setDismissCallback(new BaseDialog.DismissCallback() {
            @Override
            public void onDismiss(final BaseDialog dialog) {
                try {
                    runnable.run();
                } catch (final Exception e) {
                    Logger.error(e);
                }
            }
        });
        d.runInBackground(new Runnable() {
            @Override
            public void run() {
                // The delay blocks only the dialog's background work, not the caller.
                ThreadUtils.sleep(DelayedRunner.this.delayMillis);
            }
        });
    }
}
