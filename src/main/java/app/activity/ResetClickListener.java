/*
 * Handles three reset buttons with one listener: the batch task order editor, the metadata editor
 * and the object menu settings. Which constructor ran decides which fields are set. onClick asks
 * for confirmation before handing the work to a callback that reads those fields.
 */
package app.activity;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import lib.widget.ChoiceListAdapter;
import lib.widget.TabStripLayout;
import app.filename.DialogHelper;
import app.stringkeys.ResourceUtils;

class ResetClickListener implements View.OnClickListener {
    final Context context;
    final LinearLayout editActionRow;
    final LinearLayout editRow;
    /**
     * For the task order reset, original is the order copied back into ordered, and editRow is the
     * row shown again afterwards.
     */
    final BatchTaskInfo[] original;
    final ChoiceListAdapter taskListAdapter;
    final String key;
    final int size;
    final BatchTaskInfo[] ordered;
    /** Set only for the metadata editor's reset of all fields */
    MetadataEditor metadataEditor;
    MetadataFieldGroup fieldGroup;
    View[] views;
    TabStripLayout tabs;
    /** Set only for the object menu's settings: the checkboxes, their defaults and the handle bar */
    CheckBox[] boxes;
    boolean[] defs;
    ResizeHandleBar handle;

    /**
     * Used by the task order dialog. The constructor stores references rather than copies, so the
     * callback edits the dialog's own arrays and views.
     */
    ResetClickListener(Context context, int size, BatchTaskInfo[] ordered, BatchTaskInfo[] original,
                       ChoiceListAdapter taskListAdapter, LinearLayout editRow,
                       LinearLayout editActionRow, String key) {
        this.context = context;
        this.size = size;
        this.ordered = ordered;
        this.original = original;
        this.taskListAdapter = taskListAdapter;
        this.editRow = editRow;
        this.editActionRow = editActionRow;
        this.key = key;
    }

    ResetClickListener(MetadataEditor metadataEditor, MetadataFieldGroup fieldGroup, View[] views, TabStripLayout tabs) {
        // The task-order fields stay null or zero; only the metadata fields below are used by the
        // callback.
        this(metadataEditor.context, 0, null, null, null, null, null, null);
        this.metadataEditor = metadataEditor;
        this.fieldGroup = fieldGroup;
        this.views = views;
        this.tabs = tabs;
    }

    ResetClickListener(Context context, CheckBox[] boxes, boolean[] defs, ResizeHandleBar handle) {
        this(context, 0, null, null, null, null, null, null);
        this.boxes = boxes;
        this.defs = defs;
        this.handle = handle;
    }

    @Override
    public void onClick(View view) {
        String message = ResourceUtils.getString(context, 59);
        String description = ResourceUtils.getString(context, 58);
        String okLabel = ResourceUtils.getString(context, 52);
        // A non-null boxes marks the object menu case, which uses ResetCallback. The other two
        // cases share ResetConfirmCallback and differ only in the string passed last.
        if (boxes != null) {
            DialogHelper.showConfirmDialog(context, message, description, okLabel, null, new ResetCallback(this), "Reset.ObjectMenu.Settings");
            return;
        }
        DialogHelper.showConfirmDialog(context, message, description, okLabel, null, new ResetConfirmCallback(this), metadataEditor != null ? "Reset.MetadataEditor" : "Reset.BatchTaskSelector");
    }
}
