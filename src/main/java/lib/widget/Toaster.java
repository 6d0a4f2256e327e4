package lib.widget;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import app.core.ViewUtils;
import app.stringkeys.ResourceUtils;
import logging.Logger;

/**
 * Short messages: system toasts, or a ToastView placed against a view inside its
 * CoordinatorLayout.
 */
public abstract class Toaster {

    public static void showToast(Context context, CharSequence text, int duration) {
        // A failure to show, such as a call from a thread without a Looper, is logged and dropped.
        try {
            Toast.makeText(context, text, duration).show();
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    public static void showToastRes(Context context, int messageId, int duration) {
        showToast(context, ResourceUtils.getString(context, messageId), duration);
    }

    /**
     * Shows the text for timeout milliseconds next to the anchor, placed by the two gravities as
     * ToastView.show does; without a CoordinatorLayout above the anchor a system toast is used.
     */
    public static void showToastOnView(Context context, CharSequence text, int timeout, View anchor, int ownGravity, int anchorGravity) {
        CoordinatorLayout root = ViewUtils.findCoordinatorLayout(anchor);
        if (root == null) {
            // The fallback always uses a short toast. The timeout and both gravities are not used.
            showToast(context, text, Toast.LENGTH_SHORT);
            return;
        }
        ToastView.getOrCreate(root).show(text, timeout, anchor, ownGravity, anchorGravity);
    }
}
