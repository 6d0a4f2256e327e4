/*
 * Abstract base for snackbar presenters: it holds the owning CoreActivity for subclasses, which
 * implement showing, dismissing, and the error, warning and message variants.
 */
package app.core;

import lib.exception.LException;

public abstract class SnackbarController
{
    public SnackbarController(CoreActivity container)
    {
        this.container = container;
    }

    public abstract void show();
    public abstract void dismiss();

    public abstract void showError(CharSequence msg, LException ex, boolean critical);
    public abstract void showWarning(CharSequence msg);
    public abstract void showMessage(CharSequence msg);

    protected final CoreActivity container;
}
