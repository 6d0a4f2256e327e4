/*
 * Runs the image resize panel of the editor and connects its controls to the photo view's resize
 * state. The controls are a percent slider, a row of preset width buttons, a popup of saved sizes,
 * a manual width/height or ratio dialog and an interpolation picker. Photo view events drive the
 * panel: event type 1 sets up resize mode and then falls into type 4, which re-derives the slider
 * range and the preset buttons from the image size; type 20 updates the title text and the right
 * button. onFullScreenChanged sets layoutMode, which refreshPresetButtons reads to choose which
 * preset table to use and how many buttons to show. Saving records the chosen size in the
 * "Resize.Size" history that the presets popup reads back.
 */
package app.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import app.core.ActivityResult;
import app.curve.EditEvent;
import app.database.SettingsDatabase;
import app.filename.SizeDialogs;
import app.resources3.DimenIds;
import app.resources3.DrawableIds;
import app.storage.DeviceInfo;
import app.storage2.FormatUtils;
import app.stringkeys.ResourceUtils;
import app.resources3.ColorIds;
import lib.image.bitmap.BitmapHolder;
import lib.widget.AlertDialogController;
import lib.widget.DropdownPopup;
import lib.widget.LabeledSlider;
import lib.widget.ScrollContainer;
import lib.widget.SplitGridView;
import lib.widget.TabStripLayout;
import lib.widget.ViewUtils;
import numbers.FloatFormat;

/**
 * Resize panel hosted by EditorLayout; every view is built once in the constructor and rearranged
 * later by onFullScreenChanged and onEvent.
 */
public class ResizeDialogHelper extends EditorPanel {
    private ImageButton manualButton;
    private ImageButton interpolationButton;
    private LabeledSlider zoomSlider;
    private LinearLayout topRow;
    private LinearLayout bottomRow;
    private LinearLayout.LayoutParams bottomRowParams;
    private SplitGridView presetLayout;
    /**
     * Fixed pool of seven quick-width buttons; refreshPresetButtons relabels them and decides
     * which ones are visible.
     */
    private final Button[] sizeButtons = new Button[7];
    /**
     * Width shown on each quick button, kept parallel to sizeButtons so a click handler can read
     * its value by index.
     */
    private final int[] sizeValues = new int[7];
    private Space spacer;
    private ImageButton presetsButton;
    /**
     * Largest width the preset buttons may offer: the image width, or twice that when upscaling is
     * allowed. scaledHeight is set alongside it.
     */
    private int scaledWidth;
    private int scaledHeight;
    /**
     * Slider bounds in percent, set by setImageSize to 10..100 or 10..200 and reused by the manual
     * dialog's ratio slider.
     */
    private int sliderMinValue;
    private int sliderMaxValue;
    private int imageWidth;
    private int imageHeight;
    /**
     * Pixel budget taken from the photo view; it decides whether upscaling is offered and bounds
     * the sizes the manual dialog accepts.
     */
    private long maxResizePixels;
    /**
     * -1 until the first onFullScreenChanged call, so that the first call always rebuilds the
     * preset buttons; after that it is 0, 1 or 2.
     */
    private int layoutMode = -1;

