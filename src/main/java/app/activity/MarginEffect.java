/*
 * Adds a margin of chosen width on each side of a bitmap and fills it with a chosen ARGB color.
 * The four margins and the color live in fields that every step shares: onSettingLoaded fills them
 * from presets, onRun builds input rows and a color chip from them, getTitle reads the typed
 * margins back from the panel rows, and processBitmap draws with them. onSettingReset and
 * onSettingApplied write the current fields back into presets. getTitle therefore needs onRun's
 * views to exist, and processBitmap uses whatever values the last getTitle or preset load left.
 */
package app.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import java.util.Objects;

import app.database.SettingsDatabase.PresetEntry;
import lib.exception.LException;
import lib.image.bitmap.BitmapUtils;
import lib.widget.ColorChip;
import lib.widget.ColorPickerPanel;
import lib.widget.ViewUtils;
import app.resources3.ViewIds;
import app.storage2.TemplateFormatter;
import app.stringkeys.ResourceUtils;

public class MarginEffect extends BatchTask {

	// Margin state, read from presets and from the input fields
	private int marginLeft = 0;
	private int marginTop = 0;
	private int marginRight = 0;
	private int marginBottom = 0;
	/**
	 * Packed ARGB color, package-private so the anonymous color picker in onRun can read and
	 * replace it; 0 gives a fully transparent margin.
	 */
	int marginBackgroundColor = 0;

	/**
	 * Shared by every processBitmap call; anti-aliasing and bitmap filtering are on and dithering
	 * is off for the copy of the original image.
	 */
	private final Paint paint;

	public MarginEffect(Context context, String code, String defsSuffix) {
		super(context, code, defsSuffix);

		this.paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(false);
		paint.setFilterBitmap(true);
	}

	/**
	 * Builds one numeric margin field whose EditText gets viewId, so getTitle can find it again by
	 * that id; imeMore picks the Next key over Done.
	 */
	private TextInputLayout createMarginInput(Context context, int viewId, int value, String hint, boolean imeMore) {
		TextInputLayout inputLayout = ViewUtils.createTextInputLayout(context);
		inputLayout.setHint(hint);
		EditText editText = inputLayout.getEditText();
		Objects.requireNonNull(editText).setId(viewId);
		editText.setInputType(InputType.TYPE_CLASS_NUMBER);
		ViewUtils.setImeAction(editText, imeMore ? EditorInfo.IME_ACTION_NEXT : EditorInfo.IME_ACTION_DONE);
		editText.setText("" + value);
		ViewUtils.moveCursorToEndPosted(editText);
		return inputLayout;
	}

	@Override
	protected Bitmap processBitmap(Context context, EffectResult result, Bitmap originalImage) {
		Bitmap resizedImage;
		try {
			// The new bitmap grows by the margins on each axis: a 100x80 image with the default 20
			// on every side becomes 140x120, keeping the original config.
			resizedImage = BitmapUtils.createBitmap(originalImage.getWidth() + marginLeft + marginRight, originalImage.getHeight() + marginTop + marginBottom, originalImage.getConfig());
		} catch (LException e) {
			// If the larger bitmap can't be created, the error goes to setError and null is
			// returned.
			setError(e, null);
			return null;
		}
		Canvas resizedCanvas = new Canvas(resizedImage);
		// Splits the packed color into alpha, red, green and blue bytes, e.g. 0x80FF0000 gives
		// a=128, r=255, g=0, b=0, and fills the whole canvas with it before the image is drawn.
		resizedCanvas.drawARGB((marginBackgroundColor >> 24) & 0xff, (marginBackgroundColor >> 16) & 0xff, (marginBackgroundColor >> 8) & 0xff, (marginBackgroundColor >> 0) & 0xff);
		int x = marginLeft;
		int y = marginTop;
		// Drawing at (marginLeft, marginTop) leaves exactly marginRight and marginBottom of fill
		// on the far sides, e.g. the 100x80 image lands at (20,20) inside 140x120.
		BitmapUtils.drawBitmapAntiAlias(resizedCanvas, originalImage, x, y, paint, false);
		BitmapUtils.releaseCanvas(resizedCanvas);
		// The result reports the enlarged size, not the original one.
		result.width = resizedImage.getWidth();
		result.height = resizedImage.getHeight();
		return resizedImage;
	}

	@Override
	public void onSettingLoaded(PresetEntry presets) {
		// Each margin defaults to 20 and the color to transparent when the preset lacks the key.
		marginLeft = presets.getInt("MarginLeft", 20);
		marginTop = presets.getInt("MarginTop", 20);
		marginRight = presets.getInt("MarginRight", 20);
		marginBottom = presets.getInt("MarginBottom", 20);
		marginBackgroundColor = presets.getInt("MarginBackgroundColor", Color.TRANSPARENT);
	}

