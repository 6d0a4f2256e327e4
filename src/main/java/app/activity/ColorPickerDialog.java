package app.activity;

import logging.Logger;

import lib.widget.ColorPickerPanel;

/**
 * Picker that starts from the task's current background colour and writes the selection back to
 * it, or from an object's shadow colour (ColorPickerClickListener).
 */
class ColorPickerDialog extends ColorPickerPanel {
    final ColorPickClickListener clickListener;
    /** Set only for an object's shadow colour, whose picker hands the option panel over while collapsed */
    final ColorPickerClickListener outer;

    ColorPickerDialog(ColorPickClickListener l) {
        super();
        this.clickListener = l;
        this.outer = null;
    }

    ColorPickerDialog(ColorPickerClickListener outer) {
        this.clickListener = null;
        this.outer = outer;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        if (outer != null) outer.host.cancel();
    }

    @Override
    public int getInitialColor() {
        return outer != null ? outer.shape.getShadowColor() : clickListener.fitResize.backgroundColor;
    }

    @Override
    public void collapseDialog() {
        super.collapseDialog();
        if (outer == null) return;
        outer.host.cancel();
        outer.callback.notifySelected(this);
    }

    @Override
    public void expandDialog() {
        if (outer != null) {
            outer.callback.notifyDismissed();
            outer.host.confirm();
        }
        super.expandDialog();
    }

    @Override
    public void onColorSelected(int selectedColor) {
        if (outer != null) {
            outer.shape.setShadowColor(selectedColor);
            try {
                // Notification errors are logged so the chip still shows the picked color.
                outer.callback.notifyChanged(outer.shape, outer.index);
            } catch (Throwable e) {
                Logger.error(e);
            }
            outer.chip.setColor(selectedColor);
            return;
        }
        clickListener.fitResize.backgroundColor = selectedColor;
        // Refreshes the chip so it matches the stored value.
        clickListener.colorChip.setColor(clickListener.fitResize.backgroundColor);
    }
}
