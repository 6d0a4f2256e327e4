/*
 * Shows the extra shapes from ShapeFactory as tinted icon buttons and tracks one selected shape.
 * The constructor finds the selection by name, and bindViewHolder marks the matching row as
 * selected. A click goes through selectItem, which moves the highlight and reports the shape's
 * name to the listener.
 */
package app.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import lib.widget.DraggableAdapter;
import lib.widget.ViewUtils;
import logging.Logger;
import app.shape.ShapeFactory;
import app.stringkeys.ResourceUtils;

public class ShapeAdapter extends DraggableAdapter {
    public interface OnItemSelectedListener {
        void onItemSelected(String shapeName);
    }

    public static class IconViewHolder extends DraggableAdapter.DraggableHolder {
        public final ImageButton icon;
        public IconViewHolder(ImageButton icon) {
            super(icon);
            this.icon = icon;
        }
    }

    private final ArrayList items;
    /**
     * Index into items of the selected shape, or -1 when none is selected.
     */
    private int selectedIndex;
    private final ColorStateList selectedTint;
    private OnItemSelectedListener listener;

    public ShapeAdapter(Context context, String name) {
        ShapeFactory factory = ShapeFactory.getInstance(context);
        items = factory.getExtraShapes(context);
        selectedIndex = -1;
        int count = items.size();
        // The first entry whose name equals name wins; with no match, or with a null name, the
        // index stays -1.
        for (int i = 0; i < count; i++) {
            if (((ShapeFactory.ShapeEntry) items.get(i)).getName().equals(name)) {
                selectedIndex = i;
                break;
            }
        }
        // One tint, read once here, is shared by all the icons.
        selectedTint = ResourceUtils.getIconTint(context);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((IconViewHolder) holder, position);
    }

    @Override
    public void onItemClick(int position, DraggableAdapter.DraggableHolder holder) {
        selectItem(position, (IconViewHolder) holder);
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void bindViewHolder(IconViewHolder holder, int position) {
        ShapeFactory.ShapeEntry entry = (ShapeFactory.ShapeEntry) items.get(position);
        Context context = holder.icon.getContext();
        Drawable drawable = entry.getDrawable(context);
        holder.icon.setImageDrawable(ResourceUtils.tintDrawable(drawable, selectedTint));
        // Only the row at selectedIndex is drawn as selected; with -1, no row is.
        holder.icon.setSelected(position == selectedIndex);
    }

    @Override
    public IconViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        AppCompatImageButton button = ViewUtils.createImageButton(parent.getContext());
        IconViewHolder holder = new IconViewHolder(button);
        return (IconViewHolder) bindListeners(holder, true, false, null);
    }

    public void selectItem(int position, IconViewHolder holder) {
        // Rebinds both the old and the new rows so the highlight moves; with no earlier selection,
        // only the new row changes.
        if (position != selectedIndex) {
            int oldIndex = selectedIndex;
            selectedIndex = position;
            if (oldIndex >= 0) {
                notifyItemChanged(oldIndex);
            }
            notifyItemChanged(selectedIndex);
        }
        // The listener is called even when the same shape is tapped again. Any exception it throws
        // is logged rather than passed up to the click handler.
        if (listener != null) {
            try {
                ShapeFactory.ShapeEntry entry = (ShapeFactory.ShapeEntry) items.get(position);
                listener.onItemSelected(entry.getName());
            } catch (Exception e) {
                Logger.error(e);
            }
        }
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }
}
