/*
 * Receives the preset chosen in the picker that BatchRunClickListener opens, and rebuilds the
 * MultiTask rows from it using that listener's container and context.
 */
package app.activity;

import app.database.SettingsDatabase.PresetEntry;
import app.filename.PresetListDialog;

final class PresetPickedCallback implements PresetListDialog.OnPresetPickedListener {

	final BatchRunClickListener listener;

	PresetPickedCallback(BatchRunClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void onPicked(PresetEntry settings) {
		BatchRunClickListener outer = listener;
		outer.multiTask.restoreRows(outer.context, outer.rowContainer, settings);
	}
}
