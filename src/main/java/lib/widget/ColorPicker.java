/*
 * Builds a two-part HSV color picker: a square where horizontal position sets saturation and
 * vertical position sets value, beside a vertical hue strip. A touch on the strip pushes the new
 * hue into the square, which then reports the combined color. A touch on the square reports it
 * directly. Either way the picker stores it as opaque selectedColor and passes it to
 * performAction. In the other direction, updateState and refresh convert selectedColor to HSV and
 * write it into both views through setters that call no listener, so loading a color does not echo
 * back through performAction.
 */
package lib.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import logging.Logger;
import app.resources3.DrawableIds;
import app.stringkeys.ResourceUtils;

class ColorPicker extends AbstractToolItem {

	/**
	 * Opaque ARGB color last set by updateState or by a touch; it starts at 0, so the
	 * constructor's refresh shows hue 0, saturation 0, value 0 until a color arrives.
	 */
	private int selectedColor;
	/**
	 * Scratch HSV triple reused by refresh so each call avoids allocating.
	 */
	private final float[] hsv = new float[3];
	private final HueView hueView;
	private final SaturationView saturationView;

	/**
	 * Vertical hue strip that draws the full hue range as a gradient with a rectangular marker at
	 * the current hue, and maps touches back to a hue in 0..359.
	 */
	private static class HueView extends View {

		public interface OnHueChangeListener {
			void onHueChanged(int hue);
		}

		/**
		 * One fully saturated, full-value color per whole degree, stored top to bottom for the
		 * gradient.
		 */
		private final int[] hueColors = new int[360];
		/**
		 * Inset in pixels at top and bottom, so the marker, which is 2*padding tall, stays inside
		 * the view at hue 0 and 359.
		 */
		private final int padding;

		private final Paint fillPaint;
		private final Paint strokePaint;

		private OnHueChangeListener listener;
		private LinearGradient gradient;
		private int hue;
		private int height;

		public HueView(Context context) {
			super(context);
			padding = ResourceUtils.dpToPx(context, 10);

			fillPaint = new Paint();
			fillPaint.setAntiAlias(true);
			fillPaint.setDither(false);
			fillPaint.setColor(Color.WHITE);
			fillPaint.setStyle(Paint.Style.FILL);

			strokePaint = new Paint();
			strokePaint.setAntiAlias(true);
			strokePaint.setDither(false);
			strokePaint.setColor(Color.WHITE);
			strokePaint.setStyle(Paint.Style.STROKE);
			strokePaint.setStrokeWidth(ResourceUtils.dpToPx(context, 2));

			// hue runs from 359 at the top down to 0 at the bottom
			for (int i = hueColors.length - 1, j = 0; i >= 0; --i, j++) {
				hueColors[j] = Color.HSVToColor(new float[] { i, 1f, 1f });
			}
		}

		/**
		 * Clamps to 0..359 and redraws without calling the listener, so programmatic updates are
		 * not reported back.
		 */
		public void setHue(int hue) {
			this.hue = Math.min(Math.max(hue, 0), 359);
			postInvalidate();
		}

		public void setListener(OnHueChangeListener listener) {
			this.listener = listener;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			final int w = getWidth();
			final int h = getHeight();

			// The gradient depends only on height, so it is rebuilt on the first draw or after a
			// height change; null positions spread the 360 colors evenly between the insets, and
			// CLAMP extends the end colors into the padding.
			if (gradient == null || height != h) {
				height = h;
				gradient = new LinearGradient(0, padding, 0, height - padding, hueColors, null,
						Shader.TileMode.CLAMP);
			}
			fillPaint.setShader(gradient);
			canvas.drawPaint(fillPaint);
			fillPaint.setShader(null);

			// Maps hue linearly so 359 sits at y = padding and 0 at y = h - padding; with h = 220
			// and padding = 10, hue 180 gives 179 * 200 / 359 + 10 ≈ 109.7.
			final float y = (float) (359 - hue) * (h - 2 * padding) / 359f + padding;
			final float m = 1.5f * strokePaint.getStrokeWidth();
			// The stroke switches to black on hues ColorUtils.isLightHue reports as light, so the
			// marker stays visible against the gradient.
			strokePaint.setColor(ColorUtils.isLightHue(hue) ? Color.BLACK : Color.WHITE);
			// The inset m keeps the stroke inside the view edges and inside the padding-high band
			// above and below y.
			canvas.drawRect(m, y - padding + m, w - m, y + padding - m, strokePaint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			final int action = event.getActionMasked();

			// Down, move and up all set the hue, so a single tap picks a hue as well as a drag;
			// other actions return false and are not consumed.
			if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_DOWN
					|| action == MotionEvent.ACTION_UP) {
				final float y = event.getY() - padding;
				final float h = getHeight() - 2 * padding;
				// Touch offset clamped to the strip between the insets, so dragging past either
				// end pins the hue at 359 or 0.
				final float sat = Math.min(Math.max(y, 0), h);

				// Inverse of the drawing formula: with h = 200, a touch at y = 110 gives offset
				// 100 and 359 - 179.5 = 179.5, truncated to 179.
				final int h2 = (int)(359f - sat * 359f / h);
				int hue = Math.min(Math.max(h2, 0), 359);

				// Repeated touches at the same hue neither notify nor redraw.
				if (hue != this.hue) {
					this.hue = hue;

					if (listener != null) {
						// A listener exception is logged rather than thrown, so it cannot break
						// touch handling.
						try {
							listener.onHueChanged(this.hue);
						} catch (Exception e) {
							Logger.error(e);
						}
					}
					postInvalidate();
				}

				return true;
			}
			return false;
		}
	}

