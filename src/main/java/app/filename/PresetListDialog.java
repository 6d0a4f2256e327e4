/*
 * Dialogs for picking, adding and deleting the stored presets of one list key. The presets loaded
 * in the constructor form a list that the picker's PresetAdapter holds directly, so row deletions
 * and the reload after an add both change that same list. showPresetPicker shows the list inside a
 * PresetToolbar. Picking a row reports it to the listener and closes the dialog, and the delete
 * toggle switches the adapter into delete mode. The add button opens showEditDialog for the
 * default preset; after a successful insert the list is reloaded and the new row is selected and
 * scrolled into view.
 */
package app.filename;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.database.SettingsDatabase;
import logging.Logger;
import app.resources3.DimenIds;
import app.resources3.DrawableIds;
import app.storage2.TemplateFormatter;
import app.stringkeys.ResourceUtils;
import lib.widget.AlertDialogController;
import lib.widget.CheckableListAdapter;
import lib.widget.DraggableAdapter;
import lib.widget.ErrorReports;
import lib.widget.ViewUtils;

public class PresetListDialog {

    /**
     * Loaded once per instance and later refreshed in place, never reassigned.
     */
    private final List presets;
    private final Context context;
    private final String storeKey;

    public PresetListDialog(Context context, String listKey) {
        this.context = context;
        this.storeKey = listKey;

        presets = SettingsDatabase.getInstance().getPresets(listKey);
    }

    /**
     * Compares the candidate's serialized data with that of each stored preset. On the first match
     * it shows message 692, filled in with that preset's name, and returns true. An empty list
     * never rejects.
     */
    private boolean rejectDuplicate(SettingsDatabase.PresetEntry preset) {
        final String data = preset.serializeData();
        for (SettingsDatabase.PresetEntry p: (List<SettingsDatabase.PresetEntry>) presets) {
            if (data.equals(p.serializeData())) {
                TemplateFormatter f = new TemplateFormatter(ResourceUtils.getString(context, 692));
                f.set("name", p.name);
                ErrorReports.showMessage(context, f.format());
                return true;
            }
        }
        return false;
    }

    private void showEditDialog(final SettingsDatabase.PresetEntry preset,
                                final Runnable onSaved) {
        // When not null, extras maps parameter keys to display labels and turns on a checklist
        // that lets the user drop parameters before saving.
        final HashMap extras = preset.getExtras();

        // Without extras the preset is saved as it is, so a duplicate can be rejected before the
        // dialog opens. With extras, the check waits until the user's parameter choice has been
        // applied.
        if (extras == null) {
            if (rejectDuplicate(preset))
                return;
        }

        // At 50 or more stored presets the dialog is not opened, and message 693 reports the
        // limit.
        if (presets.size() >= 50) {
            TemplateFormatter f = new TemplateFormatter(ResourceUtils.getString(context, 693));
            f.set("max", "50");
            ErrorReports.showMessage(context, f.format());
            return;
        }

        final NameInputLayout nameLayout = new NameInputLayout(context);

        final PairAdapter pairs;

        if (extras != null) {
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setPadding(0, ResourceUtils.dpToPx(context, 8), 0, 0);
            // The checklist is added inside the NameInputLayout below the name field, so one
            // custom view carries both.
            nameLayout.addView(layout);

            TextView tv = ViewUtils.createStartAlignedTextView(context);
            tv.setText(ResourceUtils.getString(context, 689));
            layout.addView(tv);

            pairs = new PairAdapter(preset, extras);

            RecyclerView recyclerView = ViewUtils.createHorizontalRecyclerView(context);
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            recyclerView.setAdapter(pairs);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    1f);
            layout.addView(recyclerView, lp);

        } else {
            pairs = null;
        }

