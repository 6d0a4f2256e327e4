/*
 * Builds and drives the drawing tool's bottom controls: a button bar, a collapsible brush row, and
 * an overlay panel that takes the main panel's place while a newly added shape or text object is
 * being positioned. Button clicks change the photo view's drawing mode, brush, colour and blend
 * settings. Most of those changes are saved in SettingsDatabase under keys that begin with the
 * panel name, and the type-1 event reads them back. A colour picker or shape sheet that is
 * collapsed registers itself in activePopup, so eyedropper colours from type-21 events reach it,
 * and opening another picker or editor dismisses it first. onFullScreenChanged decides which
 * controls sit in the bar and which go in the brush row.
 */
package app.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Space;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;

import java.util.ArrayList;

import app.database.SettingsDatabase;
import app.storage.DeviceInfo;
import app.resources3.DrawableIds;
import app.curve.EditEvent;
import lib.widget.AlertDialogController;
import lib.widget.BaseDialog;
import lib.widget.ColorPickerPanel;
import lib.widget.ColorSwatchView;
import lib.widget.DropdownPopup;
import lib.widget.PickerDialog;
import lib.widget.SplitGridView;
import lib.widget.ViewUtils;
import app.stringkeys.ResourceUtils;
import app.shape.BaseShape;
import app.shape.BlendModeSetting;
import app.shape.ExtraStore;
import app.shape.GraphicEmojiObject;
import app.shape.GraphicShape;

public class DrawingToolPanel extends EditorPanel {
    /**
     * This value lies outside the 0 to 4 range that onFullScreenChanged computes, so the first
     * call always regroups the views.
     */
    private static final int LAYOUT_UNINITIALIZED = -1;
    /**
     * Drawing mode values, paired index by index with modeIcons and modeButtons. updateToolState
     * shows the entry at index 0 for any mode other than 1, 2 or 3.
     */
    private final int[] modeValues;
    private final int[] modeIcons;
    private final ImageButton[] modeButtons;
    /**
     * The same instance is passed to every ShapeSettingsDialog that this panel opens.
     */
    private final ExtraStore scratchBuffer;
    /**
     * The current layout variant set by onFullScreenChanged: 0 to 3 in full screen, chosen by
     * width, and 4 otherwise.
     */
    private int layoutMode;
    private LinearLayout mainPanel;
    private SplitGridView buttonBar;
    private ImageButton toggleRowButton;
    private LinearLayout brushRow;
    private ImageButton hideRowButton;
    private Space rowSpacer;
    /**
     * Every view placed in brushRow shares these params: full width and height with weight 1, so
     * the children split the row's width equally.
     */
    private LinearLayout.LayoutParams rowParams;
    private ColorSwatchView colorSwatch;
    private ImageButton brushSettingsButton;
    private ImageButton antiAliasButton;
    private ImageButton overlayMenuButton;
    private ImageButton addShapeButton;
    private ImageButton addTextButton;
    private ImageButton undoButton;
    private ImageButton redoButton;
    private LinearLayout overlayPanel;
    private ImageButton overlayButton;
    /**
     * The collapsed colour picker or shape sheet that currently receives colours from type-21
     * events, or null if none is collapsed. It holds only one, so each opener dismisses the
     * previous one before it shows its own.
     */
    private PickerDialog activePopup;

    public DrawingToolPanel(EditorLayout host) {
        super(host);
        modeValues = new int[]{4, 1, 2, 3};
        modeIcons = new int[]{DrawableIds.ic_draw_alt, DrawableIds.ic_draw_brush, DrawableIds.ic_draw_lasso, DrawableIds.ic_draw_eraser};
        modeButtons = new ImageButton[modeValues.length];
        scratchBuffer = new ExtraStore();
        layoutMode = LAYOUT_UNINITIALIZED;

        buildUi(getContext());
    }

