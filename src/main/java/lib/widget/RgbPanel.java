/*
 * Keeps one opaque color in step with three sliders. A user move or a step rebuilds the color from
 * all three slider values and passes it on through performAction. updateState and refresh push the
 * color back into the sliders. The slider listener acts only on user changes, and refresh sets the
 * sliders programmatically, so pushing a color in does not send it back out.
 */
package lib.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.stringkeys.ResourceUtils;

/**
 * Tool item with R, G and B sliders over 0..255, each with a stepper label.
 */
class RgbPanel extends AbstractToolItem {
	/**
	 * Indexes 0, 1 and 2 hold red, green and blue, in the order of the labels.
	 */
	private final LabeledSlider[] sliders = new LabeledSlider[3];
	/**
	 * Starts at 0, so the refresh in the constructor shows all three sliders at 0.
	 */
	private int color;

	public RgbPanel(Context context) {
		super(context);
		setOrientation(VERTICAL);
		final String[] labels = {"R", "G", "B"};
		for (int i = 0; i < 3; i++) {
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.bottomMargin = ResourceUtils.dpToPx(context, 8);
			LinearLayout frame = new LinearLayout(context);
			frame.setOrientation(HORIZONTAL);
			addView(frame, lp);

			final LabeledSlider slider = new LabeledSlider(context);
			// 0..255 is the channel range of Color.rgb, so slider values are used unscaled.
			slider.setRange(0, 255);
			slider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
				@Override
				public void onSliderStart(LabeledSlider s) {}

				@Override
				public void onSliderStop(LabeledSlider s) {}

				@Override
				public String formatLabel(int value) {
					return null;
				}

				@Override
				public void onProgressChanged3(LabeledSlider s, int progress, boolean fromUser) {
					if (fromUser) {
						updateColor();
					}
				}
			});
			sliders[i] = slider;

			StepperView label = new StepperView(slider, context);
			label.setText(labels[i]);
			label.setOnEventListener(new StepperView.StepperListener() {
				@Override
				public boolean canStep() {
					return false;
				}

				@Override
				public void onStep(int step) {
					// The stepper has moved the slider already; a programmatic set is not
					// reported as a user change, so the color is updated here.
					updateColor();
				}

				@Override
				public void onShowChanged(boolean show) {
				}
			});
			frame.addView(label, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
			// The label wraps its content, and weight 1 gives the slider the rest of the row.
			frame.addView(slider, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));
		}
		refresh();
	}

	private void updateColor() {
		// Color.rgb sets alpha to 0xff, so the color passed on is always opaque.
		color = Color.rgb(sliders[0].getProgress(), sliders[1].getProgress(), sliders[2].getProgress());
		performAction(color);
	}

	@Override
	public Drawable getIcon() {
		return null;
	}

	@Override
	public String getTitle() {
		return "RGB";
	}

	@Override
	public String getSubtitle() {
		return "RGB";
	}

	@Override
	public void updateState(int newColor) {
		// Alpha is forced to 0xff, so 0x00336699 becomes 0xff336699 and the sliders show 51, 102
		// and 153.
		color = 0xff000000 | newColor;
		refresh();
	}

	@Override
	public void refresh() {
		// LabeledSlider.setProgress reports with fromUser false, so updateColor does not run here
		// and performAction is not triggered.
		sliders[0].setProgress(Color.red(color));
		sliders[1].setProgress(Color.green(color));
		sliders[2].setProgress(Color.blue(color));
	}
}
