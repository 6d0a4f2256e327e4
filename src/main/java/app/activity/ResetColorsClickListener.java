/*
 * Keeps everything a color reset needs and, on click, asks for confirmation through DialogHelper.
 * ResetColorsCallback reads these fields back to reset the adjustment, resync the sliders and open
 * the apply dialog.
 */
package app.activity;

import android.content.Context;
import android.view.View;

import app.filename.DialogHelper;
import app.shape.ColorAdjustment;
import app.shape.GraphicBitmapObject;
import app.stringkeys.ResourceUtils;
import lib.widget.LabeledSlider;

class ResetColorsClickListener implements View.OnClickListener {
	final Context activityContext;
	final ColorAdjustment colorAdjustment;
	final LabeledSlider[] sliders;
	/**
	 * Parallel to sliders: values[i] is the key passed to getValue for slider i, so it needs at
	 * least as many entries as sliders.
	 */
	final int[] values;
	final GraphicBitmapObject layer;
	final OptionPanelBuilder.EditCallback callback;
	final int mode;

	ResetColorsClickListener(Context activityContext, ColorAdjustment colorAdjustment, LabeledSlider[] sliders, int[] values, GraphicBitmapObject layer, OptionPanelBuilder.EditCallback callback, int mode) {
		this.activityContext = activityContext;
		this.colorAdjustment = colorAdjustment;
		this.sliders = sliders;
		this.values = values;
		this.layer = layer;
		this.callback = callback;
		this.mode = mode;
	}

	@Override
	public void onClick(View v) {
		DialogHelper.showConfirmDialog(activityContext, ResourceUtils.getString(activityContext, 59), ResourceUtils.getString(activityContext, 58), ResourceUtils.getString(activityContext, 52), null, new ResetColorsCallback(this), "Reset.Object.Bitmap.Color");
	}
}
