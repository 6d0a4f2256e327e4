/*
 * Runs the preset export for one URI and stores the summary, or null when writing fails, in slot 0
 * of the result array passed to its constructor.
 */
package app.activity;

import android.net.Uri;

class PresetExportTask implements Runnable {
    final PresetExportCallback callback;
    final String[] results;
    final Uri uri;

    PresetExportTask(PresetExportCallback callback, String[] results, Uri uri) {
        this.callback = callback;
        this.results = results;
        this.uri = uri;
    }

    @Override
    public void run() {
        this.results[0] = this.callback.activity.exportPresets(this.uri);
    }
}
