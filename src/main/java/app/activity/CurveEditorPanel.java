/*
 * Builds a color-curve editor panel: a collapsible histogram at the top and, at the bottom, a grid
 * of channel buttons plus preset and menu buttons, all wired to a ColorCurveView that becomes the
 * photo view's overlay controller. Photo-view events drive the flow: event type 1 prepares
 * colorFilter and applies it in the background through runWithProgress, which also refreshes the
 * histogram, and type 0 tool events (event type 11) apply it again with a new color map. Curve
 * data is exported to and imported from .acv files through FileSaveHelper and ImagePicker2. Their
 * results arrive either through onActivityResult or, after a restore, as the ActivityResult inside
 * event type 1. The nested HistogramView scales the per-channel bin counts and draws them as
 * overlapping filled bars.
 */
package app.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import app.compat2.UriStreams;
import app.core.ActivityResult;
import app.core.CoreActivity;
import app.curve.BaseTool;
import app.curve.ColorCurveView;
import app.curve.EditEvent;
import app.database.SettingsDatabase;
import ui.drawable.PaddedDrawable;
import app.filename.PresetListDialog;
import filter.ImageFilter;
import app.fs.StreamUtils;
import lib.exception.LException;
import lib.widget.BaseDialog;
import lib.widget.DropdownPopup;
import lib.widget.SplitGridView;
import lib.widget.ErrorReports;
import lib.widget.SnackbarHelper;
import lib.widget.ViewUtils;
import logging.Logger;
import filter.ColorCurveFilterImpl;
import app.resources.ThemeColors;
import app.resources3.DimenIds;
import app.resources3.DrawableIds;
import app.storage.StorageUtils;
import app.stringkeys.ResourceUtils;

public class CurveEditorPanel extends EditorPanel {
    private LinearLayout rootLayout;
    /**
     * Two toggles exist so the arrow can sit above or below the histogram container;
     * updateHistogramVisibility keeps exactly one of them visible, chosen by expanded.
     */
    private ImageButton toggleButtonTop, toggleButtonBottom;
    private LinearLayout histogramContainer;
    private HistogramView histogramView;
    /**
     * A single params object is reused; onFullScreenChanged rewrites its width, height and top
     * margin before reattaching histogramView to a new parent.
     */
    private LinearLayout.LayoutParams histogramParams;
    private SplitGridView channelSelector;
    private Button[] channelButtons;
    private ImageButton curvePresetButton, pointsButton;

    /**
     * Besides changing the photo, this filter exposes the histogram it computed through
     * getParameter("histogram"), which runWithProgress reads after each application.
     */
    private ImageFilter colorFilter;
    private ColorCurveView curveModel;
    private FileSaveHelper exportHelper;
    private ImagePicker2 importHelper;
    /**
     * Written only by updateExpandState: it is true when the curve's active Y fraction is 0.5 or
     * more, which moves the top panel's gravity to TOP and shows the lower toggle.
     */
    private boolean expanded = false;
    /**
     * Maps a button index to a curve channel: button 0 ("RGB") selects channel 3 and buttons 1 to
     * 3 select channels 0 to 2. It runs parallel to channelLabels and channelButtons, so all three
     * must keep the same length and order.
     */
    private final int[] channelOrder = new int[] { 3, 0, 1, 2 };
    private final String[] channelLabels = new String[] { "RGB", "R", "G", "B" };

    public CurveEditorPanel(EditorLayout handler) {
        super(handler);
        setupViews(getContext());
    }

