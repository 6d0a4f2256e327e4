/*
 * Packs the current MultiTask rows into one PresetEntry and opens the preset picker for the
 * "Batch.MultiTask" list with it. A preset picked there goes through PresetPickedCallback to
 * MultiTask.restoreRows, which rebuilds the rows.
 */
package app.activity;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import app.database.SettingsDatabase.PresetEntry;
import app.filename.PresetListDialog;

final class BatchRunClickListener implements View.OnClickListener {

	final MultiTask multiTask;
	final ToolPanel host;
	final Context context;
	final LinearLayout rowContainer;

	BatchRunClickListener(MultiTask multiTask, ToolPanel host, Context context, LinearLayout rowContainer) {
		this.multiTask = multiTask;
		this.host = host;
		this.context = context;
		this.rowContainer = rowContainer;
	}

	@Override
	public void onClick(View v) {
		// Rebuilds children from the rows on screen first, so the saved list matches what is
		// shown.
		multiTask.syncChildren(host);
		int size = multiTask.children.size();
		PresetEntry settings = new PresetEntry();
		settings.putInt("N", size);
		PresetEntry childSettings = new PresetEntry();
		for (int i = 0; i < size; i++) {
			BatchTask task = (BatchTask) multiTask.children.get(i);
			settings.putString("" + i, task.getTaskName());
			childSettings.reset();
			task.onSettingApplied(childSettings);
			// For two tasks the result holds N=2, the names under "0" and "1", and each task's own
			// keys under "0." or "1."; childSettings is reset each pass so no keys carry over
			// between tasks.
			settings.copyParams(childSettings, null, i + ".");
		}
		new PresetListDialog(context, "Batch.MultiTask")
				.showPresetPicker(new PresetPickedCallback(this), settings);
	}
}
