/*
 * Opens a dialog for picking one of four head types of an ArrowHeadDecoration, drawn as tail icons
 * two per row, with the current type marked selected. Each icon carries its index into the option
 * array as tag; ImageChoiceItemListener maps a tap back to a type, stores it, updates this
 * listener's button and then runs onChange so the caller can re-enable or disable controls that
 * depend on the type. Unlike the style grid, the rows go straight into the dialog without a scroll
 * view. One dialog button closes the dialog through ImageChoiceDismissListener.
 */
package app.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Space;

import lib.widget.AlertDialogController;
import lib.widget.ViewUtils;
import app.shape.ArrowHeadDecoration;
import app.stringkeys.ResourceUtils;

class ImageChoiceClickListener implements View.OnClickListener {

	final ObjectMenuPresenter outer;

	final Context context;
	final ArrowHeadDecoration arrowDecoration;
	final ImageButton button;
	final ColorStateList colorState;
	/**
	 * Supplied by the presenter; run only after a new head type has actually been stored.
	 */
	final Runnable onChange;
	final View anchor;

	ImageChoiceClickListener(ObjectMenuPresenter outer, Context context, ArrowHeadDecoration arrowDecoration,
		ImageButton button, ColorStateList colorState,
		Runnable onChange, View anchor) {
		this.outer = outer;

		this.context = context;
		this.arrowDecoration = arrowDecoration;
		this.button = button;
		this.colorState = colorState;
		this.onChange = onChange;
		this.anchor = anchor;
	}

	@Override
	public void onClick(View view) {
		// Type values in display order; each icon's tag indexes this array, and
		// ImageChoiceItemListener reads the same array.
		final int[] typeOptionArray = {
			0,
			1,
			2,
			3
		};

		final AlertDialogController dialog = new AlertDialogController(context);

		View.OnClickListener itemListener =
		new ImageChoiceItemListener(this, dialog, typeOptionArray);

		// The selected mark compares against the head type, while the icons are built with
		// createTailIcon from the same values.
		int headType = arrowDecoration.getHeadType();

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams lpX = new LinearLayout.LayoutParams(
			0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);

		LinearLayout itemRef = null;

		// Icons are laid out two per row
		int j = 0;
		// j counts the position in the current row; the row is closed after its second icon, so
		// four icons make two full rows.
		for(int i = 0; i < typeOptionArray.length; i ++, j ++) {
			if(itemRef == null) {
				itemRef = new LinearLayout(context);
				itemRef.setOrientation(LinearLayout.HORIZONTAL);
				layout.addView(itemRef);
				j = 0;
			}

			androidx.appcompat.widget.AppCompatImageButton  iconButton = ViewUtils.createImageButton(context);
			Drawable typeIcon = ArrowHeadDecoration.createTailIcon(context, typeOptionArray[i]);
			Drawable typeTintedIcon = ResourceUtils.tintDrawable(typeIcon, colorState);
			iconButton.setImageDrawable(typeTintedIcon);
			iconButton.setSelected(headType == typeOptionArray[i]);
			iconButton.setTag(i);
			iconButton.setOnClickListener(itemListener);
			itemRef.addView(iconButton, lpX);

			if(j % 2 == 1) {
				itemRef = null;
			}
		}

		// With four icons j ends at 2 and no spacer is added; a Space only pads a last row that
		// holds a single icon.
		if(j % 2 != 0) {
			View spaceView = new Space(context);
			itemRef.addView(spaceView, lpX);
		}

		dialog.setCustomView(layout);
		dialog.setButtonText(1, ResourceUtils.getString(
			context, 52));
		dialog.setButtonListener(new ImageChoiceDismissListener(this));
		dialog.setSize(280, 0);
		dialog.show();
	}
}
