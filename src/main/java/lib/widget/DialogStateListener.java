package lib.widget;

import android.content.DialogInterface;

/**
 * Passes a dialog's show and dismiss events to its owner until released: show is onStart, and
 * dismiss, which also follows a cancel, is onStop followed by onDestroy.
 */
public class DialogStateListener implements DialogInterface.OnShowListener, DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {

    public interface Callback {
        void onStart();

        void onStop();

        void onDestroy();
    }

    private Callback callback;

    public DialogStateListener(Callback callback) {
        this.callback = callback;
    }

    /**
     * No further events reach the owner.
     */
    public void release() {
        callback = null;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        if (callback != null) {
            callback.onStart();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The dismiss that follows a cancel reports it.
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Callback current = callback;
        if (current != null) {
            current.onStop();
            current.onDestroy();
        }
    }
}
