/*
 * Fits the photo to a target size chosen by the user, with a fixed background colour, an X/Y
 * offset and an optional rule against enlarging. The constructor builds the option bar, a grid of
 * quick-size buttons and the popups, then registers for photo-view events 1, 2, 4, 20 and 21,
 * which onEvent handles. Event 1 loads the saved colour and no-enlargement settings, switches the
 * view to resize mode 2 and falls through to event 4, which refreshes the image size and the quick
 * buttons. Quick sizes come first from the "Resize.Fit.Size" history, which the apply action
 * appends to, and then from presetSizes. maxCount, set in onFullScreenChanged, decides how many
 * quick buttons show and how many history entries the preset popup skips.
 */
package app.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;

import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import app.core.ActivityResult;
import app.database.SettingsDatabase.HistoryEntry;
import app.database.SettingsDatabase;
import app.storage.DeviceInfo;
import app.filename.SizeDialogs;
import app.curve.EditEvent;
import androidx.gridlayout.widget.GridLayout;
import lib.widget.AlertDialogController;
import lib.widget.ColorPickerPanel;
import lib.widget.ColorSwatchView;
import lib.widget.DropdownPopup;
import lib.widget.LabeledSlider;
import lib.widget.PickerDialog;
import lib.widget.SplitGridView;
import lib.widget.StepperView;
import lib.widget.ViewUtils;
import numbers.FloatFormat;
import app.resources3.DimenIds;
import app.resources3.DrawableIds;
import app.storage2.FormatUtils;
import app.resources3.ColorIds;
import app.stringkeys.ResourceUtils;

public class ResizeFitPanel extends EditorPanel {

    /**
     * Used as the anchor for the offset popup.
     */
    private LinearLayout optionsBar;
    private CheckBox noEnlargementBox;
    private Button offsetButton;
    private ColorSwatchView colorView;
    /**
     * Non-null only while the colour picker is collapsed, so event 21 can send eyedropper colours
     * to it and event 2 can dismiss it.
     */
    private PickerDialog pickerDialog;

    /**
     * Rows are ordered by rising pixel count (160x160 = 25600 up to 2880x1800 = 5184000), and
     * updateSizeButtons relies on that order when it looks for the first rows above a pixel
     * threshold.
     */
    private final int[][] presetSizes = {
        {160,160},{320,200},{480,320},{640,480},{1024,768},{1280,1024},{1600,1200},{1920,1200},{2048,1536},{2880,1800}
    };
    private static final int MAX_BTN_COUNT = 7;
    /**
     * Starts at -1 so the first onFullScreenChanged call always rebuilds the buttons.
     */
    private int lastMaxCount = -1;
    /**
     * Number of quick-size buttons shown, between 3 and MAX_BTN_COUNT.
     */
    private int maxCount = 3;
    private final Button[] sizeButtons = new Button[MAX_BTN_COUNT];
    private ImageButton sizeMenuButton;
    /**
     * Size for each quick button, read by its click handler; a 0x0 entry means the button is
     * hidden.
     */
    private final int[][] sizes = new int[MAX_BTN_COUNT][2];
    /**
     * Work array that updateSizeButtons fills before copying it into sizes.
     */
    private final int[][] sizes2 = new int[MAX_BTN_COUNT][2];
    private int imageWidth, imageHeight;
    /**
     * Pixel limit from the photo view, used as the upper bound when presets are picked.
     */
    private long maxPixels;

    @Override
    public int getPanelId() { return 1024; }
    @Override
    public String getPanelName() { return "Fit"; }

    public ResizeFitPanel(EditorLayout layout) {
        super(layout);
        initViews(getContext());
    }

    private SplitGridView sizeGrid;

