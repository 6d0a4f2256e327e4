/*
 * Closes the odd-value list dialog that ValuePickerClickListener opens when any of its buttons is
 * pressed, whatever the button index passed in.
 */
package app.activity;

import lib.widget.AlertDialogController;

class DialogDismissListener
implements AlertDialogController.OnButtonClickListener {

	final ValuePickerClickListener owner;

	DialogDismissListener(ValuePickerClickListener p) {
		this.owner = p;
	}

	@Override
	public void onClick2(AlertDialogController dialog, int which) {
		dialog.dismiss3();
	}
}
