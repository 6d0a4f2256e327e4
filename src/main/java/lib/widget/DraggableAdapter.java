/*
 * Base adapter that wires row views to overridable hooks. bindListeners, given a holder, routes
 * clicks and long clicks to onItemClick and onItemLongClick with the holder's current binding
 * position, and routes a down touch on a drag handle to onItemTouchStart followed by an
 * ItemTouchHelper drag. The helper exists only after attachToRecyclerView, and drags start only
 * while drag is enabled. The move, swipe and clear hooks reach ItemTouchHelperCallback through
 * this adapter as its ItemTouchCallback.
 */
package lib.widget;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.fastscroll.ItemTouchCallback;
import app.fastscroll.ItemTouchHelperCallback;
import app.fastscroll.ItemTouchViewHolder;
import logging.Logger;

/**
 * RecyclerView adapter whose rows report clicks and long clicks by position, and can be reordered
 * by dragging a handle view once drag is enabled and the adapter is attached.
 */
public abstract class DraggableAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemTouchCallback {
    /**
     * Null until attachToRecyclerView; handle touches are ignored while it is null.
     */
    private ItemTouchHelper touchHelper;
    private boolean dragEnabled;

    public static class DraggableHolder extends RecyclerView.ViewHolder implements ItemTouchViewHolder {
        public DraggableHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void onItemSelected() {
        }

        @Override
        public void onItemClear() {
        }
    }

    public void attachToRecyclerView(RecyclerView recyclerView) {
        // Each call builds a new helper, which replaces any earlier one used to start drags.
        touchHelper = new ItemTouchHelper(new ItemTouchHelperCallback(this));
        touchHelper.attachToRecyclerView(recyclerView);
    }

    /** The adapter position of the row that holds view, or -1 when it is not in a list. */
    public static int getHolderPosition(View view) {
        // Climbs from view through its ancestors to the one whose parent is the RecyclerView, then
        // asks for that row's adapter position, which the list may itself report as NO_POSITION
        // (-1).
        for (View v = view; v.getParent() instanceof View; v = (View) v.getParent()) {
            if (v.getParent() instanceof RecyclerView) {
                return ((RecyclerView) v.getParent()).getChildAdapterPosition(v);
            }
        }
        return -1;
    }

    public boolean isDragEnabled() {
        return dragEnabled;
    }

    public void setDragEnabled(boolean dragEnabled) {
        this.dragEnabled = dragEnabled;
    }

    /**
     * Wires the row's click and long click to onItemClick/onItemLongClick, and a touch on the
     * handle, while drag is enabled, to a drag of the row. Returns the holder.
     */
    @SuppressLint("ClickableViewAccessibility")
    public DraggableHolder bindListeners(final DraggableHolder holder, boolean click, boolean longClick, View dragHandle) {
        if (click) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read at click time because the row may have moved since it
                    // was bound; NO_POSITION means it is not bound to an item, so the click is
                    // dropped.
                    int position = holder.getBindingAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        try {
                            onItemClick(position, holder);
                        } catch (Exception e) {
                            Logger.error(e);
                        }
                    }
                }
            });
        }
        if (longClick) {
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    int position = holder.getBindingAdapterPosition();
                    // Without a position the long click returns false, leaving the event
                    // unconsumed.
                    return position != RecyclerView.NO_POSITION && onItemLongClick(position, holder);
                }
            });
        }
        if (dragHandle != null) {
            dragHandle.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // Only the initial down starts a drag; returning false for other events leaves
                    // them to the handle's normal handling.
                    if (event.getActionMasked() != MotionEvent.ACTION_DOWN || !dragEnabled || touchHelper == null) {
                        return false;
                    }
                    // The hook runs before the drag starts and gets the position unchecked, so it
                    // may receive NO_POSITION.
                    onItemTouchStart(holder.getBindingAdapterPosition());
                    touchHelper.startDrag(holder);
                    return true;
                }
            });
        }
        return holder;
    }

    public void onItemClick(int position, DraggableHolder holder) {
    }

    public boolean onItemLongClick(int position, DraggableHolder holder) {
        return false;
    }

    public void onItemTouchStart(int position) {
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        return false;
    }

    @Override
    public void onItemSwiped(int position) {
    }

    @Override
    public void onItemClear(int toPosition) {
    }
}
