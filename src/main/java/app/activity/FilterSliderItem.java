/*
 * Edits one FloatParam filter value through a labeled slider and through a range dialog opened
 * from the row's button. The slider holds integers, so onBind multiplies values by the parameter's
 * scale and the way back divides by it. Releasing the slider and setting a value in the dialog
 * both go through pushProgressToFilter, which writes the float to the parameter and notifies the
 * parameter view. The dialog's model reads its limits and current value from the slider, so the
 * two share one position.
 */
package app.activity;

import android.content.Context;
import android.view.View;

import app.filename.RangeDialog;
import filter.FloatParam;
import lib.widget.LabeledSlider;

class FilterSliderItem extends FilterParameterView {
    private final LabeledSlider slider;

    public FilterSliderItem(final Context context, ImageButtonRow imageButtonRow) {
        super(context, imageButtonRow);
        getButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RangeDialog.RangeModel rangeModel;
                // With no parameter bound, the button does nothing and no dialog opens.
                if (FilterSliderItem.this.getFilterParameter() == null) {
                    return;
                }
                Context context2 = context;
                String name = FilterSliderItem.this.getFilterParameter().getLabel();
                rangeModel = new RangeDialog.RangeModel() {
                    @Override
                    public String formatLabel(int offset) {
                        FloatParam filterParameter = (FloatParam) FilterSliderItem.this.getFilterParameter();
                        if (filterParameter != null) {
                            // Dialog values are in slider units, e.g. 1234 with scale 1000 is
                            // formatted as 1.234.
                            return filterParameter.format((float) offset / filterParameter.getScale());
                        }
                        return null;
                    }

                    @Override
                    public int getMinimum() {
                        // The limits come from the slider, so they match the range onBind set from
                        // the parameter.
                        return FilterSliderItem.this.slider.getMin();
                    }

                    @Override
                    public int getMaximum() {
                        return FilterSliderItem.this.slider.getMax();
                    }

                    @Override
                    public int getDefaultValue() {
                        FloatParam rangeModel = (FloatParam) FilterSliderItem.this.getFilterParameter();
                        if (rangeModel != null) {
                            // The default is converted into slider units the same way, e.g. 0.5
                            // with scale 100 gives 50; with no parameter the default is 0.
                            return Math.round(rangeModel.getDefaultValue() * rangeModel.getScale());
                        }
                        return 0;
                    }

                    @Override
                    public void setValue(int value) {
                        // Setting the slider's progress does not itself reach the filter, so the
                        // value is pushed right away.
                        FilterSliderItem.this.slider.setProgress(value);
                        FilterSliderItem.this.pushProgressToFilter();
                    }

                    @Override
                    public int getValue() {
                        return FilterSliderItem.this.slider.getProgress();
                    }
                };
                RangeDialog.showRange(context2, name, rangeModel);
            }
        });
        this.slider = new LabeledSlider(context);
        // This range is used until onBind replaces it with one derived from the parameter.
        this.slider.setRange(0, 10000);
        this.slider.setProgress(0);
        this.slider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
            @Override
            public void onSliderStop(LabeledSlider slider) {
                // The filter is updated only when a drag stops; progress changes during the drag
                // do not reach it.
                FilterSliderItem.this.pushProgressToFilter();
            }

            @Override
            public void onSliderStart(LabeledSlider slider) {
            }

            @Override
            public String formatLabel(int progress) {
                FloatParam filterParameter = (FloatParam) FilterSliderItem.this.getFilterParameter();
                if (filterParameter != null) {
                    return filterParameter.format((float) progress / filterParameter.getScale());
                }
                return null;
            }

            @Override
            public void onProgressChanged3(LabeledSlider slider, int progress, boolean fromUser) {
            }
        });
        setControlView(this.slider);
    }

    /**
     * Converts slider units back to a float, e.g. progress 250 with scale 100 gives 2.5; the view
     * is told only when the value changes.
     */
    private void pushProgressToFilter() {
        FloatParam floatParam = (FloatParam) getFilterParameter();
        if (floatParam != null) {
            float progress = (float) this.slider.getProgress() / floatParam.getScale();
            if (floatParam.getValue() != progress) {
                floatParam.setValue(progress);
                getParameterView().onParameterChanged(floatParam.getKey());
            }
        }
    }

    @Override
    protected void onBind() {
        FloatParam floatParam = (FloatParam) getFilterParameter();
        int scale = floatParam.getScale();
        // Limits and value are scaled and rounded the same way, e.g. min 0, max 1 and value 0.25
        // at scale 1000 give range 0..1000 and progress 250.
        this.slider.setRange(Math.round(floatParam.getMinValue() * scale), Math.round(floatParam.getMaxValue() * scale));
        this.slider.setProgress(Math.round(floatParam.getValue() * scale));
    }
}
