package app.activity;

import android.content.Context;
import android.view.View;

import clipboard.ClipboardHelper;
import lib.widget.AlertDialogController;
import app.shape.Alignment;
import app.shape.GraphicBitmapObject;

/**
 * Opens a content picker for images. The array fields are read when the result arrives, so they
 * give the index and time current at that moment, not the values when the listener was made.
 */
class ImagePickListener implements View.OnClickListener {
    final ObjectToolPanel outerRef;
    final Context outerContext;
    final boolean outerLocal;
    final AlertDialogController outerInstance;
    final GraphicBitmapObject bitmapObject;
    final Alignment alignment;
    final int[] index;
    final long[] time;
    final ImageEditorView editorView;

    ImagePickListener(ObjectToolPanel undoFeature, Context context, boolean z, AlertDialogController alertDialogController, GraphicBitmapObject graphicBitmapObject, Alignment alignment, int[] iArr, long[] jArr, ImageEditorView imageEditorView) {
        this.outerRef = undoFeature;
        this.outerContext = context;
        this.outerLocal = z;
        this.outerInstance = alertDialogController;
        this.bitmapObject = graphicBitmapObject;
        this.alignment = alignment;
        this.index = iArr;
        this.time = jArr;
        this.editorView = imageEditorView;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        ClipboardHelper.pick(this.outerContext, "image/*", new ImagePickCallback(this));
    }
}
