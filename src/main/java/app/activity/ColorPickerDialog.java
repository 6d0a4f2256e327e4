package app.activity;

import lib.widget.ColorPickerPanel;

/**
 * Picker that starts from the task's current background colour and writes the selection back to
 * it.
 */
class ColorPickerDialog extends ColorPickerPanel {
    final ColorPickClickListener clickListener;

    ColorPickerDialog(ColorPickClickListener l) {
        super();
        this.clickListener = l;
    }

    @Override
    public int getInitialColor() {
        return clickListener.fitResize.backgroundColor;
    }

    @Override
    public void onColorSelected(int selectedColor) {
        clickListener.fitResize.backgroundColor = selectedColor;
        // Refreshes the chip so it matches the stored value.
        clickListener.colorChip.setColor(clickListener.fitResize.backgroundColor);
    }
}
