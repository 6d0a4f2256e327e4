/*
 * Handles taps on the point-count presets and the entry button of the polygon-curve controls. A
 * non-negative Integer tag is stored straight into the shared holder and the refresh runnable
 * runs; a negative tag opens a list dialog of multiples of four, where StepSelectListener stores
 * the picked value. Views without a tag are ignored.
 */
package app.activity;

import android.content.Context;
import android.view.View;

import lib.widget.AlertDialogController;
import app.stringkeys.ResourceUtils;

class StepPickerClickListener implements View.OnClickListener {
	final ObjectMenuPresenter outer;
	final int[] values;
	final Context context;
	final Runnable onChange;

	StepPickerClickListener(ObjectMenuPresenter shapeListener, int[] values, Context context, Runnable onChange) {
		this.outer = shapeListener;
		this.values = values;
		this.context = context;
		this.onChange = onChange;
	}

	@Override
	public void onClick(View view) {
		Integer temp = (Integer)view.getTag();
		if(temp == null) return;
		int value = temp;
		// A negative tag opens the list of all multiples of four
		if(value < 0) {
			int packValue = values[0];

			// The list holds 16 entries, 4 through 64; a current count that is not a multiple of
			// four, or is above 64, leaves the selected index at -1 so no item is preselected.
			final int chunkLimit = 16;
			String[] items = new String[chunkLimit];
			int itemsSelectedIndex = -1;
			for(int index = 0; index < chunkLimit; index ++) {
				int num = (index + 1) * 4;
				String note = num +"";
				items[index] = note;
				if(num == packValue) {
					itemsSelectedIndex = index;
				}
			}
			AlertDialogController dialog = new AlertDialogController(context);
			dialog.setItems(items, itemsSelectedIndex);
			dialog.setButtonText(1, ResourceUtils.getString(
				context, 52));
			dialog.setItemListener(new StepSelectListener(this));
			dialog.setButtonListener(new StepDismissListener(this));
			dialog.show();
			return;
		}

		values[0] = value;

		onChange.run();
	}
}