    /**
     * Confirms and then wipes the saved "Resize.Size" history; it clears the popup's in-memory
     * list as well, closes the popup and disables the presets button because nothing is left to
     * show.
     */
    private void showClearSizesDialog(final DropdownPopup popup, final List<SettingsDatabase.HistoryEntry> sizes) {
        Context context = getContext();
        final AlertDialogController dialog = new AlertDialogController(context);
        dialog.setMessage(ResourceUtils.getString(context, 78));
        dialog.setButtonText(0, ResourceUtils.getString(context, 72));
        dialog.setButtonText(1, ResourceUtils.getString(context, 52));
        dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController dialog2, int which) {
                dialog2.dismiss3();
                // Only button 0 runs the delete; any other button just dismisses the dialog.
                if (which == 0) {
                    SettingsDatabase.getInstance().deleteHistoryByCategory("Resize.Size");
                    sizes.clear();
                    popup.dismissWindow();
                    presetsButton.setEnabled(false);
                }
            }
        });
        dialog.show();
    }

    /**
     * Same confirm step, but for a chip history under the given key; the list and the chips are
     * cleared only when the database reports that the delete succeeded.
     */
    private void showClearChipsDialog(final String key, final List<SettingsDatabase.HistoryEntry> items, final ChipGroup chipGroup) {
        Context context = getContext();
        final AlertDialogController dialog = new AlertDialogController(context);
        dialog.setMessage(ResourceUtils.getString(context, 78));
        dialog.setButtonText(0, ResourceUtils.getString(context, 72));
        dialog.setButtonText(1, ResourceUtils.getString(context, 52));
        dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController dialog2, int which) {
                dialog2.dismiss3();
                if (which == 0 && SettingsDatabase.getInstance().deleteHistoryByCategory(key)) {
                    items.clear();
                    chipGroup.removeAllViews();
                }
            }
        });
        dialog.show();
    }

    /**
     * Candidate widths for the narrow layout (mode 0). Both tables must stay sorted ascending,
     * because refreshPresetButtons scans them from the end for the largest width that fits.
     */
    private static final int[] presetSizes = {32, 64, 120, 240, 320, 480, 640, 800, 1024, 2048, 4096};
    /**
     * Candidate widths for layout modes 1 and 2, with more steps to fill up to seven buttons.
     */
    private static final int[] widePresetSizes = {32, 64, 120, 160, 240, 320, 480, 640, 800, 1024, 1280, 2048, 4096};
    /**
     * Two-slot output buffer for computeResizeSize: width in slot 0, height in slot 1. It is
     * shared by the slider label and updateSliderLabel, so read it right after each call.
     */
    private final int[] scratchSize = new int[2];

    /**
     * Builds every view up front; sizes, slider range and presets stay empty until the first photo
     * view event supplies the image dimensions.
     */
    public ResizeDialogHelper(EditorLayout host) {
        super(host);
        initViews(getContext());
    }

    /**
     * Creates the save action, the slider row, the quick-width buttons and the preset grid, and
     * registers the panel for photo view event types 1, 2, 4 and 20.
     */
    private void initViews(Context context) {
        setActionInfo(
                DrawableIds.iconSave,
                ResourceUtils.getString(context, 54),
                new Runnable() {
                    @Override
                    public void run() {
                        // The size is read before saveToFile so that the history records the size
                        // being saved, not any state left after the save.
                        int width = getPhotoView().getResizeWidth();
                        int height = getPhotoView().getResizeHeight();
                        saveToFile(null);
                        List<SettingsDatabase.HistoryEntry> list = SettingsDatabase.getInstance().getHistory("Resize.Size");
                        // Stored as "width,height"; showPresetSizes splits on the comma to rebuild
                        // buttons, and the history keeps at most 10 entries.
                        SettingsDatabase.getInstance().addHistory("Resize.Size", list, "" + width + "," + height, 10);
                    }
                }
        );

        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, natural height.
        LinearLayout.LayoutParams matchWrap = new LinearLayout.LayoutParams(-1, -2);

        int dimenN = ResourceUtils.getDimensionPixelSize(context, DimenIds.dimenLowerN);

        ColorStateList buttonTint = ResourceUtils.getIconTint(context);
        topRow = new LinearLayout(context);
        topRow.setOrientation(LinearLayout.HORIZONTAL);
        // Gravity 16 is CENTER_VERTICAL, so the slider and side buttons line up on one axis.
        topRow.setGravity(16);
        topRow.setPadding(0, 0, 0, dimenN);
        getBottomPanel().addView(topRow, matchWrap);

        bottomRow = new LinearLayout(context);
        bottomRow.setOrientation(LinearLayout.HORIZONTAL);
        // The leading zero-width Space with weight 1 pushes the manual and interpolation buttons
        // to the far ends when they are placed in bottomRow in windowed mode.
        LinearLayout.LayoutParams weightedParams = new LinearLayout.LayoutParams(0, -1, 1.0f);
        bottomRow.addView(new Space(context), weightedParams);
        bottomRowParams = new LinearLayout.LayoutParams(-1, -2);

        manualButton = ViewUtils.createImageButton(context);
        manualButton.setMinimumWidth(ResourceUtils.dpToPx(context, 48));
        manualButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.iconManual, buttonTint));
        manualButton.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                showManualDialog();
            }
        });

        interpolationButton = ViewUtils.createImageButton(context);
        interpolationButton.setMinimumWidth(ResourceUtils.dpToPx(context, 48));
        interpolationButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.iconInterpolation, buttonTint));
        interpolationButton.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                showInterpolationDialog();
            }
        });

        zoomSlider = new LabeledSlider(context);
        // Empty range until setImageSize supplies real bounds, so the slider cannot drive a resize
        // before the image size is known.
        zoomSlider.setRange(0, 0);
        zoomSlider.setProgress(0);
        zoomSlider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
            @Override
            public void onSliderStart(LabeledSlider slider) {
                // Preview starts and ends with the drag, so the photo view can show a lighter
                // preview while the slider moves.
                getPhotoView().startPreview(null);
            }

            @Override
            public void onSliderStop(LabeledSlider slider) {
                getPhotoView().endPreview();
            }

            @Override
            public String formatLabel(int value) {
                // Each label is computed on demand: for example, at value 50 on a 2000 × 1000
                // image, it shows 50% followed by whatever size computeResizeSize returns.
                getPhotoView().computeResizeSize(value, scratchSize);
                return FormatUtils.formatPercentLong(value) + " - " + FormatUtils.formatSizeInt(scratchSize[0], scratchSize[1]);
            }

            @Override
            public void onProgressChanged3(LabeledSlider slider, int value, boolean fromUser) {
                // Programmatic setProgress calls, such as the reset to 100 in setImageSize, do not
                // start a resize; only user drags do.
                if (fromUser) {
                    getPhotoView().setResizeByRatio(value);
                }
            }
        });
        topRow.addView(zoomSlider, new LinearLayout.LayoutParams(-1, -2, 1.0f));

        // Text stays empty here because refreshPresetButtons fills it. Zero side padding and end
        // ellipsis keep long numbers inside narrow grid cells.
        for (int i = 0; i < 7; i++) {
            androidx.appcompat.widget.AppCompatButton button = ViewUtils.createPlainButton(context);
            button.setText("");
            button.setSingleLine(true);
            button.setEllipsize(TextUtils.TruncateAt.END);
            button.setPadding(0, button.getPaddingTop(), 0, button.getPaddingBottom());
            // Captured index so each listener reads sizeValues at click time, which picks up later
            // relabels without re-binding the listener.
            final int index = i;
            button.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public void onClick(View v) {
                    // A quick button sets only the width; the photo view derives the height from
                    // it.
                    getPhotoView().setResizeByWidth(sizeValues[index]);
                }
            });
            sizeButtons[i] = button;
        }

        // Filler cell that refreshPresetButtons adds in layout mode 2 to make the button count odd
        // before the presets button is appended.
        spacer = new Space(context);

        presetsButton = ViewUtils.createImageButton(context);
        presetsButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.iconPresets, buttonTint));
        presetsButton.setPadding(0, presetsButton.getPaddingTop(), 0, presetsButton.getPaddingBottom());
        presetsButton.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                showPresetSizes();
            }
        });
        // Starts with no views; its children are supplied later through setViews in
        // refreshPresetButtons.
        presetLayout = new SplitGridView(context, new View[0], 1, 2);
        getBottomPanel().addView(presetLayout, matchWrap);

        // Event types 1, 4 and 20 are handled in onEvent below; the rest pass through the
        // superclass handler.
        getPhotoView().addEventListener(getPanelName(), getPanelId(), 1, this);
        getPhotoView().addEventListener(getPanelName(), getPanelId(), 2, this);
        getPhotoView().addEventListener(getPanelName(), getPanelId(), 4, this);
        getPhotoView().addEventListener(getPanelName(), getPanelId(), 20, this);
    }

    /**
     * Derives all size-dependent state from a new image size. Example: with a budget of 50,000,000
     * pixels and a 1000 × 1000 image, 50,000,000 / 1,000,000 = 50 > 5, so upscaling is allowed:
     * scaledWidth becomes 2000 and the slider runs 10..200. A 4000 × 3000 image gives 50,000,000 /
     * 12,000,000 ≈ 4.2, so the slider is 10..100.
     */
    private void setImageSize(int width, int height) {
        imageWidth = width;
        imageHeight = height;
        maxResizePixels = getPhotoView().getMaxResizePixels();
        // The product is computed in long to avoid int overflow on large images, and clamped to at
        // least 1 so that a zero-size image cannot divide by zero.
        long pixels = Math.max((long) width * (long) height, 1L);
        boolean allowUpscale = pixels > 0 && (float) maxResizePixels / (float) pixels > 5.0f;
        if (allowUpscale) {
            scaledWidth = width * 2;
            scaledHeight = height * 2;
            sliderMinValue = 10;
            sliderMaxValue = 200;
        } else {
            scaledWidth = width;
            scaledHeight = height;
            sliderMinValue = 10;
            sliderMaxValue = 100;
        }
        // Manual entry needs a non-zero image, because the dialog divides by imageWidth to derive
        // the height and the ratio.
        manualButton.setEnabled(width > 0 && height > 0);
        // The presets popup is useful only when saved sizes exist.
        presetsButton.setEnabled(SettingsDatabase.getInstance().getHistoryCount("Resize.Size") > 0);
        zoomSlider.setRange(sliderMinValue, sliderMaxValue);
        // Progress starts at 100 percent, which is inside both possible ranges, so the range set
        // above never clamps it.
        zoomSlider.setProgress(100);
    }

    /**
     * Builds a two-column popup of saved sizes from "Resize.Size", plus a button that clears them.
     * It opens above the presets button in preview mode and below it otherwise.
     */
    private void showPresetSizes() {
        Context context = getContext();
        final DropdownPopup popup = new DropdownPopup(context);
        LinearLayout sizeList = new LinearLayout(context);
        sizeList.setOrientation(0);
        sizeList.setGravity(48);
        // Two vertical columns inside a horizontal row; entries alternate between them by index
        // parity.
        LinearLayout[] listItems = new LinearLayout[2];
        for (int i = 0; i < 2; i++) {
            listItems[i] = new LinearLayout(context);
            listItems[i].setOrientation(1);
            sizeList.addView(listItems[i], new LinearLayout.LayoutParams(-2, -2, 1.0f));
        }
        int textWidth = ResourceUtils.dpToPx(context, 140);
        View.OnClickListener sizeClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismissWindow();
                Object tag = v.getTag();
                // Only buttons tagged with a packed Long resize; other views ignore the click.
                if (tag instanceof Long) {
                    long packed = (Long) tag;
                    // Unpacks the tag set below: for 1920 × 1080 the tag is (1920 << 32) + 1080;
                    // the unsigned shift gives back 1920 and the low mask gives 1080.
                    getPhotoView().setResizeSize((int)(packed >>> 32), (int)(packed & 0xFFFFFFFFL));
                }
            }
        };
        LinearLayout.LayoutParams matchWrapChild = new LinearLayout.LayoutParams(-1, -2);
        final List<SettingsDatabase.HistoryEntry> histEntries = SettingsDatabase.getInstance().getHistory("Resize.Size");
        int itemIndex = 0;
        Iterator itemIt = histEntries.iterator();
        while (itemIt.hasNext()) {
            String entryData = ((SettingsDatabase.HistoryEntry) itemIt.next()).data;
            String[] parts = entryData.split(",");
            // Entries without a comma, or with a part that is not a number, parse to 0 and are
            // skipped by the positive check that follows, so bad history data never becomes a
            // button.
            if (parts.length >= 2) {
                int width = 0;
                try { width = Integer.parseInt(parts[0]); } catch (Exception e) { }
                int height = 0;
                try { height = Integer.parseInt(parts[1]); } catch (Exception e) { }
                if (width > 0 && height > 0) {
                    androidx.appcompat.widget.AppCompatButton button = ViewUtils.createPlainButton(context);
                    button.setSingleLine(true);
                    button.setEllipsize(TextUtils.TruncateAt.END);
                    button.setMinimumWidth(textWidth);
                    button.setText(FormatUtils.formatSizeInt(width, height));
                    // Width in the high 32 bits, height in the low 32 bits
                    button.setTag(Long.valueOf(((long) width << 32) + (long) height));
                    button.setOnClickListener(sizeClickListener);
                    // Even positions go to column 0 and odd positions to column 1, so the columns
                    // differ in length by at most one entry.
                    listItems[itemIndex % 2].addView(button, matchWrapChild);
                    itemIndex++;
                }
            }
        }
        // The last button always goes in column 1 and opens the confirm dialog that clears this
        // same history list.
        androidx.appcompat.widget.AppCompatButton moreButton = ViewUtils.createPlainButton(context);
        moreButton.setSingleLine(true);
        moreButton.setEllipsize(TextUtils.TruncateAt.END);
        moreButton.setMinimumWidth(textWidth);
        moreButton.setText(ResourceUtils.getString(context, 72));
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showClearSizesDialog(popup, histEntries);
            }
        });
        listItems[1].addView(moreButton, matchWrapChild);
        popup.setContentView(sizeList);
        if (isPreviewMode()) {
            popup.showAbove(presetsButton);
        } else {
            popup.showDropDown(presetsButton);
        }
    }

    /**
     * Two-tab dialog. The pixels tab edits an exact width and height through ImageSizeFields; the
     * ratio tab edits a percent, which is either linear or an area percent. OK applies the size
     * and records history for the active tab. The selected tab and ratio type are stored in
     * settings on close and restored here on the next open.
     */
    private void showManualDialog() {
        AlertDialogController ctrl = new AlertDialogController(getContext());
        final AlertDialogController dialog = ctrl;
        final Context context = ctrl.getThemedContext();
        final int width = getPhotoView().getResizeWidth();
        // The height follows the image aspect ratio for the current resize width: a 4000 × 3000
        // image at width 2000 gives round(3000 × 2000 / 4000) = 1500. The result is 0 when
        // imageWidth is 0.
        final int height = this.imageWidth != 0 ? Math.max(Math.round((float) this.imageHeight * width / this.imageWidth), 0) : 0;
        // Integer percent of the original width: 2000 × 100 / 4000 = 50. It truncates, so 2999 of
        // 4000 gives 74.
        final int ratio = this.imageWidth != 0 ? width * 100 / this.imageWidth : 0;
        // Only the exact strings "ratio" and "pixels" select the ratio tab and area mode; the
        // empty string written on close means the default.
        final boolean tabRatio = "ratio".equals(SettingsDatabase.getInstance().getString(getPanelName() + ".Manual.LastTab", ""));
        final boolean ratioPixels = "pixels".equals(SettingsDatabase.getInstance().getString(getPanelName() + ".Manual.RatioType", ""));
        final LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(1);
        final TabStripLayout tabs = new TabStripLayout(context);
        layout.addView(tabs);
        final ScrollContainer tabPanels = new ScrollContainer(context);
        layout.addView(tabPanels);
        int margin = ResourceUtils.dpToPx(context, 8);
        int sectionMargin = ResourceUtils.dpToPx(context, 16);
        final LinearLayout.LayoutParams fieldParams = new LinearLayout.LayoutParams(ResourceUtils.dpToPx(context, 90), -2, 1.0f);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-2, -2);
        rowParams.topMargin = margin;
        rowParams.leftMargin = margin;
        rowParams.rightMargin = margin;
        LinearLayout.LayoutParams modeParams = new LinearLayout.LayoutParams(-1, -2);
        modeParams.topMargin = sectionMargin;
        modeParams.leftMargin = margin;
        modeParams.rightMargin = margin;
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(-2, -2);
        buttonParams.gravity = 16;
        int buttonMinWidth = ResourceUtils.dpToPx(context, 42);
        // Five characters cap each field at 99999.
        final InputFilter[] lengthFilter = {new InputFilter.LengthFilter(5)};
        ScrollView scrollView = new ScrollView(context);
        scrollView.setScrollbarFadingEnabled(false);
        tabPanels.addView(scrollView);
        tabs.addTab(ResourceUtils.getString(context, 152));
        LinearLayout pickerLayout = new LinearLayout(context);
        pickerLayout.setOrientation(1);
        pickerLayout.setGravity(1);
        scrollView.addView(pickerLayout);
        LinearLayout inputRow = new LinearLayout(context);
        inputRow.setOrientation(0);
        pickerLayout.addView(inputRow, rowParams);
        TextInputLayout widthInputLayout = ViewUtils.createTextInputLayout(context);
        widthInputLayout.setHint(ResourceUtils.getString(context, 104));
        inputRow.addView(widthInputLayout, fieldParams);
        final EditText widthEdit = widthInputLayout.getEditText();
        Objects.requireNonNull(widthEdit);
        // Input type 2 is TYPE_CLASS_NUMBER. IME action 5 (Next) moves focus to the height field,
        // and 6 (Done) closes the keyboard on the height field.
        widthEdit.setInputType(2);
        ViewUtils.setImeAction(widthEdit, 5);
        widthEdit.setFilters(lengthFilter);
        widthEdit.setText("" + width);
        ViewUtils.moveCursorToEndPosted(widthEdit);
        TextView separator = ViewUtils.createStartAlignedTextView(context);
        separator.setText(" × ");
        inputRow.addView(separator);
        TextInputLayout heightInputLayout = ViewUtils.createTextInputLayout(context);
        heightInputLayout.setHint(ResourceUtils.getString(context, 105));
        inputRow.addView(heightInputLayout, fieldParams);
        final EditText heightEdit = heightInputLayout.getEditText();
        Objects.requireNonNull(heightEdit);
        heightEdit.setInputType(2);
        ViewUtils.setImeAction(heightEdit, 6);
        heightEdit.setFilters(lengthFilter);
        heightEdit.setText("" + height);
        ViewUtils.moveCursorToEndPosted(heightEdit);
        AppCompatImageButton sizePickerButton = ViewUtils.createImageButton(context);
        sizePickerButton.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.iconSizePicker));
        sizePickerButton.setMinimumWidth(buttonMinWidth);
        inputRow.addView(sizePickerButton, buttonParams);
        AppCompatImageButton dimensionsButton = ViewUtils.createImageButton(context);
        dimensionsButton.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.iconDimensions));
        dimensionsButton.setMinimumWidth(buttonMinWidth);
        inputRow.addView(dimensionsButton, buttonParams);
        // Starts linked, so editing one field rescales the other through ImageSizeFields until the
        // user unchecks the box.
        final CheckBox linkCheckBox = ViewUtils.createCheckBox(context);
        linkCheckBox.setText(ResourceUtils.getString(context, 170));
        linkCheckBox.setChecked(true);
        pickerLayout.addView(linkCheckBox, rowParams);
        final TextView errorText = ViewUtils.createStartAlignedTextView(context);
        errorText.setTextColor(ResourceUtils.getColor(context, ColorIds.TEXT_RED));
        errorText.setVisibility(View.GONE);
        pickerLayout.addView(errorText, rowParams);
        final ChipGroup pixelsChipGroup = ViewUtils.createChipGroup(context);
        pickerLayout.addView(pixelsChipGroup, rowParams);
        final ScrollView scrollView2 = new ScrollView(context);
        scrollView2.setScrollbarFadingEnabled(false);
        tabPanels.addView(scrollView2);
        tabs.addTab(ResourceUtils.getString(context, 153));
        LinearLayout ratioLayout = new LinearLayout(context);
        ratioLayout.setOrientation(1);
        ratioLayout.setGravity(1);
        scrollView2.addView(ratioLayout);
        final TextView ratioLabel = ViewUtils.createStartAlignedTextView(context);
        ratioLayout.addView(ratioLabel, rowParams);
        final LabeledSlider ratioSlider = new LabeledSlider(context);
        ratioSlider.setLabelEnabled(false);
        ratioSlider.addStepButton(null);
        ratioLayout.addView(ratioSlider, modeParams);
        final CheckBox pixelsCheckBox = ViewUtils.createCheckBox(context);
        pixelsCheckBox.setSingleLine(true);
        pixelsCheckBox.setText(ResourceUtils.getString(context, 104) + " × " + ResourceUtils.getString(context, 105));
        pixelsCheckBox.setChecked(ratioPixels);
        ratioLayout.addView(pixelsCheckBox, rowParams);
        final ChipGroup ratioChipGroup = ViewUtils.createChipGroup(context);
        ratioLayout.addView(ratioChipGroup, rowParams);
        tabs.setSelectedItem(tabRatio ? 1 : 0);
        tabs.setupWithPageLayout(tabPanels);
        // ImageSizeFields keeps the two fields in proportion with the image while linked, and
        // writes validation messages into errorText.
        final ImageSizeFields imageSizeFields = new ImageSizeFields(this.imageWidth, imageHeight, maxResizePixels);
        imageSizeFields.bindFields(widthEdit, heightEdit, linkCheckBox, errorText);
        sizePickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int w = ViewUtils.getIntText(widthEdit, 0);
                int h = ViewUtils.getIntText(heightEdit, 0);
                // The picker is seeded with the current field values, or 0 when a field is empty
                // or not a number.
                SizeDialogs.showSingleSizePicker(context, w, h, 0, new SizeDialogs.SizeChosenListener() {
                    @Override
                    public void onSizeChosen(float newWidth, float newHeight, int pixels) {
                        // A picked size sets both dimensions explicitly, so linking is turned off
                        // first; otherwise writing the width would rescale the height before it is
                        // written.
                        imageSizeFields.setLinked(false);
                        linkCheckBox.setChecked(false);
                        widthEdit.setText(FloatFormat.format(newWidth, pixels));
                        heightEdit.setText(FloatFormat.format(newHeight, pixels));
                        ViewUtils.moveCursorToEnd(widthEdit);
                        ViewUtils.moveCursorToEnd(heightEdit);
                    }
                });
            }
        });
        dimensionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int w = ViewUtils.getIntText(widthEdit, 0);
                int h = ViewUtils.getIntText(heightEdit, 0);
                SizeDialogs.showDimensionsDialog(context, w, h, new SizeDialogs.DimensionsListener() {
                    @Override
                    public void onDimensionsChosen(int newWidth, int newHeight) {
                        imageSizeFields.setLinked(false);
                        linkCheckBox.setChecked(false);
                        widthEdit.setText("" + newWidth);
                        heightEdit.setText("" + newHeight);
                        ViewUtils.moveCursorToEnd(widthEdit);
                        ViewUtils.moveCursorToEnd(heightEdit);
                    }
                });
            }
        });
        // The pixels history feeds chips. The same list object is later passed to addHistory and
        // to the clear dialog, so all of them work on one list.
        final List<SettingsDatabase.HistoryEntry> manualSizeEntries = SettingsDatabase.getInstance().getHistory("Resize.ManualSize");
        for (SettingsDatabase.HistoryEntry historyEntry : manualSizeEntries) {
            String entryData = historyEntry.data;
            String[] parts = entryData.split(",");
            if (parts.length >= 2) {
                int chipWidth = 0;
                try { chipWidth = Integer.parseInt(parts[0]); } catch (Exception e) { }
                int chipHeight = 0;
                try { chipHeight = Integer.parseInt(parts[1]); } catch (Exception e) { }
                if (chipWidth > 0 && chipHeight > 0) {
                    Chip chip = ViewUtils.createChip(context);
                    chip.setText(FormatUtils.formatSizeInt(chipWidth, chipHeight));
                    final int w = chipWidth;
                    final int h = chipHeight;
                    chip.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            imageSizeFields.setLinked(false);
                            linkCheckBox.setChecked(false);
                            widthEdit.setText("" + w);
                            // The box was cleared two lines above, so at this point the height
                            // from the chip is written.
                            if (!linkCheckBox.isChecked()) {
                                heightEdit.setText("" + h);
                            }
                            ViewUtils.moveCursorToEnd(widthEdit);
                            ViewUtils.moveCursorToEnd(heightEdit);
                        }
                    });
                    pixelsChipGroup.addView(chip);
                }
            }
        }
        // The delete chip is added only when at least one valid size chip exists.
        if (pixelsChipGroup.getChildCount() > 0) {
            Chip deleteChip = ViewUtils.createChip(context);
            deleteChip.setText(ResourceUtils.getString(context, 72));
            deleteChip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showClearChipsDialog("Resize.ManualSize", manualSizeEntries, pixelsChipGroup);
                }
            });
            pixelsChipGroup.addView(deleteChip);
        }
        // The ratio slider reuses the main slider's bounds.
        ratioSlider.setRange(sliderMinValue, sliderMaxValue);
        // In area mode the slider holds percent of pixel count, which is the linear percent
        // squared over 100: 50% linear gives 2500 / 100 = 25.
        ratioSlider.setProgress(pixelsCheckBox.isChecked() ? ratio * ratio / 100 : ratio);
        ratioSlider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
            @Override
            public void onSliderStart(LabeledSlider slider) {
            }

            @Override
            public void onSliderStop(LabeledSlider slider) {
            }

            @Override
            public String formatLabel(int value) {
                return FormatUtils.formatPercentLong(value);
            }

            @Override
            public void onProgressChanged3(LabeledSlider slider, int value, boolean fromUser) {
                // The label is refreshed on every change, user or programmatic, so clicking a chip
                // also updates the shown size.
                updateSliderLabel(value, pixelsCheckBox.isChecked(), ratioLabel);
            }
        });
        updateSliderLabel(ratioSlider.getProgress(), pixelsCheckBox.isChecked(), ratioLabel);
        pixelsCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggling the mode keeps the slider value and only changes how it is read, so the
                // label is recomputed with the new mode.
                updateSliderLabel(ratioSlider.getProgress(), pixelsCheckBox.isChecked(), ratioLabel);
            }
        });
        final List<SettingsDatabase.HistoryEntry> ratioChipEntries = SettingsDatabase.getInstance().getHistory("Resize.ManualRatio");
        for (SettingsDatabase.HistoryEntry ratioEntry : ratioChipEntries) {
            int ratioValue = 0;
            try { ratioValue = Integer.parseInt(ratioEntry.data); } catch (Exception e) { }
            // Saved ratios outside 1..200 are dropped, matching the largest slider range.
            if (ratioValue > 0 && ratioValue <= 200) {
                Chip chip = ViewUtils.createChip(context);
                chip.setText(FormatUtils.formatPercentLong(ratioValue));
                final int savedRatio = ratioValue;
                chip.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ratioSlider.setProgress(savedRatio);
                    }
                });
                ratioChipGroup.addView(chip);
            }
        }
        if (ratioChipGroup.getChildCount() > 0) {
            Chip deleteChip = ViewUtils.createChip(context);
            deleteChip.setText(ResourceUtils.getString(context, 72));
            deleteChip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showClearChipsDialog("Resize.ManualRatio", ratioChipEntries, ratioChipGroup);
                }
            });
            ratioChipGroup.addView(deleteChip);
        }
        final TabStripLayout manualTabs = tabs;
        tabs.addTabTextListener(new TabStripLayout.OnTabTextListener() {
            @Override
            public void onTabText(int position, String text) {
                // Changing tabs hides the keyboard, which would otherwise stay up over the ratio
                // tab.
                ViewUtils.hideKeyboard(layout);
            }
        });
        dialog.setButtonText(1, ResourceUtils.getString(context, 52));
        dialog.setButtonText(0, ResourceUtils.getString(context, 54));
        dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController dialog2, int which) {
                // Button 0 applies the values. A pixel size that fails validation returns early,
                // so the dialog stays open with the error shown; every other path dismisses the
                // dialog.
                if (which == 0) {
                    int percent;
                    if (manualTabs.getSelectedItem() == 1) {
                        // Ratio tab
                        percent = ratioSlider.getProgress();
                        float scale;
                        if (pixelsCheckBox.isChecked()) {
                            // Inverts the area mapping: 25 × 100 = 2500, whose square root is 50,
                            // so 25% of the pixels becomes a 50% linear scale.
                            scale = (float) Math.sqrt(percent * 100.0f);
                        } else {
                            scale = percent;
                        }
                        getPhotoView().setResizeByRatio(scale);
                        // The stored value is the slider percent, which is the area value in area
                        // mode, so a chip click restores the same slider position.
                        SettingsDatabase.getInstance().addHistory("Resize.ManualRatio", ratioChipEntries, "" + percent, 5);
                    } else {
                        // Pixels tab
                        int w = ViewUtils.getIntText(widthEdit, 0);
                        int h = ViewUtils.getIntText(heightEdit, 0);
                        // Validation runs against the same pixel budget used when the dialog was
                        // opened.
                        if (!ImageSizeFields.showPixelSize(errorText, w, h, maxResizePixels)) {
                            return;
                        }
                        getPhotoView().setResizeSize(w, h);
                        // Up to 5 recent manual sizes are kept in "Resize.ManualSize".
                        SettingsDatabase.getInstance().addHistory("Resize.ManualSize", manualSizeEntries, w + "," + h, 5);
                    }
                }
                dialog2.dismiss3();
            }
        });
        // Runs however the dialog closes, including cancel, so the last tab and ratio type persist
        // even when nothing is applied.
        dialog.setCloseListener(new AlertDialogController.OnCloseListener() {
            @Override
            public void onClose(AlertDialogController dialog2) {
                // The tab and ratio type are stored when the dialog closes, so they hold the
                // state at closing.
                SettingsDatabase.getInstance().putString(getPanelName() + ".Manual.LastTab", manualTabs.getSelectedItem() == 1 ? "ratio" : "");
                SettingsDatabase.getInstance().putString(getPanelName() + ".Manual.RatioType", pixelsCheckBox.isChecked() ? "pixels" : "");
            }
        });
        dialog.setCustomView(layout);
        dialog.setCustomViewMode(0);
        dialog.show();
    }

    private void showInterpolationDialog() {
        Context context = getContext();
        AlertDialogController dialog = new AlertDialogController(context);
        dialog.setTitle2(ResourceUtils.getString(context, 707));
        dialog.setButtonText(1, ResourceUtils.getString(context, 52));
        ArrayList<AlertDialogController.ListItem> items = new ArrayList<AlertDialogController.ListItem>();
        items.add(new AlertDialogController.ListItem(ResourceUtils.getString(context, 708), ResourceUtils.getString(context, 709)));
        items.add(new AlertDialogController.ListItem(ResourceUtils.getString(context, 710), ResourceUtils.getString(context, 711)));
        // Any interpolation value other than 0 preselects the second row.
        dialog.setSingleChoiceItems(items, getPhotoView().getResizeInterpolation() == 0 ? 0 : 1);
        dialog.setItemListener(new AlertDialogController.OnItemClickListener() {
            @Override // lib.widget.AlertDialogController.OnItemClickListener
            public void onItemClick(AlertDialogController dialog2, int which) {
                dialog2.dismiss3();
                // The row index maps directly onto the mode: 0 for the first row, 1 for the
                // second.
                int mode = (which == 0) ? 0 : 1;
                getPhotoView().setResizeInterpolation(mode);
                getPhotoView().postInvalidate();
                // Stored by name and read back through scaleModeFromName in onEvent; the default
                // there is the name of mode 1.
                SettingsDatabase.getInstance().putString(getPanelName() + ".Interpolation", BitmapHolder.scaleModeName(mode));
            }
        });
        dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override // lib.widget.AlertDialogController.OnButtonClickListener
            public void onClick2(AlertDialogController dialog2, int which) {
                dialog2.dismiss3();
            }
        });
        dialog.show();
    }

    /**
     * Chooses which quick widths to show: the largest entries of the table that do not exceed
     * scaledWidth, at most maxButtons of them. Example in mode 0 with scaledWidth 1000: the scan
     * stops at 800 (index 7), so endIndex is 8, visibleCount is 5 and the start index is 3, giving
     * 240, 320, 480, 640 and 800.
     */
    private void refreshPresetButtons() {
        ArrayList<View> buttons = new ArrayList<View>();
        int[] source = layoutMode >= 1 ? widePresetSizes : presetSizes;
        int maxButtons = layoutMode >= 1 ? 7 : 5;
        int startIndex;
        // Scans down from the largest entry. When scaledWidth is below 32, startIndex ends at -1
        // and no width is shown.
        for (startIndex = source.length - 1; startIndex >= 0 && source[startIndex] > scaledWidth; startIndex--) {
        }
        int endIndex = startIndex + 1;
        int visibleCount = Math.min(endIndex, maxButtons);
        // Despite its name, this holds the table index of the first shown width; it skips the
        // smaller entries that exceed the button budget.
        int height = Math.max(endIndex - maxButtons, 0);
        for (int i = 0; i < 7; i++) {
            if (i < visibleCount) {
                sizeValues[i] = source[height];
                sizeButtons[i].setText("" + sizeValues[i]);
                sizeButtons[i].setVisibility(View.VISIBLE);
                height++;
                buttons.add(sizeButtons[i]);
            } else if (layoutMode <= 1 && i < maxButtons) {
                sizeButtons[i].setVisibility(View.INVISIBLE);
                buttons.add(sizeButtons[i]);
            }
        }
        // Mode 2 example: scaledWidth 100 gives only 32 and 64, an even count, so the spacer is
        // added, then the presets button, for four views.
        if (layoutMode == 2 && buttons.size() % 2 == 0) {
            buttons.add(spacer);
        }
        // The presets button is always the last grid cell.
        buttons.add(presetsButton);
        presetLayout.setViews(buttons);
    }

    /**
     * Shows the slider percent together with the size it would give. In area mode the value is
     * converted to a linear scale first, the same way the OK handler converts it, so the preview
     * matches what gets applied.
     */
    private void updateSliderLabel(int value, boolean pixelMode, TextView label) {
        float scale;
        if (pixelMode) {
            scale = (float) Math.sqrt(value * 100.0f);
        } else {
            scale = (float) value;
        }
        getPhotoView().computeResizeSize(scale, scratchSize);
        label.setText(FormatUtils.formatPercentLong(value) + " - " + FormatUtils.formatSizeInt(scratchSize[0], scratchSize[1]));
    }

    @Override // app.activity.EditorPanel
    public void onSaveState(Bundle out) {
        super.onSaveState(out);
        // Editor state is saved only while this panel is the active one.
        if (isCurrentPanel()) {
            getPhotoView().saveEditorState(getPanelName(), out);
        }
    }

    /**
     * Mode 0 is full screen under 600dp wide, mode 1 is full screen at 600dp or more, and mode 2
     * is windowed. The preset grid is rebuilt only when the mode changes, but the rows are
     * reshuffled on every call.
     */
    @Override // app.activity.EditorPanel
    public void onFullScreenChanged(boolean fullScreen) {
        super.onFullScreenChanged(fullScreen);
        int mode;
        if (fullScreen) {
            if (DeviceInfo.getScreenWidthDp(getContext()) < 600) {
                mode = 0;
            } else {
                mode = 1;
            }
        } else {
            mode = 2;
        }
        if (layoutMode != mode) {
            layoutMode = mode;
            refreshPresetButtons();
        }
        // All three views are detached first so they can be re-added to either row without first
        // checking where they currently sit.
        ViewUtils.removeFromParent(bottomRow);
        ViewUtils.removeFromParent(manualButton);
        ViewUtils.removeFromParent(interpolationButton);
        if (fullScreen) {
            // Full screen puts everything on one horizontal line: the manual button first, the
            // slider in the middle and the interpolation button last.
            topRow.addView(manualButton, 0);
            topRow.addView(interpolationButton, topRow.getChildCount());
            topRow.setOrientation(LinearLayout.HORIZONTAL);
        } else {
            bottomRow.addView(manualButton, 0);
            bottomRow.addView(interpolationButton, bottomRow.getChildCount());
            // Windowed mode stacks the button row above the slider by turning topRow vertical.
            topRow.addView(bottomRow, 0, bottomRowParams);
            topRow.setOrientation(LinearLayout.VERTICAL);
        }
        int verticalPadding = ResourceUtils.getDimensionPixelSize(getContext(), DimenIds.dimenLowerO);
        // The extra vertical padding appears only in the stacked windowed layout.
        zoomSlider.setPadding(0, fullScreen ? 0 : verticalPadding, 0, fullScreen ? 0 : verticalPadding);
        presetLayout.arrangeViews(fullScreen);
    }

    /**
     * Type 1 enters resize mode, restores the saved interpolation and, when an ActivityResult is
     * given, posts a restore of the saved editor state. It then falls into type 4, which reloads
     * the size state and disables the right button. Type 20 carries the new size and an enabled
     * flag.
     */
    @Override // app.activity.EditorPanel
    public void onEvent(EditEvent event) {
        super.onEvent(event);
        int type = event.type;
        switch (type) {
            case 1:
                setActionViewFlags(false, false);
                setTitle(ResourceUtils.getString(getContext(), 706), getPhotoView().getImageInfo().getName());
                getPhotoView().setResizeMode(1);
                // The stored name is converted back to a mode, defaulting to the name of mode 1
                // when nothing is saved.
                String interpolationName = SettingsDatabase.getInstance().getString(getPanelName() + ".Interpolation", BitmapHolder.scaleModeName(1));
                getPhotoView().setResizeInterpolation(BitmapHolder.scaleModeFromName(interpolationName));
                Object argObj = event.argObject;
                if (argObj instanceof ActivityResult) {
                    final ActivityResult result = (ActivityResult) argObj;
                    // The restore is posted, so it runs after the resize mode and interpolation
                    // set above have taken effect.
                    getPhotoView().post(new Runnable() {
                        @Override // java.lang.Runnable
                        public void run() {
                            getPhotoView().restoreEditorState(getPanelName(), result.bundle);
                        }
                    });
                }
                // Fall through to case 4
            case 4:
                // Shared with case 1: the slider range and quick widths are recomputed whenever
                // the image size changes.
                setImageSize(event.width, event.height);
                refreshPresetButtons();
                setRightButtonEnabled2(false);
                break;
            case 20:
                // argObject is expected to be an int array holding width then height.
                int[] size = (int[]) event.argObject;
                setTitleExtraText2(getActionText(size[0], size[1], true));
                // A non-zero argInt enables the right button.
                setRightButtonEnabled2(event.argInt != 0);
                break;
        }
    }

    @Override // app.activity.EditorPanel
    public boolean isAvailable() {
        // The panel is offered only while no action is ready.
        return !isActionReady();
    }

    @Override // app.activity.EditorPanel
    public String getPanelName() {
        // Also used as the prefix of settings keys such as "Resize.Interpolation" and
        // "Resize.Manual.LastTab".
        return "Resize";
    }

    @Override // app.activity.EditorPanel
    public int getPanelId() {
        return 1024;
    }
}
