/*
 * Handles taps on the point-count presets and the auto button of the curve controls. A
 * non-negative Integer tag is stored straight into the shared holder and the refresh runnable
 * runs; a negative tag opens a list dialog of odd counts, where OddValueSelectListener stores the
 * picked value. Views without a tag are ignored.
 */
package app.activity;

import android.content.Context;
import android.view.View;

import lib.widget.AlertDialogController;
import app.stringkeys.ResourceUtils;

class ValuePickerClickListener implements View.OnClickListener {
	final ObjectMenuPresenter outer;
	final int[] values;
	final Context context;
	final Runnable onChange;

	ValuePickerClickListener(ObjectMenuPresenter shapeListener, int[] values, Context context, Runnable onChange) {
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
		// A negative tag opens the list of all odd values from 3 upward
		if(value < 0) {
			int packValue = values[0];

			// The list holds 15 entries, 3 through 31; an even count or one above 31 leaves the
			// selected index at -1 so no item is preselected.
			final int chunkLimit = 15;
			String[] items = new String[chunkLimit];
			int itemsSelectedIndex = -1;
			for(int index = 0; index < chunkLimit; index ++) {
				int num = (index + 1) * 2 + 1;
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
			dialog.setItemListener(new OddValueSelectListener(this));
			dialog.setButtonListener(new DialogDismissListener(this));
			dialog.show();
			return;
		}

		values[0] = value;

		onChange.run();
	}
}
