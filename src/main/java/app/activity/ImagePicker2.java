package app.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import app.core.CoreActivity;
import app.filebrowser.FileChooserView;
import app.filename.DialogHelper;
import logging.Logger;

/*
 * Picks a single document: on API 29+ through the system document picker, below that through
 * FileChooserView, which can fall back to the system document picker.
 */
public class ImagePicker2 {

	/**
	 * Invoked on a successful pick; exceptions it throws are logged and do not propagate.
	 */
	public interface UriCallback {
		// Receives the picked document.
		void onUriPicked(Uri uri);
	}

	private final CoreActivity host;
	private final int requestCode;
	private final String mimeType;
	private final String preferredPath;
	private final UriCallback callback;

	public ImagePicker2(CoreActivity host, int requestCode, String mimeType, String preferredPath, UriCallback callback) {
		this.host = host;
		this.requestCode = requestCode;
		this.mimeType = mimeType;
		this.preferredPath = preferredPath;
		this.callback = callback;
	}

	// Shows a prompt, then launches the document picker through the host activity.
	private void launchPicker() {
		// An empty preferred path is treated as no initial location.
		String initialPath = (preferredPath != null && !preferredPath.isEmpty()) ? preferredPath : null;
		StorageHelper.showOpenDocumentHelp(host, new DialogHelper.Callback() {
			@Override
			public void onConfirm() {
				Intent docIntent = StorageHelper.openDocumentIntent(initialPath, mimeType);
				// Only the request code stored here is accepted back in handleResult.
				host.startActivitySafely(docIntent, requestCode, 20);
			}
			@Override
			public void onCancel() {}
		});
	}

	// Forward from the host activity's onActivityResult().
	public final void handleResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results, other request codes and null intents are ignored silently.
		if (requestCode == this.requestCode && resultCode == Activity.RESULT_OK && data != null) {
			String initialPath = (preferredPath != null && !preferredPath.isEmpty()) ? preferredPath : null;
			// A null URI from this step means nothing is delivered to the callback.
			Uri uri = StorageHelper.rememberPickedDocument(initialPath, data);
			if (uri != null) {
				try {
					callback.onUriPicked(uri);
				} catch (Exception e) {
					Logger.error(e);
				}
			}
		}
	}

	/**
	 * preferredPath is used only on the pre-API-29 path; launchPicker uses the path given to the
	 * constructor.
	 */
	public void pickFile(String preferredPath, String realMimeType) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			launchPicker();
		} else {
			FileChooserView fileChooserView = new FileChooserView(host);
			// The picker falls back to the system document picker through onCancel.
			fileChooserView.show(preferredPath, realMimeType, AppSettings.isSafEnabled(), new FileChooserView.OnFileSelectedListener() {
				@Override
				public void onFileSelected(Uri uri) {
					try {
						callback.onUriPicked(uri);
					} catch (Exception e) {
						Logger.error(e);
					}
				}
				@Override
				public void onCancel() {
					launchPicker();
				}
			});
		}
	}

}
