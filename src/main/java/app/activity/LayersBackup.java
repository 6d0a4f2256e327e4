/*
 * Drives saving and loading of layer files, restoring from the autosave or a stored backup, and
 * the dialogs around these steps for one layer store. The constructor wires two launchers: a save
 * helper whose chosen URI runs layerStore.saveLayers on a delayed BaseDialog task, and a picker
 * whose URI runs loadLayers in the background; onActivityResult must be forwarded so both get
 * their results. Most long operations share one pattern: a worker runnable fills a one-element
 * array or list, and the BaseDialog dismiss callback reads it to show a message, an error or the
 * next dialog. checkAutoSave reads the autosave time and whether backups exist, then
 * backupIfNeeded asks the user, restores silently or just runs the next action. The backup list,
 * the limit chooser and the restore confirmation chain into one another, while the two option
 * flags set through setOptions or setOptionsBits shape the next save.
 */
package app.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.compat2.UriStreams;
import app.core.CoreActivity;
import app.curve.ColorMode;
import app.database.SettingsDatabase;
import app.resources3.ColorIds;
import app.resources3.DimenIds;
import app.resources3.DrawableIds;
import app.shape.EmbedCache;
import app.storage.StorageUtils;
import app.storage2.TemplateFormatter;
import app.stringkeys.ResourceUtils;

import java.io.File;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.ArrayList;

import lib.exception.LException;
import lib.widget.AlertDialogController;
import lib.widget.BaseDialog;
import lib.widget.DraggableAdapter;
import lib.widget.ErrorReports;
import lib.widget.TruncatedTextLayout;
import lib.widget.ViewUtils;
import logging.Logger;

public class LayersBackup {

    /**
     * Fallback directory for the save and open launchers, computed once when the class loads; used
     * whenever no LayersPath setting has been stored yet.
     */
    private static final String defaultLayersPath = StorageUtils.getPublicStorageDir(null);
    private final Context context;
    /**
     * Prefix for every settings key used here (LayersPath, LayersFilename, LayersUri, Backup.Max),
     * so instances built with different prefixes keep separate locations and limits.
     */
    private final String keyPrefix;
    private final ColorMode layerStore;
    private final LayerView host;
    private final FileSaveHelper saveLauncher;
    private final ImagePicker2 openLauncher;
    /**
     * Read by the save worker: optionOne becomes the 1 or 0 int argument of saveLayers and
     * optionTwo the boolean one; they map to bits 0x1 and 0x2 in getOptions and setOptionsBits.
     */
    private boolean optionOne, optionTwo;

