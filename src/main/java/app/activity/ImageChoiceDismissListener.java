/*
 * Closes the head-type dialog opened by ImageChoiceClickListener when any of its buttons is
 * pressed.
 */
package app.activity;

import lib.widget.AlertDialogController;

class ImageChoiceDismissListener
implements AlertDialogController.OnButtonClickListener {

	final ImageChoiceClickListener owner;

	ImageChoiceDismissListener(ImageChoiceClickListener p) {
		this.owner = p;
	}

	@Override
	public void onClick2(AlertDialogController dialog, int which) {
		dialog.dismiss3();
	}
}
