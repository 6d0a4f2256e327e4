/*
 * Lets the user choose one of the library's image filters, adjust it and apply it to the photo
 * view. Photo view events registered in setupViews drive onEvent: type 1 restores a saved filter
 * or picks the neutral one, type 2 persists choices and clears currentFilter, and the others react
 * to zoom, preview, parameter sync and point selection. selectFilter configures the photo view for
 * the new filter and hands it to applyFilter, which works in the background behind a dialog or
 * refreshes synchronously for temporary changes. Filter callbacks return flag bits that applyFlags
 * turns into overlay, preview and re-apply steps.
 */
package app.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;

import app.filename.DialogHelper;
import app.core.ActivityResult;
import app.database.SettingsDatabase;
import app.curve.EditEvent;
import filters.FilterLibrary;
import filter.EntryUtils;
import filter.FilterParameter;
import filter.ImageFilter;
import lib.exception.LException;
import lib.widget.BaseDialog;
import lib.widget.ErrorReports;
import lib.widget.SplitGridView;
import lib.widget.Toaster;
import lib.widget.ViewUtils;
import logging.Logger;
import app.resources3.DrawableIds;
import app.stringkeys.ResourceUtils;

public class FilterCorrectionFragment extends EditorPanel {

    private FilterButtonBar previewView;
    private LinearLayout controlsLayout;
    private FilterModeBar correctionPanel;
    private ImageButtonRow intensityPanel;
    private LinearLayout topBar;
    private LinearLayout filterListHolder;
    private LinearLayout bottomHolder;
    private SplitGridView filterButtons;
    /**
     * Holds one button per filter except index 0, so filterButtonViews[i - 1] belongs to
     * filters[i].
     */
    private Button[] filterButtonViews;
    private ImageFilter[] filters;
    /**
     * Null before the first selection and after event type 2; onZoomChanged, onPreviewUpdated,
     * event 12 and the preview bar's click handler call it without a null check, so they need a
     * filter to be selected.
     */
    private ImageFilter currentFilter;

    /**
     * Posted from applyFilter's dismiss callback, 100 ms after a selection of a filter with flag
     * 0x200, so the scale reset done in selectFilter is repeated after the background apply.
     */
    private final Runnable resetScaleTask = new Runnable() {
        @Override
        public void run() {
            getPhotoView().setScale(0.0f);
        }
    };

    public FilterCorrectionFragment(EditorLayout layout) {
        super(layout);
        setupViews(getContext());
    }

    /**
     * Two paths. When isSelection is true or isTemporary is false, getPhotoView().applyFilter runs
     * in the background behind a BaseDialog and the panels are updated in its dismiss callback;
     * otherwise the filter is prepared and refreshed on the calling thread. For example applyFlags
     * with flags 6 (bits 2 and 4) takes the synchronous path, while flags 2 alone takes the
     * background one. In both paths the optional then runnable runs last and any exception it
     * throws is logged, not rethrown.
     */
    private void applyFilter(final ImageFilter filter,
                             final boolean isSelection,
                             final boolean isTemporary,
                             final boolean showHint,
                             final Runnable then) {
        if (isSelection || !isTemporary) {
            BaseDialog dlg = new BaseDialog(getContext());
            dlg.setDismissCallback(new BaseDialog.DismissCallback() {
                @Override
                public void onDismiss(BaseDialog dialog) {
                    intensityPanel.bindItems(getPanelName(), filter, isSelection);
                    previewView.setImageFilter(filter);
                    if (isSelection) {
                        // The filter list holder is shown only for filters that have a toolbar.
                        filterListHolder.setVisibility(filter.hasToolbar() ? View.VISIBLE : View.GONE);
                        filterListHolder.postInvalidate();

                        correctionPanel.applyFlags(filter);

                        // A filter's help text, when present, wins over the pending hint; the hint
                        // is scheduled only when there is no help text and showHint is true.
                        String message = filter.getHelpText();
                        if (message != null) {
                            Toaster.showToast(getContext(), message, Toast.LENGTH_SHORT);
                        } else if (showHint) {
                            correctionPanel.schedulePendingHint();
                        }

                        if ((filter.getFlags() & 0x200) != 0) {
                            getPhotoView().postDelayed(resetScaleTask, 100);
                        }
                    }
                    if (then != null) {
                        try {
                            then.run();
                        } catch (Exception e) {
                            Logger.error(e);
                        }
                    }
                }
            });
            dlg.runInBackground(new Runnable() {
                @Override
                public void run() {
                    try {
                        getPhotoView().applyFilter(filter);
                    } catch (LException e) {
                        // An LException from the apply is reported through ErrorReports and caught
                        // here, so the background runnable ends normally.
                        ErrorReports.showError(getContext(), 45, e, true);
                    }
                }
            });
        } else {
            try {
                // A failing prepare is only logged; the panels are still bound and the view
                // refreshed.
                filter.prepare();
            } catch (Exception e) {
                Logger.error(e);
            }
            intensityPanel.bindItems(getPanelName(), filter, isSelection);
            previewView.setImageFilter(filter);
            getPhotoView().refreshFilter();
            if (then != null) {
                try {
                    then.run();
                } catch (Exception e) {
                    Logger.error(e);
                }
            }
        }
    }

