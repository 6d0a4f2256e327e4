/*
 * Closes the multiples-of-four list dialog opened by StepPickerClickListener when any of its
 * buttons is pressed.
 */
package app.activity;

import lib.widget.AlertDialogController;

class StepDismissListener
implements AlertDialogController.OnButtonClickListener {

	final StepPickerClickListener owner;

	StepDismissListener(StepPickerClickListener p) {
		this.owner = p;
	}

	@Override
	public void onClick2(AlertDialogController dialog, int which) {
		dialog.dismiss3();
	}
}