    /**
     * Applies colorFilter to the photo on a background thread run by BaseDialog, then passes the
     * filter's histogram to histogramView. The dismiss callback re-checks the expand state before
     * running onFinished. Any exception from onFinished is logged and not rethrown. A filter
     * LException is shown through ErrorReports instead of being propagated. onFinished may be
     * null.
     */
    private void runWithProgress(Runnable onFinished) {
        BaseDialog progressDialog = new BaseDialog(getContext());
        progressDialog.setDismissCallback(new BaseDialog.DismissCallback() {
            @Override
            public void onDismiss(BaseDialog dialog) {
                updateExpandState();
                if (onFinished != null) {
                    try {
                        onFinished.run();
                    } catch (Exception ex) {
                        Logger.error(ex);
                    }
                }
            }
        });
        progressDialog.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    getPhotoView().applyFilter(colorFilter);
                    // setHistogramData ignores null, so when the filter yields no histogram the
                    // previous graph stays on screen.
                    histogramView.setHistogramData(
                            (long[][]) colorFilter.getParameter("histogram"));
                } catch (LException e) {
                    ErrorReports.showError(getContext(), 45, e, true);
                }
            }
        });
    }

    /**
     * Horizontal padding is removed while vertical padding is kept, so the label gets the full
     * width of its grid cell.
     */
    private Button createTextButton(Context context, String text) {
        Button button = ViewUtils.createPlainButton(context);
        button.setText(text);
        button.setSingleLine(true);
        button.setPadding(0, button.getPaddingTop(), 0, button.getPaddingBottom());
        return button;
    }

    /**
     * The icon is tinted with the shared tint list and horizontal padding is removed, matching the
     * text buttons in the same grid.
     */
    private ImageButton createImageButton(Context context, int iconId,
            ColorStateList tintList) {
        ImageButton button = ViewUtils.createImageButton(context);
        Drawable drawable = ResourceUtils.getTintedDrawable(context, iconId, tintList);
        button.setImageDrawable(drawable);
        button.setPadding(0, button.getPaddingTop(), 0, button.getPaddingBottom());
        return button;
    }

    /**
     * Builds the top panel column (toggle, histogram container, toggle), the bottom grid of four
     * channel buttons plus preset and menu buttons, and the export and import helpers, then
     * registers for photo-view events. Both toggle buttons must exist before
     * updateHistogramVisibility runs, because it changes their visibility.
     */
    private void setupViews(final Context context) {
        setActionInfo(
                DrawableIds.ic_panel_action,
                ResourceUtils.getString(context, 54),
                new Runnable() {
                    @Override
                    public void run() {
                        saveToFile(null);
                    }
                });
        curveModel = new ColorCurveView(getPhotoView());
        rootLayout = new LinearLayout(context);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setGravity(Gravity.RIGHT);
        getTopPanel().setOrientation(LinearLayout.HORIZONTAL);
        getTopPanel().setGravity(Gravity.BOTTOM);
        // -1 and -2 are the LayoutParams values for match parent and wrap content.
        getTopPanel().addView(rootLayout, new LinearLayout.LayoutParams(
                -1, -2));
        toggleButtonTop = ViewUtils.createImageButton(context);
        toggleButtonTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleHistogram(true);
            }
        });
        rootLayout.addView(toggleButtonTop, new LinearLayout.LayoutParams(
                -2, -2));
        histogramContainer = new LinearLayout(context);
        histogramContainer.setOrientation(LinearLayout.VERTICAL);
        histogramContainer.setGravity(Gravity.RIGHT);
        rootLayout.addView(histogramContainer, new LinearLayout.LayoutParams(
                -2, -2));
        toggleButtonBottom = ViewUtils.createImageButton(context);
        toggleButtonBottom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleHistogram(true);
            }
        });
        rootLayout.addView(toggleButtonBottom, new LinearLayout.LayoutParams(
                -2, -2));
        expanded = false;
        // histogramView is not attached anywhere yet; onFullScreenChanged adds it either to
        // histogramContainer or to the bottom panel.
        updateHistogramVisibility();
        histogramView = new HistogramView(context);
        histogramParams = new LinearLayout.LayoutParams(
                -2, -2);
        colorFilter = new ColorCurveFilterImpl(
                context, "LColorCurveFilter", "Color Curve");
        ColorStateList tintList = ResourceUtils.getIconTint(context);
        ArrayList<View> views = new ArrayList<>();
        channelButtons = new Button[channelOrder.length];
        for (int a = 0; a < channelOrder.length; a++) {
            Button button = createTextButton(context, channelLabels[a]);
            // Copies the loop index into an effectively final local so each listener captures its
            // own button index.
            int b = a;
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The model's channel changes first; the selection highlights and the
                    // histogram's highlighted channel are then read back from it.
                    curveModel.setChannel(channelOrder[b]);
                    updateChannelSelection();
                    updateExpandState();
                }
            });
            channelButtons[a] = button;
            views.add(button);
        }
        curvePresetButton = createImageButton(context, DrawableIds.ic_presets, tintList);
        curvePresetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The preset list is keyed on "Filter.Color.Curve.Values" and opens with the
                // model's current preset passed as the initial choice.
                PresetListDialog presetDialog = new PresetListDialog(
                        context, "Filter.Color.Curve.Values");
                presetDialog.showPresetPicker(
                        new PresetListDialog.OnPresetPickedListener() {
                            @Override
                            public void onPicked(SettingsDatabase.PresetEntry preset) {
                                // No follow-up runnable is needed here, so null is passed.
                                curveModel.applyPreset(preset, null);
                            }
                        }, curveModel.getPreset());
            }
        });
        views.add(curvePresetButton);
        pointsButton = createImageButton(context, DrawableIds.ic_more, tintList);
        pointsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPointsMenu();
            }
        });
        views.add(pointsButton);
        // The grid holds six views: four channel buttons, then the preset and menu buttons.
        // onFullScreenChanged rearranges it through arrangeViews.
        channelSelector = new SplitGridView(context, views, 1, 2);
        getBottomPanel().addView(channelSelector, new LinearLayout.LayoutParams(
                -1, -2));
        // The settings keys for the export directory, file name and URI all share the prefix
        // "Filter.Color.Curve.ExportFile".
        final String key = getPanelName() + ".ExportFile";
        // Request code 6000 is the group that event type 1 matches with isSameRequestGroup to
        // resume an export after a restore.
        exportHelper = new FileSaveHelper(context,
                6000,
                null,
                key + ".CurvesDir",
                StorageUtils.getPublicStorageDir(null),
                key + ".Filename",
                "curves.acv", key + ".CurvesUri",
                "application/octet-stream", ".acv",
                new FileSaveHelper.FileChooseListener() {
                    @Override
                    public void onFileChosen(Uri uri, String originalFileName) {
                        saveCurveFile(context, uri);
                    }
                });
        // This key must stay identical to the one read by the import menu item, which opens the
        // picker in the directory saved here.
        final String importKey = getPanelName() + ".ImportFile.CurvesDir";
        // Request code 6010 is the import group that event type 1 checks for.
        importHelper = new ImagePicker2(CoreActivity.requireCoreActivity(getContext()),
                6010,
                "application/*", getPanelName() + ".CurvesUri",
                new ImagePicker2.UriCallback() {
                    @Override
                    public void onUriPicked(Uri uri) {
                        // For file URIs, the parent directory is stored under importKey so the
                        // next import starts there; a path with no parent stores "/".
                        if ("file".equals(uri.getScheme())) {
                            String path = uri.getPath();
                            File file = new File(path);
                            file.getName();
                            file = file.getParentFile();
                            SettingsDatabase.getInstance().putString(importKey,
                                    file != null ? file.getAbsolutePath() : "/");
                        } else {
                            StorageUtils.getDisplayName(context, uri);
                        }
                        try {
                            // Import failures are shown to the user and do not leave this
                            // callback.
                            curveModel.importFile(getContext(), uri);
                        } catch (LException e) {
                            ErrorReports.showError(getContext(),
                                    45, e, true);
                        }
                    }
                });
        // Registers for five event types (1, 2, 5, 7 and 11), each of which has a case in onEvent.
        getPhotoView().addEventListener(getPanelName(), getPanelId(), 1, this);
        getPhotoView().addEventListener(getPanelName(), getPanelId(), 2, this);
        getPhotoView().addEventListener(getPanelName(), getPanelId(), 5, this);
        getPhotoView().addEventListener(getPanelName(), getPanelId(), 7, this);
        getPhotoView().addEventListener(getPanelName(), getPanelId(), 11, this);
    }

    /**
     * Takes a snapshot of the curve data on the calling thread, writes it to the URI in the
     * background, and reports success or the error when the dialog is dismissed.
     */
    private void saveCurveFile(final Context context, final Uri uri) {
        final byte[] data = curveModel.exportData();
        // A one-element array lets the background runnable hand its error to the dismiss callback,
        // since a captured local cannot be reassigned.
        final LException[] error = new LException[] { null };
        BaseDialog progressDialog = new BaseDialog(context);
        progressDialog.setDismissCallback(new BaseDialog.DismissCallback() {
            @Override
            public void onDismiss(BaseDialog dialog) {
                LException exp = error[0];
                if (exp == null) {
                    // A null error means the write and close both completed.
                    SnackbarHelper.showText(context, ResourceUtils.getString(context, 401),
                            -1);
                } else {
                    ErrorReports.showError(context, 45, exp, false);
                }
            }
        });
        progressDialog.runInBackground(new Runnable() {
            @Override
            public void run() {
                OutputStream os = null;
                try {
                    os = UriStreams.openOutputStream2(context, uri);
                    os.write(data);
                    os.close();
                    // Nulling the stream after a successful close means the finally block closes
                    // it quietly only when opening or writing failed partway.
                    os = null;
                } catch (Exception | OutOfMemoryError e) {
                    // OutOfMemoryError is caught along with exceptions, so a failed allocation is
                    // reported like any other write error.
                    error[0] = LException.wrap(e);
                } finally {
                    if (os != null) {
                        StreamUtils.closeQuietly(os);
                    }
                }
                // The media scan runs only after a successful write.
                if (error[0] == null) {
                    StorageUtils.scanFile(
                            context, StorageUtils.getPathFromUri(context, uri), null);
                }
            }
        });
    }

    /**
     * Shows a popup with four actions (reset all, reset the current channel, import, export), a
     * separator, and a custom block of point-count buttons from 2 to 7 for the current channel.
     */
    private void showPointsMenu() {
        Context context = getContext();
        final DropdownPopup popup = new DropdownPopup(context);
        LinearLayout menuView = new LinearLayout(context);
        menuView.setOrientation(LinearLayout.VERTICAL);
        TextView titleView = ViewUtils.createGravityTextView(
                context, Gravity.CENTER_VERTICAL);
        titleView.setText(ResourceUtils.getString(context, 493));
        titleView.setPadding(0, 0, 0, ResourceUtils.dpToPx(context, 8));
        menuView.addView(titleView);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismissWindow();
                Object tag = v.getTag();
                if (tag instanceof Integer) {
                    int points = (Integer) tag;
                    // setPointCount reports whether anything changed; only then are the counts of
                    // all channels saved under NumberOfPoints, which event type 1 loads back into
                    // the model.
                    if (curveModel.setPointCount(curveModel.getChannel(), points)) {
                        SettingsDatabase.getInstance().putString(getPanelName() + ".NumberOfPoints",
                                curveModel.getPointCounts());
                    }
                }
            }
        };
        // Clamps the current count into 2..7 so one offered button is always highlighted; for
        // example, a count of 9 highlights the 7 button.
        int current = Math.min(Math.max(
                curveModel.getPointCount(curveModel.getChannel()), 2), 7);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                -1, -2, 1.0f);
        LinearLayout rowView = null;
        // three buttons per row
        int count = 0;
        for (int n = 2; n <= 7; n++) {
            // A new row starts for the first button and after every third, so counts 2 to 7 form
            // two rows: 2, 3, 4 and 5, 6, 7.
            if (rowView == null || count >= 3) {
                rowView = new LinearLayout(context);
                rowView.setOrientation(LinearLayout.HORIZONTAL);
                rowView.setGravity(Gravity.CENTER_HORIZONTAL);
                menuView.addView(rowView);
                count = 0;
            }
            Button button = ViewUtils.createPlainButton(context);
            button.setText(n + "");
            button.setTag(n);
            button.setSelected(n == current);
            button.setOnClickListener(listener);
            // All buttons share params with weight 1, so the buttons in a row get equal widths.
            rowView.addView(button, params);
            count++;
        }
        DropdownPopup.PopupItem[] items = new DropdownPopup.PopupItem[] {
                new DropdownPopup.PopupItem(0, ResourceUtils.getString(
                        context, 491)),
                new DropdownPopup.PopupItem(1, ResourceUtils.getString(
                        context, 492)),
                new DropdownPopup.PopupItem(2, ResourceUtils.getString(
                        context, 494)),
                new DropdownPopup.PopupItem(3, ResourceUtils.getString(
                        context, 495)),
                new DropdownPopup.PopupItem(),
                new DropdownPopup.PopupItem(menuView)
        };
        popup.buildItems(items, 1,
                -1, new DropdownPopup.OnItemClickListener() {
                    @Override
                    public void onItemClick(DropdownPopup p, int position) {
                        // Positions match the order of items: 0 resets all channels, 1 resets the
                        // current channel, 2 imports and 3 exports.
                        if (position == 0) {
                            curveModel.resetAll();
                        } else if (position == 1) {
                            curveModel.resetChannel(curveModel.getChannel());
                        } else if (position == 2) {
                            String key = getPanelName() + ".ImportFile.CurvesDir";
                            SettingsDatabase db = SettingsDatabase.getInstance();
                            // Falls back to the public storage directory when no import directory
                            // has been saved yet.
                            String path = db.getString(key, StorageUtils.getPublicStorageDir(null));
                            // The pattern limits the picker to names ending in .acv.
                            importHelper.pickFile(path, "\\.acv$");
                        } else if (position == 3) {
                            exportHelper.showSaveDialog(null);
                        }
                    }
                });
        // The anchor and offsets depend on the layout: above the menu button in preview mode,
        // beside it in a vertical layout, otherwise dropped from the preset button. The negative
        // offsets lift the popup by three button heights.
        if (isPreviewMode()) {
            popup.showAbove(pointsButton);
        } else if (getPanelPositionManager().isVertical()) {
            popup.showDropDownAt(pointsButton,
                    pointsButton.getWidth(), -pointsButton.getHeight() * 3);
        } else {
            popup.showAsDropDown(curvePresetButton,
                    2, 36, 0, -pointsButton.getHeight() * 3, true);
        }
    }

    /**
     * Highlights the button whose channelOrder entry equals the model's channel; for example,
     * channel 3 selects button 0 ("RGB"). The histogram is given the model's channel number
     * directly, so it uses the same numbering, with 3 for the combined channel.
     */
    private void updateChannelSelection() {
        int channel = curveModel.getChannel();
        for (int a = 0; a < channelButtons.length; a++) {
            channelButtons[a].setSelected(channelOrder[a] == channel);
        }
        histogramView.setSelectedChannel(channel);
        // postInvalidate is used because this can run right after the background work finishes,
        // and it is valid from any thread.
        histogramView.postInvalidate();
    }

    private void updateHistogramVisibility() {
        if (expanded) {
            getTopPanel().setGravity(Gravity.TOP);
            toggleButtonTop.setVisibility(View.GONE);
            toggleButtonBottom.setVisibility(View.VISIBLE);
        } else {
            getTopPanel().setGravity(Gravity.BOTTOM);
            toggleButtonTop.setVisibility(View.VISIBLE);
            toggleButtonBottom.setVisibility(View.GONE);
        }
    }

    /**
     * updateHistogramVisibility is called only when the state flips. For example, a fraction of
     * 0.3 collapses an expanded panel and 0.7 expands a collapsed one, while 0.5 counts as
     * expanded.
     */
    private void updateExpandState() {
        if (curveModel.getActiveYFraction() < 0.5f) {
            if (expanded) {
                expanded = false;
                updateHistogramVisibility();
            }
        } else if (!expanded) {
            expanded = true;
            updateHistogramVisibility();
        }
    }

    /**
     * With fromUser false, the stored visibility is restored (visible by default) and nothing is
     * written. With fromUser true, the current visibility is flipped and saved under
     * HistogramVisible. The two toggles always show opposite arrow icons.
     */
    private void toggleHistogram(boolean fromUser) {
        boolean visible;
        if (!fromUser) {
            visible = SettingsDatabase.getInstance().getBoolean(getPanelName()
                    + ".HistogramVisible", true);
        } else {
            visible = histogramContainer.getVisibility() != View.VISIBLE;
        }
        if (visible) {
            histogramContainer.setVisibility(View.VISIBLE);
            toggleButtonTop.setImageDrawable(ResourceUtils.getDrawable(getContext(),
                    DrawableIds.ic_arrow_up));
            toggleButtonBottom.setImageDrawable(ResourceUtils.getDrawable(getContext(),
                    DrawableIds.ic_arrow_down));
        } else {
            histogramContainer.setVisibility(View.GONE);
            toggleButtonTop.setImageDrawable(ResourceUtils.getDrawable(getContext(),
                    DrawableIds.ic_arrow_down));
            toggleButtonBottom.setImageDrawable(ResourceUtils.getDrawable(getContext(),
                    DrawableIds.ic_arrow_up));
        }
        if (fromUser) {
            SettingsDatabase.getInstance().putBoolean(getPanelName() + ".HistogramVisible", visible);
        }
    }

    /**
     * Saves the curve only when this panel is current; event type 1 reads the ".Data" and
     * ".Channel" keys back from the restored bundle.
     */
    @Override
    public void onSaveState(Bundle bundle) {
        super.onSaveState(bundle);
        if (isCurrentPanel()) {
            bundle.putString(getPanelName() + ".Data",
                    curveModel.getPreset().serializeData());
            bundle.putInt(getPanelName() + ".Channel", curveModel.getChannel());
        }
    }

    /**
     * Moves histogramView between two parents. It is detached first because a view can belong to
     * only one parent. In full screen it goes into the top histogram container at a fixed width
     * and height, with rootLayout visible. Otherwise it goes into the bottom panel at full width
     * below an 8dp margin, and rootLayout is hidden.
     */
    @Override
    public void onFullScreenChanged(boolean fullScreen) {
        super.onFullScreenChanged(fullScreen);
        Context context = getContext();
        ViewUtils.removeFromParent(histogramView);
        if (fullScreen) {
            rootLayout.setVisibility(View.VISIBLE);
            histogramParams.width = ResourceUtils.getDimensionPixelSize(context,
                    DimenIds.histogram_width);
            histogramParams.height = ResourceUtils.getDimensionPixelSize(context,
                    DimenIds.histogram_height);
            histogramParams.topMargin = 0;
            histogramContainer.addView(histogramView, histogramParams);
        } else {
            rootLayout.setVisibility(View.GONE);
            histogramParams.width = -1;
            histogramParams.height = ResourceUtils.getDimensionPixelSize(context,
                    DimenIds.histogram_height);
            histogramParams.topMargin = ResourceUtils.dpToPx(context, 8);
            getBottomPanel().addView(histogramView, histogramParams);
        }
        channelSelector.arrangeViews(fullScreen);
    }

    @Override
    public void onEvent(EditEvent event) {
        super.onEvent(event);
        switch (event.type) {
            case 2:
                // Removes the curve overlay from the photo view and drops its edit history.
                getPhotoView().setOverlayController(null);
                curveModel.clearHistory();
                break;
            case 7:
                // The right button is enabled only while the filter has an effect.
                setRightButtonEnabled2(colorFilter.hasEffect());
                break;
            case 1:
                setActionViewFlags(true, true);
                setTitle(ResourceUtils.getString(getContext(), 484),
                        getPhotoView().getImageInfo().getName());
                // Point counts are restored before the model becomes the overlay controller; an
                // empty stored string is passed when none were saved.
                curveModel.setPointCounts(SettingsDatabase.getInstance().getString(
                        getPanelName() + ".NumberOfPoints", ""));
                getPhotoView().setOverlayController(curveModel);
                toggleHistogram(false);
                updateChannelSelection();
                setRightButtonEnabled2(false);
                // The filter is prepared, sized to the bitmap and told to build its histogram
                // before runWithProgress applies it for the first time.
                colorFilter.prepare();
                colorFilter.setSize(getPhotoView().getBitmapWidth(),
                        getPhotoView().getBitmapHeight());
                colorFilter.setParameter("initHistogram", Boolean.TRUE);
                Runnable pending = null;
                // After a restore, the event carries an ActivityResult. A result for the export
                // (6000) or import (6010) group becomes afterPreset. The saved preset and channel
                // are restored first, and afterPreset is handed to applyPreset to run after the
                // preset is applied.
                if (event.argObject instanceof ActivityResult) {
                    final ActivityResult result = (ActivityResult) event.argObject;
                    if (result.isSameRequestGroup(
                            6000)) {
                        pending = new Runnable() {
                            @Override
                            public void run() {
                                exportHelper.handleFilePicked(result.requestCode,
                                        result.resultCode, result.data);
                            }
                        };
                    } else if (result.isSameRequestGroup(
                            6010)) {
                        pending = new Runnable() {
                            @Override
                            public void run() {
                                importHelper.handleResult(result.requestCode, result.resultCode,
                                        result.data);
                            }
                        };
                    }
                    final Runnable afterPreset = pending;
                    pending = new Runnable() {
                        @Override
                        public void run() {
                            SettingsDatabase.PresetEntry preset = new SettingsDatabase.PresetEntry();
                            preset.parseData(result.bundle.getString(getPanelName() + ".Data", null));
                            curveModel.applyPreset(preset, afterPreset);
                            // Defaults to channel 3, the RGB button. The channel is restored by
                            // simulating a click, which also refreshes the highlights and the
                            // expand state.
                            int channel = result.bundle.getInt(getPanelName() + ".Channel",
                                    3);
                            for (int a = 0; a < channelOrder.length; a++) {
                                if (channelOrder[a] == channel) {
                                    channelButtons[a].callOnClick();
                                    break;
                                }
                            }
                        }
                    };
                }
                // pending stays null when the event carries no ActivityResult, which
                // runWithProgress accepts.
                runWithProgress(pending);
                break;
            case 11:
                // Only tool events of type 0 apply the filter again; the first argument becomes
                // the color map, and a Runnable in the second argument runs after the new result
                // is shown.
                if (((BaseTool.ToolEvent) event.argObject).getType() != 0) {
                    break;
                }
                colorFilter.reset();
                colorFilter.setParameter("colorMap",
                        ((BaseTool.ToolEvent) event.argObject).getFirstArg());
                Object task = ((BaseTool.ToolEvent) event.argObject).getSecondArg();
                runWithProgress(task instanceof Runnable ? (Runnable) task : null);
                break;
            case 5:
                setZoom(event.argInt);
                break;
        }
    }

    @Override
    public boolean isAvailable() {
        // The panel is offered only while the base class reports that no action is ready.
        return !isActionReady();
    }

    @Override
    public String getPanelName() {
        return "Filter.Color.Curve";
    }

    @Override
    public int getPanelId() {
        return 4;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both helpers receive every result passed to this method.
        super.onActivityResult(requestCode, resultCode, data);
        exportHelper.handleFilePicked(requestCode, resultCode, data);
        importHelper.handleResult(requestCode, resultCode, data);
    }

    /**
     * setHistogramData is called from the background thread in runWithProgress, while onDraw runs
     * on the UI thread. The data swap and the drawing therefore both hold the view's monitor, so a
     * frame never mixes old and new arrays.
     */
    private static class HistogramView extends View {
        private long[][] histogramData;
        private float[][] normalizedCurves;
        private final Path path = new Path();
        private final Paint paint;
        /**
         * The order in which channels are painted; setSelectedChannel moves the selected channel
         * to the end.
         */
        private final int[] drawOrder = new int[] { 0, 1, 2, 3 };
        private int selectedChannel = 0;
        private final int inset;

        public HistogramView(Context context) {
            super(context);
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setDither(false);
            paint.setFilterBitmap(true);
            paint.setStyle(Paint.Style.FILL);
            inset = ResourceUtils.dpToPx(context, 3);
            PaddedDrawable bg = new PaddedDrawable(context);
            bg.setContent(new ColorDrawable(-16777216));
            bg.setTintList(ResourceUtils.getColorStateList(
                    context, ThemeColors.histogram_background_tint));
            setBackground(bg);
        }

        /**
         * Lists every other index in order, then appends the selected one. For example, channel 1
         * gives {0, 2, 3, 1}. A channel outside 0..3 fills all four slots in the loop, so nothing
         * is appended and the order stays {0, 1, 2, 3}.
         */
        public synchronized void setSelectedChannel(int channel) {
            selectedChannel = channel;
            int b = 0;
            for (int a = 0; a < drawOrder.length; a++) {
                if (a != selectedChannel) {
                    drawOrder[b++] = a;
                }
            }
            // the selected channel is drawn last, on top of the others
            if (b < drawOrder.length) {
                drawOrder[b] = selectedChannel;
            }
        }

        /**
         * Expects four channels of exactly 256 bins each, since the sorted copy is read from index
         * 255 downward.
         */
        public void setHistogramData(long[][] data) {
            if (data == null) {
                return;
            }
            // scale by the average of the 15 highest bins so single peaks don't flatten the graph
            long[] maxAvg = new long[4];
            for (int a = 0; a < maxAvg.length; a++) {
                long[] values;
                maxAvg[a] = 0;
                // Sorting a clone leaves the original bin order in data unchanged for drawing.
                values = data[a].clone();
                Arrays.sort(values);
                for (int b = 0; b < 15; b++) {
                    maxAvg[a] += values[256 - 1 - b];
                }
                maxAvg[a] /= 15;
            }
            // The scale comes from channels 0 to 2 only; channel 3 is scaled by the same value and
            // clipped at 1. The floor of 1 avoids division by zero on an empty image.
            long max = Math.max(maxAvg[0], Math.max(maxAvg[1], maxAvg[2]));
            max = Math.max(max, 1);
            float[][] normalized = new float[4][];
            for (int a = 0; a < normalized.length; a++) {
                normalized[a] = new float[256];
                for (int b = 0; b < 256; b++) {
                    // Stores how far down the bar starts: 0 is a full-height bar and 1 is no bar.
                    // For example, with max 1000 a bin of 250 gives 0.75, so the bar fills the
                    // bottom quarter, and counts above max are clipped to a full bar.
                    normalized[a][b] = 1.0f - Math.min(1, data[a][b] / (float) max);
                }
            }
            synchronized (this) {
                histogramData = data;
                normalizedCurves = normalized;
            }
            // postInvalidate is the redraw request that is valid from a background thread.
            postInvalidate();
        }

        @Override
        protected synchronized void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (histogramData == null) {
                return;
            }
            int left = getPaddingLeft() + inset;
            int top = getPaddingTop() + inset;
            // Despite its name, width holds the right edge; segment divides the span from left to
            // right into 256 bar widths.
            int width = getWidth() - getPaddingRight() - inset;
            int height = getHeight() - getPaddingBottom() - inset;
            height -= top;
            float segment = (width - left) / 256.0f;
            for (int a = 0; a < drawOrder.length; a++) {
                int channel = drawOrder[a];
                float[] curve = normalizedCurves[channel];
                // Channels 0 to 2 shift one base color right by 8 bits per index, so each gets its
                // own single color component; channel 3 uses a separate constant. The ORed high
                // bits set the alpha, with a different value for the selected channel so it stands
                // out.
                int color = channel >= 3 ? 16777215 : (16711680 >> (channel * 8));
                color |= (channel == selectedChannel ? -16777216 : -1879048192);
                paint.setColor(color);
                path.reset();
                float x = left;
                float y = top;
                for (int b = 0; b < curve.length; b++) {
                    // A value of exactly 1.0 means an empty bin, so no rectangle is added; the
                    // path still advances by one segment.
                    if (curve[b] != 1.0f) {
                        path.addRect(x, y + (curve[b]) * height, x + segment, y + height, Path.Direction.CW);
                    }
                    x += segment;
                }
                canvas.drawPath(path, paint);
            }
        }
    }
}
