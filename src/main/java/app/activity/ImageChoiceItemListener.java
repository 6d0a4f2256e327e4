/*
 * Applies a head type chosen in the type dialog: it closes the dialog, maps the tapped view's
 * integer tag through the shared option array to a type value, and only when that differs from the
 * current type stores it, sets a new tinted icon on the owner's button, runs the owner's change
 * callback and posts a repaint of the anchor.
 */
package app.activity;

import android.graphics.drawable.Drawable;
import android.view.View;

import lib.widget.AlertDialogController;
import app.shape.ArrowHeadDecoration;
import app.stringkeys.ResourceUtils;

class ImageChoiceItemListener implements View.OnClickListener {

	final ImageChoiceClickListener owner;
	final AlertDialogController dialog;
	final int[] typeOptionArray;

	ImageChoiceItemListener(ImageChoiceClickListener p, AlertDialogController dialog, int[] typeOptionArray) {
		this.owner = p;
		this.dialog = dialog;
		this.typeOptionArray = typeOptionArray;
	}

	@Override
	public void onClick(View view) {
		dialog.dismiss3();

		Object object = view.getTag();
		// Views without an Integer tag are ignored after the dialog is closed.
		if(object instanceof Integer) {
			int directValue = (Integer)object;
			int t = typeOptionArray[directValue];
			if(t != owner.arrowDecoration.getHeadType()) {
				owner.arrowDecoration.setHeadType(t);
				Drawable d = ArrowHeadDecoration.createTailIcon(owner.context, t);
				d = ResourceUtils.tintDrawable(d, owner.colorState);
				owner.button.setImageDrawable(d);

				// In the presenter this is the refresh runnable that enables the cap button and
				// tail-thickness controls according to the new type, so it has to run after
				// setHeadType.
				owner.onChange.run();

				owner.anchor.postInvalidate();
			}
		}
	}
}
