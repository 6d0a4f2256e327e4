/*
 * Click handler that starts an image pick and routes the result through ImagePickCallback. It is
 * built either for an object tool panel, carrying the panel, dialog, target bitmap object,
 * alignment and shared index and time holders, or for an overlay together with the tapped button.
 * A non-null overlay selects the second mode, both here and in the callback.
 */
package app.activity;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import clipboard.ClipboardHelper;
import lib.widget.AlertDialogController;
import app.shape.Alignment;
import app.shape.GraphicBitmapObject;
import app.core.CoreActivity;

class ImagePickListener implements View.OnClickListener {
    /**
     * Null in overlay mode; every panel field below is unset there too.
     */
    final ObjectToolPanel outerRef;
    final Context outerContext;
    final boolean outerLocal;
    final AlertDialogController outerInstance;
    final GraphicBitmapObject bitmapObject;
    final Alignment alignment;
    final int[] index;
    final long[] time;
    final ImageEditorView editorView;
    final OverlayObject overlay;
    final Button button;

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
        this.overlay = null;
        this.button = null;
    }

    /**
     * For the GIF overlay: the chosen image is loaded into the overlay and relabels the button.
     */
    ImagePickListener(OverlayObject outer, Button button, Context context) {
        this.outerRef = null;
        this.outerContext = context;
        this.outerLocal = false;
        this.outerInstance = null;
        this.bitmapObject = null;
        this.alignment = null;
        this.index = null;
        this.time = null;
        this.editorView = null;
        this.overlay = outer;
        this.button = button;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        if (overlay != null) {
            // The overlay records the tapped button before the source menu opens.
            overlay.pendingButton = button;
            ImagePicker.showImageSourceMenu(CoreActivity.requireCoreActivity(outerContext), 3000, new ImagePickCallback(this),
                    button, false, true);
            return;
        }
        // Panel mode picks through ClipboardHelper with any image MIME type; the result arrives in
        // ImagePickCallback.onPicked.
        ClipboardHelper.pick(this.outerContext, "image/*", new ImagePickCallback(this));
    }
}
