/*
 * Builds a two-tab dialog for editing a gradient as color stops and for keeping a list of saved
 * gradients. Tab 0 holds a ColorStopBar editor; tab 1 holds a preview bar and a list of stored
 * gradients. The stored gradients are strings of "color:position" items joined by commas, and the
 * list is written to SettingsDatabase as one '|'-separated value. Stop colors are chosen in a
 * single ColorPickerPanel popup whose result either adds a stop or recolors one. createView must
 * run before any method that touches the dialog or its views. Closing the dialog persists the list
 * and the selected tab, and button 0 passes the editor's stops to onApply.
 */
package lib.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import app.database.SettingsDatabase;
import app.resources.ThemeColors;
import app.resources3.ColorIds;
import app.resources3.DrawableIds;
import app.stringkeys.ResourceUtils;
import app.storage2.TemplateFormatter;
import logging.Logger;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Subclasses supply onApply, which receives the editor's colors and positions when dialog button 0
 * is pressed.
 */
abstract public class GradientPickerPanel
implements PickerDialog, ColorStopBar.OnStopChangeListener
{
////////////////////////////////////Members//////////////////////////////////

    private final Context context;

    /**
     * Null until createView, so hidePanel, showPanel and dismiss need createView to have run
     * first.
     */
    private AlertDialogController dialog;
    private ColorStopBar gradientView;
    private RecyclerView presetList;
    private GradientBar gradientBar;
    /**
     * Kept so the list can be scrolled back to position 0 after an entry is inserted or moved to
     * the front.
     */
    private LAutoFitGridLayoutManager presetLayoutManager;
    private PresetAdapter presetAdapter;
    private ImageButton addStopButton;
    /**
     * The open color picker, or null; only one exists at a time because showColorPicker dismisses
     * the previous one.
     */
    private PickerDialog popup;

    /**
     * Copies held until createView passes them to the editor; while null the ColorStopBar keeps
     * whatever stops it starts with.
     */
    private int[] savedColors;
    private float[] savedPositions;
    /**
     * Read only when a picker is built, so changing it affects the next popup, not an open one.
     */
    private boolean paletteEnabled;
    private boolean alphaEnabled;

///////////////////////////////Implementation////////////////////////////////

    public GradientPickerPanel(Context context) {
        this.context = context;
        alphaEnabled = false;
        paletteEnabled = true;
    }

    /**
     * Enables addStopButton only while another stop can be added.
     */
    @Override
    public void onStopsChanged(int stopCount, boolean canAdd) {
        addStopButton.setEnabled(canAdd);
    }

    @Override
    public void onStopColorPicked(int stopIndex, int color) {
        // Passes the tapped stop's index so the picked color recolors that stop rather than adding
        // a new one.
        showColorPicker(stopIndex, color);
    }

    // A negative stop index adds a new stop with the picked color
    private void showColorPicker(final int stopIndex, final int color) {
        // Closes any earlier picker first, so repeated taps never leave two pickers tied to
        // different stops.
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }
        ColorPickerPanel picker = new ColorPickerPanel() {
            @Override
            public int getInitialColor() {
                return color;
            }
            @Override
            public void collapseDialog() {
                super.collapseDialog();
                GradientPickerPanel.this.hidePanel();
            }
            @Override
            public void expandDialog() {
                GradientPickerPanel.this.showPanel();
                super.expandDialog();
            }
            @Override
            public void onColorSelected(int pickedColor) {
                // A stopIndex of -1 from addStopButton adds a stop. Any index of 0 or more recolors
                // that stop.
                if (stopIndex < 0) {
                    gradientView.addStop(pickedColor);
                } else {
                    gradientView.setStopColor(stopIndex, pickedColor);
                }
            }
        };
        // All options are set before buildLayout(context) builds the picker.
        picker.setTitle(null);
        picker.setEyedropperEnabled(paletteEnabled);
        picker.setAlphaEnabled(alphaEnabled);
        picker.buildLayout(context);
        popup = picker;
    }

    /**
     * Opens a copy of the list in which tapping an entry removes it from the copy only. Button 0
     * copies the result back into source, saving it at once, and scrolls the main list to the top.
     * Any other button closes the dialog and drops the removals.
     */
    private static void showPresetPicker(
    Context context,
    final LAutoFitGridLayoutManager manager,
    final PresetAdapter source) {
        final PresetAdapter adapter = new PresetAdapter(source, false);
        adapter.setListener(new PresetAdapter.OnPresetClickListener() {
            public void onPresetClick(int position, String preset) {
                // reshuffle is false because the copy is never saved itself; copyFrom on source
                // counts and persists the change.
                adapter.removePreset(position, false);
            }
        });

        RecyclerView list = ViewUtils.createHorizontalRecyclerView(context);
        // Same 70 dp argument as the main list, so entries lay out the same way.
        list.setLayoutManager(new LAutoFitGridLayoutManager(
            context, ResourceUtils.dpToPx(context, 70)));
        list.setAdapter(adapter);

        final AlertDialogController dialog = new AlertDialogController(context);
        dialog.setTitle2(ResourceUtils.getString(context, 75));

        dialog.setButtonText(1,
           ResourceUtils.getString(context, 52));
        dialog.setButtonText(0,
         ResourceUtils.getString(context, 54));
        dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            public void onClick2(AlertDialogController d, int buttonId) {
                if (buttonId == 0) {
                    source.copyFrom(adapter);
                    manager.scrollToPositionWithOffset(0, 0);
                }
                d.dismiss3();
            }
        });

        dialog.setCustomView(list);
        dialog.setPercents(100, 0);
        dialog.show();
    }

    /**
     * Opens an editable copy of the list whose rows carry drag handles, with a hint text above.
     * Reordering changes only the copy until button 0 copies it back into source and saves.
     */
    private static void showSavedPicker(
    Context context,
    final LAutoFitGridLayoutManager manager,
    final PresetAdapter source) {
        LinearLayout body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);

        TextView hint = ViewUtils.createStartAlignedTextView(context);
        hint.setText(ResourceUtils.getString(context, 178));
        hint.setPadding(0, 0, 0, ResourceUtils.dpToPx(context, 8));
        body.addView(hint);

        final PresetAdapter adapter = new PresetAdapter(source, true);
        // With dragging on, dispatchClick ignores taps, and this copy has no click listener
        // anyway.
        adapter.setDragEnabled(true);

        RecyclerView list = ViewUtils.createHorizontalRecyclerView(context);
        list.setLayoutManager(new LAutoFitGridLayoutManager(
            context, ResourceUtils.dpToPx(context, 70)));
        list.setAdapter(adapter);

        // Hooks the drag behaviour of the adapter to this list; moves arrive through onItemMove.
        adapter.attachToRecyclerView(list);
        // Height MATCH_PARENT with weight 1 lets the list take the space left under the hint.
        body.addView(list, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT, 1f));

        final AlertDialogController dialog = new AlertDialogController(context);
        dialog.setButtonText(1,
         ResourceUtils.getString(context, 52));
        dialog.setButtonText(0,
         ResourceUtils.getString(context, 54));
        dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            public void onClick2(AlertDialogController d, int buttonId) {
                if (buttonId == 0) {
                    source.copyFrom(adapter);
                    manager.scrollToPositionWithOffset(0, 0);
                }
                d.dismiss3();
            }
        });

        dialog.setCustomView(body);
        dialog.setPercents(100, 0);
        dialog.show();
    }

    /**
     * Stores the given stops as the newest list entry. A duplicate is moved to the front instead,
     * and a new entry is refused once the list holds 100. On refusal an error is shown and false
     * is returned; on success the list scrolls to the top and true is returned.
     */
    public boolean applyColors(int[] colors, float[] positions) {
        if (!presetAdapter.addPreset(colors, positions)) {
            TemplateFormatter f = new TemplateFormatter(ResourceUtils.getString(context, 696));
            // The "max" placeholder is filled with 100, the same limit addPreset enforces.
            f.set("max", "100");
            ErrorReports.showError(context, f.format());
            
            return false;
        }
        presetLayoutManager.scrollToPositionWithOffset(0, 0);
        return true;
    }

    abstract public void onApply(int[] colors, float[] positions);

    public void hidePanel() {
        dialog.setVisible(false);
    }

    public void showPanel() {
        dialog.setVisible(true);
    }

    /**
     * The popup goes first so no picker outlives the panel it edits.
     */
    @Override
    public void dismiss() {
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }
        dialog.dismiss3();
    }

    /**
     * Copies both arrays, so later changes by the caller don't reach the editor. Only takes effect
     * if called before createView.
     */
    public void setSavedColors(int[] colors, float[] positions) {
        this.savedColors = new int[colors.length];
        System.arraycopy(colors, 0, savedColors, 0, colors.length);
        this.savedPositions = new float[positions.length];
        System.arraycopy(positions, 0, savedPositions, 0, positions.length);
    }

    public void setPaletteEnabled(boolean enabled) {
        this.paletteEnabled = enabled;
    }

    public void setAlphaEnabled(boolean enabled) {
        this.alphaEnabled = enabled;
    }

    /**
     * Builds the tabs, wires every button and listener, and shows the dialog. Listeners capture
     * this panel's fields, so they act on the views created here.
     */
    public void createView(Context context) {
        dialog = new AlertDialogController(context);
        final int pad = ResourceUtils.dpToPx(context, 8);

        SettingsDatabase db = SettingsDatabase.getInstance();
        // A stored "preset" reopens tab 1; any other stored value, or none, opens tab 0.
        int activeTab = "preset".equals(db.getString("GradientPicker.Tab", ""))
        ? 1 : 0;
        /*
            View hierarchy
            tabLayout [vertical]
                +tabHeader [TabStripLayout]
                +scrollParent [ScrollContainer]
                    -gradientPage [vertical]
                        #gradientButtonRow [horizontal]
                            .applyButton
                            .addStopButton
                        +gradientView
                    -presetPage [vertical]
                        #presetButtonRow [horizontal]
                            +gradientBar
                            .applyButton
                        +presetList
                        #bottomRow [horizontal]
                            .savedButton
                            .presetButton
        */
        LinearLayout tabLayout = new LinearLayout(context);
        tabLayout.setOrientation(LinearLayout.VERTICAL);

        final TabStripLayout tabHeader = new TabStripLayout(context);
        tabLayout.addView(tabHeader);

        final ScrollContainer scrollParent =
        new ScrollContainer(context);
        tabLayout.addView(scrollParent);

        LinearLayout gradientPage = new LinearLayout(context);
        gradientPage.setOrientation(LinearLayout.VERTICAL);
        scrollParent.addView(gradientPage);
        // Tabs are added in the same order as their pages, so index 0 is the gradient editor and
        // index 1 is the list.
        tabHeader.addTab(ResourceUtils.getString(context, 150));

        LinearLayout presetPage = new LinearLayout(context);
        presetPage.setOrientation(LinearLayout.VERTICAL);
        scrollParent.addView(presetPage);
        tabHeader.addTab(ResourceUtils.getString(context, 695));

        LinearLayout gradientButtonRow = new LinearLayout(context);
        gradientButtonRow.setOrientation(LinearLayout.HORIZONTAL);
        gradientButtonRow.setPadding(0, pad, 0, pad);
        LinearLayout.LayoutParams gradientButtonRowParams =
        new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        // Gravity.END pushes the row, which only wraps its two buttons, to the end of the page.
        gradientButtonRowParams.gravity = Gravity.END;
        gradientPage.addView(gradientButtonRow, gradientButtonRowParams);

        LinearLayout.LayoutParams gradientButtonRowItem =
        new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.MATCH_PARENT);
        gradientButtonRowItem.setMarginStart(ResourceUtils.dpToPx(context, 2));

        AppCompatImageButton apply = ViewUtils.createImageButton(context);
        apply.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.apply));
        apply.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only on success does the header switch to tab 1, where the new entry sits at the
                // top.
                if (applyColors(
                gradientView.getColors(), gradientView.getPositions())) {
                    tabHeader.setSelectedItem(1);
                }
            }
        });
        gradientButtonRow.addView(apply, gradientButtonRowItem);

        addStopButton = ViewUtils.createImageButton(context);
        addStopButton.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.add));
        addStopButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Index -1 makes onColorSelected call addStop; the color argument is only the
                // picker's starting value.
                showColorPicker(-1, -1);
            }
        });
        gradientButtonRow.addView(addStopButton, gradientButtonRowItem);

        gradientView = new ColorStopBar(context);
        gradientView.setListener(this);
        // Without setSavedColors before this call the editor keeps its own starting stops.
        if (savedColors != null) {
            gradientView.setStops(savedColors, savedPositions);
        }
        gradientPage.addView(gradientView);

        LinearLayout presetButtonRow = new LinearLayout(context);
        presetButtonRow.setOrientation(LinearLayout.HORIZONTAL);
        presetButtonRow.setPadding(0, pad, 0, pad);
        presetPage.addView(presetButtonRow);

        gradientBar = new GradientBar(context);
        // Width 0 with weight 1 lets the preview fill the row beside the apply button.
        presetButtonRow.addView(gradientBar,
        new LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));

        LinearLayout.LayoutParams presetButtonRowItem =
        new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.MATCH_PARENT);
        presetButtonRowItem.setMarginStart(ResourceUtils.dpToPx(context, 2));

        AppCompatImageButton applyPreset = ViewUtils.createImageButton(context);
        applyPreset.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.apply));
        applyPreset.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Saves the editor's stops, the same as tab 0's apply button, but stays on this
                // tab.
                applyColors(
                    gradientView.getColors(), gradientView.getPositions());
            }
        });
        presetButtonRow.addView(applyPreset, presetButtonRowItem);

        presetAdapter = new PresetAdapter();
        presetAdapter.setListener(new PresetAdapter.OnPresetClickListener() {
            // Loads a tapped entry into both the editor and the preview. An entry that is null or
            // has fewer than two items makes parse return false and is ignored.
            public void onPresetClick(int position, String preset) {
                GradientCodec codec = new GradientCodec();
                if (codec.parse(preset)) {
                    gradientView.setStops(
                        codec.getColors(), codec.getPositions());
                    gradientBar.setStops(
                        codec.getColors(), codec.getPositions());
                }
            }
        });
        presetList = ViewUtils.createHorizontalRecyclerView(context);

        presetLayoutManager = new LAutoFitGridLayoutManager(
        context, ResourceUtils.dpToPx(context, 70));
        presetList.setLayoutManager(presetLayoutManager);
        presetList.setAdapter(presetAdapter);
        presetPage.addView(presetList,
        new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT, 1f));

        LinearLayout bottomRow = new LinearLayout(context);
        bottomRow.setOrientation(LinearLayout.HORIZONTAL);
        bottomRow.setPadding(0, ResourceUtils.dpToPx(context, 4), 0, 0);
        presetPage.addView(bottomRow,
        new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
        // A weighted Space pushes the two buttons to the end of the row.
        bottomRow.addView(new Space(context),
        new LinearLayout.LayoutParams(0, 1, 1f));

        int minWidth = ResourceUtils.dpToPx(context, 64);

        AppCompatImageButton savedButton = ViewUtils.createImageButton(context);
        savedButton.setImageDrawable(
            ResourceUtils.getDrawable(context, DrawableIds.sort));
        savedButton.setMinimumWidth(minWidth);
        savedButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens the reorder dialog on a copy of the list.
                showSavedPicker(context,
                    presetLayoutManager, presetAdapter);
            }
        });
        bottomRow.addView(savedButton);

        AppCompatImageButton presetButton = ViewUtils.createImageButton(context);
        presetButton.setImageDrawable(
            ResourceUtils.getDrawable(context, DrawableIds.delete));
        presetButton.setMinimumWidth(minWidth);
        presetButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens the removal dialog on a copy of the list.
                showPresetPicker(context,
                    presetLayoutManager, presetAdapter);
            }
        });
        bottomRow.addView(presetButton);

        // Syncs the preview with the editor's starting stops before tab 1 can be shown.
        gradientBar.setStops(gradientView.getColors(), gradientView.getPositions());
        tabHeader.setSelectedItem(activeTab);
        tabHeader.setupWithPageLayout(scrollParent);

        tabHeader.addTabTextListener(new TabStripLayout.OnTabTextListener() {
            public void onTabText(int index, String text) {
                // When the listener reports index 1, the preview is refreshed from the editor so
                // it reflects edits made on tab 0.
                if (index == 1) {
                    gradientBar.setStops(gradientView.getColors(), gradientView.getPositions());
                }
            }
        });

        dialog.setButtonText(1,
         ResourceUtils.getString(context, 52));
        dialog.setButtonText(0,
         ResourceUtils.getString(context, 54));
        dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            public void onClick2(AlertDialogController d, int buttonId) {
                // The dialog is dismissed for every button; only button 0 also hands the current
                // stops to onApply.
                d.dismiss3();
                if (buttonId == 0) {
                    int[] colors = gradientView.getColors();
                    float[] positions = gradientView.getPositions();
                    onApply(colors, positions);
                }
            }
        });
        dialog.setCloseListener(new AlertDialogController.OnCloseListener() {
            // This runs in the close listener, so pending preset changes and the current tab are
            // written each time it fires.
            public void onClose(AlertDialogController d) {
                presetAdapter.savePresets();
                // Stores "preset" while tab 1 is selected, which createView reads to reopen that
                // tab.
                SettingsDatabase.getInstance().putString(
                    "GradientPicker.Tab",
                    tabHeader.getSelectedItem() == 0 ? "" : "preset");
            }
        });

        dialog.setCustomView(tabLayout);
        dialog.setPercents(100, 0);
        dialog.show();
    }

    @Override
    public void setPickerColor(int pickedColor) {
        // Forwards the color to the open picker and is ignored when none is open.
        if (popup != null) {
            popup.setPickerColor(pickedColor);
        }
    }

