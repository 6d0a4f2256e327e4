/*
 * Applies a unit picked from the density unit list. It commits the typed number to the shared
 * Resolution in its current unit, converts it to the picked unit, and writes the converted value
 * back into the size dialog's input.
 */
package app.activity;

import lib.widget.AlertDialogController;
import lib.widget.ViewUtils;

class DensityChoiceListener implements AlertDialogController.OnItemClickListener {
    DensityClickListener clickListener;

    DensityChoiceListener(DensityClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onItemClick(AlertDialogController controller, int which) {
        controller.dismiss3();
        // The field is read before converting, so an edit the user has not yet committed is
        // converted too, not the value the dialog opened with.
        int newValue = ViewUtils.getIntText(clickListener.input, 0);
        clickListener.resolution.setValueWithUnit(newValue, clickListener.resolution.getUnit());
        if (which == 0) {
            clickListener.resolution.convertUnit(1);
        } else if (which == 1) {
            clickListener.resolution.convertUnit(2);
        } else if (which == 2) {
            clickListener.resolution.convertUnit(3);
        }
        clickListener.input.setText("" + clickListener.resolution.getValue());
        ViewUtils.moveCursorToEnd(clickListener.input);
        ImageOptionsView.updateDensityButtons(clickListener.button, clickListener.layout, clickListener.resolution);
    }

}
