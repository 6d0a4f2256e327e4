/*
 * Keeps a grid of saved color swatches and stores it between sessions as a comma-separated list of
 * integers in the "ColorPicker" presets, under the entry named "PRESET". Tapping a swatch passes
 * its color to performAction. addColor moves a color that is already listed to the front, or
 * inserts a new one there, up to 200 colors. The two bottom buttons open dialogs that work on a
 * copy of the list, one for reordering by drag and one for removing by tap, and the copy replaces
 * the main list only when button 0 is pressed. Changes from selectColor are counted and written on
 * every third one, while copyFrom and savePresets write pending changes at once.
 */
package lib.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.database.SettingsDatabase;
import app.resources.ThemeColors;
import app.resources3.ColorIds;
import app.resources3.DrawableIds;
import app.storage2.TemplateFormatter;
import app.stringkeys.ResourceUtils;
import logging.Logger;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

class ColorPresetsView extends AbstractToolItem {
    /**
     * The persistent list shown in this view; both dialogs copy from it and write their result
     * back into it.
     */
    private final PresetAdapter adapter;
    /**
     * Kept as a field so scrollToPositionWithOffset(0, 0) can bring the front swatch into view
     * after the list changes.
     */
    private final LAutoFitGridLayoutManager layoutManager;
    private final RecyclerView recyclerView;

