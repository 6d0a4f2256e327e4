/*
 * Places visible children in a fixed number of equal-width columns, filling each row before
 * starting the next, mirrored in right-to-left layouts. onMeasure and onLayout walk the children
 * in the same order and both take the column width from getColumnWidth, so a child's cell depends
 * only on how many visible children come before it.
 */
package lib.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Places its children row by row in equal-width columns, with spacings between columns and between
 * rows; each row is as high as its tallest child.
 */
public class ColumnGridLayout extends ViewGroup {
    private int columnCount = 1;
    private int spacing;
    private int rowSpacing;

    public ColumnGridLayout(Context context) {
        super(context);
    }

    public void setColumnCount(int columnCount) {
        // Clamped to at least 1 so getColumnWidth never divides by zero; a zero or negative count
        // acts as a single column.
        this.columnCount = Math.max(columnCount, 1);
        requestLayout();
    }

    public void setSpacing(int spacing, int rowSpacing) {
        this.spacing = spacing;
        this.rowSpacing = rowSpacing;
        requestLayout();
    }

    private int getColumnWidth(int width) {
        // The width left after padding and the columnCount - 1 gaps is split evenly and rounded
        // down, never below 0: 500 wide, 10 padding on each side, spacing 8 and 3 columns give
        // (500 - 20 - 16) / 3 = 154.
        return Math.max((width - getPaddingLeft() - getPaddingRight() - spacing * (columnCount - 1)) / columnCount, 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int childWidthSpec = MeasureSpec.makeMeasureSpec(getColumnWidth(width), MeasureSpec.EXACTLY);
        int height = getPaddingTop() + getPaddingBottom();
        int rowHeight = 0;
        int column = 0;
        int rows = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            child.measure(childWidthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
            if (++column == columnCount) {
                height += rowHeight;
                rows++;
                rowHeight = 0;
                column = 0;
            }
        }
        // A partly filled last row still counts, so 5 children in 2 columns make 3 rows and 2 row
        // gaps.
        if (column > 0) {
            height += rowHeight;
            rows++;
        }
        height += rowSpacing * Math.max(rows - 1, 0);
        setMeasuredDimension(width, ViewUtils.resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int columnWidth = getColumnWidth(r - l);
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int rowHeight = 0;
        int column = 0;
        boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // Mirrors across the full width: with width 500, left padding 10 and column width 154,
            // the first column's left edge is 500 - 10 - 154 = 336.
            int left = rtl ? (r - l) - x - columnWidth : x;
            child.layout(left, y, left + columnWidth, y + child.getMeasuredHeight());
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
            x += columnWidth + spacing;
            if (++column == columnCount) {
                x = getPaddingLeft();
                y += rowHeight + rowSpacing;
                rowHeight = 0;
                column = 0;
            }
        }
    }
}
