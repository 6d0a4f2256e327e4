/*
 * Shows a modal, indeterminate circular progress spinner and registers it with DialogManager as an
 * overlay, optionally while a task runs on a separate thread. Each show() discards any earlier
 * dialog and listener, builds a fresh ProgressDialog, lets subclasses adjust it through
 * prepareDialog, then shows it. close(), dismiss() and the background runner all end in
 * dismissDialog(). onDestroy tears down: it releases the state listener, notifies the dismiss
 * callback and removes the overlay.
 */
package lib.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.WindowManager;

import com.google.android.material.progressindicator.BaseProgressIndicator;
import com.google.android.material.progressindicator.CircularProgressIndicator;

import logging.Logger;
import app.resources3.StyleIds;
import app.storage2.ThreadUtils;

public class BaseDialog implements OverlayHost, DialogStateListener.Callback {
    protected Context context;
    private boolean cancelable = false;
    private DialogStateListener dialogListener;
    /**
     * Holds the dialog currently built by show(), or null once dismissDialog has run; each show()
     * replaces it.
     */
    private ProgressDialog dialog;
    private boolean dimBackground = true;
    private DismissCallback dismissCallback;

    public BaseDialog(Context context) {
        this.context = context;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void dismiss() {
        close();
    }

    @Override
    public boolean handleBack() {
        return true;
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
        // The listener is released first, then the dismiss callback is told; a callback that
        // throws is only logged, so the overlay is still removed.
        if (dialogListener != null) {
            dialogListener.release();
            dialogListener = null;
        }

        DismissCallback dismissCallback = this.dismissCallback;
        if (dismissCallback != null) {
            try {
                dismissCallback.onDismiss(this);
            } catch (Exception e) {
                Logger.error(e);
            }
        }
        DialogManager.removeOverlay(context, this);
    }

    public void close() {
        dismissDialog();
    }

    public void dismissDialog() {
        // Copies the field for the null and isShowing checks; the field is cleared afterwards
        // whether or not the dialog was showing, so a second call does nothing.
        Dialog dialog = this.dialog;
        if (dialog != null) {
            if (dialog.isShowing()) {
                try {
                    this.dialog.dismiss();
                } catch (Exception e) {
                    Logger.error(e);
                }
            }
            this.dialog = null;
        }
    }

    public void setCancelable(boolean yesNo) {
        this.dimBackground = yesNo;
    }

    public void setDismissCallback(DismissCallback callback) {
        dismissCallback = callback;
    }

    public void show() {
        // Calling show while already shown is allowed: the previous listener is released and the
        // previous dialog dismissed before new ones are built.
        if (dialogListener != null) {
            dialogListener.release();
        }

        dismissDialog();

        dialogListener = new DialogStateListener(this);

        dialog = new ProgressDialog(context, dimBackground);
        dialog.setTitle(null);
        // The hook runs after the title is cleared but before cancel behavior and listeners are
        // installed and before the window appears.
        prepareDialog(dialog);
        dialog.setCancelable(cancelable);
        if (cancelable) {
            dialog.setOnCancelListener(dialogListener);
        }
        dialog.setOnDismissListener(dialogListener);
        dialog.setOnShowListener(dialogListener);

        // A failure to show is only logged; the overlay is registered with DialogManager
        // regardless.
        try {
            dialog.show();
        } catch (Exception e) {
            Logger.error(e);
        }
        DialogManager.addOverlay(this.context, this, false);
    }

    /**
     * Runs on every show, before the dialog appears, so a subclass can add to it.
     */
    protected void prepareDialog(Dialog dialog) {
    }

    public void runInBackground(final Runnable task) {
        runWithDelay(task, 0);
    }

    /**
     * A null task returns at once without showing the spinner. Otherwise the spinner is shown on
     * the calling thread, and a new thread sleeps for delay milliseconds when it is positive, runs
     * the task, and dismisses the dialog even if the task threw.
     */
    public void runWithDelay(final Runnable task, final long delay) {
        if (task == null) {
            return;
        }

        show();

        new Thread() {
            @Override
            public void run() {
                if (delay > 0) {
                    ThreadUtils.sleep(delay);
                }

                try {
                    task.run();
                } catch (Exception e) {
                    Logger.error(e);
                }
                dismissDialog();
            }
        }.start();
    }

    public interface DismissCallback {
        public void onDismiss(BaseDialog dialog);
    }

    private static class ProgressDialog extends androidx.appcompat.app.AppCompatDialog {
        public ProgressDialog(Context context, boolean allowBackground) {
            super(context, StyleIds.progressDialog);
            Context dialogContext = getContext();
            BaseProgressIndicator circularProgressView = new CircularProgressIndicator(dialogContext);
            circularProgressView.setIndeterminate(true);
            setContentView(circularProgressView);
            WindowManager.LayoutParams params = getWindow().getAttributes();
            // Sets how dark the dim behind the window is; when allowBackground is false the dim
            // flag is cleared, so this amount has no visible effect.
            params.dimAmount = 0.3f;
            getWindow().setAttributes(params);
            if (!allowBackground) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }
            ViewUtils.applyStatusBarVisibility(context, this);
        }
    }
}
