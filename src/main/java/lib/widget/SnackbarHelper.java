/*
 * Shows a Material Snackbar through the SnackbarHost found for a context, with an optional action
 * button. The three public methods differ only in whether the message comes from a string resource
 * or from text and whether an action is passed, and all go through showSnackbar. That method
 * resolves the host at once but builds and shows the bar inside a runnable handed to host.post2,
 * so the root coordinator layout and content view are read only when it runs.
 */
package lib.widget;

import android.content.Context;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;

import app.core.SnackbarHost;
import logging.Logger;
import app.stringkeys.ResourceUtils;

public abstract class SnackbarHelper {
    private static final String TAG = "LSnackbar";

    private static void showSnackbar(Context context, final CharSequence text, final int duration, final CharSequence actionText, final View.OnClickListener listener) {
        final SnackbarHost host = app.core.ViewUtils.getSnackbarHost(context);
        // With no host nothing is shown, only logged; a null layout at run time is handled the
        // same way.
        if (host == null) {
            Logger.debug(TAG, "show: messageInterface == null");
            return;
        }
        host.post2(new Runnable() {
            @Override
            public void run() {
                CoordinatorLayout layout = host.getRootCoordinatorLayout();
                if (layout != null) {
                    Snackbar bar = Snackbar.make(layout, text, duration);
                    View view = host.getContentView();
                    if (view != null) {
                        // A GONE content view is not used as the anchor, so the bar keeps its
                        // default position.
                        if (view.getVisibility() != View.GONE) {
                            bar.setAnchorView(view);
                        }
                    }
                    // The listener is used only together with action text; with null text no
                    // action is added.
                    if (actionText != null) {
                        bar.setAction(actionText, listener);
                    }
                    bar.setGestureInsetBottomIgnored(true);
                    bar.show();
                } else {
                    Logger.debug(TAG, "show: coordinatorLayout == null");
                }
            }
        });
    }

    public static void showResource(Context context, int messageId, int duration) {
        showSnackbar(context, ResourceUtils.getString(context, messageId), duration, null, null);
    }

    public static void showResourceWithAction(Context context, int messageId, int duration, CharSequence actionButtonText, View.OnClickListener listener) {
        showSnackbar(context, ResourceUtils.getString(context, messageId), duration, actionButtonText, listener);
    }

    public static void showText(Context context, CharSequence messageText, int duration) {
        showSnackbar(context, messageText, duration, null, null);
    }
}
