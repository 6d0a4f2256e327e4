/*
 * Shows a set of image filters as a column of buttons under the photo, applies the chosen one to
 * the photo view, and saves and restores that choice with its parameters through a Bundle. The
 * constructor builds the UI and subscribes the panel to photo-view events. Event 1 picks a filter,
 * either the one named in a restored ActivityResult or the first, and passes it to selectFilter.
 * selectFilter swaps out the previous filter, sets up the photo view and then calls applyFilter.
 * Parameter-panel changes also go through applyFilter, and event 2 clears the shared
 * currentFilter.
 */
package app.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.List;

import app.core.ActivityResult;
import app.curve.EditEvent;
import app.database.SettingsDatabase;
import app.resources3.DrawableIds;
import app.stringkeys.ResourceUtils;
import filter.EntryUtils;
import filter.FilterParameter;
import filter.ImageFilter;
import lib.exception.LException;
import lib.widget.BaseDialog;
import lib.widget.ErrorReports;
import lib.widget.SplitGridView;
import lib.widget.Toaster;
import lib.widget.ViewUtils;
import app.filters.FilterFactory;
import logging.Logger;

public class DenoiseEditor extends EditorPanel {

    /**
     * Built once in buildUi; an index here is the same index into filterButtons, and that shared
     * index is what button clicks and the event 1 name lookup pass to selectFilter.
     */
    private ImageFilter[] filters;
    /**
     * Null until the first selection and again after event 2; selectFilter compares against it by
     * identity to skip reselecting the same filter.
     */
    private ImageFilter currentFilter;

    private FilterModeBar presetBar;
    private ImageButtonRow parameterPanel;
    private LinearLayout filterButtonsLayout;
    private SplitGridView buttonGroup;
    private Button[] filterButtons;
    private LinearLayout topContainer;

    @Override
    public void onPanelHidden() {
        parameterPanel.reset();
        presetBar.hide();
    }

    public DenoiseEditor(EditorLayout parent) {
        super(parent);

        Context context = getContext();
        buildUi(context);
    }

    /**
     * launch marks a fresh selection, which also applies the preset bar flags and shows help text.
     * force comes from the parameter panel's onSelected flag. suggest is only read when launch is
     * true and there is no help text. callback runs last, and any exception it throws is only
     * logged.
     */
    private void applyFilter(
            final ImageFilter filter, boolean launch, boolean force, final boolean suggest,
            final Runnable callback) {

        // A launch, or any non-forced change, runs the filter in the background behind a dialog; a
        // forced change from the parameter panel only prepares, rebinds and refreshes on this
        // thread.
        if (launch || !force) {

            BaseDialog bd = new BaseDialog(getContext());
            // Runs once the background work ends, so the parameter panel is bound to the filter
            // only after it has been applied to the photo.
            bd.setDismissCallback(new BaseDialog.DismissCallback() {
                @Override
                public void onDismiss(BaseDialog dialog) {
                    parameterPanel.bindItems(getPanelName(), filter, launch);
                    if (launch) {
                        presetBar.applyFlags(filter);
                        // Reads the filter that was applied, which stays valid even if another
                        // filter was selected or the selection cleared before the dialog closed.
                        String message = filter.getHelpText();
                        if (message != null) {
                            Toaster.showToast(getContext(), message, Toast.LENGTH_SHORT);
                        } else {
                            if (suggest) {
                                presetBar.schedulePendingHint();
                            }
                        }
                    }
                    if (callback != null) {
                        try {
                            callback.run();
                        } catch (Exception e) {
                            Logger.error(e);
                        }
                    }
                }
            });
            // An LException from applying the filter is shown through ErrorReports inside the
            // runnable instead of escaping the background thread.
            bd.runInBackground(
                    new Runnable() {
                        @Override
                        public void run() {
                            try {
                                getPhotoView().applyFilter(filter);
                            } catch (LException e) {
                                ErrorReports.showError(getContext(), 45, e, true);
                            }
                        }
                    });

        } else {

            // Prepare the filter without a progress dialog.
            try {
                // Errors are only logged; the parameters are still bound and the photo
                // refreshed.
                filter.prepare();
            } catch (Exception e) {
                Logger.error(e);
            }

            // Parameters are bound before the refresh so the panel and the photo show the same
            // filter state.
            parameterPanel.bindItems(getPanelName(), filter, launch);

            getPhotoView().refreshFilter();
            if (callback != null) {
                try {
                    callback.run();
                } catch (Exception e) {
                    Logger.error(e);
                }
            }

        }
    }

