/*
 * Handles the setup dialog's buttons: button 0 validates the inputs and starts the run, and any
 * other button dismisses the dialog. A ColorTask only needs its parameters checked and starts
 * through its own startTask. Other tasks also need an absolute or content output path that is
 * writable and a non-empty filename, and then the dialog's values are written into settings. With
 * overwrite on and StorageFileChecker supported, existing files are scanned in the background and
 * ValidationCallback starts the run; otherwise startRunnable runs at once.
 */
package app.activity;

import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.ArrayList;

import app.core.CoreActivity;
import lib.exception.LException;
import lib.image.bitmap.LBitmapCodec;
import lib.widget.AlertDialogController;
import lib.widget.BaseDialog;
import lib.widget.ErrorReports;
import logging.Logger;
import app.storage.StorageUtils;
import app.storage2.TemplateFormatter;
import app.filename.ImageFormatView;
import app.filename.ImageOptionView;
import app.filename.ImageQualityView;
import app.stringkeys.ResourceUtils;

class StartButtonListener implements AlertDialogController.OnButtonClickListener {
    final AlertDialogController dialog;
    final Runnable startRunnable;
    final EditText nameField;
    final CoreActivity activity;
    final Button pathButton;
    final CheckBox batchBox;
    final ArrayList list;
    final BatchTask task;
    final OutputSettings settings;
    final ImageQualityView qualityView;
    final ImageOptionView optionView;
    final ImageFormatView formatView;
    /**
     * Array shared with the close listener and ConfirmStartRunnable; while flags[1] is set, the
     * start button only logs and returns.
     */
    final boolean[] flags;
    final BatchTaskController owner;

    StartButtonListener(BatchTaskController owner, boolean[] flags,
            BatchTask task, CoreActivity activity, ArrayList list,
            Runnable runnable, OutputSettings settings,
            Button button, EditText nameField, CheckBox batchBox,
            ImageFormatView formatView, ImageQualityView qualityView,
            ImageOptionView optionView, AlertDialogController dialog) {
        this.owner = owner;
        this.flags = flags;
        this.task = task;
        this.activity = activity;
        this.list = list;
        this.startRunnable = runnable;
        this.settings = settings;
        this.pathButton = button;
        this.nameField = nameField;
        this.batchBox = batchBox;
        this.formatView = formatView;
        this.qualityView = qualityView;
        this.optionView = optionView;
        this.dialog = dialog;
    }

    @Override
    public void onClick2(AlertDialogController dlg, int which) {
        if(which == 0) {
            if(flags[1]) {
                Logger.warn(owner, "Task already executed #1");
                return;
            }
            if(task instanceof ColorTask) {
                // A non-null getTitle result is an error message; it is shown and the start is
                // refused.
                String json = task.getTitle(owner);
                if(json != null) {
                    ErrorReports.showError(activity, json);
                    return;
                }
                ((ColorTask)task).startTask(activity, list, startRunnable);
            } else {
                String json = task.getTitle(owner);
                if(json != null) {
                    ErrorReports.showError(activity, json);
                    return;
                }

                CoreActivity a = activity;
                String p = settings.directory;
                // Relative or unrecognised paths are refused; the error template is filled with
                // the same label string that the dialog shows above the path button.
                if (!StorageHelper.isContentOrAbsolutePath(p)) {
                    TemplateFormatter formatter =
                        new TemplateFormatter(
                        ResourceUtils.getString(a,
                            261));
                    formatter.set("name",
                        ResourceUtils.getString(a,
                            396));
                    ErrorReports.showError(activity,
                        formatter.format());
                    return;
                }

                // An unwritable folder shows the save-path error tied to the path button and
                // aborts.
                if(!StorageHelper.isPathWritable(a, p, true)) {
                    StorageHelper.showSavePathError(a, p, pathButton);
                    return;
                }

                // Content-URI output needs a local work folder: the external "batch" folder is
                // tried first, then the internal one, and if both throw the start is aborted.
                // skipExisting is also forced on in this case.
                if (StorageHelper.isContentUri(p)) {
                    settings.skipExisting = true;
                    try {
                        settings.workDirectory = StorageUtils.
                            getExternalFilesDirectory(a,
                                "batch", null, true);
                    } catch (LException e) {
                        try {
                            settings.workDirectory = StorageUtils.
                                getInternalFilesDirectory(a,
                                    "batch", null, true);
                        } catch (LException e2) {
                            ErrorReports.showError(a,
                                258);
                            return;
                        }
                    }
                }

                String f = nameField.getText().toString().trim();
                // A filename that is empty after trimming is refused, with the template naming the
                // filename field's hint.
                if(f.length() <= 0) {
                    TemplateFormatter formatter =
                        new TemplateFormatter(
                        ResourceUtils.getString(a,
                            261));
                    formatter.set("name",
                        ResourceUtils.getString(a, 397));
                    ErrorReports.showError(activity,
                        formatter.format());
                    return;
                }

                // save new settings
                settings.filename = f;
                settings.overwrite = batchBox.isChecked();
                settings.format2 = formatView.getFormat();
                // Non-lossy formats store quality 100, matching the close listener.
                settings.quality = (LBitmapCodec.supportsQuality(settings.format2)) ?
                    qualityView.getQuality() : 100;
                settings.backgroundColor = optionView.getImageBackgroundColor();
                // Background options also go into extraTags; the close listener in
                // BatchTaskController does not copy these.
                optionView.putOptions(settings.extraTags);
                // Drops lookups cached by any earlier check before a new run.
                settings.existingFileChecker.clearCache();

                if(StorageFileChecker.SUPPORTED && settings.overwrite) {
                    // Single-slot array that carries an exception from the background load to the
                    // dismiss callback.
                    final LException[] errors = new LException[] {null};
                    BaseDialog validator = new BaseDialog(activity);
                    validator.setDismissCallback(new ValidationCallback(this, errors));
                    validator.runInBackground(new ValidationRunnable(this, p, errors));
                } else {
                    startRunnable.run();
                }
            }
        } else {
            dialog.dismiss3();
        }
    }
}