        AlertDialogController dialog = new AlertDialogController(context);
        dialog.setButtonText(1, ResourceUtils.getString(context, 52));
        dialog.setButtonText(0, ResourceUtils.getString(context, 73));
        dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController dialog, int buttonState) {
                // Only button 0 saves. Returning early from this branch leaves the dialog open, so
                // the user can fix an empty name or a duplicate, or try again after a failed
                // insert.
                if (buttonState == 0) {
                    final String name = nameLayout.getResultName();
                    if (name.length() <= 0) {
                        nameLayout.setError(ResourceUtils.getString(context, 691));
                        return;
                    }

                    final SettingsDatabase.PresetEntry np = new SettingsDatabase.PresetEntry();
                    // The edit works on a copy, so the caller's preset keeps all its parameters
                    // even when unchecked ones are removed from np.
                    np.copyFrom(preset);
                    np.name = name;

                    if (pairs != null) {
                        pairs.applySelected(np);
                        // The check comes after unchecked parameters are removed, because the
                        // trimmed preset may equal a stored one even when the full one did not.
                        if (rejectDuplicate(np))
                            return;
                    }

                    if (!SettingsDatabase.getInstance().insertPreset(storeKey, np)) {
                        ErrorReports.showMessage(context, 45);
                        return;
                    }
                    // Update also the supplied value
                    preset.recordId = np.recordId;
                    // Copying recordId back lets the onSaved callback in showPresetPicker select
                    // the newly inserted row by id.
                    preset.time = np.time;
                    if (onSaved != null) {
                        // Callback exceptions are swallowed, so the dialog still closes after a
                        // successful save.
                        try {
                            onSaved.run();
                        } catch (Exception ignore) {}
                    }
                }
                dialog.dismiss();
            }
        });
        dialog.setCustomView(nameLayout);
        // The wider fixed size is used only when the checklist is shown.
        if (pairs != null)
            dialog.setSize(420, 0);
        dialog.show();
    }

    public void showPresetPicker(final OnPresetPickedListener listener,
                                 final SettingsDatabase.PresetEntry defaultPreset) {
        final AlertDialogController dialog = new AlertDialogController(context);
        PresetToolbar toolbar = new PresetToolbar(context);
        final RecyclerView recyclerView = toolbar.getRecyclerView();
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        final PresetAdapter.OnItemSelectedListener itemListener = new PresetAdapter.OnItemSelectedListener() {
            @Override
            public void onItemSelected(SettingsDatabase.PresetEntry preset) {
                if (listener != null) {
                    try {
                        listener.onPicked(preset);
                    } catch (Exception ignore) {}
                }
                dialog.dismiss();
            }
        };
        final PresetAdapter adapter = new PresetAdapter(presets);
        adapter.setListener(itemListener);
        // Preselection by content happens only for a default preset without extras; otherwise no
        // row starts highlighted.
        if (defaultPreset.getExtras() == null)
            adapter.selectByName(defaultPreset);
        recyclerView.setAdapter(adapter);

        // Scroll to selected
        int posSelected = adapter.selectedIndex();
        // Position 0 is already visible at the top and -1 means no match, so only later positions
        // are scrolled.
        if (posSelected > 0)
            ViewUtils.scrollToCenter(recyclerView, posSelected);

        toolbar.setOnEventListener(new PresetToolbar.ToolbarListener() {

            // The adapter is read from the view rather than the local variable, because
            // onAddClicked may have put a new adapter in place.
            @Override
            public void onDeleteToggled(boolean enabled) {
                ((PresetAdapter)recyclerView.getAdapter()).setDeleteMode(enabled);
            }

            @Override
            public void onAddClicked() {
                // The new adapter built after an add starts outside delete mode. PresetToolbar
                // switches delete mode off before calling onAddClicked, so toolbar and list agree.
                showEditDialog(defaultPreset, new Runnable() {
                    @Override
                    public void run() {
                        // Reloads from the database so the shared list holds the new row. It then
                        // builds a fresh adapter that selects the id showEditDialog copied into
                        // defaultPreset.
                        presets.clear();
                        presets.addAll(SettingsDatabase.getInstance().getPresets(storeKey));
                        PresetAdapter adapter = new PresetAdapter(presets);
                        adapter.setListener(itemListener);
                        adapter.setSelectedId(defaultPreset.recordId);
                        recyclerView.setAdapter(adapter);

                        // Scroll now to this new inserted item
                        int posSelected = adapter.selectedIndex();
                        if (posSelected > 0) {
                            ViewUtils.scrollToCenter(recyclerView, posSelected);
                        }
                    }
                });
            }
        });

        dialog.setTitle2(ResourceUtils.getString(context, 686));
        // The only button set here just closes the picker.
        dialog.setButtonText(1,
            ResourceUtils.getString(context, 53));
        dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController dialog, int buttonState) {
                dialog.dismiss();
            }
        });
        dialog.setCustomView(toolbar);
        dialog.setSize(420, 0);
        dialog.show();
    }

    /**
     * Checklist of the preset parameters named in the extras map; each item is a Pair of parameter
     * key and display label.
     */
    private static class PairAdapter extends CheckableListAdapter {

        @SuppressWarnings("unchecked")
        public PairAdapter(SettingsDatabase.PresetEntry preset,
                           HashMap categories) {
            Set<Map.Entry<String, String>> ee = categories.entrySet();

            for (Map.Entry<String, String> et: ee) {
                final String key = et.getKey();
                final String name = et.getValue();
                // Keys the preset lacks are skipped. Present ones start checked only when their
                // value is not blank, so a value of "  " starts unchecked.
                String value = preset.getString(key,null);

                if (value != null) {
                    addItem(
                            Pair.create(key, name),
                            value.trim().length() > 0);
                }
            }
        }

        @Override
        protected String getItemText(Context context, Object item) {
            return labelOf(context, (Pair) item);
        }

        protected String labelOf(Context context, Pair item) {
            return (String) item.second;
        }

        /**
         * Removes each unchecked parameter from the given preset and leaves checked ones
         * untouched.
         */
        @SuppressWarnings("unchecked")
        public void applySelected(SettingsDatabase.PresetEntry preset) {
            ArrayList<Pair> l = (ArrayList<Pair>) getUncheckedItems();
            for (Pair pair: l) {
                preset.removeParam((String) pair.first);
            }
        }

    }

    /**
     * RecyclerView adapter over the list it is given. It holds that same list, so deletions here
     * also show up in PresetListDialog. It tracks one selected record id for highlighting, plus a
     * delete mode that shows a remove button on every row and blocks selection.
     */
    public static class PresetAdapter extends DraggableAdapter {

        private boolean mDeleteMode = false;
        private OnItemSelectedListener mListener;
        /**
         * -1 means no selection; selectedIndex treats any negative id as none.
         */
        private long mSelectedId = -1;
        private final List items;

        public PresetAdapter(List items) {
            this.items = items;
        }

        @Override
        public void onItemClick(int position, DraggableHolder dh) {
            PresetViewHolder holder = (PresetViewHolder) dh;
            notifySelected(position, holder);
        }

        private final View.OnClickListener deleteClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int position = getHolderPosition(v);
                // The row is removed from the list, with the change notified, only when the
                // database deletion succeeds, so the two stay in step.
                if (position >= 0) {
                    if (SettingsDatabase.getInstance().deletePreset(
                            ((SettingsDatabase.PresetEntry) items.get(position)).recordId)) {
                        items.remove(position);
                        notifyItemRemoved(position);
                    }
                }
            }
        };

        public interface OnItemSelectedListener {
            void onItemSelected(SettingsDatabase.PresetEntry preset);
        }

        /**
         * Linear search by record id. It returns -1 when nothing is selected or the id is no
         * longer in the list, for example after that row was deleted.
         */
        public int selectedIndex() {
            if (mSelectedId >= 0) {
                final int c = items.size();
                for (int i = 0; i < c; i++) {
                    final SettingsDatabase.PresetEntry p = (SettingsDatabase.PresetEntry) items.get(i);
                    if (p.recordId == mSelectedId)
                        return i;
                }
            }
            return -1;
        }

        public static class PresetViewHolder extends DraggableAdapter.DraggableHolder {
            public final TextView nameView;
            public final ImageButton deleteButton;

            public PresetViewHolder(View view, TextView nameView, ImageButton deleteButton) {
                super(view);
                this.nameView = nameView;
                this.deleteButton = deleteButton;
                // A single deleteClickListener serves all rows, and this tag stores the owning
                // holder on each row's button.
                deleteButton.setTag(this);
            }
        }

        @Override
        public PresetViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final Context context = parent.getContext();

            final LinearLayout layout = new LinearLayout(context);
            {
                layout.setOrientation(LinearLayout.HORIZONTAL);
                layout.setGravity(Gravity.CENTER_VERTICAL);

                layout.setBackgroundResource(DrawableIds.listItemBackground);
                final int padding = ResourceUtils.getDimensionPixelSize(context, DimenIds.list_item_padding);
                layout.setPadding(padding, 0, padding, 0);
                final int minH = ResourceUtils.getDimensionPixelSize(context, DimenIds.listItemMinHeight);
                layout.setMinimumHeight(minH);
                layout.setLayoutParams(new RecyclerView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            TextView nameView = ViewUtils.createGravityTextView(context, Gravity.CENTER_VERTICAL);
            nameView.setSingleLine(true);
            nameView.setTextColor(ResourceUtils.getTextColor(context));
            final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, 1);
            layout.addView(nameView, lp);

            AppCompatImageButton deleteButton = ViewUtils.createImageButton(context);
            deleteButton.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.removeIcon));
            deleteButton.setPadding(0, 0, 0, 0);
            deleteButton.setBackgroundColor(Color.TRANSPARENT);
            deleteButton.setOnClickListener(deleteClickListener);
            layout.addView(deleteButton);

            return (PresetViewHolder) bindListeners(new PresetViewHolder(
                    layout, nameView, deleteButton), true, false, null);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindPresetHolder((PresetViewHolder) holder, position);
        }

        public void bindPresetHolder(PresetViewHolder holder, int position) {
            final SettingsDatabase.PresetEntry item = (SettingsDatabase.PresetEntry) items.get(position);
            // Rebinding after setDeleteMode updates each row's remove button, and the selected
            // state highlights the row whose id matches mSelectedId.
            holder.deleteButton.setVisibility(mDeleteMode ? View.VISIBLE : View.GONE);
            holder.nameView.setText(item.name);
            holder.nameView.setSelected(item.recordId == mSelectedId);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public void notifySelected(int position, PresetViewHolder holder) {
            // Clicks are ignored in delete mode and for a negative position. Exceptions from the
            // listener, including a listener that was never set, are logged instead of thrown.
            if (!mDeleteMode && position>=0) {
                try {
                    mListener.onItemSelected((SettingsDatabase.PresetEntry) items.get(position));
                } catch (Exception e) {
                    Logger.error(e);
                }
            }
        }

        public void setSelectedId(long id) {
            mSelectedId = id;
        }

        /**
         * Selects the first preset whose serialized data equals the given one's. With no match,
         * the selection is cleared to -1.
         */
        public void selectByName(SettingsDatabase.PresetEntry preset) {
            final String q = preset.serializeData();
            final int c = items.size();
            for (int i=0; i<c; i++) {
                final SettingsDatabase.PresetEntry p = (SettingsDatabase.PresetEntry) items.get(i);
                if (q.equals(p.serializeData())) {
                    mSelectedId = p.recordId;
                    return;
                }
            }
            mSelectedId = -1;
        }

        /**
         * Rebinds all rows so the remove buttons appear or disappear.
         */
        public void setDeleteMode(boolean mDeleteMode) {
            this.mDeleteMode = mDeleteMode;
            notifyDataSetChanged();
        }

        public void setListener(OnItemSelectedListener listener) {
            this.mListener = listener;
        }
    }

    public interface OnPresetPickedListener {
        void onPicked(SettingsDatabase.PresetEntry preset);
    }

}
