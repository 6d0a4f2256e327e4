/*
 * Opens a dialog for picking the head style of an ArrowHeadDecoration when the style button in the
 * shape dropdown is tapped. Ten style values are shown as tinted icons two per row inside a
 * non-fading scroll view, and the icon for the current style is marked selected. Each icon carries
 * its index into the option array as its tag, so IconGridItemListener can map a tap back to a
 * style value, store it, redraw this listener's button and repaint the anchor. One dialog button
 * closes the dialog through IconGridDismissListener.
 */
package app.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;

import lib.widget.AlertDialogController;
import lib.widget.ViewUtils;
import app.shape.ArrowHeadDecoration;
import app.stringkeys.ResourceUtils;

class IconGridClickListener implements View.OnClickListener {

	final ObjectMenuPresenter outer;

	final Context context;
	final ArrowHeadDecoration arrowDecoration;
	final ImageButton button;
	final ColorStateList colorState;
	final View anchor;

	IconGridClickListener(ObjectMenuPresenter outer, Context context, ArrowHeadDecoration arrowDecoration,
		ImageButton button, ColorStateList colorState, View anchor) {
		this.outer = outer;

		this.context = context;
		this.arrowDecoration = arrowDecoration;
		this.button = button;
		this.colorState = colorState;
		this.anchor = anchor;
	}

	@Override
	public void onClick(View view) {
		// Style values offered, in display order; the tag set on each icon is an index into this
		// array, so IconGridItemListener must receive this same array.
		final int[] typeOptionArray = {
			0,
			1,
			2,
			3,
			4,
			5,
			6,
			7,
			8,
			9
		};

		final AlertDialogController dialog = new AlertDialogController(context);

		View.OnClickListener itemListener =
		new IconGridItemListener(this, dialog, typeOptionArray);

		// Read once per opening so the selected mark reflects the style at the moment the dialog
		// is built.
		int headStyle = arrowDecoration.getHeadStyle();

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams lpX = new LinearLayout.LayoutParams(
			0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);

		LinearLayout itemRef = null;

		// Icons are laid out two per row
		int j = 0;
		// j is the position inside the current row: it is reset to 0 when a row starts and the row
		// is closed after its second icon (j == 1), so the icons fill rows of two.
		for(int i = 0; i < typeOptionArray.length; i ++, j ++) {
			if(itemRef == null) {
				itemRef = new LinearLayout(context);
				itemRef.setOrientation(LinearLayout.HORIZONTAL);
				layout.addView(itemRef);
				j = 0;
			}

			androidx.appcompat.widget.AppCompatImageButton  styleButton = ViewUtils.createImageButton(context);
			Drawable typeIcon = ArrowHeadDecoration.createHeadIcon(context, typeOptionArray[i]);
			Drawable typeTintedIcon = ResourceUtils.tintDrawable(typeIcon, colorState);
			styleButton.setImageDrawable(typeTintedIcon);
			styleButton.setSelected(headStyle == typeOptionArray[i]);
			// The tag is the array index, not the style value; IconGridItemListener looks the
			// value up again through the shared array.
			styleButton.setTag(i);
			styleButton.setOnClickListener(itemListener);
			itemRef.addView(styleButton, lpX);

			if(j % 2 == 1) {
				itemRef = null;
			}
		}

		// After the loop j has been advanced once more, so it is odd only when the last row holds
		// a single icon; with ten icons j ends at 2 and no spacer is added, while with three it
		// ends at 1 and a Space fills the second half of the last row.
		if(j % 2 != 0) {
			View spaceView = new Space(context);
			itemRef.addView(spaceView, lpX);
		}

		dialog.setButtonText(1, ResourceUtils.getString(
			context, 52));
		dialog.setButtonListener(new IconGridDismissListener(this));
		ScrollView scrollView = new ScrollView(context);
		scrollView.setScrollbarFadingEnabled(false);
		scrollView.addView(layout);
		dialog.setCustomView(scrollView);
		dialog.setSize(280, 0);
		dialog.show();
	}
}
