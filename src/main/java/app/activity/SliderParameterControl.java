/*
 * Edits an integer filter parameter through a slider, plus a button that opens a range dialog for
 * entering an exact value. Both paths end in updateFilterFromSlider, which writes the slider's
 * value into the bound IntParam and tells the parameter view which key changed. A slider drag
 * commits only when it stops. onBind copies the parameter's bounds, optional pivot and current
 * value onto the slider.
 */
package app.activity;

import android.content.Context;
import android.view.View;

import app.filename.RangeDialog;
import app.filterbase.IntParam;
import lib.widget.LabeledSlider;

class SliderParameterControl extends FilterParameterView {

    private final LabeledSlider slider;

    public SliderParameterControl(Context context, ImageButtonRow parameterView) {
        super(context, parameterView);
        getButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing to edit until a parameter is bound.
                if (getFilterParameter() == null) return;
                RangeDialog.showRange(
                        context, getFilterParameter().getLabel(),
                        new RangeDialog.RangeModel() {
                            @Override
                            public void setValue(int i) {
                                // A value from the dialog is set on the slider first, then
                                // committed as a finished drag would be.
                                slider.setProgress(i);
                                updateFilterFromSlider();
                            }

                            @Override
                            public int getMaximum() {
                                return slider.getMax();
                            }

                            @Override
                            public int getMinimum() {
                                return slider.getMin();
                            }

                            @Override
                            public int getValue() {
                                return slider.getProgress();
                            }

                            @Override
                            public int getDefaultValue() {
                                IntParam sliderParameter = (IntParam) getFilterParameter();
                                return sliderParameter != null ? sliderParameter.getDefaultValue() : 0;
                            }

                            @Override
                            public String formatLabel(int progress) {
                                IntParam sliderParameter = (IntParam) getFilterParameter();
                                return sliderParameter != null ? sliderParameter.formatValue(progress) : null;
                            }
                        });
            }
        });

        slider = new LabeledSlider(context);
        // Placeholder range and value until onBind replaces them with the parameter's own.
        slider.setRange(0, 100);
        slider.setProgress(0);
        slider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
            @Override
            public void onSliderStart(LabeledSlider widget) {
            }

            @Override
            public void onSliderStop(LabeledSlider widget) {
                updateFilterFromSlider();
            }

            // Intermediate progress is not written to the parameter; only onSliderStop commits.
            @Override
            public void onProgressChanged3(LabeledSlider widget, int progress, boolean fromUser) {
            }

            @Override
            public String formatLabel(int progress) {
                // Labels use the parameter's own formatting; with no parameter bound the label is
                // null.
                IntParam sliderParameter = (IntParam) getFilterParameter();
                return sliderParameter != null ? sliderParameter.formatValue(progress) : null;
            }
        });
        setControlView(slider);
    }

    private void updateFilterFromSlider() {
        IntParam param = (IntParam) getFilterParameter();
        int progress = slider.getProgress();
        // Skips unbound or unchanged values, so no change notice is sent for nothing: with the
        // parameter at 40, a stop at 40 does nothing, while a stop at 55 sets 55 and reports the
        // key.
        if (param == null || param.getValue() == progress) return;
        param.setValue(progress);
        getParameterView().onParameterChanged(param.getKey());
    }

    @Override
    protected void onBind() {
        // Expects a parameter to be bound, and to be an IntParam, when called.
        IntParam param = (IntParam) getFilterParameter();
        // With a pivot the slider gets three points, minimum, pivot and maximum; otherwise a plain
        // minimum-to-maximum range.
        if (param.hasPivot()) {
            slider.setPivotRange(
                    param.getMinimum(),
                    param.getPivot(),
                    param.getMaximum());
        } else {
            slider.setRange(
                    param.getMinimum(),
                    param.getMaximum());
        }
        slider.setProgress(param.getValue());
    }
}
