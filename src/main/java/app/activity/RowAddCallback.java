/*
 * Adds the configured panel as a new MultiTask row once its dialog reports true; a false result
 * drops the new task without adding a row.
 */
package app.activity;

final class RowAddCallback implements BatchHistoryPanel.BatchResultCallback {

	final TaskLoadHandler handler;
	final BatchHistoryPanel panel;

	RowAddCallback(TaskLoadHandler handler, BatchHistoryPanel panel) {
		this.handler = handler;
		this.panel = panel;
	}

	@Override
	public void onResult(boolean result) {
		if (result) {
			TaskLoadHandler load = handler;
			load.multiTask.addRow(load.rows, panel);
		}
	}
}
