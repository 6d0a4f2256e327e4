/*
 * Once the reset is confirmed, restores the adjustment to its defaults, moves each slider to the
 * value for its matching key, and opens the apply dialog. Cancelling changes nothing.
 */
package app.activity;

import app.filename.DialogHelper;

class ResetColorsCallback implements DialogHelper.Callback {
	final ResetColorsClickListener outer;

	ResetColorsCallback(ResetColorsClickListener outer) {
		this.outer = outer;
	}

	@Override
	public void onCancel() {
	}

	@Override
	public void onConfirm() {
		outer.colorAdjustment.reset2();
		int i = 0;
		for (; i < outer.sliders.length; i++) {
			outer.sliders[i].setProgress(outer.colorAdjustment.getValue(outer.values[i]));
		}
		OptionPanelBuilder.showApplyDialog(outer.activityContext, outer.layer, outer.colorAdjustment, outer.callback, outer.mode);
	}
}
