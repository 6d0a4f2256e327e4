/*
 * Represents a crop aspect ratio as a width and height pair with a stored record id and a checked
 * flag, and holds the dialogs that manage and pick ratios. A fixed preset list sits beside user
 * ratios stored under the "Crop.RatioList" preset key, which loadSavedRatios reads back while
 * deleting bad or surplus records. showCropDialog puts a CropRatioAdapter in a toolbar's
 * RecyclerView. The toolbar's add action opens showCustomDialog, and its delete toggle reveals
 * per-row delete buttons. Both edits write to SettingsDatabase at once and mark the adapter
 * changed, and closing the list dialog after any change fires the ConfirmCallback.
 */
package app.activity;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import app.database.SettingsDatabase;
import logging.Logger;
import app.filename.PresetToolbar;
import app.resources3.DimenIds;
import app.resources3.DrawableIds;
import app.storage2.FormatUtils;
import app.storage2.TemplateFormatter;
import app.stringkeys.ResourceUtils;
import lib.widget.AlertDialogController;
import lib.widget.DraggableAdapter;
import lib.widget.ErrorReports;
import lib.widget.ViewUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class CropRatio {
    public interface ConfirmCallback {
        void onConfirmed();
    }

    /**
     * Record id of the stored preset, used later to delete it; every entry built in the static
     * preset block uses 0.
     */
    private final long id;
    private final int width;
    private final int height;
    /**
     * Selection flag: false at construction, flipped by toggle and cleared by uncheck.
     */
    private boolean checked;

    public CropRatio(long id, int width, int height) {
        this.id = id;
        this.width = width;
        this.height = height;
        this.checked = false;
    }

    /**
     * Joins each ratio's getSizeText with commas, so ratios 16x9 and 4x3 give "16x9,4x3" and an
     * empty array gives an empty string.
     */
    public static String join(CropRatio[] ratios) {
        String result = "";

        for (int i = 0; i < ratios.length; i++) {
            if (i > 0) {
                result += ",";
            }

            result += ratios[i].getSizeText();
        }

        return result;
    }

    /**
     * Fixed-size list from Arrays.asList; the adapter only checks new ratios against it to refuse
     * duplicates and never shows it as rows.
     */
    private static final List PRESETS;

    static {
        // Built-in ratios; the first entry (0:0) has no fixed ratio.
        PRESETS = Arrays.asList(
                new CropRatio(0, 0, 0),
                new CropRatio(0, 1, 1),
                new CropRatio(0, 3, 2),
                new CropRatio(0, 4, 3),
                new CropRatio(0, 16, 9),
                new CropRatio(0, 21, 9),
                new CropRatio(0, 3, 1),
                new CropRatio(0, 5, 3),
                new CropRatio(0, 5, 4),
                new CropRatio(0, 8, 3),
                new CropRatio(0, 8, 5)
        );
    }

    public static List getPresets() {
        return PRESETS;
    }

    /**
     * Builds one ratio per "Crop.RatioList" record, in the order the database returns them, with
     * missing w or h keys read as 0.
     */
    public static List loadSavedRatios() {
        ArrayList list = new ArrayList();

        for (SettingsDatabase.PresetEntry entry :
        (List<SettingsDatabase.PresetEntry>) SettingsDatabase.getInstance().getPresets("Crop.RatioList")) {
            int width = entry.getInt("w", 0);
            int height = entry.getInt("h", 0);

            // Records with a non-positive side, and every valid record after the first ten kept,
            // are deleted from the database when they have a record id, not just skipped, so the
            // stored list stays within the same 10-item cap canAddMore enforces.
            if (width <= 0 || height <= 0 || list.size() >= 10) {
                if (entry.recordId >= 0) {
                    SettingsDatabase.getInstance().deletePreset(entry.recordId);
                }

                continue;
            }

            list.add(new CropRatio(entry.recordId, width, height));
        }

        return list;
    }

    /**
     * Lets the user reorder a copy of the selection in an order dialog, so the caller's selection
     * array itself is never rearranged.
     */
    public static void showPicker(
            final Context context,
            final CropRatio[] original,
            CropRatio[] selection,
            final RatiosCallback callback
    ) {
        // Working copy that the order dialog rearranges and that onConfirm hands to the callback.
        final CropRatio[] selected = new CropRatio[selection.length];

        for (int i = 0; i < selected.length; i++) {
            selected[i] = selection[i];
        }

        OrderDialog.showOrderDialog(
                context,
                selected,
                0,
                new OrderDialog.OrderDialogListener() {
                    @Override
                    public String formatItem(Context context, Object obj) {
                        return formatRatio(context, (CropRatio) obj);
                    }

                    public String formatRatio(Context context, CropRatio ratio) {
                        return ratio.toLabel(context, false);
                    }

                    @Override
                    public void onConfirm() {
                        try {
                            // Exceptions thrown by the callback are logged rather than propagated
                            // out of the dialog's confirm handling.
                            callback.onRatiosSelected(selected);
                        } catch (Exception e) {
                            Logger.error(e);
                        }
                    }

                    @Override
                    public void onReset() {
                        // Reset copies original element by element into the working copy, so
                        // original must be at least as long as selection.
                        for (int i = 0; i < selected.length; i++) {
                            selected[i] = original[i];
                        }
                    }

                    @Override
                    public void onDismiss() {
                        ActionHelper.handleEvent(this);
                    }
                }
        );
    }

    /**
     * Opens a width : height entry dialog for one new ratio; when 10 ratios are already stored,
     * canAddMore shows its message and the dialog never opens.
     */
    private static void showCustomDialog(
            final Context context,
            final RecyclerView recyclerView,
            final CropRatioAdapter adapter
    ) {
        if (!adapter.canAddMore(context)) {
            return;
        }

        final AlertDialogController dialog = new AlertDialogController(context);

        LinearLayout view = new LinearLayout(context);
        view.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout.LayoutParams width = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1.0f
        );

        TextInputLayout widthContainer = ViewUtils.createTextInputLayout(context);
        widthContainer.setHint(ResourceUtils.getString(context, 104));
        view.addView(widthContainer, width);

        // requireNonNull fails fast if the created layout holds no EditText, since the button
        // listener reads both fields.
        final EditText widthEditText = widthContainer.getEditText();
        Objects.requireNonNull(widthEditText);
        widthEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        ViewUtils.setImeAction(widthEditText, EditorInfo.IME_ACTION_NEXT);
        widthEditText.setMinimumWidth(ResourceUtils.dpToPx(context, 90));

        TextView separator = ViewUtils.createStartAlignedTextView(context);
        separator.setText(" : ");
        view.addView(separator);

        LinearLayout.LayoutParams height = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1.0f
        );

        TextInputLayout heightContainer = ViewUtils.createTextInputLayout(context);
        heightContainer.setHint(ResourceUtils.getString(context, 105));
        view.addView(heightContainer, height);

        final EditText heightEditText = heightContainer.getEditText();
        Objects.requireNonNull(heightEditText);
        heightEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        ViewUtils.setImeAction(heightEditText, EditorInfo.IME_ACTION_DONE);
        heightEditText.setMinimumWidth(ResourceUtils.dpToPx(context, 90));

        dialog.setButtonText(
                1,
                ResourceUtils.getString(context, 52)
        );

        dialog.setButtonText(
                0,
                ResourceUtils.getString(context, 73)
        );

        dialog.setButtonListener(
                new AlertDialogController.OnButtonClickListener() {
                    @Override
                    public void onClick2(AlertDialogController dialog, int button) {
                        // Button 0 adds the ratio, any other button just closes the dialog
                        if (button == 0) {
                            // Empty or non-numeric input reads as 0, which addRatio rejects, so
                            // the dialog stays open; it closes on this button only after a ratio
                            // was actually stored.
                            if (
                                    adapter.addRatio(
                                            context,
                                            ViewUtils.getIntText(widthEditText, 0),
                                            ViewUtils.getIntText(heightEditText, 0)
                                    )
                            ) {
                                int count = adapter.getItemCount();

                                // After a successful add the count is at least 1; the guard just
                                // keeps an empty list from being scrolled.
                                if (count > 0) {
                                    ViewUtils.scrollToCenter(recyclerView, count);
                                }

                                dialog.dismiss3();
                            }
                        } else {
                            dialog.dismiss3();
                        }
                    }
                }
        );

        dialog.setCustomView(view);
        dialog.show();
    }

    /**
     * Shows the saved-ratio list with add and delete controls; every edit is saved immediately, so
     * the single button only dismisses.
     */
    public static void showCropDialog(
            final Context context,
            final ConfirmCallback callback
    ) {
        final AlertDialogController dialog = new AlertDialogController(context);
        // Constructing the adapter loads the saved ratios and prunes invalid or surplus records
        // from the database.
        final CropRatioAdapter adapter = new CropRatioAdapter();

        PresetToolbar toolbar = new PresetToolbar(context);
        final RecyclerView recyclerView = toolbar.getRecyclerView();
        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);

        toolbar.setOnEventListener(
                new PresetToolbar.ToolbarListener() {
                    @Override
                    public void onAddClicked() {
                        showCustomDialog(context, recyclerView, adapter);
                    }

                    @Override
                    public void onDeleteToggled(boolean on) {
                        adapter.setEditMode(on);
                    }
                }
        );

        dialog.setTitle2(ResourceUtils.getString(context, 686));

        dialog.setButtonText(
                1,
                ResourceUtils.getString(context, 53)
        );

        dialog.setButtonListener(
                new AlertDialogController.OnButtonClickListener() {
                    @Override
                    public void onClick2(AlertDialogController dialog, int button) {
                        dialog.dismiss3();
                    }
                }
        );

        dialog.setCloseListener(
                new AlertDialogController.OnCloseListener() {
                    @Override
                    public void onClose(AlertDialogController dialog) {
                        // The callback runs only if a ratio was added or deleted while this dialog
                        // was open; a null callback is allowed.
                        if (adapter.isChanged()) {
                            if (callback != null) {
                                try {
                                    callback.onConfirmed();
                                } catch (Exception e) {
                                    Logger.error(e);
                                }
                            }
                        }
                    }
                }
        );

        dialog.setCustomView(toolbar);
        dialog.setSize(420, 0);
        dialog.show();
    }

    /**
     * Hands the items to an ArgReorderer keyed by getSizeText, so ratios with equal sides share a
     * key; for example, any two 16:9 entries both give "16x9".
     */
    public static void showRatioSelector(
            String title,
            CropRatio[] allItems,
            CropRatio[] checkedItems,
            int dialogId
    ) {
        ArgReorderer reorderer = new ArgReorderer() {
            @Override
            public String keyOf(Object obj) {
                return toKey((CropRatio) obj);
            }

            public String toKey(CropRatio ratio) {
                return ratio.getSizeText();
            }
        };

        reorderer.reorderByKeys(title, allItems, checkedItems, dialogId);
    }

    /**
     * A zero width marks the free "0:0" preset and yields a fixed resource string; otherwise
     * isVertical passes height first, so a 16x9 ratio is formatted from (9, 16).
     */
    public String toLabel(Context context, boolean isVertical) {
        if (width == 0) {
            return ResourceUtils.getString(context, 698);
        }

        if (isVertical) {
            return FormatUtils.formatRatioInt(height, width);
        }

        return FormatUtils.formatRatioInt(width, height);
    }

    public int getHeight() {
        return height;
    }

    public long getId() {
        return id;
    }

    public String getSizeText() {
        return width + "x" + height;
    }

    public int getWidth() {
        return width;
    }

    public boolean isChecked() {
        return checked;
    }

    /**
     * Compares the sides exactly and in order, so 16x9 does not match (9, 16); addRatio puts the
     * larger side first before calling it.
     */
    public boolean matches(int width, int height) {
        return this.width == width && this.height == height;
    }

    public void uncheck() {
        this.checked = false;
    }

    public void toggle() {
        this.checked = !this.checked;
    }

    /**
     * Backs the list with saved ratios only; presets are used just for duplicate checks. editMode
     * sets delete-button visibility, and changed records any add or delete for the close callback.
     */
    private static class CropRatioAdapter extends DraggableAdapter {
        private final List ratios;
        private final List presets;
        private boolean editMode = false;
        private boolean changed = false;

        /**
         * One listener is shared by every row's delete button; the row leaves the list only after
         * the database delete reports success, and a negative position is ignored.
         */
        private final View.OnClickListener deleteClickListener =
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int position = getHolderPosition(view);

                        if (
                                position >= 0
                                        && SettingsDatabase.getInstance().deletePreset(
                                        ((CropRatio) ratios.get(position)).getId()
                                )
                        ) {
                            ratios.remove(position);
                            notifyItemRemoved(position);
                            changed = true;
                        }
                    }
                };

        public static class RatioViewHolder extends DraggableAdapter.DraggableHolder {
            public final TextView titleView;
            public final ImageButton deleteButton;

            public RatioViewHolder(View view, TextView textView, ImageButton imageButton) {
                super(view);
                this.titleView = textView;
                this.deleteButton = imageButton;

                // Keeps the holder as the button's tag, so a click on the shared delete listener
                // can be traced back to this row.
                imageButton.setTag(this);
            }
        }

        /**
         * Returns true only when a new ratio was stored: both sides positive and unequal, room
         * under the 10-item cap, and no preset or saved ratio with the same sides. Equal sides,
         * including 1:1, are refused without a message. Entering 9 and 16 swaps to 16x9, which
         * matches a preset, so a message names the ratio and false is returned.
         */
        public boolean addRatio(Context context, int width, int height) {
            boolean added = false;
            boolean exists = false;

            if (width > 0 && height > 0 && width != height) {
                if (!canAddMore(context)) {
                    return false;
                }

                // Store the ratio with the larger side first
                if (height > width) {
                    int tmp = width;
                    width = height;
                    height = tmp;
                }

                for (Object obj : presets) {
                    if (((CropRatio) obj).matches(width, height)) {
                        exists = true;
                        break;
                    }
                }

                if (!exists) {
                    for (Object obj : ratios) {
                        if (((CropRatio) obj).matches(width, height)) {
                            exists = true;
                            break;
                        }
                    }
                }

                // The record name is the current time in milliseconds; the new CropRatio takes
                // entry.recordId after insertPreset, and that id is what the delete listener later
                // removes.
                if (!exists) {
                    SettingsDatabase.PresetEntry entry = new SettingsDatabase.PresetEntry();
                    entry.name = "" + new Date().getTime();
                    entry.putInt("w", width);
                    entry.putInt("h", height);

                    added = SettingsDatabase.getInstance().insertPreset(
                            "Crop.RatioList",
                            entry
                    );

                    if (added) {
                        ratios.add(new CropRatio(entry.recordId, width, height));
                        notifyItemInserted(ratios.size() - 1);
                        changed = true;
                    }

                    return added;
                }

                // Reached only for a duplicate: the message shows the existing ratio, and added is
                // still false.
                TemplateFormatter template = new TemplateFormatter(
                        ResourceUtils.getString(context, 692)
                );

                template.set("name", FormatUtils.formatRatioInt(width, height));
                ErrorReports.showMessage(context, template.format());
                return added;
            } else {
                return false;
            }
        }

        public CropRatioAdapter() {
            ratios = CropRatio.loadSavedRatios();
            presets = CropRatio.getPresets();
        }

        /**
         * The limit of 10 matches the one loadSavedRatios enforces; when full, a message naming
         * the limit is shown here, so callers need no message of their own.
         */
        public boolean canAddMore(Context context) {
            boolean allowed = ratios.size() < 10;

            if (!allowed) {
                TemplateFormatter template = new TemplateFormatter(
                        ResourceUtils.getString(context, 693)
                );

                template.set("max", "10");
                ErrorReports.showMessage(context, template.format());
            }

            return allowed;
        }

        public boolean isChanged() {
            return changed;
        }

        /**
         * Delete buttons follow editMode, and labels always use the horizontal width-first form.
         */
        public void bindRatio(RatioViewHolder holder, int position) {
            CropRatio ratio = (CropRatio) ratios.get(position);
            holder.deleteButton.setVisibility(editMode ? View.VISIBLE : View.GONE);

            TextView textView = holder.titleView;
            textView.setText(ratio.toLabel(textView.getContext(), false));
        }

        /**
         * Builds each row in code: a single-line label taking the spare width and a padding-free,
         * transparent delete button, then registers the holder with bindListeners.
         */
        @Override
        public RatioViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();

            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setGravity(Gravity.CENTER_VERTICAL);
            layout.setBackgroundResource(DrawableIds.rowBackground);

            int padding = ResourceUtils.getDimensionPixelSize(
                    context,
                    DimenIds.rowPaddingHorizontal
            );

            layout.setPadding(padding, 0, padding, 0);

            int height = ResourceUtils.getDimensionPixelSize(
                    context,
                    DimenIds.rowMinHeight
            );

            layout.setMinimumHeight(height);

            layout.setLayoutParams(
                    new RecyclerView.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    )
            );

            TextView textView = ViewUtils.createGravityTextView(
                    context,
                    Gravity.CENTER_VERTICAL
            );

            textView.setSingleLine(true);

            layout.addView(
                    textView,
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            1.0f
                    )
            );

            AppCompatImageButton deleteButton = ViewUtils.createImageButton(context);
            deleteButton.setImageDrawable(
                    ResourceUtils.getDrawable(context, DrawableIds.deleteIcon)
            );

            deleteButton.setPadding(0, 0, 0, 0);
            deleteButton.setBackgroundColor(Color.TRANSPARENT);
            deleteButton.setOnClickListener(deleteClickListener);
            layout.addView(deleteButton);

            return (RatioViewHolder) bindListeners(
                    new RatioViewHolder(layout, textView, deleteButton),
                    false,
                    false,
                    null
            );
        }

        /**
         * Rebinds every row so each delete button's visibility matches the new mode.
         */
        public void setEditMode(boolean on) {
            editMode = on;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return ratios.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindRatio((RatioViewHolder) holder, position);
        }
    }

    public interface RatiosCallback {
        void onRatiosSelected(CropRatio[] ratios);
    }
}
