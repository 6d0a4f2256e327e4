/*
 * Routes picked image URIs: to the overlay when the listener has one, to the panel's multi-image
 * add when several arrive in local mode, and otherwise adds only the first URI to the bitmap
 * object with the listener's current time[0].
 */
package app.activity;

import android.net.Uri;

import java.util.ArrayList;

import clipboard.ClipboardHelper;

class ImagePickCallback implements ClipboardHelper.PickResultListener {
    final ImagePickListener outer;

    ImagePickCallback(ImagePickListener imagePickListener) {
        this.outer = imagePickListener;
    }

    @Override // clipboard.ClipboardHelper.PickResultListener
    public void onPicked(ArrayList arrayList) {
        // The GIF overlay takes only the first item, loaded with selectable false, unlike
        // activity results.
        if (this.outer.overlay != null) {
            this.outer.overlay.setImageUri(this.outer.outerContext, (Uri) arrayList.get(0), false);
        } else if (arrayList.size() > 1 && this.outer.outerLocal) {
            this.outer.outerRef.addImagesFromUris(this.outer.outerInstance, this.outer.bitmapObject, this.outer.alignment, this.outer.index[0], arrayList, this.outer.time[0]);
        } else {
            this.outer.outerRef.addImageFromUri(this.outer.bitmapObject, this.outer.editorView, (Uri) arrayList.get(0), this.outer.time[0], false);
        }
    }
}