    private void buildUi(final Context context) {

        int icon = DrawableIds.ic_save;
        String label = ResourceUtils.getString(context, 54);
        // The action button saves with a null argument.
        setActionInfo(icon, label, new Runnable() {
            @Override
            public void run() {
                saveToFile(null);
            }
        });

        {
            // Holds the preset bar above the parameter panel inside the photo's bottom panel; -1
            // and -2 are MATCH_PARENT width and WRAP_CONTENT height.
            topContainer = new LinearLayout(context);
            topContainer.setOrientation(LinearLayout.VERTICAL);
            getPhotoBottomPanel().addView(topContainer, new LinearLayout.LayoutParams(-1, -2));
        }

        presetBar = new FilterModeBar(context, this);
        topContainer.addView(presetBar, new LinearLayout.LayoutParams(-1, -2));

        // Because launch is false here, onSelected(true) takes the synchronous prepare-and-refresh
        // path and onSelected(false) takes the dialog path; the suggest value true has no effect.
        parameterPanel = new ImageButtonRow(context, new ImageButtonRow.Listener() {
            @Override
            public void onSelected(boolean flag) {
                applyFilter(currentFilter, false, flag, true, null);
            }

            @Override
            public void onChanged(boolean interactive, boolean valid) {
                getPhotoView().setColorPickerActive(interactive, valid);
            }

        });
        topContainer.addView(parameterPanel, new LinearLayout.LayoutParams(-1, -2));

        filters = FilterFactory.createFilters(context);

        filterButtonsLayout = new LinearLayout(context);
        filterButtonsLayout.setOrientation(LinearLayout.VERTICAL);
        // The filter buttons fill the bottom panel in both directions.
        getBottomPanel().addView(filterButtonsLayout, new LinearLayout.LayoutParams(-1, -1));

        filterButtons = new Button[filters.length];
        for (int i = 0; i < filters.length; i++) {

            // Copied to a final local so each click listener selects its own filter.
            final int index = i;

            Button button = ViewUtils.createPlainButton(context);
            button.setText(filters[i].getLabel());
            button.setSingleLine(true);
            button.setEllipsize(TextUtils.TruncateAt.END);
            // Horizontal padding is cleared while vertical padding is kept, so long labels get the
            // full width before the end ellipsis is applied.
            button.setPadding(0, button.getPaddingTop(), 0, button.getPaddingBottom());
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectFilter(index, null);
                }
            });

            filterButtons[i] = button;
        }

        // onFullScreenChanged re-arranges these buttons when full-screen mode changes.
        buttonGroup = new SplitGridView(context, filterButtons, 1, 1);
        filterButtonsLayout.addView(buttonGroup, new LinearLayout.LayoutParams(-1, -2));

        // The panel subscribes to exactly the event types handled in onEvent: 1, 2, 5, 7 and
        // 10.
        getPhotoView().addEventListener(getPanelName(), getPanelId(), 1, this);
        getPhotoView().addEventListener(getPanelName(), getPanelId(), 2, this);
        getPhotoView().addEventListener(getPanelName(), getPanelId(), 5, this);
        getPhotoView().addEventListener(getPanelName(), getPanelId(), 7, this);
        getPhotoView().addEventListener(getPanelName(), getPanelId(), 10, this);
    }

    private void selectFilter(int index, ActivityResult result) {

        ImageFilter filter = filters[index];
        // Tapping the already selected filter does nothing, so its parameters are not reset.
        if (filter == currentFilter) {
            return;
        }

        // The outgoing filter is reset and its last preset-bar choices are persisted before
        // currentFilter is replaced.
        if (currentFilter != null) {
            currentFilter.reset();
            presetBar.persistLastChoices(currentFilter);
        }
        currentFilter = filter;

        for (int i = 0; i < filterButtons.length; i++) {
            filterButtons[i].setSelected(i == index);
        }
        // Preset-bar state is keyed per filter, for example "Denoise.<key>". The saved
        // ".FilterMode" state is layered on top only when a result is being restored.
        presetBar.loadState(getPanelName() + "." + currentFilter.getKey());
        if (result != null) {
            presetBar.restoreState(result.bundle, getPanelName() + ".FilterMode");
        }

        // The value returned here later feeds applyFilter's suggest argument, and only when no
        // result is being restored.
        boolean flag = getPhotoView().setFilterMode(presetBar.modeForInput(currentFilter));

        getPhotoView().setFilterBrushMode(1);

        // Enable or disable the brush.
        boolean brush = (currentFilter.getFlags() & 0x100) != 0;
        getPhotoView().setEnhancedMode(brush);

        getPhotoView().refreshFilter();

        // The right button stays disabled until event 7 reports that the filter has an effect.
        setRightButtonEnabled2(false);
        // The filter is reset and then sized to the photo bitmap before its overlay is created
        // from it.
        currentFilter.reset();
        currentFilter.setSize(getPhotoView().getBitmapWidth(), getPhotoView().getBitmapHeight());
        getPhotoView().setOverlayObject(currentFilter.createOverlay(getContext()));

        if (result != null) {
            // Saved parameters are read only after the reset above, so the reset does not
            // overwrite them.
            String data = result.bundle.getString(getPanelName() + ".Parameters", null);
            if (data != null) {
                SettingsDatabase.PresetEntry entry = new SettingsDatabase.PresetEntry();
                entry.parseData(data);
                for (FilterParameter p : (List<FilterParameter>) currentFilter.getParameters()) {
                    EntryUtils.readParameter(entry, p);
                }
            }
        }
        // launch true with force false always takes the background path. Example: with no result
        // and setFilterMode returning true, suggest is true.
        applyFilter(currentFilter, true, false, (result == null) && flag, null);
    }

    @Override
    public void onSaveState(Bundle bundle) {
        super.onSaveState(bundle);
        // Writes the same ".Name", ".Parameters" and ".FilterMode" keys that event 1 and
        // selectFilter read back, and only while this panel is current and has a filter.
        if (isCurrentPanel() && currentFilter != null) {
            bundle.putString(getPanelName() + ".Name", currentFilter.getKey());
            SettingsDatabase.PresetEntry entry = new SettingsDatabase.PresetEntry();
            for (FilterParameter p : (List<FilterParameter>) currentFilter.getParameters()) {
                EntryUtils.writeParameter(entry, p);
            }
            bundle.putString(getPanelName() + ".Parameters", entry.serializeData());
            presetBar.saveState(bundle, getPanelName() + ".FilterMode");
        }
    }

    @Override
    public void onFullScreenChanged(boolean enabled) {
        super.onFullScreenChanged(enabled);
        buttonGroup.arrangeViews(enabled);
    }

    @Override
    public void onEvent(EditEvent command) {

        super.onEvent(command);

        switch (command.type) {

            case 7: {
                // Event 7 enables the right button exactly when the current filter reports an
                // effect.
                setRightButtonEnabled2(currentFilter.hasEffect());
                break;
            }

            case 1: {

                // Event 1 opens the panel: it sets the title, clears the parameter panel and
                // chooses which filter to select.
                setActionViewFlags(true, true);
                setTitle(
                        ResourceUtils.getString(getContext(), 600),
                        getPhotoView().getImageInfo().getName()
                );
                parameterPanel.reset();
                int index = 0;
                ActivityResult loadedResult = null;
                Object state = command.argObject;
                if (state instanceof ActivityResult) {
                    ActivityResult result = (ActivityResult) state;
                    loadedResult = result;
                    String filterName = result.bundle.getString(
                            getPanelName() + ".Name", null);
                    Logger.debug(this, "restoreFilter: " + filterName);
                    for (int i = 0; i < filters.length; i++) {
                        ImageFilter filter = filters[i];
                        // A bundle with no ".Name" entry leaves filterName null and matches no
                        // filter.
                        if (filterName != null && filterName.equals(filter.getKey())) {
                            index = i;
                            break;
                        }
                    }
                }
                // A restored result is passed on only when the matched filter is not the first
                // one. Example: if the bundle names the filter at index 2, the call is
                // selectFilter(2, result); if it names the filter at index 0, or no filter
                // matches, the call is selectFilter(0, null).
                selectFilter(index, index > 0 ? loadedResult : null);
                break;
            }

            case 5: {
                setZoom(command.argInt);
                break;
            }

            case 10: {
                presetBar.onHistoryChanged();
                break;
            }

            case 2: {
                // Event 2 persists the preset-bar choices and clears the selection, so the
                // identity check in selectFilter does not skip the next event 1 selection.
                presetBar.persistLastChoices(currentFilter);
                currentFilter = null;
                break;
            }

        }
    }

    @Override
    public boolean isAvailable() {
        // The panel is available only while no action is ready.
        return !isActionReady();
    }

    @Override
    public String getPanelName() {
        // Used as the prefix for every bundle key, preset-bar key and event registration in this
        // panel.
        return "Denoise";
    }

    @Override
    public int getPanelId() {
        return 4;
    }
}