    public LayersBackup(Context context, String keyPrefix, ColorMode layerStore, LayerView host) {
        this.context = context;
        this.keyPrefix = keyPrefix;
        this.layerStore = layerStore;
        this.host = host;
        // Save helper with request code 6040 that stores the last directory, filename (default
        // "layers.ppl") and URI under prefixed keys; onFileChosen fires once the user has picked a
        // target.
        this.saveLauncher = new FileSaveHelper(context, 6040, null, keyPrefix+".LayersPath", defaultLayersPath, keyPrefix+".LayersFilename", "layers.ppl", keyPrefix+".LayersUri", "application/octet-stream", ".ppl", new FileSaveHelper.FileChooseListener() {
            @Override
            public void onFileChosen(final Uri uri, final String filename) {
                // One-element array lets the worker hand its text to the dismiss callback; it
                // stays null when the save fails, so showResult then shows nothing and only the
                // error report is seen.
                final String[] message = new String[1];
                final BaseDialog dialog = new BaseDialog(context);
                dialog.setDismissCallback(new BaseDialog.DismissCallback() {
                    @Override
                    public void onDismiss(BaseDialog dialog) {
                        showResult(message[0]);
                    }
                });
                // The save runs through the dialog with a 500 ms delay, and the dismiss callback
                // reads message[0] afterwards.
                dialog.runWithDelay(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // optionOne is read when the worker starts, so a later change to the
                            // flag does not affect a save already scheduled.
                            boolean blend = optionOne;
                            OutputStream stream;
                            // Failures opening the stream, including OutOfMemoryError, are wrapped
                            // into LException so the single outer catch reports them like save
                            // errors.
                            try {
                                stream = UriStreams.openOutputStream2(context, uri);
                            } catch (Exception | OutOfMemoryError e) {
                                throw LException.wrap(e);
                            }
                            final ArrayList<String> errorList = new ArrayList<>();
                            // saveLayers appends one entry per problem slot to errorList and
                            // returns the count n shown in the success message.
                            int n = layerStore.saveLayers(context, optionTwo, stream, blend ? 1 : 0, errorList);
                            TemplateFormatter tf = new TemplateFormatter(ResourceUtils.getString(context, 671));
                            tf.set("filename", StorageUtils.getDisplayName(context, uri));
                            tf.set("n", ""+n);
                            message[0] = tf.format();
                            // count the errors and report the first one
                            int total = errorList.size();
                            String firstError = null;
                            int n_errors = 0;
                            // A null entry counts as no error; for example [null, "a", null, "b"]
                            // gives total 4, n_errors 2 and firstError "a".
                            for(String s : errorList) {
                                if (s != null) {
                                    if (n_errors == 0) {
                                        firstError = s;
                                    }
                                    ++n_errors;
                                }
                            }
                            // The second paragraph is added only when at least one non-null error
                            // exists, after the success text already built above.
                            if (n_errors > 0) {
                                tf = new TemplateFormatter(ResourceUtils.getString(context, 673));
                                tf.set("n", ""+n_errors);
                                tf.set("total", ""+total);
                                tf.set("error", firstError);
                                message[0] += "\n\n"+ tf.format();
                            }
                        } catch (LException e) {
                            Logger.error(e);
                            TemplateFormatter tf = new TemplateFormatter(ResourceUtils.getString(context, 672));
                            tf.set("filename", StorageUtils.getDisplayName(context, uri));
                            ErrorReports.showError(context, tf.format(), e, false);
                            return;
                        }
                        // Reached only after a successful save; the path derived from the URI is
                        // passed to StorageUtils.scanFile.
                        StorageUtils.scanFile(context, StorageUtils.getPathFromUri(context, uri), null);
                    }
                }, 500L);
            }
        });
        this.openLauncher = new ImagePicker2(CoreActivity.requireCoreActivity(context), 6050, "application/*", keyPrefix+".LayersUri", new ImagePicker2.UriCallback() {
            @Override
            public void onUriPicked(final Uri uri) {
                String name;
                // For file: URIs the name comes from the path and the parent directory becomes the
                // new LayersPath, or "/" when there is none; other schemes use the display name
                // and leave the path setting as it was.
                if ("file".equals(uri.getScheme())) {
                    File file = new File(uri.getPath());
                    name = file.getName();
                    File directory = file.getParentFile();
                    SettingsDatabase prefs = SettingsDatabase.getInstance();
                    prefs.putString(keyPrefix+".LayersPath", directory != null ? directory.getAbsolutePath() : "/");
                } else {
                    name = StorageUtils.getDisplayName(context, uri);
                }
                // Final copy so the anonymous runnables below can capture the chosen name.
                final String fileName = name;
                final String[] message = new String[1];
                final BaseDialog dialog = new BaseDialog(context);
                dialog.setDismissCallback(new BaseDialog.DismissCallback() {
                    @Override
                    public void onDismiss(BaseDialog dialog) {
                        // Layers are refreshed on every dismiss, success or failure, while
                        // onLayersLoaded runs only when a message was built, which happens only
                        // after loadLayers returned.
                        layerStore.refreshLayers();
                        showResult(message[0]);
                        if (message[0] != null) {
                            host.onLayersLoaded();
                        }
                    }
                });
                // Loading runs through runInBackground, unlike the save path, which uses
                // runWithDelay.
                dialog.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            int n = layerStore.loadLayers(context, uri);
                            TemplateFormatter tf = new TemplateFormatter(ResourceUtils.getString(context, 675));
                            tf.set("filename", fileName);
                            tf.set("n", ""+n);
                            message[0] = tf.format();
                        } catch (LException e) {
                            Logger.error(e);
                            TemplateFormatter tf = new TemplateFormatter(ResourceUtils.getString(context, 676));
                            tf.set("filename", fileName);
                            ErrorReports.showError(context, tf.format(), e, false);
                        }
                    }
                });
            }
        });
    }

    /**
     * A null message means nothing to report, typically because the failure was already shown;
     * otherwise a one-button alert whose button only dismisses it.
     */
    private void showResult(String message) {
        if (message != null) {
            AlertDialogController dialog = new AlertDialogController(context);
            dialog.setMessage(message);
            dialog.setButtonText(0, ResourceUtils.getString(context, 49));
            dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
                @Override
                public void onClick2(AlertDialogController controller, int resultId) {
                    controller.dismiss();
                }
            });
            dialog.show();
        }
    }

    /**
     * lastModified of zero or less means no autosave exists: with forceOnNothing the next action
     * runs at once, otherwise nothing happens; exceptions from nextAction are logged, not
     * rethrown.
     */
    private void backupIfNeeded(long lastModified, boolean forceOnNothing, final Runnable nextAction) {
        if (lastModified <= 0) {
            // no backup
            if (forceOnNothing && nextAction != null) {
                try {
                    nextAction.run();
                } catch (Exception e) {
                    Logger.error(e);
                }
            }
            return;
        }
        // The user is asked only when the store is not in silent-restore mode and the call is not
        // forced; otherwise the autosave is restored with no prompt and a null name.
        if (!layerStore.isSilentRestore() && !forceOnNothing) {
            DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, ResourceUtils.getLocale(context));
            String dateText = dateFormat.format(lastModified);
            // The label is string 682 plus the formatted autosave time in brackets; a non-null
            // name also makes performBackup show its result dialog.
            final String name = "["+ResourceUtils.getString(context, 682)+" "+dateText+"]";
            AlertDialogController dialog = new AlertDialogController(context);
            // Not cancelable, so the user must pick restore (button 0) or discard (button 1).
            dialog.setCancelable(false);
            TemplateFormatter tf = new TemplateFormatter(ResourceUtils.getString(context, 683));
            tf.set("name", name);
            dialog.setMessage(tf.format());
            dialog.setButtonText(1, ResourceUtils.getString(context, 75));
            dialog.setButtonText(0, ResourceUtils.getString(context, 684));
            dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
                @Override
                public void onClick2(AlertDialogController controller, int resultId) {
                    controller.dismiss();
                    // Button 0 restores without force and without nextAction, so in this branch
                    // nextAction is not run; any other result discards the autosave.
                    if (resultId == 0) {
                        performBackup(name, false, null);
                    } else {
                        layerStore.discardAutoSave();
                    }
                }
            });
            dialog.show();
        } else {
            performBackup(null, forceOnNothing, nextAction);
        }
    }

    /**
     * Restores the autosave through restoreAutoSave; a null name marks the silent path, which uses
     * a 100 ms delay instead of 0 and shows no success dialog.
     */
    private void performBackup(final String name, final boolean forceOnNothing, final Runnable nextAction) {
        final String[] message = new String[1];
        final BaseDialog dialog = new BaseDialog(context);
        dialog.setDismissCallback(new BaseDialog.DismissCallback() {
            @Override
            public void onDismiss(BaseDialog dialog) {
                // Only the prompted path shows its result; then layers are refreshed and
                // nextAction runs, in that order, whether the restore succeeded or not.
                if (name != null) {
                    showResult(message[0]);
                }
                layerStore.refreshLayers();
                if (nextAction != null) {
                    try {
                        nextAction.run();
                    } catch (Exception e) {
                        Logger.error(e);
                    }
                }
            }
        });
        // Errors are reported here by ErrorReports even on the silent path, since that report does
        // not depend on the dismiss callback.
        dialog.runWithDelay(new Runnable() {
            @Override
            public void run() {
                try {
                    int n = layerStore.restoreAutoSave(context, forceOnNothing);
                    TemplateFormatter tf = new TemplateFormatter(ResourceUtils.getString(context, 675));
                    // name is null on the silent path and is passed to the formatter as is.
                    tf.set("filename", name);
                    tf.set("n", ""+n);
                    message[0] = tf.format();
                } catch (LException e) {
                    Logger.error(e);
                    TemplateFormatter tf = new TemplateFormatter(ResourceUtils.getString(context, 676));
                    tf.set("filename", name);
                    ErrorReports.showError(context, tf.format(), e, false);
                }
            }
        }, name == null ? 100L : 0L);
    }

    /**
     * Restores the backup at the given store index through restoreBackup, with an empty filename
     * in both messages; reached from confirmDelete once the user confirms.
     */
    private void trimBackups(final int index) {
        final String[] message = new String[1];
        final BaseDialog dialog = new BaseDialog(context);
        dialog.setDismissCallback(new BaseDialog.DismissCallback() {
            @Override
            public void onDismiss(BaseDialog dialog) {
                showResult(message[0]);
                layerStore.refreshLayers();
            }
        });
        dialog.runWithDelay(new Runnable() {
            @Override
            public void run() {
                try {
                    int n = layerStore.restoreBackup(context, index);
                    TemplateFormatter tf = new TemplateFormatter(ResourceUtils.getString(context, 675));
                    tf.set("filename", "");
                    tf.set("n", ""+n);
                    message[0] = tf.format();
                } catch (LException e) {
                    Logger.error(e);
                    TemplateFormatter tf = new TemplateFormatter(ResourceUtils.getString(context, 676));
                    tf.set("filename", "");
                    ErrorReports.showError(context, tf.format(), e, false);
                }
            }
        }, 0L);
    }

    /**
     * limitBackups runs in the background and returns the backups that remain; the new limit is
     * saved and the adapter refilled only on success, so a failure leaves the stored limit
     * unchanged.
     */
    private void applyMaxBackups(final int max, final BackupListAdapter adapter) {
        final ArrayList<EmbedCache.LayerInfo> list = new ArrayList<>();
        // Carries an exception from the worker to the dismiss callback, which picks error or
        // success from it.
        final LException[] errors = new LException[1];
        final BaseDialog dialog = new BaseDialog(context);
        dialog.setDismissCallback(new BaseDialog.DismissCallback() {
            @Override
            public void onDismiss(BaseDialog dialog) {
                if (errors[0] != null) {
                    ErrorReports.showError(context, 45, errors[0], true);
                } else {
                    SettingsDatabase prefs = SettingsDatabase.getInstance();
                    prefs.putInt(keyPrefix + ".Backup.Max", max);
                    adapter.setItems(list);
                }
            }
        });
        dialog.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    list.addAll(layerStore.getObjectManager().limitBackups(context, max));
                } catch (LException e) {
                    errors[0] = e;
                    Logger.error(e);
                }
            }
        });
    }

    /**
     * Builds the backup list dialog: a list of rows plus a settings button that opens the limit
     * chooser and a toggle for delete mode; the outer button is hidden once the last backup is
     * deleted.
     */
    private void showBackupList(ArrayList<EmbedCache.LayerInfo> items, final ImageButton button) {
        AlertDialogController dialog = new AlertDialogController(context);
        dialog.setTitle2(ResourceUtils.getString(context, 60));
        RecyclerView recyclerView = ViewUtils.createHorizontalRecyclerView(context);
        // The LinearLayoutManager created here lays the rows out vertically.
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // Called from the adapter's removeItem worker, so deleteBackup runs off the UI thread and
        // the visibility change is posted to the button; errors are only logged and the row is
        // still removed from the list.
        final BackupListAdapter adapter = new BackupListAdapter(context, items, new BackupListAdapter.OnItemAction() {
            @Override
            public void onAction(EmbedCache.LayerInfo layerInfo) {
                try {
                    layerStore.getObjectManager().deleteBackup(context, layerInfo.getIndex());
                    if (!layerStore.getObjectManager().hasBackups(context)) {
                        button.post(new Runnable() {
                            @Override
                            public void run() {
                                button.setVisibility(View.GONE);
                            }
                        });
                    }
                } catch (LException e) {
                    Logger.error(e);
                }
            }
        });
        // The value passed to onSelect is the backup's store index from getIndex, not the adapter
        // position, and confirmDelete hands it on to restoreBackup.
        adapter.setOnSelectListener(new BackupListAdapter.OnPositionSelected() {
            @Override
            public void onSelect(int position) {
                dialog.dismiss();
                confirmDelete(position);
            }
        });
        recyclerView.setAdapter(adapter);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        // A zero-width spacer with weight 1 takes the free space and pushes both buttons to the
        // right end.
        Space sp = new Space(context);
        LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(0, 1, 1);
        layout.addView(sp, lparam);
        final int bsize = ResourceUtils.dpToPx(context, 48);
        AppCompatImageButton button2 = ViewUtils.createImageButton(context);
        button2.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.settingsIcon));
        button2.setMinimumWidth(bsize);
        layout.addView(button2);
        final ImageButton button1 = ViewUtils.createImageButton(context);
        button1.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.deleteModeIcon));
        ViewUtils.setTooltip(button1, ResourceUtils.getString(context, 74));
        button1.setMinimumWidth(bsize);
        layout.addView(button1);
        // Delete mode is switched off before the limit chooser opens, so the list is back in
        // select mode when the adapter is refilled.
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                button1.setSelected(false);
                adapter.setDeleteMode(false);
                showMaxDialog(adapter);
            }
        });
        // The button's selected state mirrors the adapter's delete mode, flipping both together.
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean selected = !button1.isSelected();
                button1.setSelected(selected);
                adapter.setDeleteMode(selected);
            }
        });
        dialog.setButtonText(1, ResourceUtils.getString(context, 52));
        dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController controller, int resultId) {
                controller.dismiss();
            }
        });
        dialog.setCustomView(recyclerView);
        dialog.addExtraView(layout, true);
        dialog.setSize(420, 0);
        dialog.show();
    }

    /**
     * Offers limits 1 to 10 with the current page size preselected at index max - 1; if the size
     * falls outside that range nothing is checked (-1).
     */
    private void showMaxDialog(final BackupListAdapter adapter) {
        final AlertDialogController dialog = new AlertDialogController(context);
        dialog.setTitle2(ResourceUtils.getString(context, 678));
        dialog.setButtonText(1, ResourceUtils.getString(context, 52));
        dialog.setButtonText(0, ResourceUtils.getString(context, 54));
        int max = layerStore.getObjectManager().getPageSize();
        ArrayList<AlertDialogController.ListItem> items = new ArrayList<>();
        int checked = -1;
        // Only entry 3 carries the extra hint text from string 57.
        for(int n = 1; n <= 10; ++n) {
            if (n == 3) {
                String hint = ResourceUtils.getString(context, 57);
                items.add(new AlertDialogController.ListItem(""+n, hint));
            } else {
                items.add(new AlertDialogController.ListItem(""+n));
            }
            if (n == max) {
                checked = n - 1;
            }
        }
        dialog.setSingleChoiceItems(items, checked);
        final TruncatedTextLayout hint = new TruncatedTextLayout(context);
        hint.setText(ResourceUtils.getString(context, 679));
        // The hint view is marked selected whenever the shown choice is above 3, first for the
        // current limit and then for each tap.
        hint.setSelected(max > 3);
        final int[] chosen = new int[] {max};
        // Example: with max 5, tapping position 1 sets chosen to 2 and clears the hint; OK then
        // calls applyMaxBackups(2, adapter), while picking 5 again does nothing.
        dialog.setItemListener(new AlertDialogController.OnItemClickListener() {
            @Override
            public void onItemClick(AlertDialogController controller, int position) {
                int n = position + 1;
                hint.setSelected(n > 3);
                chosen[0] = n;
            }
        });
        dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController controller, int resultId) {
                controller.dismiss();
                if (resultId == 0) {
                    int n = chosen[0];
                    if (n != max) {
                        applyMaxBackups(n, adapter);
                    }
                }
            }
        });
        dialog.addExtraView(hint, true);
        dialog.show();
    }

    /**
     * index is a store index; only button 0 goes on to trimBackups, which restores that backup.
     */
    private void confirmDelete(final int index) {
        final AlertDialogController dialog = new AlertDialogController(context);
        dialog.setMessage(ResourceUtils.getString(context, 681));
        dialog.setButtonText(1, ResourceUtils.getString(context, 52));
        dialog.setButtonText(0, ResourceUtils.getString(context, 60));
        dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController controller, int resultId) {
                controller.dismiss();
                if (resultId == 0) {
                    trimBackups(index);
                }
            }
        });
        dialog.show();
    }

    /**
     * Parameters come in the order optionTwo, optionOne; both are stored and the save dialog opens
     * at once, so this call starts a save with these flags.
     */
    public void setOptions(boolean optionTwo, boolean optionOne) {
        this.optionOne = optionOne;
        this.optionTwo = optionTwo;
        this.saveLauncher.showSaveDialog(null);
    }

    /**
     * Inverse of getOptions without opening any dialog: 3 sets both flags, 2 sets only optionTwo,
     * 0 clears both.
     */
    public void setOptionsBits(int options) {
        this.optionOne = (options & 0x1) != 0;
        this.optionTwo = (options & 0x2) != 0;
    }

    /**
     * Backups are read in the background; an empty result, including one left empty by a logged
     * load error, hides the button instead of opening the list.
     */
    public void showBackupsOrHide(final ImageButton button) {
        final ArrayList<EmbedCache.LayerInfo> items = new ArrayList<>();
        final BaseDialog dialog = new BaseDialog(context);
        dialog.setDismissCallback(new BaseDialog.DismissCallback() {
            @Override
            public void onDismiss(BaseDialog dialog) {
                if (items.isEmpty()) {
                    button.setVisibility(View.GONE);
                } else {
                    showBackupList(items, button);
                }
            }
        });
        dialog.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    items.addAll(layerStore.getObjectManager().getBackups(context));
                } catch (LException e) {
                    Logger.error(e);
                }
            }
        });
    }

    /**
     * values[0] receives the autosave time and values[1] is 1 when backups exist; both are read in
     * the background and used on dismiss, where the restore flow starts before the button
     * visibility is set.
     */
    public void checkAutoSave(final boolean forceOnNothing, final Runnable nextAction, final ImageButton button) {
        final long[] values = new long[] { 0L, 0L };
        final BaseDialog dialog = new BaseDialog(context);
        dialog.setDismissCallback(new BaseDialog.DismissCallback() {
            @Override
            public void onDismiss(BaseDialog dialog) {
                backupIfNeeded(values[0], forceOnNothing, nextAction);
                button.setVisibility(values[1] > 0L ? View.VISIBLE : View.GONE);
            }
        });
        dialog.runInBackground(new Runnable() {
            @Override
            public void run() {
                values[0] = layerStore.getAutoSaveLastModified();
                values[1] = layerStore.getObjectManager().hasBackups(context) ? 1L : 0L;
            }
        });
    }

    /**
     * For example optionOne true and optionTwo false gives 1; both true gives 3.
     */
    public int getOptions() {
        int bits = 0;
        if (this.optionOne) bits |= 0x1;
        if (this.optionTwo) bits |= 0x2;
        return bits;
    }

    /**
     * The filter accepts names with no dot, or names ending in .pel or .ppl optionally followed by
     * space-separated parts, such as "layers.ppl", "layers.ppl (1)" or "layers".
     */
    public void applyFileFilter() {
        SettingsDatabase prefs = SettingsDatabase.getInstance();
        String path = prefs.getString(keyPrefix+".LayersPath", defaultLayersPath);
        openLauncher.pickFile(path, "(^[^\\.]+$)|(\\.pel( .+)*$)|(\\.ppl( .+)*$)");
    }

    /**
     * Copies the stored limit, default 3, into the object manager's page size, which showMaxDialog
     * later reads back through getPageSize.
     */
    public void applyBackupMax() {
        SettingsDatabase prefs = SettingsDatabase.getInstance();
        int max = prefs.getInt(keyPrefix+".Backup.Max", 3);
        layerStore.getObjectManager().setPageSize(max);
    }

    /**
     * Every result reaches both helpers; they were created with distinct request codes 6040 and
     * 6050.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        this.saveLauncher.handleFilePicked(requestCode, resultCode, data);
        this.openLauncher.handleResult(requestCode, resultCode, data);
    }

    /**
     * Adapter over a raw list of LayerInfo items; in delete mode each row shows a remove button
     * and taps no longer select a row.
     */
    private static final class BackupListAdapter extends DraggableAdapter {

        private final OnItemAction actionListener;
        private final DateFormat dateFormat;
        private final ArrayList items = new ArrayList();
        private final int dateColor, itemStyle;
        private boolean deleteMode = false;
        private OnPositionSelected selectListener;
        /**
         * Shared by all rows: the ViewHolder tags its delete button with itself, which lets
         * getHolderPosition map the tapped view back to a row; negative positions are ignored.
         */
        private final View.OnClickListener deleteClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = getHolderPosition(v);
                if (position >= 0) {
                    removeItem(v.getContext(), position);
                }
            }
        };

        public interface OnItemAction {
            void onAction(EmbedCache.LayerInfo layerInfo);
        }

        public interface OnPositionSelected {
            void onSelect(int storeIndex);
        }

        /**
         * The item at the tapped position goes to OnItemAction in the background, and the row
         * leaves the list only on dismiss, using the position taken at tap time.
         */
        private void removeItem(Context context, final int position) {
            BaseDialog dialog = new BaseDialog(context);
            dialog.setDismissCallback(new BaseDialog.DismissCallback() {
                @Override
                public void onDismiss(BaseDialog dialog) {
                    items.remove(position);
                    notifyItemRemoved(position);
                }
            });
            dialog.runInBackground(new Runnable() {
                @Override
                public void run() {
                    actionListener.onAction((EmbedCache.LayerInfo) items.get(position));
                }
            });
        }

        @Override
        public void onItemClick(int position, DraggableAdapter.DraggableHolder holder) {
            selectItem(position, (ViewHolder) holder);
        }

        public static class ViewHolder extends DraggableAdapter.DraggableHolder {
            public final TextView dateView, nameView;
            public final ImageButton deleteButton;

            public ViewHolder(View itemView, TextView date, TextView name, ImageButton delete) {
                super(itemView);
                this.dateView = date;
                this.nameView = name;
                this.deleteButton = delete;
                delete.setTag(this);
            }

        }

        /**
         * Example: a count of 4 gives "<date> - #4", a count of 0 or less shows only the date; a
         * null name shows "noname", and the remove button follows delete mode.
         */
        public void bindItem(ViewHolder holder, int position) {
            EmbedCache.LayerInfo item = (EmbedCache.LayerInfo) items.get(position);
            String dateText = dateFormat.format(item.getLastModified());
            int num = item.getCount();
            String text;
            if (num > 0) {
                text = dateText+" - #"+num;
            } else {
                text = dateText;
            }
            holder.dateView.setText(text);
            text = item.getName();
            holder.nameView.setText(text == null ? "noname" : text);
            holder.deleteButton.setVisibility(deleteMode ? View.VISIBLE : View.GONE);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            LinearLayout itemView = new LinearLayout(context);
            itemView.setOrientation(LinearLayout.HORIZONTAL);
            itemView.setGravity(Gravity.CENTER_VERTICAL);
            itemView.setBackgroundResource(DrawableIds.listItemBackground);
            int px = ResourceUtils.dpToPx(context, 4);
            itemView.setPadding(px, px, px, px);
            itemView.setMinimumHeight(ResourceUtils.getDimensionPixelSize(context, DimenIds.listItemMinHeight));
            RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
            itemView.setLayoutParams(lp);
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            itemView.addView(layout, lparam);
            TextView dateView = ViewUtils.createTextView(context);
            dateView.setSingleLine(true);
            lparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layout.addView(dateView, lparam);
            TextView nameView = ViewUtils.createTextView(context);
            nameView.setSingleLine(true);
            // The second line uses the secondary text color held in dateColor and the small text
            // style.
            nameView.setTextColor(dateColor);
            ViewUtils.setTextAppearanceSafe(nameView, itemStyle);
            lparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layout.addView(nameView, lparam);
            AppCompatImageButton deleteButton = ViewUtils.createImageButton(context);
            deleteButton.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.removeIcon));
            deleteButton.setPadding(0, 0, 0, 0);
            deleteButton.setBackgroundColor(0);
            deleteButton.setOnClickListener(deleteClickListener);
            lparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            itemView.addView(deleteButton, lparam);
            return (ViewHolder) bindListeners(new ViewHolder(itemView, dateView, nameView, deleteButton), true, false, null);
        }

        /**
         * Ignored in delete mode; the listener gets the store index, and any exception, including
         * one from a listener never set, is logged.
         */
        public void selectItem(int position, ViewHolder holder) {
            if (deleteMode) return;
            try {
                selectListener.onSelect(((EmbedCache.LayerInfo) this.items.get(position)).getIndex());
            } catch (Exception e) {
                Logger.error(e);
            }
        }

        /**
         * Items are copied into the adapter's own list, so later removals and setItems calls do
         * not change the caller's list.
         */
        public BackupListAdapter(Context context, ArrayList<EmbedCache.LayerInfo> items, OnItemAction actionListener) {
            this.items.addAll(items);
            this.actionListener = actionListener;
            this.dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, ResourceUtils.getLocale(context));
            this.itemStyle = ResourceUtils.getSmallTextStyle(context);
            this.dateColor = ResourceUtils.getColor(context, ColorIds.secondaryTextColor);
        }

        /**
         * Replaces all rows with the list from limitBackups and rebinds everything.
         */
        public void setItems(ArrayList<EmbedCache.LayerInfo> items) {
            this.items.clear();
            this.items.addAll(items);
            notifyDataSetChanged();
        }

        /**
         * A full rebind is needed so every visible row updates its remove button visibility.
         */
        public void setDeleteMode(boolean deleteMode) {
            this.deleteMode = deleteMode;
            notifyDataSetChanged();
        }

        public void setOnSelectListener(OnPositionSelected listener) {
            this.selectListener = listener;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((ViewHolder) holder, position);
        }
    }
}
