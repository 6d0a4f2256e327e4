/*
 * Applies a folder picked from the output-path button: stores it in the shared settings and
 * relabels the button. Without StorageFileChecker support, it also shows the overwrite box only
 * for direct paths.
 */
package app.activity;

import android.view.View;

class OutputPathCallback implements FileChooser.PathCallback {
    private final OutputPathClickListener listener;

    OutputPathCallback(OutputPathClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onPathSelected(String path) {
        listener.settings.directory = path;
        listener.button.setText(StorageHelper.getDisplayPath(listener.activity, path));
        if(!StorageFileChecker.SUPPORTED) {
            listener.checkBox.setVisibility(StorageHelper.isDirectPath(
                listener.settings.directory) ? View.VISIBLE : View.GONE);
        }
    }
}
