/*
 * Receives the directory chosen from the batch dialog's path button. It stores it in the shared
 * one-element array and shows its display path on the button.
 */
package app.activity;

import android.view.View;

import androidx.annotation.NonNull;

class DirectoryPickCallback implements FileChooser.PathCallback {

	@NonNull final DirectoryPickListener listener;

	DirectoryPickCallback(@NonNull DirectoryPickListener listener) {
		this.listener = listener;
	}

	@Override
	public void onPathSelected(String path) {
		listener.directories[0] = path;
		listener.button.setText(
			StorageHelper.getDisplayPath(listener.context, path));
		
		// The overwrite box is only offered for direct paths when the checker is unsupported, the
		// same rule showBatchDialog applies when the dialog opens.
		if (!StorageFileChecker.SUPPORTED) {
			listener.checkBox.setVisibility(
				!StorageHelper.isDirectPath(listener.directories[0])
					? View.GONE : View.VISIBLE
			);
		}
	}

}
