/*
 * Finishes ImageLoadTask on the view's thread: it clears flips on both the object and the view,
 * copies the object's bitmap and alpha into the view, then re-enables the drawing that
 * ImageLoadTask disabled.
 */
package app.activity;

class ImageRefreshTask implements Runnable {
    final ImageLoadTask outer;

    ImageRefreshTask(ImageLoadTask imageLoadTask) {
        this.outer = imageLoadTask;
    }

    @Override // java.lang.Runnable
    public void run() {
        this.outer.bitmapObject.setFlipX(false);
        this.outer.bitmapObject.setFlipY(false);
        this.outer.imageEditorView.setFlipX(false);
        this.outer.imageEditorView.setFlipY(false);
        this.outer.imageEditorView.setBitmap(this.outer.bitmapObject.getBitmap());
        this.outer.imageEditorView.setBitmapAlpha(this.outer.bitmapObject.getAlpha());
        this.outer.imageEditorView.setOnDrawEnabled(true);
    }
}
