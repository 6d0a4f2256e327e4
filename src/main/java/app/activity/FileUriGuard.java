package app.activity;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import java.util.ArrayList;

import app.database.SettingsDatabase;
import errno.Errno;
import app.prefs.EventReporter;
import lib.exception.LErrnoException;
import lib.exception.LException;
import lib.widget.ErrorReports;
import app.stringkeys.ResourceUtils;

public abstract class FileUriGuard {
	public static boolean rejectFileUri(Context context, Uri uri) {
		if (isFileUriBlocked() && uri != null && "file".equals(uri.getScheme())) {
			reportFileUriError(context, uri.toString());
			return true;
		} else {
			return false;
		}
	}

	public static boolean rejectFileUris(Context context, ArrayList uris) {
		if (isFileUriBlocked() && uris != null) {
			// Stops at the first file URI found and reports only that one.
			for (Uri uri : (ArrayList<Uri>) uris) {
				if (uri != null && "file".equals(uri.getScheme())) {
					reportFileUriError(context, uri.toString());
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Blocks file URIs on API 30 and later without checking the settings flag used by
	 * isFileUriBlocked.
	 */
	public static boolean rejectFileUriApi30(Context context, Uri uri) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			if (uri != null && "file".equals(uri.getScheme()) ) {
				reportFileUriError(context, uri.toString());
				return true;
			}
		}
		return false;
	}

	private static boolean isFileUriBlocked() {
		// File URIs are always blocked on API 34 and later. On API 33 they are blocked unless a
		// settings flag allows them, and on other versions they are allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			return true;
		}

		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.TIRAMISU) {
			if (!SettingsDatabase.getInstance().getBoolean("Experiment.Api33.AllowFileUri", false)) {
				return true;
			}
		}

		return false;
	}

	private static void reportFileUriError(Context context, String uriString) {
		LException error = new LErrnoException(Errno.EINVAL, "uri=" + uriString);
		error.setCode("file-uri-error");
		ErrorReports.showError(context, ResourceUtils.getString(context, 43) + " : file://...", error, false);
		EventReporter.trackEvent(context, "block-file-uri", true);
	}
}
