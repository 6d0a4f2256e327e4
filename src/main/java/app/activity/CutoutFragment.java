/*
 * Builds and runs the cutout editing panel. Three mode selectors (magic, auto, brush) each pair
 * with their own settings row, and the rows are stacked in one frame. Reset, undo and redo sit
 * beside the selectors in a bottom toolbar. Most controls call the photo view's cutout methods,
 * and refreshControls reads the view's state back to choose the selected button, the visible
 * settings row and which actions are enabled. Events from the photo view drive the panel's life:
 * type 1 loads stored settings into the view and the controls, type 2 saves them, and the other
 * registered types refresh the panel, zoom or start cutout work. Long cutout operations go through
 * BaseDialog.runInBackground.
 */
package app.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Space;

import androidx.appcompat.widget.AppCompatImageButton;

import app.core.ActivityResult;
import app.filename.RangeDialog;
import app.curve.EditEvent;
import lib.exception.LException;
import lib.widget.BaseDialog;
import lib.widget.ErrorReports;
import lib.widget.LabeledSlider;
import lib.widget.SplitGridView;
import lib.widget.Toaster;
import lib.widget.ViewUtils;
import app.resources3.DrawableIds;
import app.database.SettingsDatabase;
import app.stringkeys.ResourceUtils;

public class CutoutFragment extends EditorPanel {
    /**
     * Indexed in the same order as buttonsPanel's children: 0 magic, 1 auto, 2 brush.
     * refreshControls uses index i for both this array and child i of buttonsPanel, so the two
     * must keep matching order.
     */
    private final ImageButton[] modeButtons = new ImageButton[3];
    /**
     * Holds the three settings rows on top of each other; refreshControls makes only the current
     * mode's row visible.
     */
    private FrameLayout buttonsPanel;
    private SplitGridView toolbar;

    private CheckBox antialiasCheck;
    private CheckBox trimCheck;
    private LabeledSlider toleranceSlider;
    private Button toleranceButton;

    private ImageButton brushModeButton;
    private ImageButton eraserModeButton;
    private ImageButton resetButton;
    private ImageButton undoButton;
    private ImageButton redoButton;
    private ImageButton brushSizeButton;

    /**
     * Remembers whether brush (2) or eraser (3) was picked last, so the brush-mode selector
     * restores that choice instead of always picking the brush.
     */
    private int brushMode = 2;
    /**
     * Limits the auto-mode toast to once per panel opening; event type 1 sets it back to false.
     */
    private boolean hintShown = false;

    public CutoutFragment(EditorLayout layout) {
        super(layout);
        // Controls are built during construction and read getPhotoView while building, so the
        // photo view must already be reachable from the layout at this point.
        buildControls(getContext());
    }

    /**
     * Applies the cutout on the background runner and reports any LException through ErrorReports
     * instead of throwing it. It is started by event 16 when argInt is 1.
     */
    private void finishCutout() {
        BaseDialog dailog = new BaseDialog(getContext());
        dailog.runInBackground(new Runnable() {
            public void run() {
                try {
                    getPhotoView().completeCutout();
                } catch (LException e) {
                    ErrorReports.showError(getContext(), 45, e, true);
                }
            }
        });
    }

    /**
     * Clears the cutout on the background runner; failures are reported the same way as in
     * finishCutout.
     */
    private void resetCutout() {
        BaseDialog dailog = new BaseDialog(getContext());
        dailog.runInBackground(new Runnable() {
            public void run() {
                try {
                    getPhotoView().clearCutout();
                } catch (LException e) {
                    ErrorReports.showError(getContext(), 45, e, true);
                }
            }
        });
    }

    /**
     * Runs one cutout at bitmap pixel x, y on the background runner. The event 22 handler checks
     * the bounds before calling this.
     */
    private void cutoutAtPoint(final int x, final int y) {
        BaseDialog dailog = new BaseDialog(getContext());
        dailog.runInBackground(new Runnable() {
            public void run() {
                try {
                    getPhotoView().cutoutAt(x, y);
                } catch (LException e) {
                    ErrorReports.showError(getContext(), 45, e, true);
                }
            }
        });
    }

