/*
 * Static helpers that search upward: one climbs the view parent chain to the nearest
 * CoordinatorLayout, the other unwraps ContextWrapper layers until it finds a SnackbarHost.
 */
package app.core;

import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;
import android.view.ViewParent;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

public abstract class ViewUtils
{
    public static CoordinatorLayout findCoordinatorLayout(View view)
    {
        // The check starts with the view itself, so a CoordinatorLayout argument is returned as
        // is; a null view, or a parent that is not a View, ends the loop with null.
        do {
            if (view instanceof CoordinatorLayout) {
                return (CoordinatorLayout)view;
            }
            if (view != null) {
                final ViewParent parent = view.getParent();
                view = (parent instanceof View ? (View)parent : null);
            }
        } while (view != null);

        return null;
    }

    public static SnackbarHost getSnackbarHost(Context context)
    {
        while (context != null) {
            if (context instanceof SnackbarHost) {
                return (SnackbarHost)context;
            }
            // A context that is not a wrapper has no base context to unwrap, so the search ends
            // here with null.
            if (!(context instanceof ContextWrapper)) {
                return null;
            }
            context = ((ContextWrapper)context).getBaseContext();
        }

        return null;
    }
}
