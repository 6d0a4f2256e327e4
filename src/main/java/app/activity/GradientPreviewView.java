/*
 * Renders a preview of a gradient masked by a shape, optionally with a border around the shape,
 * over a pattern background. Setters store the shape, gradient, alpha, border size, invert and fit
 * flags and request a redraw, and onDraw reads them all on each frame. Drawing first paints the
 * shape and its border in white as a mask. It then fills the clipped area with the gradient shader
 * under SRC_IN, or under SRC_OUT when inverted, so the gradient appears only inside or only
 * outside that mask.
 */
package app.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

import app.curve.ValueLabel;
import app.shape.PaintCompat;
import app.shape.ShapeGradient;
import app.shape.ShapeInfo;
import lib.widget.ViewUtils;
import ui.drawable.PatternDrawable;

class GradientPreviewView extends View {
    private ShapeInfo shape;
    /**
     * Border thickness as a percentage of the shape's radius: 50 with radius 40 gives a 20-unit
     * stroke.
     */
    private int borderPercent = 0;
    /**
     * Alpha from 0 to 255 applied to the gradient fill and passed to the label.
     */
    private int alpha = 255;

    /**
     * Owned by the view. setGradient copies into it and getGradient returns it directly.
     */
    private final ShapeGradient gradient = new ShapeGradient(-1, -1);
    private boolean fitToView = false;
    private boolean invert = false;
    private final Paint paint;
    private final Drawable backgroundDrawable;
    private final ValueLabel background;

    private final PorterDuffXfermode srcInMode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
    private final PorterDuffXfermode srcOutMode = new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT);

    public GradientPreviewView(Context context) {
        super(context);
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setDither(false);
        p.setFilterBitmap(true);
        p.setStrokeJoin(Paint.Join.ROUND);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setColor(-1);
        p.setStrokeWidth(0.0f);
        paint = p;
        // Drawn last with DST_OVER, so the pattern lands only behind what has already been drawn.
        backgroundDrawable = PatternDrawable.createWithXfermode(context, 1, new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
        background = new ValueLabel(context);
        setBackgroundColor(-16777216);
    }

    public ShapeGradient getGradient() { return this.gradient; }
    public boolean isInvert() { return this.invert; }
    public boolean isFitToView() { return this.fitToView; }
    public int getGradientAlpha() { return this.alpha; }
    public int getBorderPercent() { return this.borderPercent; }

    public void setGradient(ShapeGradient shapeGradient) {
        this.gradient.copyFrom(shapeGradient);
        postInvalidate();
    }

    public void setInvert(boolean z) {
        this.invert = z;
        postInvalidate();
    }

    public void setFitToView(boolean z) {
        this.fitToView = z;
        postInvalidate();
    }

    public void setShape(ShapeInfo shapeInfo) {
        this.shape = shapeInfo;
        PaintCompat.setCap(this.paint, shapeInfo != null && shapeInfo.filled);
        postInvalidate();
    }

    public void setGradientAlpha(int i) {
        this.alpha = i;
        postInvalidate();
    }

    public void setBorderPercent(int i) {
        this.borderPercent = i;
        postInvalidate();
    }

    @Override // android.view.View
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        ViewUtils.setSoftwareLayerIfAccelerated(this);
    }

    @Override // android.view.View
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Clears to transparent first so the DST_OVER pattern shows through every pixel left
        // undrawn.
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        // Without a shape, only the label and pattern background are drawn.
        if (this.shape == null) {
            this.background.drawLabel(canvas, (float) getWidth(), (float) getHeight(), this.alpha);
            this.backgroundDrawable.setBounds(0, 0, getWidth(), getHeight());
            this.backgroundDrawable.draw(canvas);
            return;
        }
        float viewWidth = (float) getWidth();
        float viewHeight = (float) getHeight();
        float shapeWidth = this.shape.bounds.width();
        float shapeHeight = this.shape.bounds.height();
        // The stroke is centred on the path, so half of it (borderOffset) extends outside the
        // shape bounds on each side, and the drawn box grows by the full thickness.
        float borderThickness = (this.shape.radius * ((float) this.borderPercent)) / 100.0f;
        float totalWidth = shapeWidth + borderThickness;
        float totalHeight = shapeHeight + borderThickness;
        float borderOffset = borderThickness / 2.0f;
        float scaleX;
        float scaleY;
        if (this.fitToView) {
            // Scale to fit within view bounds
            scaleX = Math.min(viewWidth / totalWidth, viewHeight / totalHeight);
            scaleY = scaleX;
        } else {
            // Scale shape to fit, then non-uniformly scale for bounding box
            float shapeScale = Math.min(viewWidth / shapeWidth, viewHeight / shapeHeight);
            scaleX = shapeWidth * shapeScale / totalWidth;
            scaleY = shapeScale * shapeHeight / totalHeight;
        }
        // Centres the scaled box in the view.
        float translateX = (viewWidth - (totalWidth * scaleX)) / 2.0f;
        float translateY = (viewHeight - (totalHeight * scaleY)) / 2.0f;

        canvas.save();
        canvas.translate(translateX, translateY);
        canvas.scale(scaleX, scaleY);
        // Limits the later drawPaint to the border-inclusive box.
        canvas.clipRect(0.0f, 0.0f, totalWidth, totalHeight);
        RectF shapeBounds = this.shape.bounds;
        // Moves the shape's top-left corner to (borderOffset, borderOffset) so the outer half of
        // the border stays inside the clip.
        canvas.translate(borderOffset - shapeBounds.left, borderOffset - shapeBounds.top);
        // The mask is white. setColor also resets alpha to 255 before the gradient alpha is
        // applied below.
        this.paint.setColor(-1);
        this.paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(this.shape.path, this.paint);
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeWidth(borderThickness);
        canvas.drawPath(this.shape.path, this.paint);
        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setAlpha(this.alpha);
        Paint p = this.paint;
        p.setShader(this.gradient.getShader(shapeBounds.left, shapeBounds.top, shapeBounds.width(), shapeBounds.height(), this.gradient.getAngle()));
        // SRC_IN keeps the gradient only where the mask was drawn. SRC_OUT keeps it only outside
        // the mask, within the clip.
        this.paint.setXfermode(this.invert ? this.srcOutMode : this.srcInMode);
        canvas.drawPaint(this.paint);
        // Resets the shared paint so the next frame's mask is drawn without a shader, xfermode or
        // reduced alpha.
        this.paint.setXfermode(null);
        this.paint.setShader(null);
        this.paint.setAlpha(255);
        canvas.restore();
        this.background.drawLabel(canvas, viewWidth, viewHeight, this.alpha);
        this.backgroundDrawable.setBounds(0, 0, (int) viewWidth, (int) viewHeight);
        this.backgroundDrawable.draw(canvas);
    }
}
