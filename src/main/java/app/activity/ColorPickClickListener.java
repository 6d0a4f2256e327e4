/*
 * Opens a colour picker when the chip is clicked, with alpha enabled and the eyedropper off. The
 * picker starts from the task's background colour and, on selection, writes the new colour back to
 * the task and the chip.
 */
package app.activity;

import android.content.Context;
import android.view.View;

import lib.widget.ColorChip;
import app.stringkeys.ResourceUtils;

class ColorPickClickListener implements View.OnClickListener {
    final FitResize fitResize;
    final ColorChip colorChip;
    final Context context;

    ColorPickClickListener(FitResize f, ColorChip c, Context ctx) {
        this.fitResize = f;
        this.colorChip = c;
        this.context = ctx;
    }

    @Override
    public void onClick(View v) {
        var dialog = new ColorPickerDialog(this);
        dialog.setTitle(ResourceUtils.getString(context, 142));
        dialog.setEyedropperEnabled(false);
        dialog.setAlphaEnabled(true);
        dialog.buildLayout(context);
    }
}
