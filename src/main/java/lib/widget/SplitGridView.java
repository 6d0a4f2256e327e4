package lib.widget;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lays its views out row by row in equal-width cells, in one of two row counts: rows for
 * arrangeViews(true), split for arrangeViews(false). Each row holds ceil(count / rowCount) cells,
 * so 9 views in 2 rows give rows of 5 and 4.
 */
public class SplitGridView extends LinearLayout {
    private final ArrayList<View> views = new ArrayList<>();
    private final int rows;
    private final int split;
    private boolean useRows = true;

    public SplitGridView(Context context, View[] views, int rows, int split) {
        this(context, Arrays.asList(views), rows, split);
    }

    public SplitGridView(Context context, List<View> views, int rows, int split) {
        super(context);
        setOrientation(VERTICAL);
        // Counts below 1 become 1, so the column computation never divides by zero.
        this.rows = Math.max(rows, 1);
        this.split = Math.max(split, 1);
        setViews(views);
    }

    public List<View> getViews() {
        // This is the live internal list. Edits to it take effect only after the next
        // arrangeViews.
        return views;
    }

    public void setViews(View[] views) {
        setViews(Arrays.asList(views));
    }

    public void setViews(List<View> views) {
        this.views.clear();
        // The views are copied, so later changes to the caller's list or array do not affect the
        // layout.
        this.views.addAll(views);
        arrangeViews(useRows);
    }

    public void arrangeViews(boolean useRows) {
        this.useRows = useRows;
        removeAllViews();
        int rowCount = useRows ? rows : split;
        // Ceiling division: 9 views in 2 rows give 5 columns. With no views this is 0, but the
        // loop never runs and row stays null, so the modulo below is never reached.
        int columns = (views.size() + rowCount - 1) / rowCount;
        LinearLayout row = null;
        for (int i = 0; i < views.size(); i++) {
            if (i % columns == 0) {
                row = new LinearLayout(getContext());
                row.setOrientation(HORIZONTAL);
                addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            // removeAllViews only detached the old rows. Each cell is still a child of one of them
            // and must be taken out before it is added again.
            row.addView(ViewUtils.removeFromParent(views.get(i)), new LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f));
        }
        // A short last row keeps the cell width of the others.
        if (row != null && views.size() % columns != 0) {
            // For 9 views in 2 rows, each of the last row's 4 cells gets 1/5 of the width.
            row.setWeightSum(columns);
        }
    }
}
