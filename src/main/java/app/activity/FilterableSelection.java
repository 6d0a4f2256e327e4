package app.activity;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import app.stringkeys.ResourceUtils;

/**
 * Keeps an ordered selection of items that can be reordered with a dialog
 * or from a saved order string.
 */
public class FilterableSelection {

    /**
     * An item in this FilterableSelection
     */
    public static class SelectableItem {
        private final String name;
        private final int index;
        private Button button;

        public SelectableItem(String name, int index) {
            this.name = name;
            this.index = index;
        }

        public Button getButton() {
            return button;
        }

        public String getName() {
            return name;
        }

        public int getIndex() {
            return index;
        }

        public void setButton(Button button) {
            this.button = button;
        }
    }

    /** Callback for selection changes. */
    public interface SelectionCallback {
        void onSelectionChanged();
    }

    private final SelectableItem[] allItems;
    private final SelectableItem[] selectedItems;
    private String lastQuery = null;

    public FilterableSelection(SelectableItem[] filters) {
        this.allItems = filters;
        // Starts out in the original order, so getSelectedNames returns "" until something is
        // reordered.
        selectedItems = new SelectableItem[filters.length];
        for (int i = 0; i < allItems.length; i++) {
            selectedItems[i] = allItems[i];
        }
    }

    /**
     * Returns a CSV of the current selected items.
     * @return
     *      an empty string if the order is the original one
     */
    public String getSelectedNames() {
        String csv = "";
        boolean differs = false;
        for (int i = 0; i < selectedItems.length; i++) {
            // Names are joined without escaping, so a name that contains a comma would make the
            // result ambiguous.
            csv += (i > 0 ? "," : "") + selectedItems[i].getName();
            // Compared by reference, so only a real change of position counts as a difference.
            if (selectedItems[i] != allItems[i]) {
                differs = true;
            }
        }
        return differs ? csv : "";
    }

    public SelectableItem[] getSelectedItems() {
        return selectedItems;
    }

    /**
     * Returns the buttons of the selected items in their current order.
     * @param add  an optional view to append
     */
    public View[] buildViews(View add) {
        View[] views = new View[selectedItems.length + ((add != null) ? 1 : 0)];

        for (int i = 0; i < selectedItems.length; i++) {
            views[i] = selectedItems[i].getButton();
        }
        if (add != null) {
            views[views.length - 1] = add;
        }
        return views;
    }

    /**
     * Displays an order dialog to change the order of the selected items
     * @param callback is invoked if changes are made
     */
    public void showSelectionDialog(Context context, final SelectionCallback callback) {
        // The dialog edits a copy, so cancelling leaves selectedItems as it was; only onConfirm
        // writes back.
        final int count = selectedItems.length;
        final SelectableItem[] working = new SelectableItem[count];

        for (int i = 0; i < count; i++) {
            working[i] = selectedItems[i];
        }

        OrderDialog.showOrderDialog(context, working, 0, new OrderDialog.OrderDialogListener() {

            @Override
            public void onReset() {
                // Reset changes only the working copy; the change takes effect only if the dialog
                // is then confirmed.
                for (int i = 0; i < count; i++) {
                    working[i] = allItems[i];
                }
            }

            @Override
            public void onConfirm() {
                boolean changed = false;

                for (int i = 0; i < count; i++) {
                    if (selectedItems[i] != working[i]) {
                        selectedItems[i] = working[i];
                        changed = true;
                    }
                }
                if (changed) {
                    // Any exception thrown by the callback is swallowed, so the new order is kept
                    // even if the callback fails.
                    try {
                        callback.onSelectionChanged();
                    }
                    catch (Exception e) {
                    
                    }
                }
            }

            @Override
            public String formatItem(Context context, Object item) {
                return formatItemName(context, (SelectableItem) item);
            }

            public String formatItemName(Context context, SelectableItem item) {
                // The item index is used as a string resource id for the label shown.
                return ResourceUtils.getString(context, item.getIndex());
            }

            @Override
            public void onDismiss() {
                ActionHelper.handleEvent(this);
            }
        });
    }

    /**
     * Reorders items based on a query filter string.
     *
     * @return true if any selected items changed due to the filtering, false if not
     */
    public boolean filterItems(String filter) {
        // A null filter is treated as "", so null and empty count as the same query.
        if (filter == null) {
            filter = "";
        }

        // Repeating the last query returns false early, without reordering.
        if (lastQuery != null && lastQuery.equals(filter)) {
            return false;
        }
        lastQuery = filter;

        SelectableItem[] filtered = new SelectableItem[allItems.length];

        // The ArgReorderer fills filtered from allItems according to the query and matches items
        // by name.
        new ArgReorderer() {
            @Override
            public String keyOf(Object obj) {
                return itemKey((SelectableItem) obj);
            }

            public String itemKey(SelectableItem item) {
                return item.getName();
            }
        }.reorder(lastQuery, allItems, filtered);

        boolean changed = false;
        for (int i = 0; i < selectedItems.length; i++) {
            SelectableItem oldItem = selectedItems[i];
            SelectableItem newItem = filtered[i];
            if (oldItem != newItem) {
                changed = true;
            }
            selectedItems[i] = newItem;
        }
        return changed;
    }
}
