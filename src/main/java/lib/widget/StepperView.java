/*
 * A compact stepper that normally shows a text button. Tapping that button swaps in a row of minus
 * and plus buttons, and a delayed message 0 on the WeakHandler swaps them back after 2000 ms. Each
 * minus or plus press restarts that timer, moves the attached slider by its step, and reports -1
 * or +1 to the listener. The listener also hears each show and hide through onShowChanged, and its
 * exceptions are logged. When incDecAlwaysVisible is set, the row stays shown and the timeout only
 * hides the slider label.
 */
package lib.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import logging.Logger;
import app.resources3.DrawableIds;
import app.storage2.WeakHandler;
import app.stringkeys.ResourceUtils;

public class StepperView extends FrameLayout implements WeakHandler.MessageListener {
    /**
     * Its delayed message with what 0 is the hide timeout. onMessage2 receives it.
     */
    private final WeakHandler handler = new WeakHandler(this);
    private StepperListener eventListener;
    private boolean incDecAlwaysVisible;
    private ImageButton minusButton;
    private ImageButton plusButton;
    private LabeledSlider slider;
    private LinearLayout stepperRow;
    private Button textButton;
    private CharSequence text;

    public interface StepperListener {
        boolean canStep();

        void onShowChanged(boolean z);

        void onStep(int i);
    }

    public StepperView(Context context) {
        super(context);
        initViews(context);
    }

    public StepperView(LabeledSlider labeledSlider, Context context) {
        super(context);
        initViews(context);
        setSlider(labeledSlider);
    }

    /**
     * Visibility 0 is VISIBLE and 4 is INVISIBLE. Both children sit on top of each other in the
     * FrameLayout. INVISIBLE rather than GONE keeps the hidden child in measurement, so the view's
     * size does not change when the two are swapped. The listener is told false even when the row
     * is kept visible.
     */
    private void resetView() {
        if (!this.incDecAlwaysVisible) {
            this.textButton.setVisibility(0);
            this.stepperRow.setVisibility(4);
        }
        LabeledSlider labeledSlider = this.slider;
        if (labeledSlider != null) {
            labeledSlider.hideLabel();
        }
        StepperListener stepperListener = this.eventListener;
        if (stepperListener != null) {
            try {
                stepperListener.onShowChanged(false);
            } catch (Throwable th) {
                Logger.error(th);
            }
        }
    }

