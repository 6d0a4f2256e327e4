/*
 * Builds a two-row grid toolbar for choosing how an image filter is confined: plain mode (1),
 * shape mode (2) or brush mode (3). It edits the photo view's settings for each mode. The host
 * first calls loadState to set the settings key prefix, then applyFlags with the active
 * ImageFilter. That filter's flag bits decide which modes, hardness controls and the reset row
 * appear. Button handlers read and write filter state on the EditorPanel's photo view, store
 * choices in SettingsDatabase under the prefix, and then call updateModeViews to re-sync the bar.
 * saveState and restoreState round-trip mode, shape, mask color and the inverted flag through a
 * Bundle, while persistLastChoices records the last mode and shape for the next loadState.
 */
package app.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.gridlayout.widget.GridLayout;
import app.resources3.DimenIds;
import app.resources3.DrawableIds;
import filter.ImageFilter;
import lib.widget.ColorChip;
import lib.widget.DropdownPopup;
import lib.widget.Toaster;
import lib.widget.ViewUtils;
import app.stringkeys.ResourceUtils;
import app.database.SettingsDatabase;
import app.shape.BaseShape;
import app.shape.GraphicShape;
import app.shape.RoundRect;

/**
 * Acts as the listener for the shape picker popup, so a chosen entry comes back through onSelected
 * on this bar.
 */
public class FilterModeBar extends GridLayout implements FilterShapeManager.OnFilterSelectedListener {
    /**
     * Prefix of every SettingsDatabase key this class reads or writes; it stays empty until
     * loadState sets it.
     */
    private String keyPrefix = "";
    /**
     * The bar's own mode choice: 1 plain, 2 shape, 3 brush. saveState and persistLastChoices
     * record this value, while updateModeViews and the mode button read the photo view's mode
     * instead.
     */
    private int filterMode = 1;
    /**
     * Position of the current shape in FilterShapeManager's list; it is turned into a name for
     * storage and back into an index through indexOfName.
     */
    private int shapeIndex = 0;
    /**
     * Mask color that loadState pushes to the photo view; a non-zero value marks the mask button
     * as selected.
     */
    private int shapeMaskColor = 0;
    /**
     * Brush mode values, parallel by index to brushModeIcons and brushModeButtons. Mode 4 sits at
     * index 0 so that updateModeViews' mapping (1 to 1, 2 to 2, 3 to 3, anything else to 0) lands
     * on the button for the same mode.
     */
    private final int[] brushModes = {4, 1, 2, 3};
    private final int[] brushModeIcons = {DrawableIds.icon_brush_mode1, DrawableIds.icon_brush_mode2, DrawableIds.icon_brush_mode3, DrawableIds.icon_brush_mode4};
    /**
     * Three toolbars stacked in toolbarFrame: index 0 for plain mode, 1 for shape tools and 2 for
     * brush tools. updateModeViews makes one visible and the other two invisible.
     */
    private final LinearLayout[] toolbarLayouts = new LinearLayout[3];
    private final ImageButton[] brushModeButtons = new ImageButton[brushModes.length];
    /**
     * Flags of the last filter passed to applyFlags; bits 1, 2 and 4 mark support for modes 1, 2
     * and 3.
     */
    private int filterFlags = 0;
    /**
     * Set to false when the filter has flag 0x20. Brush, lasso and eraser hardness are then forced
     * to 100 and are neither edited nor stored.
     */
    private boolean hardnessEnabled = true;
    /**
     * Width in dp that the children were last arranged for. The starting value of -1 matches no
     * real width, so the constructor's first call always rearranges.
     */
    private int layoutWidthDp = -1;
    private final EditorPanel editor;
    private final FilterShapeManager shapeManager;
    /**
     * One params object with zero width and weight 1, shared by every button that splits its row
     * evenly.
     */
    private final LinearLayout.LayoutParams weightParams;
    /**
     * Pop-up row in grid row 0. It holds the close button and, in narrow layouts, the brush-mode
     * buttons.
     */
    private final LinearLayout brushLayout;
    private final ModeLabelView modeButton;
    private final FrameLayout toolbarFrame;
    /**
     * The narrow and wide frame params differ only in column weight, 4 versus 7, so the wide frame
     * takes more of row 1 and fits the brush-mode buttons inline.
     */
    private final GridLayout.LayoutParams narrowFrameParams;
    private final GridLayout.LayoutParams wideFrameParams;
    private final LinearLayout invertLayout;
    private final ImageButton invertButton;
    /**
     * Points at invertButton; its selected state mirrors whether the photo view's filter is
     * inverted.
     */
    private ImageButton invertStateButton;
    private final ImageButton shapeButton;
    private final ImageButton shapeOptionsButton;
    private final ImageButton shapeMaskButton;
    private final ImageButton shapeHardnessButton;
    private final ImageButton brushModeButton;
    private final ImageButton brushSettingsButton;
    private final ImageButton undoButton;
    private final ImageButton redoButton;

