/*
 * Builds and drives a rotation editor panel: a top strip of ±0.1° and ±1° nudge buttons, and a
 * bottom column holding an angle slider, preset-angle buttons, a zero button, two flip toggles and
 * a crop-options button. Each control sends a new angle or flip to the photo view, while the shown
 * angle, image size and modified state come back through onEvent, the only place currentAngle is
 * assigned. Manual angle entry keeps a value history in SettingsDatabase. Crop options persist
 * auto-crop and background color under keys prefixed with the panel name, which event 1 reads back
 * when the panel opens. A collapsed color picker is held in activePicker so photo-view events can
 * feed it a color or close it.
 */
package app.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import java.util.ArrayList;
import java.util.List;

import app.core.ActivityResult;
import app.curve.ColorMode;
import app.curve.EditEvent;
import app.database.SettingsDatabase;
import app.resources3.DimenIds;
import app.resources3.DrawableIds;
import app.storage.DeviceInfo;
import app.stringkeys.ResourceUtils;
import lib.widget.AlertDialogController;
import lib.widget.ColorChip;
import lib.widget.ColorPickerPanel;
import lib.widget.LabeledSlider;
import lib.widget.PickerDialog;
import lib.widget.SplitGridView;
import lib.widget.ViewUtils;

public class RotationToolPanel extends EditorPanel {
    /**
     * Relative steps in degrees; each preset button adds its value to currentAngle, so repeated
     * taps accumulate (e.g. 170 then +45 gives 215, normalized to -145).
     */
    private static final int[] PRESET_ANGLES = new int[] { -45, 45, -90, 90, 180 };

    // Adaptive button layout indexes
    private static int[] COMPACT_INDEXES = new int[] { 3 };
    /**
     * Indexes into presetButtons (and so into PRESET_ANGLES) for the medium layout: -90, +90 and
     * 180.
     */
    private static int[] MEDIUM_INDEXES = new int[] { 2, 3, 4 };
    /**
     * Every preset, used when not full screen or when the screen is at least 600dp wide.
     */
    private static int[] FULL_INDEXES = new int[] { 0, 1, 2, 3, 4 };

    /**
     * Vertical container added to the bottom panel; holds sliderRow above presetGroup.
     */
    private LinearLayout rootColumn;
    /**
     * Holds the four nudge buttons, one pinned to each corner through its gravity value.
     */
    private FrameLayout fineAdjustLayout;

    /**
     * Holds the angle icon and slider; onFullScreenChanged switches it between horizontal and
     * vertical.
     */
    private LinearLayout sliderRow;
    /**
     * Range -179..180 matches normalizeAngle's output interval (-180, 180].
     */
    private LabeledSlider angleSlider;
    /**
     * Built once, in PRESET_ANGLES order, so the index arrays above can pick from it.
     */
    private Button[] presetButtons;
    private Button zeroButton;
    private ImageButton flipHorizontalButton;
    private ImageButton flipVerticalButton;
    private ImageButton cropOptionsButton;
    /**
     * Created empty; onFullScreenChanged supplies its child views.
     */
    private SplitGridView presetGroup;

    /**
     * Image size reported by events; only used to build the title extra text in refreshAngleView.
     */
    private int imageWidth = 0;
    private int imageHeight = 0;
    /**
     * Last angle reported by the photo view; the buttons read it to compute relative steps but
     * never write it.
     */
    private float currentAngle;
    /**
     * Starts at -1 so the first onFullScreenChanged call always differs from the computed mode (0,
     * 1 or 2) and fills presetGroup.
     */
    private int layoutMode = -1;

    /**
     * Non-null only while a color picker is collapsed (see openColorPicker), so events 2 and 21
     * reach only a collapsed picker.
     */
    private PickerDialog activePicker;

    // --- Constructor ---

    public RotationToolPanel(EditorLayout parent) {
        // The parent must be set up before buildControls, which uses getContext, the top and
        // bottom panels and the photo view.
        super(parent);
        buildControls(getContext());
    }

    // --- Angle helper ---

