/*
 * A GridLayoutManager that picks its span count from a target column width. Along the
 * scrolling-perpendicular axis, the available size minus padding is divided by that width. Spans
 * are recomputed in onLayoutChildren only when the column width was reset or that size changed
 * since the previous pass.
 */
package lib.widget;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.stringkeys.ResourceUtils;

public class LAutoFitGridLayoutManager extends GridLayoutManager {

    private int columnWidth;
    private int lastWidth, lastHeight;
    /**
     * Starts as true so that the first layout with a nonzero size computes the span count.
     */
    private boolean needsRecalc = true;

    public LAutoFitGridLayoutManager(Context context, int columnWidth) {
        // Begins with one span until the first layout pass replaces it.
        super(context, 1);
        setColumnWidth(resolveColumnWidth(context, columnWidth));
    }

    private int resolveColumnWidth(Context context, int columnWidth) {
        // Zero or a negative width falls back to 100dp.
        if (columnWidth <= 0) {
            columnWidth = ResourceUtils.dpToPx(context, 100);
        }
        return columnWidth;
    }

    // Recomputes the span count whenever the size along the layout direction changes.
    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int width = getWidth();
        int height = getHeight();
        if (getOrientation() == VERTICAL) {
            if (columnWidth > 0 && width > 0 && height > 0 && (needsRecalc || width != lastWidth)) {
                // For example, a 1080px width with 40px of total padding and a 300px column gives
                // 1040 / 300 = 3 spans. A width narrower than one column still yields 1 span.
                int spanCount = Math.max(1, (width - getPaddingLeft() - getPaddingRight()) / columnWidth);
                setSpanCount(spanCount);
                needsRecalc = false;
            }
        } else {
            if (columnWidth > 0 && width > 0 && height > 0 && (needsRecalc || height != lastHeight)) {
                int spanCount = Math.max(1, (height - getPaddingTop() - getPaddingBottom()) / columnWidth);
                setSpanCount(spanCount);
                needsRecalc = false;
            }
        }
        // The sizes are recorded on every pass, even when nothing was recomputed, so the next pass
        // compares against the latest size.
        lastWidth = width;
        lastHeight = height;
        super.onLayoutChildren(recycler, state);
    }

    public void setColumnWidth(int columnWidth) {
        // Non-positive and unchanged widths are ignored. A new width only marks the spans for
        // recalculation, which happens on the next onLayoutChildren call.
        if (columnWidth > 0 && columnWidth != this.columnWidth) {
            this.columnWidth = columnWidth;
            needsRecalc = true;
        }
    }
}
