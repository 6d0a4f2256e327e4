package app.activity;

import lib.widget.ColorPickerPanel;
import logging.Logger;

/**
 * Picker bound to the shape's shadow color; collapsing and expanding hand the host over to the
 * panel.
 */
class ColorPickerDialog extends ColorPickerPanel {
	final ColorPickerClickListener outer;

	ColorPickerDialog(ColorPickerClickListener outer) {
		this.outer = outer;
	}

	@Override
	public void dismiss() {
		super.dismiss();
		outer.host.cancel();
	}

	@Override
	public int getInitialColor() {
		return outer.shape.getShadowColor();
	}

	@Override
	public void collapseDialog() {
		super.collapseDialog();
		outer.host.cancel();
		outer.callback.notifySelected(this);
	}

	@Override
	public void expandDialog() {
		outer.callback.notifyDismissed();
		outer.host.confirm();
		super.expandDialog();
	}

	@Override
	public void onColorSelected(int color) {
		outer.shape.setShadowColor(color);
		try {
			// Notification errors are logged so the chip still shows the picked color.
			outer.callback.notifyChanged(outer.shape, outer.index);
		}
		catch (Throwable e) {
			Logger.error(e);
		}
		outer.chip.setColor(color);
	}
}
