package app.core;

import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

/**
 * Implemented by a context so that views can reach the snackbar machinery through
 * ViewUtils.getSnackbarHost().
 */
public interface SnackbarHost
{
    CoordinatorLayout getCoordinatorLayout();

    SnackbarController getSnackbarController();

    View getContentView();

    CoordinatorLayout getRootCoordinatorLayout();

    /**
     * Returns whether the runnable was accepted for posting.
     */
    boolean post2(Runnable r);
}