    private void buildUi(final Context context) {
        // The save action first closes any overlay with its changes kept, so the object being
        // placed is applied before saveToFile runs.
        setActionInfo(DrawableIds.ic_save, ResourceUtils.getString(context, 54), new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                hideOverlayPanel(true);
                saveToFile(null);
            }
        });

        // ---- Overlay panel (for placing text/shapes) ----
        ColorStateList iconTint = ResourceUtils.getIconTint(context);
        overlayPanel = new LinearLayout(context);
        overlayPanel.setMinimumWidth(ResourceUtils.dpToPx(context, 320));
        overlayPanel.setOrientation(LinearLayout.HORIZONTAL);

        // Width 0 with weight 1 gives each of the four overlay buttons an equal share of a panel
        // that is at least 320 dp wide.
        LinearLayout.LayoutParams weightParams = new LinearLayout.LayoutParams(0, -1, 1.0f);

        AppCompatImageButton cancelOverlay = ViewUtils.createImageButton(context);
        cancelOverlay.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.ic_close, iconTint));
        cancelOverlay.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                hideOverlayPanel(false);
            }
        });
        overlayPanel.addView(cancelOverlay, weightParams);

        AppCompatImageButton editOverlay = ViewUtils.createImageButton(context);
        editOverlay.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.ic_edit, iconTint));
        editOverlay.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                // Reopens the matching editor on the object now in the overlay. Any other
                // BaseShape subtype, or null, does nothing.
                BaseShape currentObj = getPhotoView().getOverlayObject();
                if (currentObj instanceof GraphicShape) {
                    openShapeEditor((GraphicShape) currentObj);
                } else if (currentObj instanceof GraphicEmojiObject) {
                    openTextEditor((GraphicEmojiObject) currentObj);
                }
            }
        });
        overlayPanel.addView(editOverlay, weightParams);

        overlayButton = ViewUtils.createImageButton(context);
        overlayButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.ic_object_menu, iconTint));
        overlayButton.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                showHandleMenu();
            }
        });
        overlayPanel.addView(overlayButton, weightParams);

        AppCompatButton acceptOverlay = ViewUtils.createButton(context);
        acceptOverlay.setText(ResourceUtils.getString(context, 84));
        acceptOverlay.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                hideOverlayPanel(true);
            }
        });
        overlayPanel.addView(acceptOverlay, weightParams);

        // Stays hidden until a new shape or text object is created, and then trades places with
        // mainPanel.
        overlayPanel.setVisibility(View.GONE);
        getPhotoBottomPanel().addView(overlayPanel, new LinearLayout.LayoutParams(-2, -2));
        getPhotoBottomPanel().setGravity(8388613);

        // ---- Brush tool row ----
        brushRow = new LinearLayout(context);
        brushRow.setOrientation(LinearLayout.HORIZONTAL);
        brushRow.setGravity(Gravity.CENTER_VERTICAL);
        rowParams = new LinearLayout.LayoutParams(-1, -1, 1.0f);

        hideRowButton = ViewUtils.createImageButton(context);
        hideRowButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.ic_close, iconTint));
        hideRowButton.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                setBrushRowVisible(false);
            }
        });

        // Placed in brushRow only in layout modes 1 and 2, after the close button.
        rowSpacer = new Space(context);

        // ---- Toggle row button (shows mode icon; shows/hides brush row) ----
        toggleRowButton = ViewUtils.createImageButton(context);
        // updateToolState sets this button's icon to the current mode's icon. The button appears
        // only in layout modes 0 to 2, where the mode buttons live in the hidden row.
        toggleRowButton.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                toggleBrushRow();
            }
        });

        // Mode buttons
        for (int i = 0; i < modeValues.length; i++) {
            modeButtons[i] = ViewUtils.createImageButton(context);
            modeButtons[i].setImageDrawable(ResourceUtils.getTintedDrawable(context, modeIcons[i], iconTint));
            final int idx = i;
            modeButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public void onClick(View v) {
                    getPhotoView().setDrawingMode(modeValues[idx]);
                    updateToolState();
                }
            });
        }

        // Brush colour picker
        colorSwatch = new ColorSwatchView(context);
        colorSwatch.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                showColorPicker();
            }
        });

        // Brush settings (cursor size / hardness / handle)
        brushSettingsButton = ViewUtils.createImageButton(context);
        brushSettingsButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.ic_brush_settings, iconTint));
        brushSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                // Three settings, in order: brush, lasso, eraser. The lasso has no size, so -1 is
                // passed for it and its size is never read back.
                ColorAdjustPanel.ChannelSetting brushSetting = new ColorAdjustPanel.ChannelSetting(
                        getPhotoView().getDrawingBrushSize(),
                        getPhotoView().getDrawingBrushHardness(),
                        -1, 147);
                ColorAdjustPanel.ChannelSetting lassoSetting = new ColorAdjustPanel.ChannelSetting(
                        -1,
                        getPhotoView().getDrawingLassoHardness(),
                        -1, 148);
                ColorAdjustPanel.ChannelSetting eraserSetting = new ColorAdjustPanel.ChannelSetting(
                        getPhotoView().getDrawingEraserSize(),
                        getPhotoView().getDrawingEraserHardness(),
                        -1, 149);

                // Chooses which setting opens first: mode 2 opens the lasso (index 1), mode 3 the
                // eraser (index 2), and mode 1, mode 4 or any other value the brush (index 0).
                int drawMode = getPhotoView().getDrawingMode();
                int activeIndex = 0;
                if (drawMode == 2) {
                    activeIndex = 1;
                } else if (drawMode == 3) {
                    activeIndex = 2;
                }

                new ColorAdjustPanel(context, getPhotoView().getScale(),
                        new ColorAdjustPanel.ChannelSetting[]{brushSetting, lassoSetting, eraserSetting},
                        activeIndex, getPhotoView().getBrushHandle(),
                        new ColorAdjustPanel.OnLevelSelectedListener() {
                            @Override // app.activity.ColorAdjustPanel.OnLevelSelectedListener
                            public void onLevelSelected(int which) {
                                // The callback reads size and softness back from the same three
                                // objects given to the panel, so it applies whatever they hold at
                                // that moment. Each value is set on the photo view and saved under
                                // a key such as "Drawing.BrushSize".
                                getPhotoView().setDrawingBrushSize(brushSetting.size);
                                SettingsDatabase.getInstance().putInt(getPanelName() + ".BrushSize", brushSetting.size);
                                getPhotoView().setDrawingBrushHardness(brushSetting.softness);
                                SettingsDatabase.getInstance().putInt(getPanelName() + ".BrushHardness", brushSetting.softness);
                                getPhotoView().setDrawingLassoHardness(lassoSetting.softness);
                                SettingsDatabase.getInstance().putInt(getPanelName() + ".LassoHardness", lassoSetting.softness);
                                getPhotoView().setDrawingEraserSize(eraserSetting.size);
                                SettingsDatabase.getInstance().putInt(getPanelName() + ".EraserSize", eraserSetting.size);
                                getPhotoView().setDrawingEraserHardness(eraserSetting.softness);
                                SettingsDatabase.getInstance().putInt(getPanelName() + ".EraserHardness", eraserSetting.softness);
                                // The callback's argument only sets the brush handle level. The
                                // handle is saved as its setting string, which the type-1 event
                                // restores through fromSettingString.
                                getPhotoView().getBrushHandle().setLevel(which);
                                SettingsDatabase.getInstance().putString(getPanelName() + ".BrushHandle", getPhotoView().getBrushHandle().toSettingString());
                                getPhotoView().postInvalidate();
                            }
                        });
            }
        });

        // Anti-alias + blend mode button
        antiAliasButton = ViewUtils.createImageButton(context);
        antiAliasButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.ic_draw_options, iconTint));
        antiAliasButton.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                showAntiAliasDialog();
            }
        });

        // Opens a chooser with two entries, shape and text. In the narrowest layout, mode 0, it
        // takes the place of addShapeButton and addTextButton.
        overlayMenuButton = ViewUtils.createImageButton(context);
        overlayMenuButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.ic_add, iconTint));
        overlayMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                showShapeChooser();
            }
        });

        addShapeButton = ViewUtils.createImageButton(context);
        addShapeButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.ic_add_shape, iconTint));
        addShapeButton.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                // Passes no existing shape, unlike the overlay edit button, which passes the
                // object being placed.
                openShapeEditor(null);
            }
        });

        addTextButton = ViewUtils.createImageButton(context);
        addTextButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.ic_add_text, iconTint));
        addTextButton.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                openTextEditor(null);
            }
        });

        undoButton = ViewUtils.createImageButton(context);
        undoButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.ic_undo, iconTint));
        undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The undo runs through BaseDialog.runInBackground. This handler does not change
                // the enabled state of undo or redo; updateToolState does that when it runs.
                BaseDialog progress = new BaseDialog(context);
                progress.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        getPhotoView().undoTool();
                    }
                });
            }
        });

        redoButton = ViewUtils.createImageButton(context);
        redoButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.ic_redo, iconTint));
        redoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseDialog progress = new BaseDialog(context);
                progress.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        getPhotoView().redoTool();
                    }
                });
            }
        });

        // Starts with no views. onFullScreenChanged fills it for the current layout mode.
        buttonBar = new SplitGridView(context, new View[0], 1, 2);
        mainPanel = new LinearLayout(context);
        mainPanel.setOrientation(LinearLayout.VERTICAL);
        getBottomPanel().addView(mainPanel, new LinearLayout.LayoutParams(-1, -2));
        mainPanel.addView(brushRow);
        mainPanel.addView(buttonBar);

        // The brush row starts hidden. After this, toggleRowButton and layout changes control it.
        setBrushRowVisible(false);

        // Each of the six event types registered here has a matching case in onEvent.
        getPhotoView().addEventListener(getPanelName(), getPanelId(), 1, this);
        getPhotoView().addEventListener(getPanelName(), getPanelId(), 2, this);
        getPhotoView().addEventListener(getPanelName(), getPanelId(), 4, this);
        getPhotoView().addEventListener(getPanelName(), getPanelId(), 5, this);
        getPhotoView().addEventListener(getPanelName(), getPanelId(), 13, this);
        getPhotoView().addEventListener(getPanelName(), getPanelId(), 21, this);
    }

    /**
     * Commits or discards the object being placed. When applyChanges is true, the overlay object
     * is copied through createInstance and the copy goes to applyOverlayObject; when it is false,
     * applyOverlayObject receives null. The live overlay object is cleared before either.
     */
    private void hideOverlayPanel(boolean applyChanges) {
        // 0 is View.VISIBLE, so the commit, the panel swap and the popup dismissal happen only
        // while the overlay is shown. The guide and handle resets below run in every case.
        if (overlayPanel.getVisibility() == 0) {
            BaseShape item = applyChanges ? getPhotoView().getOverlayObject() : null;
            if (item != null) {
                item = item.createInstance(getContext());
            }
            getPhotoView().setOverlayObject(null);
            getPhotoView().applyOverlayObject(item);
            overlayPanel.setVisibility(View.GONE);
            mainPanel.setVisibility(View.VISIBLE);
            if (activePopup != null) {
                activePopup.dismiss();
                activePopup = null;
            }
            // Turns off colour picking on the photo view, which a collapsed picker or shape sheet
            // had turned on.
            getPhotoView().setColorPickerActive(false, false);
        }
        getPhotoView().setOverlayObjectAlignGuide(null);
        getPhotoView().setOverlayObjectDisabledHandles("");
        getBottomPanel().postInvalidate();
    }

    private void setBrushRowVisible(boolean visible) {
        if (visible) {
            brushRow.setVisibility(View.VISIBLE);
        } else {
            brushRow.setVisibility(View.GONE);
        }
    }

    /**
     * The dialog edits a copy of the blend mode, so a choice made in the picker changes nothing
     * until button 0 copies it back. Button 1 only closes the dialog. Only the antialias flag is
     * saved to settings; the blend mode is set on the photo view alone.
     */
    private void showAntiAliasDialog() {
        final Context context = getContext();
        AlertDialogController dialog = new AlertDialogController(context);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(-1, -2);
        itemParams.bottomMargin = ResourceUtils.dpToPx(context, 8);

        final CheckBox antiAliasCheck = ViewUtils.createCheckBox(context);
        antiAliasCheck.setText(ResourceUtils.getString(context, 144));
        antiAliasCheck.setChecked(getPhotoView().getDrawingAntialias());
        content.addView(antiAliasCheck, itemParams);

        final BlendModeSetting blendMode = new BlendModeSetting();
        blendMode.copyFrom(getPhotoView().getDrawingBlendMode());
        final Button chooseBlendButton = ViewUtils.createButton(context);
        blendMode.refreshText(chooseBlendButton);
        chooseBlendButton.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                blendMode.showPicker(context, chooseBlendButton, null, null);
            }
        });
        content.addView(chooseBlendButton, itemParams);

        dialog.setButtonText(1, ResourceUtils.getString(context, 52));
        dialog.setButtonText(0, ResourceUtils.getString(context, 54));
        dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override // lib.widget.AlertDialogController.OnButtonClickListener
            public void onClick2(AlertDialogController controller, int which) {
                if (which == 0) {
                    boolean isChecked = antiAliasCheck.isChecked();
                    getPhotoView().setDrawingAntialias(isChecked);
                    getPhotoView().getDrawingBlendMode().copyFrom(blendMode);
                    SettingsDatabase.getInstance().putBoolean(getPanelName() + ".AntiAlias", isChecked);
                }
                controller.dismiss();
            }
        });
        dialog.setCustomView(content);
        dialog.show();
    }

    /**
     * Only one picker is kept collapsed at a time, so any previous one is dismissed and colour
     * picking is switched off before the new picker is built.
     */
    private void showColorPicker() {
        if (activePopup != null) {
            activePopup.dismiss();
            activePopup = null;
        }
        getPhotoView().setColorPickerActive(false, false);

        ColorPickerPanel picker = new ColorPickerPanel() {
            @Override // lib.widget.ColorPickerPanel
            public int getInitialColor() {
                return getPhotoView().getDrawingColor();
            }

            // While collapsed, the picker turns on colour picking in the photo view and registers
            // as activePopup, so colours from type-21 events reach it through setPickerColor.
            // Expanding unregisters it first.
            @Override // lib.widget.ColorPickerPanel
            public void collapseDialog() {
                super.collapseDialog();
                getPhotoView().setColorPickerActive(true, false);
                activePopup = this;
            }

            @Override // lib.widget.ColorPickerPanel
            public void expandDialog() {
                activePopup = null;
                super.expandDialog();
            }

            // Each chosen colour is set for drawing, shown on the swatch and saved as
            // "Drawing.BrushColor", which the type-1 event reads back.
            @Override
            public void onColorSelected(int color) {
                getPhotoView().setDrawingColor(color);
                colorSwatch.setColor(color);
                SettingsDatabase.getInstance().putInt(getPanelName() + ".BrushColor", color);
            }
        };
        picker.setEyedropperEnabled(true);
        picker.buildLayout(getContext());
    }

    /**
     * Before the editor opens, this restores the saved alignment guides (an empty string if none)
     * and the handle options that showHandleMenu stores, so a placed object starts with the last
     * choices made.
     */
    private void openTextEditor(GraphicEmojiObject textObj) {
        getPhotoView().setOverlayObjectAlignGuide(SettingsDatabase.getInstance()
                .getString(getPanelName() + ".AlignmentGuides", ""));
        getPhotoView().setOverlayObjectDisabledHandles(ResizeOptions.normalizeOptions(getPanelName() + ".HandleOff"));

        if (activePopup != null) {
            activePopup.dismiss();
            activePopup = null;
        }
        getPhotoView().setColorPickerActive(false, false);

        EmojiPickerDialog.showEmojiEditor(getContext(), getPanelName(), textObj, new EmojiPickerDialog.EmojiCallback() {
            @Override // app.activity.EmojiPickerDialog.EmojiCallback
            public void onCancel() {
            }

            // An existing object edited in place only needs a redraw; the panels stay as they are.
            @Override // app.activity.EmojiPickerDialog.EmojiCallback
            public void onUpdated(GraphicEmojiObject item) {
                getPhotoView().postInvalidate();
            }

            // A new object becomes the overlay object, and the overlay panel replaces the main
            // panel until hideOverlayPanel swaps them back.
            @Override // app.activity.EmojiPickerDialog.EmojiCallback
            public void onAdded(GraphicEmojiObject item) {
                getPhotoView().setOverlayObject(item);
                getPhotoView().activateOverlayObject();
                mainPanel.setVisibility(View.GONE);
                overlayPanel.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * A vertical list of two buttons, anchored above overlayMenuButton: index 0 opens the shape
     * editor and index 1 the text editor. Each button dismisses the popup before opening its
     * editor.
     */
    private void showShapeChooser() {
        Context context = getContext();
        final DropdownPopup popup = new DropdownPopup(context);
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);

        int minWidth = ResourceUtils.dpToPx(context, 120);
        ColorStateList iconTint = ResourceUtils.getIconTint(context);
        LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(-2, -1);

        int[] shapeIcons = new int[]{DrawableIds.ic_add_shape, DrawableIds.ic_add_text};
        for (int i = 0; i < shapeIcons.length; i++) {
            final int index = i;
            AppCompatImageButton button = ViewUtils.createImageButton(context);
            button.setImageDrawable(ResourceUtils.getTintedDrawable(context, shapeIcons[i], iconTint));
            button.setMinimumWidth(minWidth);
            button.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public void onClick(View v) {
                    popup.dismissWindow();
                    if (index == 0) {
                        openShapeEditor(null);
                    } else {
                        openTextEditor(null);
                    }
                }
            });
            row.addView(button, cellParams);
        }
        popup.setContentView(row);
        popup.showAbove(overlayMenuButton);
    }

    /**
     * Connects the photo view's overlay object to ObjectMenu. setOptions and setAnchors each apply
     * the value and save it, under "Drawing.HandleOff" and "Drawing.AlignmentGuides", which are
     * the keys both editor openers read back.
     */
    private void showHandleMenu() {
        ObjectMenu.showMenu(getContext(), overlayButton, new ObjectMenu.ObjectMenuHost() {
            @Override // app.activity.ObjectMenu.ObjectMenuHost
            public void onAction(BaseShape item, int action) {
                getPhotoView().refreshOverlayObject();
            }

            @Override // app.activity.ObjectMenu.ObjectMenuHost
            public float getScale() {
                return getPhotoView().getScale();
            }

            @Override // app.activity.ObjectMenu.ObjectMenuHost
            public BaseShape getItem() {
                return getPhotoView().getOverlayObject();
            }

            @Override // app.activity.ObjectMenu.ObjectMenuHost
            public String getOptions() {
                return getPhotoView().getOverlayObjectDisabledHandles();
            }

            @Override // app.activity.ObjectMenu.ObjectMenuHost
            public void setOptions(String options) {
                getPhotoView().setOverlayObjectDisabledHandles(options);
                ResizeOptions.saveOptions(getPanelName() + ".HandleOff", options);
            }

            @Override // app.activity.ObjectMenu.ObjectMenuHost
            public View getView() {
                return getPhotoView();
            }

            @Override // app.activity.ObjectMenu.ObjectMenuHost
            public void setAnchors(String anchors) {
                getPhotoView().setOverlayObjectAlignGuide(anchors);
                SettingsDatabase.getInstance().putString(getPanelName() + ".AlignmentGuides", anchors);
            }

            @Override // app.activity.ObjectMenu.ObjectMenuHost
            public String getAnchors() {
                return getPhotoView().getOverlayObjectAlignGuide();
            }
        });
    }

    /**
     * Prepares the same way as openTextEditor: it restores guides and handle options and drops any
     * collapsed picker. It then opens the shape sheet with the photo view's scale and the shared
     * scratchBuffer.
     */
    private void openShapeEditor(GraphicShape shape) {
        getPhotoView().setOverlayObjectAlignGuide(SettingsDatabase.getInstance()
                .getString(getPanelName() + ".AlignmentGuides", ""));
        getPhotoView().setOverlayObjectDisabledHandles(ResizeOptions.normalizeOptions(getPanelName() + ".HandleOff"));

        if (activePopup != null) {
            activePopup.dismiss();
            activePopup = null;
        }
        getPhotoView().setColorPickerActive(false, false);

        ShapeSettingsDialog dialog = new ShapeSettingsDialog() {
            @Override // app.activity.ShapeSettingsDialog
            public void hideSheet() {
                super.hideSheet();
                getPhotoView().setColorPickerActive(true, false);
                // Same collapse and expand protocol as the colour picker: the sheet registers
                // itself for eyedropper colours only while it is hidden.
                activePopup = this;
            }

            @Override // app.activity.ShapeSettingsDialog
            public void showSheet() {
                activePopup = null;
                super.showSheet();
            }
        };

        dialog.setPickerEnabled(true);
        // One presenter serves as the label listener for both the edited shape and the created
        // shape.
        final ObjectMenuPresenter labelMenu = new ObjectMenuPresenter(getContext(), getPhotoView(), null);

        dialog.show(getContext(), getPanelName(), getPhotoView().getScale(), shape, -1, null, scratchBuffer,
                new ShapeSettingsDialog.ResultCallback() {
                    @Override // app.activity.ShapeSettingsDialog.ResultCallback
                    public void onCancel() {
                    }

                    // Editing an existing shape replaces the overlay object with the changed one
                    // but leaves the panels alone; only onCreate swaps them.
                    @Override // app.activity.ShapeSettingsDialog.ResultCallback
                    public void onApply(GraphicShape begin, GraphicShape changed) {
                        changed.setLabelListener(labelMenu);
                        getPhotoView().setOverlayObject(changed);
                        getPhotoView().postInvalidate();
                    }

                    @Override // app.activity.ShapeSettingsDialog.ResultCallback
                    public void onCreate(GraphicShape body) {
                        body.setLabelListener(labelMenu);
                        getPhotoView().setOverlayObject(body);
                        getPhotoView().activateOverlayObject();
                        mainPanel.setVisibility(View.GONE);
                        overlayPanel.setVisibility(View.VISIBLE);
                    }
                });
    }

    /**
     * 0 is View.VISIBLE. Any other visibility shows the row.
     */
    private void toggleBrushRow() {
        if (brushRow.getVisibility() == 0) {
            brushRow.setVisibility(View.GONE);
        } else {
            brushRow.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Maps the drawing mode back to its index in modeValues: 1, 2 and 3 map to the same index, and
     * any other value, such as 4, maps to index 0. For mode 3, the toggle button shows
     * modeIcons[3] and only modeButtons[3] is selected.
     */
    private void updateToolState() {
        int modeIndex;
        int modeDrawing = getPhotoView().getDrawingMode();
        if (modeDrawing == 1) {
            modeIndex = 1;
        } else if (modeDrawing == 2) {
            modeIndex = 2;
        } else if (modeDrawing == 3) {
            modeIndex = 3;
        } else {
            modeIndex = 0;
        }
        toggleRowButton.setImageDrawable(ResourceUtils.getDrawable(getContext(), modeIcons[modeIndex]));

        for (int i = 0; i < modeButtons.length; i++) {
            modeButtons[i].setSelected(i == modeIndex);
        }

        // Undo, redo and the button that setRightButtonEnabled2 controls are enabled only when
        // history exists. With an undo count of 0 and a redo count of 2, only redo is enabled.
        int count = getPhotoView().getToolUndoCount();
        undoButton.setEnabled(count > 0);
        redoButton.setEnabled(getPhotoView().getToolRedoCount() > 0);
        setRightButtonEnabled2(count > 0);
    }

    /**
     * Picks a layout variant from the full-screen state and the screen width in dp. Outside full
     * screen it is 4. In full screen it is 0 below 480, 1 below 600, 2 below 720, and 3 otherwise;
     * a 550 dp screen gives 1. Views are regrouped only when the variant changes, but arrangeViews
     * runs on every call.
     */
    @Override
    public void onFullScreenChanged(boolean fullScreen) {
        super.onFullScreenChanged(fullScreen);
        int newMode;
        if (fullScreen) {
            int width = DeviceInfo.getScreenWidthDp(getContext());
            if (width < 480) {
                newMode = 0;
            } else if (width < 600) {
                newMode = 1;
            } else if (width < 720) {
                newMode = 2;
            } else {
                newMode = 3;
            }
        } else {
            newMode = 4;
        }
        if (this.layoutMode != newMode) {
            this.layoutMode = newMode;
            ArrayList<View> mainViews = new ArrayList<>();
            // Narrowest layout: the mode buttons, the options button and the close button move
            // into brushRow. The bar keeps six controls, with overlayMenuButton in place of the
            // two add buttons.
            if (this.layoutMode == 0) {
                brushRow.removeAllViews();
                for (ImageButton modeBtn : modeButtons) {
                    // removeFromParent detaches each view first, because it may still sit in the
                    // bar or the row from the previous layout.
                    brushRow.addView(ViewUtils.removeFromParent(modeBtn), rowParams);
                }
                brushRow.addView(ViewUtils.removeFromParent(antiAliasButton), rowParams);
                brushRow.addView(ViewUtils.removeFromParent(hideRowButton), rowParams);
                mainViews.add(toggleRowButton);
                mainViews.add(colorSwatch);
                mainViews.add(brushSettingsButton);
                mainViews.add(overlayMenuButton);
                mainViews.add(undoButton);
                mainViews.add(redoButton);
            } else if (this.layoutMode == 1 || this.layoutMode == 2) {
                brushRow.removeAllViews();
                for (ImageButton modeBtn2 : modeButtons) {
                    brushRow.addView(ViewUtils.removeFromParent(modeBtn2), rowParams);
                }
                brushRow.addView(ViewUtils.removeFromParent(antiAliasButton), rowParams);
                brushRow.addView(ViewUtils.removeFromParent(hideRowButton), rowParams);
                brushRow.addView(ViewUtils.removeFromParent(rowSpacer), rowParams);
                mainViews.add(toggleRowButton);
                mainViews.add(colorSwatch);
                mainViews.add(brushSettingsButton);
                mainViews.add(addShapeButton);
                mainViews.add(addTextButton);
                mainViews.add(undoButton);
                mainViews.add(redoButton);
            } else if (this.layoutMode == 3) {
                for (ImageButton modeBtn3 : modeButtons) {
                    mainViews.add(modeBtn3);
                }
                mainViews.add(colorSwatch);
                mainViews.add(brushSettingsButton);
                mainViews.add(antiAliasButton);
                mainViews.add(addShapeButton);
                mainViews.add(addTextButton);
                mainViews.add(undoButton);
                mainViews.add(redoButton);
            } else {
                for (ImageButton modeBtn4 : modeButtons) {
                    mainViews.add(modeBtn4);
                }
                mainViews.add(colorSwatch);
                mainViews.add(brushSettingsButton);
                mainViews.add(addShapeButton);
                mainViews.add(addTextButton);
                mainViews.add(undoButton);
                mainViews.add(redoButton);
                mainViews.add(antiAliasButton);
            }
            buttonBar.setViews(mainViews);
            // The row starts hidden in every new layout.
            setBrushRowVisible(false);
        }
        buttonBar.arrangeViews(fullScreen);
    }

    /**
     * super.onEvent runs before the switch. Type 1 restores the saved brush settings and sets mode
     * 1, then falls through to type 4's refresh. Types 2 and 21 act only while a collapsed picker
     * is registered: type 2 dismisses it, and type 21 passes it the event's colour.
     */
    @Override
    public void onEvent(EditEvent ev) {
        super.onEvent(ev);
        switch (ev.type) {
            case 1: {
                setActionViewFlags(true, true);
                setTitle(ResourceUtils.getString(getContext(), 605), getPhotoView().getImageInfo().getName());
                // Defaults when nothing is saved: brush size 20 dp converted to pixels, hardness
                // 100, eraser size and hardness taken from the brush values, colour -1, and
                // antialias on.
                int brushSize = SettingsDatabase.getInstance().getInt(getPanelName() + ".BrushSize",
                        ResourceUtils.dpToPx(getContext(), 20));
                int brushHardness = SettingsDatabase.getInstance().getInt(getPanelName() + ".BrushHardness", 100);
                int lassoHardness = SettingsDatabase.getInstance().getInt(getPanelName() + ".LassoHardness", 100);
                int eraserSize = SettingsDatabase.getInstance().getInt(getPanelName() + ".EraserSize", brushSize);
                int eraserHardness = SettingsDatabase.getInstance().getInt(getPanelName() + ".EraserHardness", brushHardness);
                String brushHandle = SettingsDatabase.getInstance().getString(getPanelName() + ".BrushHandle", "");
                int brushColor = SettingsDatabase.getInstance().getInt(getPanelName() + ".BrushColor", -1);
                boolean antialias = SettingsDatabase.getInstance().getBoolean(getPanelName() + ".AntiAlias", true);

                getPhotoView().setDrawingBrushSize(brushSize);
                getPhotoView().setDrawingBrushHardness(brushHardness);
                getPhotoView().setDrawingLassoHardness(lassoHardness);
                getPhotoView().setDrawingEraserSize(eraserSize);
                getPhotoView().setDrawingEraserHardness(eraserHardness);
                getPhotoView().getBrushHandle().fromSettingString(brushHandle);
                getPhotoView().setDrawingColor(brushColor);
                getPhotoView().setDrawingMode(1);
                getPhotoView().setDrawingAntialias(antialias);
                colorSwatch.setColor(brushColor);
                overlayPanel.setVisibility(View.GONE);
                mainPanel.setVisibility(View.VISIBLE);
                // fall through
            }
            case 4:
                updateToolState();
                setBrushRowVisible(false);
                break;
            case 13:
                updateToolState();
                break;
            case 2:
                if (activePopup != null) {
                    activePopup.dismiss();
                    activePopup = null;
                    break;
                }
                break;
            case 5:
                setZoom(ev.argInt);
                break;
            case 21:
                if (activePopup != null) {
                    activePopup.setPickerColor(ev.argInt);
                    break;
                }
                break;
        }
    }

    @Override
    public boolean isAvailable() {
        // The panel is available only while isActionReady returns false.
        return !isActionReady();
    }

    @Override
    public String getPanelName() {
        return "Drawing";
    }

    @Override
    public int getPanelId() {
        return 8;
    }
}