	/**
	 * Saturation/value square for the current hue: a white-to-hue horizontal layer overlaid with a
	 * transparent-to-black vertical layer, with a ring thumb at (saturation, 1 - value).
	 */
	private static class SaturationView extends View {

		public interface OnSaturationChangeListener {
			void onSaturationChanged(int color);
		}

		/**
		 * Scratch array for computing the pure hue color without disturbing hsv.
		 */
		private final float[] tempHsv = new float[3];
		/**
		 * The view's own copy of the current color; saturation and value are kept in 0..1.
		 */
		private final float[] hsv = new float[3];
		private final int padding;
		private final Paint fillPaint;
		private final Paint strokePaint;

		private OnSaturationChangeListener listener;
		private LinearGradient horizontalGradient;
		private LinearGradient verticalGradient;
		private int viewHeight;
		private int viewWidth;
		/**
		 * Fully saturated, full-value color for hsv[0]; it is the right-hand end of the horizontal
		 * gradient.
		 */
		private int hueColor;

		public SaturationView(Context context) {
			super(context);

			padding = ResourceUtils.dpToPx(context, 10);

			fillPaint = new Paint();
			fillPaint.setAntiAlias(true);
			fillPaint.setDither(false);
			fillPaint.setColor(Color.WHITE);
			fillPaint.setStyle(Paint.Style.FILL);

			strokePaint = new Paint();
			strokePaint.setAntiAlias(true);
			strokePaint.setDither(false);
			strokePaint.setColor(Color.WHITE);
			strokePaint.setStyle(Paint.Style.STROKE);
			strokePaint.setStrokeWidth(ResourceUtils.dpToPx(context, 2));

			hsv[0] = 0;
			hsv[1] = 1;
			hsv[2] = 1;
			updateThumbColor();
		}

		/**
		 * Recomputes hueColor and drops horizontalGradient so the next draw rebuilds it with the
		 * new hue; the thumb color is rechecked because lightness depends on the whole triple.
		 */
		private void updateHue() {
			tempHsv[0] = hsv[0];
			tempHsv[1] = 1;
			tempHsv[2] = 1;
			hueColor = Color.HSVToColor(tempHsv);
			horizontalGradient = null;
			updateThumbColor();
			postInvalidate();
		}

		private void updateThumbColor() {
			strokePaint.setColor(ColorUtils.isLightHsv(hsv) ? Color.BLACK : Color.WHITE);
		}

		/**
		 * Copies the three values rather than keeping the caller's array, and does not notify the
		 * listener.
		 */
		public void setHsv(float[] hsv) {
			this.hsv[0] = hsv[0];
			this.hsv[1] = hsv[1];
			this.hsv[2] = hsv[2];

			updateHue();
		}

		/**
		 * Unlike setHsv, this reports the resulting color, which is how a hue touch on the strip
		 * reaches the picker with the square's current saturation and value.
		 */
		public void setHue(int hue) {
			hsv[0] = hue;
			updateHue();

			if (listener != null) {
				try {
					listener.onSaturationChanged(Color.HSVToColor(hsv));
				} catch (Exception e) {
					Logger.error(e);
				}
			}
		}

