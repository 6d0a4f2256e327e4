/*
 * Builds and runs the pixel-editing panel: undo and redo in the top bar, a bottom area that shows
 * either a hint or the tool panel, and popups for color, brush and eraser size, and scale. The
 * photo view holds the pixel state; buttons and sliders write into it, and onEvent reacts to the
 * event types registered at the end of buildUi. Mode 4 is the resting state: an event with
 * in-bitmap coordinates switches to mode 1 and shows the tools, and enterNavigationMode goes back.
 * Brush, eraser, color and scale settings are stored under keys prefixed with the panel name and
 * restored on event 1.
 */
package app.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.gridlayout.widget.GridLayout;

import java.util.ArrayList;

import app.curve.EditEvent;
import app.database.SettingsDatabase;
import app.resources3.ColorIds;
import app.resources3.DrawableIds;
import app.stringkeys.ResourceUtils;
import app.storage.DeviceInfo;
import lib.widget.BaseDialog;
import lib.widget.ColorPickerPanel;
import lib.widget.ColorSwatchView;
import lib.widget.DropdownPopup;
import lib.widget.LabeledSlider;
import lib.widget.PickerDialog;
import lib.widget.SplitGridView;
import lib.widget.StepperView;
import lib.widget.ViewUtils;

public class PixelEditorActivity extends EditorPanel {
    private ImageButton undoButton;
    private ImageButton redoButton;
    private TextView hintView;
    private ColorSwatchView colorButton;
    private ImageButton brushSizeButton;
    private ImageButton scaleButton;
    private ImageButton exitButton;
    private FrameLayout container;
    private LinearLayout optionsRow;
    private LinearLayout.LayoutParams buttonParams;
    /**
     * Modes set on the photo view by each mode button, index-aligned with modeIcons and
     * modeButtons: button 0 sets mode 3, button 1 sets mode 1, button 2 sets mode 2.
     */
    private final int[] pixelModes;
    // Icons matching the entries of pixelModes.
    private final int[] modeIcons;
    private final ImageButton[] modeButtons;
    private ImageButton toggleOptionsButton;
    private Space optionsSpacer;
    private ImageButton hideOptionsButton;
    private LinearLayout toolsPanel;
    private SplitGridView toolGroup;
    /**
     * Holds the color picker only while it is collapsed (see collapseDialog and expandDialog in
     * openColorPicker); event 21 feeds it colors, and several paths dismiss it and clear this
     * field.
     */
    private PickerDialog colorPicker;
    /**
     * 0 is the compact layout with mode buttons in optionsRow, 1 puts every tool in toolGroup; the
     * initial -1 makes the first onFullScreenChanged call build the layout.
     */
    private int layoutState;
    @Override
    public String getPanelName() {
        return "Pixel";
    }

    @Override
    public int getPanelId() {
        return 16;
    }

    public PixelEditorActivity(EditorLayout host) {
        super(host);
        this.pixelModes = new int[]{3, 1, 2};
        int[] iArr = new int[3];
        iArr[0] = DrawableIds.icPixelTool;
        iArr[1] = DrawableIds.icPixelBrush;
        iArr[2] = DrawableIds.icPixelEraser;
        this.modeIcons = iArr;
        this.modeButtons = new ImageButton[this.pixelModes.length];
        this.layoutState = -1;
        buildUi(getContext());
    }

