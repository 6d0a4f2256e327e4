/*
 * Builds the editor's bottom control panel as a grid holding a mode label, three stacked tool rows
 * (one shown per editor mode), a fit/invert action slot and a collapsible row of brush-mode
 * buttons. Every button forwards to the shared ImageEditorView, and most edits also write their
 * value to SettingsDatabase under keys built from the prefix, which setBitmap reads back. The
 * shape list filled in the constructor is indexed by shapeIndex, which the shape picker, the shape
 * button icon and applyShape all use. The layout switches between a narrow and a wide arrangement
 * when the measured width crosses 600 dp, and undo/redo enabling follows the editor's history
 * through onHistoryChanged.
 */
package app.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Iterator;

import app.curve.ImageEditorView;
import app.database.SettingsDatabase;
import androidx.gridlayout.widget.GridLayout;
import app.resources3.DrawableIds;
import app.shape.BaseShape;
import app.shape.Brush;
import app.shape.CircleShape;
import app.shape.GraphicShape;
import app.shape.ShapeFactory;
import app.storage.DeviceInfo;
import app.stringkeys.ResourceUtils;
import lib.widget.DropdownPopup;
import lib.widget.Toaster;
import lib.widget.ViewUtils;

/**
 * Grid cells: row 0 holds the brush-mode row across columns 1 and 2. Row 1 holds the mode label in
 * column 0, the tool-row frame in column 1 and the fit/invert frame in column 2.
 */
public class BrushPanelView extends GridLayout implements ImageEditorView.HistoryListener {
    private final ImageEditorView editorView;
    private final String settingsPrefix;

    /**
     * Group count returned by ShapeFactory.addAllShapes, passed on to the picker adapter.
     */
    private int shapeGroupCount = 0;
    /**
     * Position in shapes of the shape shown on the shape button; every shapes.get(shapeIndex) call
     * needs it to be a valid index.
     */
    private int shapeIndex = 0;
    private final ArrayList<GraphicShape> shapes = new ArrayList<>();

    private final ObjectMenuPresenter objectMenuPresenter;
    /**
     * Brush-mode values sent to the editor, kept parallel by position to brushModeIcons and
     * brushModeButtons. Index 0 also serves as the fallback for unlisted modes in
     * updateModeButtons.
     */
    private final int[] brushModes = {4, 1, 2, 3};
    private final int[] brushModeIcons = {DrawableIds.pan, DrawableIds.brush, DrawableIds.lasso, DrawableIds.eraser};

    private final LinearLayout.LayoutParams buttonParams;
    /**
     * Alternative params for toolRowFrame: weight 4 below 600 dp and weight 7 at or above;
     * updateLayoutForWidth swaps them.
     */
    private final GridLayout.LayoutParams narrowFrameParams;
    private final GridLayout.LayoutParams wideFrameParams;
    private final FrameLayout toolRowFrame;
    /**
     * Rows stacked inside toolRowFrame, of which updateModeButtons makes exactly one visible. Row
     * 0 receives no buttons, row 1 holds the shape controls and row 2 the brush controls.
     */
    private final LinearLayout[] toolRows = new LinearLayout[3];
    private final ImageButton fitButton;
    /**
     * Holds the close button and, in the narrow layout, the four brush-mode buttons. It is shown
     * only through brushModeButton, which the wide layout hides.
     */
    private final LinearLayout brushLayout;
    private final ImageButton[] brushModeButtons = new ImageButton[brushModes.length];
    private final ImageButton shapeButton;
    private final ImageButton shapeHardnessButton;
    private final ImageButton brushModeButton;
    private final ImageButton handleButton;
    private final ImageButton invertButton;
    private final ModeLabelView modeLabelView;
    private final ImageButton brushSettingsButton;
    private final ImageButton undoButton;
    private final ImageButton redoButton;

    /**
     * Last applied width in dp. Starting at -1 makes the first updateLayoutForWidth call rebuild,
     * including the call with 0 from the constructor.
     */
    private int layoutWidthDp = -1;

