/*
 * Lets the user list photos and pack them into one zip archive. The save button is enabled only
 * while the list has items, and it opens a compression-level chooser. Choosing a level stores it
 * under "Tool.Zip.Level" and opens FileSaveHelper's save dialog, whose chosen uri goes to
 * startZip. startZip shows a progress dialog, runs ZipSaveTask with the stored level over every
 * listed item, and turns the dialog into a result view when the task reports its end. The single
 * running task is kept in saveTask; cancelTask stops it and clears the field, both when the dialog
 * is dismissed and when the activity releases its extras.
 */
package app.activity;

import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.ImageButton;

import app.database.SettingsDatabase;
import app.fs.FileOps;
import app.filename.AppLinks;
import app.resources3.DrawableIds;
import app.storage.DeviceInfo;
import app.storage.StorageUtils;
import app.stringkeys.ResourceUtils;
import lib.widget.AlertDialogController;
import lib.widget.ProgressErrorView;

/**
 * Packs the listed photos into one zip: a compression level, then the file (request 6060), then
 * ZipSaveTask behind a progress dialog.
 */
public class ToolZipActivity extends MediaPickerActivity {
    /**
     * The default folder the save dialog offers; it is computed once, when the class loads.
     */
    private static final String outputDir = StorageUtils.getPublicStorageDir("output");
    /**
     * Levels offered in the chooser. Entry i is labelled by string 276 + i, and the setting stores
     * the level value itself, not its index.
     */
    private static final int[] LEVELS = {0, 1, 6, 9};
    private ImageButton saveButton;
    private FileSaveHelper saveHelper;
    /**
     * Null when no archive is running. startZip replaces it, and cancelTask cancels it and sets it
     * back to null, so a second cancelTask call does nothing.
     */
    private ZipSaveTask saveTask;

