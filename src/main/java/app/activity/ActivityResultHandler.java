/*
 * Handles the result of an image-picking activity for an object tool panel: it reads the picked
 * URIs, stops when FileUriGuard rejects them, and asks ImageLoader to load them, after which a
 * callback hands them to the panel. In local mode several URIs may come back; one goes through
 * ResultSingleCallback and more through ResultMultiCallback. In non-local mode only one URI is
 * read and ResultUriCallback is used.
 */
package app.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;

import lib.widget.AlertDialogController;
import app.shape.Alignment;
import app.shape.GraphicBitmapObject;
import app.storage.ImageLoader;

class ActivityResultHandler implements AlertDialogController.OnResultListener {
    final GraphicBitmapObject bitmapObject;
    final AlertDialogController dialog;
    final ImageEditorView view;
    /**
     * One-element holder; the callbacks read time[0] when loading completes, so they see the value
     * current then, not at construction.
     */
    final long[] time;
    final Context context;
    /**
     * Selects multi-URI handling in onResult; when false only a single picked URI is read.
     */
    final boolean local;
    /**
     * One-element holder read as index[0] by ResultMultiCallback when loading completes.
     */
    final int[] index;
    final Alignment alignment;
    final ObjectToolPanel outer;

    ActivityResultHandler(ObjectToolPanel undoFeature, boolean z, Context baseContext, GraphicBitmapObject graphicBitmapObject, ImageEditorView imageEditorView, long[] jArr, AlertDialogController alertDialogController, Alignment alignment, int[] iArr) {
        this.outer = undoFeature;
        this.local = z;
        this.context = baseContext;
        this.bitmapObject = graphicBitmapObject;
        this.view = imageEditorView;
        this.time = jArr;
        this.dialog = alertDialogController;
        this.alignment = alignment;
        this.index = iArr;
    }

    @Override // lib.widget.AlertDialogController.OnResultListener
    public void onResult(int i, int i2, Intent intent) {
        if (this.local) {
            ArrayList<Uri> pickedUris = ImagePicker.getPickedUris(2020, i, i2, intent);
            // A null or empty list ends here without loading anything.
            if (pickedUris == null || pickedUris.size() <= 0) {
                return;
            }
            if (pickedUris.size() == 1) {
                if (FileUriGuard.rejectFileUri(this.context, pickedUris.get(0))) {
                    return;
                }
                ImageLoader.load(this.context, 0, pickedUris.get(0), false, true, new ResultSingleCallback(this, pickedUris));
                return;
            }
            // With several URIs the guard checks the list as a whole; if it rejects, none of them
            // are loaded.
            if (FileUriGuard.rejectFileUris(this.context, pickedUris)) {
                return;
            }
            ImageLoader.load(this.context, 0, pickedUris, false, true, new ResultMultiCallback(this, pickedUris));
            return;
        }
        Uri pickedUri = ImagePicker.getPickedUri(2020, i, i2, intent);
        if (FileUriGuard.rejectFileUri(this.context, pickedUri)) {
            return;
        }
        ImageLoader.load(this.context, 0, pickedUri, false, true, new ResultUriCallback(this, pickedUri));
    }
}