    private void initViews(Context context) {
        // The apply action saves the resized image and then records its size as history, which
        // later becomes the first quick buttons.
        setActionInfo(DrawableIds.kDrawableCropApply, ResourceUtils.getString(context, 54), new Runnable() {
            @Override
            public void run() {
                // The size is read before saveToFile so the value recorded is the one that was
                // applied.
                int width = getPhotoView().getResizeWidth();
                int height = getPhotoView().getResizeHeight();
                saveToFile(null);
                List<HistoryEntry> history = SettingsDatabase.getInstance().getHistory("Resize.Fit.Size");
                // Stored as "width,height" text; both showPresetSizes and updateSizeButtons split
                // it on the comma again.
                SettingsDatabase.getInstance().addHistory("Resize.Fit.Size", history, "" + width + "," + height, 10);
            }
        });

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int extraPadding = ResourceUtils.getDimensionPixelSize(context, DimenIds.dimenLowerN);
        ColorStateList textColor = ResourceUtils.getIconTint(context);
        optionsBar = new LinearLayout(context);
        optionsBar.setOrientation(LinearLayout.HORIZONTAL);
        optionsBar.setGravity(Gravity.CENTER_VERTICAL);
        optionsBar.setPadding(0, 0, 0, extraPadding);
        getPhotoBottomPanel().addView(optionsBar, params);
        LinearLayout layout1 = new LinearLayout(context);
        layout1.setOrientation(LinearLayout.HORIZONTAL);
        optionsBar.addView(layout1, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        noEnlargementBox = ViewUtils.createCheckBox(context);
        noEnlargementBox.setText(ResourceUtils.getString(context, 712));
        noEnlargementBox.setSingleLine(true);
        noEnlargementBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean on = noEnlargementBox.isChecked();
                // The preview is updated at once, and the choice is saved under getPanelName() +
                // ".Fit.NoEnlargement", which onEvent type 1 reads back with a default of true.
                getPhotoView().setResizeFitNoEnlargement(on);
                SettingsDatabase.getInstance().putBoolean(getPanelName() + ".Fit.NoEnlargement", on);
                getPhotoView().postInvalidate();
            }
        });
        layout1.addView(noEnlargementBox);
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params2.setMarginStart(ResourceUtils.dpToPx(context, 4));
        offsetButton = ViewUtils.createButton(context);
        offsetButton.setText(ResourceUtils.getString(context, 167));
        offsetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOffsetSliders();
            }
        });
        optionsBar.addView(offsetButton, params2);

        colorView = new ColorSwatchView(context);
        colorView.setMinimumWidth(ResourceUtils.dpToPx(context, 48));
        colorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on the colour currently used by the photo view.
                pickBackgroundColor(getPhotoView().getResizeFitBackgroundColor());
            }
        });
        optionsBar.addView(colorView, params2);

        AppCompatImageButton customButton = ViewUtils.createImageButton(context);
        customButton.setMinimumWidth(ResourceUtils.dpToPx(context, 48));
        customButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.kDrawableMenuMore, textColor));
        customButton.setPadding(0, customButton.getPaddingTop(), 0, customButton.getPaddingBottom());
        customButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCustomSizeDialog();
            }
        });
        optionsBar.addView(customButton, params2);

        List<View> sizeGridViews = new ArrayList<View>();
        // Each of the MAX_BTN_COUNT buttons keeps its index and reads sizes[index] when clicked,
        // so updateSizeButtons can change what the buttons do without new listeners.
        for (int i = 0; i < sizeButtons.length; i++) {
            AppCompatButton button = ViewUtils.createButton(context);
            button.setText("");
            button.setSingleLine(true);
            button.setEllipsize(TextUtils.TruncateAt.END);
            button.setPadding(0, button.getPaddingTop(), 0, button.getPaddingBottom());
            final int index = i;
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getPhotoView().setResizeSize(sizes[index][0], sizes[index][1]);
                }
            });
            sizeGridViews.add(button);
            sizeButtons[i] = button;
        }
        sizeMenuButton = ViewUtils.createImageButton(context);
        sizeMenuButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.kDrawableMenuDropdown, textColor));
        sizeMenuButton.setPadding(0, sizeMenuButton.getPaddingTop(), 0, sizeMenuButton.getPaddingBottom());
        sizeMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPresetSizes();
            }
        });
        sizeGridViews.add(sizeMenuButton);
        // The grid holds the seven size buttons and then the dropdown button, so the dropdown
        // always comes last.
        sizeGrid = new SplitGridView(context, sizeGridViews, 1, 2);
        getBottomPanel().addView(sizeGrid, params);

        // These registrations deliver event types 1, 2, 4, 20 and 21 to onEvent.
        getPhotoView().addEventListener(getPanelName(), getPanelId(), 1, this);
        getPhotoView().addEventListener(getPanelName(), getPanelId(), 2, this);
        getPhotoView().addEventListener(getPanelName(), getPanelId(), 4, this);
        getPhotoView().addEventListener(getPanelName(), getPanelId(), 20, this);
        getPhotoView().addEventListener(getPanelName(), getPanelId(), 21, this);
    }

    /**
     * Caches the image dimensions and pixel limit that updateSizeButtons needs, and brings the
     * swatch and checkbox in line with the photo view's current settings.
     */
    private void setImageSize(int width, int height) {
        imageWidth = width;
        imageHeight = height;
        maxPixels = getPhotoView().getMaxResizePixels();
        colorView.setColor(getPhotoView().getResizeFitBackgroundColor());
        noEnlargementBox.setChecked(getPhotoView().getResizeFitNoEnlargement());
    }

    private void pickBackgroundColor(int color) {
        // Turns off the photo view's own colour picking while the panel is expanded;
        // collapseDialog turns it back on.
        getPhotoView().setColorPickerActive(false, false);
        ColorPickerPanel panel = new ColorPickerPanel() {
            @Override
            public int getInitialColor() {
                return color;
            }
            @Override
            public void collapseDialog() {
                super.collapseDialog();
                getPhotoView().setColorPickerActive(true, false);
                // Only a collapsed panel is stored, so eyedropper colours and dismissal from
                // onEvent reach it only in that state; expanding clears the field again.
                pickerDialog = this;
            }
            @Override
            public void expandDialog() {
                pickerDialog = null;
                super.expandDialog();
            }
            @Override
            public void onColorSelected(int color) {
                getPhotoView().setResizeFitBackgroundColor(color);
                getPhotoView().postInvalidate();
                colorView.setColor(color);
                // Saved under getPanelName() + ".Fit.BackgroundColor"; onEvent type 1 restores it,
                // with black as the default.
                SettingsDatabase.getInstance().putInt(getPanelName() + ".Fit.BackgroundColor", color);
            }
        };
        panel.setEyedropperEnabled(true);
        panel.buildLayout(getContext());
    }

    /**
     * Builds a two-column popup: all presets first, then the history entries not already on quick
     * buttons, then a button that opens the clear-history dialog.
     */
    private void showPresetSizes() {
        final Context context = getContext();
        final DropdownPopup popup = new DropdownPopup(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.TOP);
        final LinearLayout[] column2 = new LinearLayout[2];
        for (int i = 0; i < 2; i++) {
            column2[i] = new LinearLayout(context);
            column2[i].setOrientation(LinearLayout.VERTICAL);
            layout.addView(column2[i], new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        int minButtonWidth = ResourceUtils.dpToPx(context, 140);
        int count = 0;
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismissWindow();
                Object obj = v.getTag();
                if (obj instanceof Long) {
                    // The tag packs the width in the upper and the height in the lower 32 bits
                    long size = (long)obj;
                    // Unpacks the tag: for 640x480 the value (640 << 32) + 480 gives 640 from the
                    // upper half and 480 from the masked lower half.
                    getPhotoView().setResizeSize((int)(size >>> 32), (int)(size & 0xFFFFFFFFL));
                }
            }
        };
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        for (int i = 0; i < presetSizes.length; i++) {
            int width = presetSizes[i][0];
            int height = presetSizes[i][1];
            AppCompatButton button = ViewUtils.createButton(context);
            button.setSingleLine(true);
            button.setEllipsize(TextUtils.TruncateAt.END);
            button.setMinimumWidth(minButtonWidth);
            button.setText(FormatUtils.formatSize(width, height));
            // Both values are positive ints, so adding the height never carries into the width
            // bits.
            button.setTag(Long.valueOf(((long)width << 32) + height));
            button.setOnClickListener(listener);
            // Buttons alternate between the columns, so with ten presets each column gets five.
            column2[count % 2].addView(button, params);
            count++;
        }
        // Add an invisible item to adjust the column height
        if ((count % 2) != 0) {
            AppCompatButton button = ViewUtils.createButton(context);
            button.setSingleLine(true);
            button.setEllipsize(TextUtils.TruncateAt.END);
            button.setMinimumWidth(minButtonWidth);
            button.setText(FormatUtils.formatSize(1, 1));
            button.setVisibility(View.INVISIBLE);
            column2[count % 2].addView(button, params);
            count++;
        }

        int count2 = 0;
        List<HistoryEntry> history = SettingsDatabase.getInstance().getHistory("Resize.Fit.Size");
        for (HistoryEntry entry : history) {
            String[] array = entry.data.split(",");
            if (array.length < 2) continue;
            int width = 0, height = 0;
            // Each half is parsed on its own; a half that fails stays 0 and the entry is dropped
            // by the check below.
            try {
                width = Integer.parseInt(array[0]);
            }
            catch (Exception e) {}
            try {
                height = Integer.parseInt(array[1]);
            }
            catch (Exception e) {}
            if (width <= 0 || height <= 0) continue;

            // A spacer goes into both columns once, before the first valid history entry, to set
            // history apart from presets.
            if (count2 == 0) {
                LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ResourceUtils.dpToPx(context, 8));
                column2[0].addView(new Space(context), params1);
                column2[1].addView(new Space(context), params1);
            }
            // count2 counts every valid entry, in the same way updateSizeButtons fills quick
            // buttons from the first maxCount valid entries, so those entries are not listed
            // twice.
            count2++;

            // The first entries are already shown as size buttons
            if (count2 > maxCount) {
                AppCompatButton button = ViewUtils.createButton(context);
                button.setSingleLine(true);
                button.setEllipsize(TextUtils.TruncateAt.END);
                button.setMinimumWidth(minButtonWidth);
                button.setText(FormatUtils.formatSize(width, height));
                button.setTag(Long.valueOf(((long)width << 32) + height));
                button.setOnClickListener(listener);
                column2[count % 2].addView(button, params);
                count++;
            }
        }
        // The clear button appears only when at least one valid history entry exists, and it
        // always goes in the right column.
        if (count2 > 0) {
            AppCompatButton button = ViewUtils.createButton(context);
            button.setSingleLine(true);
            button.setEllipsize(TextUtils.TruncateAt.END);
            button.setMinimumWidth(minButtonWidth);
            button.setText(ResourceUtils.getString(context, 72));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSizeOptionsDialog(popup, history);
                }
            });
            column2[1].addView(button, params);
        }

        popup.setContentView(layout);
        // In preview mode the popup opens above the dropdown button; otherwise it drops down from
        // it.
        if (isPreviewMode()) {
            popup.showAbove(sizeMenuButton);
        }
        else popup.showDropDown(sizeMenuButton);
    }

    private void showSizeOptionsDialog(final DropdownPopup popup, final List<HistoryEntry> history) {
        Context context = getContext();
        AlertDialogController dialog = new AlertDialogController(context);
        dialog.setMessage(ResourceUtils.getString(context, 78));
        dialog.setButtonText(0, ResourceUtils.getString(context, 72));
        dialog.setButtonText(1, ResourceUtils.getString(context, 52));
        dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController controller, int button) {
                controller.dismiss3();
                // Button 0 deletes the stored history and clears the list the popup was built
                // from, closes the popup, and rebuilds the quick buttons so they fall back to
                // presets; any other button only dismisses.
                if (button == 0) {
                    SettingsDatabase.getInstance().deleteHistoryByCategory("Resize.Fit.Size");
                    history.clear();
                    popup.dismissWindow();
                    updateSizeButtons();
                }
            }
        });
        dialog.show();
    }

    /**
     * Dialog for typing a size, limited to 5 digits per field, with helpers for physical size and
     * ratio; the size is applied only when ImageSizeFields.showPixelSize accepts it against maxPixels.
     */
    private void showCustomSizeDialog() {
        final Context context = getContext();
        TextInputLayout layout1, layout2;
        final EditText editText1, editText2;
        final TextView textView;
        int minButtonWidth = ResourceUtils.dpToPx(context, 42);
        InputFilter[] filters = new InputFilter[1];
        filters[0] = new InputFilter.LengthFilter(5);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ResourceUtils.dpToPx(context, 90), LinearLayout.LayoutParams.WRAP_CONTENT, 1);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout layout_1 = new LinearLayout(context);
        layout_1.setOrientation(LinearLayout.HORIZONTAL);
        layout.addView(layout_1);
        layout1 = ViewUtils.createTextInputLayout(context);
        layout1.setHint(ResourceUtils.getString(context, 104));
        layout_1.addView(layout1, params);
        editText1 = layout1.getEditText();
        Objects.requireNonNull(editText1);
        editText1.setInputType(InputType.TYPE_CLASS_NUMBER);
        ViewUtils.setImeAction(editText1, 5);
        editText1.setFilters(filters);
        TextView textView2 = ViewUtils.createTextView(context);
        textView2.setText(" \u00D7 ");
        layout_1.addView(textView2);
        layout2 = ViewUtils.createTextInputLayout(context);
        layout2.setHint(ResourceUtils.getString(context, 105));
        layout_1.addView(layout2, params);
        editText2 = layout2.getEditText();
        Objects.requireNonNull(editText2);
        editText2.setInputType(InputType.TYPE_CLASS_NUMBER);
        ViewUtils.setImeAction(editText2, 6);
        editText2.setFilters(filters);
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params2.gravity = Gravity.CENTER_VERTICAL;

        AppCompatImageButton button = ViewUtils.createImageButton(context);
        button.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.kDrawableCropCustom));
        button.setMinimumWidth(minButtonWidth);
        layout_1.addView(button, params2);
        AppCompatImageButton button_1 = ViewUtils.createImageButton(context);
        button_1.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.kDrawableConstrainedProportions));
        button_1.setMinimumWidth(minButtonWidth);
        layout_1.addView(button_1, params2);
        // Red error line that stays invisible but keeps its space; it is passed to
        // ImageSizeFields.showPixelSize when the size is checked.
        textView = ViewUtils.createGravityTextView(context, 1);
        textView.setVisibility(View.INVISIBLE);
        textView.setTextColor(ResourceUtils.getColor(context, ColorIds.bgRed));
        textView.setPadding(0, ResourceUtils.dpToPx(context, 8), 0, 0);
        layout.addView(textView);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty or non-numeric fields give 0, so the picker may be seeded with 0.
                int w = ViewUtils.getIntText(editText1, 0);
                int h = ViewUtils.getIntText(editText2, 0);
                // Opens a helper for physical sizes and writes the chosen width and height back
                // into the two fields, formatted with the returned dpi.
                SizeDialogs.showSingleSizePicker(context, w, h, 0, new SizeDialogs.SizeChosenListener() {
                    @Override
                    public void onSizeChosen(float width, float height, int dpi) {
                        editText1.setText(FloatFormat.format(width, dpi));
                        editText2.setText(FloatFormat.format(height, dpi));
                        ViewUtils.moveCursorToEnd(editText1);
                        ViewUtils.moveCursorToEnd(editText2);
                    }
                });
            }
        });
        button_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int w = ViewUtils.getIntText(editText1, 0);
                int h = ViewUtils.getIntText(editText2, 0);
                // Helper for ratio-based dimensions; its result replaces both fields as plain
                // integers.
                SizeDialogs.showDimensionsDialog(context, w, h, new SizeDialogs.DimensionsListener() {
                    @Override
                    public void onDimensionsChosen(int width, int height) {
                        editText1.setText("" + width);
                        editText2.setText("" + height);
                        ViewUtils.moveCursorToEnd(editText1);
                        ViewUtils.moveCursorToEnd(editText2);
                    }
                });
            }
        });

        AlertDialogController dialog = new AlertDialogController(context);
        dialog.setTitle2(ResourceUtils.getString(context, 152));
        dialog.setButtonText(1, ResourceUtils.getString(context, 52));
        dialog.setButtonText(0, ResourceUtils.getString(context, 54));
        dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController controller, int button) {
                if (button == 0) {
                    int w = ViewUtils.getIntText(editText1, 0);
                    int h = ViewUtils.getIntText(editText2, 0);
                    // Returning before dismiss3 keeps the dialog open, so a rejected size can be
                    // corrected; only an accepted size is applied.
                    if (!ImageSizeFields.showPixelSize(textView, w, h, maxPixels)) return;
                    getPhotoView().setResizeSize(w, h);
                }
                // Reached by button 1 and by an accepted button 0, both of which close the dialog.
                controller.dismiss3();
            }
        });
        dialog.setCustomView(layout);
        dialog.show();
    }

    /**
     * Popup with X and Y offset sliders from 0 to 100, each linked to a stepper; every change goes
     * straight to the photo view, so the preview follows the drag.
     */
    private void showOffsetSliders() {
        final Context context = getContext();
        final DropdownPopup popup = new DropdownPopup(context);
        int padding = ResourceUtils.dpToPx(context, 6);
        int spacing = ResourceUtils.dpToPx(context, 8);
        int sliderWidth = ResourceUtils.dpToPx(context, 120);
        View parent = getPhotoView();
        GridLayout layout = new GridLayout(context);
        layout.setPadding(padding, padding, padding, padding);
        // The minimum width comes from the photo view's width as adjusted by the popup.
        layout.setMinimumWidth(popup.adjustWidth(parent.getWidth()));

        LabeledSlider slider_X = new LabeledSlider(context);
        slider_X.setRange(0, 100);
        slider_X.setProgress(getPhotoView().getResizeFitOffsetX());
        slider_X.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
            @Override
            public void onProgressChanged3(LabeledSlider slider, int progress, boolean fromUser) {
                getPhotoView().setResizeFitOffsetX(progress);
            }
            @Override
            public String formatLabel(int progress) {
                return FormatUtils.formatNumber(progress);
            }
            @Override
            public void onSliderStart(LabeledSlider slider) {
            }
            @Override
            public void onSliderStop(LabeledSlider slider) {
            }
        });
        // Column 0 holds the stepper label and column 1 the slider; width 0 with weight 1 makes
        // the slider take the remaining width.
        GridLayout.LayoutParams params = new GridLayout.LayoutParams(GridLayout.spec(0), GridLayout.spec(1, 1f));
        params.width = 0;
        params.bottomMargin = padding;
        layout.addView(slider_X, params);
        StepperView stepper_X = new StepperView(slider_X, context);
        stepper_X.setText("X");
        stepper_X.setMaxWidth(sliderWidth);
        GridLayout.LayoutParams params_1 = new GridLayout.LayoutParams(GridLayout.spec(0), GridLayout.spec(0));
        params_1.bottomMargin = padding;
        layout.addView(stepper_X, params_1);
        LabeledSlider slider_Y = new LabeledSlider(context);
        slider_Y.setRange(0, 100);
        slider_Y.setProgress(getPhotoView().getResizeFitOffsetY());
        slider_Y.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
            @Override
            public void onProgressChanged3(LabeledSlider slider, int progress, boolean fromUser) {
                getPhotoView().setResizeFitOffsetY(progress);
            }
            @Override
            public String formatLabel(int progress) {
                return FormatUtils.formatNumber(progress);
            }
            @Override
            public void onSliderStart(LabeledSlider slider) {
            }
            @Override
            public void onSliderStop(LabeledSlider slider) {
            }
        });
        params = new GridLayout.LayoutParams(GridLayout.spec(1), GridLayout.spec(1, 1f));
        params.width = 0;
        layout.addView(slider_Y, params);
        StepperView stepper_Y = new StepperView(slider_Y, context);
        stepper_Y.setText("Y");
        stepper_Y.setMaxWidth(sliderWidth);
        layout.addView(stepper_Y, new GridLayout.LayoutParams(GridLayout.spec(1), GridLayout.spec(0)));

        popup.setContentView(layout);
        if (isPreviewMode()) {
            popup.showAsDropDown(optionsBar, 2, 33, 0, 0, false);
        }
        else popup.showAboveAt(optionsBar, 2, 33);
    }

    /**
     * Fills the first maxCount quick buttons from valid history entries in order, fills any free
     * slots with a run of presets, and hides the rest.
     */
    private void updateSizeButtons() {
        long pixels = 0;

        final List<HistoryEntry> history = SettingsDatabase.getInstance().getHistory("Resize.Fit.Size");
        int count2 = 0;
        for (HistoryEntry entry : history) {
            String[] array = entry.data.split(",");
            if (array.length < 2) continue;
            int width = 0, height = 0;
            try {
                // One try covers both values; if the width fails, the height stays 0 too, and
                // either way the entry is skipped.
                width = Integer.parseInt(array[0]);
                height =  Integer.parseInt(array[1]);
            }
            catch (Exception e) {}
            if (width <= 0 || height <= 0) continue;

            if (count2 < maxCount) {
                sizes2[count2][0] = width;
                sizes2[count2][1] = height;
                count2++;
            }
        }
        // Fill the remaining buttons with presets larger than the image and below the pixel limit
        if (count2 < maxCount) {
            // begin becomes the first preset with more pixels than the image, and end the first
            // preset at or above maxPixels (exclusive).
            long pixelsMin = imageWidth * imageHeight;
            int begin = -1;
            int end = -1;

            for (int i = 0; i < presetSizes.length; i++) {
                int width = presetSizes[i][0];
                int height = presetSizes[i][1];
                pixels = width * height;
                if (begin == -1) {
                    if (pixels > pixelsMin) begin = i;
                }
                if (end == -1) {
                    if (pixels >= maxPixels) end = i;
                }
            }
            // If every preset is no larger than the image, only the last preset is a candidate at
            // first, and the widening below adds smaller ones.
            if (begin == -1) {
                begin = presetSizes.length - 1;
                end = presetSizes.length;
            }
            else
            if (end == -1) {
                end = presetSizes.length;
            }
            // Widens the range down from end so enough presets remain. Example: an 800x600 image
            // (480000 pixels) with maxPixels 4000000 gives begin 4 and end 9, so the buttons show
            // 1024x768, 1280x1024 and 1600x1200; with maxPixels 500000, end is also 4, so begin
            // drops to 1 and the buttons show 320x200 to 640x480.
            if (end - begin < maxCount) {
                begin = Math.max(end - maxCount, 0);
            }

            for (int i = begin; i < end; i++) {
                if (count2 < maxCount) {
                    sizes2[count2][0] = presetSizes[i][0];
                    sizes2[count2][1] = presetSizes[i][1];
                    count2++;
                }
            }
        }
        // Zeroed slots make their buttons hide in the loop below.
        for (int i = count2; i < sizeButtons.length; i++) {
            sizes2[i][0] = 0;
            sizes2[i][1] = 0;
        }

        // Copied in one step after sizes2 is complete; the button click handlers read sizes.
        for (int i = 0; i < sizes2.length; i++) {
            sizes[i][0] = sizes2[i][0];
            sizes[i][1] = sizes2[i][1];
        }

        Button button;
        for (int i = 0; i < sizeButtons.length; i++) {
            int width = sizes[i][0];
            int height = sizes[i][1];
            button = sizeButtons[i];
            if (width > 0 && height > 0) {
                button.setText(FormatUtils.formatSize(width, height));
                button.setVisibility(View.VISIBLE);
            }
            else button.setVisibility((i >= maxCount) ? View.GONE : View.INVISIBLE);
        }
    }

    @Override
    public void onSaveState(Bundle state) {
        super.onSaveState(state);
        // Saves the photo view's editor state only while this panel is showing; onEvent type 1
        // restores it from an ActivityResult bundle.
        if (isCurrentPanel()) {
            getPhotoView().saveEditorState(getPanelName(), state);
        }
    }

    @Override
    public void onFullScreenChanged(boolean on) {
        super.onFullScreenChanged(on);
        // Outside full screen all seven buttons may show; in full screen it is 3 on screens
        // narrower than 600dp and 5 otherwise.
        int count = MAX_BTN_COUNT;
        if (on) {
            count = DeviceInfo.getSmallestScreenWidthDp(getContext()) < 600 ? 3 : 5;
        }
        // The buttons are rebuilt only when the count changes, but the grid is rearranged on every
        // call.
        if (lastMaxCount != count) {
            lastMaxCount = count;
            maxCount = count;
            updateSizeButtons();
        }
        sizeGrid.arrangeViews(on);
    }

    @Override
    public void onEvent(EditEvent event) {
        super.onEvent((EditEvent)event);
        switch (event.type) {
            case 1:
                setActionViewFlags(false, false);
                setTitle(ResourceUtils.getString(getContext(), 713),
                    getPhotoView().getImageInfo().getName());
                getPhotoView().setResizeFitBackgroundColor(SettingsDatabase.getInstance().getInt(getPanelName() + ".Fit.BackgroundColor", Color.BLACK));
                getPhotoView().setResizeFitNoEnlargement(SettingsDatabase.getInstance().getBoolean(getPanelName() + ".Fit.NoEnlargement", true));
                getPhotoView().setResizeMode(2);
                // Restoring is posted so it runs on a later pass of the view's message queue,
                // after this handler and the size setup of the fall-through have finished.
                if (event.argObject instanceof ActivityResult) {
                    final ActivityResult result = (ActivityResult)event.argObject;
                    getPhotoView().post(new Runnable() {
                        @Override
                        public void run() {
                            getPhotoView().restoreEditorState(getPanelName(), result.bundle);
                        }
                    });
                }
                // fall through
            case 4:
                // Shared by opening (type 1) and event 4: the right button stays disabled until an
                // event 20 reports a non-zero argInt.
                setImageSize(event.width, event.height);
                updateSizeButtons();
                setRightButtonEnabled2(false);
                break;

            case 2:
                // Closes a collapsed colour picker and drops the reference.
                if (pickerDialog != null) {
                    pickerDialog.dismiss();
                    pickerDialog = null;
                }
                break;

            case 21:
                if (pickerDialog != null) {
                    // Sends the colour carried by the event to the collapsed picker, if one is
                    // open.
                    pickerDialog.setPickerColor(event.argInt);
                }
                break;

            case 20:
                // argObject holds the result width and height, which are shown as extra title
                // text.
                int[] sizes = (int[])event.argObject;
                setTitleExtraText2(getActionText(sizes[0], sizes[1], true));
                setRightButtonEnabled2(event.argInt != 0);
                break;
        }
    }

    @Override
    public boolean isAvailable() {
        // The panel reports itself available only while no action is ready.
        return !isActionReady();
    }
}
