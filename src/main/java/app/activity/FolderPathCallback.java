/*
 * Applies a folder picked for frame export: it stores the folder in the shared slot, shows its
 * display form, and toggles the overwrite box when the checker is unsupported.
 */
package app.activity;

import android.view.View;

class FolderPathCallback implements FileChooser.PathCallback {
	final FolderPickListener self;

	FolderPathCallback(FolderPickListener s) {
		self = s;
	}

	@Override
	public void onPathSelected(String path) {
		self.dirs[0] = path;
		self.button.setText(StorageHelper.getDisplayPath(self.context, path));
		if (!StorageFileChecker.SUPPORTED) {
			self.box.setVisibility(StorageHelper.isDirectPath(self.dirs[0]) ? View.VISIBLE : View.GONE);
		}
	}
}
