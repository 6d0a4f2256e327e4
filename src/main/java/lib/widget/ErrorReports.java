/*
 * Routes bug, crash, error, info and warning notices to the snackbar host found from a Context.
 * Each private post method looks up the SnackbarHost and queues a Runnable through post2. That
 * Runnable fetches the SnackbarController and calls the matching method: dismiss for bugs, show
 * for crashes, and showError, showMessage or showWarning otherwise. If either the host or the
 * controller is missing, the notice is dropped with only a debug log. The public methods are thin
 * entry points that resolve string resource ids and default the exception to null and canReport to
 * false.
 */
package lib.widget;

import android.content.Context;

import app.core.SnackbarController;
import app.core.SnackbarHost;
import app.core.ViewUtils;
import lib.exception.LException;
import logging.Logger;
import app.stringkeys.ResourceUtils;

public abstract class ErrorReports {
	
	/**
	 * Behind reportBug; it dismisses the current snackbar rather than showing anything.
	 */
	private static void postBug(final Context context) {
		final SnackbarHost h = ViewUtils.getSnackbarHost(context);
		if (h != null) {
			h.post2(new Runnable() {

				@Override
				public void run() {
					// The controller is fetched when the Runnable runs, not when it is posted, so
					// a controller set up between the two is still used.
					final SnackbarController ehc = h.getSnackbarController();
					if (ehc != null) {
						ehc.dismiss();
					} else {
						Logger.debug("LError", "reportBug: errorHandler == null");
					}
				}
			});
		} else {
			Logger.debug("LError", "reportBug: messageInterface == null");
		}
	}
	
	private static void postCrash(final Context context) {
		final SnackbarHost h = ViewUtils.getSnackbarHost(context);
		if (h != null) {
			h.post2(new Runnable() {

				@Override
				public void run() {
					final SnackbarController ehc = h.getSnackbarController();
					if (ehc != null) {
						ehc.show();
					} else {
						Logger.debug("LError", "reportCrash: errorHandler == null");
					}
				}
			});
		} else {
			Logger.debug("LError", "reportCrash: messageInterface == null");
		}
	}

	private static void postError(final Context context, final CharSequence text,
			final LException e, final boolean canReport) {

		final SnackbarHost h = ViewUtils.getSnackbarHost(context);
		if (h != null) {
			h.post2(new Runnable() {

				@Override
				public void run() {
					final SnackbarController ehc = h.getSnackbarController();
					if (ehc != null) {
						// Passes the exception and canReport flag unchanged; they are null and
						// false when they come from the shorter overloads.
						ehc.showError(text, e, canReport);
					} else {
						Logger.debug("LError", "showError: errorHandler == null: text=" + text + ",e=" + e
							+",canReport=" + canReport);
					}
				}
			});

		} else {
			Logger.debug("LError", "showError: messageInterface == null");
		}
	}

	private static void postInfo(final Context context, final CharSequence text) {

		final SnackbarHost h = ViewUtils.getSnackbarHost(context);
		if (h != null) {
			h.post2(new Runnable() {

				@Override
				public void run() {
					final SnackbarController ehc = h.getSnackbarController();
					if (ehc != null) {
						ehc.showMessage(text);
					} else {
						Logger.debug("LError", "showInfo: errorHandler == null: text=" + text);
					}
				}
			});

		} else {
			Logger.debug("LError", "showInfo: messageInterface == null");
		}
	}
	
	private static void postWarning(final Context context, final CharSequence text) {

		final SnackbarHost h = ViewUtils.getSnackbarHost(context);
		if (h != null) {
			h.post2(new Runnable() {

				@Override
				public void run() {
					final SnackbarController ehc = h.getSnackbarController();
					if (ehc != null) {
						ehc.showWarning(text);
					} else {
						Logger.debug("LError", "showWarning: errorHandler == null: text=" + text);
					}
				}
			});

		} else {
			Logger.debug("LError", "showWarning: messageInterface == null");
		}
	}
	

	public static void reportBug(Context context) {
		postBug(context);
	}

	public static void reportCrash(Context context) {
		postCrash(context);
	}

	/**
	 * The resource id is resolved through ResourceUtils.getString before posting, so the string
	 * lookup happens on the calling thread.
	 */
	public static void showError(Context context, int messageId) {
		postError(context, ResourceUtils.getString(context, messageId), null, false);
	}

	public static void showError(Context context, int messageId, LException e, boolean canReport) {
		postError(context, ResourceUtils.getString(context, messageId), e, canReport);
	}

	public static void showError(Context context, CharSequence text) {
		postError(context, text, null, false);
	}
	
	public static void showError(Context context, CharSequence text, LException e, boolean canReport) {
		postError(context, text, e, canReport);
	}

	public static void showMessage(Context context, int messageId) {
		postInfo(context, ResourceUtils.getString(context, messageId));
	}
	
	public static void showMessage(Context context, CharSequence text) {
		postInfo(context, text);
	}
	
	public static void showWarning(Context context, CharSequence text) {
		postWarning(context, text);
	}

}
