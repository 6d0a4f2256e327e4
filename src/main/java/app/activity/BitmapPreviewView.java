/*
 * Draws a bitmap inside the view, either scaled to fill a target size or centred at its natural
 * size, and can paint a text label in a red rounded box at the top-right corner over it. The
 * setters only store state. Only setBitmap schedules a redraw itself, so other settings take
 * effect on the next draw. One Paint is shared by the bitmap and label drawing, so onDraw sets its
 * colour again before each use.
 */
package app.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import lib.image.bitmap.BitmapUtils;
import app.stringkeys.ResourceUtils;

class BitmapPreviewView extends View {
    private final String label;
    private boolean showLabel = false;
    /**
     * Used only to size the label box padding; the paint's text size changes only through
     * setLabelSize, so until then the text keeps the paint's own default size.
     */
    private int labelSize = 8;
    private Bitmap bitmap;
    private final Paint paint;
    private boolean stretch;
    private final Rect textBounds = new Rect();
    private int targetWidth = 0;
    private int targetHeight = 0;

    public BitmapPreviewView(Context context) {
        super(context);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(false);
        paint.setFilterBitmap(true);
        paint.setStyle(Paint.Style.FILL);
        label = ResourceUtils.getString(context, 69);
    }

    /**
     * A value of zero or less makes onDraw fall back to the view's current width or height.
     */
    public void setTargetSize(int targetW, int targetH) {
        targetWidth = targetW;
        targetHeight = targetH;
    }

    public void setStretch(boolean stretch) {
        this.stretch = stretch;
    }

    /**
     * postInvalidate can be called off the UI thread and queues a redraw.
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        postInvalidate();
    }

    public void setShowLabel(boolean enabled) {
        showLabel = enabled;
    }

    public void setLabelSize(int size) {
        labelSize = size;
        paint.setTextSize(size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int svWidth = getWidth();
        int svHeight = getHeight();

        // Drawing a recycled bitmap throws, so a recycled or missing bitmap just leaves the area
        // empty while the label can still be drawn.
        if (bitmap != null && !bitmap.isRecycled()) {
            canvas.save();
            canvas.clipRect(0, 0, svWidth, svHeight);
            canvas.translate(0, 0);

            int targetW = targetWidth > 0 ? targetWidth : svWidth;
            int targetH = targetHeight > 0 ? targetHeight : svHeight;
            float scaleX;
            float scaleY;
            float tx;
            float ty;
            // Example: target 200x100 and bitmap 50x50 give scaleX 4 and scaleY 2, drawn from the
            // origin with non-uniform stretching.
            if (stretch) {
                scaleX = (float) targetW / bitmap.getWidth();
                scaleY = (float) targetH / bitmap.getHeight();
                tx = 0;
                ty = 0;
            } else {
                scaleX = 1;
                scaleY = 1;
                // Example: target width 200 and bitmap width 50 give tx 75. The subtraction and
                // halving are integer, so an odd difference drops the half pixel. A bitmap larger
                // than the target gets a negative offset and is cropped by the clip above.
                tx = (targetW - bitmap.getWidth()) / 2;
                ty = (targetH - bitmap.getHeight()) / 2;
            }
            canvas.scale(scaleX, scaleY, 0, 0);
            // The label code below leaves the shared paint red, so the colour is reset to opaque
            // white before each bitmap draw.
            paint.setColor(0xffffffff);
            BitmapUtils.drawBitmapAntiAlias(canvas, bitmap, tx, ty, paint, false);
            canvas.restore();
        }

        if (showLabel) {
            paint.setColor(0xffff0000);
            paint.getTextBounds(label, 0, label.length(), textBounds);
            float boxPadding = labelSize * 0.5f;
            // The box hugs the right edge. Example: view width 300, text width 40, labelSize 8
            // gives padding 4 and boxLeft 252.
            float boxLeft = svWidth - textBounds.width() - boxPadding - boxPadding;
            float boxRight = svWidth;
            float boxTop = 0;
            float boxBottom = boxTop + textBounds.height() + boxPadding + boxPadding;
            float boxCornerRadius = boxPadding * 0.5f;
            canvas.drawRoundRect(boxLeft, boxTop, boxRight, boxBottom, boxCornerRadius, boxCornerRadius, paint);
            // Text bounds are measured from the baseline origin, with top negative, so subtracting
            // left and top puts the glyphs' top-left exactly one padding inside the box.
            float textX = boxLeft + boxPadding - textBounds.left;
            float textY = boxTop + boxPadding - textBounds.top;
            paint.setColor(0xffffffff);
            canvas.drawText(label, textX, textY, paint);
        }
    }
}
