/*
 * Handles a tap on a shape's "ObjectMenu" label by opening an editor for that shape. Text shapes
 * get a dialog with a live preview whose settings are copied back only on confirm; every other
 * shape gets a dropdown of sliders and buttons picked by its runtime type, and those controls
 * write to the shape at once and repaint the host view. The context, host view and change listener
 * are held through weak references, so each entry point fetches them and stops if the context or
 * view is gone. The listener is told about a change when the dropdown is dismissed or when the
 * text dialog is confirmed. Small listener classes in the same package share int[] holders and
 * refresh runnables with the closures built here.
 */
package app.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Space;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import app.core.CoreActivity;
import ui.drawable.PatternDrawable;
import app.storage2.FormatUtils;
import lib.widget.AlertDialogController;
import lib.widget.DropdownPopup;
import lib.widget.LabeledSlider;
import lib.widget.StepperView;
import lib.widget.ViewUtils;
import logging.Logger;
import app.resources3.ColorIds;
import app.resources3.DrawableIds;
import app.shape.ArcShape;
import app.shape.ArrowHeadDecoration;
import app.shape.BaseShape;
import app.shape.ChangeListener;
import app.shape.ConcaveHexagonShape;
import app.shape.CurveShape;
import app.shape.FontFace;
import app.shape.LineShape;
import app.shape.PolygonCurve;
import app.shape.PolygonShape;
import app.shape.RoundRect;
import app.shape.SemiCircleShape;
import app.shape.ShapeText;
import app.shape.StarShape;
import app.shape.TriangleShape;
import app.stringkeys.ResourceUtils;

public class ObjectMenuPresenter implements BaseShape.LabelListener {

	/**
	 * Weak references alone do not keep the context, host view or listener reachable; getContext,
	 * getView and notifyCallback therefore have to cope with null.
	 */
	private final WeakReference contextRef;
	private final WeakReference viewRef;

	private final WeakReference callbackRef;

	public ObjectMenuPresenter(Context context, View view, ChangeListener callback) {
		contextRef = new WeakReference(context);
		viewRef = new WeakReference(view);

		callbackRef = new WeakReference(callback);
	}

	/**
	 * Skips the call when the listener has been collected, and logs any Throwable it throws so a
	 * failing listener cannot break dismiss or confirm handling.
	 */
	private void notifyCallback(BaseShape shape) {
		ChangeListener cb = (ChangeListener)callbackRef.get();
		if(cb != null) {
			try {
				cb.onChanged(shape);
			} catch (Throwable th) {
				Logger.error(th);
			}
		}
	}

	/**
	 * Preview used only by the text dialog: it draws a ShapeText over a pattern background and
	 * holds the in-progress alignment, font, font source and line height until the confirm button
	 * copies them to the real shape.
	 */
	private static class ObjectPreviewView extends View {

		private final ShapeText textItem;

		public ObjectPreviewView(Context context) {
			super(context);

			setBackground(PatternDrawable.create(context, 0));

			textItem = new ShapeText(context);
			textItem.setPendingUpdate(true);

			int shadowOffset = ResourceUtils.getColor(context, ColorIds.colorLowerC);
			textItem.getFillColor().setShadowOffset(shadowOffset, shadowOffset);
		}

		public int getAlignment() {
			return textItem.getAlign();
		}

		public FontFace getObjectType() {
			return textItem.getFont();
		}

		/**
		 * Returns the preview's font source string, not the text it displays; callers pass it on
		 * as the font name.
		 */
		public String getText() {
			return textItem.getFontSource();
		}

		public int getSize() {
			return textItem.getLineHeight();
		}

		/**
		 * "".split("\n") gives one empty element, so null ends up as an empty text. For "a\nb\nc"
		 * the preview shows "a\nb". Trailing empty strings are dropped by split, so a text made
		 * only of newlines, such as "\n\n", gives an empty array and reaches the last branch.
		 */
		public void setText(String text) {
			// The preview shows at most the first two lines
			String[] texts = (text == null) ? "".split("\n") : text.split("\n");
			if(texts != null && texts.length > 0) {
				if(texts.length > 1) {
					textItem.setText(texts[0] + "\n" + texts[1]);
				} else {
					textItem.setText(texts[0]);
				}
			} else {
				textItem.setText("");
			}
			postInvalidate();
		}

		public void setAlignment(int alignment) {
			textItem.setAlign(alignment);
			postInvalidate();
		}

		public void setObjectType(FontFace value) {
			textItem.setFont(value);
			postInvalidate();
		}

		/**
		 * Unlike the other setters this posts no repaint; applyObjectType calls it right after
		 * setObjectType, which already posted one.
		 */
		public void setFontName(String source) {
			textItem.setFontSource(source);
		}

		public void setSize(int size) {
			textItem.setLineHeight(size);
			postInvalidate();
		}

		@Override
		public void onAttachedToWindow() {
			super.onAttachedToWindow();
			ViewUtils.setSoftwareLayerIfAccelerated(this);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);

			float width = getWidth();
			float height = getHeight();

			textItem.setBounds(0, 0, width, height);