    private void buildUi(final Context context) {
        // The apply action first returns to mode 4, which also closes any color picker and stores
        // the current scale, then saves the image.
        setActionInfo(DrawableIds.ic_apply, ResourceUtils.getString(context, 54), new Runnable() {
            @Override
            public void run() {
                PixelEditorActivity.this.enterNavigationMode();
                PixelEditorActivity.this.saveToFile(null);
            }
        });
        ColorStateList colorIcon = ResourceUtils.getIconTint(context);
        ColorStateList colorSelected = ResourceUtils.getColorStateList(context, ColorIds.toolbarIcon);
        int ix8 = ResourceUtils.dpToPx(context, 42);
        LinearLayout topPanel = getTopPanel();
        topPanel.setOrientation(LinearLayout.HORIZONTAL);
        topPanel.setGravity(Gravity.BOTTOM);
        LinearLayout layoutHold2 = new LinearLayout(context);
        layoutHold2.setOrientation(LinearLayout.HORIZONTAL);
        layoutHold2.setGravity(Gravity.END);
        topPanel.addView(layoutHold2, new LinearLayout.LayoutParams(-1, LinearLayout.LayoutParams.WRAP_CONTENT));
        undoButton = ViewUtils.createImageButton(context);
        undoButton.setMinimumWidth(ix8);
        undoButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.ic_undo, colorSelected));
        undoButton.setBackgroundResource(DrawableIds.bgToolbarButton);
        undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Undo and redo run through runInBackground rather than directly in the click; the
                // buttons' enabled state is refreshed by updateUndoRedo when event 14 arrives.
                new BaseDialog(context).runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        PixelEditorActivity.this.getPhotoView().undoTool();
                    }
                });
            }
        });
        layoutHold2.addView(undoButton);
        redoButton = ViewUtils.createImageButton(context);
        redoButton.setMinimumWidth(ix8);
        redoButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.ic_redo, colorSelected));
        redoButton.setBackgroundResource(DrawableIds.bgToolbarButton);
        redoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new BaseDialog(context).runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        PixelEditorActivity.this.getPhotoView().redoTool();
                    }
                });
            }
        });
        layoutHold2.addView(redoButton);
        container = new FrameLayout(context);
        getBottomPanel().addView(container, new LinearLayout.LayoutParams(-1, LinearLayout.LayoutParams.WRAP_CONTENT));
        int pd = ResourceUtils.dpToPx(context, 8);
        hintView = ViewUtils.createGravityTextView(context, Gravity.CENTER);
        hintView.setText(ResourceUtils.getString(context, 609));
        hintView.setPadding(pd, pd, pd, pd);
        container.addView(hintView);
        optionsRow = new LinearLayout(context);
        optionsRow.setOrientation(LinearLayout.HORIZONTAL);
        optionsRow.setGravity(Gravity.CENTER_VERTICAL);
        // Width 0 with weight 1, so every view added to optionsRow with these params gets an equal
        // share of the row width.
        buttonParams = new LinearLayout.LayoutParams(0, -1, 1.0f);
        hideOptionsButton = ViewUtils.createImageButton(context);
        hideOptionsButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.ic_close, colorIcon));
        hideOptionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PixelEditorActivity.this.setOptionsVisible(false);
            }
        });
        optionsSpacer = new Space(context);
        toggleOptionsButton = ViewUtils.createImageButton(context);
        toggleOptionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PixelEditorActivity.this.toggleOptions();
            }
        });
        // Each button captures its own index so its click sets pixelModes[i] on the photo view;
        // updateModeButtons then highlights the button from the mode the view actually reports.
        for (int i = 0; i < this.pixelModes.length; i++) {
            this.modeButtons[i] = ViewUtils.createImageButton(context);
            this.modeButtons[i].setImageDrawable(ResourceUtils.getTintedDrawable(context, this.modeIcons[i], colorIcon));
            final int modeIndex = i;
            this.modeButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PixelEditorActivity.this.getPhotoView().setPixelMode(PixelEditorActivity.this.pixelModes[modeIndex]);
                    PixelEditorActivity.this.updateModeButtons();
                }
            });
        }
        colorButton = new ColorSwatchView(context);
        colorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PixelEditorActivity.this.openColorPicker();
            }
        });
        brushSizeButton = ViewUtils.createImageButton(context);
        brushSizeButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.icBrushSize, colorIcon));
        brushSizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PixelEditorActivity.this.openBrushSizeDialog();
            }
        });
        scaleButton = ViewUtils.createImageButton(context);
        scaleButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.icScale, colorIcon));
        scaleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PixelEditorActivity.this.openScaleDialog();
            }
        });
        exitButton = ViewUtils.createImageButton(context);
        exitButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.ic_close, colorIcon));
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PixelEditorActivity.this.enterNavigationMode();
            }
        });

        // Starts with no views; onFullScreenChanged fills it with the tool views for the current
        // layout state.
        toolGroup = new SplitGridView(context, new View[0], 1, 2);

        toolsPanel = new LinearLayout(context);
        toolsPanel.setOrientation(LinearLayout.VERTICAL);
        container.addView(toolsPanel);
        toolsPanel.addView(optionsRow);
        toolsPanel.addView(toolGroup);
        // Tools stay hidden until an in-bitmap coordinate event starts editing, and the options
        // row starts hidden as well.
        toolsPanel.setVisibility(View.GONE);
        setOptionsVisible(false);
        // The event types registered here, 1, 2, 4, 5, 14, 21 and 22, are exactly the ones onEvent
        // handles.
        getPhotoView().addEventListener(getPanelName(), getPanelId(), 1, this);
        getPhotoView().addEventListener(getPanelName(), getPanelId(), 2, this);
        getPhotoView().addEventListener(getPanelName(), getPanelId(), 4, this);
        getPhotoView().addEventListener(getPanelName(), getPanelId(), 5, this);
        getPhotoView().addEventListener(getPanelName(), getPanelId(), 14, this);
        getPhotoView().addEventListener(getPanelName(), getPanelId(), 22, this);
        getPhotoView().addEventListener(getPanelName(), getPanelId(), 21, this);
    }

    /**
     * Returns false when already in mode 4, which lets confirmAndExit tell a first exit (leave
     * editing) from a second one (leave the panel).
     */
    private boolean enterNavigationMode() {
        if (getPhotoView().getPixelMode() == 4) {
            return false;
        }
        if (colorPicker != null) {
            colorPicker.dismiss();
            colorPicker = null;
        }
        getPhotoView().setColorPickerActive(false, false);
        // Scale is stored here, e.g. under "Pixel.Scale", rather than when the scale popup closes,
        // so it is written each time editing ends.
        SettingsDatabase.getInstance().putInt(getPanelName() + ".Scale", getPhotoView().getPixelScale());
        getPhotoView().setPixelMode(4);
        toolsPanel.setVisibility(View.GONE);
        hintView.setVisibility(View.VISIBLE);
        updateModeButtons();
        // Re-enables the scale and compare controls that applyPixelAt disabled when editing began.
        setScaleEnabled2(true);
        setCompareEnabled2(true);
        return true;
    }

    private void setOptionsVisible(boolean visible) {
        if (visible) {
            this.optionsRow.setVisibility(View.VISIBLE);
        } else {
            this.optionsRow.setVisibility(View.GONE);
        }
    }

    private void openColorPicker() {
        // Only one picker is kept: an older collapsed one is closed and the photo view's picker
        // turned off before the new panel is built.
        if (colorPicker != null) {
            colorPicker.dismiss();
            colorPicker = null;
        }
        getPhotoView().setColorPickerActive(false, false);

        ColorPickerPanel panel = new ColorPickerPanel() {
            @Override
            public int getInitialColor() {
                return PixelEditorActivity.this.getPhotoView().getPixelColor();
            }

            // Collapsing keeps the panel alive as the active picker and turns on the photo view's
            // color picker; while it is held here, event 21 passes colors to it through
            // setPickerColor.
            @Override
            public void collapseDialog() {
                super.collapseDialog();
                PixelEditorActivity.this.getPhotoView().setColorPickerActive(true, false);
                PixelEditorActivity.this.colorPicker = this;
            }

            // Clearing the field before expanding means event 21 no longer reaches this panel
            // while it is expanded.
            @Override
            public void expandDialog() {
                PixelEditorActivity.this.colorPicker = null;
                super.expandDialog();
            }

            // Applies the color to the view and the swatch and stores it under "Pixel.BrushColor"
            // so event 1 can restore it.
            @Override
            public void onColorSelected(int argb) {
                PixelEditorActivity.this.getPhotoView().setPixelColor(argb);
                PixelEditorActivity.this.colorButton.setColor(argb);
                SettingsDatabase.getInstance().putInt(PixelEditorActivity.this.getPanelName() + ".BrushColor", argb);
            }
        };
        panel.setEyedropperEnabled(true);
        panel.buildLayout(getContext());
    }

    private void openScaleDialog() {
        final Context context = getContext();
        DropdownPopup popup = new DropdownPopup(context);
        int pad = ResourceUtils.dpToPx(context, 6);
        GridLayout grid = new GridLayout(context);
        grid.setPadding(pad, pad, pad, pad);
        grid.setMinimumWidth(popup.adjustWidth(getPhotoView().getWidth()));

        final LabeledSlider slider = new LabeledSlider(context);
        // Scale runs from 4x to 64x, and the slider starts at the view's current scale.
        slider.setRange(4, 64);
        slider.setProgress(getPhotoView().getPixelScale());

        final StepperView stepper = new StepperView(slider, context);
        stepper.setText(slider.getProgress() + "x");

        slider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
            @Override
            public void onSliderStart(LabeledSlider s) {
            }

            @Override
            public String formatLabel(int val) {
                // The label is mirrored into the stepper so both show the same value, e.g. "16x"
                // for 16.
                String text = val + "x";
                stepper.setText(text);
                return text;
            }

            @Override
            public void onProgressChanged3(LabeledSlider s, int val, boolean fromUser) {
                // Scale is applied to the view on every change but stored only when mode 4 is
                // entered again.
                PixelEditorActivity.this.getPhotoView().setPixelScale(val);
            }

            @Override
            public void onSliderStop(LabeledSlider s) {
            }
        });

        grid.addView(stepper, new GridLayout.LayoutParams(GridLayout.spec(0), GridLayout.spec(0)));
        GridLayout.LayoutParams sliderParams = new GridLayout.LayoutParams(GridLayout.spec(0), GridLayout.spec(1, 1.0f));
        // Width 0 with column weight 1 lets the slider fill whatever width the stepper column
        // leaves.
        sliderParams.width = 0;
        grid.addView(slider, sliderParams);

        popup.setContentView(grid);
        // Placement: above toolGroup in preview mode, dropping from brushSizeButton when the panel
        // position is vertical, otherwise dropping from scaleButton with the extra offsets.
        if (isPreviewMode()) {
            popup.showAbove(toolGroup);
        } else if (getPanelPositionManager().isVertical()) {
            popup.showDropDown(brushSizeButton);
        } else {
            popup.showAsDropDown(scaleButton, 2, 36, 0, 0, true);
        }
    }

    private void openBrushSizeDialog() {
        Context context = getContext();
        DropdownPopup dropdown = new DropdownPopup(context);
        int pad = ResourceUtils.dpToPx(context, 6);
        GridLayout grid = new GridLayout(context);
        grid.setPadding(pad, pad, pad, pad);
        grid.setMinimumWidth(dropdown.adjustWidth(getPhotoView().getWidth()));

        final LabeledSlider brushSlider = new LabeledSlider(context);
        // Brush and eraser sizes each run from 1 to 10 pixels and are pushed to the view as the
        // slider moves.
        brushSlider.setRange(1, 10);
        brushSlider.setProgress(getPhotoView().getPixelBrushSize());
        brushSlider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
            @Override
            public void onSliderStart(LabeledSlider s) {
            }

            @Override
            public String formatLabel(int val) {
                return val + "px";
            }

            @Override
            public void onProgressChanged3(LabeledSlider s, int val, boolean fromUser) {
                PixelEditorActivity.this.getPhotoView().setPixelBrushSize(val);
            }

            @Override
            public void onSliderStop(LabeledSlider s) {
            }
        });

        StepperView brushStepper = new StepperView(brushSlider, context);
        brushStepper.setText(ResourceUtils.getString(context, 147));
        grid.addView(brushStepper, new GridLayout.LayoutParams(GridLayout.spec(0), GridLayout.spec(0)));
        GridLayout.LayoutParams brushSliderParams = new GridLayout.LayoutParams(GridLayout.spec(0), GridLayout.spec(1, 1.0f));
        brushSliderParams.width = 0;
        grid.addView(brushSlider, brushSliderParams);

        final LabeledSlider eraserSlider = new LabeledSlider(context);
        eraserSlider.setRange(1, 10);
        eraserSlider.setProgress(getPhotoView().getPixelEraserSize());
        eraserSlider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
            @Override
            public void onSliderStart(LabeledSlider s) {
            }

            @Override
            public String formatLabel(int val) {
                return val + "px";
            }

            @Override
            public void onProgressChanged3(LabeledSlider s, int val, boolean fromUser) {
                PixelEditorActivity.this.getPhotoView().setPixelEraserSize(val);
            }

            @Override
            public void onSliderStop(LabeledSlider s) {
            }
        });

        StepperView eraserStepper = new StepperView(eraserSlider, context);
        eraserStepper.setText(ResourceUtils.getString(context, 149));
        // The eraser row sits in grid row 1 under the brush row and uses the same two-column
        // layout.
        grid.addView(eraserStepper, new GridLayout.LayoutParams(GridLayout.spec(1), GridLayout.spec(0)));
        GridLayout.LayoutParams eraserSliderParams = new GridLayout.LayoutParams(GridLayout.spec(1), GridLayout.spec(1, 1.0f));
        eraserSliderParams.width = 0;
        grid.addView(eraserSlider, eraserSliderParams);

        dropdown.setContentView(grid);
        // Both sizes are stored only on dismiss, e.g. as "Pixel.BrushSize" and "Pixel.EraserSize",
        // so intermediate slider values are never written.
        dropdown.setDismissCallback(new DropdownPopup.OnDismissCallback() {
            @Override
            public void onDismissed(DropdownPopup p) {
                SettingsDatabase.getInstance().putInt(PixelEditorActivity.this.getPanelName() + ".BrushSize", PixelEditorActivity.this.getPhotoView().getPixelBrushSize());
                SettingsDatabase.getInstance().putInt(PixelEditorActivity.this.getPanelName() + ".EraserSize", PixelEditorActivity.this.getPhotoView().getPixelEraserSize());
            }
        });
        if (isPreviewMode()) {
            dropdown.showAbove(toolGroup);
        } else if (getPanelPositionManager().isVertical()) {
            dropdown.showDropDown(brushSizeButton);
        } else {
            dropdown.showAsDropDown(scaleButton, 2, 36, 0, 0, true);
        }
    }

    /**
     * Shows or hides the row of mode buttons; in layout state 0 this is how they are reached,
     * through toggleOptionsButton.
     */
    private void toggleOptions() {
        if (optionsRow.getVisibility() == View.VISIBLE) {
            optionsRow.setVisibility(View.GONE);
        } else {
            optionsRow.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeButtons() {
        int selectedIndex;
        // Modes 1 and 2 map to their own buttons; any other mode, including 3 and 4, highlights
        // button 0. Example: mode 2 selects index 2 and puts modeIcons[2] on the toggle button.
        int mode = getPhotoView().getPixelMode();
        if (mode == 1) {
            selectedIndex = 1;
        } else if (mode == 2) {
            selectedIndex = 2;
        } else {
            selectedIndex = 0;
        }
        // The toggle button mirrors the active mode's icon, so the compact layout still shows
        // which mode is on.
        toggleOptionsButton.setImageDrawable(ResourceUtils.getDrawable(getContext(), this.modeIcons[selectedIndex]));
        for (int i = 0; i < this.modeButtons.length; i++) {
            this.modeButtons[i].setSelected(i == selectedIndex);
        }
    }

    @Override
    public boolean isAvailable() {
        return !isActionReady();
    }

    @Override
    public void confirmAndExit() {
        // From editing, the first call only returns to mode 4 and stays in the panel; the base
        // exit runs only when already in mode 4.
        if (!enterNavigationMode()) {
            super.confirmAndExit();
        }
    }

    @Override
    public void onFullScreenChanged(boolean fullScreen) {
        super.onFullScreenChanged(fullScreen);
        // Compact state 0 only for full screen on screens narrower than 480dp; e.g. full screen at
        // 360dp gives 0, while full screen at 600dp or any non-full-screen call gives 1.
        int newState = (fullScreen && DeviceInfo.getScreenWidthDp(getContext()) < 480) ? 0 : 1;
        // Views are regrouped only when the state changes, but arrangeViews runs on every call.
        if (layoutState != newState) {
            layoutState = newState;
            ArrayList<View> toolViews = new ArrayList<>();
            if (layoutState == 0) {
                // In compact state the mode buttons move into optionsRow with the close button and
                // spacer, each detached from its old parent first because an Android view can have
                // only one parent; toolGroup gets the toggle button in their place.
                optionsRow.removeAllViews();
                for (ImageButton modeButton : modeButtons) {
                    optionsRow.addView(ViewUtils.removeFromParent(modeButton), this.buttonParams);
                }
                optionsRow.addView(ViewUtils.removeFromParent(hideOptionsButton), this.buttonParams);
                optionsRow.addView(ViewUtils.removeFromParent(optionsSpacer), this.buttonParams);
                toolViews.add(toggleOptionsButton);
                toolViews.add(colorButton);
                toolViews.add(brushSizeButton);
                toolViews.add(scaleButton);
                toolViews.add(exitButton);
            } else {
                for (ImageButton modeButton : modeButtons) {
                    toolViews.add(modeButton);
                }
                toolViews.add(colorButton);
                toolViews.add(brushSizeButton);
                toolViews.add(scaleButton);
                toolViews.add(exitButton);
            }
            toolGroup.setViews(toolViews);
            // Any regroup leaves the options row hidden.
            setOptionsVisible(false);
        }
        toolGroup.arrangeViews(fullScreen);
    }

    @Override
    public void onEvent(EditEvent event) {
        super.onEvent(event);
        int type = event.type;
        // Type 4 returns to mode 4, 2 closes the color picker, 21 passes a color to a held picker,
        // 14 refreshes undo and redo, 22 carries an int[] {x, y} for applyPixelAt, 5 sets zoom,
        // and 1 sets the title and restores stored settings.
        if (type == 4) {
            enterNavigationMode();
        } else if (type == 2) {
            if (colorPicker != null) {
                colorPicker.dismiss();
                colorPicker = null;
            }
        } else if (type == 21) {
            if (colorPicker != null) {
                colorPicker.setPickerColor(event.argInt);
            }
        } else if (type == 14) {
            updateUndoRedo();
        } else if (type == 22) {
            int[] coords = (int[]) event.argObject;
            applyPixelAt(coords[0], coords[1]);
        } else if (type == 5) {
            setZoom(event.argInt);
        } else if (type == 1) {
            setActionViewFlags(true, true);
            setTitle(ResourceUtils.getString(getContext(), 608), getPhotoView().getImageInfo().getName());
            // Stored values or defaults: sizes 1, color -1, scale 16; the view is then put into
            // mode 4 with the tools hidden and the hint shown.
            int brushSize = SettingsDatabase.getInstance().getInt(getPanelName() + ".BrushSize", 1);
            int eraserSize = SettingsDatabase.getInstance().getInt(getPanelName() + ".EraserSize", 1);
            int brushColor = SettingsDatabase.getInstance().getInt(getPanelName() + ".BrushColor", -1);
            int scale = SettingsDatabase.getInstance().getInt(getPanelName() + ".Scale", 16);
            getPhotoView().setPixelBrushSize(brushSize);
            getPhotoView().setPixelEraserSize(eraserSize);
            getPhotoView().setPixelColor(brushColor);
            getPhotoView().setPixelScale(scale);
            getPhotoView().setPixelMode(4);
            colorButton.setColor(brushColor);
            hintView.setVisibility(View.VISIBLE);
            toolsPanel.setVisibility(View.GONE);
            setOptionsVisible(false);
            updateUndoRedo();
        }
    }

    // A tap inside the bitmap while navigating starts editing at that pixel.
    private boolean applyPixelAt(int x, int y) {
        // Only mode 4 lets a coordinate event start editing; in other modes it is ignored.
        if (getPhotoView().getPixelMode() != 4) {
            return false;
        }
        // Coordinates must fall inside the bitmap; e.g. for a 100x80 bitmap, x=100 or y=-1 is
        // rejected and nothing changes.
        if (x < 0 || x >= getPhotoView().getBitmapWidth() || y < 0 || y >= getPhotoView().getBitmapHeight()) {
            return false;
        }
        getPhotoView().startPixelEdit(x, y);
        // Editing begins in mode 1, which updateModeButtons shows as button 1.
        getPhotoView().setPixelMode(1);
        hintView.setVisibility(View.GONE);
        toolsPanel.setVisibility(View.VISIBLE);
        updateModeButtons();
        // Scale and compare stay disabled while editing until enterNavigationMode turns them back
        // on.
        setScaleEnabled2(false);
        setCompareEnabled2(false);
        return true;
    }

    private void updateUndoRedo() {
        int undoCount = getPhotoView().getToolUndoCount();
        undoButton.setEnabled(undoCount > 0);
        redoButton.setEnabled(getPhotoView().getToolRedoCount() > 0);
        // The panel's right button follows undo availability, so it is enabled only once there is
        // something to undo.
        setRightButtonEnabled2(undoCount > 0);
    }

}
