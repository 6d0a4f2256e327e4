/*
 * Edits a filter's hue parameter with a slider, plus a button that opens a color wheel. A hue
 * picked on the wheel is pushed into the slider. Slider changes go through applyHue, which writes
 * the parameter and tells the parameter view its key changed only when the value differs. onBind
 * copies the bound parameter's value into the slider.
 */
package app.activity;

import android.content.Context;
import android.view.View;

import filter.HueParameter;
import lib.widget.ColorWheelDialog;
import lib.widget.HueSlider;

class HueFilterControl extends FilterParameterView {

    private final HueSlider hueSlider;

    public HueFilterControl(Context context, ImageButtonRow rootLayout) {
        super(context, rootLayout);

        getButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HueParameter filterParameter =
                        (HueParameter) getFilterParameter();
                // With no bound parameter the button does nothing.
                if (filterParameter == null) {
                    return;
                }

                ColorWheelDialog colorPicker = new ColorWheelDialog();
                colorPicker.showColorWheel(
                        context,
                        filterParameter.getValue(),
                        new ColorWheelDialog.OnColorSelectedListener() {
                            @Override
                            public void onHueSelected(int hue) {
                                // The wheel's result goes only to the slider; the parameter is
                                // written by applyHue.
                                hueSlider.setHue(hue);
                            }
                        });
            }
        });

        hueSlider = new HueSlider(context);
        hueSlider.setTracking(false);
        hueSlider.setOnSliderChangeListener(
                new HueSlider.OnHueChangeListener() {
                    @Override
                    public void onHueChanged(
                            HueSlider sender, int color, boolean byUser) {
                        applyHue();
                    }
                });
        setControlView(hueSlider);
    }

    private void applyHue() {
        HueParameter filterParameter =
                (HueParameter) getFilterParameter();
        int color = hueSlider.getHue();
        // Unchanged values are skipped, so setting the slider to the stored hue, as onBind does,
        // sends no change notice.
        if (filterParameter == null
                || filterParameter.getValue() == color) {
            return;
        }

        filterParameter.setValue(color);
        // The parent view is told the key so it can act on the change.
        getParameterView().onParameterChanged(filterParameter.getKey());
    }

    @Override
    protected void onBind() {
        HueParameter filterParameter =
                (HueParameter) getFilterParameter();
        hueSlider.setHue(filterParameter.getValue());
    }

}
