/*
 * Completion callback for the non-local pick: ignores the loaded flag and adds the stored URI
 * through addImageFromUri, reading time[0] when loading completes.
 */
package app.activity;

import android.net.Uri;

import app.storage.ImageLoader;

class ResultUriCallback implements ImageLoader.ImageLoadCallback {
    final ActivityResultHandler outer;
    final Uri uri;

    ResultUriCallback(ActivityResultHandler activityResultHandler, Uri uri) {
        this.outer = activityResultHandler;
        this.uri = uri;
    }

    @Override // app.storage.ImageLoader.ImageLoadCallback
    public void onLoaded(boolean z) {
        this.outer.outer.addImageFromUri(this.outer.bitmapObject, this.outer.view, this.uri, this.outer.time[0], false);
    }
}