    private float normalizeAngle(float angle) {
        // Shifts a negative angle up by whole turns so that % works on a non-negative value; e.g.
        // -370 gives (|(int)-1.03| + 1) * 360 = 720, so 350.
        if (angle < 0) {
            angle += (Math.abs((int) (angle / 360)) + 1) * 360;
        }
        // Brings the value into [0, 360); e.g. 350 stays 350, 720 gives 0.
        angle = angle % 360;
        // Folds (180, 360) into (-180, 0): 350 becomes -10 and 190 becomes -170, while exactly 180
        // stays 180, so results lie in (-180, 180].
        if (angle > 180) {
            angle -= 360;
        }
        return angle;
    }

    // --- Dialogs ---

    private void showClearHistoryDialog(final String category, final List<SettingsDatabase.HistoryEntry> entries, final ChipGroup chipGroup) {
        Context context = getContext();
        AlertDialogController controller = new AlertDialogController(context);
        controller.setMessage(ResourceUtils.getString(context, 78));
        controller.setButtonText(0, ResourceUtils.getString(context, 72));
        controller.setButtonText(1, ResourceUtils.getString(context, 52));
        // Button 0 confirms; any other button only closes the dialog.
        controller.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController controller, int whichButton) {
                controller.dismiss3();
                if (whichButton == 0) {
                    // The list and chips are cleared only when the database delete reports
                    // success, so on failure the dialog still shows the old entries.
                    if (SettingsDatabase.getInstance().deleteHistoryByCategory(category)) {
                        // This is the same list object the manual angle dialog later passes to
                        // addHistory, so clearing it here keeps the two in step.
                        entries.clear();
                        chipGroup.removeAllViews();
                    }
                }
            }
        });
        controller.show();
    }

    // --- View factory helpers ---

    private Button createTextButton(Context context, String text) {
        AppCompatButton button = ViewUtils.createPlainButton(context);
        button.setText(text);
        button.setSingleLine(true);
        // Removes horizontal padding but keeps vertical padding so the short labels fit inside
        // narrow grid cells.
        button.setPadding(0, button.getPaddingTop(), 0, button.getPaddingBottom());
        return button;
    }

    /**
     * Same padding treatment as createTextButton, with the icon tinted by the shared color state
     * list.
     */
    private ImageButton createIconButton(Context context, int iconId, ColorStateList colorStates) {
        AppCompatImageButton button = ViewUtils.createImageButton(context);
        button.setImageDrawable(ResourceUtils.getTintedDrawable(context, iconId, colorStates));
        button.setPadding(0, button.getPaddingTop(), 0, button.getPaddingBottom());
        return button;
    }

    // --- Popup management ---

    private void closeActivePopups() {
        // Only a collapsed picker is tracked here; an expanded one lives inside its dialog and is
        // not dismissed by this call.
        if (activePicker != null) {
            activePicker.dismiss();
            activePicker = null;
        }
        // Always switches the photo view's color-picking mode off, even when no picker was open.
        getPhotoView().setColorPickerActive(false, false);
    }

    // --- Build UI ---

    private void buildControls(Context context) {
        // The action button saves through saveToFile with a null argument.
        setActionInfo(DrawableIds.iconSave, ResourceUtils.getString(context, 54), new Runnable() {
            @Override public void run() {
                saveToFile(null);
            }
        });

        LinearLayout.LayoutParams fullWidth = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int smallGap = ResourceUtils.getDimensionPixelSize(context, DimenIds.panelSpacing);
        ColorStateList colorStates = ResourceUtils.getIconTint(context);

        // Fine adjustment buttons
        fineAdjustLayout = new FrameLayout(context);
        // The nudge layout fills the whole top panel so that the corner gravities place the
        // buttons at its edges.
        getTopPanel().addView(fineAdjustLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        AppCompatButton minusTenth = ViewUtils.createPlainButton(context);
        minusTenth.setText("-0.1°");
        minusTenth.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // Each nudge closes any collapsed picker first, then sends currentAngle plus the
                // step, normalized; e.g. 179.95 + 0.1 = 180.05 becomes -179.95.
                closeActivePopups();
                ColorMode photo = getPhotoView();
                photo.setRotationAngle(normalizeAngle(currentAngle - 0.1f));
            }
        });
        FrameLayout.LayoutParams minusTenthParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        minusTenthParams.gravity = 51;
        minusTenthParams.topMargin = smallGap;
        fineAdjustLayout.addView(minusTenth, minusTenthParams);

        AppCompatButton minusOne = ViewUtils.createPlainButton(context);
        minusOne.setText("-1°");
        minusOne.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                closeActivePopups();
                ColorMode photo = getPhotoView();
                photo.setRotationAngle(normalizeAngle(currentAngle - 1.0f));
            }
        });
        FrameLayout.LayoutParams minusOneParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        minusOneParams.gravity = 83;
        minusOneParams.bottomMargin = smallGap;
        fineAdjustLayout.addView(minusOne, minusOneParams);

        AppCompatButton plusTenth = ViewUtils.createPlainButton(context);
        plusTenth.setText("+0.1°");
        plusTenth.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                closeActivePopups();
                ColorMode photo = getPhotoView();
                photo.setRotationAngle(normalizeAngle(currentAngle + 0.1f));
            }
        });
        FrameLayout.LayoutParams plusTenthParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        plusTenthParams.gravity = 53;
        plusTenthParams.topMargin = smallGap;
        fineAdjustLayout.addView(plusTenth, plusTenthParams);

        AppCompatButton plusOne = ViewUtils.createPlainButton(context);
        plusOne.setText("+1°");
        plusOne.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                closeActivePopups();
                ColorMode photo = getPhotoView();
                photo.setRotationAngle(normalizeAngle(currentAngle + 1.0f));
            }
        });
        FrameLayout.LayoutParams plusOneParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        plusOneParams.gravity = 85;
        plusOneParams.bottomMargin = smallGap;
        fineAdjustLayout.addView(plusOne, plusOneParams);

        // Main layout: column with slider row and preset group
        rootColumn = new LinearLayout(context);
        rootColumn.setOrientation(LinearLayout.VERTICAL);
        getBottomPanel().addView(rootColumn, fullWidth);

        sliderRow = new LinearLayout(context);
        sliderRow.setOrientation(LinearLayout.HORIZONTAL);
        // The gravity value centers the icon and slider vertically in the row (it matches the one
        // passed for the color label).
        sliderRow.setGravity(16);
        sliderRow.setPadding(0, 0, 0, smallGap);
        rootColumn.addView(sliderRow, fullWidth);

        AppCompatImageButton angleIcon = ViewUtils.createImageButton(context);
        angleIcon.setMinimumWidth(ResourceUtils.dpToPx(context, 48));
        angleIcon.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.iconAngle, colorStates));
        angleIcon.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // The icon opens the typed-angle dialog instead of changing the angle itself.
                showManualAngleDialog();
            }
        });
        sliderRow.addView(angleIcon);

        angleSlider = new LabeledSlider(context);
        // Forces left-to-right layout so the slider's negative end stays on the left in
        // right-to-left locales.
        angleSlider.setLayoutDirection(0);
        angleSlider.setRange(-179, 180);
        angleSlider.setProgress(0);
        angleSlider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
            @Override public void onSliderStart(LabeledSlider slider) {
                // Dragging is wrapped in a preview session on the photo view, begun here and ended
                // in onSliderStop.
                getPhotoView().startPreview(null);
            }

            @Override public void onSliderStop(LabeledSlider slider) {
                getPhotoView().endPreview();
            }

            @Override public String formatLabel(int progress) {
                return progress + "°";
            }

            @Override public void onProgressChanged3(LabeledSlider slider, int progress, boolean fromUser) {
                // Only user drags apply an angle; refreshAngleView sets progress from code, and
                // handling that would send the angle straight back to the photo view.
                if (fromUser) {
                    ColorMode photo = getPhotoView();
                    photo.setRotationAngle(normalizeAngle(progress));
                }
            }
        });
        LinearLayout.LayoutParams sliderParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sliderParams.weight = 1;
        sliderRow.addView(angleSlider, sliderParams);

        zeroButton = createTextButton(context, "0");
        zeroButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                closeActivePopups();
                ColorMode photo = getPhotoView();
                // Zero sets an absolute angle, unlike the presets and nudges, which are relative
                // to currentAngle.
                photo.setRotationAngle(0.0f);
            }
        });

        presetButtons = new Button[PRESET_ANGLES.length];
        for (int i = 0; i < PRESET_ANGLES.length; ++i) {
            final int angle = PRESET_ANGLES[i];
            // Labels positives with an explicit "+", e.g. "+45"; negatives already carry "-" from
            // the int.
            Button presetBtn = createTextButton(context, (angle > 0 ? "+" : "") + angle);
            presetBtn.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    closeActivePopups();
                    ColorMode photo = getPhotoView();
                    photo.setRotationAngle(normalizeAngle(currentAngle + angle));
                }
            });
            presetButtons[i] = presetBtn;
        }

        flipHorizontalButton = createIconButton(context, DrawableIds.iconFlipHorizontal, colorStates);
        flipHorizontalButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                closeActivePopups();
                // Flip state is kept by the photo view; the button's selected state mirrors it
                // after each toggle.
                getPhotoView().setRotationFlipX(!getPhotoView().getRotationFlipX());
                view.setSelected(getPhotoView().getRotationFlipX());
            }
        });
        flipVerticalButton = createIconButton(context, DrawableIds.iconFlipVertical, colorStates);
        flipVerticalButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                closeActivePopups();
                getPhotoView().setRotationFlipY(!getPhotoView().getRotationFlipY());
                view.setSelected(getPhotoView().getRotationFlipY());
            }
        });
        cropOptionsButton = createIconButton(context, DrawableIds.iconCrop, colorStates);
        cropOptionsButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                showCropOptionsDialog();
            }
        });

        // Starts with no views; the two numbers are passed through to SplitGridView unchanged.
        presetGroup = new SplitGridView(context, new View[0], 1, 2);
        rootColumn.addView(presetGroup, fullWidth);

        // Registers for event types 1, 2, 4, 18 and 21, which are exactly the cases handled in
        // onEvent; a new case there needs a matching registration here.
        getPhotoView().addEventListener(getPanelName(), getPanelId(), 1, this);
        // Listeners are registered under this panel's name and id, so both must stay constant for
        // the panel's lifetime.
        getPhotoView().addEventListener(getPanelName(), getPanelId(), 2, this);
        getPhotoView().addEventListener(getPanelName(), getPanelId(), 4, this);
        getPhotoView().addEventListener(getPanelName(), getPanelId(), 18, this);
        getPhotoView().addEventListener(getPanelName(), getPanelId(), 21, this);
    }

    /**
     * Opens a color picker for the crop dialog's chip, tied to that dialog through the controller.
     */
    private void openColorPicker(final ColorChip chip, final AlertDialogController controller) {
        closeActivePopups();
        ColorPickerPanel picker = new ColorPickerPanel() {
            // Closing the picker also closes the crop dialog that owns the chip, so an unconfirmed
            // color is dropped.
            @Override public void dismiss() {
                super.dismiss();
                controller.dismiss3();
            }

            @Override public int getInitialColor() {
                return chip.getColor();
            }

            // Collapsing hides the crop dialog and turns on color picking on the photo view;
            // recording the picker in activePicker lets event 21 deliver picked colors to it.
            @Override public void collapseDialog() {
                super.collapseDialog();
                controller.setVisible(false);
                getPhotoView().setColorPickerActive(true, true);
                activePicker = this;
            }

            // activePicker is cleared before the dialog is shown again so events stop targeting
            // the expanded picker.
            @Override public void expandDialog() {
                activePicker = null;
                controller.setVisible(true);
                super.expandDialog();
            }

            // Only the chip changes here; the color reaches the photo view when the crop dialog's
            // button 0 is pressed.
            @Override public void onColorSelected(int color) {
                chip.setColor(color);
            }
        };
        picker.setEyedropperEnabled(true);
        picker.buildLayout(getContext());
    }

    // --- Dialogs ---

    private void showManualAngleDialog() {
        // A collapsed picker from an earlier dialog is closed so only one popup is active at a
        // time.
        closeActivePopups();
        final AlertDialogController controller = new AlertDialogController(getContext());
        // Views are built with the dialog's themed context so they pick up its styling.
        Context context = controller.getThemedContext();

        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setGravity(1);

        int smallGap = ResourceUtils.dpToPx(context, 8);
        LinearLayout.LayoutParams editParams = new LinearLayout.LayoutParams(ResourceUtils.dpToPx(context, 160), ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        LinearLayout.LayoutParams chipParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        chipParams.topMargin = smallGap;
        chipParams.leftMargin = smallGap;
        chipParams.rightMargin = smallGap;

        LinearLayout inputRow = new LinearLayout(context);
        inputRow.setOrientation(LinearLayout.HORIZONTAL);
        inputRow.setGravity(16);
        mainLayout.addView(inputRow);

        final EditText angleEdit = ViewUtils.createNoSuggestionsEditText(context);
        angleEdit.setInputType(12290);
        ViewUtils.setImeAction(angleEdit, 6);
        // Limits input to six characters, e.g. "-179.5".
        angleEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(6) });
        angleEdit.setText("");
        inputRow.addView(angleEdit, editParams);

        TextView degLabel = ViewUtils.createStartAlignedTextView(context);
        degLabel.setText("°");
        inputRow.addView(degLabel);

        final ChipGroup chipGroup = ViewUtils.createChipGroup(context);
        mainLayout.addView(chipGroup, chipParams);

        // History is stored under a fixed key, not the panel-name prefix used by the crop
        // settings.
        final List<SettingsDatabase.HistoryEntry> history = SettingsDatabase.getInstance().getHistory("Rotation.ManualAngle");
        for (SettingsDatabase.HistoryEntry entry : history) {
            final SettingsDatabase.HistoryEntry current = entry;
            Chip angleChip = ViewUtils.createChip(context);
            angleChip.setText(current.data);
            // Tapping a history chip copies its text into the field and places the cursor at the
            // end; it does not apply the angle.
            angleChip.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    angleEdit.setText(current.data);
                    ViewUtils.moveCursorToEnd(angleEdit);
                }
            });
            chipGroup.addView(angleChip);
        }
        // The clear chip is added only when at least one history chip exists, so an empty history
        // shows nothing.
        if (chipGroup.getChildCount() > 0) {
            Chip clearChip = ViewUtils.createChip(context);
            clearChip.setText(ResourceUtils.getString(context, 72));
            clearChip.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    showClearHistoryDialog("Rotation.ManualAngle", history, chipGroup);
                }
            });
            chipGroup.addView(clearChip);
        }

        controller.setTitle2(ResourceUtils.getString(context, 135));
        controller.setButtonText(1, ResourceUtils.getString(context, 52));
        controller.setButtonText(0, ResourceUtils.getString(context, 54));
        controller.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override public void onClick2(AlertDialogController controller, int whichButton) {
                if (whichButton == 0) {
                    // Text that can't be read as a number falls back to 0.0f, which is then
                    // applied like any typed angle.
                    float angle = ViewUtils.getFloatText(angleEdit, 0.0f);
                    // The angle is applied normalized, e.g. 370 becomes 10.
                    getPhotoView().setRotationAngle(normalizeAngle(angle));
                    // History stores the un-normalized float as Java formats it, so typing 370
                    // records "370.0"; the limit 5 is passed along with the shared list.
                    SettingsDatabase.getInstance().addHistory("Rotation.ManualAngle", history, "" + angle, 5);
                }
                // The dialog closes on either button; only button 0 applies and records the angle.
                controller.dismiss3();
            }
        });

        ScrollView scrollView = new ScrollView(context);
        scrollView.setScrollbarFadingEnabled(false);
        scrollView.addView(mainLayout);
        controller.setCustomView(scrollView);
        controller.show();
    }

    private void showCropOptionsDialog() {
        closeActivePopups();
        final Context context = getContext();
        final AlertDialogController controller = new AlertDialogController(context);
        // Button 1 is cancel-style: it just dismisses, leaving the photo view's settings
        // unchanged.
        controller.setButtonText(1, ResourceUtils.getString(context, 52));
        controller.setButtonText(0, ResourceUtils.getString(context, 54));

        int smallGap = ResourceUtils.dpToPx(context, 8);

        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(0, smallGap, 0, smallGap);

        final CheckBox autoCropCheck = ViewUtils.createCheckBox(context);
        autoCropCheck.setText(ResourceUtils.getString(context, 701));
        // Both controls start from the photo view's current settings, not from SettingsDatabase.
        autoCropCheck.setChecked(getPhotoView().getRotationAutoCropEnabled());
        container.addView(autoCropCheck);

        LinearLayout colorRow = new LinearLayout(context);
        colorRow.setOrientation(LinearLayout.HORIZONTAL);
        colorRow.setPadding(0, smallGap, 0, 0);
        container.addView(colorRow);

        TextView colorLabel = ViewUtils.createGravityTextView(context, 16);
        colorLabel.setText(ResourceUtils.getString(context, 142));
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        labelParams.setMarginEnd(ResourceUtils.dpToPx(context, 8));
        colorRow.addView(colorLabel, labelParams);

        final ColorChip colorChip = new ColorChip(context);
        colorChip.setColor(getPhotoView().getRotationBackgroundColor());
        colorChip.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // The controller is passed along so the picker can hide, show and dismiss this
                // dialog.
                openColorPicker(colorChip, controller);
            }
        });
        colorRow.addView(colorChip);

        controller.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override public void onClick2(AlertDialogController ctrlr, int whichButton) {
                ctrlr.dismiss3();
                if (whichButton == 0) {
                    boolean autoCrop = autoCropCheck.isChecked();
                    int bgColor = colorChip.getColor();
                    getPhotoView().setRotationAutoCropEnabled(autoCrop);
                    getPhotoView().setRotationBackgroundColor(bgColor);
                    // postInvalidate asks for a redraw so the new crop and background take effect
                    // on screen.
                    getPhotoView().postInvalidate();

                    // Saved under the panel name prefix; event 1 reads these keys back, defaulting
                    // to true and 0.
                    SettingsDatabase.getInstance().putBoolean(getPanelName() + ".AutoCrop", autoCrop);
                    SettingsDatabase.getInstance().putInt(getPanelName() + ".BackgroundColor", bgColor);
                }
            }
        });
        controller.setCustomView(container);
        controller.show();
    }

    // --- State management ---

    private void refreshAngleView(boolean isModified) {
        // The cast truncates toward zero, so the slider shows 12 for 12.7 and 0 for -0.5.
        angleSlider.setProgress((int) currentAngle);
        // The title extra text is built from the latest image size, which events 4 and 18 update.
        setTitleExtraText2(getActionText(imageWidth, imageHeight, true));
        // The right button is enabled only when the caller reports the image as changed.
        setRightButtonEnabled2(isModified);
    }

    @Override public void onSaveState(Bundle bundle) {
        super.onSaveState(bundle);
        // Editor state is written only while this panel is the current one; event 1 restores it
        // from an ActivityResult bundle.
        if (isCurrentPanel()) {
            getPhotoView().saveEditorState(getPanelName(), bundle);
        }
    }

    @Override public void onFullScreenChanged(boolean isFullScreen) {
        super.onFullScreenChanged(isFullScreen);
        // Mode 2 (every preset) is used unless full screen; full screen picks by width, e.g. 520dp
        // gives mode 1 and 400dp gives mode 0.
        int mode = 2;
        if (isFullScreen) {
            int width = DeviceInfo.getScreenWidthDp(getContext());
            if (width < 480) {
                mode = 0;
            } else if (width < 600) {
                mode = 1;
            }
        }
        // presetGroup is rebuilt only when the mode changes; the orientation and padding below are
        // applied on every call.
        if (layoutMode != mode) {
            layoutMode = mode;
            ArrayList<View> views = new ArrayList<>();
            int[] indexes = (layoutMode == 0) ? COMPACT_INDEXES : (layoutMode == 1) ? MEDIUM_INDEXES : FULL_INDEXES;
            for (int i : indexes) {
                views.add(presetButtons[i]);
            }
            // The zero, flip and crop buttons are present in every mode; only the preset subset
            // varies.
            views.add(zeroButton);
            views.add(flipHorizontalButton);
            views.add(flipVerticalButton);
            views.add(cropOptionsButton);
            presetGroup.setViews(views);
        }

        // Full screen puts the icon beside the slider; otherwise they stack and the slider gets
        // vertical padding.
        sliderRow.setOrientation(isFullScreen ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        int sliderMargin = ResourceUtils.getDimensionPixelSize(getContext(), DimenIds.sliderPadding);
        angleSlider.setPadding(0, isFullScreen ? 0 : sliderMargin, 0, isFullScreen ? 0 : sliderMargin);
        presetGroup.arrangeViews(isFullScreen);
    }

    @Override public void onEvent(EditEvent event) {
        super.onEvent(event);
        switch (event.type) {
            case 18:
                // Angle update: stores the normalized angle and the size of the RectF passed with
                // it; the image counts as changed when the angle is non-zero, either flip is on or
                // argInt is non-zero.
                currentAngle = normalizeAngle(event.argFloat);
                RectF rect = (RectF) event.argObject;
                imageWidth = (int) rect.width();
                imageHeight = (int) rect.height();
                refreshAngleView(currentAngle != 0.0f || getPhotoView().getRotationFlipX() || getPhotoView().getRotationFlipY() || event.argInt != 0);
                break;
            case 1:
                // Panel opening: loads saved crop settings (auto-crop defaults to true, color to
                // 0) and sets rotation mode 1 before the reset in case 4.
                setActionViewFlags(false, false);
                setTitle(ResourceUtils.getString(getContext(), 704), getPhotoView().getImageInfo().getName());
                getPhotoView().setRotationAutoCropEnabled(SettingsDatabase.getInstance().getBoolean(getPanelName() + ".AutoCrop", true));
                getPhotoView().setRotationBackgroundColor(SettingsDatabase.getInstance().getInt(getPanelName() + ".BackgroundColor", 0));
                getPhotoView().setRotationMode(1);
                if (event.argObject instanceof ActivityResult) {
                    final ActivityResult activityResult = (ActivityResult) event.argObject;
                    // Restoring is posted, so it runs after the fall-through reset below; the flip
                    // buttons are re-synced once the restored state is in place.
                    getPhotoView().post(new Runnable() {
                        @Override public void run() {
                            getPhotoView().restoreEditorState(getPanelName(), activityResult.bundle);
                            flipHorizontalButton.setSelected(getPhotoView().getRotationFlipX());
                            flipVerticalButton.setSelected(getPhotoView().getRotationFlipY());
                        }
                    });
                }
                // falls through to reset the angle state
            case 4:
                // Reset: zero angle, image size taken from the event, nothing marked changed, flip
                // buttons synced to the photo view.
                currentAngle = 0.0f;
                imageWidth = event.width;
                imageHeight = event.height;
                refreshAngleView(false);
                flipHorizontalButton.setSelected(getPhotoView().getRotationFlipX());
                flipVerticalButton.setSelected(getPhotoView().getRotationFlipY());
                break;
            case 2:
                // Closes a collapsed picker; unlike closeActivePopups, it leaves the photo view's
                // picking mode alone.
                if (activePicker != null) {
                    activePicker.dismiss();
                    activePicker = null;
                }
                break;
            case 21:
                if (activePicker != null) {
                    // Passes the event's color to a collapsed picker; with none collapsed the
                    // color is ignored.
                    activePicker.setPickerColor(event.argInt);
                }
                break;
        }
    }

    @Override public boolean isAvailable() {
        // The panel is offered only while isActionReady returns false.
        return !isActionReady();
    }

    @Override public String getPanelName() {
        // Used as the settings-key prefix, the listener name and the saved-state key, so changing
        // it orphans stored settings.
        return "Rotation";
    }

    @Override public int getPanelId() {
        return 256;
    }
}
