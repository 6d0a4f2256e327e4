/*
 * Draws one vertical bar in the divider colour along the left padding edge. It measures itself
 * just wide enough for that bar unless the parent fixes the width.
 */
package lib.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * Vertical rule at the start of the content area, optionally shortened symmetrically by the
 * inset ratio: the upright counterpart of DividerView.
 */
public class VerticalDividerView extends DividerView {
    private final Paint paint = new Paint();

    public VerticalDividerView(Context context) {
        super(context);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int width = getWidth() - left - getPaddingRight();
        int height = getHeight() - top - getPaddingBottom();
        if (width <= 0 || height <= 0) {
            return;
        }
        // Half the shortened length comes off each end: with a content height of 100 and an inset
        // ratio of 0.2, inset is 10 and the bar runs from top + 10 to top + 90.
        float inset = height * getDividerInsetRatio() * 0.5f;
        paint.setColor(getDividerColor());
        canvas.drawRect(left, top + inset, left + Math.min(width, getDividerThickness()), top + height - inset, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only an EXACTLY width is taken as given; AT_MOST and UNSPECIFIED both get padding plus
        // thickness, even past an AT_MOST limit.
        int width = View.MeasureSpec.getMode(widthMeasureSpec) == View.MeasureSpec.EXACTLY ? View.MeasureSpec.getSize(widthMeasureSpec)
                : getPaddingLeft() + getDividerThickness() + getPaddingRight();
        setMeasuredDimension(width, ViewUtils.resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }
}