    public FilterModeBar(Context context, EditorPanel editorPanel) {
        super(context);
        this.editor = editorPanel;
        this.shapeManager = FilterShapeManager.getInstance(context, editorPanel.getPhotoView());
        // Starts with the manager's fallback shape until loadState or restoreState choose one by
        // name.
        this.shapeIndex = this.shapeManager.getFallbackIndex();
        setPadding(0, 0, 0, ResourceUtils.getDimensionPixelSize(context, DimenIds.dimenLowerN));
        ColorStateList iconTint = ResourceUtils.getIconTint(context);
        // MATCH_PARENT (-1) in both directions, used for the stacked toolbars and the reset
        // button.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -1);
        this.weightParams = new LinearLayout.LayoutParams(0, -1, 1.0f);
        this.brushLayout = new LinearLayout(context);
        this.brushLayout.setOrientation(0);
        this.brushLayout.setGravity(16);
        // Row 0, starting at column 1 and spanning two columns with weight 1; a width of 0 lets
        // the weight decide the actual width.
        ViewGroup.MarginLayoutParams brushLayoutParams = new GridLayout.LayoutParams(GridLayout.spec(0), GridLayout.spec(1, 2, 1.0f));
        brushLayoutParams.width = 0;
        addView(this.brushLayout, brushLayoutParams);
        AppCompatImageButton closeButton = ViewUtils.createImageButton(context);
        closeButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.ic_close_24dp, iconTint));
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FilterModeBar.this.setBrushLayoutVisible(false);
            }
        });
        this.brushLayout.addView(closeButton, this.weightParams);
        this.modeButton = new ModeLabelView(context);
        this.modeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the mode from the photo view rather than this bar's field, so the cycle
                // starts from what is actually in force.
                int filterMode = FilterModeBar.this.editor.getPhotoView().getFilterMode();
                int[] modes = {1, 2, 3};
                boolean[] supported = {(FilterModeBar.this.filterFlags & 1) != 0, (FilterModeBar.this.filterFlags & 2) != 0, (FilterModeBar.this.filterFlags & 4) != 0};
                int i;
                if (filterMode == 2) {
                    i = 1;
                } else if (filterMode == 3) {
                    i = 2;
                } else {
                    i = 0;
                }
                // Defaults to the current mode, so the loop keeps it unchanged when the filter
                // sets none of the mode bits.
                FilterModeBar.this.filterMode = modes[i];
                // Cycle to the next supported mode
                for (int i2 = 0; i2 < 3; i2++) {
                    // Worked example: with the current mode 3 and filterFlags 3 (modes 1 and 2), i
                    // is 2. The first pass gives i3 = (2 + 0 + 1) % 3 = 0, which is supported, so
                    // mode 1 is chosen.
                    int i3 = (i + i2 + 1) % 3;
                    if (supported[i3]) {
                        FilterModeBar.this.filterMode = modes[i3];
                        break;
                    }
                }
                FilterModeBar.this.editor.getPhotoView().setFilterMode(FilterModeBar.this.filterMode);
                // Entering shape mode installs the selected shape object on the photo view, which
                // also refreshes the shape icon; the other modes only need a redraw.
                if (FilterModeBar.this.filterMode == 2) {
                    FilterModeBar.this.setFilterShapeObject(false);
                } else {
                    FilterModeBar.this.editor.getPhotoView().postInvalidate();
                }
                FilterModeBar.this.updateModeViews();
                FilterModeBar.this.setBrushLayoutVisible(false);
                FilterModeBar.this.showModeHint(FilterModeBar.this.filterMode);
            }
        });
        // Row 1, column 0, weight 1; gravity 112 is FILL_VERTICAL, so the label fills the row
        // height.
        GridLayout.LayoutParams modeButtonParams = new GridLayout.LayoutParams(GridLayout.spec(1), GridLayout.spec(0, 1.0f));
        modeButtonParams.width = 0;
        modeButtonParams.setGravity(112);
        addView(this.modeButton, modeButtonParams);
        this.toolbarFrame = new FrameLayout(context);
        this.narrowFrameParams = new GridLayout.LayoutParams(GridLayout.spec(1), GridLayout.spec(1, 4.0f));
        this.narrowFrameParams.width = 0;
        this.narrowFrameParams.setGravity(112);
        this.wideFrameParams = new GridLayout.LayoutParams(GridLayout.spec(1), GridLayout.spec(1, 7.0f));
        this.wideFrameParams.width = 0;
        this.wideFrameParams.setGravity(112);
        // The frame starts with the narrow params; updateLayoutForWidth swaps between the two
        // param sets.
        addView(this.toolbarFrame, this.narrowFrameParams);
        // Each toolbar fills the frame, so all three overlap and only their visibility decides
        // which one shows.
        for (int i2 = 0; i2 < this.toolbarLayouts.length; i2++) {
            this.toolbarLayouts[i2] = new LinearLayout(context);
            this.toolbarLayouts[i2].setOrientation(0);
            this.toolbarFrame.addView(this.toolbarLayouts[i2], layoutParams);
        }
        this.invertLayout = new LinearLayout(context);
        this.invertLayout.setOrientation(0);
        // Row 1, column 2, weight 1, next to the toolbar frame.
        GridLayout.LayoutParams invertLayoutParams = new GridLayout.LayoutParams(GridLayout.spec(1), GridLayout.spec(2, 1.0f));
        invertLayoutParams.width = 0;
        invertLayoutParams.setGravity(112);
        addView(this.invertLayout, invertLayoutParams);
        this.invertButton = ViewUtils.createImageButton(context);
        this.invertButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.ic_refresh_24dp, iconTint));
        this.invertButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resets the photo view's filter and then refreshes the views, so
                // invertStateButton's selected state matches the new inverted flag.
                FilterModeBar.this.editor.getPhotoView().resetFilter();
                FilterModeBar.this.updateModeViews();
            }
        });
        this.invertLayout.addView(this.invertButton, layoutParams);
        this.invertStateButton = this.invertButton;
        this.shapeButton = ViewUtils.createImageButton(context);
        this.shapeButton.setSelected(true);
        this.shapeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the shape picker at the current index; the pick returns through onSelected
                // on this bar.
                FilterModeBar.this.shapeManager.showFilterPopup(FilterModeBar.this.getContext(), FilterModeBar.this.shapeButton, FilterModeBar.this.shapeIndex, FilterModeBar.this);
            }
        });
        this.toolbarLayouts[1].addView(this.shapeButton, this.weightParams);
        this.shapeOptionsButton = ViewUtils.createImageButton(context);
        this.shapeOptionsButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.ic_menu_24dp, iconTint));
        this.shapeOptionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FilterModeBar.this.showShapeOptionsMenu();
            }
        });
        this.toolbarLayouts[1].addView(this.shapeOptionsButton, this.weightParams);
        this.shapeMaskButton = ViewUtils.createImageButton(context);
        this.shapeMaskButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.ic_border_color_24dp, iconTint));
        this.shapeMaskButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FilterModeBar.this.showShapeMaskColorPopup();
            }
        });
        this.toolbarLayouts[1].addView(this.shapeMaskButton, this.weightParams);
        this.shapeHardnessButton = ViewUtils.createImageButton(context);
        this.shapeHardnessButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.ic_layers_24dp, iconTint));
        this.shapeHardnessButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds a single-entry panel seeded with the photo view's shape hardness. The
                // panel updates hardnessItem.softness, and the callback copies it to the view and
                // stores it under ".ShapeHardness", where applyFlags reads it next time.
                ColorAdjustPanel.ChannelSetting hardnessItem = new ColorAdjustPanel.ChannelSetting(-1, FilterModeBar.this.editor.getPhotoView().getFilterShapeHardness(), -1, 155);
                new ColorAdjustPanel(context, FilterModeBar.this.editor.getPhotoView().getScale(), new ColorAdjustPanel.ChannelSetting[]{hardnessItem}, 0, null, new ColorAdjustPanel.OnLevelSelectedListener() {
                    @Override
                    public void onLevelSelected(int i) {
                        FilterModeBar.this.editor.getPhotoView().setFilterShapeHardness(hardnessItem.softness);
                        FilterModeBar.this.editor.getPhotoView().postInvalidate();
                        SettingsDatabase.getInstance().putInt(FilterModeBar.this.keyPrefix + ".ShapeHardness", hardnessItem.softness);
                    }
                });
            }
        });
        this.toolbarLayouts[1].addView(this.shapeHardnessButton, this.weightParams);
        this.brushModeButton = ViewUtils.createImageButton(context);
        this.brushModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FilterModeBar.this.toggleBrushLayout();
            }
        });
        this.toolbarLayouts[2].addView(this.brushModeButton, this.weightParams);
        // Each brush-mode button sets its mode on the photo view and refreshes the selection; the
        // buttons get a parent only in updateLayoutForWidth.
        for (int i3 = 0; i3 < this.brushModes.length; i3++) {
            AppCompatImageButton button = ViewUtils.createImageButton(context);
            button.setImageDrawable(ResourceUtils.getTintedDrawable(context, this.brushModeIcons[i3], iconTint));
            // Final copy of the loop index so the anonymous listener can capture it.
            final int i4 = i3;
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FilterModeBar.this.editor.getPhotoView().setFilterBrushMode(FilterModeBar.this.brushModes[i4]);
                    FilterModeBar.this.updateModeViews();
                }
            });
            this.brushModeButtons[i3] = button;
        }
        this.brushSettingsButton = ViewUtils.createImageButton(context);
        this.brushSettingsButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.ic_layers_24dp, iconTint));
        this.brushSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Three entries (brush, lasso, eraser) seeded from the photo view. With hardness
                // disabled each softness argument is -1, and the callback skips writing hardness
                // back.
                ColorAdjustPanel.ChannelSetting brushItem = new ColorAdjustPanel.ChannelSetting(FilterModeBar.this.editor.getPhotoView().getFilterBrushSize(), FilterModeBar.this.hardnessEnabled ? FilterModeBar.this.editor.getPhotoView().getFilterBrushHardness() : -1, -1, 147);
                ColorAdjustPanel.ChannelSetting lassoItem = new ColorAdjustPanel.ChannelSetting(-1, FilterModeBar.this.hardnessEnabled ? FilterModeBar.this.editor.getPhotoView().getFilterLassoHardness() : -1, -1, 148);
                ColorAdjustPanel.ChannelSetting eraserItem = new ColorAdjustPanel.ChannelSetting(FilterModeBar.this.editor.getPhotoView().getFilterEraserSize(), FilterModeBar.this.hardnessEnabled ? FilterModeBar.this.editor.getPhotoView().getFilterEraserHardness() : -1, -1, 149);
                int filterBrushMode = FilterModeBar.this.editor.getPhotoView().getFilterBrushMode();
                // Chooses which entry the panel opens on: brush mode 2 gives entry 1, mode 3 gives
                // entry 2, and modes 1, 4 or any other give entry 0.
                int i = filterBrushMode == 2 ? 1 : filterBrushMode == 3 ? 2 : 0;
                new ColorAdjustPanel(context, FilterModeBar.this.editor.getPhotoView().getScale(), new ColorAdjustPanel.ChannelSetting[]{brushItem, lassoItem, eraserItem}, i, FilterModeBar.this.editor.getPhotoView().getBrushHandle(), new ColorAdjustPanel.OnLevelSelectedListener() {
                    @Override
                    public void onLevelSelected(int i) {
                        // Sizes are applied and stored on every callback, whatever hardnessEnabled
                        // says.
                        FilterModeBar.this.editor.getPhotoView().setFilterBrushSize(brushItem.size);
                        SettingsDatabase.getInstance().putInt(FilterModeBar.this.keyPrefix + ".BrushSize", brushItem.size);
                        FilterModeBar.this.editor.getPhotoView().setFilterEraserSize(eraserItem.size);
                        SettingsDatabase.getInstance().putInt(FilterModeBar.this.keyPrefix + ".EraserSize", eraserItem.size);
                        if (FilterModeBar.this.hardnessEnabled) {
                            FilterModeBar.this.editor.getPhotoView().setFilterBrushHardness(brushItem.softness);
                            SettingsDatabase.getInstance().putInt(FilterModeBar.this.keyPrefix + ".BrushHardness", brushItem.softness);
                            FilterModeBar.this.editor.getPhotoView().setFilterLassoHardness(lassoItem.softness);
                            SettingsDatabase.getInstance().putInt(FilterModeBar.this.keyPrefix + ".LassoHardness", lassoItem.softness);
                            FilterModeBar.this.editor.getPhotoView().setFilterEraserHardness(eraserItem.softness);
                            SettingsDatabase.getInstance().putInt(FilterModeBar.this.keyPrefix + ".EraserHardness", eraserItem.softness);
                        }
                        // The callback's argument is stored as the brush handle level, and the
                        // handle state is saved as a string under the prefix.
                        FilterModeBar.this.editor.getPhotoView().getBrushHandle().setLevel(i);
                        SettingsDatabase.getInstance().putString(FilterModeBar.this.keyPrefix + ".BrushHandle", FilterModeBar.this.editor.getPhotoView().getBrushHandle().toSettingString());
                        FilterModeBar.this.editor.getPhotoView().postInvalidate();
                    }
                });
            }
        });
        this.toolbarLayouts[2].addView(this.brushSettingsButton, this.weightParams);
        this.undoButton = ViewUtils.createImageButton(context);
        this.undoButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.ic_undo_24dp, iconTint));
        this.undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FilterModeBar.this.editor.getPhotoView().undoTool();
            }
        });
        this.toolbarLayouts[2].addView(this.undoButton, this.weightParams);
        this.redoButton = ViewUtils.createImageButton(context);
        this.redoButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.ic_redo_24dp, iconTint));
        this.redoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FilterModeBar.this.editor.getPhotoView().redoTool();
            }
        });
        this.toolbarLayouts[2].addView(this.redoButton, this.weightParams);
        // Starts with the pop-up row and the whole bar GONE (8); applyFlags shows the bar when the
        // filter supports shape or brush mode.
        setBrushLayoutVisible(false);
        setVisibility(8);
        // Width 0 converts to 0 dp, which is below 600, so the first arrangement is the narrow one
        // and the brush-mode buttons go into brushLayout.
        updateLayoutForWidth(0);
    }

    /**
     * Enables undo and redo only when the photo view reports a count above zero. updateModeViews
     * calls it in brush mode, and onHistoryChanged calls it after edits.
     */
    private void updateUndoRedoButtons() {
        int undoCount = this.editor.getPhotoView().getToolUndoCount();
        this.undoButton.setEnabled(undoCount > 0);
        int redoCount = this.editor.getPhotoView().getToolRedoCount();
        this.redoButton.setEnabled(redoCount > 0);
    }

    /**
     * Shows a one-second toast over this bar with one string for mode 2, another for mode 3 and a
     * third for every other value.
     */
    private void showModeHint(int i) {
        String str;
        Context context = getContext();
        if (i == 2) {
            str = ResourceUtils.getString(context, 515);
        } else if (i == 3) {
            str = ResourceUtils.getString(context, 516);
        } else {
            str = ResourceUtils.getString(context, 514);
        }
        Toaster.showToastOnView(context, str, 1000, this, 49, 49);
    }

    /**
     * Returns the lowest mode whose bit is set, or 1 when none of bits 1, 2 and 4 is set. Example:
     * flags 6 give 2, flags 4 give 3, and flags 0x20 give 1.
     */
    private int firstSupportedMode(int i) {
        if ((i & 1) != 0) {
            return 1;
        }
        if ((i & 2) != 0) {
            return 2;
        }
        return (i & 4) != 0 ? 3 : 1;
    }

    /**
     * Showing posts an invalidate so the row redraws; hiding uses GONE, so the row takes no space
     * in the grid.
     */
    private void setBrushLayoutVisible(boolean z2) {
        if (z2) {
            this.brushLayout.setVisibility(0);
            this.brushLayout.postInvalidate();
            return;
        }
        this.brushLayout.setVisibility(8);
    }

    /**
     * Fetches the shape for shapeIndex from the manager and installs it on the photo view. Callers
     * pass true after a fresh pick, which unlocks the aspect ratio first.
     */
    private void setFilterShapeObject(boolean z2) {
        GraphicShape shapeFilter = this.shapeManager.getFilter(this.shapeIndex);
        if (z2) {
            shapeFilter.setLockRatio(false);
        }
        this.editor.getPhotoView().setFilterShapeObject(shapeFilter);
        updateShapeIcon();
    }

    /**
     * Opens a dropdown of mask colors under the mask button, laid out two per row.
     */
    private void showShapeMaskColorPopup() {
        Context context = getContext();
        final DropdownPopup popup = new DropdownPopup(context);
        ViewGroup gridLayout = new GridLayout(context);
        View.OnClickListener colorListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismisses the popup first. Any view that is not a ColorChip, which here is the
                // text button, maps to color 0 and clears the mask.
                popup.dismissWindow();
                int color;
                if (view instanceof ColorChip) {
                    color = ((ColorChip) view).getColor();
                } else {
                    color = 0;
                }
                // The selected state shows whether a mask color is in force; refreshFilter
                // reapplies the filter with the new color.
                FilterModeBar.this.shapeMaskButton.setSelected(color != 0);
                FilterModeBar.this.editor.getPhotoView().setFilterShapeMaskColor(color);
                FilterModeBar.this.editor.getPhotoView().refreshFilter();
            }
        };
        // A zero entry is the "no mask color" text button spanning a full row
        int[] colors = {-com.applisto.appcloner.classes.R.id.picture, -2147418113, -2147418368, -2130771713, -2147483393,
                -2130706688, -2130706433, Integer.MIN_VALUE, 0};
        int row = 0;
        int column = 0;
        for (int i = 0; i < 9; i++) {
            int color = colors[i];
            if (color == 0) {
                AppCompatButton noneButton = ViewUtils.createButton(context);
                noneButton.setText(ResourceUtils.getString(context, 89));
                noneButton.setOnClickListener(colorListener);
                // When the text button would start mid-row, it moves down to a fresh row so that
                // it can span both columns.
                if (column != 0) {
                    row++;
                    column = 0;
                }
                gridLayout.addView(noneButton, new GridLayout.LayoutParams(GridLayout.spec(row), GridLayout.spec(column, 2, GridLayout.FILL)));
            } else {
                ColorChip colorChip = new ColorChip(context);
                colorChip.setColor(color);
                colorChip.setOnClickListener(colorListener);
                gridLayout.addView(colorChip, new GridLayout.LayoutParams(GridLayout.spec(row), GridLayout.spec(column)));
            }
            // Trace: the eight chips fill rows 0 to 3, two per row, so after the eighth chip
            // column resets to 0 on row 4. The zero entry then sits at row 4, column 0, spanning
            // both columns.
            if (++column == 2) {
                row++;
                column = 0;
            }
        }
        popup.setContentView(gridLayout);
        popup.showDropDown(this.shapeMaskButton);
    }

    /**
     * Does nothing when the photo view has no shape object. Otherwise it opens ObjectMenu with a
     * host whose reads and writes all go to the photo view's shape settings.
     */
    private void showShapeOptionsMenu() {
        if (this.editor.getPhotoView().getFilterShapeObject() == null) {
            return;
        }
        ObjectMenu.showMenu(getContext(), this.shapeOptionsButton, new ObjectMenu.ObjectMenuHost() {
            @Override
            public void onAction(BaseShape baseShape, int i) {
                // Whatever action ran on the shape, the filter is recomputed afterwards.
                FilterModeBar.this.editor.getPhotoView().refreshFilter();
            }

            @Override
            public float getScale() {
                return FilterModeBar.this.editor.getPhotoView().getScale();
            }

            @Override
            public BaseShape getItem() {
                return FilterModeBar.this.editor.getPhotoView().getFilterShapeObject();
            }

            @Override
            public String getOptions() {
                return FilterModeBar.this.editor.getPhotoView().getFilterShapeDisabledHandles();
            }

            @Override
            public void setOptions(String str) {
                FilterModeBar.this.editor.getPhotoView().setFilterShapeDisabledHandles(str);
                // Handle options persist through ResizeOptions under ".HandleOff"; loadState reads
                // them back with normalizeOptions.
                ResizeOptions.saveOptions(FilterModeBar.this.keyPrefix + ".HandleOff", str);
            }

            @Override
            public View getView() {
                return FilterModeBar.this;
            }

            @Override
            public void setAnchors(String str) {
                FilterModeBar.this.editor.getPhotoView().setFilterShapeAlignGuide(str);
                // Alignment guides are stored under ".AlignmentGuides", and loadState restores
                // them.
                SettingsDatabase.getInstance().putString(FilterModeBar.this.keyPrefix + ".AlignmentGuides", str);
            }

            @Override
            public String getAnchors() {
                return FilterModeBar.this.editor.getPhotoView().getFilterShapeAlignGuide();
            }
        });
    }

    /**
     * A visible row (0) becomes hidden, and a row in any other state is shown.
     */
    private void toggleBrushLayout() {
        setBrushLayoutVisible(this.brushLayout.getVisibility() != 0);
    }

    /**
     * Re-derives the bar from the photo view: the mode label, which toolbar shows, the brush-mode
     * selection and icon, undo and redo, and the reset button.
     */
    private void updateModeViews() {
        int filterMode = this.editor.getPhotoView().getFilterMode();
        if (filterMode == 2) {
            // The label index is the mode minus one: shape gives 1, brush gives 2 and plain gives
            // 0.
            this.modeButton.setMode(1);
            this.toolbarLayouts[0].setVisibility(4);
            this.toolbarLayouts[1].setVisibility(0);
            this.toolbarLayouts[2].setVisibility(4);
            this.invertButton.setVisibility(0);
        } else if (filterMode == 3) {
            this.modeButton.setMode(2);
            int filterBrushMode = this.editor.getPhotoView().getFilterBrushMode();
            int index;
            // Maps the brush mode to its position in brushModes: 1 to 1, 2 to 2, 3 to 3, and 4 or
            // any other value to 0, which is where mode 4 is held.
            if (filterBrushMode == 1) {
                index = 1;
            } else if (filterBrushMode == 2) {
                index = 2;
            } else if (filterBrushMode == 3) {
                index = 3;
            } else {
                index = 0;
            }
            for (int i3 = 0; i3 < this.brushModeButtons.length; i3++) {
                this.brushModeButtons[i3].setSelected(i3 == index);
            }
            // The toggle button shows the active brush mode's icon, fetched with getDrawable
            // rather than the tinted variant used when the buttons were built.
            this.brushModeButton.setImageDrawable(ResourceUtils.getDrawable(getContext(), this.brushModeIcons[index]));
            updateUndoRedoButtons();
            this.toolbarLayouts[0].setVisibility(4);
            this.toolbarLayouts[1].setVisibility(4);
            this.toolbarLayouts[2].setVisibility(0);
            this.invertButton.setVisibility(0);
        } else {
            this.modeButton.setMode(0);
            this.toolbarLayouts[0].setVisibility(0);
            this.toolbarLayouts[1].setVisibility(4);
            this.toolbarLayouts[2].setVisibility(4);
            // In plain mode the reset button is made invisible rather than GONE, so its space is
            // kept.
            this.invertButton.setVisibility(4);
        }
        // Runs in every mode so the selected state keeps tracking the inverted flag.
        this.invertStateButton.setSelected(this.editor.getPhotoView().isFilterInverted());
    }

    /**
     * Rearranges only when the dp width changes. Example: at 720 dp the layout is wide, so the
     * toggle button goes GONE, the frame takes weight 7 and the four brush-mode buttons move into
     * the brush toolbar.
     */
    private void updateLayoutForWidth(int width) {
        int widthDp = ResourceUtils.pxToDp(getContext(), width);
        if (this.layoutWidthDp != widthDp) {
            this.layoutWidthDp = widthDp;
            if (widthDp < 600) {
                // Narrow: brush modes go into the pop-up brush layout
                this.brushModeButton.setVisibility(0);
                this.toolbarFrame.setLayoutParams(this.narrowFrameParams);
                int index = 0;
                for (ImageButton button : this.brushModeButtons) {
                    // removeFromParent detaches each button before re-adding it, since a view can
                    // have one parent. The buttons fill indices 0 to 3, so the close button ends
                    // up last.
                    this.brushLayout.addView(ViewUtils.removeFromParent(button), index, this.weightParams);
                    index++;
                }
            } else {
                // Wide: brush modes sit inline in the brush toolbar
                this.brushModeButton.setVisibility(8);
                this.toolbarFrame.setLayoutParams(this.wideFrameParams);
                // Starts at 1 so the buttons follow the hidden toggle button and come before brush
                // settings, undo and redo.
                int index = 1;
                for (ImageButton button : this.brushModeButtons) {
                    this.toolbarLayouts[2].addView(ViewUtils.removeFromParent(button), index, this.weightParams);
                    index++;
                }
            }
            // After either rearrangement the pop-up row starts closed.
            setBrushLayoutVisible(false);
        }
    }

    /**
     * Tints the manager's drawable for the current shape with the icon tint before showing it.
     */
    private void updateShapeIcon() {
        Context context = getContext();
        this.shapeButton.setImageDrawable(ResourceUtils.tintDrawable(this.shapeManager.getDrawable(context, this.shapeIndex), ResourceUtils.getIconTint(context)));
    }

    @Override
    public void onSelected(int i) {
        this.shapeIndex = i;
        setFilterShapeObject(true);
    }

    /**
     * Returns the mode to use for a new filter: the bar's current mode when the filter supports
     * it, else the filter's first supported mode. Example: mode 1 with flags 6 has bit 1 clear, so
     * it returns firstSupportedMode(6), which is 2.
     */
    public int modeForInput(ImageFilter imageFilter) {
        int flags = imageFilter.getFlags();
        int i2 = this.filterMode;
        if (i2 == 2) {
            if ((flags & 2) == 0) {
                return firstSupportedMode(flags);
            }
        } else if (i2 == 3) {
            if ((flags & 4) == 0) {
                return firstSupportedMode(flags);
            }
        } else if ((flags & 1) == 0) {
            return firstSupportedMode(flags);
        }
        return i2;
    }

    /**
     * Acts only in shape mode with a RoundRect that behaves as a plain axis-aligned hard-edged
     * rectangle; its bounds are then rounded.
     */
    public void snapShapeToRect() {
        if (this.editor.getPhotoView().getFilterMode() == 2) {
            BaseShape baseShape = this.editor.getPhotoView().getFilterShapeObject();
            if (baseShape instanceof RoundRect) {
                RoundRect roundRect = (RoundRect) baseShape;
                // Snaps only when no rounding takes effect (roundness at most 0, or no corner
                // selected), the rotation is a multiple of 90 and hardness is exactly 100. A
                // rotation of 180 passes; 45 gives a remainder of 45 and does not.
                if ((roundRect.getRoundness() <= 0 || roundRect.getCornerMask() == 0) && roundRect.getRotation() % 90.0f == 0.0f && this.editor.getPhotoView().getFilterShapeHardness() == 100) {
                    RectF rectF = new RectF();
                    // Sorted bounds guarantee left ≤ right and top ≤ bottom before rounding.
                    roundRect.getSortedBounds(rectF);
                    roundRect.setBoundsRounded(rectF.left, rectF.top, rectF.right, rectF.bottom);
                }
            }
        }
    }

    public void hide() {
        // GONE hides the bar without touching any filter state.
        setVisibility(8);
    }

    /**
     * Sets keyPrefix and restores the stored choices under it. A stored "shape" means mode 2 and
     * "brush" means mode 3; any other value, including a missing key, means mode 1.
     */
    public void loadState(String str) {
        this.keyPrefix = str;
        String string = SettingsDatabase.getInstance().getString(this.keyPrefix + ".FilterModeLast", "");
        if ("shape".equals(string)) {
            this.filterMode = 2;
        } else if ("brush".equals(string)) {
            this.filterMode = 3;
        } else {
            this.filterMode = 1;
        }
        // The index and the manager's filters are reset before the stored shape name is looked up.
        this.shapeIndex = 0;
        this.shapeManager.resetFilters();
        this.editor.getPhotoView().setFilterShapeAlignGuide(SettingsDatabase.getInstance().getString(this.keyPrefix + ".AlignmentGuides", ""));
        // The handle options come from the ".HandleOff" key that setOptions saves through
        // ResizeOptions.
        this.editor.getPhotoView().setFilterShapeDisabledHandles(ResizeOptions.normalizeOptions(this.keyPrefix + ".HandleOff"));
        this.editor.getPhotoView().setFilterShapeMaskColor(this.shapeMaskColor);
        this.shapeMaskButton.setSelected(this.shapeMaskColor != 0);
        String shapeLast = SettingsDatabase.getInstance().getString(this.keyPrefix + ".ShapeLast", "");
        // The stored shape name overrides the reset index; the result depends on how indexOfName
        // treats an unknown or empty name.
        this.shapeIndex = this.shapeManager.indexOfName(shapeLast);
        updateShapeIcon();
    }

    /**
     * The host calls this when edit history changes; only undo and redo need refreshing.
     */
    public void onHistoryChanged() {
        updateUndoRedoButtons();
    }

    /**
     * Stores the filter's flags and configures the bar from them: which controls show, whether
     * hardness is editable, and the stored brush and shape settings.
     */
    public void applyFlags(ImageFilter imageFilter) {
        int flags = imageFilter.getFlags();
        this.filterFlags = flags;
        // Example: flags 0x23 give count 2, so the mode button shows. Hardness is disabled by
        // 0x20, the reset row shows because 0x80 is clear, and the bar is visible since 0x23 & 6 =
        // 2.
        int count = (flags & 1) != 0 ? 1 : 0;
        if ((flags & 2) != 0) {
            count++;
        }
        if ((flags & 4) != 0) {
            count++;
        }
        this.hardnessEnabled = (flags & 0x20) == 0;
        // Flag 0x80 hides the reset row.
        this.invertLayout.setVisibility((flags & 0x80) == 0 ? 0 : 8);
        this.modeButton.setVisibility(count > 1 ? 0 : 8);
        // The bar shows only when shape or brush mode is supported; a plain-only filter hides it.
        if ((this.filterFlags & 6) != 0) {
            setVisibility(0);
            updateModeViews();
            // Stored settings are namespaced by keyPrefix. loadState must therefore run first,
            // otherwise these keys resolve under an empty prefix.
            int shapeHardness = SettingsDatabase.getInstance().getInt(this.keyPrefix + ".ShapeHardness", imageFilter.getShapeHardness());
            int brushSize = SettingsDatabase.getInstance().getInt(this.keyPrefix + ".BrushSize", imageFilter.getControlSize());
            // With hardness disabled, 100 is pushed instead of any stored or default value.
            int brushHardness = this.hardnessEnabled ? SettingsDatabase.getInstance().getInt(this.keyPrefix + ".BrushHardness", imageFilter.getBrushHardness()) : 100;
            int lassoHardness = this.hardnessEnabled ? SettingsDatabase.getInstance().getInt(this.keyPrefix + ".LassoHardness", imageFilter.getLassoHardness()) : 100;
            // Eraser size and hardness fall back to the brush's values when nothing is stored for
            // them.
            int eraserSize = SettingsDatabase.getInstance().getInt(this.keyPrefix + ".EraserSize", brushSize);
            int eraserHardness = this.hardnessEnabled ? SettingsDatabase.getInstance().getInt(this.keyPrefix + ".EraserHardness", brushHardness) : 100;
            String string = SettingsDatabase.getInstance().getString(this.keyPrefix + ".BrushHandle", "");
            this.editor.getPhotoView().setFilterShapeHardness(shapeHardness);
            this.editor.getPhotoView().setFilterBrushSize(brushSize);
            this.editor.getPhotoView().setFilterBrushHardness(brushHardness);
            this.editor.getPhotoView().setFilterLassoHardness(lassoHardness);
            this.editor.getPhotoView().setFilterEraserSize(eraserSize);
            this.editor.getPhotoView().setFilterEraserHardness(eraserHardness);
            this.editor.getPhotoView().getBrushHandle().fromSettingString(string);
        } else {
            setVisibility(8);
        }
        // Runs whether or not the bar is shown, so shape mode always gets its shape object
        // installed.
        if (this.editor.getPhotoView().getFilterMode() == 2) {
            setFilterShapeObject(false);
        }
        setBrushLayoutVisible(false);
        postInvalidate();
    }

    @Override
    protected void onLayout(boolean z2, int i2, int i3, int i4, int i5) {
        super.onLayout(z2, i2, i3, i4, i5);
        // Rearranges only when the bounds changed; the width is right minus left.
        if (z2) {
            updateLayoutForWidth(i4 - i2);
        }
    }

    /**
     * Empty body: the bar keeps nothing that needs resetting here.
     */
    public void onReset() {
    }

    /**
     * Reverses saveState using the same key prefix str. A mode other than 2 or 3, including a
     * missing key, becomes 1.
     */
    public void restoreState(Bundle bundle, String str) {
        int i2 = bundle.getInt(str + ".Mode", 1);
        if (i2 == 2) {
            this.filterMode = 2;
        } else if (i2 == 3) {
            this.filterMode = 3;
        } else {
            this.filterMode = 1;
        }
        // Sets only the bar's fields and icon; the shape object is installed later, when shape
        // mode is applied.
        this.shapeIndex = this.shapeManager.indexOfName(bundle.getString(str + ".Shape", ""));
        updateShapeIcon();
        int i3 = bundle.getInt(str + ".ShapeMaskColor", 0);
        this.editor.getPhotoView().setFilterShapeMaskColor(i3);
        this.shapeMaskButton.setSelected(i3 != 0);
        boolean z2 = bundle.getBoolean(str + ".Invert", false);
        this.editor.getPhotoView().setFilterInverted(z2);
    }

    /**
     * Writes the mode, shape name, mask color and inverted flag under str; restoreState reads back
     * the same four keys.
     */
    public void saveState(Bundle bundle, String str) {
        bundle.putInt(str + ".Mode", this.filterMode);
        bundle.putString(str + ".Shape", this.shapeManager.getFilterName(this.shapeIndex));
        bundle.putInt(str + ".ShapeMaskColor", this.editor.getPhotoView().getFilterShapeMaskColor());
        bundle.putBoolean(str + ".Invert", this.editor.getPhotoView().isFilterInverted());
    }

    /**
     * Stores the last mode and shape under keyPrefix for the next loadState. With a null filter
     * both are saved; otherwise the mode is saved only when more than one mode is supported, and
     * the shape only when the shape bit is set.
     */
    public void persistLastChoices(ImageFilter imageFilter) {
        int saveMode;
        int saveShape;
        String str;
        if (imageFilter != null) {
            int flags = imageFilter.getFlags();
            int count = (flags & 1) != 0 ? 1 : 0;
            if ((flags & 2) != 0) {
                count++;
            }
            if ((flags & 4) != 0) {
                count++;
            }
            // Example: flags 4 give count 1 and a clear shape bit, so nothing is written. Flags 3
            // give count 2 and bit 2 set, so both are written.
            saveMode = count > 1 ? 1 : 0;
            saveShape = (flags & 2) != 0 ? 1 : 0;
        } else {
            saveMode = 1;
            saveShape = 1;
        }
        if (saveMode != 0) {
            int i6 = this.filterMode;
            if (i6 == 2) {
                str = "shape";
            } else if (i6 == 3) {
                str = "brush";
            } else {
                // Plain mode is stored as an empty string, which loadState reads back as mode 1, the
                // same as a missing key.
                str = "";
            }
            SettingsDatabase.getInstance().putString(this.keyPrefix + ".FilterModeLast", str);
        }
        if (saveShape != 0) {
            String name = this.shapeManager.getFilterName(this.shapeIndex);
            SettingsDatabase.getInstance().putString(this.keyPrefix + ".ShapeLast", name);
        }
    }

    public void setShapeMaskButtonVisible(boolean z2) {
        // GONE when hidden, so the other shape buttons share the freed width.
        this.shapeMaskButton.setVisibility(z2 ? 0 : 8);
    }

    /**
     * Counts the supported modes from the last applied flags. With more than one, it captures the
     * photo view's current mode now and shows that mode's hint on a later pass of the message
     * queue via post.
     */
    public void schedulePendingHint() {
        int count;
        int i2 = this.filterFlags;
        int i3 = (i2 & 1) != 0 ? 1 : 0;
        if ((i2 & 2) != 0) {
            i3++;
        }
        if ((i2 & 4) != 0) {
            count = i3 + 1;
        } else {
            count = i3;
        }
        if (count > 1) {
            final int filterMode = this.editor.getPhotoView().getFilterMode();
            post(new Runnable() {
                @Override
                public void run() {
                    FilterModeBar.this.showModeHint(filterMode);
                }
            });
        }
    }
}
