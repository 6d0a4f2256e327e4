/*
 * Runs the settings export for one URI and stores the message, or null on failure, in slot 0 of
 * the array shared with ExportDoneListener.
 */
package app.activity;

import android.net.Uri;

class ExportTask implements Runnable {
    final ExportCallback callback;
    final String[] results;
    final Uri uri;

    ExportTask(ExportCallback callback, String[] results, Uri uri) {
        this.callback = callback;
        this.results = results;
        this.uri = uri;
    }

    @Override
    public void run() {
        this.results[0] = this.callback.activity.exportConfig(this.uri);
    }
}
