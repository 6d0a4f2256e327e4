/*
 * Base for billing integrations that are bound to one CoreActivity. CoreActivity creates the
 * controller in onCreate, forwards onResume, onPause and onActivityResult to it, and calls detach
 * in onDestroy. After detach, the UI helpers only log a warning instead of touching the activity.
 */
package app.core;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import lib.exception.LException;
import lib.widget.ErrorReports;
import lib.widget.Toaster;
import logging.Logger;

public abstract class BillingController {
    /**
     * Set by the constructor and nulled by detach; every helper checks it for null before use.
     */
    private CoreActivity activity;

    public void detach() {
        activity = null;
    }

    public BillingController(CoreActivity activity) {
        this.activity = activity;
    }

    /**
     * Posts the notification to the UI thread. The activity is checked again inside the runnable
     * because detach can run between posting and execution.
     */
    public final void dispatchBillingStateChange() {
        if (activity != null) {
            activity.runOnUiThread(() -> {
                if (activity != null) {
                    activity.notifyBillingStateChanged();
                } else {
                    Logger.warn(this, "BLC: dispatchBillingStateChange: mActivity == null");
                }
            });
        } else {
            Logger.warn(this, "BLC: dispatchBillingStateChange: mActivity == null");
        }
    }

    public final CoreActivity getActivity() {
        return activity;
    }
    
    public final Object getActivityObject() {
        return activity;
    }

    public abstract boolean isSupported(Context context);

    public abstract void handleMessage(String message);

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * With a null errorCode no exception is passed on; otherwise an LException carrying the code
     * goes to ErrorReports.
     */
    public final void showError(int stringRes, String errorCode) {
        if (activity != null) {
            LException exception = null;
            if (errorCode != null) {
                exception = new LException();
                exception.setCode(errorCode);
            }
            ErrorReports.showError(activity, stringRes, exception, false);
        } else {
            Logger.warn(this, "BLC: showError: mActivity == null: " + stringRes);
        }
    }

    public final void showToast(String message) {
        if (activity != null) {
            Toaster.showToast(activity, message, Toast.LENGTH_SHORT);
        } else {
            Logger.warn(this, "BLC: showToast: mActivity == null: " + message);
        }
    }

    public void onPause() {
    }

    public void onResume() {
    }
}
