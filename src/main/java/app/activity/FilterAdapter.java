/*
 * A RecyclerView adapter that lists the filters built for a set id as ThumbnailCell items. The
 * display order is restored from, and saved to, settings under prefKey. renderThumbnails creates
 * one small icon per filter from a source image, setPreviewEnabled decides whether cells show
 * those icons, and recycleThumbnails frees them. selectedIndex tracks the highlighted cell through
 * notifyItemChanged, and reorderFilters keeps that selection on the same filter object after a
 * reorder dialog.
 */
package app.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.storage.DeviceInfo;
import app.filter.FilterRegistry;
import filter.FilterFactory;
import filter.ImageFilter;
import lib.exception.LException;
import lib.image.bitmap.BitmapUtils;
import lib.widget.DraggableAdapter;
import logging.Logger;
import app.database.SettingsDatabase;

public class FilterAdapter extends DraggableAdapter {
    /**
     * The display order; a saved order is applied to it in the constructor, and reorderFilters can
     * change it later.
     */
    private final ImageInfo[] items;
    private final ImageFilter[] sourceFilters;
    /**
     * Fixed at construction from the size class at that time; updateSizeClass does not change it.
     */
    private final Size thumbnailSize;
    private OnFilterListener listener;
    private boolean previewEnabled;
    private int selectedIndex;
    /**
     * Stays -1 until updateSizeClass first runs; bindItem passes it to ThumbnailCell.update.
     */
    private int sizeClass;
    private boolean thumbnailVisible;
    private final String prefKey;
    
    /**
     * RGB_565 uses 2 bytes per pixel, half of ARGB_8888, and has no alpha channel.
     */
    private static final Bitmap.Config thumbnailConfig = Bitmap.Config.RGB_565;
    
    public interface OnFilterListener {
        public void onOrderChanged();
        public void onItemClick(int position);
    }
    
    public static class FilterViewHolder extends DraggableHolder {
        public FilterViewHolder(View view) {
            super(view);
        }
    }
    
    private static int getSizeClass(Context context) {
        // A screen tier of 2 or more maps to size class 1; lower tiers map to 0.
        return (DeviceInfo.getScreenTier(context) >= 2)? 1 : 0;
    }
    
    public static long estimateMemory(Context context) {
        long thumbArea = ThumbnailCell.cellArea(context, getSizeClass(context));
        // thumbArea * 2 per registered filter plus thumbArea * 8; for example, an area of 10000
        // with 20 filters gives 400000 + 80000 = 480000.
        return thumbArea * 2 * FilterRegistry.getFilterCount() + thumbArea * 8;
    }
    
    /**
     * Builds one ImageInfo per filter in the set, then reorders them by the saved order and reads
     * the saved thumbnail visibility; both settings keys start with prefKey.
     */
    public FilterAdapter(Context context, final int setId, String prefKey) {
        this.previewEnabled = false;
        this.selectedIndex = 0;
        this.sizeClass = -1;
        
        // Calculate proper entry size
        this.thumbnailSize = ThumbnailCell.cellSize(context, getSizeClass(context));
        
        // Construct filters
        this.sourceFilters = FilterFactory.createSet(context, setId);
        this.items = new ImageInfo[sourceFilters.length];
        for(int i=0; i<sourceFilters.length; i++) {
            ImageInfo item = new ImageInfo();
            item.info = sourceFilters[i];
            items[i] = item;
        }
        
        this.prefKey = prefKey;
        
        // Apply saved filter order
        ItemListHelper.reorderItems(SettingsDatabase.getInstance().getString(prefKey + ".FilterOrder", ""),
            sourceFilters, items);
        
        // Thumbnail visibility
        this.thumbnailVisible = SettingsDatabase.getInstance().getBoolean(prefKey + ".FilterThumbnailVisible", true);
    }
    
