/*
 * Confirmation step before a batch starts. It carries the setup dialog, the shared flag array, the
 * item list, the chosen settings, the history key and the preset; run asks for confirmation
 * through DialogHelper and passes this object to ConfirmStartCallback.
 */
package app.activity;

import java.util.ArrayList;

import app.core.CoreActivity;
import app.database.SettingsDatabase;
import lib.widget.AlertDialogController;
import app.filename.DialogHelper;
import app.stringkeys.ResourceUtils;

class ConfirmStartRunnable implements Runnable {
    final BatchTaskController owner;
    final CoreActivity activity;
    final AlertDialogController dialog;
    final ArrayList list;
    final OutputSettings settings;
    /**
     * Receives the history key "Batch.TaskHistory.<name>" from showSetupDialog, not the bare task
     * name.
     */
    final String taskName;
    final SettingsDatabase.PresetEntry record;
    final boolean[] flags;

    ConfirmStartRunnable(BatchTaskController owner, CoreActivity activity,
            AlertDialogController d, boolean[] fp, ArrayList list,
            final OutputSettings settings, final String taskName,
            final SettingsDatabase.PresetEntry record) {
        this.owner = owner;
        this.activity = activity;
        this.dialog = d;
        this.flags = fp;
        this.list = list;
        this.settings = settings;
        this.taskName = taskName;
        this.record = record;
    }

    @Override
    public void run() {
        // "Batch.ConfirmStart" identifies this confirmation; the follow-up action belongs to
        // ConfirmStartCallback, which gets this object and its fields.
        DialogHelper.showConfirmDialog(activity,
            ResourceUtils.getString(activity,
                256),
            ResourceUtils.getString(activity,
                61),
            ResourceUtils.getString(activity,
                52),
            null,
            new ConfirmStartCallback(this),
            "Batch.ConfirmStart");
    }
}
