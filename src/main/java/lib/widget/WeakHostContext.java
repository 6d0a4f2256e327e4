/*
 * A ContextWrapper that acts as a SnackbarHost for dialog content. It holds weak references to the
 * CoreActivity found from the given context and to the AlertDialogController. The snackbar
 * controller and UI-thread posting go through the activity, while the anchor and container lookups
 * go through the controller. Once either referent has been collected, the methods that depend on
 * it return null or false, so this context does not keep the activity or controller alive.
 */
package lib.widget;

import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import java.lang.ref.WeakReference;

import app.core.CoreActivity;
import app.core.SnackbarController;
import app.core.SnackbarHost;

public class WeakHostContext extends ContextWrapper implements SnackbarHost {
    private final WeakReference hostRef;
    private final WeakReference listenerRef;

    public WeakHostContext(Context context, AlertDialogController controller) {
        super(context);
        CoreActivity activity = CoreActivity.getCoreActivity(context);
        // hostRef is null when no CoreActivity can be found from the context. In that case
        // getSnackbarController returns null and post2 returns false.
        this.hostRef = activity != null ? new WeakReference(activity) : null;
        this.listenerRef = new WeakReference(controller);
    }

    @Override // app.core.SnackbarHost
    public SnackbarController getSnackbarController() {
        WeakReference weakReference = this.hostRef;
        if (weakReference != null) {
            // The assignment compiles only because CoreActivity is a SnackbarHost, so the call is
            // delegated to the activity's own controller.
            SnackbarHost host = (CoreActivity) weakReference.get();
            if (host != null) {
                return host.getSnackbarController();
            }
            return null;
        }
        return null;
    }

    /**
     * Records the clicked view as the controller's anchor, and getContentView returns it later.
     */
    public void forwardClick(View view) {
        AlertDialogController controller = (AlertDialogController) this.listenerRef.get();
        if (controller != null) {
            controller.setAnchorView(view);
        }
    }

    @Override // app.core.SnackbarHost
    public boolean post2(Runnable runnable) {
        WeakReference weakReference = this.hostRef;
        if (weakReference != null) {
            CoreActivity coreActivity = (CoreActivity) weakReference.get();
            if (coreActivity != null) {
                // runOnUiThread runs the task immediately when already on the UI thread, and
                // otherwise queues it. true therefore means the task was handed over, not that it
                // has already run.
                coreActivity.runOnUiThread(runnable);
                return true;
            }
            return false;
        }
        return false;
    }

    @Override // app.core.SnackbarHost
    public View getContentView() {
        AlertDialogController controller = (AlertDialogController) this.listenerRef.get();
        if (controller != null) {
            return controller.getAnchorView();
        }
        return null;
    }

    @Override // app.core.SnackbarHost
    public CoordinatorLayout getCoordinatorLayout() {
        AlertDialogController controller = (AlertDialogController) this.listenerRef.get();
        if (controller != null) {
            return controller.getContentContainer();
        }
        return null;
    }

    @Override // app.core.SnackbarHost
    public CoordinatorLayout getRootCoordinatorLayout() {
        // Returns the same content container as getCoordinatorLayout.
        AlertDialogController controller = (AlertDialogController) this.listenerRef.get();
        if (controller != null) {
            return controller.getContentContainer();
        }
        return null;
    }
}
