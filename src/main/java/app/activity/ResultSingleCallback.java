/*
 * Completion callback for a single-image load: ignores the loaded flag and adds the list's first
 * URI to the handler's bitmap object, using the editor view and current time[0].
 */
package app.activity;

import android.net.Uri;

import java.util.ArrayList;

import app.storage.ImageLoader;

class ResultSingleCallback implements ImageLoader.ImageLoadCallback {
    final ArrayList arrayList;
    final ActivityResultHandler outer;

    ResultSingleCallback(ActivityResultHandler activityResultHandler, ArrayList arrayList) {
        this.outer = activityResultHandler;
        this.arrayList = arrayList;
    }

    @Override // app.storage.ImageLoader.ImageLoadCallback
    public void onLoaded(boolean z) {
        this.outer.outer.addImageFromUri(this.outer.bitmapObject, this.outer.view, (Uri) this.arrayList.get(0), this.outer.time[0], false);
    }
}
