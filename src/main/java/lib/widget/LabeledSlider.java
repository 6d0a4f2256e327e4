package lib.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;

import logging.Logger;

/**
 * A seek bar over an integer range with a value label above it and an optional step button at its
 * end. With a pivot the bar is split in two halves, pivot in the middle, so each side may cover a
 * different span; a step then moves the value by one bar position of the side it moves into.
 */
public class LabeledSlider extends LinearLayout {
    /**
     * Sentinel meaning no pivot, so Integer.MIN_VALUE itself cannot be used as a pivot value.
     */
    private static final int NO_PIVOT = Integer.MIN_VALUE;

    public interface OnSliderChangeListener {
        void onSliderStart(LabeledSlider slider);

        void onSliderStop(LabeledSlider slider);

        /**
         * Returns the label text for a value, or null for the plain number.
         */
        String formatLabel(int value);

        void onProgressChanged3(LabeledSlider slider, int progress, boolean fromUser);
    }

    private final TextView labelView;
    private final SeekBar seekBar;
    private final LinearLayout barRow;
    private OnSliderChangeListener listener;
    private StepperView stepper;
    private String stepText;
    private String labelPrefix;
    private boolean labelEnabled = true;
    private int min = 0;
    private int max = 100;
    private int pivot = NO_PIVOT;
    private int stepBase = 0;
    private int progress = 0;

