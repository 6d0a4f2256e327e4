/*
 * Stores a trimmed chosen path into the listener's shared array slot and relabels the listener's
 * button with that path's display form.
 */
package app.activity;

class ButtonPickCallback implements FileChooser.PathCallback {
    final ButtonPickListener listener;

    ButtonPickCallback(ButtonPickListener listener) {
        this.listener = listener;
    }

    @Override

    public void onPathSelected(String path) {
        listener.paths[0] = path.trim();
        listener.button.setText(StorageHelper.getDisplayPath(listener.context, listener.paths[0]));
    }
}