    /**
     * Opens a removal dialog on a copy of the adapter. Tapping a swatch drops it from the copy
     * only, because removeColor gets commitNow false and so counts nothing toward saving. Button 0
     * copies the result into the main adapter, which saves at once, and scrolls the main grid to
     * the start; any other button discards the copy.
     */
    private static void showPresetDialog(Context context, LAutoFitGridLayoutManager layoutManager2, PresetAdapter adapter) {
        // false gives plain swatch items with no handle row.
        final PresetAdapter presetAdapter = new PresetAdapter(adapter, false);
        presetAdapter.setListener(new PresetAdapter.PresetListener() {
            @Override // lib.widget.ColorPresetsView.PresetAdapter.PresetListener
            public void onPresetSelected(int position, int color) {
                presetAdapter.removeColor(position, false);
            }
        });
        RecyclerView recyclerView = ViewUtils.createHorizontalRecyclerView(context);
        // Uses the same 64 dp argument as the main grid, so the dialog grid is sized like the main
        // one.
        recyclerView.setLayoutManager(new LAutoFitGridLayoutManager(context, ResourceUtils.dpToPx(context, 64)));
        recyclerView.setAdapter(presetAdapter);
        AlertDialogController dialog = new AlertDialogController(context);
        dialog.setTitle2(ResourceUtils.getString(context, 75));
        dialog.setButtonText(1, ResourceUtils.getString(context, 52));
        dialog.setButtonText(0, ResourceUtils.getString(context, 54));
        dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController dialog2, int which) {
                // Only button 0 applies the edited copy; every button closes the dialog.
                if (which == 0) {
                    adapter.copyFrom(presetAdapter);
                    layoutManager2.scrollToPositionWithOffset(0, 0);
                }
                dialog2.dismiss();
            }
        });
        dialog.setCustomView(recyclerView);
        dialog.setPercents(100, 0);
        dialog.show();
    }

    /**
     * Opens a reorder dialog: a hint text above a copy of the list whose items carry a drag
     * handle. Dragging changes only the copy through onItemMove, which counts no change, and
     * button 0 writes the new order into the main adapter and saves it.
     */
    private static void showEditDialog(Context context, LAutoFitGridLayoutManager layoutManager2, PresetAdapter adapter) {
        LinearLayout layout = new LinearLayout(context);
        // Orientation 1 is vertical, which puts the hint above the list.
        layout.setOrientation(1);
        TextView textView = ViewUtils.createTextView(context);
        textView.setText(ResourceUtils.getString(context, 178));
        textView.setPadding(0, 0, 0, ResourceUtils.dpToPx(context, 8));
        layout.addView(textView);
        final PresetAdapter presetAdapter = new PresetAdapter(adapter, true);
        presetAdapter.setDragEnabled(true);
        RecyclerView recyclerView = ViewUtils.createHorizontalRecyclerView(context);
        recyclerView.setLayoutManager(new LAutoFitGridLayoutManager(context, ResourceUtils.dpToPx(context, 64)));
        recyclerView.setAdapter(presetAdapter);
        presetAdapter.attachToRecyclerView(recyclerView);
        // MATCH_PARENT with weight 1 lets the list take all the height left below the hint.
        layout.addView(recyclerView, new LinearLayout.LayoutParams(-1, -1, 1.0f));
        AlertDialogController dialog = new AlertDialogController(context);
        dialog.setButtonText(1, ResourceUtils.getString(context, 52));
        dialog.setButtonText(0, ResourceUtils.getString(context, 54));
        dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override // lib.widget.AlertDialogController.OnButtonClickListener
            public void onClick2(AlertDialogController dialog2, int which) {
                if (which == 0) {
                    adapter.copyFrom(presetAdapter);
                    layoutManager2.scrollToPositionWithOffset(0, 0);
                }
                dialog2.dismiss();
            }
        });
        dialog.setCustomView(layout);
        dialog.setPercents(100, 0);
        dialog.show();
    }

    /**
     * Backs every grid in this view. colors holds Integer ARGB values with index 0 as the most
     * recently chosen color. preference is the database row that saves rewrite; it stays null
     * until the first insert when no "PRESET" entry was loaded.
     */
    private static class PresetAdapter extends DraggableAdapter {
        private final List colors = new LinkedList();
        private PresetListener listener;
        /**
         * Number of changes not yet written; persistColors writes only when it is above zero and
         * then resets it.
         */
        private int pendingChanges;
        SettingsDatabase.PresetEntry preference;
        /**
         * When true, each item gets a drag handle row under its swatch.
         */
        private final boolean withHeader;

        public interface PresetListener {
            void onPresetSelected(int i, int i2);
        }

        /**
         * Loads the first preset named "PRESET". For example "-65536,-16711936," yields two
         * colors, because split drops the trailing empty piece. Pieces that fail to parse are
         * skipped. With no such entry the list starts empty, and the first save inserts a new row.
         */
        public PresetAdapter() {
            this.withHeader = false;
            for (SettingsDatabase.PresetEntry pe : (List<SettingsDatabase.PresetEntry>) SettingsDatabase.getInstance().getPresets("ColorPicker")) {
                if (pe.name.equals("PRESET")) {
                    this.preference = pe;
                    for (String str : pe.getString("colors", "").split(",")) {
                        try {
                            this.colors.add(Integer.valueOf(Integer.parseInt(str)));
                        } catch (Throwable th) {
                        }
                    }
                    return;
                }
            }
        }

        /**
         * Copies only the color values. The listener, counter and preference are not copied, so
         * edits to the copy do not reach the database until copyFrom is called on the source.
         */
        public PresetAdapter(PresetAdapter src, boolean dragEnabled) {
            this.withHeader = dragEnabled;
            this.colors.addAll(src.colors);
        }

        // Persists the colors once three changes have accumulated
        private void scheduleSave() {
            // persistColors resets the counter, so a write happens on every third counted change;
            // the other changes stay in memory until savePresets or copyFrom.
            int i = this.pendingChanges + 1;
            this.pendingChanges = i;
            if (i >= 3) {
                persistColors();
            }
        }

        @Override
        public void onItemClick(int position, DraggableAdapter.DraggableHolder draggableHolder) {
            dispatchClick(position, (ColorHolder) draggableHolder);
        }

        /**
         * Moves a color already in the list to the front, or inserts a new one there. For example,
         * selecting C in [A, B, C] gives [C, A, B] and notifyItemMoved(2, 0). Returns false only
         * when the color is new and the list already holds 200.
         */
        public boolean selectColor(int color) {
            int size = this.colors.size();
            for (int i = 0; i < size; i++) {
                if (((Integer) this.colors.get(i)).intValue() == color) {
                    // A color already at the front leaves the list unchanged and counts no change.
                    if (i == 0) {
                        return true;
                    }
                    this.colors.remove(i);
                    this.colors.add(0, Integer.valueOf(color));
                    notifyItemMoved(i, 0);
                    scheduleSave();
                    return true;
                }
            }
            // The limit applies only to new colors; a listed color can still move to the front
            // when the list is full.
            if (this.colors.size() >= 200) {
                return false;
            }
            this.colors.add(0, Integer.valueOf(color));
            notifyItemInserted(0);
            scheduleSave();
            return true;
        }

        public void bindColor(ColorHolder holder, int position) {
            holder.swatch.setColor(((Integer) this.colors.get(position)).intValue());
        }

        @Override
        public ColorHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            // Handle variant: a vertical frame with the swatch, at least 48 dp tall, on top and
            // the drag-handle icon below, inset on its left, right and bottom.
            if (this.withHeader) {
                LinearLayout frame = new LinearLayout(context);
                frame.setOrientation(1);
                frame.setBackgroundResource(DrawableIds.itemBackground);
                // Full width and wrap-content height, with an 8 dp bottom margin that separates
                // the rows.
                RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(-1, -2);
                lp.bottomMargin = ResourceUtils.dpToPx(context, 8);
                frame.setLayoutParams(lp);
                ColorChip swatch = new ColorChip(context);
                swatch.setText("");
                swatch.setMinimumHeight(ResourceUtils.dpToPx(context, 48));
                frame.addView(swatch);
                androidx.appcompat.widget.AppCompatImageView icon = ViewUtils.createImageView(context);
                icon.setScaleType(ImageView.ScaleType.CENTER);
                icon.setBackgroundColor(ResourceUtils.getColor(context, ColorIds.handleBackground));
                icon.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.dragHandle));
                LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(-1, ViewUtils.getMinHeight(context));
                int margin = ViewUtils.getTwoDp(context);
                lp2.leftMargin = margin;
                lp2.rightMargin = margin;
                lp2.bottomMargin = margin;
                frame.addView(icon, lp2);
                return (ColorHolder) bindListeners(new ColorHolder(frame, swatch), false, false, icon);
            }
            ColorChip swatch2 = new ColorChip(context);
            swatch2.setText("");
            swatch2.setMinimumHeight(ResourceUtils.dpToPx(context, 48));
            // In the plain variant the swatch is itself the item view.
            return (ColorHolder) bindListeners(new ColorHolder(swatch2, swatch2), true, false, null);
        }

        /**
         * Does nothing while dragging is enabled, as in the edit dialog, or when no listener is
         * set. Exceptions thrown by the listener are logged instead of being passed on from the
         * click.
         */
        public void dispatchClick(int position, ColorHolder holder) {
            if (!isDragEnabled() && this.listener != null) {
                try {
                    this.listener.onPresetSelected(position, ((Integer) this.colors.get(position)).intValue());
                } catch (Exception e) {
                    Logger.error(e);
                }
            }
        }

        public static class ColorHolder extends DraggableAdapter.DraggableHolder {
            public final ColorChip swatch;

            public ColorHolder(View view, ColorChip swatch2) {
                super(view);
                this.swatch = swatch2;
            }

            @Override // lib.widget.DraggableAdapter.DraggableHolder
            public void onItemSelected() {
                View view = this.itemView;
                view.setBackgroundColor(ResourceUtils.getColor(view.getContext(), ThemeColors.highlightColor));
            }

            @Override // lib.widget.DraggableAdapter.DraggableHolder
            public void onItemClear() {
                this.itemView.setBackgroundResource(DrawableIds.itemBackground);
            }
        }

        /**
         * With commitNow false the removal counts no change; the removal dialog relies on this so
         * only the final copyFrom writes.
         */
        public void removeColor(int position, boolean commitNow) {
            this.colors.remove(position);
            notifyItemRemoved(position);
            if (commitNow) {
                scheduleSave();
            }
        }

        /**
         * Writes each value followed by a comma; for example [-1, -16777216] becomes
         * "-1,-16777216,". It inserts a new "PRESET" entry when none was loaded and updates the
         * loaded one otherwise.
         */
        public void persistColors() {
            if (this.pendingChanges > 0) {
                StringBuilder sb = new StringBuilder();
                for (Object num : this.colors) {
                    sb.append(((Integer) num).intValue() + ",");
                }
                if (this.preference == null) {
                    this.preference = new SettingsDatabase.PresetEntry();
                    SettingsDatabase.PresetEntry pe = this.preference;
                    pe.name = "PRESET";
                    pe.putString("colors", sb.toString());
                    SettingsDatabase.getInstance().insertPreset("ColorPicker", this.preference);
                } else {
                    this.preference.putString("colors", sb.toString());
                    SettingsDatabase.getInstance().updatePreset(this.preference);
                }
                this.pendingChanges = 0;
            }
        }

        /**
         * Replaces the whole list. The counter is raised first so that the following persistColors
         * call always writes, even when the counter was zero.
         */
        public void copyFrom(PresetAdapter other) {
            this.colors.clear();
            this.colors.addAll(other.colors);
            notifyDataSetChanged();
            this.pendingChanges++;
            persistColors();
        }

        public void setListener(PresetListener listener2) {
            this.listener = listener2;
        }

        @Override
        public boolean onItemMove(int from, int to) {
            if (from < to) {
                for (int i = from; i < to; i++) {
                    Collections.swap(this.colors, i, i + 1);
                }
            } else {
                for (int i2 = from; i2 > to; i2--) {
                    Collections.swap(this.colors, i2, i2 - 1);
                }
            }
            notifyItemMoved(from, to);
            return true;
        }

        @Override
        public int getItemCount() {
            return this.colors.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindColor((ColorHolder) holder, position);
        }
    }

    /**
     * Builds a vertical layout: the swatch grid fills the height with weight 1, and under it a row
     * has a spacer followed by the edit and remove buttons. Taps on the main grid pass the color
     * to performAction.
     */
    public ColorPresetsView(final Context context) {
        super(context);
        setOrientation(1);
        this.adapter = new PresetAdapter();
        this.adapter.setListener(new PresetAdapter.PresetListener() {
            @Override // lib.widget.ColorPresetsView.PresetAdapter.PresetListener
            public void onPresetSelected(int position, int color) {
                ColorPresetsView.this.performAction(color);
            }
        });
        this.recyclerView = ViewUtils.createHorizontalRecyclerView(context);
        this.layoutManager = new LAutoFitGridLayoutManager(context, ResourceUtils.dpToPx(context, 64));
        this.recyclerView.setLayoutManager(this.layoutManager);
        this.recyclerView.setAdapter(this.adapter);
        addView(this.recyclerView, new LinearLayout.LayoutParams(-1, -1, 1.0f));
        LinearLayout bottomPanel = new LinearLayout(context);
        bottomPanel.setOrientation(0);
        bottomPanel.setPadding(0, ResourceUtils.dpToPx(context, 4), 0, 0);
        addView(bottomPanel, new LinearLayout.LayoutParams(-1, -2));
        // The weighted Space takes the free width, which pushes both buttons to the right end.
        bottomPanel.addView(new Space(context), new LinearLayout.LayoutParams(0, 1, 1.0f));
        int btnPadH = ResourceUtils.dpToPx(context, 64);
        androidx.appcompat.widget.AppCompatImageButton addButton = ViewUtils.createImageButton(context);
        addButton.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.editIcon));
        addButton.setMinimumWidth(btnPadH);
        // The edit icon opens the drag-reorder dialog.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                ColorPresetsView.showEditDialog(context, ColorPresetsView.this.layoutManager, ColorPresetsView.this.adapter);
            }
        });
        bottomPanel.addView(addButton);
        androidx.appcompat.widget.AppCompatImageButton addButton2 = ViewUtils.createImageButton(context);
        addButton2.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.removeIcon));
        addButton2.setMinimumWidth(btnPadH);
        // The remove icon opens the tap-to-remove dialog.
        addButton2.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                ColorPresetsView.showPresetDialog(context, ColorPresetsView.this.layoutManager, ColorPresetsView.this.adapter);
            }
        });
        bottomPanel.addView(addButton2);
    }

    @Override // lib.widget.AbstractToolItem
    public Drawable getIcon() {
        return null;
    }

    @Override // lib.widget.AbstractToolItem
    public String getTitle() {
        return "Preset";
    }

    @Override // lib.widget.AbstractToolItem
    public String getSubtitle() {
        return "Preset";
    }

    /**
     * The passed color is ignored; the list changes only through addColor and the two dialogs.
     */
    @Override // lib.widget.AbstractToolItem
    public void updateState(int colorArgb) {
    }

    @Override // lib.widget.AbstractToolItem
    public void refresh() {
    }

    /**
     * Adds the color or moves it to the front, then scrolls to show it. When the list is full and
     * the color is new, it shows a message with its max value set to 200 and returns false.
     */
    public boolean addColor(int colorArgb) {
        Context context = getContext();
        if (this.adapter.selectColor(colorArgb)) {
            this.layoutManager.scrollToPositionWithOffset(0, 0);
            return true;
        }
        TemplateFormatter tf = new TemplateFormatter(ResourceUtils.getString(context, 696));
        tf.set("max", "200");
        ErrorReports.showMessage(context, tf.format());
        return false;
    }

    /**
     * Writes any changes that have not reached the three-change threshold; it writes nothing when
     * none are pending.
     */
    public void savePresets() {
        this.adapter.persistColors();
    }
}