    public LabeledSlider(Context context) {
        super(context);
        setOrientation(VERTICAL);
        labelView = ViewUtils.createGravityTextView(context, Gravity.CENTER);
        labelView.setSingleLine(true);
        // INVISIBLE rather than GONE keeps the label's height reserved, so the bar does not jump
        // when the label shows during a drag.
        labelView.setVisibility(View.INVISIBLE);
        addView(labelView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        barRow = new LinearLayout(context);
        barRow.setOrientation(HORIZONTAL);
        barRow.setGravity(Gravity.CENTER_VERTICAL);
        addView(barRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        seekBar = new AppCompatSeekBar(context);
        barRow.addView(seekBar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int position, boolean fromUser) {
                // Only user drags are mapped back to a value. setProgress positions the bar and
                // calls setValue itself, so handling its callback here would report the change
                // twice.
                if (fromUser) {
                    setValue(fromBar(position), true);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                showLabel();
                if (listener != null) {
                    listener.onSliderStart(LabeledSlider.this);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                hideLabel();
                if (listener != null) {
                    listener.onSliderStop(LabeledSlider.this);
                }
            }
        });
        updateBar();
    }

    // Number of bar positions on one side of the pivot, or over the whole range without one
    private int getHalf() {
        // A positive stepBase fixes the count. Otherwise each value gets one position, and with a
        // pivot the longer side sets the count for both halves. For -100, 0, 50 that is 100 per
        // half, so the bar has 200 positions.
        if (stepBase > 0) {
            return stepBase;
        }
        return pivot == NO_PIVOT ? Math.max(max - min, 1) : Math.max(Math.max(pivot - min, max - pivot), 1);
    }

    /**
     * Without a pivot, range 0..100 with stepBase 10 maps position 3 to 30. With a pivot, each
     * half scales by its own side: for -100, 0, 50 with 100 per half, position 150 gives 25 and
     * position 50 gives -50.
     */
    private int fromBar(int position) {
        int half = getHalf();
        if (pivot == NO_PIVOT) {
            return min + Math.round((float) position * (max - min) / half);
        }
        int side = position < half ? pivot - min : max - pivot;
        return pivot + Math.round((float) (position - half) * side / half);
    }

    private int toBar(int value) {
        int half = getHalf();
        if (pivot == NO_PIVOT) {
            // An empty range, where max equals min, puts the thumb at position 0.
            return max > min ? Math.round((float) (value - min) * half / (max - min)) : 0;
        }
        int side = value < pivot ? pivot - min : max - pivot;
        // A side of zero length, where the pivot equals min or max, leaves the thumb in the
        // middle.
        return side > 0 ? half + Math.round((float) (value - pivot) * half / side) : half;
    }

    private void updateBar() {
        // With a pivot the bar holds two halves of getHalf positions each.
        seekBar.setMax(pivot == NO_PIVOT ? getHalf() : getHalf() * 2);
        seekBar.setProgress(toBar(progress));
        updateLabel();
    }

    private void setValue(int value, boolean fromUser) {
        // The value is clamped before it is stored and reported, so listeners never see a value
        // outside min..max.
        progress = Math.max(min, Math.min(max, value));
        updateLabel();
        if (listener != null) {
            // A throwing listener is only logged, so it cannot break the drag or the caller of
            // setProgress.
            try {
                listener.onProgressChanged3(this, progress, fromUser);
            } catch (Exception e) {
                Logger.error(e);
            }
        }
    }

    private String getValueText() {
        String text = listener != null ? listener.formatLabel(progress) : null;
        return text != null ? text : String.valueOf(progress);
    }

    private void updateLabel() {
        String text = getValueText();
        labelView.setText(labelPrefix != null ? labelPrefix + " " + text : text);
        // The stepper shows the live value only when it was added without fixed text.
        if (stepper != null && stepText == null) {
            stepper.setText(text);
        }
    }

    public void setOnSliderChangeListener(OnSliderChangeListener listener) {
        this.listener = listener;
        // The label text may come from the new listener's formatLabel, so it is redrawn.
        updateLabel();
    }

    public void setRange(int min, int max) {
        this.min = min;
        this.max = max;
        this.pivot = NO_PIVOT;
        // Progress is clamped into the new range and the bar is rebuilt. The listener gets no
        // callback for the clamp.
        progress = Math.max(min, Math.min(max, progress));
        updateBar();
    }

    public void setPivotRange(int min, int pivot, int max) {
        this.min = min;
        this.max = max;
        this.pivot = pivot;
        progress = Math.max(min, Math.min(max, progress));
        updateBar();
    }

    /**
     * Number of bar positions per side (or over the range); 0 gives one position per value.
     */
    public void setStepBase(int stepBase) {
        // A stepBase of 0 or less falls back to one position per value.
        this.stepBase = stepBase;
        updateBar();
    }

    public int getMin() {
        return min;
    }

    public int getMax() {
        return max;
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Reports the change with fromUser false.
     */
    public void setProgress(int value) {
        // The bar moves to the clamped value. setValue clamps the same value again before storing
        // it.
        seekBar.setProgress(toBar(Math.max(min, Math.min(max, value))));
        setValue(value, false);
    }

    /**
     * The value change of one bar position up or down from the current value, at least 1.
     */
    public int getStep(boolean up) {
        int half = getHalf();
        int span = max - min;
        if (pivot != NO_PIVOT) {
            // At the pivot itself, up uses the upper side's span and down uses the lower side's.
            // For -100, 0, 50 with stepBase 10, a step up from 0 is 5 and a step down is 10.
            span = (up ? progress >= pivot : progress > pivot) ? max - pivot : pivot - min;
        }
        return Math.max(1, Math.round((float) span / half));
    }

    public void setLabelEnabled(boolean enabled) {
        labelEnabled = enabled;
        // A disabled label is GONE and takes no space. showLabel and hideLabel then leave it
        // alone.
        labelView.setVisibility(enabled ? View.INVISIBLE : View.GONE);
    }

    public void setLabelPrefix(String prefix) {
        labelPrefix = prefix;
        updateLabel();
    }

    public void setLabelGravity(int gravity) {
        labelView.setGravity(gravity);
    }

    public void showLabel() {
        if (labelEnabled) {
            labelView.setVisibility(View.VISIBLE);
        }
    }

    public void hideLabel() {
        if (labelEnabled) {
            labelView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Adds a step button after the bar; it shows the text, or the current value when text is
     * null, and a step is reported to the listener as a whole user change.
     */
    public void addStepButton(String text) {
        stepText = text;
        stepper = new StepperView(this, getContext());
        stepper.setSingleLine(true);
        stepper.setOnEventListener(new StepperView.StepperListener() {
            @Override
            public boolean canStep() {
                return false;
            }

            @Override
            public void onShowChanged(boolean show) {
            }

            @Override
            public void onStep(int direction) {
                // The current progress is reported with fromUser true, framed by start and stop as
                // a drag would be. The direction is not used here.
                if (listener != null) {
                    listener.onSliderStart(LabeledSlider.this);
                    listener.onProgressChanged3(LabeledSlider.this, progress, true);
                    listener.onSliderStop(LabeledSlider.this);
                }
            }
        });
        stepper.setText(text != null ? text : getValueText());
        barRow.addView(stepper, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The bar and the stepper have their own enabled state, so they are set explicitly. The
        // label is left as it is.
        seekBar.setEnabled(enabled);
        if (stepper != null) {
            stepper.setEnabled(enabled);
        }
    }
}
