/*
 * Builds a tabbed editing panel. Tabs, either text labels or action listeners, are added in order,
 * and each added view belongs to the most recent tab as its row, with a column code for grid
 * placement. build makes a horizontal tab bar that shows only the selected tab's views and pages
 * the tabs four at a time; it also appends that bar as a full-width row under a new empty tab.
 * createView puts every row view into a GridLayout, so it must run after build for the bar to be
 * included.
 */
package app.activity;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Space;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import app.resources3.DrawableIds;
import androidx.gridlayout.widget.GridLayout;
import lib.widget.ViewUtils;
import app.stringkeys.ResourceUtils;

import java.util.ArrayList;
import java.util.Iterator;

public class PagedChipBuilder {
    /**
     * Mixed list of CharSequence labels and View.OnClickListener actions; a tab's position is also
     * its row number.
     */
    private final ArrayList<Object> tabs = new ArrayList<>();
    private final ArrayList<RowItem> rowItems = new ArrayList<>();

    /**
     * The view joins the row of the last tab added; calling this before any tab exists throws.
     */
    public void addItem(int i, View view) {
        int size = this.tabs.size();
        if (size <= 0) {
            throw new RuntimeException("call addRow() first");
        }
        this.rowItems.add(new RowItem(size - 1, i, view));
    }

    public void addAction(View.OnClickListener onClickListener) {
        this.tabs.add(onClickListener);
    }

    public void addTab(CharSequence charSequence) {
        this.tabs.add(charSequence);
    }

    // Tabs are shown four per page; a trailing button cycles through the pages.
    public LinearLayout build(Context context) {
        int size = this.tabs.size();
        int size2 = this.rowItems.size();
        // iArr[0] is the current page and iArr[1] the selected tab, held in an array so the click
        // listeners can change them; tab 0 starts selected, so only row 0's views are visible.
        final int[] iArr = {0, 0};
        for (int i = 0; i < size2; i++) {
            RowItem rowItem = this.rowItems.get(i);
            rowItem.view.setVisibility(rowItem.row == iArr[1] ? 0 : 8);
        }
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(0);
        linearLayout.setGravity(16);
        // The bar gets its own row after all existing tabs. size was taken earlier, so this empty
        // tab gets no button, and size2 was too, so tab clicks never hide the bar.
        addTab("");
        addItem(-1, linearLayout);
        // Pages are the tab count divided by four, rounded up; e.g. 6 tabs give 2 pages and 8
        // slots, the last 2 filled with Space views so each page keeps four equal-width slots.
        int i2 = (size / 4) + (size % 4 != 0 ? 1 : 0);
        final int i3 = i2 * 4;
        final View[] viewArr = new View[i3];
        // Reads the tab index from the clicked button's tag, shows only that row's views and marks
        // that slot as selected.
        final View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                int intValue = ((Integer) view.getTag()).intValue();
                iArr[1] = intValue;
                for (int i4 = 0; i4 < size2; i4++) {
                    RowItem rowItem2 = (RowItem) PagedChipBuilder.this.rowItems.get(i4);
                    rowItem2.view.setVisibility(rowItem2.row == intValue ? 0 : 8);
                }
                for (int i5 = 0; i5 < viewArr.length; i5++) {
                    viewArr[i5].setSelected(i5 == intValue);
                }
            }
        };
        // Zero width with weight 1 makes every slot take an equal share of the bar.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
        for (int i4 = 0; i4 < size; i4++) {
            Object obj = this.tabs.get(i4);
            View.OnClickListener onClickListener2 = onClickListener;
            CharSequence charSequence = "?";
            if (obj instanceof CharSequence) {
                charSequence = (CharSequence) obj;
            } else if (obj instanceof View.OnClickListener) {
                charSequence = ResourceUtils.getString(context, 58);
                onClickListener2 = (View.OnClickListener) obj;
            }
            AppCompatButton createPlainButton = ViewUtils.createPlainButton(context);
            createPlainButton.setSingleLine(true);
            createPlainButton.setText(charSequence);
            createPlainButton.setTag(Integer.valueOf(i4));
            createPlainButton.setOnClickListener(onClickListener2);
            createPlainButton.setSelected(i4 == iArr[1]);
            linearLayout.addView(createPlainButton, layoutParams);
            viewArr[i4] = createPlainButton;
        }
        while (size < i3) {
            Space space = new Space(context);
            linearLayout.addView(space, layoutParams);
            viewArr[size] = space;
            size++;
        }
        // A single page needs no paging button; otherwise only the first four slots start visible.
        if (i2 > 1) {
            for (int i5 = 0; i5 < i3; i5++) {
                viewArr[i5].setVisibility(i5 < 4 ? 0 : 8);
            }
            AppCompatImageButton createImageButton = ViewUtils.createImageButton(context);
            createImageButton.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.ic_toolbar_next));
            linearLayout.addView(createImageButton, new LinearLayout.LayoutParams(-2, -1));
            createImageButton.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public void onClick(View view) {
                    // Advances to the next page, wrapping to 0 after the last, shows that page's
                    // four slots and selects its first tab through the shared listener; that slot
                    // is always a button because page*4 is below the tab count.
                    int[] iArr2 = iArr;
                    int i6 = iArr2[0] + 1;
                    iArr2[0] = i6;
                    if (i6 >= i2) {
                        iArr2[0] = 0;
                    }
                    int i7 = iArr2[0] * 4;
                    int i8 = i7 + 4;
                    for (int i9 = 0; i9 < viewArr.length; i9++) {
                        viewArr[i9].setVisibility((i9 < i7 || i9 >= i8) ? 8 : 0);
                    }
                    onClickListener.onClick(viewArr[i7]);
                }
            });
        }
        return linearLayout;
    }

    public GridLayout createView(Context context, boolean z) {
        // Top and side padding only; each row's bottom margin supplies the spacing below it.
        int padding = ResourceUtils.dpToPx(context, z ? 4 : 6);
        GridLayout gridLayout = new GridLayout(context);
        gridLayout.setPadding(padding, padding, padding, 0);
        Iterator<RowItem> it = this.rowItems.iterator();
        while (it.hasNext()) {
            RowItem next = it.next();
            gridLayout.addView(next.view, next.layoutParams(padding));
        }
        return gridLayout;
    }

    private static class RowItem {
        public final int row;
        public final int column;
        public final View view;

        public RowItem(int i, int i2, View view) {
            this.row = i;
            this.column = i2;
            this.view = view;
        }

        /**
         * Column 0 fills grid column 0; column 1 takes grid column 1 with weight 1 and zero width,
         * so it absorbs the spare width; any other code, such as the bar's -1, spans both columns.
         */
        private GridLayout.LayoutParams layoutParams(int i) {
            GridLayout.LayoutParams gridLayoutParams;
            int i2 = this.column;
            if (i2 == 0) {
                gridLayoutParams = new GridLayout.LayoutParams(GridLayout.spec(this.row, GridLayout.CENTER), GridLayout.spec(0, GridLayout.FILL));
            } else if (i2 == 1) {
                gridLayoutParams = new GridLayout.LayoutParams(GridLayout.spec(this.row, GridLayout.CENTER), GridLayout.spec(1, 1.0f));
                gridLayoutParams.width = 0;
            } else {
                gridLayoutParams = new GridLayout.LayoutParams(GridLayout.spec(this.row, GridLayout.CENTER), GridLayout.spec(0, 2, GridLayout.FILL));
            }
            gridLayoutParams.bottomMargin = i;
            return gridLayoutParams;
        }
    }
}