	@Override
	public void onSettingRemoved(PresetEntry presets) {
		// Removing a preset reloads the fields from the entry that remains, the same way a load
		// does.
		onSettingLoaded(presets);
	}

	@Override
	public void onSettingReset(PresetEntry presets) {
		// Copies the current fields into the preset under the same keys onSettingLoaded reads, so
		// a save followed by a load gives back the same values.
		presets.putInt("MarginLeft", marginLeft);
		presets.putInt("MarginTop", marginTop);
		presets.putInt("MarginRight", marginRight);
		presets.putInt("MarginBottom", marginBottom);
		presets.putInt("MarginBackgroundColor", marginBackgroundColor);
	}

	@Override
	public void onSettingApplied(PresetEntry presets) {
		onSettingReset(presets);
	}

	@Override
	public String getTitle(ToolPanel toolPanel) {
		View firstRowView = toolPanel.createView(0);
		// Reads all four fields back from the rows at index 0 and 1, overwriting the margin state
		// before processBitmap runs.
		marginLeft = ViewUtils.getIntText((EditText) (firstRowView.findViewById(ViewIds.left)), 0);
		marginTop = ViewUtils.getIntText((EditText) (firstRowView.findViewById(ViewIds.top)), 0);
		View secondRowView = toolPanel.createView(1);
		marginRight = ViewUtils.getIntText((EditText) (secondRowView.findViewById(ViewIds.right)), 0);
		marginBottom = ViewUtils.getIntText((EditText) (secondRowView.findViewById(ViewIds.bottom)), 0);
		// Only when no margin is positive, e.g. all four 0, does this return a formatted message
		// built from four joined labels; any positive margin makes the method return null.
		if (marginLeft <= 0 && marginTop <= 0 && marginRight <= 0 && marginBottom <= 0) {
			TemplateFormatter templateFormatter = new TemplateFormatter(getString(261));
			templateFormatter.set("name", getString(109) + "/" + getString(112) + "/" + getString(111) + "/" + getString(114));
			return templateFormatter.format();
		}
		return null;
	}

	@Override
	public void onRun(ToolPanel panel, Context context, boolean hasNext) {
		// One weighted params object is shared by every input so the two fields in a row split its
		// width equally.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
		LinearLayout row1 = new LinearLayout(context);
		row1.setOrientation(LinearLayout.HORIZONTAL);
		row1.addView(createMarginInput(context, ViewIds.left, marginLeft, ResourceUtils.getString(context, 109), true), layoutParams);
		TextView row1Text = ViewUtils.createStartAlignedTextView(context);
		row1Text.setText(" × ");
		row1.addView(row1Text);
		row1.addView(createMarginInput(context, ViewIds.top, marginTop, ResourceUtils.getString(context, 112), true), layoutParams);
		panel.attachToView(row1);
		LinearLayout row2 = new LinearLayout(context);
		row2.setOrientation(LinearLayout.HORIZONTAL);
		row2.addView(createMarginInput(context, ViewIds.right, marginRight, ResourceUtils.getString(context, 111), true), layoutParams);
		TextView row2Text = ViewUtils.createStartAlignedTextView(context);
		row2Text.setText(" × ");
		row2.addView(row2Text);
		// The last margin field shows Next only when another task follows, otherwise Done.
		row2.addView(createMarginInput(context, ViewIds.bottom, marginBottom, ResourceUtils.getString(context, 114), hasNext), layoutParams);
		panel.attachToView(row2);
		LinearLayout row3 = new LinearLayout(context);
		row3.setOrientation(LinearLayout.HORIZONTAL);
		// Center the color indicator vertically in its row
		row3.setGravity(Gravity.CENTER_VERTICAL);
		ColorChip colorIndicator = new ColorChip(context);
		colorIndicator.setLabel(ResourceUtils.getString(context, 142) + " ", true);
		// The chip starts with the current color and is updated by onColorSelected, so it always
		// shows what processBitmap will fill with.
		colorIndicator.setColor(marginBackgroundColor);
		colorIndicator.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The picker opens on the current color and writes the choice straight into
				// marginBackgroundColor.
				ColorPickerPanel colorPickerPanel = new ColorPickerPanel() {
					@Override
					public int getInitialColor() {
						return marginBackgroundColor;
					}

					@Override
					public void onColorSelected(int color) {
						marginBackgroundColor = color;
						colorIndicator.setColor(marginBackgroundColor);
					}
				};
				colorPickerPanel.setTitle(ResourceUtils.getString(context, 142));
				colorPickerPanel.setEyedropperEnabled(false);
				// Alpha is enabled so the margin can be translucent; the eyedropper is off.
				colorPickerPanel.setAlphaEnabled(true);
				colorPickerPanel.buildLayout(context);
			}
		});
		row3.addView(colorIndicator, layoutParams);
		panel.attachToView(row3);
	}
}