    private void showLevelDialog() {
        // Falls back to 6 when nothing is stored. If the stored level is not in LEVELS (say 4),
        // selected stays -1 and no row is marked.
        int level = SettingsDatabase.getInstance().getInt("Tool.Zip.Level", 6);
        String[] labels = new String[LEVELS.length];
        int selected = -1;
        for (int i = 0; i < LEVELS.length; i++) {
            // The label ids run in step with LEVELS: 276 for level 0 up to 279 for level 9.
            labels[i] = ResourceUtils.getString(this, 276 + i);
            if (LEVELS[i] == level) {
                selected = i;
            }
        }
        AlertDialogController dialog = new AlertDialogController(this);
        dialog.setTitle2(ResourceUtils.getString(this, 275));
        dialog.setItems(labels, selected);
        dialog.setItemListener(new AlertDialogController.OnItemClickListener() {
            @Override
            public void onItemClick(AlertDialogController d, int which) {
                // The chooser closes before the save dialog opens, so the two are never shown
                // together. The level is stored first, so startZip later reads the new value.
                d.dismiss3();
                SettingsDatabase.getInstance().putInt("Tool.Zip.Level", LEVELS[which]);
                saveHelper.showSaveDialog(null);
            }
        });
        // Button 1 only closes the chooser; the stored level stays as it was.
        dialog.setButtonText(1, ResourceUtils.getString(this, 52));
        dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController d, int which) {
                d.dismiss3();
            }
        });
        dialog.show();
    }

    /**
     * Until the task reports its end only cancel is enabled; a failed or cancelled archive is
     * deleted.
     */
    private void startZip(final Uri uri) {
        // This view collects the task's log lines and percent. On failure it shows an error id
        // whose help link opens the FAQ entry for that id.
        final ProgressErrorView progressView = new ProgressErrorView(this);
        progressView.setOnErrorHelpClickListener(new ProgressErrorView.ErrorHelpClickListener() {
            @Override
            public void onHelpClick(String errorId) {
                AppLinks.openFaq(ToolZipActivity.this, errorId);
            }
        });
        progressView.setResultText(StorageUtils.getDisplayName(this, uri));
        final AlertDialogController dialog = new AlertDialogController(this);
        dialog.setButtonText(1, ResourceUtils.getString(this, 52));
        dialog.setButtonText(0, ResourceUtils.getString(this, 49));
        // While the task runs, outside taps and Back cannot close the dialog. setRunning makes it
        // cancelable again once the task has ended.
        dialog.setCancelable(false);
        dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController d, int which) {
                // Button 1 only stops the task and leaves the dialog open. The task still reports
                // its end through setRunning, which then enables button 0 to close the dialog.
                if (which == 1) {
                    cancelTask();
                } else {
                    d.dismiss();
                }
            }
        });
        dialog.setDismissListener(new AlertDialogController.OnDismissListener() {
            @Override
            public void onDismiss(AlertDialogController d) {
                // Every dismissal cancels a task that is still running (after the end it only
                // clears the reference) and turns off the keep-screen-on set at start.
                cancelTask();
                DeviceInfo.setKeepScreenOn(ToolZipActivity.this, false);
            }
        });
        dialog.setButtonEnabled(1, true);
        dialog.setButtonEnabled(0, false);
        dialog.setCustomView(progressView);
        dialog.setPercents(90, 90);
        dialog.show();

        // Read again here, because the chooser stored the chosen level just before the save dialog
        // opened.
        int level = SettingsDatabase.getInstance().getInt("Tool.Zip.Level", 6);
        saveTask = new ZipSaveTask(this, getAllItems(), uri, level, null, "UTF-8", new ZipSaveTask.ZipSaveListener() {
            @Override
            public void setRunning(String message, String errorId, boolean cancelled) {
                // Success needs a null message and no cancel. An error message or a cancel both
                // count as failure, and the partial archive is deleted.
                boolean completed = message == null && !cancelled;
                progressView.setErrorId(errorId);
                progressView.showResult(completed);
                dialog.setButtonEnabled(1, false);
                dialog.setButtonEnabled(0, true);
                dialog.setCancelable(true);
                if (completed) {
                    return;
                }
                // A file: uri is removed by its path. Any other uri goes through
                // DocumentsContract, and a failure there is ignored.
                if ("file".equals(uri.getScheme())) {
                    FileOps.deletePathQuietly(uri.getPath());
                } else {
                    try {
                        DocumentsContract.deleteDocument(getContentResolver(), uri);
                    } catch (Throwable ignored) {
                    }
                }
            }

            @Override
            public void onProgress(int percent, CharSequence message) {
                progressView.appendLog(message);
                // A negative percent adds a log line without moving the progress bar.
                if (percent >= 0) {
                    progressView.setProgress(percent);
                }
            }
        });
        // The screen stays on while the archive is written; the dismiss listener switches this off
        // again.
        saveTask.start2();
        DeviceInfo.setKeepScreenOn(this, true);
    }

    private void cancelTask() {
        if (saveTask != null) {
            saveTask.cancel();
            saveTask = null;
        }
    }

    @Override
    protected void onPickedResult(int requestCode, int resultCode, Intent data) {
        // Results of the file picker come back here and are passed on to the helper.
        saveHelper.handleFilePicked(requestCode, resultCode, data);
    }

    @Override
    protected void initContent() {
        saveButton = addToolButton(ResourceUtils.getDrawable(this, DrawableIds.iconSave));
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLevelDialog();
            }
        });
        // The helper remembers the last folder and file name under the Tool.Zip keys and the
        // picked uri under the request tag's key. The file it returns is passed straight to
        // startZip.
        saveHelper = new FileSaveHelper(this, 6060, null, "Tool.Zip.SavePath", outputDir,
                "Tool.Zip.SaveFilename", "photos.zip", getRequestTag() + ".SaveUri", "application/zip", ".zip",
                new FileSaveHelper.FileChooseListener() {
                    @Override
                    public void onFileChosen(Uri uri, String name) {
                        startZip(uri);
                    }
                });
    }

    @Override
    protected void releaseExtra() {
        // Stops an archive that is still being written when the screen releases its resources.
        cancelTask();
    }

    @Override
    protected String getRequestTag() {
        return "Tool.Zip";
    }

    @Override
    protected String getStoreName() {
        return "zip";
    }

    @Override
    protected String getMimeTypeKey() {
        return ResourceUtils.getString(this, 274);
    }

    @Override
    protected void updateContent() {
        // Saving needs at least one listed photo.
        saveButton.setEnabled(getItemCount() > 0);
    }
}
