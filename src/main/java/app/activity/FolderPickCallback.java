/*
 * Copies the chosen folder path, trimmed, into the listener's one-element dirs array and relabels
 * its button with that path's display form.
 */
package app.activity;

class FolderPickCallback implements FileChooser.PathCallback {
    final FolderPickListener listener;

    FolderPickCallback(FolderPickListener listener) {
        this.listener = listener;
    }

    @Override

    public void onPathSelected(String path) {
        listener.dirs[0] = path.trim();
        listener.button.setText(StorageHelper.getDisplayPath(listener.context, listener.dirs[0]));
    }
}
