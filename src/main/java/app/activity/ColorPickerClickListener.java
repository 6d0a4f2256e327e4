/*
 * Opens a ColorPickerDialog when the view is clicked, with title string 636 and the eyedropper
 * flag captured at construction. The dialog is given this listener itself, so every object it can
 * reach comes from the fields set in the constructor. Those fields must stay valid while the
 * picker is open.
 */
package app.activity;

import android.content.Context;
import android.view.View;

import app.shape.BaseShape;
import app.stringkeys.ResourceUtils;
import lib.widget.ColorChip;
import lib.widget.ColorPickerPanel;

class ColorPickerClickListener implements View.OnClickListener {
	final BaseShape shape;
	final OptionPanelBuilder.EditCallback callback;
	final int index;
	final ColorChip chip;
	final OptionPanelBuilder.PanelHost host;
	final Context context;
	final boolean eyedropperEnabled;

	ColorPickerClickListener(BaseShape shape, OptionPanelBuilder.EditCallback callback, int index, ColorChip chip, OptionPanelBuilder.PanelHost host, Context context, boolean eyedropperEnabled) {
		this.shape = shape;
		this.callback = callback;
		this.index = index;
		this.chip = chip;
		this.host = host;
		this.context = context;
		this.eyedropperEnabled = eyedropperEnabled;
	}

	@Override
	public void onClick(View v) {
		ColorPickerPanel cp = new ColorPickerDialog(this);
		cp.setTitle(ResourceUtils.getString(context, 636));
		cp.setEyedropperEnabled(eyedropperEnabled);
		cp.buildLayout(context);
	}
}
