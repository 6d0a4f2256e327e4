/*
 * Opens the settings dialog of an existing MultiTask row. It first marks that row's panel as
 * pendingItem so activity results reach it, and RowDeleteCallback removes the row if the dialog
 * returns false.
 */
package app.activity;

import android.widget.LinearLayout;

final class RowClickListener implements android.view.View.OnClickListener {

	final MultiTask multiTask;
	final BatchHistoryPanel panel;
	final LinearLayout rowLayout;
	final LinearLayout container;

	RowClickListener(MultiTask multiTask, BatchHistoryPanel panel, LinearLayout rowLayout, LinearLayout container) {
		this.multiTask = multiTask;
		this.panel = panel;
		this.rowLayout = rowLayout;
		this.container = container;
	}

	@Override
	public void onClick(android.view.View v) {
		multiTask.pendingItem = panel;
		panel.showDialog(new RowDeleteCallback(this));
	}
}
