/*
 * Opens the preset picker for the metadata editor. On click it copies the current field values
 * into a new preset entry and shows a preset list seeded with it. The picked preset then comes
 * back through ExifWriteCallback, which uses the fields kept here.
 */
package app.activity;

import android.view.View;

import app.database.SettingsDatabase;
import app.filename.PresetListDialog;
import lib.widget.TabStripLayout;

class ExifClickListener implements View.OnClickListener {
    final MetadataEditor metadataEditor;
    final MetadataFieldGroup fieldGroup;
    final View[] views;
    final TabStripLayout tabs;

    ExifClickListener(MetadataEditor metadataEditor, MetadataFieldGroup fieldGroup, View[] views, TabStripLayout tabs) {
        this.metadataEditor = metadataEditor;
        this.fieldGroup = fieldGroup;
        this.views = views;
        this.tabs = tabs;
    }

    @Override
    public void onClick(View view) {
        SettingsDatabase.PresetEntry presetEntry = new SettingsDatabase.PresetEntry();
        fieldGroup.saveTo(metadataEditor.context, presetEntry);
        // The callback gets this listener so it can reach the same field group, preview views and
        // tab strip.
        new PresetListDialog(metadataEditor.context, "ExifEditor").showPresetPicker(new ExifWriteCallback(this), presetEntry);
    }
}
