/*
 * Opens the unit picker for the size dialog's density field. It holds the widgets and the working
 * Resolution that showSizeDialog built. It hands itself to DensityChoiceListener and
 * DensityDismissListener, so both reach the same input, unit button, preset layout and Resolution.
 */
package app.activity;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.util.ArrayList;

import app.exif.Resolution;
import lib.widget.AlertDialogController;
import app.stringkeys.ResourceUtils;
import numbers.FloatFormat;

class DensityClickListener implements View.OnClickListener {

    final ImageOptionsView owner;
    final Context context;
    final Resolution resolution;
    final EditText input;

    final Button button;
    final FrameLayout layout;

    DensityClickListener(ImageOptionsView owner, Context context, Resolution resolution, EditText input, Button button, FrameLayout layout) {
        this.owner = owner;
        this.context = context;
        this.resolution = resolution;
        this.input = input;
        this.button = button;
        this.layout = layout;
    }

    @Override
    public void onClick(View v) {
        AlertDialogController dlg2 = new AlertDialogController(context);
        dlg2.setButtonText(1,
            ResourceUtils.getString(context, 52));
        // The three labels share the first unit label and differ only in the second. They are
        // listed in the same order as the units 1, 2, 3 that updateDensityButtons handles.
        ArrayList<AlertDialogController.ListItem> items = new ArrayList<AlertDialogController.ListItem>();
        String unitLabel = FloatFormat.unitLabel(context, 0);
        items.add(new AlertDialogController.ListItem(unitLabel + "/"
            + FloatFormat.unitLabel(context, 1)));
        items.add(new AlertDialogController.ListItem(unitLabel + "/"
            + FloatFormat.unitLabel(context, 4)));
        items.add(new AlertDialogController.ListItem(unitLabel + "/"
            + FloatFormat.unitLabel(context, 5)));
        // List index 0, 1, 2 stands for Resolution unit 1, 2, 3, and any other unit falls back to
        // index 0. DensityChoiceListener maps the picked index back the same way.
        int selectedIndex = 0;
        if (resolution.getUnit() == 2) {
            selectedIndex = 1;
        } else if (resolution.getUnit() == 3) {
            selectedIndex = 2;
        }
        dlg2.setSingleChoiceItems(items, selectedIndex);
        dlg2.setItemListener(new DensityChoiceListener(this));
        dlg2.setButtonListener(new DensityDismissListener(this));
        dlg2.show();
    }
}
