/*
 * Builds and drives the free-form crop panel: a trim checkbox, a background color swatch with an
 * on/off toggle, and a shape toolbar, laid out either in a full-screen row or in a collapsed
 * column. Photo view events registered at the end of setupViews arrive in onEvent. Event type 1
 * restores the saved settings and calls applyInitialFilter, which configures the photo view and
 * commits the CropFilter. commitFilter is the shared path that writes the color parameter and
 * reapplies the filter; it runs at start, on toggle clicks and on color picks. Settings are
 * persisted under keys prefixed with the panel name.
 */
package app.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import app.core.ActivityResult;
import app.curve.EditEvent;
import filters.CropFilter;
import filter.ImageFilter;
import lib.exception.LException;
import lib.widget.BaseDialog;
import lib.widget.ColorChip;
import lib.widget.ColorPickerPanel;
import lib.widget.ErrorReports;
import lib.widget.Toaster;
import lib.widget.ViewUtils;
import logging.Logger;
import app.resources3.DimenIds;
import app.resources3.DrawableIds;
import app.database.SettingsDatabase;
import app.stringkeys.ResourceUtils;

public class CropFreeEditor extends EditorPanel {
    /**
     * Mode toolbar that holds the filter mode and shape state; it is saved and restored under a
     * panel-name key and consulted when applying and saving the filter.
     */
    private FilterModeBar shapeToolbar;
    
    private LinearLayout rootLayout;
    private LinearLayout expandedLayout;
    private LinearLayout collapsedLayout;
    private LinearLayout trimRowLayout;
    private CheckBox trimCheckBox;
    private LinearLayout expandedColorLayout;
    private LinearLayout collapsedColorLayout;
    private ColorChip colorSwatch;
    private ImageButton colorToggleButton;
    /**
     * Per-mode layout params chosen in onFullScreenChanged, with index 0 for the expanded row and
     * index 1 for the collapsed column; the trim row gets a zero-width weighted slot when expanded
     * and full width when collapsed.
     */
    private LinearLayout.LayoutParams[] rowLayoutParams;
    /**
     * Both color arrays hold the same wrap-content params with a 4dp start margin at index 0 and
     * the shared weighted params at index 1, so the swatch and toggle split the collapsed row
     * equally.
     */
    private LinearLayout.LayoutParams[] colorRowParams;
    private LinearLayout.LayoutParams[] colorButtonParams;
    
    /**
     * The single CropFilter instance shared by every commit, the apply action and the event
     * handlers; it is created near the end of setupViews.
     */
    private ImageFilter filterObject;
    
    /**
     * Views are built right away, so every field is set before any photo view event can reach
     * onEvent.
     */
    public CropFreeEditor(EditorLayout root) {
        super(root);
        setupViews(getContext());
    }
    