    private void initViews(Context context) {
        ColorStateList x = ResourceUtils.getIconTint(context);
        Button createPlainButton = ViewUtils.createPlainButton(context);
        this.textButton = createPlainButton;
        createPlainButton.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                // When a listener exists and canStep returns true, the tap is ignored. The
                // controls appear only when there is no listener or it returns false.
                if (StepperView.this.eventListener != null && StepperView.this.eventListener.canStep()) {
                    return;
                }
                StepperView.this.showControls();
            }
        });
        addView(this.textButton);
        LinearLayout linearLayout = new LinearLayout(context);
        this.stepperRow = linearLayout;
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setGravity(Gravity.CENTER);
        linearLayout.setVisibility(View.INVISIBLE);
        addView(linearLayout);
        ImageButton createImageButton = ViewUtils.createImageButton(context);
        this.minusButton = createImageButton;
        createImageButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.minusIcon, x));
        ViewUtils.setRepeatClickListener(this.minusButton, new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                StepperView.this.showControls();
                if (StepperView.this.slider != null) {
                    // The slider is moved by whatever getStep(false) returns. For example, with a
                    // step of 5, progress 50 becomes 45.
                    StepperView.this.slider.setProgress(StepperView.this.slider.getProgress() - StepperView.this.slider.getStep(false));
                }
                if (StepperView.this.eventListener != null) {
                    try {
                        // The slider is updated before this call, so the listener already sees the
                        // new progress.
                        StepperView.this.eventListener.onStep(-1);
                    } catch (Throwable th) {
                        Logger.error(th);
                    }
                }
            }
        });
        linearLayout.addView(this.minusButton);
        ImageButton createCheckBox2 = ViewUtils.createImageButton(context);
        this.plusButton = createCheckBox2;
        createCheckBox2.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.plusIcon, x));
        ViewUtils.setRepeatClickListener(this.plusButton, new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                StepperView.this.showControls();
                if (StepperView.this.slider != null) {
                    // Same as minus, but adds getStep(true). With a step of 5, progress 50 becomes
                    // 55.
                    StepperView.this.slider.setProgress(StepperView.this.slider.getProgress() + StepperView.this.slider.getStep(true));
                }
                if (StepperView.this.eventListener != null) {
                    try {
                        StepperView.this.eventListener.onStep(1);
                    } catch (Throwable th) {
                        Logger.error(th);
                    }
                }
            }
        });
        linearLayout.addView(this.plusButton);
    }

    /**
     * Drops any pending timeout and hides the controls at once, instead of waiting for the delay.
     */
    private void cancelTimeout() {
        this.handler.removeMessages(0);
        resetView();
    }

    /**
     * The old message is removed before a new one is posted, so each press restarts the 2000 ms
     * window. Presses at 0 s and 1.5 s hide the controls at 3.5 s.
     */
    private void showControls() {
        this.handler.removeMessages(0);
        this.handler.sendEmptyMessageDelayed(0, 2000L);
        this.textButton.setVisibility(4);
        this.stepperRow.setVisibility(View.VISIBLE);
        LabeledSlider labeledSlider = this.slider;
        if (labeledSlider != null) {
            labeledSlider.showLabel();
        }
        StepperListener stepperListener = this.eventListener;
        if (stepperListener != null) {
            try {
                stepperListener.onShowChanged(true);
            } catch (Throwable th) {
                Logger.error(th);
            }
        }
    }

    @Override // app.storage2.WeakHandler.MessageListener
    public void onMessage2(WeakHandler handler, Message message) {
        // Only this view's own handler and message 0 trigger the reset.
        if (handler == this.handler && message.what == 0) {
            resetView();
        }
    }

    public CharSequence getText() {
        return this.text;
    }

    @Override // android.view.View
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Resets the view so that no timeout is left pending after detachment.
        cancelTimeout();
    }

    @Override // android.view.View
    protected void onVisibilityChanged(View view, int i) {
        super.onVisibilityChanged(view, i);
        // Any visibility other than VISIBLE (0) cancels the timer and resets the view immediately.
        if (i != 0) {
            cancelTimeout();
        }
    }

    @Override // android.view.View
    public void setEnabled(boolean z) {
        // ViewGroup.setEnabled does not pass the state on to children, so each button is enabled
        // or disabled explicitly.
        this.textButton.setEnabled(z);
        this.minusButton.setEnabled(z);
        this.plusButton.setEnabled(z);
        super.setEnabled(z);
    }

    /**
     * Only a real change does anything. Turning it off shows the text button right away, without
     * waiting for the timeout.
     */
    public void setIncDecAlwaysVisible(boolean z) {
        if (this.incDecAlwaysVisible != z) {
            this.incDecAlwaysVisible = z;
            if (z) {
                this.textButton.setVisibility(4);
                this.stepperRow.setVisibility(View.VISIBLE);
            } else {
                this.textButton.setVisibility(0);
                this.stepperRow.setVisibility(4);
            }
        }
    }

    public void setMaxLines(int i) {
        this.textButton.setMaxLines(i);
    }

    public void setMaxWidth(int i) {
        this.textButton.setMaxWidth(i);
    }

    public void setOnEventListener(StepperListener stepperListener) {
        this.eventListener = stepperListener;
    }

    public void setSingleLine(boolean z) {
        this.textButton.setSingleLine(z);
    }

    public void setSlider(LabeledSlider labeledSlider) {
        this.slider = labeledSlider;
    }

    public void setText(CharSequence charSequence) {
        // The text is kept here so that getText returns the value exactly as it was passed in.
        this.text = charSequence;
        this.textButton.setText(charSequence);
    }
}
