/*
 * Runs the color curve/levels editing panel. A ColorLevelView overlay edits the curves, and a
 * ColorCurveFilterImpl draws them onto the photo. When the overlay sends a tool event of type 0
 * with a color map, the filter is reset, given that map, and applied again in the background by
 * runWithProgress, which then copies the filter's "histogram" parameter back into the overlay.
 * Curves can be written to and read from .alv files through FileSaveHelper (request code 6020) and
 * ImagePicker2 (request code 6030). onSaveState stores the curves and channel under panel-name
 * keys. Event type 1 reads them back from an ActivityResult bundle before passing on any pending
 * file result.
 */
package app.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;

import app.core.ActivityResult;
import app.core.CoreActivity;
import app.database.SettingsDatabase;
import app.compat2.UriStreams;
import filter.ColorCurveFilterImpl;
import filter.ImageFilter;
import lib.exception.LException;
import lib.widget.BaseDialog;
import lib.widget.DropdownPopup;
import lib.widget.ErrorReports;
import lib.widget.SnackbarHelper;
import lib.widget.SplitGridView;
import lib.widget.ViewUtils;
import logging.Logger;
import app.curve.BaseTool;
import app.curve.ColorLevelView;
import app.curve.EditEvent;
import app.filename.PresetListDialog;
import app.resources3.DrawableIds;
import app.stringkeys.ResourceUtils;
import app.storage.StorageUtils;
import app.fs.StreamUtils;

public class ColorCurveTab extends EditorPanel {
    /**
     * One button per entry of channelOrder, at the same index, so button i selects
     * channelOrder[i].
     */
    private Button[] channelButtons;
    private SplitGridView buttonGroup;
    private ImageFilter colorCurveFilter;
    private ColorLevelView curveController;
    private ImageButton levelValuesButton;
    private ImageButton levelsMenuButton;
    private FileSaveHelper levelsExporter;
    private ImagePicker2 levelsImporter;
    // Channel shown by each button; 3 is the combined RGB channel
    private final int[] channelOrder = {3, 0, 1, 2};
    /**
     * Labels for the buttons, indexed in step with channelOrder, so both arrays must keep the same
     * length and order; for example index 0 shows "RGB" and selects channel 3.
     */
    private final String[] channelNames = {"RGB", "R", "G", "B"};

    public ColorCurveTab(EditorLayout panel) {
        super(panel);
        setupControls(getContext());
    }

