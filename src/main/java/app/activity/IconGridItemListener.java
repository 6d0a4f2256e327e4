/*
 * Applies a head style chosen in the icon grid dialog. It closes the dialog first, maps the tapped
 * view's integer tag through the shared option array to a style value, and only when that value
 * differs from the current style stores it on the decoration, sets a freshly tinted icon on the
 * owner's button and posts a repaint of the anchor view.
 */
package app.activity;

import android.graphics.drawable.Drawable;
import android.view.View;

import lib.widget.AlertDialogController;
import app.shape.ArrowHeadDecoration;
import app.stringkeys.ResourceUtils;

class IconGridItemListener implements View.OnClickListener {

	final IconGridClickListener owner;
	final AlertDialogController dialog;
	final int[] typeOptionArray;

	IconGridItemListener(IconGridClickListener p, AlertDialogController dialog, int[] typeOptionArray) {
		this.owner = p;
		this.dialog = dialog;
		this.typeOptionArray = typeOptionArray;
	}

	@Override
	public void onClick(View view) {
		dialog.dismiss3();

		Object object = view.getTag();
		// A view without an Integer tag is ignored, though the dialog has already been closed.
		if(object instanceof Integer) {
			int directValue = (Integer)object;
			int s = typeOptionArray[directValue];
			// Picking the style that is already set changes nothing and skips the repaint.
			if(s != owner.arrowDecoration.getHeadStyle()) {
				owner.arrowDecoration.setHeadStyle(s);
				Drawable d = ArrowHeadDecoration.createHeadIcon(owner.context, s);
				d = ResourceUtils.tintDrawable(d, owner.colorState);
				owner.button.setImageDrawable(d);

				owner.anchor.postInvalidate();
			}
		}
	}
}
