/*
 * Applies a preset picked from the preset list to the shared field group, then refreshes the
 * preview.
 */
package app.activity;

import app.database.SettingsDatabase;
import app.filename.PresetListDialog;

class ExifWriteCallback implements PresetListDialog.OnPresetPickedListener {
    final ExifClickListener listener;

    ExifWriteCallback(ExifClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onPicked(SettingsDatabase.PresetEntry presetEntry) {
        listener.fieldGroup.restoreFrom(presetEntry);
        // Tab 0 holds the fields, so subtracting one maps the EXIF, IPTC and XMP tabs to slots 0
        // to 2.
        listener.metadataEditor.applyPreview(listener.metadataEditor.context, listener.views, listener.tabs.getSelectedItem() - 1, listener.fieldGroup);
    }
}