    /**
     * Applies the filter to the photo on a background task and pushes the resulting histogram into
     * the overlay. The optional action runs only once the progress dialog is dismissed. A null
     * action is allowed, and exceptions from it are logged rather than thrown.
     */
    private void runWithProgress(final Runnable action) {
        BaseDialog dialog = new BaseDialog(getContext());
        dialog.setDismissCallback(new BaseDialog.DismissCallback() {
            @Override
            public void onDismiss(BaseDialog dialog2) {
                if (action != null) {
                    try {
                        action.run();
                    } catch (Exception e) {
                        Logger.error(e);
                    }
                }
            }
        });
        dialog.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    ColorCurveTab.this.getPhotoView().applyFilter(ColorCurveTab.this.colorCurveFilter);
                    // The histogram is read only after applyFilter has returned, so the overlay
                    // gets the value left by this run.
                    ColorCurveTab.this.curveController.setHistogram((long[][]) ColorCurveTab.this.colorCurveFilter.getParameter("histogram"));
                } catch (LException e) {
                    ErrorReports.showError(ColorCurveTab.this.getContext(), 45, e, true);
                }
            }
        });
    }

    /**
     * Builds a single-line text button with its horizontal padding set to zero while its top and
     * bottom padding are kept.
     */
    private Button createChannelButton(Context context, String name) {
        Button button = ViewUtils.createPlainButton(context);
        button.setText((CharSequence) name);
        button.setSingleLine(true);
        int paddingTop = button.getPaddingTop();
        int paddingBottom = button.getPaddingBottom();
        button.setPadding(0, paddingTop, 0, paddingBottom);
        return button;
    }

    private ImageButton createIconButton(Context context, int drawableResId, ColorStateList tint) {
        ImageButton button = ViewUtils.createImageButton(context);
        button.setImageDrawable(ResourceUtils.getTintedDrawable(context, drawableResId, tint));
        int paddingTop = button.getPaddingTop();
        int paddingBottom = button.getPaddingBottom();
        button.setPadding(0, paddingTop, 0, paddingBottom);
        return button;
    }

    /**
     * Builds all controls, the filter and the file helpers, then subscribes to photo view events.
     * curveController must exist before any listener or dialog refers to it.
     */
    private void setupControls(final Context context) {
        // The panel's action button saves the edited image through the inherited saveToFile with
        // no target.
        setActionInfo(DrawableIds.ic_action, ResourceUtils.getString(context, 54), new Runnable() {
            @Override
            public void run() {
                ColorCurveTab.this.saveToFile(null);
            }
        });
        this.curveController = new ColorLevelView(getPhotoView());
        String[] labels = {ResourceUtils.getString(context, 486), ResourceUtils.getString(context, 487), ResourceUtils.getString(context, 488), ResourceUtils.getString(context, 489), ResourceUtils.getString(context, 490)};
        this.curveController.setLabels(labels);
        this.colorCurveFilter = new ColorCurveFilterImpl(context, "LColorCurveFilter", "Color Curve");
        ColorStateList iconTint = ResourceUtils.getIconTint(context);
        ArrayList<View> controlViews = new ArrayList<>();
        this.channelButtons = new Button[this.channelOrder.length];
        for (int i = 0; i < this.channelOrder.length; i++) {
            Button button = createChannelButton(context, this.channelNames[i]);
            // A final copy of the loop index, so each click listener keeps its own button
            // position.
            final int index = i;
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Maps the button position to its channel, then refreshes every button's
                    // selected state so only the matching one is highlighted.
                    ColorCurveTab.this.curveController.setChannel(ColorCurveTab.this.channelOrder[index]);
                    ColorCurveTab.this.updateChannelSelection();
                }
            });
            this.channelButtons[i] = button;
            controlViews.add(button);
        }
        this.levelValuesButton = createIconButton(context, DrawableIds.ic_presets, iconTint);
        this.levelValuesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PresetListDialog dialog = new PresetListDialog(context, "Filter.Color.Level.Values");
                // The current curves are passed to the preset picker as the entry it can offer to
                // store. A picked preset is applied with no follow-up action.
                SettingsDatabase.PresetEntry currentPreset = ColorCurveTab.this.curveController.exportCurves();
                dialog.showPresetPicker(new PresetListDialog.OnPresetPickedListener() {
                    @Override
                    public void onPicked(SettingsDatabase.PresetEntry entry) {
                        ColorCurveTab.this.curveController.applyCurves(entry, null);
                    }
                }, currentPreset);
            }
        });
        controlViews.add(this.levelValuesButton);
        this.levelsMenuButton = createIconButton(context, DrawableIds.ic_menu, iconTint);
        this.levelsMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ColorCurveTab.this.showLevelsMenu();
            }
        });
        controlViews.add(this.levelsMenuButton);
        this.buttonGroup = new SplitGridView(context, controlViews, 1, 2);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the button row spans the panel width and
        // wraps its height.
        getBottomPanel().addView(this.buttonGroup, new LinearLayout.LayoutParams(-1, -2));
        String panelName = getPanelName();
        // Keys are derived from the panel name, for example
        // "Filter.Color.Level.ExportFile.LevelsDir", so they stay distinct from other panels'
        // settings.
        String baseKey = panelName + ".ExportFile";
        // The exporter proposes "levels.alv" as the file name. Once the user chooses a target, the
        // curves are written there by saveLevelsToFile.
        this.levelsExporter = new FileSaveHelper(context, 6020, null, baseKey + ".LevelsDir", StorageUtils.getPublicStorageDir(null), baseKey + ".Filename", "levels.alv", baseKey + ".LevelsUri", "application/octet-stream", ".alv", new FileSaveHelper.FileChooseListener() {
            @Override
            public void onFileChosen(Uri uri, String path) {
                ColorCurveTab.this.saveLevelsToFile(context, uri);
            }
        });
        // This is the same key that showLevelsMenu reads as the starting folder for the next
        // import.
        String importDirKey = getPanelName() + ".ImportFile.LevelsDir";
        this.levelsImporter = new ImagePicker2(CoreActivity.requireCoreActivity(getContext()), 6030, "application/*", getPanelName() + ".LevelsUri", new ImagePicker2.UriCallback() {
            @Override
            public void onUriPicked(Uri uri) {
                // Only file: URIs carry a real path. For those the parent folder is remembered (or
                // "/" when the file has no parent), while other schemes leave the stored folder
                // unchanged.
                if ("file".equals(uri.getScheme())) {
                    String path = uri.getPath();
                    File levelsFile = new File(path);
                    levelsFile.getName();
                    File parent = levelsFile.getParentFile();
                    SettingsDatabase.getInstance().putString(importDirKey, parent != null ? parent.getAbsolutePath() : "/");
                } else {
                    StorageUtils.getDisplayName(context, uri);
                }
                // Any failure to read or parse the chosen file is reported to the user instead of
                // being propagated.
                try {
                    ColorCurveTab.this.curveController.loadCurves(ColorCurveTab.this.getContext(), uri);
                } catch (LException e) {
                    ErrorReports.showError(ColorCurveTab.this.getContext(), 45, e, true);
                }
            }
        });
        // The five event types registered here are exactly the ones onEvent handles, all under
        // this panel's name and id 4.
        getPhotoView().addEventListener(getPanelName(), getPanelId(), 1, this);
        getPhotoView().addEventListener(getPanelName(), getPanelId(), 2, this);
        getPhotoView().addEventListener(getPanelName(), getPanelId(), 5, this);
        getPhotoView().addEventListener(getPanelName(), getPanelId(), 7, this);
        getPhotoView().addEventListener(getPanelName(), getPanelId(), 11, this);
    }

    /**
     * Writes the serialized curves to the chosen URI on a background task, then reports the
     * outcome once the dialog is dismissed. The bytes are taken on the calling thread before the
     * task starts. The one-element array lets the background Runnable hand its error to the
     * dismiss callback, since both are anonymous classes that can only capture final locals.
     */
    private void saveLevelsToFile(final Context context, final Uri uri) {
        final byte[] data = this.curveController.toBytes();
        final LException[] error = {null};
        BaseDialog dialog = new BaseDialog(context);
        dialog.setDismissCallback(new BaseDialog.DismissCallback() {
            @Override
            public void onDismiss(BaseDialog dialog2) {
                if (error[0] == null) {
                    SnackbarHelper.showText(context, ResourceUtils.getString(context, 401), -1);
                } else {
                    ErrorReports.showError(context, 45, error[0], false);
                }
            }
        });
        dialog.runInBackground(new Runnable() {
            @Override
            public void run() {
                OutputStream os = null;
                try {
                    os = UriStreams.openOutputStream2(context, uri);
                    os.write(data);
                    os.close();
                    // Already closed, nothing left to release
                    os = null;
                } catch (Exception | OutOfMemoryError e) {
                    // OutOfMemoryError is caught as well, so even a failed allocation ends as an
                    // error report instead of a crash.
                    error[0] = LException.wrap(e);
                } finally {
                    if (os != null) {
                        StreamUtils.closeQuietly(os);
                    }
                }
                // The media scan runs only after a successful write, using the file path resolved
                // from the URI.
                if (error[0] == null) {
                    StorageUtils.scanFile(context, StorageUtils.getPathFromUri(context, uri), null);
                }
            }
        });
    }

    /**
     * Offers four actions: reset all curves, reset the current channel, import a .alv file, and
     * export to a .alv file. The click position is matched against the item order used when the
     * items were built.
     */
    private void showLevelsMenu() {
        Context context = getContext();
        DropdownPopup popup = new DropdownPopup(context);
        popup.buildItems(new DropdownPopup.PopupItem[]{new DropdownPopup.PopupItem(0, ResourceUtils.getString(context, 491)), new DropdownPopup.PopupItem(1, ResourceUtils.getString(context, 492)), new DropdownPopup.PopupItem(2, ResourceUtils.getString(context, 496)), new DropdownPopup.PopupItem(3, ResourceUtils.getString(context, 497))}, 1, -1, new DropdownPopup.OnItemClickListener() {
            @Override
            public void onItemClick(DropdownPopup popup2, int position) {
                if (position == 0) {
                    ColorCurveTab.this.curveController.resetCurves();
                    return;
                }
                if (position == 1) {
                    ColorCurveTab.this.curveController.resetChannel(ColorCurveTab.this.curveController.getChannel());
                } else if (position == 2) {
                    String importDirKey = ColorCurveTab.this.getPanelName() + ".ImportFile.LevelsDir";
                    // The import starts in the last folder used for an import, or in public
                    // storage when none has been stored yet.
                    String startDir = SettingsDatabase.getInstance().getString(importDirKey, StorageUtils.getPublicStorageDir(null));
                    // The pattern limits the picker to names ending in ".alv".
                    ColorCurveTab.this.levelsImporter.pickFile(startDir, "\\.alv$");
                } else if (position == 3) {
                    ColorCurveTab.this.levelsExporter.showSaveDialog(null);
                }
            }
        });
        // Where the popup appears depends on the mode. In preview mode it opens above the menu
        // button. In the default position mode it opens beside the button, shifted right by the
        // button's width and up by three button heights. Otherwise it is anchored to the preset
        // button.
        if (isPreviewMode()) {
            popup.showAbove(this.levelsMenuButton);
        } else if (getPanelPositionManager().isDefaultMode()) {
            popup.showDropDownAt(this.levelsMenuButton, this.levelsMenuButton.getWidth(), (-this.levelsMenuButton.getHeight()) * 3);
        } else {
            popup.showAsDropDown(this.levelValuesButton, 2, 36, 0, (-this.levelsMenuButton.getHeight()) * 3, true);
        }
    }

    /**
     * Marks as selected only the button whose channel equals the overlay's current channel; for
     * example, channel 0 highlights the "R" button at index 1.
     */
    private void updateChannelSelection() {
        int selectedChannel = this.curveController.getChannel();
        for (int i = 0; i < this.channelButtons.length; i++) {
            this.channelButtons[i].setSelected(this.channelOrder[i] == selectedChannel);
        }
    }

    @Override
    public void onSaveState(Bundle bundle) {
        super.onSaveState(bundle);
        // State is written only while this panel is current, under "Filter.Color.Level.Data" and
        // "Filter.Color.Level.Channel", the keys that event type 1 reads back.
        if (isCurrentPanel()) {
            bundle.putString(getPanelName() + ".Data", this.curveController.exportCurves().serializeData());
            bundle.putInt(getPanelName() + ".Channel", this.curveController.getChannel());
        }
    }

    @Override
    public void onFullScreenChanged(boolean isFullScreen) {
        super.onFullScreenChanged(isFullScreen);
        // Lets the button grid rearrange itself when full-screen mode is toggled.
        this.buttonGroup.arrangeViews(isFullScreen);
    }

    @Override
    public void onEvent(EditEvent event) {
        super.onEvent(event);
        Runnable action = null;
        // Event type 1 sets up the overlay and filter, type 2 detaches them, type 5 sets the zoom,
        // type 7 refreshes the right button, and type 11 carries tool events from the overlay.
        switch (event.type) {
            case 1:
                setActionViewFlags(true, true);
                setTitle(ResourceUtils.getString(getContext(), 485), getPhotoView().getImageInfo().getName());
                getPhotoView().setOverlayController(this.curveController);
                updateChannelSelection();
                // The right button starts disabled; event type 7 later enables it only once the
                // filter reports an effect.
                setRightButtonEnabled2(false);
                // The filter is prepared and sized to the current bitmap before the first
                // runWithProgress applies it, and is asked to build an initial histogram.
                this.colorCurveFilter.prepare();
                this.colorCurveFilter.setSize(getPhotoView().getBitmapWidth(), getPhotoView().getBitmapHeight());
                this.colorCurveFilter.setParameter("initHistogram", Boolean.TRUE);
                if (event.argObject instanceof ActivityResult) {
                    final ActivityResult result = (ActivityResult) event.argObject;
                    // The request group picks which helper receives the stored result: 6020 goes
                    // to the exporter and 6030 to the importer.
                    if (result.isSameRequestGroup(6020)) {
                        action = new Runnable() {
                            @Override
                            public void run() {
                                ColorCurveTab.this.levelsExporter.handleFilePicked(result.requestCode, result.resultCode, result.data);
                            }
                        };
                    } else if (result.isSameRequestGroup(6030)) {
                        action = new Runnable() {
                            @Override
                            public void run() {
                                ColorCurveTab.this.levelsImporter.handleResult(result.requestCode, result.resultCode, result.data);
                            }
                        };
                    }
                    // Keeps the result handler chosen above, since action is reassigned to the
                    // restoring Runnable just below.
                    final Runnable next = action;
                    // Restores the saved curves and channel, then runs the pending result handler
                    action = new Runnable() {
                        @Override
                        public void run() {
                            SettingsDatabase.PresetEntry entry = new SettingsDatabase.PresetEntry();
                            entry.parseData(result.bundle.getString(ColorCurveTab.this.getPanelName() + ".Data", null));
                            // The pending result handler is handed to applyCurves rather than run
                            // here.
                            ColorCurveTab.this.curveController.applyCurves(entry, next);
                            // A missing channel key falls back to 3, the combined RGB channel.
                            // Calling the button's click listener both sets the channel and
                            // updates the highlight.
                            int channel = result.bundle.getInt(ColorCurveTab.this.getPanelName() + ".Channel", 3);
                            for (int i = 0; i < ColorCurveTab.this.channelOrder.length; i++) {
                                if (ColorCurveTab.this.channelOrder[i] == channel) {
                                    ColorCurveTab.this.channelButtons[i].callOnClick();
                                    break;
                                }
                            }
                        }
                    };
                }
                // When the event carries no ActivityResult, action is still null, and
                // runWithProgress only applies the filter.
                runWithProgress(action);
                break;
            case 2:
                // Detaching the overlay and resetting the level tool (its curves, channel,
                // histogram and the points' gesture-exclusion rects) keeps this show's edits from
                // leaking into the next show.
                getPhotoView().setOverlayController(null);
                this.curveController.clearHistory();
                break;
            case 5:
                setZoom(event.argInt);
                break;
            case 7:
                setRightButtonEnabled2(this.colorCurveFilter.hasEffect());
                break;
            case 11:
                BaseTool.ToolEvent toolEvent = (BaseTool.ToolEvent) event.argObject;
                // Only tool events of type 0 rebuild the filter. The second argument is used as
                // the completion action only when it is a Runnable, otherwise no action runs
                // afterwards.
                if (toolEvent.getType() == 0) {
                    this.colorCurveFilter.reset();
                    this.colorCurveFilter.setParameter("colorMap", toolEvent.getFirstArg());
                    Object second = toolEvent.getSecondArg();
                    if (!(second instanceof Runnable)) {
                        second = null;
                    }
                    runWithProgress((Runnable) second);
                    break;
                }
                break;
        }
    }

    @Override
    public boolean isAvailable() {
        // The panel is offered only while the inherited action is not ready.
        return !isActionReady();
    }

    @Override
    public String getPanelName() {
        return "Filter.Color.Level";
    }

    @Override
    public int getPanelId() {
        return 4;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        this.levelsExporter.handleFilePicked(requestCode, resultCode, data);
        this.levelsImporter.handleResult(requestCode, resultCode, data);
    }
}