    /**
     * Interprets the bits a filter returns: 8 enables the overlay, 0x10 disables it only when 8 is
     * clear, 1 pushes the current filter to the preview bar, and 2 re-applies it (temporary when 4
     * is also set) and enables the right button. For flags 0x0B the overlay is enabled, the
     * preview updated and a background apply started.
     */
    private void applyFlags(int flags) {
        if ((flags & 8) != 0) {
            getPhotoView().setOverlayObjectEnabled(true);
        } else if ((flags & 0x10) != 0) {
            getPhotoView().setOverlayObjectEnabled(false);
        }

        if ((flags & 1) != 0) {
            previewView.setImageFilter(currentFilter);
        }

        if ((flags & 2) != 0) {
            applyFilter(currentFilter, false, (flags & 4) != 0, true, null);
            setRightButtonEnabled2(true);
        }
    }

    private void setupViews(Context context) {
        Runnable saveAction = new Runnable() {
            @Override
            public void run() {
                saveToFile(null);
            }
        };
        setActionInfo(DrawableIds.FILTER_ICON, ResourceUtils.getString(context, 54), saveAction);

        LinearLayout.LayoutParams matchParent = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The preview bar sits in the photo bottom panel; a button click asks currentFilter for
        // flags and passes them to applyFlags.
        previewView = new FilterButtonBar(context, new FilterButtonBar.ButtonListener() {
            @Override
            public void onButtonClick(int index) {
                int flags = currentFilter.onButtonClick(index);
                applyFlags(flags);
            }
        });
        getPhotoBottomPanel().addView(previewView, matchParent);

        controlsLayout = new LinearLayout(context);
        controlsLayout.setOrientation(LinearLayout.VERTICAL);
        getPhotoBottomPanel().addView(controlsLayout, matchParent);
        correctionPanel = new FilterModeBar(context, this);
        controlsLayout.addView(correctionPanel, matchParent);

        intensityPanel = new ImageButtonRow(context, new ImageButtonRow.Listener() {
            @Override
            public void onSelected(boolean selection) {
                // The row's selection flag is passed as isTemporary, so true refreshes
                // synchronously and false applies in the background.
                applyFilter(currentFilter, false, selection, true, null);
            }

            @Override
            public void onChanged(boolean flag, boolean isPreview) {
                getPhotoView().setColorPickerActive(flag, isPreview);
            }
        });
        controlsLayout.addView(intensityPanel, matchParent);

        topBar = new LinearLayout(context);
        topBar.setOrientation(LinearLayout.HORIZONTAL);
        // topBar and bottomHolder both start hidden; onFullScreenChanged shows one of them and
        // moves filterButtons into it.
        topBar.setVisibility(View.GONE);
        getBottomPanel().addView(topBar, matchParent);

        bottomHolder = new LinearLayout(context);
        bottomHolder.setVisibility(View.GONE);
        getBottomPanel().addView(bottomHolder, matchParent);

        filterListHolder = new LinearLayout(context);
        filterListHolder.setOrientation(LinearLayout.HORIZONTAL);
        topBar.addView(filterListHolder, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        filters = FilterLibrary.getAll(context);
        // The first filter is the neutral one and gets no button
        filterButtonViews = new Button[filters.length - 1];

        for (int i = 1; i < filters.length; ++i) {
            String label = filters[i].getLabel();

            AppCompatButton btn = ViewUtils.createPlainButton(context);
            btn.setText(label);
            btn.setSingleLine(true);
            btn.setEllipsize(TextUtils.TruncateAt.END);
            btn.setPadding(0, btn.getPaddingTop(), 0, btn.getPaddingBottom());

            // Copied into a final local so each click listener selects its own filter index.
            final int position = i;
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectFilter(position, null);
                }
            });
            ViewUtils.setTooltip(btn, label);
            filterButtonViews[i - 1] = btn;
        }

        // The grid is not attached to a parent here; onFullScreenChanged places it.
        filterButtons = new SplitGridView(context, filterButtonViews, 2, 2);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rowParams.weight = 1.0f;
        filterButtons.setLayoutParams(rowParams);

        // Each event type registered here has a case in onEvent. An unregistered type would
        // not reach this panel.
        getPhotoView().addEventListener(getPanelName(), getPanelId(), 1, this);
        getPhotoView().addEventListener(getPanelName(), getPanelId(), 2, this);
        getPhotoView().addEventListener(getPanelName(), getPanelId(), 5, this);
        getPhotoView().addEventListener(getPanelName(), getPanelId(), 7, this);
        getPhotoView().addEventListener(getPanelName(), getPanelId(), 10, this);
        getPhotoView().addEventListener(getPanelName(), getPanelId(), 12, this);
        getPhotoView().addEventListener(getPanelName(), getPanelId(), 22, this);
    }

    /**
     * Only filters with flag 4 react to zoom; the right button is enabled for any level above
     * zero, so level 0 disables it and level 3 enables it.
     */
    private void onZoomChanged(int level) {
        if ((currentFilter.getFlags() & 4) == 0) {
            return;
        }
        setRightButtonEnabled2(level > 0);
        correctionPanel.onHistoryChanged();
    }

    /**
     * Only filters with flag 1 track preview updates, and the right button then follows
     * hasEffect().
     */
    private void onPreviewUpdated() {
        if ((currentFilter.getFlags() & 1) == 0) {
            return;
        }
        setRightButtonEnabled2(currentFilter.hasEffect());
    }

    /**
     * Selecting the filter that is already current does nothing. Otherwise the outgoing filter is
     * reset and its last choices persisted before the switch, then the new filter's mode state is
     * loaded from a key made of the panel name, a dot and the filter key, and replaced by the
     * saved FilterMode state when a result is given.
     */
    private void selectFilter(int index, ActivityResult result) {
        ImageFilter newFilter = filters[index];
        if (newFilter == currentFilter) {
            return;
        }
        if (currentFilter != null) {
            currentFilter.reset();
            correctionPanel.persistLastChoices(currentFilter);
        }
        currentFilter = newFilter;

        correctionPanel.loadState(getPanelName() + "." + currentFilter.getKey());
        if (result != null) {
            correctionPanel.restoreState(result.bundle, getPanelName() + ".FilterMode");
        }

        int adjustBrushSize = correctionPanel.modeForInput(currentFilter);
        // keepSize later decides the hint: it is shown only when no result is restored and
        // keepSize is true.
        boolean keepSize = getPhotoView().setFilterMode(adjustBrushSize);
        getPhotoView().setFilterBrushMode(1);
        getPhotoView().setEnhancedMode((currentFilter.getFlags() & 0x100) != 0);
        if ((currentFilter.getFlags() & 0x200) != 0) {
            getPhotoView().setScale(0.0f);
        }
        getPhotoView().refreshFilter();
        // The right button starts enabled only when the photo view's filter mode is 2.
        setRightButtonEnabled2(getPhotoView().getFilterMode() == 2);

        // Reset and setSize run before the saved parameters are read below, so the restored values
        // are the last ones written.
        currentFilter.reset();
        currentFilter.setSize(getPhotoView().getBitmapWidth(), getPhotoView().getBitmapHeight());
        getPhotoView().setOverlayObject(currentFilter.createOverlay(getContext()));
        getPhotoView().setOverlayObjectEnabled(true);

        if (result != null) {
            // Parameters use the PresetEntry text that onSaveState writes; a missing key leaves
            // the parameters as reset left them.
            String data = result.bundle.getString(getPanelName() + ".Parameters", null);
            if (data != null) {
                SettingsDatabase.PresetEntry entry = new SettingsDatabase.PresetEntry();
                entry.parseData(data);
                for (FilterParameter parameter : currentFilter.getParameters()) {
                    EntryUtils.readParameter(entry, parameter);
                }
            }
        }

        applyFilter(currentFilter, true, false, result == null && keepSize, null);
    }

    @Override
    public void onSaveState(Bundle bundle) {
        super.onSaveState(bundle);
        // Saves state only while this panel is shown and a filter is selected. The saved keys
        // match the ones read by onEvent case 1 and selectFilter.
        if (isCurrentPanel() && currentFilter != null) {
            bundle.putString(getPanelName() + ".Name", currentFilter.getKey());
            // Every parameter is written into one PresetEntry and stored as a single serialized
            // string.
            SettingsDatabase.PresetEntry entry = new SettingsDatabase.PresetEntry();
            for (FilterParameter parameter : currentFilter.getParameters()) {
                EntryUtils.writeParameter(entry, parameter);
            }
            bundle.putString(getPanelName() + ".Parameters", entry.serializeData());
            correctionPanel.saveState(bundle, getPanelName() + ".FilterMode");
        }
    }

    @Override
    public void onFullScreenChanged(boolean fullScreen) {
        super.onFullScreenChanged(fullScreen);

        // A view can have only one parent, so the grid is detached before it is added to whichever
        // holder is now visible.
        ViewUtils.removeFromParent(filterButtons);
        if (fullScreen) {
            topBar.setVisibility(View.VISIBLE);
            bottomHolder.setVisibility(View.GONE);
            filterListHolder.addView(filterButtons);
        } else {
            topBar.setVisibility(View.GONE);
            bottomHolder.setVisibility(View.VISIBLE);
            bottomHolder.addView(filterButtons);
        }
        filterButtons.arrangeViews(fullScreen);
    }

    @Override
    public void onEvent(EditEvent event) {
        super.onEvent(event);

        switch (event.type) {
            case 1: {
                setActionViewFlags(true, true);
                setTitle(ResourceUtils.getString(getContext(), 590), getPhotoView().getImageInfo().getName());
                intensityPanel.reset();
                ActivityResult result = null;
                int selected = 0;
                // A result bundle with no ".Name" key leaves savedName null and matches no filter.
                if (event.argObject instanceof ActivityResult) {
                    result = (ActivityResult) event.argObject;
                    String savedName = result.bundle.getString(getPanelName() + ".Name", null);
                    Logger.debug(this, "restoreFilter: " + savedName);
                    for (int i = 0; i < filters.length; ++i) {
                        if (savedName != null && savedName.equals(filters[i].getKey())) {
                            selected = i;
                            break;
                        }
                    }
                }
                // selected stays 0 when no key matches, and the result is passed only for a
                // nonzero index, so falling back to the neutral filter ignores saved mode and
                // parameters. For example a saved name equal to filters[3].getKey() calls
                // selectFilter(3, result).
                selectFilter(selected, selected > 0 ? result : null);
                break;
            }
            case 2:
                // Choices are persisted before currentFilter is cleared; the next type 1 event
                // selects a filter again.
                correctionPanel.persistLastChoices(currentFilter);
                currentFilter = null;
                break;
            case 10:
                onZoomChanged(event.argInt);
                break;
            case 7:
                onPreviewUpdated();
                break;
            case 5:
                setZoom(event.argInt);
                break;
            case 12: {
                Bitmap bitmap = getPhotoView().getBitmap();
                // syncParams receives the bitmap's width and height and returns flag bits handled
                // by applyFlags.
                int flags = currentFilter.syncParams(bitmap.getWidth(), bitmap.getHeight());
                applyFlags(flags);
                break;
            }
            case 22:
                // The event's object is an int[] point, used only when the filter needs one; it is
                // applied as non-temporary, so the background path runs.
                if (currentFilter != null && currentFilter.needsPoint()) {
                    currentFilter.setSelection((int[]) event.argObject);
                    applyFilter(currentFilter, false, false, true, null);
                }
                break;
        }
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public String getPanelName() {
        // Also the prefix of this panel's bundle keys and state keys, and the name its event
        // listeners are registered under.
        return "Filter.Correction";
    }

    @Override
    public int getPanelId() {
        return 4;
    }

    @Override
    public void confirmAndExit() {
        // For a filter without a toolbar, back returns to the neutral filter at index 0 instead of
        // leaving the panel, first asking for confirmation when isActionReady() is true; with no
        // filter or a toolbar filter the base class handles the exit.
        if (currentFilter != null && !currentFilter.hasToolbar()) {
            if (isActionReady()) {
                DialogHelper.showBackDialog(getContext(), currentFilter.getLabel(), true, new DialogHelper.Callback() {
                    @Override
                    public void onConfirm() {
                        selectFilter(0, null);
                    }

                    @Override
                    public void onCancel() {
                    }
                }, getPanelName() + "." + currentFilter.getKey());
            } else {
                selectFilter(0, null);
            }
        } else {
            super.confirmAndExit();
        }
    }

    @Override
    public void onPanelHidden() {
        intensityPanel.reset();
        correctionPanel.hide();
    }

}
