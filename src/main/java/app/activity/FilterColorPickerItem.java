/*
 * Edits a ColorOption filter parameter through a color swatch and its button. It either opens a
 * color picker panel or, in color-picker mode, hands control to the parameter view. onBind copies
 * the color and the two mode flags from the parameter, and clicks, onStateChanged and onReset then
 * act on those flags. A collapsed panel is kept in colorPickerDialog so that colors arriving
 * through onStateChanged reach it, and onReset dismisses it.
 */
package app.activity;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import lib.image.filter.ColorOption;
import lib.widget.ColorChip;
import lib.widget.ColorPickerPanel;
import lib.widget.PickerDialog;

class FilterColorPickerItem extends FilterParameterView {
    /**
     * Holds the picker panel only while it is collapsed; expanding the panel or a reset sets this
     * back to null.
     */
    private PickerDialog colorPickerDialog;
    /**
     * Both flags are taken from the parameter in onBind and stay unchanged until the next bind.
     */
    private boolean colorPickerMode;
    private boolean pickerEnabled;
    private final ColorChip colorSwatch;

    public FilterColorPickerItem(Context context, ImageButtonRow toolbar) {
        super(context, toolbar);
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In color-picker mode no panel is built; instead the parameter view is told to
                // update, using the cached enabled flag.
                if (FilterColorPickerItem.this.colorPickerMode) {
                    getParameterView().notifyUpdated(true, FilterColorPickerItem.this.pickerEnabled);
                    return;
                }

                ColorPickerPanel colorPickerPanel = new ColorPickerPanel() {
                    @Override
                    public int getInitialColor() {
                        ColorOption colorParam = (ColorOption) FilterColorPickerItem.this.getFilterParameter();
                        return colorParam.getColor();
                    }

                    @Override
                    public void collapseDialog() {
                        super.collapseDialog();
                        FilterColorPickerItem.this.getParameterView().notifyUpdated(true, FilterColorPickerItem.this.pickerEnabled);
                        // Keeps the collapsed panel so onStateChanged can push colors into it.
                        FilterColorPickerItem.this.colorPickerDialog = this;
                    }

                    @Override
                    public void expandDialog() {
                        FilterColorPickerItem.this.colorPickerDialog = null;
                        super.expandDialog();
                    }

                    @Override
                    public void onColorSelected(int selectedColor) {
                        ColorOption colorParam = (ColorOption) FilterColorPickerItem.this.getFilterParameter();
                        // Skips a null parameter and repeats of the current color, so
                        // onParameterChanged fires only on a real change.
                        if (colorParam != null && selectedColor != colorParam.getColor()) {
                            colorParam.setColor(selectedColor);
                            FilterColorPickerItem.this.colorSwatch.setColor(selectedColor);
                            FilterColorPickerItem.this.getParameterView().onParameterChanged(colorParam.getKey());
                        }
                    }
                };

                ColorOption colorParam = (ColorOption)getFilterParameter();
                // The panel object is already built, but with no parameter it is dropped without
                // being laid out.
                if (colorParam == null) {
                    return;
                }
                colorPickerPanel.setTitle(colorParam.getLabel());
                // The eyedropper is on only if this view allows color picking and the parameter
                // permits it.
                colorPickerPanel.setEyedropperEnabled(getColorPickerEnabled() && colorParam.isEyedropperAllowed());
                colorPickerPanel.setAlphaEnabled(colorParam.isAlphaEnabled());
                colorPickerPanel.buildLayout(context);
            }
        };

        getButton().setOnClickListener(clickListener);
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setGravity(Gravity.CENTER_VERTICAL);
        colorSwatch = new ColorChip(context);
        // The swatch shares the button's listener, so tapping either one opens the same picker.
        colorSwatch.setOnClickListener(clickListener);
        linearLayout.addView(colorSwatch, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        setControlView(linearLayout);
    }

    @Override
    public void onStateChanged(int selectedColor) {
        // In color-picker mode the incoming color goes straight into the parameter. Otherwise it
        // only moves the collapsed panel, and it is dropped when no panel is collapsed.
        if (colorPickerMode) {
            ColorOption colorParam = (ColorOption)getFilterParameter();
            if (colorParam != null) {
                colorParam.setColor(selectedColor);
                getParameterView().onParameterChanged(colorParam.getKey());
            }
        } else {
            PickerDialog pickerDialog = colorPickerDialog;
            if (pickerDialog != null) {
                pickerDialog.setPickerColor(selectedColor);
            }
        }
    }

    @Override
    protected void onReset() {
        PickerDialog pickerDialog = colorPickerDialog;
        if (pickerDialog != null) {
            // Closing the panel and clearing the field keeps a later onStateChanged from reaching
            // a dismissed panel.
            pickerDialog.dismiss();
            colorPickerDialog = null;
        }
        getParameterView().notifyUpdated(false, false);
    }

    @Override
    protected void onBind() {
        // There is no null check here, so a ColorOption parameter must be set before binding.
        ColorOption colorParam = (ColorOption)getFilterParameter();
        colorSwatch.setColor(colorParam.getColor());
        colorPickerMode = colorParam.isColorPickerMode();
        pickerEnabled = colorParam.isPickerEnabled();
    }
}
