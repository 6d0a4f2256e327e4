/*
 * Puts a new image into a bitmap object while the editor view's drawing is switched off, either by
 * reloading the object's image or by setting it from the given URI, both with the given time. A
 * failure is logged and shown as an error. The refresh is posted to the view in either case, so
 * ImageRefreshTask always turns drawing back on.
 */
package app.activity;

import android.content.Context;
import android.net.Uri;

import lib.exception.LException;
import lib.widget.ErrorReports;
import logging.Logger;
import app.shape.GraphicBitmapObject;

class ImageLoadTask implements Runnable {
    final Context context;
    final ImageEditorView imageEditorView;
    final boolean reload;
    final GraphicBitmapObject bitmapObject;
    final long time;
    final Uri uri;
    final ObjectToolPanel outerRef;

    ImageLoadTask(ObjectToolPanel undoFeature, ImageEditorView imageEditorView, boolean z, GraphicBitmapObject graphicBitmapObject, long j, Uri uri, Context context) {
        this.outerRef = undoFeature;
        this.imageEditorView = imageEditorView;
        this.reload = z;
        this.bitmapObject = graphicBitmapObject;
        this.time = j;
        this.uri = uri;
        this.context = context;
    }

    @Override // java.lang.Runnable
    public void run() {
        this.imageEditorView.setOnDrawEnabled(false);
        try {
            if (this.reload) {
                this.bitmapObject.reloadImage(this.time);
            } else {
                this.bitmapObject.setImage(this.uri, this.time);
            }
        } catch (LException e) {
            Logger.error(e);
            ErrorReports.showError(this.context, 45, e, true);
        }
        this.imageEditorView.post(new ImageRefreshTask(this));
    }
}
