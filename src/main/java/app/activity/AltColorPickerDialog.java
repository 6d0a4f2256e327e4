/*
 * Color picker panel tied to one listener. It starts from the shape's inner shadow color and
 * writes each picked color back to the shape. It then notifies the edit callback and recolors the
 * chip, and it forwards dismiss, collapse and expand to the host and the callback.
 */
package app.activity;

import lib.widget.ColorPickerPanel;
import logging.Logger;

class AltColorPickerDialog extends ColorPickerPanel {
	final AltColorPickerClickListener outer;

	AltColorPickerDialog(AltColorPickerClickListener outer) {
		this.outer = outer;
	}

	@Override
	public void dismiss() {
		super.dismiss();
		outer.host.cancel();
	}

	@Override
	public int getInitialColor() {
		return outer.shape.getInnerShadowColor();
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
		outer.shape.setInnerShadowColor(color);
		// A failing change callback is logged and swallowed, so the chip still shows the new
		// color.
		try {
			outer.callback.notifyChanged(outer.shape, outer.index);
		}
		catch (Throwable e) {
			Logger.error(e);
		}
		outer.chip.setColor(color);
	}
}
