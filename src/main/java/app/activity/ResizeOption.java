/*
 * Resizes each bitmap in a batch to a target chosen in one of eight modes: a fixed width, height,
 * box, long or short side, long-by-short box, percentage, or percentage of pixel count. onRun
 * builds the panel views and calls bindFields, which shows the inputs for the current mode;
 * readParams copies the edited values back, getTitle validates them, and the preset callbacks move
 * them to and from a PresetEntry. At run time processBitmap sends ratio modes to resizeByRatio and
 * the rest to resizeByMode; both check the result against getMaxPixels and scale through
 * resizeBitmap. Each mode keeps its own fields, so switching modes does not overwrite the others'
 * values.
 */
package app.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Objects;

import app.database.SettingsDatabase.PresetEntry;
import app.storage2.FormatUtils;
import app.storage2.TemplateFormatter;
import geometry.PolygonHitTest;
import lib.exception.LException;
import lib.image.bitmap.BitmapHolder;
import lib.image.bitmap.BitmapUtils;
import lib.widget.AlertDialogController;
import lib.widget.AlertDialogController.ListItem;
import lib.widget.AlertDialogController.OnButtonClickListener;
import lib.widget.AlertDialogController.OnItemClickListener;
import lib.widget.ViewUtils;
import logging.Logger;
import app.resources3.DrawableIds;
import app.resources3.ViewIds;
import app.stringkeys.ResourceUtils;

public class ResizeOption extends BatchTask {
	/**
	 * Used by the width-only and height-only modes; each of these modes reads just one of the two.
	 */
	private int sizeWidth;
	private int sizeHeight;
	/**
	 * Target box for MODE_SIZE, paired with keepAspect; kept apart from sizeWidth/sizeHeight so
	 * each mode remembers its own entry.
	 */
	private int sizeWidth2;
	private int sizeHeight2;
	private boolean keepAspect;
	
	/**
	 * Single side length for MODE_LONG and MODE_SHORT; the 2-suffixed pair is the box for
	 * MODE_AXIS, whose orientation follows the source image.
	 */
	private int axisLong;
	private int axisShort;
	private int axisLong2;
	private int axisShort2;
	private boolean axisKeepAspect;
	
	/**
	 * One of the MODE_* constants; decides which fields readParams, bindFields, the preset
	 * callbacks and the resize code use.
	 */
	private int mode;
	
	/**
	 * ratioPercent scales the side lengths; ratioPixels is a percentage of the pixel count and is
	 * turned into a side scale in processBitmap. getTitle accepts 1 to 200 for both.
	 */
	private int ratioPercent;
	private int ratioPixels;
	/**
	 * When set, modes with a fixed target only shrink; ratio modes hide this checkbox and do not
	 * read the flag.
	 */
	private boolean noEnlargement;
	/**
	 * Either 0 or 1 when picked from the dialog, or the value BitmapHolder.scaleModeFromName
	 * returns for a stored name; passed straight to BitmapHolder.scale.
	 */
	private int interpolation;

	/**
	 * Reused template objects: values are set by key before each format call, so a later call
	 * overwrites the keys of an earlier one.
	 */
	private final TemplateFormatter pixelsInfoBuilder;
	private final TemplateFormatter sizeErrorBuilder;
	private final TemplateFormatter nameErrorBuilder;

	public ResizeOption(Context context, String taskName, String presetFunctionName) {
		super(context, taskName, presetFunctionName);

		pixelsInfoBuilder = new TemplateFormatter(ResourceUtils.getString(context, 267));
		sizeErrorBuilder = new TemplateFormatter(ResourceUtils.getString(context, 262));
		nameErrorBuilder = new TemplateFormatter(ResourceUtils.getString(context, 261));
	}