    /**
     * Writes the color parameter from the swatch when the toggle is selected, or null when it is
     * not, then has the photo view apply the filter through a BaseDialog task. The begin flag
     * enables the toolbar flag update and the help-text toast or pending hint; updateUI only
     * matters when begin is true and no help text exists. Exceptions thrown by onDone are logged
     * rather than passed on.
     */
    private void commitFilter(ImageFilter filter, boolean begin, boolean interactive, boolean updateUI, Runnable onDone) {
        // Apply (or clear) the background color parameter to the filter.
        if (colorToggleButton.isSelected()) {
            filter.setParameter("color", colorSwatch.getColor());
        } else {
            filter.setParameter("color", null);
        }
        
        // Sets the filter on the photo view in the background, then finishes up.
        BaseDialog busyDialog = new BaseDialog(getContext());
        // The dismiss callback is registered before the task starts, so the follow-up steps are in
        // place when the dialog closes.
        busyDialog.setDismissCallback(new BaseDialog.DismissCallback() {
            @Override
            public void onDismiss(BaseDialog d) {
                if (begin) {
                    shapeToolbar.applyFlags(filter);
                    // A non-null help text is shown as a toast and takes the place of the pending
                    // hint.
                    String error = filterObject.getHelpText();
                    if (error != null) {
                        Toaster.showToast(getContext(), error, 0);
                    } else if (updateUI) {
                        shapeToolbar.schedulePendingHint();
                    }
                }
                if (onDone != null) {
                    try {
                        onDone.run();
                    } catch (Exception e) {
                        Logger.error(e);
                    }
                }
            }
        });
        busyDialog.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    getPhotoView().applyFilter(filter);
                } catch (LException e) {
                    // Apply failures are reported to the user with id 45 and are not rethrown.
                    ErrorReports.showError(getContext(), 45, e, true);
                }
            }
        });
    }
    
    /**
     * Creates every view and wires the listeners. It must finish before the photo view listeners
     * at its end are added, since those events read these fields. Layout params use -1 for match
     * parent and -2 for wrap content.
     */
    private void setupViews(Context context) {
        // Action button with a label.
        this.setActionInfo(
                DrawableIds.ic_apply,
                ResourceUtils.getString(context, 54),
                new Runnable() {
                    @Override
                    public void run() {
                        // Flags: "FilterFitSize" when the trim checkbox is checked.
                        boolean fitSize = trimCheckBox.isChecked();
                        String flags = "";
                        if (fitSize) flags += "FilterFitSize,";
                        
                        // A pending edit on the photo view is snapped to a rectangle before
                        // saving.
                        if (getPhotoView().hasPendingEdit()) {
                            shapeToolbar.snapShapeToRect();
                        }
                        // Apply the color from the color swatch to the filter while the toggle is selected.
                        filterObject.setParameter("color", colorToggleButton.isSelected() ? colorSwatch.getColor() : null);
                        saveToFile(flags);
                    }
                }
        );
        
        LinearLayout.LayoutParams matchFillLayoutParams = new LinearLayout.LayoutParams(-1, -2);
        LinearLayout.LayoutParams weightLayoutParams = new LinearLayout.LayoutParams(0, -2, 1.0F);
        
        rootLayout = new LinearLayout(context);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        // rootLayout sits in the photo bottom panel, while collapsedLayout goes into the regular
        // bottom panel.
        getPhotoBottomPanel().addView(rootLayout, matchFillLayoutParams);
        
        // Expanded layout: shown when the panel is in full-screen mode.
        expandedLayout = new LinearLayout(context);
        expandedLayout.setOrientation(LinearLayout.HORIZONTAL);
        expandedLayout.setGravity(Gravity.CENTER_VERTICAL);
        // Both layouts start hidden until onFullScreenChanged shows one of them.
        expandedLayout.setVisibility(View.GONE);
        expandedLayout.setPadding(0, 0, 0, ResourceUtils.getDimensionPixelSize(context, DimenIds.row_spacing));
        rootLayout.addView(expandedLayout, matchFillLayoutParams);
        
        collapsedLayout = new LinearLayout(context);
        collapsedLayout.setOrientation(LinearLayout.VERTICAL);
        collapsedLayout.setVisibility(View.GONE);
        getBottomPanel().addView(collapsedLayout, matchFillLayoutParams);
        
        trimRowLayout = new LinearLayout(context);
        trimRowLayout.setOrientation(LinearLayout.HORIZONTAL);
        rowLayoutParams = new LinearLayout.LayoutParams[2];
        rowLayoutParams[0] = weightLayoutParams;   // expanded
        rowLayoutParams[1] = matchFillLayoutParams; // collapsed
        
        // Trim checkbox (label = string resource 145).
        this.trimCheckBox = ViewUtils.createCheckBox(context);
        this.trimCheckBox.setText(ResourceUtils.getString(context, 145));
        this.trimCheckBox.setSingleLine(true);
        // The checked state is stored under Crop.Free.Trim on every click and read back, with a
        // default of true, when the panel activates.
        this.trimCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Persist the trim-checkbox state.
                SettingsDatabase.getInstance().putBoolean(
                        getPanelName() + ".Trim", trimCheckBox.isChecked());
            }
        });
        // The trim row is only built here; onFullScreenChanged moves it into whichever layout is
        // active.
        trimRowLayout.addView(trimCheckBox);
        
        // Expanded color row — holds the swatch + toggle button.
        expandedColorLayout = new LinearLayout(context);
        expandedColorLayout.setOrientation(LinearLayout.HORIZONTAL);
        expandedLayout.addView(expandedColorLayout);
        
        // Collapsed color row.
        collapsedColorLayout = new LinearLayout(context);
        collapsedColorLayout.setOrientation(LinearLayout.HORIZONTAL);
        collapsedColorLayout.setPadding(0, ResourceUtils.getDimensionPixelSize(context, DimenIds.row_spacing_top), 0, 0);
        collapsedLayout.addView(collapsedColorLayout, matchFillLayoutParams);
        
        LinearLayout.LayoutParams swatchLayoutParams = new LinearLayout.LayoutParams(-2, -2);
        swatchLayoutParams.setMarginStart(ResourceUtils.dpToPx(context, 4));
        this.colorSwatch = new ColorChip(context);
        // Color 0 is only a starting value; event type 1 replaces it with the stored background
        // color.
        this.colorSwatch.setColor(0);
        this.colorSwatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CropFreeEditor.this.pickColor(colorSwatch);
            }
        });
        colorRowParams = new LinearLayout.LayoutParams[2];
        colorRowParams[0] = swatchLayoutParams;
        colorRowParams[1] = weightLayoutParams;
        
        this.colorToggleButton = ViewUtils.createImageButton(context);
        this.colorToggleButton.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.ic_fill_color));
        this.colorToggleButton.setMinimumWidth(ResourceUtils.dpToPx(context, 42));
        // Clicking flips the selection and recommits with begin false, so the toolbar flags and
        // hints are left untouched.
        this.colorToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggle the bg-color button.
                colorToggleButton.setSelected(!colorToggleButton.isSelected());
                // Re-commit the filter with updated color value.
                commitFilter(filterObject, false, false, true, null);
            }
        });
        colorButtonParams = new LinearLayout.LayoutParams[2];
        colorButtonParams[0] = swatchLayoutParams;
        colorButtonParams[1] = weightLayoutParams;
        
        shapeToolbar = new FilterModeBar(context, this);
        // The shape mask button is hidden for this panel.
        shapeToolbar.setShapeMaskButtonVisible(false);
        rootLayout.addView(shapeToolbar, new LinearLayout.LayoutParams(-1, -2, 1.0F));
        
        filterObject = new CropFilter(context, "LCropFreeFilter", "LCropFreeFilter");
        
        // Register event handlers for photo view events.
        getPhotoView().addEventListener(getPanelName(), getPanelId(), 1,  this);
        getPhotoView().addEventListener(getPanelName(), getPanelId(), 2,  this);
        getPhotoView().addEventListener(getPanelName(), getPanelId(), 5,  this);
        getPhotoView().addEventListener(getPanelName(), getPanelId(), 8,  this);
        getPhotoView().addEventListener(getPanelName(), getPanelId(), 10, this);
    }
    
    /**
     * An undo count of 0 disables the right button, and any positive count, such as 3, enables it;
     * the toolbar is told about the history change either way.
     */
    private void onUndoCountChanged(int undoCount) {
        setRightButtonEnabled2(undoCount > 0);
        shapeToolbar.onHistoryChanged();
    }
    
    // Sets up the filter when the panel is activated.
    private void applyInitialFilter(ActivityResult result) {
        // The stored toolbar state is loaded first and then overridden by the result bundle when
        // one is present.
        shapeToolbar.loadState(getPanelName());
        if (result != null) {
            shapeToolbar.restoreState(result.bundle, getPanelName() + ".FilterMode");
        }
        
        // The return value of setFilterMode is kept so that the commit below requests the UI hint
        // only when the mode was applied on a fresh start.
        boolean isApplied = getPhotoView().setFilterMode(shapeToolbar.modeForInput(filterObject));
        
        if (result == null) {
            // No saved state: start inverted.
            getPhotoView().setFilterInverted(true);
        }
        
        getPhotoView().setFilterBrushMode(1);
        // Enhanced mode follows bit 0x100 of the filter flags: flags 0x104 turn it on, and 0x004
        // turn it off.
        getPhotoView().setEnhancedMode((filterObject.getFlags() & 0x100) != 0);
        getPhotoView().refreshFilter();
        setRightButtonEnabled2(false);
        
        // Prepare the filter with the current image dimensions and attach the overlay.
        filterObject.prepare();
        // The filter is prepared and sized to the bitmap before its overlay is created and the
        // filter is committed.
        filterObject.setSize(getPhotoView().getBitmapWidth(), getPhotoView().getBitmapHeight());
        getPhotoView().setOverlayObject(filterObject.createOverlay(getContext()));
        
        // Commit the filter — if it was already applied, request a UI update.
        commitFilter(filterObject, true, false, result == null && isApplied, null);
    }
    
    // Show the color picker dialog for the given swatch view.
    private void pickColor(ColorChip swatch) {
        // The picker starts from the swatch color and allows alpha, so the stored color may be
        // translucent.
        ColorPickerPanel picker = new ColorPickerPanel() {
            @Override
            public int getInitialColor() {
                return swatch.getColor();
            }
            
            @Override
            public void onColorSelected(int color) {
                swatch.setColor(color);
                // Persist the chosen background color.
                SettingsDatabase.getInstance().putInt(getPanelName() + ".BackgroundColor", color);
                // If the bg-color toggle is active, re-apply the filter.
                if (colorToggleButton.isSelected()) {
                    commitFilter(filterObject, false, false, true, null);
                }
            }
        };
        picker.setAlphaEnabled(true);
        picker.buildLayout(getContext());
    }
    
    @Override
    public void onSaveState(Bundle bundle) {
        super.onSaveState(bundle);
        // State is written only while this panel is current; the FilterMode and ColorEnabled keys
        // match the ones read from an ActivityResult bundle in onEvent and applyInitialFilter.
        if (isCurrentPanel()) {
            shapeToolbar.saveState(bundle, getPanelName() + ".FilterMode");
            bundle.putBoolean(getPanelName() + ".ColorEnabled", colorToggleButton.isSelected());
        }
    }
    
    @Override
    public void onFullScreenChanged(boolean expanded) {
        // Each switch detaches the trim row, swatch and toggle from their current parents before
        // re-adding them, because an Android view can have only one parent. The trim row is
        // inserted at index 0 so it comes first.
        super.onFullScreenChanged(expanded);
        if (expanded) {
            // Switch to the expanded (full-screen) layout.
            collapsedLayout.setVisibility(View.GONE);
            expandedLayout.setVisibility(View.VISIBLE);
            ViewUtils.removeFromParent(trimRowLayout);
            ViewUtils.removeFromParent(colorSwatch);
            ViewUtils.removeFromParent(colorToggleButton);
            expandedLayout.addView(trimRowLayout,     0, rowLayoutParams[0]);
            expandedColorLayout.addView(colorSwatch,        colorRowParams[0]);
            expandedColorLayout.addView(colorToggleButton,  colorButtonParams[0]);
        } else {
            // Switch back to the collapsed layout.
            expandedLayout.setVisibility(View.GONE);
            collapsedLayout.setVisibility(View.VISIBLE);
            ViewUtils.removeFromParent(trimRowLayout);
            ViewUtils.removeFromParent(colorSwatch);
            ViewUtils.removeFromParent(colorToggleButton);
            collapsedLayout.addView(trimRowLayout,     0, rowLayoutParams[1]);
            collapsedColorLayout.addView(colorSwatch,       colorRowParams[1]);
            collapsedColorLayout.addView(colorToggleButton, colorButtonParams[1]);
        }
    }
    
    @Override
    public void onEvent(EditEvent event) {
        super.onEvent(event);
        switch (event.type) {
            case 8: {
                // In filter mode 2 the right button is always enabled; otherwise it follows the
                // tool undo count, so a count of 0 disables it.
                if (getPhotoView().getFilterMode() == 2) {
                    setRightButtonEnabled2(true);
                    break;
                }
                setRightButtonEnabled2(getPhotoView().getToolUndoCount() > 0);
                break;
            }
            case 2: {
                // The toolbar records its current choices against the filter.
                shapeToolbar.persistLastChoices(filterObject);
                break;
            }
            case 5: {
                // The event's integer argument is passed on as the zoom value.
                setZoom(event.argInt);
                break;
            }
            case 10: {
                onUndoCountChanged(event.argInt);
                break;
            }
            case 1: {
                // Panel just became active: show action views, read saved state if any.
                setActionViewFlags(true, true);
                setTitle(ResourceUtils.getString(getContext(), 703), getPhotoView().getImageInfo().getName());
                // Restore saved checkbox and color state.
                trimCheckBox.setChecked(SettingsDatabase.getInstance().getBoolean(getPanelName() + ".Trim", true));
                colorSwatch.setColor(SettingsDatabase.getInstance().getInt(getPanelName() + ".BackgroundColor", 0));
                ActivityResult filterResult = null;
                // Only an ActivityResult argument restores the color toggle; any other argument
                // turns the toggle off and leads to a fresh start in applyInitialFilter.
                if (event.argObject instanceof ActivityResult) {
                    filterResult = (ActivityResult) event.argObject;
                    colorToggleButton.setSelected(filterResult.bundle.getBoolean(
                            getPanelName() + ".ColorEnabled", false));
                } else {
                    colorToggleButton.setSelected(false);
                }
                applyInitialFilter(filterResult);
                break;
            }
        }
    }
    
    @Override
    public boolean isAvailable() {
        // The panel reports itself available only while no action is ready.
        return !isActionReady();
    }
    
    @Override
    public String getPanelName() {
        // This name prefixes every settings and bundle key, for example Crop.Free.Trim.
        return "Crop.Free";
    }
    
    @Override
    public int getPanelId() {
        // The fixed id passed with the panel name when the photo view listeners are registered.
        return 4;
    }
}