			textItem.draw(canvas, true, false);
		}
	}

	/**
	 * Copies a font choice into the preview and shows it on the font button, using the font's own
	 * typeface and label for that button.
	 */
	private void applyObjectType(ObjectPreviewView preview, Button fontNameButton, FontFace newFontType, String originalFontName) {
		preview.setObjectType(newFontType);
		preview.setFontName(originalFontName);

		Context context = preview.getContext();
		fontNameButton.setTypeface(newFontType.getTypeface(context));
		fontNameButton.setText(newFontType.getLabel(context));
	}

	/**
	 * Shows a dropdown of three alignment buttons under alignButton. A tap dismisses the popup,
	 * sets the value on the preview only, relabels alignButton and repaints the host view; the
	 * shape itself changes only when the text dialog is confirmed.
	 */
	private void showOptionPicker(Context context, ObjectPreviewView preview, Button alignButton) {
		DropdownPopup popup = new DropdownPopup(context);

		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.HORIZONTAL);

		int[] valueList = {
			0,
			1,
			2
		};
		String[] labelList = {
			ResourceUtils.getString(context, 109),
			ResourceUtils.getString(context, 110),
			ResourceUtils.getString(context, 111)
		};

		// The search starts at index 1, so value 0 and any unknown value both fall back to index
		// 0: alignment 2 selects index 2, while alignment 7 leaves the loop at 3 and is reset to
		// 0.
		int index;
		int align = preview.getAlignment();
		for(index = 1; index < 3; index ++) {
			if(align == valueList[index]) break;
		}
		if(index >= 3) index = 0;

		// Each button gets a minimum width of 90 dp converted to pixels.
		int itemWidth = ResourceUtils.dpToPx(context, 90);

		for(int i = 0; i < 3; i ++) {
			androidx.appcompat.widget.AppCompatButton item = ViewUtils.createPlainButton(context);
			item.setText(labelList[i]);
			item.setMinimumWidth(itemWidth);

			item.setSelected(i == index);
			final int position = i;
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					popup.dismissWindow();

					int value = valueList[position];
					preview.setAlignment(value);

					alignButton.setText(labelList[position]);

					View content = getView();
					if(content != null) content.postInvalidate();
				}
			});

			ll.addView(item);
		}

		popup.setContentView(ll);

		popup.showDropDown(alignButton);
	}

	/**
	 * Shows a dropdown with a 50 to 150 slider for the preview's line height, labelled as a
	 * percentage; moving it changes only the preview, and the value reaches the shape when the
	 * text dialog is confirmed.
	 */
	private void showSizePicker(Context context, View alertContent, ObjectPreviewView preview, Button sizeButton) {
		DropdownPopup popup = new DropdownPopup(context);

		int padding = ResourceUtils.dpToPx(context, 8);

		LinearLayout ll = new LinearLayout(context);
		ll.setPadding(padding, padding, padding, padding);
		ll.setGravity(Gravity.CENTER_VERTICAL);
		ll.setOrientation(LinearLayout.HORIZONTAL);
		// The popup's minimum width comes from the dialog content's current width, adjusted by the
		// popup.
		ll.setMinimumWidth(popup.adjustWidth(alertContent.getWidth()));

		int max = 150;
		int min = 50;

		LabeledSlider slider = new LabeledSlider(context);
		slider.setRange(min, max);
		// The current preview size is used as the start value, even when it lies outside the 50 to
		// 150 range.
		slider.setProgress(preview.getSize());
		slider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
			@Override
			public void onSliderStart(LabeledSlider slider) {
			}

			@Override
			public void onSliderStop(LabeledSlider slider) {
			}

			@Override
			public String formatLabel(int value) {
				return FormatUtils.formatPercentLong(value);
			}

			@Override
			public void onProgressChanged3(LabeledSlider slider, int value, boolean byUser) {
				preview.setSize(value);
			}
		});
		slider.addStepButton(null);
		LinearLayout.LayoutParams lpLineHeight = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
		ll.addView(slider, lpLineHeight);

		popup.setContentView(ll);

		popup.showAsDropDown(sizeButton, 2, 36, 0, 0, true);
	}

	/**
	 * Builds the type-specific controls for a non-text shape in a dropdown anchored to the host
	 * view. The branches are tested in order, so a shape matching several types gets only the
	 * first branch. Changes are applied live, and the listener is notified once on dismiss. Only
	 * labelY is used, for the vertical offset.
	 */
	private void buildControls(BaseShape shape, float labelX, float labelY) {
		Context context = getContext();
		View parent = getView();
		// Either weak reference may have been cleared; then no popup is shown.
		if(context == null || parent == null) return;

		final View anchor = parent;
		final BaseShape shapeRef = shape;

		DropdownPopup popup = new DropdownPopup(context);

		// One tint, taken from the context, is shared by every icon built below so all buttons
		// match.
		ColorStateList colorState = ResourceUtils.getIconTint(context);

		// Collects the label and slider rows of whichever branch runs; createView at the end turns
		// them into the popup content.
		PagedChipBuilder tabHelper = new PagedChipBuilder();

		// Labels are capped at 120 dp so a long label does not squeeze its slider.
		int stringWidth = ResourceUtils.dpToPx(context, 120);

		// Line shapes get a thickness slider from 1 to 200 px and a round-cap toggle; line shapes
		// that are also ArrowHeadDecoration get the arrow controls as well.
		if(shape instanceof LineShape) {
			LineShape lineShape = (LineShape)shape;

			LabeledSlider lineThickness = new LabeledSlider(context);
			lineThickness.setRange(1, 200);
			lineThickness.setProgress(lineShape.getLineThickness());
			lineThickness.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {

				@Override
				public void onSliderStart(LabeledSlider slider) {
				}

				@Override
				public void onSliderStop(LabeledSlider slider) {
				}

				@Override
				public String formatLabel(int value) {
					return value +"px";
				}

				@Override
				public void onProgressChanged3(LabeledSlider slider, int value, boolean byUser) {
					lineShape.setLineThickness(value);
					anchor.postInvalidate();
				}
			});
			// Each slider is registered in the PagedChipBuilder as a label in column 0 and the slider in
			// column 1. Rows added with -1 span the whole width.
			StepperView lineThicknessLabel = new StepperView(lineThickness, context);
			lineThicknessLabel.setText(ResourceUtils.getString(context, 157));
			lineThicknessLabel.setMaxWidth(stringWidth);
			tabHelper.addTab(lineThicknessLabel.getText());
			tabHelper.addItem(0, lineThicknessLabel);
			tabHelper.addItem(1, lineThickness);

			// Declared before the arrow check because both branches place it in a row and the
			// arrow refresh runnable enables or disables it. Its selected state mirrors the
			// round-cap flag: each click inverts the view's selection and writes the new value to
			// the shape.
			final Button lineCapButton = ViewUtils.createPlainButton(context);
			lineCapButton.setSingleLine(true);
			lineCapButton.setText(ResourceUtils.getString(context, 162));
			lineCapButton.setSelected(lineShape.isLineCapRound());
			lineCapButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					boolean lineCapRound = !view.isSelected();

					view.setSelected(lineCapRound);

					lineShape.setLineCapRound(lineCapRound);

					anchor.postInvalidate();
				}
			});

			// Tested inside the LineShape branch, so the arrow controls appear only for shapes
			// that are both a line and an arrow decoration.
			if(shape instanceof ArrowHeadDecoration) {

				final ArrowHeadDecoration arrowDecoration = (ArrowHeadDecoration)shape;

				// Tail thickness from 0 to 100, shown as a percentage.
				LabeledSlider sliderL = new LabeledSlider(context);
				sliderL.setRange(0, 100);
				sliderL.setProgress(arrowDecoration.getTailThickness());
				sliderL.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {

					@Override
					public void onSliderStart(LabeledSlider slider) {
					}

					@Override
					public void onSliderStop(LabeledSlider slider) {
					}

					@Override
					public String formatLabel(int value) {
						return FormatUtils.formatPercentLong(value);
					}

					@Override
					public void onProgressChanged3(LabeledSlider slider, int value, boolean byUser) {
						arrowDecoration.setTailThickness(value);
						anchor.postInvalidate();
					}
				});
				final StepperView tailAngleLabel = new StepperView(sliderL, context);
				tailAngleLabel.setText(ResourceUtils.getString(context, 660));
				tailAngleLabel.setMaxWidth(stringWidth);
				tabHelper.addTab(tailAngleLabel.getText());
				tabHelper.addItem(0, tailAngleLabel);
				tabHelper.addItem(1, sliderL);

				// Enables the cap button only when the head reports itself adjustable, and the
				// tail-thickness label and slider only when usesTailOnly is true. It runs once
				// after all controls are built and again from ImageChoiceItemListener after each
				// head-type change, since both conditions depend on the type.
				Runnable onRefreshState = new Runnable() {
					@Override
					public void run() {
						boolean hasAdjustableHead = arrowDecoration.hasAdjustableHead();
						lineCapButton.setEnabled(hasAdjustableHead);
						if(arrowDecoration.usesTailOnly()) {
							tailAngleLabel.setEnabled(true);
							sliderL.setEnabled(true);
						} else {
							tailAngleLabel.setEnabled(false);
							sliderL.setEnabled(false);
						}
					}
				};

				// A single full-width row holds five equal-weight buttons: cap, head width, head
				// height, head type and head style.
				LinearLayout layout = new LinearLayout(context);
				layout.setOrientation(LinearLayout.HORIZONTAL);

				tabHelper.addTab("");
				tabHelper.addItem(-1, layout);
				LinearLayout.LayoutParams lpX = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
				layout.addView(lineCapButton, lpX);

				// Both size toggles work like the cap button: the view's selected state is the
				// shape's "small" flag, and each click inverts it.
				androidx.appcompat.widget.AppCompatImageButton  headWidthButton = ViewUtils.createImageButton(context);
				Drawable headWidthIcon = ResourceUtils.getTintedDrawable(context, DrawableIds.iconHeadWidth, colorState);
				headWidthButton.setImageDrawable(headWidthIcon);
				headWidthButton.setSelected(arrowDecoration.isHeadWidthSmall());
				headWidthButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						boolean small = !view.isSelected();
						view.setSelected(small);

						arrowDecoration.setHeadWidthSmall(small);

						anchor.postInvalidate();
					}
				});
				layout.addView(headWidthButton, lpX);

				androidx.appcompat.widget.AppCompatImageButton  headHeightButton = ViewUtils.createImageButton(context);
				Drawable headHeightIcon = ResourceUtils.getTintedDrawable(context, DrawableIds.iconHeadHeight, colorState);
				headHeightButton.setImageDrawable(headHeightIcon);
				headHeightButton.setSelected(arrowDecoration.isHeadHeightSmall());
				headHeightButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						boolean small = !view.isSelected();
						view.setSelected(small);

						arrowDecoration.setHeadHeightSmall(small);

						anchor.postInvalidate();
					}
				});
				layout.addView(headHeightButton, lpX);

				// Shows the current head type through createTailIcon; the dialog it opens updates
				// this button's icon and runs onRefreshState after a change.
				androidx.appcompat.widget.AppCompatImageButton  typeButton = ViewUtils.createImageButton(context);
				Drawable typeIcon = ArrowHeadDecoration.createTailIcon(context, arrowDecoration.getHeadType());
				Drawable typeTintedIcon = ResourceUtils.tintDrawable(typeIcon, colorState);
				typeButton.setImageDrawable(typeTintedIcon);
				typeButton.setOnClickListener(new ImageChoiceClickListener(
					this, context, arrowDecoration, typeButton, colorState,
					onRefreshState, anchor
				));
				layout.addView(typeButton, lpX);

				// Shows the current head style; the icon grid dialog it opens updates this
				// button's icon after a change.
				androidx.appcompat.widget.AppCompatImageButton  styleButton = ViewUtils.createImageButton(context);
				Drawable styleIcon = ArrowHeadDecoration.createHeadIcon(context, arrowDecoration.getHeadStyle());
				Drawable styleTintedIcon = ResourceUtils.tintDrawable(styleIcon, colorState);
				styleButton.setImageDrawable(styleTintedIcon);
				styleButton.setOnClickListener(new IconGridClickListener(
					this, context, arrowDecoration, styleButton, colorState, anchor
				));
				layout.addView(styleButton, lpX);

				// Runs only after every control it touches exists, so the initial enabled states
				// match the shape's current type.
				onRefreshState.run();
			} else {

				// Plain lines get the cap button alone in the row.
				LinearLayout layout = new LinearLayout(context);
				layout.setOrientation(LinearLayout.HORIZONTAL);

				tabHelper.addTab("");
				tabHelper.addItem(-1, layout);
				LinearLayout.LayoutParams lpX = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
				layout.addView(lineCapButton, lpX);

				View spaceView = new Space(context);
				// Weight 1 for the button against 4 for the spacer gives the button the same fifth
				// of the row it has in the five-button arrow row.
				lpX = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 4);
				layout.addView(spaceView, lpX);
			}

		} else if(shape instanceof CurveShape) {

			// Single-element holder shared with ValuePickerClickListener and
			// OddValueSelectListener, which write the chosen point count into it before running
			// onRefreshState.
			final int[] packValues = new int[1];
			final CurveShape polyShape = (CurveShape)shape;

			// Preset point counts; the extra slot in pickers holds the auto button that opens the
			// full odd-value list.
			final int[] sizes = {3, 5, 7, 9, 11};
			final View[] pickers = new View[sizes.length + 1];

			packValues[0] = polyShape.getPointCount();

			final View.OnClickListener pickListener;
			// Writes the held count into the shape, repaints, and selects the preset button that
			// matches it. A count picked from the list that is not a preset, such as 13, leaves
			// every preset unselected and marks the last picker instead.
			final Runnable onRefreshState = new Runnable() {

				@Override
				public void run() {
					int packValue = packValues[0];
					polyShape.setPointCount(packValue);
					anchor.postInvalidate();

					boolean found = false;

					for(int i = 0; i < sizes.length; i ++) {
						if(sizes[i] == packValue) {
							pickers[i].setSelected(true);
							found = true;
						} else {
							pickers[i].setSelected(false);
						}
					}

					// The last picker stands for any value outside the preset list
					pickers[sizes.length].setSelected(!found);
				}
			};
			// Created after the runnable it receives exists; the same listener serves every preset
			// button and the auto button.
			pickListener = new ValuePickerClickListener(this, packValues, context, onRefreshState);

			LinearLayout layout = new LinearLayout(context);
			layout.setOrientation(LinearLayout.HORIZONTAL);
			tabHelper.addTab("");
			tabHelper.addItem(-1, layout);
			LinearLayout.LayoutParams lpX = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);

			for(int i = 0; i < sizes.length; i ++) {

				androidx.appcompat.widget.AppCompatButton valueButton = ViewUtils.createPlainButton(context);
				valueButton.setText(sizes[i] + "");
				valueButton.setTag(sizes[i]);
				valueButton.setOnClickListener(pickListener);
				layout.addView(valueButton, lpX);
				pickers[i] = valueButton;
			}

			androidx.appcompat.widget.AppCompatImageButton  autoButton = ViewUtils.createImageButton(context);
			Drawable autoIcon = ResourceUtils.getDrawable(context, DrawableIds.iconAuto);
			autoButton.setImageDrawable(autoIcon);
			// A tag of -1 makes ValuePickerClickListener open the list of odd values instead of
			// storing the tag.
			autoButton.setTag(-1);
			autoButton.setOnClickListener(pickListener);
			layout.addView(autoButton, lpX);
			pickers[sizes.length] = autoButton;

			// Must follow the loops that fill pickers, because the runnable selects every entry;
			// the first run also writes the shape's current count back to it.
			onRefreshState.run();

			LabeledSlider lineThickness = new LabeledSlider(context);
			lineThickness.setRange(1, 200);
			lineThickness.setProgress(polyShape.getLineThickness());
			lineThickness.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
				@Override
				public void onSliderStart(LabeledSlider slider) {
				}

				@Override
				public void onSliderStop(LabeledSlider slider) {
				}

				@Override
				public String formatLabel(int value) {
					return value +"px";
				}

				// The curve's bounds are recomputed from its points after each thickness change.
				@Override
				public void onProgressChanged3(LabeledSlider slider, int value, boolean byUser) {
					polyShape.setLineThickness(value);
					polyShape.updateBoundsFromPoints();
					anchor.postInvalidate();
				}
			});
			StepperView lineThicknessLabel = new StepperView(lineThickness, context);
			lineThicknessLabel.setText(ResourceUtils.getString(context, 157));
			lineThicknessLabel.setMaxWidth(stringWidth);
			tabHelper.addTab(lineThicknessLabel.getText());
			tabHelper.addItem(0, lineThicknessLabel);
			tabHelper.addItem(1, lineThickness);

			LinearLayout buttonRow = new LinearLayout(context);
			buttonRow.setOrientation(LinearLayout.HORIZONTAL);
			tabHelper.addTab("");
			tabHelper.addItem(-1, buttonRow);
			CheckBox lineCap = ViewUtils.createCheckBox(context);
			lineCap.setSingleLine(true);
			lineCap.setText(ResourceUtils.getString(context, 162));
			lineCap.setChecked(polyShape.isLineCapRound());
			// By the time the click listener runs the checkbox has already toggled, so isChecked
			// is the new value.
			lineCap.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					polyShape.setLineCapRound(lineCap.isChecked());
					anchor.postInvalidate();
				}
			});
			buttonRow.addView(lineCap);

		} else if(shape instanceof ArcShape) {
			// Captured once: the radius-line controls can be enabled only when the arc had a
			// stroke thickness above zero when the dropdown opened.
			boolean isStrokeEnabled;
			final ArcShape arcShape = (ArcShape)shape;
			isStrokeEnabled = (arcShape.getStrokeThickness() > 0);

			final boolean finalIsLineThicknessEnabled = isStrokeEnabled;

			// These lists first hold the start-angle and radius-line label and slider views; the
			// sweep listener captures the list objects themselves, so replacing their contents
			// further down changes what it toggles.
			final ArrayList startAngleControls = new ArrayList();
			final ArrayList radiusLineControls = new ArrayList();

			// Sweep runs from 1 to 360 degrees, so an arc is never empty.
			LabeledSlider sweepKnob = new LabeledSlider(context);
			sweepKnob.setRange(1, 360);
			sweepKnob.setProgress(arcShape.getSweepAngle());
			sweepKnob.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
				@Override
				public void onSliderStart(LabeledSlider slider) {
				}

				@Override
				public void onSliderStop(LabeledSlider slider) {
				}

				@Override
				public String formatLabel(int value) {
					return value +"\u00B0";
				}

				@Override
				public void onProgressChanged3(LabeledSlider slider, int value, boolean byUser) {
					arcShape.setSweepAngle(value);
					anchor.postInvalidate();

					// A full 360 degree sweep disables the start-angle and radius-line controls;
					// at 359 they are enabled again, with the radius lines enabled only when a
					// stroke was present.
					boolean enabled = (value < 360);
					ViewUtils.setListEnabled(startAngleControls, enabled);
					if(finalIsLineThicknessEnabled) {
						ViewUtils.setListEnabled(radiusLineControls, enabled);
					}
				}
			});
			StepperView sweepKnobLabel = new StepperView(sweepKnob, context);
			sweepKnobLabel.setText(ResourceUtils.getString(context, 137));
			sweepKnobLabel.setMaxWidth(stringWidth);
			tabHelper.addTab(sweepKnobLabel.getText());
			tabHelper.addItem(0, sweepKnobLabel);
			tabHelper.addItem(1, sweepKnob);

			// Start angle runs from 0 to 359 degrees, so 360 cannot be chosen and wrap back to 0.
			LabeledSlider startAngleKnob = new LabeledSlider(context);
			startAngleKnob.setRange(0, 359);
			startAngleKnob.setProgress(arcShape.getStartAngle());
			startAngleKnob.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
				@Override
				public void onSliderStart(LabeledSlider slider) {
				}

				@Override
				public void onSliderStop(LabeledSlider slider) {
				}

				@Override
				public String formatLabel(int value) {
					return value +"\u00B0";
				}

				@Override
				public void onProgressChanged3(LabeledSlider slider, int value, boolean byUser) {
					arcShape.setStartAngle(value);
					anchor.postInvalidate();
				}
			});
			StepperView startAngleKnobLabel = new StepperView(startAngleKnob, context);
			startAngleKnobLabel.setText(ResourceUtils.getString(context, 136));
			startAngleKnobLabel.setMaxWidth(stringWidth);
			tabHelper.addTab(startAngleKnobLabel.getText());
			tabHelper.addItem(0, startAngleKnobLabel);
			tabHelper.addItem(1, startAngleKnob);

			startAngleControls.add(startAngleKnobLabel);
			startAngleControls.add(startAngleKnob);

			// The two radius-line sliders, index 0 and 1 on the shape, both run from 0 to 100 and
			// are labelled as percentages.
			LabeledSlider radiusLine1 = new LabeledSlider(context);
			radiusLine1.setRange(0, 100);
			radiusLine1.setProgress(arcShape.getRadiusLine(0));
			radiusLine1.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
				@Override
				public void onSliderStart(LabeledSlider slider) {
				}

				@Override
				public void onSliderStop(LabeledSlider slider) {
				}

				@Override
				public String formatLabel(int value) {
					return FormatUtils.formatPercentLong(value);
				}

				@Override
				public void onProgressChanged3(LabeledSlider slider, int value, boolean byUser) {
					arcShape.setRadiusLine(0, value);
					anchor.postInvalidate();
				}
			});
			StepperView radiusLine1Label = new StepperView(radiusLine1, context);
			radiusLine1Label.setText(ResourceUtils.getString(context, 161) +" 1");
			radiusLine1Label.setMaxWidth(stringWidth);
			tabHelper.addTab(radiusLine1Label.getText());
			tabHelper.addItem(0, radiusLine1Label);
			tabHelper.addItem(1, radiusLine1);

			radiusLineControls.add(radiusLine1Label);
			radiusLineControls.add(radiusLine1);

			LabeledSlider radiusLine2 = new LabeledSlider(context);
			radiusLine2.setRange(0, 100);
			radiusLine2.setProgress(arcShape.getRadiusLine(1));
			radiusLine2.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
				@Override
				public void onSliderStart(LabeledSlider slider) {
				}

				@Override
				public void onSliderStop(LabeledSlider slider) {
				}

				@Override
				public String formatLabel(int value) {
					return FormatUtils.formatPercentLong(value);
				}

				@Override
				public void onProgressChanged3(LabeledSlider slider, int value, boolean byUser) {
					arcShape.setRadiusLine(1, value);
					anchor.postInvalidate();
				}
			});
			StepperView radiusLine2Label = new StepperView(radiusLine2, context);
			radiusLine2Label.setText(ResourceUtils.getString(context, 161) +" 2");
			radiusLine2Label.setMaxWidth(stringWidth);
			tabHelper.addTab(radiusLine2Label.getText());
			tabHelper.addItem(0, radiusLine2Label);
			tabHelper.addItem(1, radiusLine2);

			radiusLineControls.add(radiusLine2Label);
			radiusLineControls.add(radiusLine2);

			// The builder lays the rows out here so the enabling below can work on the resulting
			// children.
			ViewGroup layout = tabHelper.build(context);

			// When at least four children exist, the lists are switched to the child at position 1
			// and the children at positions 2 and 3; with fewer children the individual label and
			// slider views stay in the lists.
			if(layout.getChildCount() >= 4) {
				startAngleControls.clear();
				startAngleControls.add(layout.getChildAt(1));

				radiusLineControls.clear();
				radiusLineControls.add(layout.getChildAt(2));
				radiusLineControls.add(layout.getChildAt(3));
			}

			// The initial state uses the same rules as the sweep listener: start angle needs a
			// partial sweep, radius lines need a partial sweep and a stroke.
			boolean enabled = (arcShape.getSweepAngle() < 360);
			ViewUtils.setListEnabled(startAngleControls, enabled);
			ViewUtils.setListEnabled(radiusLineControls, finalIsLineThicknessEnabled && enabled);

		} else if(shape instanceof SemiCircleShape) {
			final SemiCircleShape semiShape = (SemiCircleShape)shape;

			// Concave length is limited to 0 to 95 and labelled as a percentage.
			LabeledSlider concaveKnob = new LabeledSlider(context);
			concaveKnob.setRange(0, 95);
			concaveKnob.setProgress(semiShape.getConcaveLength());
			concaveKnob.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
				@Override
				public void onSliderStart(LabeledSlider slider) {
				}

				@Override
				public void onSliderStop(LabeledSlider slider) {
				}

				@Override
				public String formatLabel(int value) {
					return FormatUtils.formatPercentLong(value);
				}

				@Override
				public void onProgressChanged3(LabeledSlider slider, int value, boolean byUser) {
					semiShape.setConcaveLength(value);
					anchor.postInvalidate();
				}
			});
			StepperView concaveKnobLabel = new StepperView(concaveKnob, context);
			concaveKnobLabel.setText(ResourceUtils.getString(context, 158));
			concaveKnobLabel.setMaxWidth(stringWidth);
			tabHelper.addTab(concaveKnobLabel.getText());
			tabHelper.addItem(0, concaveKnobLabel);
			tabHelper.addItem(1, concaveKnob);

		} else if(shape instanceof TriangleShape) {
			final TriangleShape triangleShape = (TriangleShape)shape;

			// Roundness runs from 0 to 100 and is labelled as a percentage; the round rect,
			// polygon, hexagon and star branches use the same range.
			LabeledSlider roundnessKnob = new LabeledSlider(context);
			roundnessKnob.setRange(0, 100);
			roundnessKnob.setProgress(triangleShape.getRoundness());
			roundnessKnob.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
				@Override
				public void onSliderStart(LabeledSlider slider) {
				}

				@Override
				public void onSliderStop(LabeledSlider slider) {
				}

				@Override
				public String formatLabel(int value) {
					return FormatUtils.formatPercentLong(value);
				}

				@Override
				public void onProgressChanged3(LabeledSlider slider, int value, boolean byUser) {
					triangleShape.setRoundness(value);
					anchor.postInvalidate();
				}
			});
			StepperView roundnessKnobLabel = new StepperView(roundnessKnob, context);
			roundnessKnobLabel.setText(ResourceUtils.getString(context, 162));
			roundnessKnobLabel.setMaxWidth(stringWidth);
			tabHelper.addTab(roundnessKnobLabel.getText());
			tabHelper.addItem(0, roundnessKnobLabel);
			tabHelper.addItem(1, roundnessKnob);

		} else if(shape instanceof RoundRect) {
			final RoundRect rRect = (RoundRect)shape;

			LabeledSlider roundnessKnob = new LabeledSlider(context);
			roundnessKnob.setRange(0, 100);
			roundnessKnob.setProgress(rRect.getRoundness());
			roundnessKnob.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
				@Override
				public void onSliderStart(LabeledSlider slider) {
				}

				@Override
				public void onSliderStop(LabeledSlider slider) {
				}

				@Override
				public String formatLabel(int value) {
					return FormatUtils.formatPercentLong(value);
				}

				@Override
				public void onProgressChanged3(LabeledSlider slider, int value, boolean byUser) {
					rRect.setRoundness(value);
					anchor.postInvalidate();
				}
			});
			StepperView roundnessKnobLabel = new StepperView(roundnessKnob, context);
			roundnessKnobLabel.setText(ResourceUtils.getString(context, 162));
			roundnessKnobLabel.setMaxWidth(stringWidth);
			tabHelper.addTab(roundnessKnobLabel.getText());
			tabHelper.addItem(0, roundnessKnobLabel);
			tabHelper.addItem(1, roundnessKnob);

			// Each corner label joins two strings with " - "; the four labels line up by position
			// with the four mask bits below.
			String note = ResourceUtils.getString(context, 112);
			note = note +" - "+ ResourceUtils.getString(context, 109);
			String label112 = note;

			note = ResourceUtils.getString(context, 112);
			note = note +" - "+ ResourceUtils.getString(context, 111);
			String label113 = note;

			note = ResourceUtils.getString(context, 114);
			note = note +" - "+ ResourceUtils.getString(context, 109);
			String label116 = note;

			note = ResourceUtils.getString(context, 114);
			note = note +" - "+ ResourceUtils.getString(context, 111);
			String label117 = note;

			String[] labels = new String[] {
				label112,
				label113,
				label116,
				label117
			};

			// One bit per corner checkbox; the shape's corner mask is the OR of the checked bits.
			final int[] masks = new int[] {
				1,
				2,
				4,
				8
			};

			int maskValue = rRect.getCornerMask();

			// Reads the current mask from the shape on every click instead of the value captured
			// when the dropdown opened, so repeated toggles add up. With mask 5 (bits 1 and 4),
			// unchecking the box tagged 4 leaves 1, and checking the box tagged 2 then gives 3.
			View.OnClickListener listener = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Integer temp = (Integer)view.getTag();
					if(temp == null) return;
					int mask = temp;

					CheckBox check = (CheckBox)view;

					int maskValue = rRect.getCornerMask();

					if(check.isChecked()) {
						maskValue |= mask;
					} else {
						maskValue &= ~mask;
					}

					rRect.setCornerMask(maskValue);
					anchor.postInvalidate();
				}
			};

			boolean rtl = ResourceUtils.isRtl(context);

			LinearLayout checkList = new LinearLayout(context);
			// The checkbox grid keeps left-to-right order in every locale so each column stays on
			// the same side; only each checkbox's own box and text are flipped in right-to-left
			// locales.
			checkList.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
			checkList.setOrientation(LinearLayout.VERTICAL);
			tabHelper.addTab("");
			tabHelper.addItem(-1, checkList);
			LinearLayout itemRef = null;
			LinearLayout.LayoutParams lpX = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
			int i;
			for(i = 0; i < labels.length; i ++) {
				if(itemRef == null) {
					itemRef = new LinearLayout(context);
					itemRef.setOrientation(LinearLayout.HORIZONTAL);
					checkList.addView(itemRef);
				}

				androidx.appcompat.widget.AppCompatCheckBox check = ViewUtils.createCheckBox(context);
				if(rtl) {
					check.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
				}
				check.setSingleLine(true);
				check.setText(labels[i]);
				int maskBitfield = masks[i];
				check.setTag(maskBitfield);
				check.setChecked((maskValue & maskBitfield) != 0);
				check.setOnClickListener(listener);
				itemRef.addView(check, lpX);

				// A row is closed after the second and fourth checkbox, giving two rows of two.
				if((i + 1) % 2 == 0) {
					itemRef = null;
				}
			}

		} else if(shape instanceof PolygonShape) {
			final PolygonShape polyShape = (PolygonShape)shape;

			// Icons and mode values pair by position: the first icon sets mode 1, the second mode
			// 2 and the third mode 0.
			final int[] roundModeIconArray = {
				DrawableIds.iconModeA,
				DrawableIds.iconModeB,
				DrawableIds.iconModeC
			};
			final int[] roundModeArray = {
				1,
				2,
				0
			};

			final ImageButton[] roundModeButtons = new ImageButton[roundModeIconArray.length];
			int roundMode = polyShape.getRoundMode();

			// Must be assigned before the sliders below, because their listeners capture it; it is
			// assigned after the buttons exist because it iterates them.
			final Runnable onRefreshState;
			// Stores the tapped button's mode and selects only the button whose mode equals it.
			View.OnClickListener roundModeListener = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Integer roundMask = (Integer)view.getTag();
					if(roundMask == null) return;
					polyShape.setRoundMode(roundMask);
					anchor.postInvalidate();

					for(int i = 0; i < roundModeArray.length; i ++) {
						roundModeButtons[i].setSelected(roundModeArray[i] == roundMask);
					}
				}
			};

			// The buttons are created here, before the sliders, but placed into their row further
			// down.
			for(int k = 0; k < roundModeIconArray.length; k ++) {

				androidx.appcompat.widget.AppCompatImageButton  roundModeButton = ViewUtils.createImageButton(context);
				Drawable roundModeIcon = ResourceUtils.getTintedDrawable(context, roundModeIconArray[k], colorState);
				roundModeButton.setImageDrawable(roundModeIcon);
				roundModeButton.setTag(roundModeArray[k]);
				roundModeButton.setSelected(roundModeArray[k] == roundMode);
				roundModeButton.setOnClickListener(roundModeListener);
				roundModeButtons[k] = roundModeButton;
			}

			// The round-mode buttons are enabled only while both roundness and concave length are
			// above zero; with roundness 0 or concave 0 all three are disabled.
			onRefreshState = new Runnable() {
				@Override
				public void run() {
					boolean hasCrossVertex = true;
					if(polyShape.getRoundness() <= 0
					|| polyShape.getConcaveLength() <= 0) {
						hasCrossVertex = false;
					}

					for(ImageButton roundModeButton : roundModeButtons) {
						roundModeButton.setEnabled(hasCrossVertex);
					}
				}
			};

			LabeledSlider shapePointKnob = new LabeledSlider(context);
			// Number of sides runs from 3 to 24.
			shapePointKnob.setRange(3, 24);
			shapePointKnob.setProgress(polyShape.getNumberOfSides());
			shapePointKnob.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
				@Override
				public void onSliderStart(LabeledSlider slider) {
				}

				@Override
				public void onSliderStop(LabeledSlider slider) {
				}

				@Override
				public String formatLabel(int value) {
					// A null label is returned for the side count, where the other sliders return
					// px, degree or percent text.
					return null;
				}

				@Override
				public void onProgressChanged3(LabeledSlider slider, int value, boolean byUser) {
					polyShape.setNumberOfSides(value);
					anchor.postInvalidate();
				}
			});
			StepperView shapePointKnobLabel = new StepperView(shapePointKnob, context);
			shapePointKnobLabel.setText(ResourceUtils.getString(context, 166));
			shapePointKnobLabel.setMaxWidth(stringWidth);
			tabHelper.addTab(shapePointKnobLabel.getText());
			tabHelper.addItem(0, shapePointKnobLabel);
			tabHelper.addItem(1, shapePointKnob);

			LabeledSlider concaveLength = new LabeledSlider(context);
			concaveLength.setRange(0, 95);
			concaveLength.setProgress(polyShape.getConcaveLength());
			concaveLength.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
				@Override
				public void onSliderStart(LabeledSlider slider) {
				}

				@Override
				public void onSliderStop(LabeledSlider slider) {
				}

				@Override
				public String formatLabel(int value) {
					return FormatUtils.formatPercentLong(value);
				}

				@Override
				public void onProgressChanged3(LabeledSlider slider, int value, boolean byUser) {
					polyShape.setConcaveLength(value);
					anchor.postInvalidate();

					// Concave length and roundness both feed the round-mode enabled state, so both
					// sliders rerun the refresh after storing their value.
					onRefreshState.run();
				}
			});
			StepperView concaveLengthLabel = new StepperView(concaveLength, context);
			concaveLengthLabel.setText(ResourceUtils.getString(context, 168));
			concaveLengthLabel.setMaxWidth(stringWidth);
			tabHelper.addTab(concaveLengthLabel.getText());
			tabHelper.addItem(0, concaveLengthLabel);
			tabHelper.addItem(1, concaveLength);

			LabeledSlider roundnessKnob = new LabeledSlider(context);
			roundnessKnob.setRange(0, 100);
			roundnessKnob.setProgress(polyShape.getRoundness());
			roundnessKnob.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
				@Override
				public void onSliderStart(LabeledSlider slider) {
				}

				@Override
				public void onSliderStop(LabeledSlider slider) {
				}

				@Override
				public String formatLabel(int value) {
					return FormatUtils.formatPercentLong(value);
				}

				@Override
				public void onProgressChanged3(LabeledSlider slider, int value, boolean byUser) {
					polyShape.setRoundness(value);
					anchor.postInvalidate();

					onRefreshState.run();
				}
			});
			StepperView roundnessKnobLabel = new StepperView(roundnessKnob, context);
			roundnessKnobLabel.setText(ResourceUtils.getString(context, 162));
			roundnessKnobLabel.setMaxWidth(stringWidth);
			tabHelper.addTab(roundnessKnobLabel.getText());
			tabHelper.addItem(0, roundnessKnobLabel);
			tabHelper.addItem(1, roundnessKnob);

			LinearLayout buttonRow = new LinearLayout(context);
			buttonRow.setOrientation(LinearLayout.HORIZONTAL);
			// The row's tab text is the roundness label followed by "(+)".
			tabHelper.addTab(ResourceUtils.getString(context, 162) +"(+)");
			tabHelper.addItem(-1, buttonRow);
			LinearLayout.LayoutParams lpX = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);

			for(int k = 0; k < roundModeIconArray.length; k ++) {
				ImageButton roundModeButton = roundModeButtons[k];
				buttonRow.addView(roundModeButton, lpX);
			}
			// Three buttons plus a spacer, each with weight 1, leave a quarter of the row empty.
			View spaceView = new Space(context);
			buttonRow.addView(spaceView, lpX);

			// Sets the initial enabled state from the shape's current roundness and concave
			// length.
			onRefreshState.run();

			tabHelper.build(context);

		} else if(shape instanceof PolygonCurve) {
			final PolygonCurve polyCurve = (PolygonCurve)shape;

			// Icons and curve types pair by position: the four icons set types 0, 3, 4 and 2.
			final int[] shapeModeIconArray = new int[] {
				DrawableIds.iconModeD,
				DrawableIds.iconModeA,
				DrawableIds.iconModeB,
				DrawableIds.iconModeC
			};
			final int[] shapeModeArray = new int[] {
				0,
				3,
				4,
				2
			};

			final ImageButton[] roundModeButtons = new ImageButton[shapeModeIconArray.length];
			int roundMode = polyCurve.getCurveType();

			final View.OnClickListener roundModeListener = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Integer roundMask = (Integer)view.getTag();
					if(roundMask == null) return;
					polyCurve.setCurveType(roundMask);
					anchor.postInvalidate();

					for(int i = 0; i < shapeModeArray.length; i ++) {
						roundModeButtons[i].setSelected(shapeModeArray[i] == roundMask);
					}
				}
			};

			LinearLayout buttonRow = new LinearLayout(context);
			buttonRow.setOrientation(LinearLayout.HORIZONTAL);
			tabHelper.addTab("");
			tabHelper.addItem(-1, buttonRow);
			LinearLayout.LayoutParams lpX = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);

			for(int k = 0; k < shapeModeIconArray.length; k ++) {

				androidx.appcompat.widget.AppCompatImageButton  roundModeButton = ViewUtils.createImageButton(context);
				Drawable roundModeIcon = ResourceUtils.getTintedDrawable(context, shapeModeIconArray[k], colorState);
				roundModeButton.setImageDrawable(roundModeIcon);

				roundModeButton.setTag(shapeModeArray[k]);
				roundModeButton.setSelected(shapeModeArray[k] == roundMode);
				roundModeButton.setOnClickListener(roundModeListener);
				buttonRow.addView(roundModeButton, lpX);

				roundModeButtons[k] = roundModeButton;
			}

			// Preset point counts; the extra picker slot holds the entry button that opens the
			// list of multiples of four.
			final int[] sizes = {4, 8, 12, 16, 20};
			final View[] pickers = new View[sizes.length + 1];

			// Shared with StepPickerClickListener and StepSelectListener, which write the chosen
			// count here before running the refresh.
			int[] packValues = {polyCurve.getPointCount()};

			final View.OnClickListener pickListener;
			Runnable onRefreshState = new Runnable() {

				@Override
				public void run() {

					int packValue = packValues[0];
					polyCurve.setPointCount(packValue);
					anchor.postInvalidate();

					boolean found = false;

					for(int i = 0; i < sizes.length; i ++) {
						if(sizes[i] == packValue) {
							pickers[i].setSelected(true);
							found = true;
						} else {
							pickers[i].setSelected(false);
						}
					}

					// The last picker stands for any value outside the preset list
					pickers[sizes.length].setSelected(!found);
				}
			};
			// Created after the refresh runnable it receives; used by every preset button and by
			// the entry button.
			pickListener = new StepPickerClickListener(this, packValues, context, onRefreshState);

			// The variables are reused for a second row below the curve-type row, this time with
			// match-parent height.
			buttonRow = new LinearLayout(context);
			buttonRow.setOrientation(LinearLayout.HORIZONTAL);
			tabHelper.addTab("");
			tabHelper.addItem(-1, buttonRow);
			lpX = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);

			for(int i = 0; i < sizes.length; i ++) {

				androidx.appcompat.widget.AppCompatButton valueButton = ViewUtils.createPlainButton(context);
				valueButton.setText(sizes[i] + "");
				valueButton.setTag(sizes[i]);
				valueButton.setOnClickListener(pickListener);
				buttonRow.addView(valueButton, lpX);
				pickers[i] = valueButton;
			}

			// A tag of -1 makes StepPickerClickListener open the list of multiples of four instead
			// of storing the tag.
			androidx.appcompat.widget.AppCompatImageButton  entryButton = ViewUtils.createImageButton(context);
			Drawable entryIcon = ResourceUtils.getDrawable(context, DrawableIds.iconAuto);
			entryButton.setImageDrawable(entryIcon);

			entryButton.setTag(-1);
			entryButton.setOnClickListener(pickListener);
			buttonRow.addView(entryButton, lpX);
			pickers[sizes.length] = entryButton;

			onRefreshState.run();

		} else if(shape instanceof ConcaveHexagonShape) {
			final ConcaveHexagonShape hexagonShape = (ConcaveHexagonShape)shape;

			LabeledSlider concaveLeftKnob = new LabeledSlider(context);
			// Left and right amounts run from -100 to 100 and are labelled as percentages.
			concaveLeftKnob.setRange(-100, 100);
			concaveLeftKnob.setProgress(hexagonShape.getLeftAmount());
			concaveLeftKnob.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
				@Override
				public void onSliderStart(LabeledSlider slider) {
				}

				@Override
				public void onSliderStop(LabeledSlider slider) {
				}

				@Override
				public String formatLabel(int value) {
					return FormatUtils.formatPercentLong(value);
				}

				@Override
				public void onProgressChanged3(LabeledSlider slider, int value, boolean byUser) {
					hexagonShape.setLeftAmount(value);
					anchor.postInvalidate();
				}
			});
			StepperView concaveLeftKnobLabel = new StepperView(concaveLeftKnob, context);

			concaveLeftKnobLabel.setText(ResourceUtils.getString(context, 109));
			concaveLeftKnobLabel.setMaxWidth(stringWidth);
			tabHelper.addTab(concaveLeftKnobLabel.getText());
			tabHelper.addItem(0, concaveLeftKnobLabel);
			tabHelper.addItem(1, concaveLeftKnob);

			LabeledSlider concaveRightKnob = new LabeledSlider(context);
			concaveRightKnob.setRange(-100, 100);
			concaveRightKnob.setProgress(hexagonShape.getRightAmount());
			concaveRightKnob.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
				@Override
				public void onSliderStart(LabeledSlider slider) {
				}

				@Override
				public void onSliderStop(LabeledSlider slider) {
				}

				@Override
				public String formatLabel(int value) {
					return FormatUtils.formatPercentLong(value);
				}

				@Override
				public void onProgressChanged3(LabeledSlider slider, int value, boolean byUser) {
					hexagonShape.setRightAmount(value);
					anchor.postInvalidate();
				}
			});
			StepperView concaveRightKnobLabel = new StepperView(concaveRightKnob, context);

			concaveRightKnobLabel.setText(ResourceUtils.getString(context, 111));
			concaveRightKnobLabel.setMaxWidth(stringWidth);
			tabHelper.addTab(concaveRightKnobLabel.getText());
			tabHelper.addItem(0, concaveRightKnobLabel);
			tabHelper.addItem(1, concaveRightKnob);

			LabeledSlider roundnessKnob = new LabeledSlider(context);
			roundnessKnob.setRange(0, 100);
			roundnessKnob.setProgress(hexagonShape.getRound());
			roundnessKnob.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
				@Override
				public void onSliderStart(LabeledSlider slider) {
				}

				@Override
				public void onSliderStop(LabeledSlider slider) {
				}

				@Override
				public String formatLabel(int value) {
					return FormatUtils.formatPercentLong(value);
				}

				@Override
				public void onProgressChanged3(LabeledSlider slider, int value, boolean byUser) {
					hexagonShape.setRound(value);
					anchor.postInvalidate();
				}
			});
			StepperView roundnessKnobLabel = new StepperView(roundnessKnob, context);

			roundnessKnobLabel.setText(ResourceUtils.getString(context, 162));
			roundnessKnobLabel.setMaxWidth(stringWidth);
			tabHelper.addTab(roundnessKnobLabel.getText());
			tabHelper.addItem(0, roundnessKnobLabel);
			tabHelper.addItem(1, roundnessKnob);

		} else if(shape instanceof StarShape) {
			final StarShape starShape = (StarShape)shape;

			LabeledSlider roundnessKnob = new LabeledSlider(context);
			roundnessKnob.setRange(0, 100);
			roundnessKnob.setProgress(starShape.getRoundness());
			roundnessKnob.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
				@Override
				public void onSliderStart(LabeledSlider slider) {
				}

				@Override
				public void onSliderStop(LabeledSlider slider) {
				}

				@Override
				public String formatLabel(int value) {
					return FormatUtils.formatPercentLong(value);
				}

				@Override
				public void onProgressChanged3(LabeledSlider slider, int value, boolean byUser) {
					starShape.setRoundness(value);
					anchor.postInvalidate();
				}
			});
			StepperView roundnessKnobLabel = new StepperView(roundnessKnob, context);

			roundnessKnobLabel.setText(ResourceUtils.getString(context, 162));
			roundnessKnobLabel.setMaxWidth(stringWidth);
			tabHelper.addTab(roundnessKnobLabel.getText());
			tabHelper.addItem(0, roundnessKnobLabel);
			tabHelper.addItem(1, roundnessKnob);
		}

		// The popup content is the builder's view placed in a row, with the row's width set to the
		// host view's current width.
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		View renderedView = tabHelper.createView(context, true);
		LinearLayout.LayoutParams lpX = new LinearLayout.LayoutParams(anchor.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT, 1);
		layout.addView(renderedView, lpX);

		popup.setContentView(layout);

		// Runs once when the popup closes: the shape is updated and the listener notified a single
		// time, however many controls were moved.
		popup.setDismissCallback(new DropdownPopup.OnDismissCallback() {
			@Override
			public void onDismissed(DropdownPopup popup) {
				shapeRef.onUpdate();
				notifyCallback(shapeRef);
			}
		});

		int x = 9;
		// The label's y coordinate is truncated and 8 dp added; with labelY 120.7 and 8 dp equal
		// to 16 px the offset is 136.
		int y = (int)labelY + ResourceUtils.dpToPx(context, 8);

		popup.showAsDropDown(anchor, 2, x, 0, y, false);
	}

	/**
	 * Shows a dialog for editing a text shape: a 100 dp preview, a five-line multi-line edit
	 * field, a lock checkbox, alignment and size buttons, and a row of font buttons. Every setting
	 * is held in the preview and the widgets until button 0 is pressed; then all of them are
	 * copied to the shape at once.
	 */
	private void showTextEditor(ShapeText shape) {
		Context context = getContext();
		View parent = getView();
		if(context == null || parent == null) return;

		AlertDialogController dialog = new AlertDialogController(context);

		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		final View alertContent = content;

		int padding = ResourceUtils.dpToPx(context, 8);

		ColorStateList colorState = ResourceUtils.getIconTint(context);

		// Receives each text change, alignment, size and font choice from the other widgets in
		// this dialog.
		final ObjectPreviewView preview = new ObjectPreviewView(context);
		int previewHeight = ResourceUtils.dpToPx(context, 100);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, previewHeight
		);
		lp.bottomMargin = padding;
		content.addView(preview, lp);

		lp = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1
		);

		final EditText valueEdit = ViewUtils.createNoSuggestionsEditText(context);
		valueEdit.setInputType(InputType.TYPE_CLASS_TEXT |
			InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		ViewUtils.setImeAction(valueEdit, EditorInfo.IME_ACTION_DONE);
		valueEdit.setGravity(Gravity.TOP);
		valueEdit.setLines(5);
		content.addView(valueEdit, lp);

		// The text is set before the watcher is attached, so this first fill does not reach the
		// preview; the preview gets the text further down.
		valueEdit.setText(shape.getText());
		valueEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				preview.setText(s.toString());
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		final CheckBox trackingLock = ViewUtils.createCheckBox(context);
		trackingLock.setSingleLine(true);
		trackingLock.setText(ResourceUtils.getString(context, 170));
		lp = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
		);
		content.addView(trackingLock, lp);

		lp = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1
		);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setPadding(0 , padding, 0, 0);
		content.addView(layout, lp);

		final Button alignButton = ViewUtils.createPlainButton(context);
		layout.addView(alignButton, lp);
		alignButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showOptionPicker(context, preview, alignButton);
			}
		});

		Button sizeButton = ViewUtils.createPlainButton(context);
		sizeButton.setText(ResourceUtils.getString(context, 650));
		layout.addView(sizeButton, lp);
		sizeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSizePicker(context, alertContent, preview, sizeButton);
			}
		});

		LinearLayout layout2 = new LinearLayout(context);
		layout2.setOrientation(LinearLayout.HORIZONTAL);
		layout2.setPadding(0 , padding, 0, 0);
		content.addView(layout2, lp);

		final Button fontNameButton = ViewUtils.createPlainButton(context);

		// Shared by the load, font-name and system buttons, so every way of choosing a font ends
		// in applyObjectType.
		FontManager.FontSelectListener fontListener = new FontManager.FontSelectListener() {

			@Override
			public void onFontSelected(FontFace objectType, String fontName) {
				applyObjectType(preview, fontNameButton, objectType, fontName);
			}
		};

		androidx.appcompat.widget.AppCompatImageButton  loadButton = ViewUtils.createImageButton(context);
		Drawable loadIcon = ResourceUtils.getTintedDrawable(context, DrawableIds.iconFontFolder, colorState);
		loadButton.setImageDrawable(loadIcon);
		loadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The load and system buttons differ only in the int passed as the second
				// argument, -1 here and 1 on the system button.
				FontManager.applyFontSelection(
					context, -1,
					preview.getObjectType(), preview.getText(), fontListener
				);
			}
		});
		layout2.addView(loadButton);

		fontNameButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The font dialog needs a CoreActivity, which is obtained from the dialog's
				// context.
				CoreActivity activity = CoreActivity.requireCoreActivity(context);
				FontManager.showFontDialog(
					activity, preview.getObjectType(),
					preview.getText(), fontListener
				);
			}
		});
		layout2.addView(fontNameButton, lp);

		androidx.appcompat.widget.AppCompatImageButton  systemFontButton = ViewUtils.createImageButton(context);
		Drawable systemIcon = ResourceUtils.getTintedDrawable(context, DrawableIds.iconFontSystem, colorState);
		systemFontButton.setImageDrawable(systemIcon);
		systemFontButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				FontManager.applyFontSelection(
					context, 1,
					preview.getObjectType(), preview.getText(), fontListener
				);
			}
		});
		layout2.addView(systemFontButton);

		// The preview and the buttons are filled from the shape only after every widget exists.
		preview.setText(shape.getText());
		trackingLock.setChecked(shape.isKeepAspectRatio());
		preview.setAlignment(shape.getAlign());
		// Alignment 1 and 2 get their own labels, and any other value gets the same label as 0,
		// matching the index-0 fallback in showOptionPicker.
		switch(shape.getAlign()) {
			case 1:
				alignButton.setText(ResourceUtils.getString(context, 110));
				break;
			case 2:
				alignButton.setText(ResourceUtils.getString(context, 111));
				break;
			default:
				alignButton.setText(ResourceUtils.getString(context, 109));
				break;
		}
		preview.setSize(shape.getLineHeight());
		applyObjectType(preview, fontNameButton, shape.getFont(), shape.getFontSource());

		dialog.setButtonText(1, ResourceUtils.getString(context, 52));
		dialog.setButtonText(0, ResourceUtils.getString(context, 54));
		// Button 0 commits the edits and every button closes the dialog; button 1 only closes it,
		// so the shape keeps its old values.
		dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
			@Override
			public void onClick2(AlertDialogController dialog, int i) {
				if(i == 0) {
					boolean locked = trackingLock.isChecked();

					// The committed text comes from the edit field, not the preview, so lines
					// beyond the two the preview shows are kept.
					shape.setText(valueEdit.getText().toString());
					shape.resetLockRatio(locked);

					shape.setAlign(preview.getAlignment());
					shape.setLineHeight(preview.getSize());

					shape.setFont(preview.getObjectType());
					shape.setFontSource(preview.getText());

					// onUpdate and then onReset run after every property is set, before the host
					// view is repainted and the listener told.
					shape.onUpdate();
					shape.onReset();

					parent.postInvalidate();
					notifyCallback(shape);
				}
				dialog.dismiss3();
			}
		});

		dialog.setCloseListener(new AlertDialogController.OnCloseListener() {
			@Override
			public void onClose(AlertDialogController dialog) {
			}
		});

		dialog.setCustomView(content);
		dialog.setPercents(100, 0);
		dialog.show();
	}

	/**
	 * Only the "ObjectMenu" key is handled; key must not be null, since equals is called on it.
	 */
	@Override
	public void onLabel(BaseShape baseShape, float x, float y, String key) {
		if(!key.equals("ObjectMenu")) return;

		if(baseShape instanceof ShapeText) {
			ShapeText shape = (ShapeText)baseShape;
			showTextEditor(shape);
		} else {
			buildControls(baseShape, x, y);
		}
	}

	/**
	 * Returns null once the weakly referenced context has been collected; getView below behaves
	 * the same for the host view.
	 */
	protected final Context getContext() {
		return (Context)contextRef.get();
	}

	protected final View getView() {
		return (View)viewRef.get();
	}
}