    @Override
    public int getItemCount() {
        return items.length;
    }
    
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder genericHolder, int index) {
        bindItem((FilterViewHolder)genericHolder, index);
    }
    
    // Drops the thumbnail image from the cell
    @Override
    public void onViewRecycled(RecyclerView.ViewHolder genericHolder) {
        releaseThumbnail((FilterViewHolder)genericHolder);
    }
    
    @Override
    public void onItemClick(int position, DraggableHolder holder) {
        dispatchItemClick(position, (FilterViewHolder)holder);
    }
    
    public void recycleThumbnails() {
        for(ImageInfo item : items) {
            // Frees each icon and stores the helper's return value in its place, then resets the
            // filter.
            item.icon = BitmapUtils.recycleBitmap(item.icon);
            item.info.reset(); // Release resources
        }
        selectedIndex = 0;
    }
    
    /**
     * Linear search by filter key; returns -1 for a null key or when nothing matches.
     */
    public int indexOfFilter(String key) {
        if(key != null) {
            for(int i=0; i<items.length; i++) {
                if(key.equals(items[i].info.getKey())) {
                    return i;
                }
            }
        }
        return -1;
    }
    
    public ImageFilter getFilter(int index) {
        if(index >= 0 && index < items.length) {
            return items[index].info;
        }
        return null;
    }
    
    public int getSelectedIndex() {
        return selectedIndex;
    }
    
    public boolean isThumbnailVisible() {
        return this.thumbnailVisible;
    }
    
    /**
     * Center-crops the original to the thumbnail size, runs each filter from that crop into one
     * shared target and copies the result into an RGB_565 icon. A failing filter (LException or a
     * missing native library) is logged and keeps its previous icon while the others continue.
     * Both temporary bitmaps are recycled in finally, and nothing is notified here.
     */
    public void renderThumbnails(Bitmap original) {
        Bitmap thumbSrc = null;
        Bitmap thumbTarget = null;
        try {
            selectedIndex = 0;
            
            thumbSrc = BitmapUtils.scaleCenterCrop(original, thumbnailSize.getWidth(), thumbnailSize.getHeight());
            thumbTarget = BitmapUtils.createBitmap(thumbSrc.getWidth(), thumbSrc.getHeight(), thumbSrc.getConfig());
            
            for(ImageInfo item : items) {
                try {
                    item.info.apply(thumbSrc, thumbTarget, true);
                    item.icon = BitmapUtils.copyBitmap(thumbTarget, thumbnailConfig, true);
                } catch(LException|UnsatisfiedLinkError e) {
                    Logger.error(e);
                }
            }
        } catch(LException e) {
            Logger.error(e);
        } finally {
            BitmapUtils.recycleBitmap(thumbSrc);
            BitmapUtils.recycleBitmap(thumbTarget);
        }
    }
    
    public void bindItem(FilterViewHolder holder, int position) {
        ImageInfo item = items[position];
        ImageFilter filter = item.info;
        ThumbnailCell cell = (ThumbnailCell)holder.itemView;
        
        cell.setLabel(filter.getLabel());
        // Highlighted when flag bit 0x10 is set on the filter.
        cell.setHighlighted((filter.getFlags() & 0x10) != 0);
        // The icon is shown only while previews are enabled; otherwise the cell gets no image.
        cell.setImage(this.previewEnabled? item.icon : null);
        cell.update(this.sizeClass, this.thumbnailVisible);
        cell.setSelected(position == this.selectedIndex);
    }

    @Override
    public FilterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        ThumbnailCell cell = new ThumbnailCell(context);
        cell.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT));
        return (FilterViewHolder)this.bindListeners(new FilterViewHolder(cell), true, false, null);
    }

    public void dispatchItemClick(int position, FilterViewHolder holder) {
        // Exceptions thrown by the listener are logged and not passed on to the caller.
        if(this.listener != null) {
            try {
                this.listener.onItemClick(position);
            } catch(Exception e) {
                Logger.error(e);
            }
        }
    }

    public void releaseThumbnail(FilterViewHolder holder) {
        ThumbnailCell cell = (ThumbnailCell)holder.itemView;
        cell.setImage(null);
    }

    // Moves the selection back to the neutral filter at index 0.
    public void clearSelection() {
        int oldIndex = selectedIndex;
        selectedIndex = 0;
        // Both the old and the new cell are redrawn; if the old index was already 0, item 0 is
        // simply notified twice.
        notifyItemChanged(oldIndex);
        notifyItemChanged(0);
    }

    public ImageFilter selectFilter(int index) {
        // An out-of-range index returns null and leaves the selection unchanged; the same index
        // returns its filter without any notify.
        if(index < 0 || index >= items.length) {
            return null;
        }
        
        int oldIndex = selectedIndex;
        if(index != oldIndex) {
            selectedIndex = index;
            notifyItemChanged(oldIndex);
            notifyItemChanged(selectedIndex);
        }
        
        return items[selectedIndex].info;
    }

    public void setPreviewEnabled(boolean enabled) {
        if(enabled != previewEnabled) {
            previewEnabled = enabled;
            notifyDataSetChanged();
        }
    }
    
    public void setListener(OnFilterListener listener) {
        this.listener = listener;
    }
    
    /**
     * Returns whether the value changed; only a change triggers a rebind and a save under prefKey
     * + ".FilterThumbnailVisible".
     */
    public boolean setThumbnailVisible(boolean enabled) {
        if(enabled != thumbnailVisible) {
            thumbnailVisible = enabled;
            notifyDataSetChanged();
            SettingsDatabase.getInstance().putBoolean(prefKey + ".FilterThumbnailVisible", thumbnailVisible);
            return true;
        } else {
            return false;
        }
    }
    
    public void reorderFilters(final Context context) {
        final ImageInfo[] items = this.items;
        // The selection is remembered by filter identity, because the dialog may move it to
        // another index.
        final ImageFilter selectedItem = items[selectedIndex].info;
        
        // After the reorder, the callback finds the selected filter's new index, rebinds the list,
        // saves the joined names as the order and tells the listener, logging any exception it
        // throws.
        ItemListHelper.reorderWithDialog(context, sourceFilters, items,
            new Runnable() {
                @Override
                public void run() {
                    // Find new index of selection
                    for(int i=0; i<items.length; i++) {
                        if(items[i].info == selectedItem) {
                            selectedIndex = i;
                            break;
                        }
                    }
                    
                    notifyDataSetChanged();
                    
                    // Store filter order in settings
                    SettingsDatabase.getInstance().putString(prefKey + ".FilterOrder",
                        ItemListHelper.joinNames(items));
                    
                    // Notify our listener
                    if(listener != null) {
                        try {
                            listener.onOrderChanged();
                        } catch(Exception e) {
                            Logger.error(e);
                        }
                    }
                }
            });
    }
    
    public void updateSizeClass(Context context) {
        int newSize = getSizeClass(context);
        // The list is rebound only when the size class actually changes.
        if(this.sizeClass != newSize) {
            sizeClass = newSize;
            notifyDataSetChanged();
        }
    }
}