	/**
	 * Scales only when the size differs; otherwise the same Bitmap instance comes back. A scaling
	 * failure is logged and rethrown so the caller can report it, and the holder is released on
	 * both paths.
	 */
	private Bitmap resizeBitmap(Context context, Bitmap bitmap, int width, int height) throws LException {
		if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
			BitmapHolder holder = new BitmapHolder(context);
			holder.setBitmap(bitmap);
			
			try {
				return holder.scale(width, height, interpolation);
			} catch (LException e) {
				Logger.error(e);
				throw e;
			} finally {
				holder.releaseBitmap();
			}
		} else {
			return bitmap;
		}
	}

	/**
	 * The caller passes the ratio in the units the user typed next to the percent sign. Failures
	 * are not thrown: they go to setError and the method returns null, which processBitmap treats
	 * as no output.
	 */
	private Bitmap resizeByRatio(Context context, EffectResult result, Bitmap bitmap, float ratio) {
		long maxPixels = getMaxPixels();

		try {
			int[] dstSize = { 0, 0 };

			// Fills dstSize from the source size recorded in result, not from the bitmap's own
			// size.
			PolygonHitTest.computeScaledSize(result.width, result.height, ratio, 30000, dstSize);

			// Multiplied as long so large sides cannot overflow int before the limit check.
			long pixels = (long) dstSize[0] * (long) dstSize[1];
			if (pixels <= maxPixels) {
				return resizeBitmap(context, bitmap, dstSize[0], dstSize[1]);
			} else {
				// On the over-limit path the input bitmap is recycled before the error is raised,
				// so callers must not use it after a null return.
				BitmapUtils.recycleBitmap(bitmap);

				sizeErrorBuilder.set("size", FormatUtils.formatSizeInt(dstSize[0], dstSize[1]));
				sizeErrorBuilder.set("pixels", FormatUtils.formatImageMegapixels(dstSize[0], dstSize[1]));
				sizeErrorBuilder.set("maxPixels", FormatUtils.formatMegapixelCount(maxPixels));
				throw new LException(sizeErrorBuilder.format());
			}
		} catch (LException e) {
			setError(e, null);
			return null;
		}
	}

	/**
	 * Works out a target width and height for the current mode; a target left at 0 means that side
	 * follows from the other with the aspect ratio kept. Errors go to setError and give a null
	 * return.
	 */
	private Bitmap resizeByMode(Context context, EffectResult result, Bitmap bitmap) {
		Bitmap dstBitmap = bitmap;
		long maxPixels = getMaxPixels();
		boolean keepAspect;
		
		// Only MODE_AXIS and MODE_SIZE have a keep-aspect checkbox; single-side modes keep the
		// aspect ratio by leaving one target side at 0.
		switch (mode) {
		case MODE_AXIS:
			keepAspect = axisKeepAspect;
			break;
		case MODE_SIZE:
			keepAspect = this.keepAspect;
			break;
		default:
			keepAspect = false;
		}
		
		try {
			int[] dstSize = { 0, 0 };
			int srcWidth = result.width;
			int srcHeight = result.height;
			
			// The long/short choice uses result's size, while the scaling below uses the bitmap's
			// actual size.
			switch (mode) {
			case MODE_WIDTH:
				dstSize[0] = sizeWidth;
				break;
			case MODE_HEIGHT:
				dstSize[1] = sizeHeight;
				break;
			case MODE_LONG:
				// For a square source neither branch sets the width, so MODE_LONG and MODE_SHORT
				// both set the height. Example: 3000x2000 in MODE_LONG with axisLong 1200 gives
				// dstSize {1200, 0}.
				if (srcWidth > srcHeight) {
					dstSize[0] = axisLong;
				} else {
					dstSize[1] = axisLong;
				}
				break;
			case MODE_SHORT:
				if (srcWidth < srcHeight) {
					dstSize[0] = axisShort;
				} else {
					dstSize[1] = axisShort;
				}
				break;
			case MODE_AXIS:
				// The long value goes to the longer source side. A 2000x3000 portrait with
				// 1600x1200 gives a target of 1200x1600.
				if (srcWidth > srcHeight) {
					dstSize[0] = axisLong2;
					dstSize[1] = axisShort2;
				} else {
					dstSize[0] = axisShort2;
					dstSize[1] = axisLong2;
				}
				break;
			default:
				dstSize[0] = sizeWidth2;
				dstSize[1] = sizeHeight2;
				break;
			}
			
			int dstWidth = dstSize[0];
			int dstHeight = dstSize[1];
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
		
			// Height-driven case. With noEnlargement set and the bitmap shorter than the target,
			// nothing is scaled and the input bitmap is returned as is.
			if (dstWidth <= 0) {
				if (height >= dstHeight || !noEnlargement) {
					if (height != dstHeight) {
						// Rounded by adding 0.5 and clamped to at least 1. Example: 4000x3000 with
						// a target height of 600 gives 4000*0.2+0.5 = 800.5, so 800.
						width = Math.max((int)(width * ((float)dstHeight / (float)height) + 0.5f), 1);
					}
					
					// The limit is checked before any scaling so an oversized bitmap is never
					// allocated.
					if ((long)width * (long)dstHeight > maxPixels) {
						BitmapUtils.recycleBitmap(bitmap);

						sizeErrorBuilder.set("size", FormatUtils.formatSizeInt(width, dstHeight));
						sizeErrorBuilder.set("pixels", FormatUtils.formatImageMegapixels(width, dstHeight));
						sizeErrorBuilder.set("maxPixels", FormatUtils.formatMegapixelCount(maxPixels));
						throw new LException(sizeErrorBuilder.format());
					}
					dstBitmap = resizeBitmap(context, bitmap, width, dstHeight);
				}
			} else if (dstHeight <= 0) {
				// Width-driven mirror of the case above. Example: 2000x1000 with a target width of
				// 500 gives a height of 1000*0.25+0.5 = 250.5, so 250.
				if (width >= dstWidth || !noEnlargement) {
					if (width != dstWidth) {
						height = Math.max((int)(height * ((float)dstWidth / (float)width) + 0.5f), 1);
					}
					
					if ((long)dstWidth * (long)height > maxPixels) {
						BitmapUtils.recycleBitmap(bitmap);

						sizeErrorBuilder.set("size", FormatUtils.formatSizeInt(dstWidth, height));
						sizeErrorBuilder.set("pixels", FormatUtils.formatImageMegapixels(dstWidth, height));
						sizeErrorBuilder.set("maxPixels", FormatUtils.formatMegapixelCount(maxPixels));
						throw new LException(sizeErrorBuilder.format());
					}
					dstBitmap = resizeBitmap(context, bitmap, dstWidth, height);
				}
			} else {
				boolean resize = false;
				float scaleRatio;
				
				if (!noEnlargement) {
					resize = true;
				} else if (keepAspect) {
					// With the aspect ratio kept, one side over its target is enough; the fit
					// below then scales both sides together.
					if (width >= dstWidth || height >= dstHeight) {
						resize = true;
					}
				} else if (width >= dstWidth || height >= dstHeight) {
					// Only shrink the side that exceeds the target, keep the other one
					if (width < dstWidth) {
						dstBitmap = resizeBitmap(context, bitmap, width, dstHeight);
					} else if (height < dstHeight) {
						dstBitmap = resizeBitmap(context, bitmap, dstWidth, height);
					} else {
						resize = true;
					}
				}

				if (resize) {
					// Fits the bitmap inside the box by using the smaller of the two side ratios.
					// Example: 4000x3000 into 1000x1000 gives ratios 0.25 and 0.333, so 0.25 and a
					// result of 1000x750.
					if ((width != dstWidth || height != dstHeight) && keepAspect) {
						scaleRatio = (float)dstWidth / (float)width;
						if ((float)dstHeight / (float)height < scaleRatio) {
							scaleRatio = (float)dstHeight / (float)height;
						}
						dstWidth = Math.max((int)(width * scaleRatio + 0.5f), 1);
						dstHeight = Math.max((int)(height * scaleRatio + 0.5f), 1);
					}
					// This full-box path does not check getMaxPixels; getTitle rejects a MODE_SIZE
					// or MODE_AXIS box above the limit before a run.
					dstBitmap = resizeBitmap(context, dstBitmap, dstWidth, dstHeight);
				}
			}
			
			return dstBitmap;
		} catch (LException e) {
			setError(e, null);
			return null;
		}
	}

	/**
	 * Gives the name stored under "ResizeMode"; presets keep these strings, not the MODE_*
	 * numbers. Any value not matched falls through to "Size".
	 */
	private String modeToString(int mode) {
		if (mode == MODE_WIDTH) { 
			return "Width";
		} else if (mode == MODE_HEIGHT) {
			return "Height";
		} else if (mode == MODE_LONG) {
			return "Long";
		} else if (mode == MODE_SHORT) {
			return "Short";
		} else if (mode == MODE_AXIS) {
			return "Axis";
		} else if (mode == MODE_RATIO) {
			return "Ratio";
		} else if (mode == MODE_RATIO_PIXELS) {
			return "RatioPixels";
		} else {
			return "Size";
		}
	}
	
	/**
	 * Inverse of modeToString. An unknown or empty string gives MODE_SIZE, the same mode the
	 * "Size" default selects.
	 */
	private int stringToMode(String string) {
		if (string.equals("Width")) {
			return MODE_WIDTH;
		} else if (string.equals("Height")) {
			return MODE_HEIGHT;
		} else if (string.equals("Long")) {
			return MODE_LONG;
		} else if (string.equals("Short")) {
			return MODE_SHORT;
		} else if (string.equals("Axis")) {
			return MODE_AXIS;
		} else if (string.equals("Ratio")) {
			return MODE_RATIO;
		} else if (string.equals("RatioPixels")) {
			return MODE_RATIO_PIXELS;
		} else {
			return MODE_SIZE;
		}
	}
	
	/**
	 * Index 0 gives the label of the first interpolation choice; any other index gives the second,
	 * matching the two items in showInterpolationDialog.
	 */
	private String buttonLabel(Context context, int index) {
		if (index == 0) {
			return ResourceUtils.getString(context, 707) + " : " + ResourceUtils.getString(context, 708);
		} else {
			return ResourceUtils.getString(context, 707) + " : " + ResourceUtils.getString(context, 710);
		}
	}
	
	/**
	 * Mode names shown in the mode list; combined modes join the side names with a multiplication
	 * sign, and MODE_SIZE is the fallback.
	 */
	private String modeLabel(Context context, int mode) {
		if (mode == MODE_WIDTH) {
			return ResourceUtils.getString(context, 104);
		} else if (mode == MODE_HEIGHT) {
			return ResourceUtils.getString(context, 105);
		} else if (mode == MODE_LONG) {
			return ResourceUtils.getString(context, 106);
		} else if (mode == MODE_SHORT) {
			return ResourceUtils.getString(context, 107);
		} else if (mode == MODE_AXIS) {
			return ResourceUtils.getString(context, 106) + " \u00D7 " + ResourceUtils.getString(context, 107);
		} else if (mode == MODE_RATIO) {
			return ResourceUtils.getString(context, 153);
		} else if (mode == MODE_RATIO_PIXELS) {
			return ResourceUtils.getString(context, 153) + " - " + ResourceUtils.getString(context, 104) + " \u00D7 " + ResourceUtils.getString(context, 105);
		} else {
			return ResourceUtils.getString(context, 104) + " \u00D7 " + ResourceUtils.getString(context, 105);
		}
	}
	
	private void showInterpolationDialog(Context context, final Button button) {
		AlertDialogController dialog = new AlertDialogController(context);
		dialog.setTitle2(ResourceUtils.getString(context, 707));
		dialog.setButtonText(1, ResourceUtils.getString(context, 52));
		
		ArrayList<ListItem> itemList = new ArrayList<ListItem>();
		itemList.add(new ListItem(ResourceUtils.getString(context, 708), ResourceUtils.getString(context, 709)));
		itemList.add(new ListItem(ResourceUtils.getString(context, 710), ResourceUtils.getString(context, 711)));
		
		// Any interpolation other than 0 shows the second item as checked.
		dialog.setSingleChoiceItems(itemList, (interpolation == 0 ? 0 : 1));
		dialog.setItemListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AlertDialogController dialog, int which) {
				// Picking an item closes the dialog at once and updates both the field and the
				// button text; the only other way out is the dialog button, which just closes it.
				dialog.dismiss3();
				
				if (which == 0) {
					interpolation = 0;
				} else {
					interpolation = 1;
				}
				
				button.setText(buttonLabel(context, interpolation));
			}
		});
		dialog.setButtonListener(new OnButtonClickListener() {
			@Override
			public void onClick2(AlertDialogController dialog, int which) {
				dialog.dismiss3();
			}
		});
		dialog.show();
	}
	
	private void showModeDialog(ToolPanel panel, Context context) {
		AlertDialogController dialog = new AlertDialogController(context);
		dialog.setButtonText(1, ResourceUtils.getString(context, 52));
		
		// This array order is the order of the list, and its index maps a tapped row back to a
		// mode.
		int[] modes = { MODE_WIDTH, MODE_HEIGHT, MODE_SIZE, MODE_LONG, MODE_SHORT, MODE_AXIS, MODE_RATIO, MODE_RATIO_PIXELS };
		ArrayList<ListItem> itemList = new ArrayList<ListItem>();
		// Stays -1 when mode matches no entry, so no row is checked.
		int checked = -1;
		
		for (int i = 0; i < modes.length; i++) {
			itemList.add(new ListItem(modeLabel(context, modes[i])));
			if (modes[i] == mode) {
				checked = i;
			}
		}
		
		dialog.setSingleChoiceItems(itemList, checked);
		dialog.setItemListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AlertDialogController dialog, int which) {
				dialog.dismiss3();
				
				// bindFields then refills the inputs with the new mode's stored values and updates
				// which views are visible.
				mode = modes[which];
				bindFields(panel);
			}
		});
		dialog.setButtonListener(new OnButtonClickListener() {
			@Override
			public void onClick2(AlertDialogController dialog, int which) {
				dialog.dismiss3();
			}
		});
		dialog.show();
	}
	
	/**
	 * Copies only the current mode's inputs into fields; empty or unparsable text gives 0, which
	 * getTitle reports as an error. The noEnlargement checkbox is read in every mode.
	 */
	private void readParams(ToolPanel panel) {
		// createView indexes follow the order in which onRun attaches views: 0 is the row holding
		// the input frame, 1 the keep-aspect checkbox, 2 the no-enlargement checkbox.
		View parametersView = panel.createView(0);
		CheckBox keepAspectCheckBox = (CheckBox)panel.createView(1);
		CheckBox enlargeCheckBox = (CheckBox)panel.createView(2);

		if (mode == MODE_WIDTH) {
			sizeWidth = ViewUtils.getIntText((EditText)parametersView.findViewById(ViewIds.singleText), 0);
		} else if (mode == MODE_HEIGHT) {
			sizeHeight = ViewUtils.getIntText((EditText)parametersView.findViewById(ViewIds.singleText), 0);
		} else if (mode == MODE_LONG) {
			axisLong = ViewUtils.getIntText((EditText)parametersView.findViewById(ViewIds.singleText), 0);
		} else if (mode == MODE_SHORT) {
			axisShort = ViewUtils.getIntText((EditText)parametersView.findViewById(ViewIds.singleText), 0);
		} else if (mode == MODE_AXIS) {
			// MODE_AXIS and MODE_SIZE share the same pair of text fields, so the mode decides
			// which fields receive them.
			axisLong2 = ViewUtils.getIntText((EditText)parametersView.findViewById(ViewIds.pairFirstText), 0);
			axisShort2 = ViewUtils.getIntText((EditText)parametersView.findViewById(ViewIds.pairSecondText), 0);
			axisKeepAspect = keepAspectCheckBox.isChecked();
		} else if (mode == MODE_RATIO) {
			ratioPercent = ViewUtils.getIntText((EditText)parametersView.findViewById(ViewIds.ratioText), 0);
		} else if (mode == MODE_RATIO_PIXELS) {
			ratioPixels = ViewUtils.getIntText((EditText)parametersView.findViewById(ViewIds.ratioText), 0);
		} else {
			sizeWidth2 = ViewUtils.getIntText((EditText)parametersView.findViewById(ViewIds.pairFirstText), 0);
			sizeHeight2 = ViewUtils.getIntText((EditText)parametersView.findViewById(ViewIds.pairSecondText), 0);
			keepAspect = keepAspectCheckBox.isChecked();
		}

		noEnlargement = enlargeCheckBox.isChecked();
	}

	/**
	 * Writes the current mode's stored values into the shared inputs, sets their hints, shows only
	 * the matching input group and then refreshes the pixel info. It must run after onRun has
	 * built the views, because of the casts below.
	 */
	private void bindFields(ToolPanel panel) {
		LinearLayout parametersView = (LinearLayout)panel.createView(0);
		// Child 0 of the row is the frame that onRun filled with the pair, single and ratio groups
		// in that order.
		FrameLayout layout = (FrameLayout)parametersView.getChildAt(0);
		CheckBox keepAspectCheckBox = (CheckBox)panel.createView(1);
		CheckBox enlargeCheckBox = (CheckBox)panel.createView(2);
		EditText editText;
		TextInputLayout inputLayout;
		Context context;
		// Child of the frame layout to show: 0 = two values, 1 = single value, 2 = ratio
		int layoutIndex;
		
		if (mode == MODE_WIDTH) {
			editText = (EditText)layout.findViewById(ViewIds.singleText);
			editText.setText("" + sizeWidth);
			// Setting the text leaves the cursor at the start; this moves it to the end.
			ViewUtils.moveCursorToEndPosted(editText);

			inputLayout = (TextInputLayout)layout.findViewById(ViewIds.singleLayout);
			inputLayout.setHint(ResourceUtils.getString(inputLayout.getContext(), 104));

			layoutIndex = 1;
		} else if (mode == MODE_HEIGHT) {
			editText = (EditText)layout.findViewById(ViewIds.singleText);
			editText.setText("" + sizeHeight);
			ViewUtils.moveCursorToEndPosted(editText);

			inputLayout = (TextInputLayout)layout.findViewById(ViewIds.singleLayout);
			inputLayout.setHint(ResourceUtils.getString(inputLayout.getContext(), 105));

			layoutIndex = 1;
		} else if (mode == MODE_LONG) {
			editText = (EditText)layout.findViewById(ViewIds.singleText);
			editText.setText("" + axisLong);
			ViewUtils.moveCursorToEndPosted(editText);

			inputLayout = (TextInputLayout)layout.findViewById(ViewIds.singleLayout);
			inputLayout.setHint(ResourceUtils.getString(inputLayout.getContext(), 106));
			
			layoutIndex = 1;
		} else if (mode == MODE_SHORT) {
			editText = (EditText)layout.findViewById(ViewIds.singleText);
			editText.setText("" + axisShort);
			ViewUtils.moveCursorToEndPosted(editText);

			inputLayout = (TextInputLayout)layout.findViewById(ViewIds.singleLayout);
			inputLayout.setHint(ResourceUtils.getString(inputLayout.getContext(), 107));

			layoutIndex = 1;
		} else if (mode == MODE_AXIS) {
			editText = (EditText)layout.findViewById(ViewIds.pairFirstText);
			editText.setText("" + axisLong2);
			ViewUtils.moveCursorToEndPosted(editText);

			inputLayout = (TextInputLayout)layout.findViewById(ViewIds.pairFirstLayout);
			inputLayout.setHint(ResourceUtils.getString(inputLayout.getContext(), 106));

			editText = (EditText)layout.findViewById(ViewIds.pairSecondText);
			editText.setText("" + axisShort2);
			ViewUtils.moveCursorToEndPosted(editText);

			inputLayout = (TextInputLayout)layout.findViewById(ViewIds.pairSecondLayout);
			inputLayout.setHint(ResourceUtils.getString(inputLayout.getContext(), 107));

			keepAspectCheckBox.setChecked(axisKeepAspect);
			
			layoutIndex = 0;
		} else if (mode == MODE_RATIO) {
			editText = (EditText)layout.findViewById(ViewIds.ratioText);
			editText.setText("" + ratioPercent);
			ViewUtils.moveCursorToEndPosted(editText);

			inputLayout = (TextInputLayout)layout.findViewById(ViewIds.ratioLayout);
			inputLayout.setHint(ResourceUtils.getString(inputLayout.getContext(), 153));

			layoutIndex = 2;
		} else if (mode == MODE_RATIO_PIXELS) {
			editText = (EditText)layout.findViewById(ViewIds.ratioText);
			editText.setText("" + ratioPixels);
			ViewUtils.moveCursorToEndPosted(editText);

			inputLayout = (TextInputLayout)layout.findViewById(ViewIds.ratioLayout);
			context = inputLayout.getContext();
			inputLayout.setHint(ResourceUtils.getString(context, 153) + " - " +
				ResourceUtils.getString(context, 104) + " \u00D7 " + ResourceUtils.getString(context, 105));

			layoutIndex = 2;
		} else {
			editText = (EditText)layout.findViewById(ViewIds.pairFirstText);
			editText.setText("" + sizeWidth2);
			ViewUtils.moveCursorToEndPosted(editText);

			inputLayout = (TextInputLayout)layout.findViewById(ViewIds.pairFirstLayout);
			inputLayout.setHint(ResourceUtils.getString(inputLayout.getContext(), 104));

			editText = (EditText)layout.findViewById(ViewIds.pairSecondText);
			editText.setText("" + sizeHeight2);
			ViewUtils.moveCursorToEndPosted(editText);
			
			inputLayout = (TextInputLayout)layout.findViewById(ViewIds.pairSecondLayout);
			inputLayout.setHint(ResourceUtils.getString(inputLayout.getContext(), 105));

			keepAspectCheckBox.setChecked(keepAspect);
			
			layoutIndex = 0;
		}
		
		// Only the group for layoutIndex stays visible; GONE also removes the others from layout.
		for (int i = 0, count = layout.getChildCount(); i < count; i++) {
			layout.getChildAt(i).setVisibility((i != layoutIndex ? View.GONE : View.VISIBLE));
		}
		keepAspectCheckBox.setVisibility((mode == MODE_SIZE || mode == MODE_AXIS ? View.VISIBLE : View.GONE));

		enlargeCheckBox.setChecked(noEnlargement);
		// Ratio modes hide this checkbox; the ratio resize path does not read the flag.
		enlargeCheckBox.setVisibility((mode == MODE_RATIO || mode == MODE_RATIO_PIXELS ? View.GONE : View.VISIBLE));
		
		// The pair fields were just refilled, so the megapixel line is recomputed for them.
		fillParams(panel);
	}

	@Override
	protected Bitmap processBitmap(Context context, EffectResult result, Bitmap bitmap) {
		Bitmap dstBitmap;

		if (mode == MODE_RATIO) {
			dstBitmap = resizeByRatio(context, result, bitmap, ratioPercent);
		} else if (mode == MODE_RATIO_PIXELS) {
			// Turns a pixel-count percentage into a side percentage. Example: 50 gives sqrt(5000)
			// = 70.71, and scaling both sides to 70.71% leaves 50% of the pixels.
			float sqrtScale = (float)Math.sqrt(ratioPixels * 100.0f);

			dstBitmap = resizeByRatio(context, result, bitmap, sqrtScale);
		} else {
			dstBitmap = resizeByMode(context, result, bitmap);
		}

		// A null result means the resize failed and the error has already been sent to setError;
		// the target size is left unchanged.
		if (dstBitmap != null) {
			result.targetWidth = dstBitmap.getWidth();
			result.targetHeight = dstBitmap.getHeight();
		}

		return dstBitmap;
	}
		
	@Override
	public void onSettingLoaded(PresetEntry entry) {
		// Loads every mode's values, not just the current one, so switching modes later shows the
		// values from the preset.
		mode = stringToMode(entry.getString("ResizeMode", "Size"));
		sizeWidth = entry.getInt("ResizeSizeWidth", 500);
		sizeHeight = entry.getInt("ResizeSizeHeight", 500);
		sizeWidth2 = entry.getInt("ResizeSizeWidth2", 500);
		sizeHeight2 = entry.getInt("ResizeSizeHeight2", 500);
		keepAspect = entry.getBoolean("ResizeSizeKeepAspectRatio", true);

		axisLong = entry.getInt("ResizeAxisLong", 500);
		axisShort = entry.getInt("ResizeAxisShort", 500);
		axisLong2 = entry.getInt("ResizeAxisLong2", 500);
		axisShort2 = entry.getInt("ResizeAxisShort2", 500);
		axisKeepAspect = entry.getBoolean("ResizeAxisKeepAspectRatio", true);

		ratioPercent = entry.getInt("ResizeRatio", 50);
		ratioPixels = entry.getInt("ResizeRatioPixels", 50);
		noEnlargement = entry.getBoolean("ResizeNoEnlargement", true);
		// The fallback is the name of scale mode 1, the same value the second interpolation choice
		// sets.
		interpolation = BitmapHolder.scaleModeFromName(entry.getString("ResizeInterpolation", BitmapHolder.scaleModeName(1)));
	}

	@Override
	public void onSettingRemoved(PresetEntry entry) {
		// Unlike onSettingLoaded, only the stored mode's fields, the shared flag and the
		// interpolation are reloaded; other modes keep their current values.
		mode = stringToMode(entry.getString("ResizeMode", "Size"));

		if (mode == MODE_WIDTH) {
			sizeWidth = entry.getInt("ResizeSizeWidth", 500);
		} else if (mode == MODE_HEIGHT) {
			sizeHeight = entry.getInt("ResizeSizeHeight", 500);
		} else if (mode == MODE_LONG) {
			axisLong = entry.getInt("ResizeAxisLong", 500);
		} else if (mode == MODE_SHORT) {
			axisShort = entry.getInt("ResizeAxisShort", 500);
		} else if (mode == MODE_AXIS) {
			axisLong2 = entry.getInt("ResizeAxisLong2", 500);
			axisShort2 = entry.getInt("ResizeAxisShort2", 500);
			axisKeepAspect = entry.getBoolean("ResizeAxisKeepAspectRatio", true);
		} else if (mode == MODE_RATIO) {
			ratioPercent = entry.getInt("ResizeRatio", 50);
		} else if (mode == MODE_RATIO_PIXELS) {
			ratioPixels = entry.getInt("ResizeRatioPixels", 50);
		} else {
			sizeWidth2 = entry.getInt("ResizeSizeWidth2", 500);
			sizeHeight2 = entry.getInt("ResizeSizeHeight2", 500);
			keepAspect = entry.getBoolean("ResizeSizeKeepAspectRatio", true);
		}

		noEnlargement = entry.getBoolean("ResizeNoEnlargement", true);
		interpolation = BitmapHolder.scaleModeFromName(entry.getString("ResizeInterpolation", BitmapHolder.scaleModeName(1)));
	}
	
	@Override
	public void onSettingReset(PresetEntry entry) {
		// Writes every field, mirroring what onSettingLoaded reads.
		entry.putString("ResizeMode", modeToString(mode));
		entry.putInt("ResizeSizeWidth", sizeWidth);
		entry.putInt("ResizeSizeHeight", sizeHeight);
		entry.putInt("ResizeSizeWidth2", sizeWidth2);
		entry.putInt("ResizeSizeHeight2", sizeHeight2);
		entry.putBoolean("ResizeSizeKeepAspectRatio", keepAspect);
		
		entry.putInt("ResizeAxisLong", axisLong);
		entry.putInt("ResizeAxisShort", axisShort);
		entry.putInt("ResizeAxisLong2", axisLong2);
		entry.putInt("ResizeAxisShort2", axisShort2);
		entry.putBoolean("ResizeAxisKeepAspectRatio", axisKeepAspect);

		entry.putInt("ResizeRatio", ratioPercent);
		entry.putInt("ResizeRatioPixels", ratioPixels);
		entry.putBoolean("ResizeNoEnlargement", noEnlargement);
		entry.putString("ResizeInterpolation", BitmapHolder.scaleModeName(interpolation));
	}

	@Override
	public void onSettingApplied(PresetEntry entry) {
		// Writes only the current mode's keys, plus the mode, the no-enlargement flag and the
		// interpolation; other modes' saved keys stay as they were.
		entry.putString("ResizeMode", modeToString(mode));

		if (mode == MODE_WIDTH) {
			entry.putInt("ResizeSizeWidth", sizeWidth);
		} else if (mode == MODE_HEIGHT) {
			entry.putInt("ResizeSizeHeight", sizeHeight);
		} else if (mode == MODE_LONG) {
			entry.putInt("ResizeAxisLong", axisLong);
		} else if (mode == MODE_SHORT) {
			entry.putInt("ResizeAxisShort", axisShort);
		} else if (mode == MODE_AXIS) {
			entry.putInt("ResizeAxisLong2", axisLong2);
			entry.putInt("ResizeAxisShort2", axisShort2);
			entry.putBoolean("ResizeAxisKeepAspectRatio", axisKeepAspect);
		} else if (mode == MODE_RATIO) {
			entry.putInt("ResizeRatio", ratioPercent);
		} else if (mode == MODE_RATIO_PIXELS) {
			entry.putInt("ResizeRatioPixels", ratioPixels);
		} else {
			entry.putInt("ResizeSizeWidth2", sizeWidth2);
			entry.putInt("ResizeSizeHeight2", sizeHeight2);
			entry.putBoolean("ResizeSizeKeepAspectRatio", keepAspect);
		}
		
		entry.putBoolean("ResizeNoEnlargement", noEnlargement);
		entry.putString("ResizeInterpolation", BitmapHolder.scaleModeName(interpolation));
	}

	@Override
	public void fillParams(ToolPanel panel) {
		// Reads the text fields directly rather than the fields, because the text watcher calls
		// this on every edit before readParams runs. Missing text counts as 0 pixels.
		if (mode == MODE_SIZE || mode == MODE_AXIS) {
			View parametersView = panel.createView(0);
	
			long pixels = (long)ViewUtils.getIntText((EditText)parametersView.findViewById(ViewIds.pairFirstText), 0) *
					ViewUtils.getIntText((EditText)parametersView.findViewById(ViewIds.pairSecondText), 0);
			long maxPixels = getMaxPixels();
	
			pixelsInfoBuilder.set("maxPixels", FormatUtils.formatMegapixelCount(maxPixels));
			pixelsInfoBuilder.set("currentPixels", FormatUtils.formatMegapixelCount(pixels));
			// The second argument is true only when the typed box exceeds the limit; other modes
			// clear the message.
			panel.onValueChanged(pixelsInfoBuilder.format(), (pixels > maxPixels));
		} else {
			panel.onValueChanged("", false);
		}
	}
	
	/**
	 * Reads the inputs first, then returns formatted error text for the first failed check, or
	 * null when the current mode's values pass.
	 */
	@Override
	public String getTitle(ToolPanel panel) {
		readParams(panel);
		
		if (mode == MODE_WIDTH) {
			if (sizeWidth <= 0) {
				nameErrorBuilder.set("name", getString(104));
				return nameErrorBuilder.format();
			}
		} else if (mode == MODE_HEIGHT) {
			if (sizeHeight <= 0) {
				nameErrorBuilder.set("name", getString(105));
				return nameErrorBuilder.format();
			}
		} else if (mode == MODE_LONG) {
			if (axisLong <= 0) {
				nameErrorBuilder.set("name", getString(106));
				return nameErrorBuilder.format();
			}
		} else if (mode == MODE_SHORT) {
			if (axisShort <= 0) {
				nameErrorBuilder.set("name", getString(107));
				return nameErrorBuilder.format();
			} 
		} else if (mode == MODE_AXIS) {
			long maxPixels = getMaxPixels();

			if (axisLong2 <= 0) {
				// For the two-value modes the pixel line is refreshed before returning, so it
				// matches the values just checked.
				fillParams(panel);
				
				nameErrorBuilder.set("name", getString(106));
				return nameErrorBuilder.format();	
			} else if (axisShort2 <= 0) {
				fillParams(panel);
				
				nameErrorBuilder.set("name", getString(107));
				return nameErrorBuilder.format();
			} else if ((long)axisLong2 * axisShort2 > maxPixels) {
				fillParams(panel);
				
				sizeErrorBuilder.set("size", FormatUtils.formatSizeInt(axisLong2, axisShort2));
				sizeErrorBuilder.set("pixels", FormatUtils.formatImageMegapixels(axisLong2, axisShort2));
				sizeErrorBuilder.set("maxPixels", FormatUtils.formatMegapixelCount(maxPixels));
				return sizeErrorBuilder.format();
			}
		} else if (mode == MODE_RATIO) {
			// Ratio and pixel-ratio values must lie in 1..200; the three-digit input filter alone
			// would allow up to 999.
			if (ratioPercent <= 0 || ratioPercent > 200) {
				nameErrorBuilder.set("name", getString(153));
				return nameErrorBuilder.format();
			}
		} else if (mode == MODE_RATIO_PIXELS) {
			if (ratioPixels <= 0 || ratioPixels > 200) {
				nameErrorBuilder.set("name", getString(153));
				return nameErrorBuilder.format();
			}
		} else {
			long maxPixels = getMaxPixels();

			if (sizeWidth2 <= 0) {
				fillParams(panel);
				
				nameErrorBuilder.set("name", getString(104));
				return nameErrorBuilder.format();
			} else if (sizeHeight2 <= 0) {
				fillParams(panel);
				
				nameErrorBuilder.set("name", getString(105));
				return nameErrorBuilder.format();
			} else if ((long)sizeWidth2 * sizeHeight2 > maxPixels) {
				fillParams(panel);
				
				sizeErrorBuilder.set("size", FormatUtils.formatSizeInt(sizeWidth2, sizeHeight2));
				sizeErrorBuilder.set("pixels", FormatUtils.formatImageMegapixels(sizeWidth2, sizeHeight2));
				sizeErrorBuilder.set("maxPixels", FormatUtils.formatMegapixelCount(maxPixels));
				return sizeErrorBuilder.format();
			}
		}
		
		return null;
	}
	
	@Override
	public void onRun(ToolPanel panel, final Context context, boolean imeOptionsAction) {
		// Each group's text field shares this weight so it takes the free space in its row.
		LinearLayout.LayoutParams weightParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f);
		// Five digits caps every side entry at 99999.
		InputFilter[] inputFilters = { new InputFilter.LengthFilter(5) };

		FrameLayout frameLayout = new FrameLayout(context);
		LinearLayout widthHeightLayout = new LinearLayout(context);
		widthHeightLayout.setOrientation(LinearLayout.HORIZONTAL);
		// The frame's children must be added in the order pair, single, ratio, because bindFields
		// picks them by index 0, 1, 2.
		frameLayout.addView(widthHeightLayout);

		TextInputLayout inputLayout = ViewUtils.createTextInputLayout(context);
		inputLayout.setId(ViewIds.pairFirstLayout);
		widthHeightLayout.addView(inputLayout, weightParams);
		
		final EditText widthEditText = inputLayout.getEditText();
		Objects.requireNonNull(widthEditText);
		widthEditText.setId(ViewIds.pairFirstText);
		widthEditText.setInputType(EditorInfo.TYPE_CLASS_NUMBER);
		// The width field always moves on to the height field; the last field of each group moves
		// on or finishes depending on imeOptionsAction.
		ViewUtils.setImeAction(widthEditText, EditorInfo.IME_ACTION_NEXT);
		widthEditText.setFilters(inputFilters);

		TextView textView = ViewUtils.createStartAlignedTextView(context);
		textView.setText(" \u00D7 ");
		widthHeightLayout.addView(textView);
		
		inputLayout = ViewUtils.createTextInputLayout(context);
		inputLayout.setId(ViewIds.pairSecondLayout);
		widthHeightLayout.addView(inputLayout, weightParams);
		
		final EditText heightEditText = inputLayout.getEditText();
		Objects.requireNonNull(heightEditText);
		heightEditText.setId(ViewIds.pairSecondText);
		heightEditText.setInputType(EditorInfo.TYPE_CLASS_NUMBER);
		ViewUtils.setImeAction(heightEditText, (imeOptionsAction ? EditorInfo.IME_ACTION_NEXT : EditorInfo.IME_ACTION_DONE));
        heightEditText.setFilters(inputFilters);

        TextWatcher textWatcher = new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Keeps the megapixel line current while the user types in either pair field; the
				// single and ratio fields have no watcher.
				fillParams(panel);
			}
        };
        widthEditText.addTextChangedListener(textWatcher);
        heightEditText.addTextChangedListener(textWatcher);
        
        LinearLayout singleLayout = new LinearLayout(context);
        singleLayout.setOrientation(LinearLayout.HORIZONTAL);
        frameLayout.addView(singleLayout);

        inputLayout = ViewUtils.createTextInputLayout(context);
		inputLayout.setId(ViewIds.singleLayout);
		singleLayout.addView(inputLayout, weightParams);
		
		EditText singleEditText = inputLayout.getEditText();
		Objects.requireNonNull(singleEditText);
		singleEditText.setId(ViewIds.singleText);
		singleEditText.setInputType(EditorInfo.TYPE_CLASS_NUMBER);
		ViewUtils.setImeAction(singleEditText, (imeOptionsAction ? EditorInfo.IME_ACTION_NEXT : EditorInfo.IME_ACTION_DONE));
		singleEditText.setFilters(inputFilters);

        // An empty weighted space keeps the single field at half the row, like one field of the
        // pair.
        singleLayout.addView(new Space(context), weightParams);

        LinearLayout ratioLayout = new LinearLayout(context);
        ratioLayout.setOrientation(LinearLayout.HORIZONTAL);
        frameLayout.addView(ratioLayout);

        inputLayout = ViewUtils.createTextInputLayout(context);
		inputLayout.setId(ViewIds.ratioLayout);
		ratioLayout.addView(inputLayout, weightParams);
		
		EditText ratioEditText = inputLayout.getEditText();
		Objects.requireNonNull(ratioEditText);
		ratioEditText.setId(ViewIds.ratioText);
		ratioEditText.setInputType(EditorInfo.TYPE_CLASS_NUMBER);
		ViewUtils.setImeAction(ratioEditText, (imeOptionsAction ? EditorInfo.IME_ACTION_NEXT : EditorInfo.IME_ACTION_DONE));
		ratioEditText.setMinEms(6);
		ratioEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(3) });
		
		textView = ViewUtils.createStartAlignedTextView(context);
		textView.setText(FormatUtils.getPercentSign());
		ratioLayout.addView(textView, weightParams);

		androidx.appcompat.widget.AppCompatImageButton modeButton = ViewUtils.createImageButton(context);
		modeButton.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.modeIcon));
		modeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Saves the values being edited before the mode changes, since bindFields
				// overwrites the shared inputs with the new mode's stored values.
				readParams(panel);
				
				showModeDialog(panel, context);
			}
		});
		
		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);
		linearLayout.setGravity(Gravity.CENTER_VERTICAL);
		// The frame takes the free width and the mode button sits to its right; bindFields depends
		// on the frame being child 0 of this row.
		linearLayout.addView(frameLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));
		linearLayout.addView(modeButton);
		// The order of these attach calls sets the createView indexes used in readParams and
		// bindFields: this row first, then the two checkboxes.
		panel.attachToView(linearLayout);
		
		textView = ViewUtils.createCheckBox(context);
		textView.setText(getString(170));
		panel.attachToView(textView);
		
		textView = ViewUtils.createCheckBox(context);
		textView.setText(getString(712));
		panel.attachToView(textView);
		
		// The button text shows the current interpolation and is updated by
		// showInterpolationDialog when a new one is picked.
		final Button interpolationButton = ViewUtils.createPlainButton(context);
		interpolationButton.setText(buttonLabel(context, interpolation));
		interpolationButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showInterpolationDialog(context, interpolationButton);
			}
		});
		panel.attachToView(interpolationButton);
		
		// Fills the new views from the loaded fields and shows the group for the current mode.
		bindFields(panel);
	}
	
	/**
	 * Internal mode numbers; they also give the bindFields and showModeDialog branches their
	 * values, but presets store the names from modeToString.
	 */
	private static final int MODE_WIDTH = 0;
	private static final int MODE_HEIGHT = 1;
	private static final int MODE_SIZE = 2;
	private static final int MODE_LONG = 3;
	private static final int MODE_SHORT = 4;
	private static final int MODE_AXIS = 5;
	private static final int MODE_RATIO = 6;
	private static final int MODE_RATIO_PIXELS = 7;
}
