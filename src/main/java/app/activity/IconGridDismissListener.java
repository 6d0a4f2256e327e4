/*
 * Closes the head-style icon dialog opened by IconGridClickListener when any of its buttons is
 * pressed.
 */
package app.activity;

import lib.widget.AlertDialogController;

class IconGridDismissListener
implements AlertDialogController.OnButtonClickListener {

	final IconGridClickListener owner;

	IconGridDismissListener(IconGridClickListener p) {
		this.owner = p;
	}

	@Override
	public void onClick2(AlertDialogController dialog, int which) {
		dialog.dismiss3();
	}
}
