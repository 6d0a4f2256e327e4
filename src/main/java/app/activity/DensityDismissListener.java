/*
 * Closes the density unit list on any button press, leaving the Resolution, input and unit button
 * unchanged.
 */
package app.activity;

import lib.widget.AlertDialogController;

class DensityDismissListener implements AlertDialogController.OnButtonClickListener {
    DensityClickListener clickListener;

    DensityDismissListener(DensityClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onClick2(AlertDialogController controller, int which) {
        controller.dismiss3();
    }
}
