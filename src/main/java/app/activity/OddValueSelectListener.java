/*
 * Stores the odd point count chosen from ValuePickerClickListener's list: it closes the dialog,
 * turns index into (index + 1) * 2 + 1, so 0 gives 3 and 14 gives 31, writes it into the shared
 * holder and runs the owner's refresh.
 */
package app.activity;

import lib.widget.AlertDialogController;

class OddValueSelectListener
implements AlertDialogController.OnItemClickListener {

	final ValuePickerClickListener owner;

	OddValueSelectListener(ValuePickerClickListener p) {
		this.owner = p;
	}

	@Override
	public void onItemClick(AlertDialogController dialog, int which) {
		dialog.dismiss3();

		int index = which;
		owner.values[0] = (index + 1) * 2 + 1;

		owner.onChange.run();
	}
}
