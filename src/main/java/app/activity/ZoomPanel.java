/*
 * Provides a title-bar zoom control: a fit button, a zoom percentage label that opens a dropdown
 * zoom menu, and a hold-to-compare button. The menu offers a zoom slider, exact entry, up to three
 * saved presets, background mode toggles, a background settings dialog and a canvas color palette.
 * Presets and the maximum zoom are kept in zoomPresets and photoView, and SettingsDatabase stores
 * them; loadZoomSettings reads them back and the preset editor writes them, both through
 * applyZoomSettings. onLayout turns the bar width into a size class and sends a delayed message
 * through the weak handler. updateButtonVisibility then combines that class with the scale and
 * compare flags to decide which side buttons show. setPhotoView must be called before the menus or
 * settings are used, because most paths dereference photoView without a check.
 */
package app.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import app.curve.ColorMode;
import app.database.SettingsDatabase;
import app.resources3.DrawableIds;
import app.resources3.ViewIds;
import app.shape.Alignment;
import app.stringkeys.ResourceUtils;
import app.storage.DeviceInfo;
import app.storage2.FormatUtils;
import app.storage2.TemplateFormatter;
import app.storage2.WeakHandler;
import lib.widget.AlertDialogController;
import lib.widget.ColorChip;
import lib.widget.ColorPaletteRow;
import lib.widget.ColorPickerPanel;
import lib.widget.DropdownPopup;
import lib.widget.LabeledSlider;
import lib.widget.ViewUtils;
import ui.drawable.PaddedDrawable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

/**
 * fitButton, zoomRow, zoomText and compareButton are created in initViews. Every method that
 * touches them relies on that having run first.
 */
public class ZoomPanel extends TitleBar implements WeakHandler.MessageListener {

    /**
     * Receives the scale factor (1.0 is 100%) after setZoom applies it to the view.
     */
    public interface ZoomListener {
        void onZoomChanged(float scale);
    }

    private ImageButton fitButton;
    private ImageButton compareButton;
    private LinearLayout zoomRow;
    private TextView zoomText;

    /**
     * The viewer this panel controls, set through setPhotoView. Only setZoom and the preset
     * editor's initial maximum check it for null.
     */
    ColorMode photoView;
    /**
     * Three preset percentages, kept sorted ascending. Empty slots hold -1, so they sort first,
     * and every reader skips values that are 0 or less.
     */
    final int[] zoomPresets = new int[3];

    /**
     * scaleEnabled, compareEnabled and sizeClass are the only inputs to updateButtonVisibility.
     */
    private boolean scaleEnabled = true;
    private boolean compareEnabled = false;
    /**
     * 0 is a wide bar, 1 is narrower and 2 is the narrowest. onLayout sets it from the width in
     * dp.
     */
    private int sizeClass = 0;
    private ZoomListener zoomListener;

    /**
     * Highlight tint from initViews. It is reused for the zoom label background and the dropdown
     * arrow added in updateButtonSizing.
     */
    private ColorStateList tint;

    /**
     * Carries the delayed visibility refresh that onLayout posts back to onMessage2 on this panel.
     */
    private final WeakHandler handler = new WeakHandler(this);
    /**
     * The most recently shown zoom menu, kept so closePopup can dismiss it.
     */
    private DropdownPopup zoomPopup;

    public ZoomPanel(Context context) {
        super(context);
    }

    @Override
    public void onMessage2(WeakHandler target, Message msg) {
        // Only message 0 from this panel's own handler is handled. It runs the deferred button
        // visibility refresh after a size class change.
        if (target == handler) {
            switch (msg.what) {
                case 0: {
                    updateButtonVisibility();
                    break;
                }
            }
        }
    }

    /**
     * Opens a color picker seeded from the chip and writes the chosen color back only to the chip.
     * The calling dialog reads the chip later, when it is confirmed. allowTransparent is true for
     * grid colors and false for checkerboard colors.
     */
    private void openColorPicker(final ColorChip target, boolean allowTransparent) {
        final ColorPickerPanel panel = new ColorPickerPanel() {
            @Override
            public int getInitialColor() {
                return target.getColor();
            }

            @Override
            public void onColorSelected(int color) {
                target.setColor(color);
            }
        };
        panel.setAlphaEnabled(allowTransparent);
        panel.buildLayout(getContext());
    }

    /**
     * Prompts for an exact zoom percentage, prefilled with the value passed in (the menu slider's
     * current progress).
     */
    private void showZoomInputDialog(final int value) {
        final Context context = getContext();
        AlertDialogController ac = new AlertDialogController(context);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);

        final EditText editText = ViewUtils.createNoSuggestionsEditText(context);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        ViewUtils.setImeAction(editText, EditorInfo.IME_ACTION_DONE);
        editText.setMinimumWidth(ResourceUtils.dpToPx(context, 100));
        // The cursor is moved to the end afterwards, so typing continues after the prefilled
        // number.
        editText.setText("" + value);
        ViewUtils.moveCursorToEndPosted(editText);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        layoutParams.setMarginEnd(ResourceUtils.dpToPx(context, 8));
        layout.addView(editText, layoutParams);

        TextView unitText = ViewUtils.createStartAlignedTextView(context);
        unitText.setText(FormatUtils.getPercentSign());
        layout.addView(unitText);

