package lib.widget;

import android.content.Context;

/**
 * The items of a ChoiceListAdapter, kept in the caller's array, which reordering changes in
 * place. Items before getMovableStart() stay where they are.
 */
public abstract class ArrayDataSource {
    private final Object[] items;

    public ArrayDataSource(Object[] items) {
        this.items = items;
    }

    public abstract String formatItem(Context context, Object item);

    public int getMovableStart() {
        return 0;
    }

    public int size() {
        return items.length;
    }

    public Object get(int index) {
        return items[index];
    }

    /**
     * Moves one item and shifts the ones between; for example moving 1 to 3 turns [a,b,c,d] into
     * [a,c,d,b].
     */
    public void move(int from, int to) {
        // from and to must lie within the array; equal values leave it unchanged.
        Object item = items[from];
        if (from < to) {
            // Moving forward shifts the items after from back by one; moving back shifts the range
            // from to onward forward by one.
            System.arraycopy(items, from + 1, items, from, to - from);
        } else {
            System.arraycopy(items, to, items, to + 1, from - to);
        }
        items[to] = item;
    }
}
