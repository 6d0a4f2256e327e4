/*
 * Edits a color through three rows of controls for hue, saturation and value, each pairing a
 * StepperView label with a slider. A user change on a slider, a stepper step, or a hue picked in a
 * ColorWheelDialog runs updateColor. updateColor reads all three sliders into hsv, converts them
 * to an opaque color and passes it to performAction. In the other direction, updateState and
 * refresh convert the stored color to HSV and set the sliders, whose listeners react only to user
 * changes. Saturation and value are kept as whole percents from 0 to 100.
 */
package lib.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.stringkeys.ResourceUtils;

class HsvSliderPanel extends AbstractToolItem {

	private final HueSlider hueSlider;
	private final LabeledSlider saturationSlider;
	private final LabeledSlider valueSlider;
	/**
	 * Scratch HSV triple shared by updateColor and refresh.
	 */
	private final float[] hsv = new float[3];
	/**
	 * The full ARGB color.
	 */
	private int color;

	public HsvSliderPanel(Context context) {
		super(context);

		setOrientation(VERTICAL);

		// One LayoutParams instance is reused for all three rows: full width, wrapped height, 8dp
		// below each.
		final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.bottomMargin = ResourceUtils.dpToPx(context, 8);

		// Labels take their natural width and the row's full height.
		final LinearLayout.LayoutParams lpw = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);

		// The hue slider fills the rest of its row with a 4dp gap after the label; lps does the
		// same for the other two sliders without the gap.
		final LinearLayout.LayoutParams lph = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);
		lph.setMarginStart(ResourceUtils.dpToPx(context, 4));

		final LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);

		final LinearLayout frame1 = new LinearLayout(context);
		frame1.setOrientation(HORIZONTAL);
		addView(frame1, lp);

		final StepperView hue_label = new StepperView(context);
		hue_label.setText("H");
		hue_label.setOnEventListener(new StepperView.StepperListener() {

			@Override
			public boolean canStep() {
				// Instead of stepping, the H label opens a ColorWheelDialog seeded with the
				// current hue; together with the empty onStep, this label changes the hue only
				// through the dialog.
				final int h = hueSlider.getHue();
				ColorWheelDialog dlg = new ColorWheelDialog();
				dlg.showColorWheel(context, h, new ColorWheelDialog.OnColorSelectedListener() {

					@Override
					public void onHueSelected(int hue) {
						// A hue chosen in the dialog is written to the slider and then reported
						// explicitly, since this setHue call is not a user change.
						hueSlider.setHue(hue);
						updateColor();
					}
				});
				return true;
			}

			@Override
			public void onStep(int step) {
			}

			@Override
			public void onShowChanged(boolean show) {
			}
		});
		frame1.addView(hue_label, lpw);

		hueSlider = new HueSlider(getContext());
		hueSlider.setOnSliderChangeListener(new HueSlider.OnHueChangeListener() {
			@Override
			public void onHueChanged(HueSlider slider, int hue, boolean formUser) {
				// Only changes flagged as coming from the user rebuild the color.
				if (formUser) {
					updateColor();
				}
			}
		});
		frame1.addView(hueSlider, lph);

		final LinearLayout frame2 = new LinearLayout(context);
		frame2.setOrientation(HORIZONTAL);
		addView(frame2, lp);

		final StepperView saturation_label = new StepperView(context);
		saturation_label.setText("S");

		saturation_label.setOnEventListener(new StepperView.StepperListener() {

			@Override
			public boolean canStep() {
				// ClickHelper.allowStep always returns false, so this label's canStep answers
				// false.
				return ClickHelper.allowStep(this);
			}

			@Override
			public void onStep(int step) {
				// A step moves saturation by step percent from the current progress, then the
				// color is rebuilt from all three sliders.
				int p = saturationSlider.getProgress();
				saturationSlider.setProgress(p + step);
				updateColor();
			}

			@Override
			public void onShowChanged(boolean show) {
				if (show) {
					saturationSlider.showLabel();
				} else {
					saturationSlider.hideLabel();
				}
			}
		});

		frame2.addView(saturation_label, lpw);

		saturationSlider = new LabeledSlider(getContext());
		// The range 0..100 matches the percent scale used in updateColor and refresh.
		saturationSlider.setRange(0, 100);
		saturationSlider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {

			@Override
			public void onSliderStart(LabeledSlider slider) {}

			@Override
			public void onSliderStop(LabeledSlider slider) {}

			@Override
			public String formatLabel(int value) {
				return null;
			}

			@Override
			public void onProgressChanged3(LabeledSlider slider, int progress, boolean fromUser) {
				if (fromUser) {
					updateColor();
				}
			}

		});
		frame2.addView(saturationSlider, lps);

		final LinearLayout frame3 = new LinearLayout(context);
		frame3.setOrientation(HORIZONTAL);
		addView(frame3, lp);

		final StepperView value_label = new StepperView(context);
		value_label.setText("V");

		value_label.setOnEventListener(new StepperView.StepperListener() {

			@Override
			public boolean canStep() {
				return ClickHelper.allowStep(this);
			}

			@Override
			public void onStep(int step) {
				// Same as the saturation row: value moves by step percent, then the color is
				// rebuilt.
				int p = valueSlider.getProgress();
				valueSlider.setProgress(p + step);
				updateColor();
			}

			@Override
			public void onShowChanged(boolean show) {
				if (show) {
					valueSlider.showLabel();
				} else {
					valueSlider.hideLabel();
				}
			}
		});
		frame3.addView(value_label, lpw);

		valueSlider = new LabeledSlider(getContext());
		valueSlider.setRange(0, 100);
		valueSlider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {

			@Override
			public void onSliderStart(LabeledSlider slider) {}

			@Override
			public void onSliderStop(LabeledSlider slider) {}

			@Override
			public String formatLabel(int value) {
				return null;
			}

			@Override
			public void onProgressChanged3(LabeledSlider slider, int progress, boolean fromUser) {
				if (fromUser) {
					updateColor();
				}
			}
		});
		frame3.addView(valueSlider, lps);

		refresh();
	}

	private void updateColor() {
		hsv[0] = hueSlider.getHue();
		// Percent to fraction: progress 50 becomes 0.5.
		hsv[1] = saturationSlider.getProgress() / 100f;
		hsv[2] = valueSlider.getProgress() / 100f;

		// Color.HSVToColor returns full alpha, so the stored color stays opaque.
		color = Color.HSVToColor(hsv);
		performAction(color);
	}
	
	@Override
	public Drawable getIcon() {
		return null;
	}
	
	@Override
	public String getTitle() {
		return "HSV";
	}
	
	@Override
	public String getSubtitle() {
		return "HSV";
	}
	
	@Override
	public void updateState(int color) {
		// Forces full alpha so refresh and later updates work on an opaque color.
		this.color = 0xff000000 | color;
		refresh();
	}
	
	@Override
	public void refresh() {
		// colorToHSV ignores alpha; the field starts at 0, so the constructor's refresh sets H, S
		// and V all to 0.
		Color.colorToHSV(color, hsv);
		hueSlider.setHue(Math.round(hsv[0]));
		// Rounds to whole percents, so saturation 0.456 shows as 46, and a later updateColor uses
		// 0.46, not the original value.
		saturationSlider.setProgress(Math.round(hsv[1] * 100f));
		valueSlider.setProgress(Math.round(hsv[2] * 100f));
	}
}
