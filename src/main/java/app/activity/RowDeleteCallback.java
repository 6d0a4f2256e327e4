/*
 * Handles the result of an existing row's dialog: false removes the row from its container and
 * enables the add button again, since fewer than ten rows then remain; true keeps the row.
 */
package app.activity;

import lib.widget.ViewUtils;
import logging.Logger;

final class RowDeleteCallback implements BatchHistoryPanel.BatchResultCallback {

	final RowClickListener listener;

	RowDeleteCallback(RowClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void onResult(boolean result) {
		if (!result) {
			try {
				listener.rowLayout.setTag(null);
			} catch (Exception e) {
				Logger.error(e);
			}
			ViewUtils.removeFromParent(listener.rowLayout);
			RowClickListener click = listener;
			click.multiTask.updateAddButton(click.container);
		}
	}
}