    public BrushPanelView(Context context, ImageEditorView imageEditorView, String prefix) {
        super(context);
        editorView = imageEditorView;
        settingsPrefix = prefix;
        // addAllShapes fills shapes and returns the group count. shapeIndex is first set to
        // ShapeFactory.getShapeCount() so the shape button can get an icon below; the stored last
        // shape replaces it near the end of the constructor.
        shapeGroupCount = ShapeFactory.getInstance(context).addAllShapes(context, shapes, null, true);
        shapeIndex = ShapeFactory.getShapeCount();
        objectMenuPresenter = new ObjectMenuPresenter(context, imageEditorView, null);
        // Each shape reports labels to the object menu presenter, and circle shapes get their
        // handles hidden; setShapeObject gives the same treatment to shapes passed in from
        // outside.
        for (GraphicShape shape : shapes) {
            shape.setLabelListener(objectMenuPresenter);
            if (shape instanceof CircleShape) {
                shape.setHandlesVisible(false);
            }
        }
        ColorStateList iconTint = ResourceUtils.getIconTint(context);
        LinearLayout.LayoutParams fillParams = new LinearLayout.LayoutParams(-1, -1);
        // Shared by every row button: zero width with weight 1, so the buttons split a row
        // equally.
        buttonParams = new LinearLayout.LayoutParams(0, -1, 1.0f);

        LinearLayout linearLayout = new LinearLayout(context);
        brushLayout = linearLayout;
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setGravity(Gravity.CENTER_VERTICAL);
        // Zero width lets the weight decide the row's share of columns 1 and 2.
        GridLayout.LayoutParams brushLayoutParams = new GridLayout.LayoutParams(GridLayout.spec(0), GridLayout.spec(1, 2, 1.0f));
        brushLayoutParams.width = 0;
        addView(linearLayout, brushLayoutParams);

        AppCompatImageButton closeButton = ViewUtils.createImageButton(context);
        closeButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.close, iconTint));
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setBrushLayoutVisible(false);
            }
        });
        // Close is added first. In the narrow layout the mode buttons are inserted at positions 0
        // to 3 ahead of it, so it ends up last.
        linearLayout.addView(closeButton, buttonParams);

        ModeLabelView modeLabel = new ModeLabelView(context);
        modeLabelView = modeLabel;
        modeLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cycles the editor mode 2 -> 3 -> 1 -> 2
                int nextMode;
                int mode = editorView.getMode();
                if (mode == 2) {
                    nextMode = 3;
                } else if (mode == 3) {
                    nextMode = 1;
                } else {
                    nextMode = 2;
                }
                // After switching, the tool rows are refreshed for the new mode and the brush-mode
                // row is closed before the toast is shown.
                editorView.setMode(nextMode);
                editorView.postInvalidate();
                updateModeButtons();
                setBrushLayoutVisible(false);
                String message;
                // The message follows the same three cases as the next mode chosen above.
                if (nextMode == 2) {
                    message = ResourceUtils.getString(context, 515);
                } else if (nextMode == 3) {
                    message = ResourceUtils.getString(context, 516);
                } else {
                    message = ResourceUtils.getString(context, 514);
                }
                Toaster.showToastOnView(context, message, 1000, BrushPanelView.this, 49, 49);
            }
        });
        GridLayout.LayoutParams modeLabelParams = new GridLayout.LayoutParams(GridLayout.spec(1), GridLayout.spec(0, 1.0f));
        modeLabelParams.width = 0;
        modeLabelParams.setGravity(112);
        addView(modeLabel, modeLabelParams);

        FrameLayout frameLayout = new FrameLayout(context);
        toolRowFrame = frameLayout;
        // Both params place the frame in row 1, column 1, and only the weight differs. The narrow
        // one is attached first, matching the updateLayoutForWidth(0) call at the end of the
        // constructor.
        GridLayout.LayoutParams narrowParams = new GridLayout.LayoutParams(GridLayout.spec(1), GridLayout.spec(1, 4.0f));
        narrowFrameParams = narrowParams;
        narrowParams.width = 0;
        narrowParams.setGravity(112);
        GridLayout.LayoutParams wideParams = new GridLayout.LayoutParams(GridLayout.spec(1), GridLayout.spec(1, 7.0f));
        wideFrameParams = wideParams;
        wideParams.width = 0;
        wideParams.setGravity(112);
        addView(frameLayout, narrowParams);

        // Creates the three tool rows. Once index reaches 3, the else branch runs once to build
        // the remaining buttons and then returns from the constructor, so the loop never exits
        // through its condition.
        int index = 0;
        while (true) {
            LinearLayout[] rows = toolRows;
            if (index < rows.length) {
                rows[index] = new LinearLayout(context);
                toolRows[index].setOrientation(LinearLayout.HORIZONTAL);
                frameLayout.addView(toolRows[index], fillParams);
                index++;
            } else {
                // Fit and invert share this frame. updateModeButtons shows fit only outside modes
                // 2 and 3, and invert only in them, so one button fills the slot at a time.
                FrameLayout actionFrame = new FrameLayout(context);
                GridLayout.LayoutParams actionFrameParams = new GridLayout.LayoutParams(GridLayout.spec(1), GridLayout.spec(2, 1.0f));
                actionFrameParams.width = 0;
                actionFrameParams.setGravity(112);
                addView(actionFrame, actionFrameParams);

                AppCompatImageButton fitImageButton = ViewUtils.createImageButton(context);
                fitButton = fitImageButton;
                fitImageButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.fit, iconTint));
                fitImageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        editorView.fitToCrop();
                    }
                });
                actionFrame.addView(fitImageButton);

                AppCompatImageButton invertImageButton = ViewUtils.createImageButton(context);
                invertButton = invertImageButton;
                invertImageButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.invert, iconTint));
                invertImageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // updateModeButtons runs after the toggle so the invert button's selected
                        // state tracks editorView.getInverted().
                        editorView.toggleInverted();
                        updateModeButtons();
                    }
                });
                invertImageButton.setVisibility(View.GONE);
                actionFrame.addView(invertImageButton);

                AppCompatImageButton shapeImageButton = ViewUtils.createImageButton(context);
                shapeButton = shapeImageButton;
                shapeImageButton.setSelected(true);
                // At this point shapeIndex still holds the ShapeFactory.getShapeCount() value set
                // above.
                shapeImageButton.setImageDrawable(ResourceUtils.tintDrawable(shapes.get(shapeIndex).createIcon(context), iconTint));
                shapeImageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showShapePicker();
                    }
                });
                toolRows[1].addView(shapeImageButton, buttonParams);

                AppCompatImageButton handleImageButton = ViewUtils.createImageButton(context);
                handleButton = handleImageButton;
                handleImageButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.handles, iconTint));
                handleImageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showHandlePopup();
                    }
                });
                toolRows[1].addView(handleImageButton, buttonParams);

                AppCompatImageButton hardnessImageButton = ViewUtils.createImageButton(context);
                shapeHardnessButton = hardnessImageButton;
                hardnessImageButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.settings, iconTint));
                hardnessImageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The panel edits hardnessSetting. On a level selection its softness is
                        // copied into the editor, the editor redraws and the value is stored under
                        // ".ShapeHardness", which setBitmap reads back with a default of 100.
                        ColorAdjustPanel.ChannelSetting hardnessSetting = new ColorAdjustPanel.ChannelSetting(-1, editorView.getShapeHardness(), -1, 155);
                        new ColorAdjustPanel(context, editorView.getScale(), new ColorAdjustPanel.ChannelSetting[]{hardnessSetting}, 0, null, new ColorAdjustPanel.OnLevelSelectedListener() {
                            @Override
                            public void onLevelSelected(int i) {
                                editorView.setShapeHardness(hardnessSetting.softness);
                                editorView.postInvalidate();
                                SettingsDatabase.getInstance().putInt(settingsPrefix + ".ShapeHardness", hardnessSetting.softness);
                            }
                        });
                    }
                });
                toolRows[1].addView(hardnessImageButton, buttonParams);

                AppCompatImageButton brushModeImageButton = ViewUtils.createImageButton(context);
                brushModeButton = brushModeImageButton;
                brushModeImageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        toggleBrushLayout();
                    }
                });
                // Toggles the brush-mode row. updateLayoutForWidth hides this button at 600 dp and
                // wider, where the mode buttons sit in this row instead.
                toolRows[2].addView(brushModeImageButton, buttonParams);

                // The mode buttons get no parent here; updateLayoutForWidth places them in
                // brushLayout or in toolRows[2].
                for (int i = 0; i < brushModes.length; i++) {
                    AppCompatImageButton modeImageButton = ViewUtils.createImageButton(context);
                    modeImageButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, brushModeIcons[i], iconTint));
                    final int modeIndex = i;
                    modeImageButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The button's position picks the value from brushModes: for example,
                            // the second button sends 1 and the first sends 4. updateModeButtons
                            // then marks the button and copies its icon to brushModeButton.
                            editorView.setBrushMode(brushModes[modeIndex]);
                            updateModeButtons();
                        }
                    });
                    brushModeButtons[i] = modeImageButton;
                }

                AppCompatImageButton settingsImageButton = ViewUtils.createImageButton(context);
                brushSettingsButton = settingsImageButton;
                settingsImageButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.settings, iconTint));
                settingsImageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ColorAdjustPanel.ChannelSetting brushSetting = new ColorAdjustPanel.ChannelSetting(editorView.getBrushSize(), editorView.getBrushHardness(), -1, 147);
                        ColorAdjustPanel.ChannelSetting lassoSetting = new ColorAdjustPanel.ChannelSetting(-1, editorView.getLassoHardness(), -1, 148);
                        ColorAdjustPanel.ChannelSetting eraserSetting = new ColorAdjustPanel.ChannelSetting(editorView.getEraserSize(), editorView.getEraserHardness(), -1, 149);
                        // Opens on the setting matching the current brush mode: 2 selects
                        // lassoSetting at index 1, 3 selects eraserSetting at index 2, and any
                        // other mode selects brushSetting at index 0.
                        int brushMode = editorView.getBrushMode();
                        int selectedIndex = 0;
                        if (brushMode == 2) {
                            selectedIndex = 1;
                        } else if (brushMode == 3) {
                            selectedIndex = 2;
                        }
                        new ColorAdjustPanel(context, editorView.getScale(), new ColorAdjustPanel.ChannelSetting[]{brushSetting, lassoSetting, eraserSetting}, selectedIndex, editorView.getBrushHandle(), new ColorAdjustPanel.OnLevelSelectedListener() {
                            @Override
                            public void onLevelSelected(int i) {
                                editorView.setBrushSize(brushSetting.size);
                                SettingsDatabase.getInstance().putInt(settingsPrefix + ".BrushSize", brushSetting.size);
                                editorView.setEraserSize(eraserSetting.size);
                                SettingsDatabase.getInstance().putInt(settingsPrefix + ".EraserSize", eraserSetting.size);
                                editorView.setBrushHardness(brushSetting.softness);
                                SettingsDatabase.getInstance().putInt(settingsPrefix + ".BrushHardness", brushSetting.softness);
                                editorView.setLassoHardness(lassoSetting.softness);
                                SettingsDatabase.getInstance().putInt(settingsPrefix + ".LassoHardness", lassoSetting.softness);
                                editorView.setEraserHardness(eraserSetting.softness);
                                SettingsDatabase.getInstance().putInt(settingsPrefix + ".EraserHardness", eraserSetting.softness);
                                editorView.getBrushHandle().setLevel(i);
                                SettingsDatabase.getInstance().putString(settingsPrefix + ".BrushHandle", editorView.getBrushHandle().toSettingString());
                                editorView.postInvalidate();
                            }
                        });
                    }
                });
                toolRows[2].addView(settingsImageButton, buttonParams);

                AppCompatImageButton undoImageButton = ViewUtils.createImageButton(context);
                undoButton = undoImageButton;
                undoImageButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.undo, iconTint));
                undoImageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        editorView.undo();
                    }
                });
                toolRows[2].addView(undoImageButton, buttonParams);

                AppCompatImageButton redoImageButton = ViewUtils.createImageButton(context);
                redoButton = redoImageButton;
                redoImageButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.redo, iconTint));
                redoImageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        editorView.redo();
                    }
                });
                toolRows[2].addView(redoImageButton, buttonParams);
                // Replaces the provisional index with the stored last shape. The brush row is then
                // closed and the narrow layout applied with width 0, which also places the mode
                // buttons into brushLayout.
                shapeIndex = getLastShapeIndex();
                setBrushLayoutVisible(false);
                updateLayoutForWidth(0);
                return;
            }
        }
    }

    /**
     * Fitting unlocks the shape's aspect ratio before the editor fits it. The icon is refreshed
     * from shapes.get(shapeIndex), not from the passed shape, so callers set shapeIndex first.
     * With save set, the shape type becomes the ShapeLast value that getLastShapeIndex matches.
     */
    private void applyShape(GraphicShape shape, boolean fit, boolean save) {
        if (fit && shape != null) {
            shape.setLockRatio(false);
        }
        editorView.setShapeObjectWithFit(shape, fit);
        updateShapeIcon();
        if (save && shape != null) {
            SettingsDatabase.getInstance().putString(settingsPrefix + ".ShapeLast", shape.getShapeType());
        }
    }

    /**
     * Does nothing when the editor has no shape object. Handle options go to the editor's disabled
     * handles and are saved via ResizeOptions under ".HandleOff". Anchors go to the editor's align
     * guides and are saved under ".AlignmentGuides". setBitmap restores both.
     */
    private void showHandlePopup() {
        if (editorView.getShapeObject() == null) {
            return;
        }
        ObjectMenu.showMenu(getContext(), handleButton, new ObjectMenu.ObjectMenuHost() {
            @Override
            public void onAction(BaseShape baseShape, int i) {
                editorView.scheduleRedraw();
            }

            @Override
            public float getScale() {
                return editorView.getScale();
            }

            @Override
            public BaseShape getItem() {
                return editorView.getShapeObject();
            }

            @Override
            public String getOptions() {
                return editorView.getShapeDisabledHandles();
            }

            @Override
            public void setOptions(String str) {
                editorView.setShapeDisabledHandles(str);
                ResizeOptions.saveOptions(settingsPrefix + ".HandleOff", str);
            }

            @Override
            public View getView() {
                return BrushPanelView.this;
            }

            @Override
            public void setAnchors(String str) {
                editorView.setShapeAlignGuide(str);
                SettingsDatabase.getInstance().putString(settingsPrefix + ".AlignmentGuides", str);
            }

            @Override
            public String getAnchors() {
                return editorView.getShapeAlignGuide();
            }
        });
    }

    /**
     * Item width is 70 dp on screen tiers below 2 and 80 dp otherwise. The grid has 4 columns, so
     * the minimum width is 280 or 320 dp. Picking the current index only dismisses the popup; any
     * other index becomes shapeIndex and is applied with fit and saved.
     */
    private void showShapePicker() {
        Context context = getContext();
        final DropdownPopup popup = new DropdownPopup(context);
        int itemWidth = DeviceInfo.getScreenTier(context) < 2 ? 70 : 80;
        final IconPickerAdapter2 adapter = new IconPickerAdapter2(context, shapes, shapeGroupCount, shapeIndex, 4);
        adapter.setListener(new IconPickerAdapter2.OnPickListener() {
            @Override
            public void onPick(int i) {
                popup.dismissWindow();
                if (shapeIndex != i) {
                    shapeIndex = i;
                    applyShape(shapes.get(shapeIndex), true, true);
                }
            }
        });

        RecyclerView recyclerView = ViewUtils.createHorizontalRecyclerView(context);
        recyclerView.setScrollbarFadingEnabled(false);
        recyclerView.setLayoutManager(new GridLayoutManager(context, 4));
        recyclerView.setAdapter(adapter);
        recyclerView.setMinimumWidth(ResourceUtils.dpToPx(context, itemWidth * 4));
        popup.setContentView(recyclerView);
        popup.showAbove(shapeButton);
    }

    private void toggleBrushLayout() {
        // 0 is View.VISIBLE, so the row is shown whenever it is invisible or gone, and hidden when
        // it is visible.
        setBrushLayoutVisible(brushLayout.getVisibility() != 0);
    }

    /**
     * Returns the first shape whose type equals the stored ShapeLast string. With no match it
     * falls back to ShapeFactory.getShapeCount(), the same value the constructor starts from.
     */
    private int getLastShapeIndex() {
        String string = SettingsDatabase.getInstance().getString(settingsPrefix + ".ShapeLast", "");
        for (int i = 0; i < shapes.size(); i++) {
            if (shapes.get(i).getShapeType().equals(string)) {
                return i;
            }
        }
        return ShapeFactory.getShapeCount();
    }

    /**
     * Mode 2 shows row 1 (shape controls), mode 3 shows row 2 (brush controls), and any other
     * value shows row 0 with the fit button. The label gets 1, 2 or 0 respectively. INVISIBLE
     * keeps hidden rows in the frame without drawing them. The invert button's selected state is
     * synced in every case.
     */
    private void updateModeButtons() {
        int mode = editorView.getMode();
        if (mode == 2) {
            modeLabelView.setMode(1);
            toolRows[0].setVisibility(View.INVISIBLE);
            toolRows[1].setVisibility(View.VISIBLE);
            toolRows[2].setVisibility(View.INVISIBLE);
            fitButton.setVisibility(View.GONE);
            invertButton.setVisibility(View.VISIBLE);
        } else if (mode == 3) {
            modeLabelView.setMode(2);
            int brushMode = editorView.getBrushMode();
            // Position of the current brush mode in brushModes
            int selected;
            // For example, brush mode 3 gives 3, which marks the fourth button and uses
            // DrawableIds.eraser; mode 4, or any unlisted value, gives 0.
            if (brushMode == 1) {
                selected = 1;
            } else if (brushMode == 2) {
                selected = 2;
            } else if (brushMode == 3) {
                selected = 3;
            } else {
                selected = 0;
            }
            int i = 0;
            while (i < brushModeButtons.length) {
                brushModeButtons[i].setSelected(i == selected);
                i++;
            }
            // brushModeButton gets its icon only here, from the selected entry of brushModeIcons.
            brushModeButton.setImageDrawable(ResourceUtils.getDrawable(getContext(), brushModeIcons[selected]));
            // Undo/redo states are refreshed here only in mode 3, where their row is visible;
            // onHistoryChanged refreshes them at any time.
            updateUndoRedo();
            toolRows[0].setVisibility(View.INVISIBLE);
            toolRows[1].setVisibility(View.INVISIBLE);
            toolRows[2].setVisibility(View.VISIBLE);
            fitButton.setVisibility(View.GONE);
            invertButton.setVisibility(View.VISIBLE);
        } else {
            modeLabelView.setMode(0);
            toolRows[0].setVisibility(View.VISIBLE);
            toolRows[1].setVisibility(View.INVISIBLE);
            toolRows[2].setVisibility(View.INVISIBLE);
            fitButton.setVisibility(View.VISIBLE);
            invertButton.setVisibility(View.GONE);
        }
        invertButton.setSelected(editorView.getInverted());
    }

    private void updateShapeIcon() {
        Context context = getContext();
        // Takes the icon from the list entry at shapeIndex, which can differ from the editor's
        // current shape object after setShapeObject.
        shapeButton.setImageDrawable(ResourceUtils.tintDrawable(shapes.get(shapeIndex).createIcon(context), ResourceUtils.getIconTint(context)));
    }

    private void updateUndoRedo() {
        // Each button is enabled only while its count is above zero.
        undoButton.setEnabled(editorView.getBrushUndoCount() > 0);
        redoButton.setEnabled(editorView.getBrushRedoCount() > 0);
    }

    private void setBrushLayoutVisible(boolean visible) {
        if (visible) {
            brushLayout.setVisibility(View.VISIBLE);
            brushLayout.postInvalidate();
            return;
        }
        // GONE removes the row from layout entirely, whereas showing it also posts a redraw.
        brushLayout.setVisibility(View.GONE);
    }

    /**
     * The argument is ignored, and any history change re-reads both counts.
     */
    @Override
    public void onHistoryChanged(int i) {
        updateUndoRedo();
    }

    /**
     * Clears the label listener of each shape in the list. A shape passed to setShapeObject that
     * is not in the list keeps its listener unless prepareShapeObject detaches it.
     */
    public void detachShapeListeners() {
        Iterator<GraphicShape> it = shapes.iterator();
        while (it.hasNext()) {
            it.next().setLabelListener(null);
        }
    }

    /**
     * Copies the editor's shape hardness into the shape's fill hardness before returning it, and
     * with detach set removes its label listener. Expects the editor to hold a shape object.
     */
    public GraphicShape prepareShapeObject(boolean detach) {
        GraphicShape shapeObject = editorView.getShapeObject();
        shapeObject.setFillHardness(editorView.getShapeHardness());
        if (detach) {
            shapeObject.setLabelListener(null);
        }
        return shapeObject;
    }

    public boolean getInverted() {
        return editorView.getInverted();
    }

    public int getMode() {
        return editorView.getMode();
    }

    public ArrayList<Brush> getPathItemList() {
        return editorView.getPathItemList();
    }

    public Rect getRect() {
        return editorView.getRect();
    }

    /**
     * Converts px to dp and rebuilds only when the dp value changes. For example, at 500 dp the
     * mode buttons go into brushLayout at positions 0 to 3, before close. At 700 dp they go into
     * toolRows[2] at positions 1 to 4, after the hidden brushModeButton and before settings, undo
     * and redo. Each button is detached first, because a view that still has a parent cannot be
     * added again.
     */
    public void updateLayoutForWidth(int width) {
        int p = ResourceUtils.pxToDp(getContext(), width);
        if (layoutWidthDp != p) {
            layoutWidthDp = p;
            if (p < 600) {
                brushModeButton.setVisibility(View.VISIBLE);
                toolRowFrame.setLayoutParams(narrowFrameParams);
                int position = 0;
                for (ImageButton button : brushModeButtons) {
                    brushLayout.addView(ViewUtils.removeFromParent(button), position, buttonParams);
                    position++;
                }
            } else {
                brushModeButton.setVisibility(View.GONE);
                toolRowFrame.setLayoutParams(wideFrameParams);
                int position = 1;
                for (ImageButton button : brushModeButtons) {
                    toolRows[2].addView(ViewUtils.removeFromParent(button), position, buttonParams);
                    position++;
                }
            }
            // Either arrangement closes the brush row; the redraw below is posted even when the
            // width is unchanged.
            setBrushLayoutVisible(false);
        }
        postInvalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Only a changed frame triggers the width check, and updateLayoutForWidth skips its work
        // when the dp width is the same.
        if (changed) {
            updateLayoutForWidth(right - left);
        }
    }

    /**
     * Loads the bitmap, applies the shape at shapeIndex with fit but without saving, refreshes the
     * rows, and then restores the stored settings. Shape, brush and lasso hardness default to 100
     * and brush size to 30 dp in pixels. Eraser size and hardness default to the brush values just
     * read, so on a first run the eraser also gets 30 dp.
     */
    public void setBitmap(Bitmap bitmap) {
        editorView.setBitmap(bitmap, true);
        applyShape(shapes.get(shapeIndex), true, false);
        updateModeButtons();
        int shapeHardness = SettingsDatabase.getInstance().getInt(settingsPrefix + ".ShapeHardness", 100);
        int brushSize = SettingsDatabase.getInstance().getInt(settingsPrefix + ".BrushSize", ResourceUtils.dpToPx(getContext(), 30));
        int brushHardness = SettingsDatabase.getInstance().getInt(settingsPrefix + ".BrushHardness", 100);
        int lassoHardness = SettingsDatabase.getInstance().getInt(settingsPrefix + ".LassoHardness", 100);
        int eraserSize = SettingsDatabase.getInstance().getInt(settingsPrefix + ".EraserSize", brushSize);
        int eraserHardness = SettingsDatabase.getInstance().getInt(settingsPrefix + ".EraserHardness", brushHardness);
        String string = SettingsDatabase.getInstance().getString(settingsPrefix + ".BrushHandle", "");
        editorView.setShapeHardness(shapeHardness);
        editorView.setBrushSize(brushSize);
        editorView.setBrushHardness(brushHardness);
        editorView.setLassoHardness(lassoHardness);
        editorView.setEraserSize(eraserSize);
        editorView.setEraserHardness(eraserHardness);
        // Restores the brush handle from its saved settings string, the same string the settings
        // panel stores with toSettingString.
        editorView.getBrushHandle().fromSettingString(string);
        editorView.setShapeAlignGuide(SettingsDatabase.getInstance().getString(settingsPrefix + ".AlignmentGuides", ""));
        // Disabled handles come through ResizeOptions, which was also used to save them in the
        // handle popup.
        editorView.setShapeDisabledHandles(ResizeOptions.normalizeOptions(settingsPrefix + ".HandleOff"));
    }

    public void setInverted(boolean inverted) {
        editorView.setInverted(inverted);
        updateModeButtons();
    }

    public void setMode(int mode) {
        editorView.setMode(mode);
        updateModeButtons();
        editorView.postInvalidate();
    }

    public void setPathItemList(ArrayList<Brush> arrayList) {
        editorView.setPathItemList(arrayList);
        // Refreshing the rows here also updates undo/redo when the editor is in mode 3.
        updateModeButtons();
        editorView.postInvalidate();
    }

    public void setRect(Rect rect) {
        editorView.setRect(rect);
        editorView.postInvalidate();
    }

    /**
     * With a shape, starts from the stored last index and then takes the first list entry of the
     * same type, so the button shows that type's icon while the editor holds the passed shape.
     * That shape gets the same listener and circle handling as the list shapes, and the editor's
     * shape hardness comes from its fill hardness. It is applied without fit or saving. With null,
     * the stored last list shape is applied with fit, again without saving.
     */
    public void setShapeObject(GraphicShape baseShape) {
        if (baseShape != null) {
            String shapeType = baseShape.getShapeType();
            shapeIndex = getLastShapeIndex();
            int size = this.shapes.size();
            for (int i = 0; i < size; i++) {
                if (shapeType.equals(this.shapes.get(i).getShapeType())) {
                    shapeIndex = i;
                    break;
                }
            }
            baseShape.setLabelListener(objectMenuPresenter);
            if (baseShape instanceof CircleShape) {
                baseShape.setHandlesVisible(false);
            }
            editorView.setShapeHardness(baseShape.getFillHardness());
            applyShape(baseShape, false, false);
        } else {
            int lastShapeIndex = getLastShapeIndex();
            shapeIndex = lastShapeIndex;
            applyShape(shapes.get(lastShapeIndex), true, false);
        }
        updateModeButtons();
        setBrushLayoutVisible(false);
        editorView.postInvalidate();
    }
}
