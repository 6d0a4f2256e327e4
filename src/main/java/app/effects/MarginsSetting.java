/*
 * Holds four percentage margins as a text value of the form L=..,T=..,R=..,B=.. and offers a
 * dialog with one slider per margin to edit them. parseValue turns the stored text into the
 * margins array. showEditor writes new text back through setValue only when the sliders produce a
 * different string, and scaleMargin applies a margin to a pixel size. The array is indexed 0 left,
 * 1 top, 2 right, 3 bottom, while getText and the dialog show the sides as left, right, top,
 * bottom.
 */
package app.effects;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import app.stringkeys.ResourceUtils;
import app.storage2.FormatUtils;
import logging.Logger;
import filter.SettingsPanel;
import lib.widget.AlertDialogController;
import androidx.gridlayout.widget.GridLayout;
import lib.widget.LabeledSlider;
import lib.widget.StepperView;

public class MarginsSetting extends SettingsPanel {

	public MarginsSetting(
		String name,
		String title) {
		// The default text and the array both start at 100 for every side. The field initializer
		// has already created the array before this body runs.
		super(name, title, formatMargins(100, 100, 100, 100));
		margins[0] = 100;
		margins[1] = 100;
		margins[2] = 100;
		margins[3] = 100;
	}

	public static String formatMargins(
		int left,
		int top,
		int right,
		int bottom) {
		return "L=" + left + ",T=" + top + ",R=" + right + ",B=" + bottom;
	}

	@Override
	public String getText() {
		// Sides are listed as left, right, top, bottom, not in array order.
		return new StringBuilder()
			.append(FormatUtils.formatPercentLong(margins[0]))
			.append(',')
			.append(FormatUtils.formatPercentLong(margins[2]))
			.append(',')
			.append(FormatUtils.formatPercentLong(margins[1]))
			.append(',')
			.append(FormatUtils.formatPercentLong(margins[3]))
			.toString();
	}

	@Override
	public void parseValue() {
		// Every side is reset to 100 first, so a side missing from the text keeps the default.
		margins[0] = 100;
		margins[1] = 100;
		margins[2] = 100;
		margins[3] = 100;
		// Each comma-separated piece must be key=value. Pieces without a value or with an unknown
		// key are skipped, and a repeated key keeps its last value. A number that fails to parse
		// falls back to 100 and is logged. Parsed numbers are not clamped to 0..100.
		String[] lines1 = getValue().split(",");
		if ( lines1 != null ) {
			for( String line1 : lines1 ) {
				String[] items = line1.split("=");
				if ( items == null || items.length < 2 ) {
					continue;
				}
				int index = -1;
				if ( "L".equals(items[0]) ) {
					index = 0;
				} else if ( "T".equals(items[0]) ) {
					index = 1;
				} else if ( "R".equals(items[0]) ) {
					index = 2;
				} else if ( "B".equals(items[0]) ) {
					index = 3;
				}
				if ( index >= 0 ) {
					try {
						margins[index] = Integer.parseInt(items[1]);
					} catch( Exception e ) {
						margins[index] = 100;
						Logger.error(e);
					}
				}
			}
		}
	}

	@Override
	public void showEditor(
		final Context context,
		final EditCallback callback,
		final boolean isFunction) {
		final AlertDialogController handler = new AlertDialogController(context);
		LinearLayout layout1 = new LinearLayout(context);
		layout1.setOrientation(LinearLayout.VERTICAL);
		GridLayout layout2 = new GridLayout(context);
		ScrollView scroller = new ScrollView(context);
		scroller.setScrollbarFadingEnabled(false);
		scroller.addView(layout2);
		layout1.addView(scroller, new LinearLayout.LayoutParams(-1, -2, 1));
		final int maxWidth = ResourceUtils.dpToPx(context, 120);
		// marginIndex maps grid row to array index, so the rows show left, right, top, bottom
		// while sliderMargin is still filled in array order for formatMargins.
		final int[] marginIndex = new int[]{0, 2, 1, 3};
		final String[] itemLabels = new String[]{
			ResourceUtils.getString(context, 109), ResourceUtils.getString(context, 111), ResourceUtils.getString(context, 112), ResourceUtils.getString(context, 114)
		};
		final LabeledSlider[] sliderMargin = new LabeledSlider[4];
		// The listener only supplies the percent label text. Its change callbacks do nothing, and
		// the values are read from the sliders when the dialog closes.
		LabeledSlider.OnSliderChangeListener listener = new LabeledSlider.OnSliderChangeListener() {
			@Override
			public void onSliderStart(LabeledSlider slider) {
				;
			}

			@Override
			public void onProgressChanged3(
				LabeledSlider slider,
				int value,
				boolean fromUser) {
				;
			}

			@Override
			public void onSliderStop(LabeledSlider slider) {
				;
			}

			@Override
			public String formatLabel(int value) {
				return FormatUtils.formatPercentLong(value);
			}
		};
		for( int i1 = 0; i1 < 4; ++i1 ) {
			int row = i1;
			int margin = marginIndex[row];
			LabeledSlider slider = new LabeledSlider(context);
			slider.setRange(0, 100);
			slider.setProgress(margins[margin]);
			slider.setOnSliderChangeListener(listener);
			GridLayout.LayoutParams param;
			param = new GridLayout.LayoutParams(GridLayout.spec(row), GridLayout.spec(1, 1.0f));
			param.width = 0;
			layout2.addView(slider, param);
			StepperView label3 = new StepperView(slider, context);
			label3.setSingleLine(true);
			label3.setText(itemLabels[row]);
			label3.setMaxWidth(maxWidth);
			param = new GridLayout.LayoutParams(GridLayout.spec(row), GridLayout.spec(0));
			layout2.addView(label3, param);
			sliderMargin[margin] = slider;
		}
		handler.setTitle2(getLabel());
		handler.setButtonText(1, ResourceUtils.getString(context, 52));
		handler.setButtonText(0, ResourceUtils.getString(context, 54));
		handler.setButtonListener(new AlertDialogController.OnButtonClickListener() {
			@Override
			public void onClick2(
				AlertDialogController dialog,
				int button) {
				dialog.dismiss3();
				// Button 0 commits and any other button just closes. callback fires only if the
				// new string differs from the current value.
				if ( button == 0 ) {
					String sTemp = formatMargins(sliderMargin[0].getProgress(), sliderMargin[1].getProgress(), sliderMargin[2].getProgress(), sliderMargin[3].getProgress());
					if ( !sTemp.equals(getValue()) ) {
						setValue(sTemp);
						callback.onChanged();
					}
				}
			}
		});
		handler.setCustomView(layout1);
		handler.setSize(420, 0);
		handler.show();
	}

	public int scaleMargin(
		int dimension,
		int index) {
		// Integer arithmetic truncates: dimension 1080 with margin 33 gives 356.
		return dimension * margins[index] / 100;
	}

	private final int[] margins = new int[4];

}