    private void buildControls(final Context context) {
        // The action callback saves with a null argument.
        setActionInfo(DrawableIds.cutoutActionIcon, ResourceUtils.getString(context, 54), new Runnable() {
            public void run() {
                saveToFile(null);
            }
        });

        final ColorStateList color = ResourceUtils.getIconTint(context);

        buttonsPanel = new FrameLayout(context);
        // The settings rows go into the photo bottom panel, while the toolbar is added later to
        // getBottomPanel.
        getPhotoBottomPanel().addView(buttonsPanel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // Magic mode selector & settings panel
        AppCompatImageButton magicButton = ViewUtils.createImageButton(context);
        magicButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.magicModeIcon, color));
        magicButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Sets mode 4. refreshControls then maps 4 back to index 0, which highlights this
                // button and shows magicPanel.
                getPhotoView().setCutoutMode(4);
                refreshControls();
            }
        });
        modeButtons[0] = magicButton;

        LinearLayout magicPanel = new LinearLayout(context);
        magicPanel.setOrientation(LinearLayout.HORIZONTAL);
        magicPanel.setGravity(Gravity.CENTER_VERTICAL);
        magicPanel.setVisibility(View.INVISIBLE);
        // The order of addView calls sets child indexes: magicPanel is child 0, toleranceLayout
        // child 1 and brushLayout child 2, matching modeButtons.
        buttonsPanel.addView(magicPanel);

        // One weighted params object serves all three spacers. Each has weight 1, so the two
        // checkboxes get even gaps on both sides.
        LinearLayout.LayoutParams space_param = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        Space space = new Space(context);
        magicPanel.addView(space, space_param);

        antialiasCheck = ViewUtils.createCheckBox(context);
        antialiasCheck.setText(ResourceUtils.getString(context, 144));
        antialiasCheck.setSingleLine(true);
        // These starting values come from the view; event 1 replaces them with stored settings.
        antialiasCheck.setChecked(getPhotoView().getCutoutAntialias());
        antialiasCheck.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Passes true as the second argument, while loading on event 1 passes false.
                getPhotoView().setCutoutAntialias(antialiasCheck.isChecked(), true);
            }
        });
        magicPanel.addView(antialiasCheck);

        space = new Space(context);
        magicPanel.addView(space, space_param);

        trimCheck = ViewUtils.createCheckBox(context);
        trimCheck.setText(ResourceUtils.getString(context, 145));
        trimCheck.setSingleLine(true);
        trimCheck.setChecked(getPhotoView().getCutoutTrim());
        trimCheck.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getPhotoView().setCutoutTrim(trimCheck.isChecked(), true);
            }
        });
        magicPanel.addView(trimCheck);

        space = new Space(context);
        magicPanel.addView(space, space_param);

        // Auto mode selector & settings panel
        AppCompatImageButton autoButton = ViewUtils.createImageButton(context);
        autoButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.autoModeIcon, color));
        autoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getPhotoView().setCutoutMode(1);
                refreshControls();
                // The hint toast appears only on the first auto-mode tap after the panel opens.
                if (!hintShown) {
                    hintShown = true;
                    Toaster.showToastRes(getContext(), 607, 0);
                }
            }
        });
        modeButtons[1] = autoButton;

        LinearLayout toleranceLayout = new LinearLayout(context);
        toleranceLayout.setOrientation(LinearLayout.HORIZONTAL);
        toleranceLayout.setGravity(Gravity.CENTER_VERTICAL);
        toleranceLayout.setVisibility(View.INVISIBLE);
        buttonsPanel.addView(toleranceLayout);

        final String tolerance_text = ResourceUtils.getString(context, 160);

        toleranceButton = ViewUtils.createPlainButton(context);
        toleranceButton.setText(tolerance_text);
        LinearLayout.LayoutParams tolerance_param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        toleranceLayout.addView(toleranceButton, tolerance_param);

        final LabeledSlider slider = new LabeledSlider(context);
        // The slider range is 1 to 100. The range dialog reads its bounds from getMin and getMax,
        // so it follows this range.
        slider.setRange(1, 100);
        slider.setProgress(getPhotoView().getCutoutTolerance());
        slider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
            public void onSliderStart(LabeledSlider slider) {
            }

            public void onSliderStop(LabeledSlider slider) {
                // Tolerance reaches the view only when a drag stops, not on each progress step.
                getPhotoView().setCutoutTolerance(slider.getProgress(), true);
            }

            public String formatLabel(int progress) {
                return null;
            }

            public void onProgressChanged3(LabeledSlider slider, int progress, boolean isFromUser) {
            }
        });
        toleranceLayout.addView(slider, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        toleranceButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens a range dialog bound to the same slider. setValue writes to the slider and
                // the closing runnable sends the slider's progress to the view, so a value picked
                // there goes dialog → slider → photo view. The default of 50 is the same as the
                // fallback used when loading ".MagicEraser.Tolerance".
                RangeDialog.showRangeWithCallback(context, tolerance_text, new RangeDialog.RangeModel() {
                    public String formatLabel(int value) {
                        return null;
                    }

                    public int getMinimum() {
                        return slider.getMin();
                    }

                    public int getMaximum() {
                        return slider.getMax();
                    }

                    public int getDefaultValue() {
                        return 50;
                    }

                    public void setValue(int value) {
                        slider.setProgress(value);
                    }

                    public int getValue() {
                        return slider.getProgress();
                    }
                }, new Runnable() {
                    public void run() {
                        getPhotoView().setCutoutTolerance(slider.getProgress(), true);
                    }
                });
            }
        });
        // The listeners above capture the local final slider; the field is set afterwards so
        // onEvent can reach it.
        toleranceSlider = slider;

        // Brush mode selector & settings panel
        AppCompatImageButton tolerance2Button = ViewUtils.createImageButton(context);
        tolerance2Button.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.brushModeIcon, color));
        tolerance2Button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Uses brushMode instead of a fixed value, so going back to the brush row reopens
                // whichever of brush (2) or eraser (3) was chosen last.
                getPhotoView().setCutoutMode(brushMode);
                refreshControls();
            }
        });
        modeButtons[2] = tolerance2Button;

        LinearLayout brushLayout = new LinearLayout(context);
        brushLayout.setOrientation(LinearLayout.HORIZONTAL);
        brushLayout.setGravity(Gravity.CENTER_VERTICAL);
        brushLayout.setVisibility(View.INVISIBLE);
        buttonsPanel.addView(brushLayout);

        AppCompatImageButton brushButton = ViewUtils.createImageButton(context);
        brushButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.brushIcon, color));
        brushButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Stores the choice before applying it, so the brush-mode selector later restores
                // brush.
                brushMode = 2;
                getPhotoView().setCutoutMode(brushMode);
                refreshControls();
            }
        });
        brushModeButton = brushButton;

        AppCompatImageButton eraserButton = ViewUtils.createImageButton(context);
        eraserButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.eraserIcon, color));
        eraserButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Stores eraser as the last brush choice, so the brush-mode selector later
                // restores it.
                brushMode = 3;
                getPhotoView().setCutoutMode(brushMode);
                refreshControls();
            }
        });
        eraserModeButton = eraserButton;

        AppCompatImageButton sizeButton = ViewUtils.createImageButton(context);
        sizeButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.brushSizeIcon, color));
        sizeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Chooses which setting starts selected. In eraser mode (3) the index is 1, the
                // minus setting; otherwise it is 0, the plus setting. For example, after tapping
                // eraser, brushMode is 3 and the view mode is 3, so the panel opens on index 1.
                boolean single_selection = getPhotoView().getCutoutMode() == 3;
                final ColorAdjustPanel.ChannelSetting plusSetting = new ColorAdjustPanel.ChannelSetting(getPhotoView().getCutoutPlusBrushSize(), -1, -1, 147);
                final ColorAdjustPanel.ChannelSetting minusSetting = new ColorAdjustPanel.ChannelSetting(getPhotoView().getCutoutMinusBrushSize(), -1, -1, 149);
                new ColorAdjustPanel(context, getPhotoView().getScale(), new ColorAdjustPanel.ChannelSetting[] { plusSetting, minusSetting }, single_selection ? 1 : 0,
                        getPhotoView().getBrushHandle(), new ColorAdjustPanel.OnLevelSelectedListener() {
                            public void onLevelSelected(int level) {
                                // On confirm, both sizes are written whichever one was edited.
                                // Each goes to the view and to SettingsDatabase under the panel
                                // name, for example "Cutout.BrushSize" and "Cutout.EraserSize".
                                // The handle level is saved as a setting string, and
                                // postInvalidate redraws the view. Event 1 reads these keys back.
                                getPhotoView().setCutoutPlusBrushSize(plusSetting.size);
                                SettingsDatabase.getInstance().putInt(getPanelName() + ".BrushSize", plusSetting.size);
                                getPhotoView().setCutoutMinusBrushSize(minusSetting.size);
                                SettingsDatabase.getInstance().putInt(getPanelName() + ".EraserSize", minusSetting.size);
                                getPhotoView().getBrushHandle().setLevel(level);
                                SettingsDatabase.getInstance().putString(getPanelName() + ".BrushHandle", getPhotoView().getBrushHandle().toSettingString());
                                getPhotoView().postInvalidate();
                            }
                        });
            }
        });
        brushSizeButton = sizeButton;

        // One params object is shared: three buttons with weight 1 each and a trailing space with
        // weight 3, so the buttons fill half the row (3 of 6 weight).
        LinearLayout.LayoutParams brush_param = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        brushLayout.addView(brushModeButton, brush_param);
        brushLayout.addView(eraserModeButton, brush_param);
        brushLayout.addView(brushSizeButton, brush_param);
        brushLayout.addView(new Space(context), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 3f));

        // Add tool bar
        AppCompatImageButton resetButton = ViewUtils.createImageButton(context);
        resetButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.resetIcon, color));
        resetButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                resetCutout();
            }
        });
        this.resetButton = resetButton;

        AppCompatImageButton undoButton = ViewUtils.createImageButton(context);
        undoButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.undoIcon, color));
        undoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Undo runs on the same background runner as the cutout operations.
                BaseDialog dailog = new BaseDialog(context);
                dailog.runInBackground(new Runnable() {
                    public void run() {
                        getPhotoView().undoTool();
                    }
                });
            }
        });
        this.undoButton = undoButton;

        AppCompatImageButton redoButton = ViewUtils.createImageButton(context);
        redoButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.redoIcon, color));
        redoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Redo also runs on the background runner.
                BaseDialog dailog = new BaseDialog(context);
                dailog.runInBackground(new Runnable() {
                    public void run() {
                        getPhotoView().redoTool();
                    }
                });
            }
        });
        this.redoButton = redoButton;

        // Build add tool bar
        View[] update_array = new View[] { modeButtons[0], modeButtons[1], modeButtons[2], resetButton, undoButton, redoButton };
        toolbar = new SplitGridView(context, update_array, 1, 2);
        getBottomPanel().addView(toolbar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // Registers this panel for event types 1, 2, 4, 5, 22 and 16. onEvent handles exactly
        // these; any other type reaches default and returns.
        getPhotoView().addEventListener(getPanelName(), getPanelId(), 1, this);
        getPhotoView().addEventListener(getPanelName(), getPanelId(), 2, this);
        getPhotoView().addEventListener(getPanelName(), getPanelId(), 4, this);
        getPhotoView().addEventListener(getPanelName(), getPanelId(), 5, this);
        getPhotoView().addEventListener(getPanelName(), getPanelId(), 22, this);
        getPhotoView().addEventListener(getPanelName(), getPanelId(), 16, this);
    }

    private void refreshControls() {
        // Refresh mode selector
        int cutoutMode = getPhotoView().getCutoutMode();
        // Maps the view's cutout mode to a toolbar index: 4→0, 1→1, 2 and 3→2, with brush or
        // eraser marked inside the brush row. Any other mode keeps 0, which shows the magic row.
        int mode_flag = 0;
        if (cutoutMode == 4) {
            mode_flag = 0;
        } else if (cutoutMode == 1) {
            mode_flag = 1;
        } else if (cutoutMode == 2) {
            mode_flag = 2;
            brushModeButton.setSelected(true);
            eraserModeButton.setSelected(false);
        } else if (cutoutMode == 3) {
            mode_flag = 2;
            brushModeButton.setSelected(false);
            eraserModeButton.setSelected(true);
        }

        // Depends on modeButtons and buttonsPanel children sharing indexes. For example, mode 3
        // gives mode_flag 2: the brush selector is selected, brushLayout is shown and the other
        // two rows are hidden.
        for (int i = 0; i < modeButtons.length; ++i) {
            modeButtons[i].setSelected((i == mode_flag));
            buttonsPanel.getChildAt(i).setVisibility(i == mode_flag ? View.VISIBLE : View.INVISIBLE);
        }

        // Undo and redo are enabled only while the view reports at least one step in that
        // direction.
        undoButton.setEnabled(getPhotoView().getToolUndoCount() > 0);
        redoButton.setEnabled(getPhotoView().getToolRedoCount() > 0);
        toleranceButton.setSelected(getPhotoView().isToleranceActive());
        // The right action button is enabled only when the view says a cutout can be applied.
        setRightButtonEnabled2(getPhotoView().canApplyCutout());

    }

    @Override
    public void onSaveState(Bundle state) {
        super.onSaveState(state);

        // Save values
        if (isCurrentPanel()) {
            getPhotoView().saveEditorState(getPanelName(), state);
        }
    }

    @Override
    public void onFullScreenChanged(boolean enabled) {
        super.onFullScreenChanged(enabled);

        // Rearrange views
        toolbar.arrangeViews(enabled);
    }

    @Override
    public void onEvent(EditEvent event) {
        super.onEvent(event);

        // Cases that break go on to refreshControls at the end; cases that return skip it.
        switch (event.type) {
            case 1: {
                setActionViewFlags(true, true);
                setTitle(ResourceUtils.getString(getContext(), 606), getPhotoView().getImageInfo().getName());
                // Mode 4 is set before the stored settings are loaded, so every opening starts in
                // magic mode.
                getPhotoView().setCutoutMode(4);

                // Load values
                int tolerance = SettingsDatabase.getInstance().getInt(getPanelName() + ".MagicEraser.Tolerance", 50);
                boolean antialias = SettingsDatabase.getInstance().getBoolean(getPanelName() + ".Antialias", true);
                boolean trim = SettingsDatabase.getInstance().getBoolean(getPanelName() + ".Trim", true);
                int plusSize = SettingsDatabase.getInstance().getInt(getPanelName() + ".BrushSize", ResourceUtils.dpToPx(getContext(), 20));
                // The eraser size falls back to the brush size, and the brush size falls back to
                // 20 dp converted to pixels.
                int minusSize = SettingsDatabase.getInstance().getInt(getPanelName() + ".EraserSize", plusSize);
                String brushHandle = SettingsDatabase.getInstance().getString(getPanelName() + ".BrushHandle", "");

                // Load internal values
                getPhotoView().setCutoutTolerance(tolerance, false);
                getPhotoView().setCutoutAntialias(antialias, false);
                getPhotoView().setCutoutTrim(trim, false);
                getPhotoView().setCutoutPlusBrushSize(plusSize);
                getPhotoView().setCutoutMinusBrushSize(minusSize);
                getPhotoView().getBrushHandle().fromSettingString(brushHandle);

                // Load control values
                toleranceSlider.setProgress(tolerance);
                antialiasCheck.setChecked(antialias);
                trimCheck.setChecked(trim);
                hintShown = false;

                // When an ActivityResult arrives, restoring is posted to the view's queue, so it
                // runs after this event finishes. When it completes, the slider is set again from
                // the restored tolerance and the controls are refreshed.
                if (event.argObject instanceof ActivityResult) {
                    final ActivityResult result = (ActivityResult) event.argObject;
                    getPhotoView().post(new Runnable() {
                        public void run() {
                            getPhotoView().restoreEditorState(getPanelName(), result.bundle, new Runnable() {
                                @Override
                                public void run() {
                                    toleranceSlider.setProgress(getPhotoView().getCutoutTolerance());
                                    refreshControls();
                                }
                            });
                        }
                    });
                }

            }
            break;

            case 2:
                // Save values
                SettingsDatabase.getInstance().putInt(getPanelName() + ".MagicEraser.Tolerance", toleranceSlider.getProgress());
                SettingsDatabase.getInstance().putBoolean(getPanelName() + ".Antialias", antialiasCheck.isChecked());
                SettingsDatabase.getInstance().putBoolean(getPanelName() + ".Trim", trimCheck.isChecked());
                return;

            case 4:
                // Does nothing but refresh the controls.
                break;

            case 5:
                setZoom(event.argInt);
                return;

            case 16: {
                // argInt 1 applies the cutout; any other value only refreshes.
                if (event.argInt == 1) {
                    finishCutout();
                    return;
                }
                refreshControls();
                return;
            }
            case 22: {
                // argObject is read as an int array of x and y in bitmap pixels. Taps act only in
                // auto mode (1), and points outside [0,width) × [0,height) are ignored; with width
                // 800, x 799 is used and x 800 is dropped.
                int[] coord = (int[]) event.argObject;
                if (getPhotoView().getCutoutMode() == 1) {
                    int width = getPhotoView().getBitmapWidth();
                    int height = getPhotoView().getBitmapHeight();
                    if (coord[0] < 0 || coord[0] >= width) return;
                    if (coord[1] < 0 || coord[1] >= height) return;
                    cutoutAtPoint(coord[0], coord[1]);
                }
            }
            return;

            default:
                return;
        }

        refreshControls();
    }

    @Override
    public boolean isAvailable() {
        // The panel is offered only while no action is ready.
        return !isActionReady();
    }

    @Override
    public String getPanelName() {
        // The name prefixes every stored setting key, for example "Cutout.Trim".
        return "Cutout";
    }

    @Override
    public int getPanelId() {
        return 64;
    }

    @Override
    protected void goHome() {
        // endCutout runs in the background, and the base goHome is called from the dismiss
        // callback, so leaving waits until the dialog is dismissed.
        BaseDialog dailog = new BaseDialog(getContext());
        dailog.setDismissCallback(new BaseDialog.DismissCallback() {
            @Override
            public void onDismiss(BaseDialog dialog) {
                CutoutFragment.super.goHome();
            }
        });
        dailog.runInBackground(new Runnable() {
            public void run() {
                getPhotoView().endCutout();
            }
        });
    }
}
