/*
 * Shows a list of shape icons in a grid where the item at a given index always starts a new row,
 * so the icons before it are set apart. The constructor builds a map from adapter position to list
 * index and fills the unused cells of the row before that index with -1. Binding and clicks both
 * read this map: padding cells are drawn blank and ignore taps, and a tap on a real cell passes
 * its list index, not its adapter position, to the listener.
 */
package app.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.recyclerview.widget.RecyclerView;

import app.shape.GraphicShape;
import app.stringkeys.ResourceUtils;
import lib.widget.DraggableAdapter;
import lib.widget.ViewUtils;
import logging.Logger;

import java.util.ArrayList;

public class IconPickerAdapter2 extends DraggableAdapter {
    public static class IconViewHolder extends DraggableHolder {
        public final ImageButton icon;
        public IconViewHolder(ImageButton view) {
            super(view);
            icon = view;
        }
    }

    public interface OnPickListener {
        void onPick(int arg);
    }

    private final int selectedIndex;
    private final ArrayList items;
    /**
     * Adapter position to list index, where -1 marks a padding cell. Example with spanCount 4,
     * emptyIndex 6 and 8 items: items 0 to 5 take positions 0 to 5, positions 6 and 7 get -1, and
     * items 6 and 7 go to positions 8 and 9.
     */
    private final SparseIntArray positions = new SparseIntArray();
    private final ColorStateList tint;

    public IconPickerAdapter2(Context context, ArrayList list, int emptyIndex, int selected, int spanCount) {
        items = list;
        selectedIndex = selected;
        int j=0;
        int n=list.size();
        for(int i=0; i<n; i++) {
            // No padding is added when emptyIndex already falls at the start of a row or lies
            // outside the list.
            if(i==emptyIndex) {
                // fill the rest of the current row with empty cells
                while(j%spanCount!=0) {
                    positions.put(j++, -1);
                }
            }
            positions.put(j++, i);
        }
        tint = ResourceUtils.getIconTint(context);
    }

    @Override
    public void onItemClick(int position, DraggableHolder holder) {
        pickItem(position, (IconViewHolder) holder);
    }

    public void bindIcon(IconViewHolder holder, int position) {
        int i = positions.get(position);
        if(i>=0) {
            // Each list element must be a GraphicShape; any other element makes this cast throw.
            Drawable icon = ResourceUtils.tintDrawable(((GraphicShape)items.get(i)).createIcon(holder.icon.getContext()), tint);
            holder.icon.setImageDrawable(icon);
            // Highlights by list index, so padding cells shift nothing.
            holder.icon.setSelected(i==selectedIndex);
            holder.icon.setVisibility(View.VISIBLE);
        } else {
            holder.icon.setImageDrawable(null);
            holder.icon.setSelected(false);
            // INVISIBLE rather than GONE keeps the cell's space, so the grid stays aligned.
            holder.icon.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public IconViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageButton button = ViewUtils.createImageButton(parent.getContext());
        return (IconViewHolder) bindListeners(new IconPickerAdapter2.IconViewHolder(button), true, false, null);
    }

    public void pickItem(int position, IconPickerAdapter2.IconViewHolder holder) {
        if(listener!=null) {
            try {
                int i = positions.get(position);
                // Taps on padding cells are ignored.
                if(i>=0) {
                    listener.onPick(i);
                }
            } catch(Exception e) {
                Logger.error(e);
            }
        }
    }

    public void setListener(IconPickerAdapter2.OnPickListener l) {
        listener = l;
    }
    private OnPickListener listener;@Override
    public int getItemCount() {
        // The count includes the padding cells as well as the items.
        return positions.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindIcon((IconViewHolder) holder, position);
    }
}