        ac.setButtonText(1, ResourceUtils.getString(context, 52));
        ac.setButtonText(0, ResourceUtils.getString(context, 54));
        ac.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController ac, int button) {
                ac.dismiss();
                // Button 0 confirms and the other button only closes the dialog. Any result below
                // 1, including the 0 fallback given to getIntText, is raised to 1, so the smallest
                // zoom that can be requested is 1% (scale 0.01).
                if (button == 0) {
                    int value = ViewUtils.getIntText(editText, 0);
                    setZoom(Math.max(value, 1));
                }
            }
        });
        ac.setCustomView(layout);
        ac.show();
    }

    /**
     * Sub-dialog of the preset editor for choosing the maximum zoom. It edits the editor's working
     * state in place: tempMaxScale is a one-element box, currentSelection holds indices into
     * values, and allButtons are the editor's grid buttons.
     */
    private void showPresetPicker(final int[] tempMaxScale,
                                  final Button previewButton,
                                  final int[] values,
                                  final Button[] allButtons,
                                  final ArrayList currentSelection) {
        final Context context = getContext();
        AlertDialogController ac = new AlertDialogController(context);
        ac.setTitle2(ResourceUtils.getString(context, 412));
        ac.setButtonText(1, ResourceUtils.getString(context, 52));

        // only values of 100% and above can be chosen as the maximum
        int start = values.length;
        // values is ascending, so every entry from the first one of 100 or more onward qualifies.
        // With the editor's table, start is 3 (100%), giving 25 - 3 = 22 choices from 100% to
        // 4000%.
        for (int i = 0; i < values.length; i++) {
            if (values[i] >= 100) {
                start = i;
                break;
            }
        }
        int count = values.length - start;
        ArrayList items = new ArrayList<>();
        // Stays -1, so no item is checked, when the current maximum is not in the list, for
        // example a view maximum of 250%.
        int index = -1;
        for (int i = 0; i < count; i++) {
            int value = values[start + i];
            if (value == tempMaxScale[0]) {
                index = i;
            }
            items.add(new AlertDialogController.ListItem(FormatUtils.formatPercentLong(value)));
        }
        ac.setSingleChoiceItems(items, index);

        // which is a position in the filtered list, so finalStart maps it back to an index in
        // values. For example, item 0 maps to values[3], which is 100.
        final int finalStart = start;
        ac.setItemListener(new AlertDialogController.OnItemClickListener() {
            @Override
            public void onItemClick(AlertDialogController ac, int which) {
                ac.dismiss();
                tempMaxScale[0] = values[finalStart + which];
                // Deselects every chosen preset above the new maximum. The loop walks backwards
                // because remove(int) shifts later items down. For example, picking 200% while
                // 300% is selected drops 300%.
                for (int i = currentSelection.size() - 1; i >= 0; --i) {
                    int value = (Integer) currentSelection.get(i);
                    if (values[value] > tempMaxScale[0]) {
                        currentSelection.remove(i);
                        allButtons[value].setSelected(false);
                    }
                }
                previewButton.setText(FormatUtils.formatPercentLong(tempMaxScale[0]));
            }
        });

        ac.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController ac, int button) {
                ac.dismiss();
            }
        });
        ac.show();
    }

    /**
     * Dialog for choosing up to three presets from a 25-value grid and for setting the maximum
     * zoom. Changes stay in local state (currentSelection, tempMaxScale) until confirm. Confirm
     * saves them through applyZoomSettings and then runs task, so the caller can refresh its
     * buttons and slider.
     */
    final void showPresetEditor(final Runnable task) {
        final Context context = getContext();
        AlertDialogController ac = new AlertDialogController(context);

        ac.setButtonText(1, ResourceUtils.getString(context, 52));
        ac.setButtonText(0, ResourceUtils.getString(context, 54));

        final int padding = ResourceUtils.dpToPx(context, 8);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        TextView info = ViewUtils.createStartAlignedTextView(context);
        // The template's max placeholder receives the slot count, 3.
        TemplateFormatter tf = new TemplateFormatter(ResourceUtils.getString(context, 413));
        tf.set("max", "" + zoomPresets.length);
        info.setText(tf.format());
        layout.addView(info);

        // Boxed in a one-element array so the anonymous listeners can change the working maximum.
        // It starts as the view's maximum scale in percent (truncated), or 200 when there is no
        // view.
        final int[] tempMaxScale = new int[1];
        if (photoView != null) {
            tempMaxScale[0] = (int) (photoView.getMaxScale() * 100);
        } else {
            tempMaxScale[0] = 200;
        }
        // Selectable percentages, which must stay ascending and 25 long. The picker's start search
        // assumes the order, and itemCount and the 5-per-row grid assume the length.
        final int[] values = new int[]{
            25, 50, 75, 100, 125, 150, 200, 300, 400, 500,
            600, 700, 800, 900, 1000, 1100, 1200, 1300, 1400, 1500,
            2000, 2500, 3000, 3500, 4000,
        };
        // Holds Integer indices into values, not percentages, in zoomPresets order. Presets
        // missing from values, and -1 slots, are left out, so their values start unselected.
        final ArrayList currentSelection = new ArrayList<>();
        for (int i = 0; i < zoomPresets.length; ++i) {
            int value = zoomPresets[i];
            for (int j = 0; j < values.length; ++j) {
                if (values[j] == value) {
                    currentSelection.add(j);
                    break;
                }
            }
        }

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = padding;
        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT, 1);

        // Must equal values.length. It sizes allButtons and gives 5 rows of 5.
        final int itemCount = 25;
        final Button[] allButtons = new Button[itemCount];
        final Button previewButton;
        {
            // Shows the working maximum and opens the maximum picker. The grid listener and the
            // picker both relabel it whenever the maximum changes.
            previewButton = ViewUtils.createPlainButton(context);
            previewButton.setText(FormatUtils.formatPercentLong(tempMaxScale[0]));
            previewButton.setSingleLine(true);
            previewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPresetPicker(tempMaxScale, previewButton, values, allButtons, currentSelection);
                }
            });
        }

        View.OnClickListener presetClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag is the index into values set while building the grid. An untagged view
                // is ignored.
                Integer index = (Integer) view.getTag();
                if (index == null) {
                    return;
                }
                if (view.isSelected()) {
                    // index is an Integer, so remove(Object) runs and removes that index by value,
                    // not the item at that position.
                    currentSelection.remove(index);
                    view.setSelected(false);
                    return;
                }

                // when full, the most recently added preset is dropped
                int size = currentSelection.size();
                // When three are already chosen, the most recently added index is evicted and its
                // button unselected. For example, with 100, 200 and 300 chosen in that order,
                // tapping 50 drops 300.
                if (size >= zoomPresets.length) {
                    int last = size - 1;
                    Integer i = (Integer) currentSelection.get(last);
                    currentSelection.remove(last);
                    allButtons[i].setSelected(false);
                }

                currentSelection.add(index);
                view.setSelected(true);
                // Choosing a preset above the maximum raises the maximum to match it. Together
                // with the picker's pruning, this keeps every selected preset at or below the
                // maximum.
                int value = values[index];
                if (value > tempMaxScale[0]) {
                    tempMaxScale[0] = value;
                    previewButton.setText(FormatUtils.formatPercentLong(tempMaxScale[0]));
                }
            }
        };

        LinearLayout rowLayout = null;
        for (int i = 0; i < itemCount; i++) {
            // Starts a new row every 5 buttons. Because i == 0 starts the first row, rowLayout is
            // never null when a button is added.
            if (i % 5 == 0) {
                rowLayout = new LinearLayout(context);
                rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                rowLayout.setGravity(Gravity.CENTER_VERTICAL);
                layout.addView(rowLayout, layoutParams);
            }
            Button button = ViewUtils.createPlainButton(context);
            button.setText(FormatUtils.formatPercentLong(values[i]));
            button.setTag(i);
            button.setSingleLine(true);
            button.setOnClickListener(presetClickListener);
            // i is autoboxed, so contains compares by value against the stored Integer indices.
            if (currentSelection.contains(i)) {
                button.setSelected(true);
            }
            rowLayout.addView(button, btnParams);
            allButtons[i] = button;
        }

        LinearLayout maxScaleRow = new LinearLayout(context);
        maxScaleRow.setOrientation(LinearLayout.HORIZONTAL);
        maxScaleRow.setGravity(Gravity.CENTER_VERTICAL);
        layout.addView(maxScaleRow, layoutParams);

        LinearLayout.LayoutParams maxParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        // The label and the preview button share the row equally by weight.
        maxParams.weight = 1;

        TextView presetText = ViewUtils.createStartAlignedTextView(context);
        presetText.setText(ResourceUtils.getString(context, 412));
        maxScaleRow.addView(presetText, maxParams);
        maxScaleRow.addView(previewButton, maxParams);

        ac.setCustomView(layout);
        ac.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController ac, int button) {
                ac.dismiss();
                // Only button 0 applies the changes. Indices become percentages in selection
                // order, applyZoomSettings sorts them and saves them, and task then refreshes the
                // caller's view of the presets.
                if (button == 0) {
                    ArrayList presets = new ArrayList<>();
                    for (Object o : currentSelection) {
                        presets.add(values[(Integer) o]);
                    }
                    applyZoomSettings(presets, tempMaxScale[0], true);
                    task.run();
                }
            }
        });
        ac.show();
    }

    /**
     * Combines the two feature flags with sizeClass. With both enabled, class 0 shows both
     * buttons, class 1 only compare, and class 2 neither. With only one enabled, its button shows
     * for classes 0 and 1 and hides at 2. With neither enabled, both are hidden.
     */
    private void updateButtonVisibility() {
        if (scaleEnabled && compareEnabled) {
            if (sizeClass == 2) {
                fitButton.setVisibility(View.GONE);
                compareButton.setVisibility(View.GONE);
                return;
            }
            if (sizeClass == 1) {
                fitButton.setVisibility(View.GONE);
                compareButton.setVisibility(View.VISIBLE);
                return;
            }
            fitButton.setVisibility(View.VISIBLE);
            compareButton.setVisibility(View.VISIBLE);
            return;
        }
        if (scaleEnabled) {
            fitButton.setVisibility(sizeClass > 1 ? View.GONE : View.VISIBLE);
            compareButton.setVisibility(View.GONE);
            return;
        }
        if (compareEnabled) {
            fitButton.setVisibility(View.GONE);
            compareButton.setVisibility(sizeClass > 1 ? View.GONE : View.VISIBLE);
            return;
        }
        fitButton.setVisibility(View.GONE);
        compareButton.setVisibility(View.GONE);
    }

    /**
     * Fills zoomPresets from the list, padding missing slots with -1 and dropping entries past the
     * third, and sorts it ascending. It then sets the view's maximum scale from the percentage.
     * For example, presets [300, 100] with maxScale 300 give {-1, 100, 300} and a maximum of 3.0.
     * photoView must be set.
     */
    private void applyZoomSettings(ArrayList presets, int maxScale, boolean saveSponse) {
        for (int i = 0; i < zoomPresets.length; ++i) {
            if (i < presets.size()) {
                zoomPresets[i] = (Integer) presets.get(i);
            } else {
                zoomPresets[i] = -1;
            }
        }
        // The sort moves -1 padding to the front. Presets are stored and shown in ascending order,
        // not in the order they were chosen.
        Arrays.sort(zoomPresets);
        photoView.setMaxScale(maxScale / 100.0f);

        // When saveSponse is set, it stores the maximum and the positive presets as
        // comma-separated text, for example "100,300". This is the format loadZoomSettings splits.
        if (saveSponse) {
            String presetValue = "";
            int showIndex = 0;
            for (int i = 0; i < zoomPresets.length; ++i) {
                int value = zoomPresets[i];
                if (value > 0) {
                    presetValue += ((showIndex > 0 ? "," : "") + value);
                    showIndex++;
                }
            }
            SettingsDatabase.getInstance().putInt("Home.MaxZoom", maxScale);
            SettingsDatabase.getInstance().putString("Home.ZoomList", presetValue);
        }
    }

    /**
     * Turns a percentage into a scale factor (150 becomes 1.5) and applies it. It does nothing
     * without a view. The fit buttons pass 0, which gives a scale of 0.
     */
    private void setZoom(int value) {
        if (photoView != null) {
            float scale = value / 100.0f;
            photoView.setScale(scale);
            if (zoomListener != null) {
                // Exceptions from the listener are swallowed, so a failing listener cannot undo or
                // interrupt the scale already set.
                try {
                    zoomListener.onZoomChanged(scale);
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Dialog for checkerboard size and colors, grid size, colors and position, and bitmap
     * interpolation. Nothing reaches photoView or AppSettings until the confirm button is
     * pressed.
     */
    private void showBackgroundSettings(final Context context) {
        // This local tint shadows the highlight-tint field, so the reset icons here use the plain
        // icon tint.
        final ColorStateList tint = ResourceUtils.getIconTint(context);
        final int padding = ResourceUtils.dpToPx(context, 8);
        LinearLayout.LayoutParams matchParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        matchParams.bottomMargin = padding;
        LinearLayout.LayoutParams topMatchParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        topMatchParams.topMargin = padding;
        topMatchParams.bottomMargin = padding;
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        // rowParams indents each control 16 dp under its section title.
        rowParams.setMarginStart(ResourceUtils.dpToPx(context, 16));
        rowParams.bottomMargin = padding;
        LinearLayout.LayoutParams weightParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        LinearLayout.LayoutParams wrapParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);

        TextView titleText = ViewUtils.createStartAlignedTextView(context);
        titleText.setText(ResourceUtils.getString(context, 123));
        content.addView(titleText, matchParams);

        final LabeledSlider slider = new LabeledSlider(context);
        // Checkerboard scale in percent, from 50 to 200. The listener only formats the label,
        // because the value is read once, on confirm.
        slider.setRange(50, 200);
        slider.setProgress(photoView.getBackgroundCheckerboardScale());
        slider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
            @Override
            public void onSliderStart(LabeledSlider view) {
            }

            @Override
            public void onSliderStop(LabeledSlider view) {
            }

            @Override
            public String formatLabel(int progress) {
                return FormatUtils.formatPercentLong(progress);
            }

            @Override
            public void onProgressChanged3(LabeledSlider view, int progress, boolean fromUser) {
            }
        });
        slider.addStepButton(null);
        content.addView(slider, rowParams);

        LinearLayout colorRow = new LinearLayout(context);
        colorRow.setOrientation(LinearLayout.HORIZONTAL);
        colorRow.setGravity(Gravity.CENTER_VERTICAL);
        content.addView(colorRow, rowParams);
        final ColorChip colorChip1 = new ColorChip(context);
        colorChip1.setColor(photoView.getCheckerboardColor(0));
        colorChip1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openColorPicker(colorChip1, false);
            }
        });
        colorRow.addView(colorChip1, weightParams);
        final ColorChip colorChip2 = new ColorChip(context);
        colorChip2.setColor(photoView.getCheckerboardColor(1));
        colorChip2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openColorPicker(colorChip2, false);
            }
        });
        colorRow.addView(colorChip2, weightParams);
        ImageButton resetColorButton = ViewUtils.createImageButton(context);
        resetColorButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.ic_reset, tint));
        resetColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset only sets the two chips back to their default pair. Nothing reaches the
                // view until confirm.
                colorChip1.setColor(-1);
                colorChip2.setColor(-4144960);
            }
        });
        colorRow.addView(resetColorButton, wrapParams);

        TextView gridTitle = ViewUtils.createStartAlignedTextView(context);
        gridTitle.setText(ResourceUtils.getString(context, 124));
        content.addView(gridTitle, topMatchParams);

        LinearLayout gridSizeRow = new LinearLayout(context);
        gridSizeRow.setOrientation(LinearLayout.HORIZONTAL);
        content.addView(gridSizeRow, rowParams);
        // One shared filter limits each grid dimension to 5 characters.
        final InputFilter[] filters = new InputFilter[]{new InputFilter.LengthFilter(5)};
        TextInputLayout gridLayoutWidth = ViewUtils.createTextInputLayout(context);
        gridLayoutWidth.setHint(ResourceUtils.getString(context, 104));
        gridSizeRow.addView(gridLayoutWidth, weightParams);
        final EditText gridWidthEdit = gridLayoutWidth.getEditText();
        // getEditText may return null. The check fails here, at build time, rather than later in
        // the confirm handler.
        Objects.requireNonNull(gridWidthEdit);
        gridWidthEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Next moves from the width field to the height field, and the height field ends with
        // Done.
        ViewUtils.setImeAction(gridWidthEdit, EditorInfo.IME_ACTION_NEXT);
        gridWidthEdit.setFilters(filters);
        gridWidthEdit.setText("" + photoView.getBackgroundGridWidth());
        ViewUtils.moveCursorToEndPosted(gridWidthEdit);
        TextView gridSepText = ViewUtils.createStartAlignedTextView(context);
        gridSepText.setText(" × ");
        gridSizeRow.addView(gridSepText);
        TextInputLayout gridLayoutHeight = ViewUtils.createTextInputLayout(context);
        gridLayoutHeight.setHint(ResourceUtils.getString(context, 105));
        gridSizeRow.addView(gridLayoutHeight, weightParams);
        final EditText gridHeightEdit = gridLayoutHeight.getEditText();
        Objects.requireNonNull(gridHeightEdit);
        gridHeightEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        ViewUtils.setImeAction(gridHeightEdit, EditorInfo.IME_ACTION_DONE);
        gridHeightEdit.setFilters(filters);
        gridHeightEdit.setText("" + photoView.getBackgroundGridHeight());
        ViewUtils.moveCursorToEndPosted(gridHeightEdit);

        LinearLayout gridColorRow = new LinearLayout(context);
        gridColorRow.setOrientation(LinearLayout.HORIZONTAL);
        gridColorRow.setGravity(Gravity.CENTER_VERTICAL);
        content.addView(gridColorRow, rowParams);
        final ColorChip gridColorChip1 = new ColorChip(context);
        gridColorChip1.setColor(photoView.getGridColor(0));
        gridColorChip1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openColorPicker(gridColorChip1, true);
            }
        });
        gridColorRow.addView(gridColorChip1, weightParams);
        final ColorChip gridColorChip2 = new ColorChip(context);
        gridColorChip2.setColor(photoView.getGridColor(1));
        gridColorChip2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openColorPicker(gridColorChip2, true);
            }
        });
        gridColorRow.addView(gridColorChip2, weightParams);
        ImageButton gridResetButton = ViewUtils.createImageButton(context);
        gridResetButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.ic_reset, tint));
        gridResetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Like the checkerboard reset, this changes only the chips. These colors carry
                // alpha, which the grid pickers also allow.
                gridColorChip1.setColor(0x80ffffff);
                gridColorChip2.setColor(0x80000000);
            }
        });
        gridColorRow.addView(gridResetButton, wrapParams);

        // Starts from the view's stored grid position. The picker is given alignButton, and the
        // alignment's horizontal, vertical and serialized values are read on confirm.
        final Alignment alignment = new Alignment(false);
        alignment.setFromDirection(photoView.getBackgroundGridPositionX(), photoView.getBackgroundGridPositionY());
        final Button alignButton = ViewUtils.createPlainButton(context);
        alignButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alignment.showPicker(context, ResourceUtils.getString(context, 108), alignButton);
            }
        });
        alignButton.setText(alignment.getLabel(context));
        content.addView(alignButton, rowParams);

        TextView interpolationTitle = ViewUtils.createStartAlignedTextView(context);
        interpolationTitle.setText(ResourceUtils.getString(context, 414));
        content.addView(interpolationTitle, topMatchParams);
        final RadioGroup radioGroup = new RadioGroup(context);
        radioGroup.setOrientation(LinearLayout.VERTICAL);
        content.addView(radioGroup, rowParams);

        final RadioButton rbAuto = ViewUtils.createRadioButton(context);
        rbAuto.setId(ViewIds.v_checkbox2);
        TemplateFormatter tf = new TemplateFormatter(ResourceUtils.getString(context, 415));
        // The auto option's label fills its zoom placeholder with 200%.
        tf.set("zoom", FormatUtils.formatPercentLong(200L));
        rbAuto.setText(tf.format());
        radioGroup.addView(rbAuto);

        final RadioButton rbOn = ViewUtils.createRadioButton(context);
        rbOn.setId(ViewIds.img_radio_2);
        rbOn.setText(ResourceUtils.getString(context, 88));
        radioGroup.addView(rbOn);

        final RadioButton rbOff = ViewUtils.createRadioButton(context);
        rbOff.setId(ViewIds.img_radio_3);
        rbOff.setText(ResourceUtils.getString(context, 89));
        radioGroup.addView(rbOff);

        // The stored mode "on" or "off" checks the matching option, and any other value checks
        // Auto. Confirm writes back "on", "off", or the empty mode for Auto.
        String presetValue = photoView.getCanvasBitmapInterpolationMode();
        if ("on".equals(presetValue)) {
            rbOn.setChecked(true);
        } else if ("off".equals(presetValue)) {
            rbOff.setChecked(true);
        } else {
            rbAuto.setChecked(true);
        }

        AlertDialogController ac = new AlertDialogController(context);
        ac.setButtonText(1, ResourceUtils.getString(context, 52));
        ac.setButtonText(0, ResourceUtils.getString(context, 54));
        ac.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController ac, int button) {
                // Each setting goes to the view first. It is then persisted by reading the view's
                // getter back, not the raw dialog input, so AppSettings receives whatever form the
                // view keeps.
                if (button == 0) {
                    int checkerSize = slider.getProgress();
                    photoView.setBackgroundCheckerboardScale(checkerSize);
                    AppSettings.setCheckerboardSize(checkerSize);

                    photoView.setCheckerboardColors(colorChip1.getColor(), colorChip2.getColor());
                    AppSettings.setCheckerboardColor(photoView.getBackgroundCheckerboardColor());

                    // 0 is the fallback passed to getIntText for each field, and setGridSize
                    // receives it as is.
                    int gridW = ViewUtils.getIntText(gridWidthEdit, 0);
                    int gridH = ViewUtils.getIntText(gridHeightEdit, 0);
                    photoView.setGridSize(gridW, gridH);
                    AppSettings.setGridSize(photoView.getBackgroundGridSize());

                    photoView.setGridColors(gridColorChip1.getColor(), gridColorChip2.getColor());
                    AppSettings.setGridColor(photoView.getBackgroundGridColor());

                    photoView.setBackgroundGridAlignment(alignment.getHorizontal(), alignment.getVertical());
                    AppSettings.setGridPosition(alignment.serialize());

                    String mode = "";
                    int id = radioGroup.getCheckedRadioButtonId();
                    if (id == ViewIds.img_radio_2) {
                        mode = "on";
                    } else if (id == ViewIds.img_radio_3) {
                        mode = "off";
                    }
                    photoView.setCanvasBitmapInterpolationMode(mode);
                    AppSettings.setForceBitmapInterpolation(mode);

                    photoView.postInvalidate();
                    // Re-reads isZoomHighlighted after the changes, as setZoomForDisplay does, so
                    // the label's selected state matches the new settings.
                    zoomText.setSelected(photoView.isZoomHighlighted());
                }
                // Both buttons close the dialog. Only button 0 applies anything.
                ac.dismiss();
            }
        });

        // The scroll view is made focusable and takes focus, so focus does not start in the grid
        // width field.
        ScrollView scrollView = new ScrollView(context);
        scrollView.setScrollbarFadingEnabled(false);
        scrollView.addView(content);
        scrollView.setFocusableInTouchMode(true);
        scrollView.requestFocus();
        ac.setCustomView(scrollView);
        ac.setSize(420, 0);
        ac.show();
    }

    /**
     * Builds a new dropdown each time and shows it under the zoom label. Its rows are the bitmap
     * size, the zoom slider with an exact-entry button, fit and preset buttons with an edit
     * button, background mode toggles with a settings button, and a canvas color palette. Zoom and
     * mode changes apply live. The mode is persisted when the popup is dismissed.
     */
    public final void showZoomMenu() {
        final Context context = getContext();
        final DropdownPopup popup = new DropdownPopup(context);
        zoomPopup = popup;
        final int padding = ResourceUtils.dpToPx(context, 8);
        final int padding2 = ResourceUtils.dpToPx(context, 6);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        // The minimum width is 95% of the screen width in dp, capped at 420 dp, then converted to
        // px and passed through the popup's adjustWidth. For example, a 360 dp screen gives 342
        // dp.
        int width = (int) (DeviceInfo.getScreenWidthDp(context) * 0.95f);
        int minWidthPx = ResourceUtils.dpToPx(context, Math.min(width, 420));
        layout.setMinimumWidth(popup.adjustWidth(minWidthPx));

        LinearLayout.LayoutParams matchParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams wrapMatchParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.MATCH_PARENT, 1);
        final ColorStateList tint = ResourceUtils.getIconTint(context);

        TextView sizeText = ViewUtils.createGravityTextView(context, Gravity.CENTER_HORIZONTAL);
        // withMeta true includes the megapixel count with the dimensions.
        sizeText.setText(formatBitmapSize(photoView.getBitmapWidth(), photoView.getBitmapHeight(), true));
        layout.addView(sizeText, matchParams);

        LinearLayout sliderRow = new LinearLayout(context);
        sliderRow.setOrientation(LinearLayout.HORIZONTAL);
        layout.addView(sliderRow, matchParams);
        final LabeledSlider slider = new LabeledSlider(context);
        slider.setLabelEnabled(false);
        // The slider works in percent: the view's scale range times 100, truncated, and the
        // current scale rounded. For example, a scale of 1.234 gives progress 123.
        slider.setRange((int) (photoView.getMinScale() * 100), (int) (photoView.getMaxScale() * 100));
        slider.setProgress(Math.round(photoView.getScale() * 100));
        slider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
            @Override
            public void onSliderStart(LabeledSlider view) {
                // Dragging runs inside the view's preview mode. Releasing ends it and also closes
                // the menu.
                photoView.startPreview(null);
            }

            @Override
            public void onSliderStop(LabeledSlider view) {
                popup.dismissWindow();
                photoView.endPreview();
            }

            @Override
            public String formatLabel(int progress) {
                return FormatUtils.formatPercentLong(progress);
            }

            @Override
            public void onProgressChanged3(LabeledSlider view, int progress, boolean fromUser) {
                // Only changes flagged fromUser zoom the view, so setProgress calls from code,
                // such as the refresh task, do not apply the scale again.
                if (fromUser) {
                    setZoom(progress);
                }
            }
        });
        LinearLayout.LayoutParams sliderParams = new LinearLayout.LayoutParams(
            0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        sliderRow.addView(slider, sliderParams);
        ImageButton editButton = ViewUtils.createImageButton(context);
        editButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.ic_edit, tint));
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismissWindow();
                // The menu closes first, and the dialog is prefilled with the slider's current
                // percentage.
                showZoomInputDialog(slider.getProgress());
            }
        });
        sliderRow.addView(editButton);

        LinearLayout presetRow = new LinearLayout(context);
        presetRow.setOrientation(LinearLayout.HORIZONTAL);
        presetRow.setGravity(Gravity.CENTER_VERTICAL);
        presetRow.setPadding(0, padding2, 0, 0);
        layout.addView(presetRow, matchParams);
        ImageButton resetButton = ViewUtils.createImageButton(context);
        resetButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.ic_fit_screen, tint));
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismissWindow();
                // The same fit action as the title bar's fit button.
                setZoom(0);
            }
        });
        presetRow.addView(resetButton, wrapMatchParams);
        // One button per preset slot. Slots at 0 or below are created hidden, so the refresh task
        // can show them later without rebuilding the row.
        final Button[] presetButtons = new Button[zoomPresets.length];
        for (int i = 0; i < zoomPresets.length; i++) {
            final Button button = ViewUtils.createPlainButton(context);
            button.setSingleLine(true);
            // The click reads zoomPresets[index] when tapped, so presets edited in place by
            // applyZoomSettings take effect without new listeners.
            final int index = i;
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popup.dismissWindow();
                    setZoom(zoomPresets[index]);
                }
            });
            int value = zoomPresets[i];
            button.setText(FormatUtils.formatPercentLong(value));
            button.setVisibility(value > 0 ? View.VISIBLE : View.GONE);
            presetRow.addView(button, wrapMatchParams);
            presetButtons[i] = button;
        }
        ImageButton presetEditButton = ViewUtils.createImageButton(context);
        presetEditButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.ic_edit, tint));
        presetRow.addView(presetEditButton, wrapMatchParams);
        // The listener holds these buttons and the slider, so the refresh task it creates can
        // update this menu after the editor is confirmed.
        presetEditButton.setOnClickListener(new PresetClickListener(this, presetButtons, slider));

        LinearLayout modeRow = new LinearLayout(context);
        modeRow.setOrientation(LinearLayout.HORIZONTAL);
        modeRow.setGravity(Gravity.CENTER_VERTICAL);
        modeRow.setPadding(0, padding2 + padding2, 0, 0);
        layout.addView(modeRow, matchParams);
        // background mode bit flags
        final int[] modes = new int[]{1, 2, 4};
        // Icons line up with modes by index: 1 is checkerboard, 2 is grid and 4 is layer.
        final int[] modeIcons = new int[]{
            DrawableIds.ic_background_checker,
            DrawableIds.ic_background_grid,
            DrawableIds.ic_background_layer,
        };
        // Working copy of the mode bits, boxed for the listener and started from the view's
        // current mode.
        final int[] modeValue = {photoView.getBackgroundMode()};
        final View.OnClickListener modeClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object tag = v.getTag();
                if (!(tag instanceof Integer)) {
                    return;
                }
                int mode = (Integer) tag;
                // Each tap flips the button's selection and sets or clears its bit. For example,
                // mode 3 (checkerboard and grid) becomes 1 after tapping grid. The view is updated
                // immediately, and saving waits for the dismiss callback.
                boolean selected = !v.isSelected();
                v.setSelected(selected);
                if (selected) {
                    modeValue[0] = modeValue[0] | mode;
                } else {
                    modeValue[0] = modeValue[0] & ~mode;
                }
                photoView.applyBackgroundMode(modeValue[0]);
                photoView.postInvalidate();
            }
        };
        for (int i = 0; i < modes.length; i++) {
            int mode = modes[i];
            ImageButton button = ViewUtils.createImageButton(context);
            button.setImageDrawable(ResourceUtils.getTintedDrawable(context, modeIcons[i], tint));
            // Each toggle starts selected when its bit is set in the current mode.
            button.setSelected((modeValue[0] & mode) != 0);
            button.setTag(mode);
            button.setOnClickListener(modeClickListener);
            modeRow.addView(button, wrapMatchParams);
        }
        ImageButton imageSettingsButton = ViewUtils.createImageButton(context);
        imageSettingsButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.ic_settings, tint));
        imageSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismissWindow();
                showBackgroundSettings(context);
            }
        });
        modeRow.addView(imageSettingsButton, wrapMatchParams);

        ColorPaletteRow.ColorPaletteListener colorListener = new ColorPaletteRow.ColorPaletteListener() {
            @Override
            public String getPreferenceKey() {
                // Preference key handed to the palette row.
                return "Home.BackgroundColorList";
            }

            @Override
            public void onColorSelected(int color, boolean close) {
                // The palette row decides whether a pick closes the menu. The color is applied and
                // persisted either way, again through the view's getter.
                if (close) {
                    popup.dismissWindow();
                }
                photoView.setCanvasBackgroundColor(color);
                AppSettings.setCanvasBackgroundColor(photoView.getCanvasBackgroundColor());
            }

            @Override
            public int getCurrentColor() {
                return photoView.getCanvasBackgroundColor();
            }
        };
        View colorRow = new ColorPaletteRow(context, colorListener);
        colorRow.setPadding(0, padding2, 0, 0);
        layout.addView(colorRow, matchParams);

        popup.setContentView(layout);
        popup.setDismissCallback(new DropdownPopup.OnDismissCallback() {
            @Override
            public void onDismissed(DropdownPopup popup) {
                // Persists the background mode once, on dismiss, using ColorMode's encoding of the
                // view's current mode bits.
                AppSettings.setBackgroundMode(ColorMode.encodeBackgroundMode(photoView.getBackgroundMode()));
            }
        });
        popup.showDropDown(zoomText);
    }

    /**
     * Adds the title-bar children in this order: the fit button, the clickable zoom row holding
     * the zoom label, and the compare button. The compare button stays hidden until
     * updateButtonVisibility shows it.
     */
    @Override
    protected void initViews(Context context) {
        // 4 dp, used as the zoom row's horizontal padding.
        final int itemHeight = ResourceUtils.dpToPx(context, 4);
        LinearLayout.LayoutParams matchWrapParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.MATCH_PARENT);
        ColorStateList iconTint = ResourceUtils.getIconTint(context);
        // Kept in the field for updateButtonSizing, which tints the dropdown arrow with it.
        tint = ResourceUtils.getHighlightTint(context);

        fitButton = ViewUtils.createImageButton(context);
        fitButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.ic_fit_screen, iconTint));
        fitButton.setBackgroundResource(DrawableIds.bgToolbarButton);
        fitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setZoom(0);
            }
        });
        addView(fitButton, matchWrapParams);

        zoomRow = new LinearLayout(context);
        zoomRow.setOrientation(LinearLayout.HORIZONTAL);
        zoomRow.setGravity(Gravity.CENTER_VERTICAL);
        zoomRow.setBackgroundResource(DrawableIds.bgToolbarButton);
        zoomRow.setPadding(itemHeight, 0, itemHeight, 0);
        zoomRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showZoomMenu();
            }
        });
        addView(zoomRow, matchWrapParams);
        zoomText = ViewUtils.createGravityTextView(context, Gravity.CENTER_HORIZONTAL);
        // days is a rounded padded background (radius 8) tinted with the highlight tint and placed
        // behind the zoom label.
        PaddedDrawable days = new PaddedDrawable(context);
        days.setRadius(8);
        zoomText.setBackground(ResourceUtils.tintDrawable(days, tint));
        zoomText.setTextColor(ResourceUtils.getHighlightTextColor(context));
        // The label is neither focusable nor clickable, so taps fall through to zoomRow, which
        // opens the menu.
        zoomText.setFocusable(false);
        zoomText.setClickable(false);
        zoomRow.addView(zoomText);

        compareButton = ViewUtils.createImageButton(context);
        compareButton.setVisibility(View.GONE);
        compareButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.ic_compare, iconTint));
        compareButton.setBackgroundResource(DrawableIds.bgToolbarButton);
        compareButton.setContentDescription(ResourceUtils.getString(context, 87));
        // Press and hold: the original shows while the finger is down and returns on up or cancel.
        // Returning false leaves the event to the button's normal touch handling.
        compareButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN: {
                        compareButton.setSelected(true);
                        photoView.setShowOriginal(true);
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        compareButton.setSelected(false);
                        photoView.setShowOriginal(false);
                        break;
                    }
                }
                return false;
            }
        });
        addView(compareButton, matchWrapParams);
    }

    /**
     * Runs after the base sizing and gives the fit button, the zoom label and the compare button
     * the same minimum width.
     */
    @Override
    protected void updateButtonSizing() {
        super.updateButtonSizing();
        Context context = getThemedContext();
        int minWidth = getMinButtonWidth();
        fitButton.setMinimumWidth(minWidth);
        zoomText.setMinimumWidth(minWidth);
        // The dropdown arrow appears only on a wide title bar (hasWideWidth).
        if (hasWideWidth()) {
            Drawable dropdown = ResourceUtils.getTintedDrawable(context, DrawableIds.ic_dropdown_arrow, tint);
            zoomText.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, dropdown, null);
            zoomText.setCompoundDrawablePadding(ResourceUtils.dpToPx(context, 2));
        } else {
            zoomText.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
            zoomText.setCompoundDrawablePadding(0);
        }
        compareButton.setMinimumWidth(minWidth);
    }

    @Override
    protected void updateTextSizing() {
        setTitleTextSize(16, 14);
        ViewUtils.setTextSizePx(zoomText, ResourceUtils.dpToPx(getContext(), 14));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The size class is recomputed only when the bounds actually changed.
        if (!changed || right < left) {
            return;
        }
        // narrower widths hide more of the side buttons
        int widthDp = ResourceUtils.pxToDp(getContext(), right - left);
        // Below 152 dp is class 2, below 200 dp is class 1, and anything wider is class 0. For
        // example, 180 dp gives class 1 and 140 dp gives class 2.
        int clazz;
        if (widthDp < 152) {
            clazz = 2;
        } else if (widthDp < 200) {
            clazz = 1;
        } else {
            clazz = 0;
        }
        if (clazz != sizeClass) {
            sizeClass = clazz;
            // Any pending refresh is replaced, and the new class is applied 200 ms later. Several
            // class changes inside that window therefore produce one visibility update.
            handler.removeMessages(0);
            handler.sendEmptyMessageDelayed(0, 200);
        }
    }

    /** Closes the zoom menu if it is open. */
    public void closePopup() {
        // The reference is cleared either way, so a later call does nothing.
        if (zoomPopup != null) zoomPopup.dismiss();
        zoomPopup = null;
    }

    /**
     * Unlike the delayed update from onLayout, this refreshes visibility immediately. It needs
     * initViews to have run.
     */
    public void setCompareEnabled(boolean enabled) {
        compareEnabled = enabled;
        updateButtonVisibility();
    }

    public void setOnEventListener(ZoomListener listener) {
        zoomListener = listener;
    }

    /**
     * Must be called before the menus, loadZoomSettings or setZoomForDisplay, which all
     * dereference photoView without a null check.
     */
    public void setPhotoView(ColorMode view) {
        photoView = view;
    }

    public void setScaleEnabled(boolean enabled) {
        scaleEnabled = enabled;
        // Hides the whole zoom row, label included, not just the side buttons.
        zoomRow.setVisibility(enabled ? View.VISIBLE : View.GONE);
        updateButtonVisibility();
    }

    public void setZoomForDisplay(int zoom) {
        zoomText.setText(FormatUtils.formatPercentLong(zoom));
        // The label's selected state follows the view's isZoomHighlighted.
        zoomText.setSelected(photoView.isZoomHighlighted());
    }

    /**
     * withMeta chooses the size with megapixels; otherwise only the integer dimensions are
     * formatted.
     */
    public String formatBitmapSize(int width, int height, boolean withMeta) {
        if (withMeta) {
            return FormatUtils.formatSizeWithMegapixels(width, height);
        } else {
            return FormatUtils.formatSizeInt(width, height);
        }
    }

    public void loadZoomSettings() {
        // The maximum defaults to 300 and is raised to at least 100.
        int maxScale = SettingsDatabase.getInstance().getInt("Home.MaxZoom", 300);
        if (maxScale < 100) {
            maxScale = 100;
        }
        // When no list is stored, it defaults to 100 and the maximum, for example "100,300".
        String presetValue = SettingsDatabase.getInstance().getString("Home.ZoomList", "100," + maxScale);
        String[] presets = presetValue.split(",");
        ArrayList values = new ArrayList<>();
        // Entries that fail to parse, and values of 0 or less, are skipped. applyZoomSettings then
        // keeps the first three and sorts them, without saving.
        for (String preset : presets) {
            try {
                int value = Integer.parseInt(preset);
                if (value > 0) {
                    values.add(value);
                }
            } catch (Exception ignored) {
            }
        }
        applyZoomSettings(values, maxScale, false);
    }

    /**
     * Clears the title's extra text, then sets both flags. Each setter refreshes the side buttons.
     */
    public void setModes(boolean scaleEnabled, boolean compareEnabled) {
        setTitleExtraText(null);
        setScaleEnabled(scaleEnabled);
        setCompareEnabled(compareEnabled);
    }
}
