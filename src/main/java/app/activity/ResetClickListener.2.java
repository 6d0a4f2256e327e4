package app.activity;

import android.view.View;

import app.filename.DialogHelper;
import lib.widget.TabStripLayout;
import app.stringkeys.ResourceUtils;

/**
 * Asks for confirmation before resetting all metadata fields; the reset happens only in
 * ResetConfirmCallback.onConfirm.
 */
class ResetClickListener implements View.OnClickListener {
    final MetadataEditor metadataEditor;
    final MetadataFieldGroup fieldGroup;
    final View[] views;
    final TabStripLayout tabs;

    ResetClickListener(MetadataEditor metadataEditor, MetadataFieldGroup fieldGroup, View[] views, TabStripLayout tabs) {
        this.metadataEditor = metadataEditor;
        this.fieldGroup = fieldGroup;
        this.views = views;
        this.tabs = tabs;
    }

    @Override
    public void onClick(View view) {
        // The final key is passed to the confirmation helper alongside the message, title and
        // button texts.
        DialogHelper.showConfirmDialog(metadataEditor.context, ResourceUtils.getString(metadataEditor.context, 59), ResourceUtils.getString(metadataEditor.context, 58), ResourceUtils.getString(metadataEditor.context, 52), null, new ResetConfirmCallback(this), "Reset.MetadataEditor");
    }
}
