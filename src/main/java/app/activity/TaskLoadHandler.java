/*
 * Turns a task picked in the task order dialog into a new MultiTask row. It creates the task,
 * opens it in a fresh BatchHistoryPanel with no saved settings, and marks that panel as
 * pendingItem so activity results reach its dialog. RowAddCallback then adds the row if the dialog
 * returns true, and a null task does nothing.
 */
package app.activity;

import android.content.Context;
import android.widget.LinearLayout;

import app.core.CoreActivity;

final class TaskLoadHandler implements BatchTaskOrderHelper.OnTaskSelectedListener {

	final MultiTask multiTask;
	final Context context;
	final LinearLayout rows;

	TaskLoadHandler(MultiTask multiTask, Context context, LinearLayout rows) {
		this.multiTask = multiTask;
		this.context = context;
		this.rows = rows;
	}

	@Override
	public void onTaskSelected(BatchTaskInfo info) {
		BatchTask task = info.createTask(context);
		if (task != null) {
			BatchHistoryPanel panel = new BatchHistoryPanel(CoreActivity.requireCoreActivity(context));
			panel.open(task, null);
			multiTask.pendingItem = panel;
			panel.showDialog(new RowAddCallback(this, panel));
		}
	}
}