///////////////////////////////Afterthoughts/////////////////////////////////

    private static class GradientCodec {
        /**
         * Parallel arrays of equal length, both set to null after a failed parse or a rejected
         * setColors.
         */
        private int[] colors;
        private float[] positions;

        public GradientCodec() { }

        public int[] getColors() {
            return colors;
        }

        public float[] getPositions() {
            return positions;
        }

        /**
         * Parses items separated by commas, each "color:position"; fewer than two items counts as
         * failure. For example, "5:0.0,7:1.0" gives colors {5, 7} and positions {0.0, 1.0}.
         */
        public boolean parse(String serialized) {
            if (serialized == null) {
                colors = null;
                positions = null;
                return false;
            }
            String[] items = serialized.split(",");
            int count = items.length;
            if (count < 2) {
                colors = null;
                positions = null;
                return false;
            }
            // Arrays are reused when the count matches, so arrays returned earlier by getColors
            // are overwritten in place by the next parse of equal length.
            if (colors == null || colors.length != count) {
                colors = new int[count];
                positions = new float[count];
            }
            for (int i = 0; i < count; ++i) {
                String[] parts = items[i].split(":");
                try {
                    colors[i] = Integer.parseInt(parts[0]);
                } catch (Throwable ignore) {
                    // An unreadable color falls back to 0xFFffffFF for the first item and
                    // 0xFF000000 for the rest.
                    colors[i] = i == 0 ? 0xFFffffFF : 0xFF000000;
                }
                try {
                    // An item with no ':' makes parts[1] throw, which is caught here, so the
                    // position becomes 0.
                    positions[i] = Float.parseFloat(parts[1]);
                } catch (Throwable ignore) {
                    positions[i] = 0f;
                }
            }
            return true;
        }

        /**
         * Inverse of parse: colors {5, 7} with positions {0f, 1f} give "5:0.0,7:1.0". With no
         * colors it returns an empty string.
         */
        public String serialize() {
            if (colors == null) return "";
            StringBuilder sb = new StringBuilder();
            int count = colors.length;
            for (int i = 0; i < count; ++i) {
                if (i > 0) {
                    sb.append(",");
                }
                sb.append(colors[i])
                  .append(":")
                  .append(positions[i]);
            }
            return sb.toString();
        }

        public void setColors(int[] colors, float[] positions) {
            // Rejects null arrays, unequal lengths or fewer than two stops, leaving the codec
            // empty so serialize returns an empty string.
            if (colors == null || positions == null ||
            colors.length != positions.length || colors.length < 2) {
                this.colors = null;
                this.positions = null;
                return;
            }
            if (this.colors == null ||
            this.colors.length != colors.length) {
                this.colors = new int[colors.length];
                this.positions = new float[colors.length];
            }
            System.arraycopy(colors, 0, this.colors, 0, colors.length);
            System.arraycopy(positions, 0, this.positions, 0, positions.length);
        }
    }

    private static class PresetAdapter extends DraggableAdapter {
        /**
         * Serialized gradients, newest at index 0; entries are compared as exact strings.
         */
        private final List presets;
        /**
         * Chosen at construction; editable rows get a drag handle under the gradient bar.
         */
        private final boolean editable;
        /**
         * Changes not yet written; savePresets resets it to 0.
         */
        private int changeCount;
        private OnPresetClickListener listener;
        private final GradientCodec codec;

        /**
         * The database row named "PRESET" under "GradientPicker"; stays null until found here or
         * inserted on the first save.
         */
        SettingsDatabase.PresetEntry savedPreset; 

        public PresetAdapter() {
            this.presets = new LinkedList();
            this.codec = new GradientCodec();
            this.editable = false;

            // Only the first entry named "PRESET" is read; "\\|" escapes '|', which split would
            // otherwise treat as regex alternation.
            List<SettingsDatabase.PresetEntry> items =
                SettingsDatabase.getInstance().getPresets("GradientPicker");
            for (SettingsDatabase.PresetEntry item : items) {
                if (item.name.equals("PRESET")) {
                    savedPreset = item;
                    String[] presets = item.getString("gradients", "")
                    .split("\\|");
                    for (String preset : presets) {
                        this.presets.add(preset);
                    }
                    break;
                }
            }
        }

        /**
         * Copies only the list contents; the copy starts with no savedPreset, no listener and a
         * changeCount of 0.
         */
        public PresetAdapter(PresetAdapter adapter, boolean editable) {
            this.presets = new LinkedList();
            this.codec = new GradientCodec();

            this.editable = editable;
            this.presets.addAll(adapter.presets);
        }

        /**
         * Writes after every third change: counts 1 and 2 wait, count 3 saves and savePresets
         * resets the count to 0.
         */
        private void scheduleSave() {
            if (++changeCount >= 3) {
                savePresets();
            }
        }

        @Override
        public void onItemClick(int i, DraggableHolder holder) {
            dispatchClick(i, (PresetViewHolder) holder);
        }

        public boolean addPreset(int[] colors, float[] positions) {
            // Serializing first lets identical gradients be found by plain string comparison.
            codec.setColors(colors, positions);
            String preset = codec.serialize();
            int count = presets.size();
            for (int i = 0; i < count; ++i) {
                if (((String)presets.get(i)).equals(preset)) {
                    // Already newest, so nothing moves and nothing is counted.
                    if (i == 0) return true;
                    presets.remove(i);
                    presets.add(0, preset);
                    notifyItemMoved(i, 0);
                    scheduleSave();
                    return true;
                }
            }
            // The limit of 100 applies only to new entries; moving a duplicate to the front always
            // succeeds.
            if (presets.size() >= 100) return false;
            presets.add(0, preset);
            notifyItemInserted(0);
            scheduleSave();
            return true;
        }

        public void bindItem(PresetViewHolder holder, int position) {
            // Parses through the adapter's shared codec; the resulting arrays are passed straight
            // to the row's bar.
            codec.parse((String) presets.get(position));
            holder.gradientView.setStops(
                codec.getColors(), codec.getPositions());
        }

        @Override
        public PresetViewHolder onCreateViewHolder(
        ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            // Editable rows stack the bar above a full-width drag handle; other rows are the bare
            // bar.
            if (editable) {
                LinearLayout layout = new LinearLayout(context);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setBackgroundResource(DrawableIds.itemBackground);
                RecyclerView.LayoutParams layoutParams =
                new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.bottomMargin = ResourceUtils.dpToPx(context, 8);
                layout.setLayoutParams(layoutParams);

                GradientBar view = new GradientBar(context);
                view.setMinimumHeight(ResourceUtils.dpToPx(context, 48));
                layout.addView(view);

                AppCompatImageView toggle = ViewUtils.createImageView(context);
                toggle.setScaleType(ImageView.ScaleType.CENTER);
                toggle.setBackgroundColor(
                    ResourceUtils.getColor(context, ColorIds.handleBackground));
                toggle.setImageDrawable(
                    ResourceUtils.getDrawable(context, DrawableIds.dragHandle));
                LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewUtils.getMinHeight(context));
                int margin = ViewUtils.getTwoDp(context);
                params.leftMargin = margin;
                params.rightMargin = margin;
                params.bottomMargin = margin;
                layout.addView(toggle, params);

                return (PresetViewHolder) bindListeners(new PresetViewHolder(layout, view), false, false, toggle);
            }
            GradientBar view = new GradientBar(context);
            view.setMinimumHeight(ResourceUtils.dpToPx(context, 48));
            return (PresetViewHolder)
            bindListeners(new PresetViewHolder(view, view), true, false, null);
        }

        public void dispatchClick(int position, PresetViewHolder holder) {
            // Taps are ignored while dragging is enabled, and exceptions thrown by the listener
            // are logged instead of propagated.
            if (isDragEnabled()) return;
            if (listener != null) {
                try {
                    listener.onPresetClick(
                        position, (String) presets.get(position));
                } catch (Exception ex) {
                    Logger.error(ex);
                }
            }
        }

        /**
         * With reshuffle false the removal is not counted, so nothing saves it unless the caller
         * persists it, as copyFrom does.
         */
        public void removePreset(int position, boolean reshuffle) {
            presets.remove(position);
            notifyItemRemoved(position);
            if (reshuffle) {
                scheduleSave();
            }
        }

        public void savePresets() {
            // Writes nothing when there are no pending changes. Each entry is followed by '|', so
            // entries "a" and "b" are stored as "a|b|"; split drops the trailing empty piece when
            // reading back.
            if (changeCount > 0) {
                StringBuilder sb = new StringBuilder();
                for (Object preset : presets) {
                    sb.append("").append(preset).append("|");
                }
                // The first save inserts the row and keeps it, so later saves update the same row.
                if (savedPreset == null) {
                    savedPreset = new SettingsDatabase.PresetEntry();
                    savedPreset.name = "PRESET";
                    savedPreset.putString("gradients", sb.toString());
                    SettingsDatabase.getInstance().insertPreset("GradientPicker", savedPreset);
                } else {
                    savedPreset.putString("gradients", sb.toString());
                    SettingsDatabase.getInstance().updatePreset(savedPreset);
                }
                changeCount = 0;
            }
        }

        /**
         * Replaces the whole list and counts one change so the save happens immediately, not after
         * three changes.
         */
        public void copyFrom(PresetAdapter adapter) {
            presets.clear();
            presets.addAll(adapter.presets);
            notifyDataSetChanged();

            changeCount++;
            savePresets();
        }

        public void setListener(OnPresetClickListener listener) {
            this.listener = listener;
        }

        @Override
        public boolean onItemMove(int from, int to) {
            if (from < to) {
                for (int i = from; i < to; ++i) {
                    Collections.swap(presets, i, i + 1);
                }
            } else {
                for (int i = from; i > to; --i) {
                    Collections.swap(presets, i, i - 1);
                }
            }
            notifyItemMoved(from, to);

            return true;
        }

        @Override
        public int getItemCount() {
            return presets.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((PresetViewHolder) holder, position);
        }

        public static interface OnPresetClickListener {
            void onPresetClick(int position, String preset);
        }

        public static class PresetViewHolder extends DraggableHolder {
            /**
             * The bar that bindItem fills; itemView can be the wrapper layout that also holds the
             * drag handle.
             */
            public final GradientBar gradientView;

            public PresetViewHolder(View v, GradientBar gradientView) {
                super(v);
                this.gradientView = gradientView;
            }

            @Override
            public void onItemSelected() {
                // The row background switches between the item drawable here and the list
                // background color in onItemClear.
                itemView.setBackgroundResource(DrawableIds.itemBackground);
            }

            @Override
            public void onItemClear() {
                itemView.setBackgroundColor(
                    ResourceUtils.getColor(itemView.getContext(), ThemeColors.listBackground));
            }
        }
    }
}
