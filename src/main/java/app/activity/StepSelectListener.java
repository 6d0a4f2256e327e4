/*
 * Stores the point count chosen from the multiples-of-four list: it closes the dialog, turns index
 * into (index + 1) * 4, so 0 gives 4 and 15 gives 64, writes it into the shared holder and runs
 * the refresh.
 */
package app.activity;

import lib.widget.AlertDialogController;

class StepSelectListener
implements AlertDialogController.OnItemClickListener {

	final StepPickerClickListener owner;

	StepSelectListener(StepPickerClickListener p) {
		this.owner = p;
	}

	@Override
	public void onItemClick(AlertDialogController dialog, int which) {
		dialog.dismiss3();

		int index = which;
		owner.values[0] = (index + 1) * 4;

		owner.onChange.run();
	}
}
