/*
 * Completion callback for a multi-image load: ignores the loaded flag and passes the whole URI
 * list, with the handler's dialog, object, alignment and current index[0] and time[0], to
 * addImagesFromUris.
 */
package app.activity;

import java.util.ArrayList;

import app.storage.ImageLoader;

class ResultMultiCallback implements ImageLoader.ImageLoadCallback {
    final ArrayList arrayList;
    final ActivityResultHandler outer;

    ResultMultiCallback(ActivityResultHandler activityResultHandler, ArrayList arrayList) {
        this.outer = activityResultHandler;
        this.arrayList = arrayList;
    }

    @Override // app.storage.ImageLoader.ImageLoadCallback
    public void onLoaded(boolean z) {
        this.outer.outer.addImagesFromUris(this.outer.dialog, this.outer.bitmapObject, this.outer.alignment, this.outer.index[0], this.arrayList, this.outer.time[0]);
    }
}
