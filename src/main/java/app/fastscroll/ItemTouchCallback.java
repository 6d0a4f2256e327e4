package app.fastscroll;

/**
 * Receives move, swipe and clear events from ItemTouchHelperCallback as adapter positions.
 */
public interface ItemTouchCallback {
    /**
     * Called when a dragged item should move to the position of another item.
     *
     * @param fromPosition The start position of the moved item.
     * @param toPosition   The resolved position of the moved item.
     * @return True if the item was moved to the new adapter position.
     */
    boolean onItemMove(int fromPosition, int toPosition);

    /**
     * Called when an item has been dismissed by a swipe.
     *
     * @param position The position of the item dismissed.
     */
    void onItemSwiped(int position);

    /**
     * Called when the interaction with an item is over.
     *
     * @param toPosition The position of the item.
     */
    void onItemClear(int toPosition);
}