		public void setListener(OnSaturationChangeListener listener) {
			this.listener = listener;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			final int w = getWidth();
			final int h = getHeight();

			// The horizontal gradient depends on width and hueColor; updateHue nulls it, and a
			// width change also forces a rebuild.
			if (horizontalGradient == null || w != viewWidth) {
				viewWidth = w;
				horizontalGradient = new LinearGradient(padding, 0, viewWidth - padding, 0,
						Color.WHITE, hueColor, Shader.TileMode.CLAMP);
			}

			// The vertical gradient depends only on height and runs from fully transparent at the
			// top to opaque black at the bottom.
			if (verticalGradient == null || h != viewHeight) {
				viewHeight = h;
				verticalGradient = new LinearGradient(0, padding, 0, viewHeight - padding, 0x00,
						Color.BLACK, Shader.TileMode.CLAMP);
			}

			canvas.save();

			fillPaint.setShader(horizontalGradient);
			canvas.drawPaint(fillPaint);

			// Drawn second, the vertical layer darkens the first one toward black as y grows, so
			// the bottom row is black at every saturation.
			fillPaint.setShader(verticalGradient);
			canvas.drawPaint(fillPaint);

			fillPaint.setShader(null);
			canvas.restore();

			// Thumb center from the stored values: with w = 300 and padding = 10, saturation 0.5
			// gives x = 10 + 280 * 0.5 = 150; value 1 puts y at the top inset.
			final float x = padding + (w - 2 * padding) * hsv[1];
			final float y = padding + (h - 2 * padding) * (1 - hsv[2]);

			// A radius of padding minus half the stroke keeps the ring inside the inset at the
			// square's edges.
			canvas.drawCircle(x, y, padding - 0.5f * strokePaint.getStrokeWidth(), strokePaint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			final int action = event.getActionMasked();

			if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_DOWN
					|| action == MotionEvent.ACTION_UP) {
				final float x = event.getX() - padding;
				final float y = event.getY() - padding;

				final float w = getWidth() - 2 * padding;
				final float h = getHeight() - 2 * padding;

				// Both coordinates are clamped to the inner square, so touches in the padding or
				// outside the view map to saturation or value 0 or 1.
				final float x2 = Math.min(Math.max(x, 0), w);
				final float y2 = Math.min(Math.max(y, 0), h);

				final float sat = x2 / w;
				// Value is inverted so the top edge is 1 and the bottom edge is 0, matching the
				// drawing.
				final float val = 1 - y2 / h;

				// Only a real change updates the thumb, notifies and redraws.
				if (sat != hsv[1] || val != hsv[2]) {
					hsv[1] = sat;
					hsv[2] = val;
					updateThumbColor();

					if (listener != null) {
						try {
							listener.onSaturationChanged(Color.HSVToColor(hsv));
						} catch (Exception e) {
							Logger.error(e);
						}
					}
					postInvalidate();
				}

				return true;
			}
			return false;
		}
	}

	public ColorPicker(Context context) {
		super(context);

		setOrientation(HORIZONTAL);

		hueView = new HueView(context);
		saturationView = new SaturationView(context);

		// Weights 9 and 1 give the square nine tenths of the width left after the 8dp margin; the
		// hue strip gets the rest.
		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 9);
		lp1.setMarginEnd(ResourceUtils.dpToPx(context, 8));
		addView(saturationView, lp1);

		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
		addView(hueView, lp2);

		// Hue strip touches feed the square, whose setHue then fires the saturation listener
		// below, so both inputs end up on one path.
		hueView.setListener(new HueView.OnHueChangeListener() {

			@Override
			public void onHueChanged(int hue) {
				saturationView.setHue(hue);
			}
		});
		saturationView.setListener(new SaturationView.OnSaturationChangeListener() {

			@Override
			public void onSaturationChanged(int color) {
				// Forces full alpha before storing and passing the color on.
				selectedColor = 0xff000000 | color;
				performAction(selectedColor);
			}
		});
		refresh();
	}

	@Override
	public Drawable getIcon() {
		Context context = getContext();

		return ResourceUtils.getDrawable(context, DrawableIds.ic_color_picker);
	}

	@Override
	public String getTitle() {
		return "";
	}

	@Override
	public String getSubtitle() {
		return null;
	}

	@Override
	public void updateState(int color) {
		// Any alpha in the incoming color is replaced by 0xff.
		selectedColor = 0xff000000 | color;
		refresh();
	}

	@Override
	public void refresh() {
		Color.colorToHSV(selectedColor, hsv);
		// The hue is truncated, so 179.8 shows as 179 on the strip, while the square receives the
		// untruncated triple.
		hueView.setHue((int) hsv[0]);
		saturationView.setHsv(hsv);
	}
}
