/*
 * Draws a single horizontal bar of the configured thickness along the top edge of the padded
 * content area. The inset ratio shortens both ends of the bar equally. When the height is not
 * fixed exactly, the measured height is the vertical padding plus the thickness, which is why the
 * thickness and inset setters request a new layout and the color setter only redraws.
 */
package lib.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import app.resources3.ColorIds;
import app.stringkeys.ResourceUtils;

public class DividerView extends View {
    private int color;
    private float insetRatio;
    private final Paint paint;
    private final int padding;
    private int thickness;

    public DividerView(Context context) {
        super(context);
        this.thickness = ResourceUtils.dpToPx(context, 1);
        this.insetRatio = 0.0f;
        this.color = ResourceUtils.getColor(context, ColorIds.dividerColor);
        Paint paint = new Paint();
        this.paint = paint;
        paint.setAntiAlias(true);
        paint.setDither(false);
        paint.setFilterBitmap(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(this.color);
        this.padding = ResourceUtils.dpToPx(context, 16);
    }

    public int getDividerColor() {
        return this.color;
    }

    public float getDividerInsetRatio() {
        return this.insetRatio;
    }

    public int getDividerThickness() {
        return this.thickness;
    }

    @Override // android.view.View
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();
        int paddingTop = getPaddingTop();
        int paddingBottom = getPaddingBottom();
        int width = getWidth();
        int height = getHeight();
        // When the padding uses up all of the width or height, there is no content area and
        // nothing is drawn.
        if (paddingLeft + paddingRight >= width || paddingTop + paddingBottom >= height) {
            return;
        }
        int i = (width - paddingLeft) - paddingRight;
        int i2 = (height - paddingTop) - paddingBottom;
        float f = this.insetRatio;
        // Half of the inset is removed from each end. For a content width of 200 and a ratio of
        // 0.5, each side loses 50, leaving a bar 100 wide and centered.
        float f2 = f > 0.0f ? (i * f) * 0.5f : 0.0f;
        int i3 = this.thickness;
        // The bar's height is the smaller of the thickness and the content height. For example, a
        // 3px thickness in a 2px content area draws only 2px.
        canvas.drawRect(paddingLeft + f2, paddingTop, (width - paddingRight) - f2, paddingTop + (i2 > i3 ? i3 : i2), this.paint);
    }

    @Override // android.view.View
    protected void onMeasure(int i, int i2) {
        // 1073741824 is MeasureSpec.EXACTLY, so an exact height is kept as given. The 16dp value
        // is passed to ViewUtils.resolveSize as the desired width.
        setMeasuredDimension(ViewUtils.resolveSize(this.padding, i), View.MeasureSpec.getMode(i2) == 1073741824 ? View.MeasureSpec.getSize(i2) : getPaddingTop() + this.thickness + getPaddingBottom());
    }

    public void setDividerColor(int color) {
        if (this.color != color) {
            this.color = color;
            this.paint.setColor(color);
            invalidate();
        }
    }

    public void setDividerInsetRatio(float value) {
        // The value is clamped to the range 0 to 1, so 1.5 becomes 1 and -0.2 becomes 0. A layout
        // is requested only when the clamped value actually changes.
        float min = Math.min(Math.max(value, 0.0f), 1.0f);
        if (this.insetRatio != min) {
            this.insetRatio = min;
            requestLayout();
        }
    }

    /**
     * No range check is done here. A change triggers a new layout because onMeasure derives the
     * default height from the thickness.
     */
    public void setDividerThickness(int thickness) {
        if (this.thickness != thickness) {
            this.thickness = thickness;
            requestLayout();
        }
    }
}
