/*
 * Draws and edits level adjustments for four colour channels over an image histogram in an Android
 * editing tool. Touches are routed by onTouch: a down on a dot starts a drag, moves clamp and
 * store that point's horizontal position, an up dispatches every channel's lookup table, and a
 * cancel restores the value from the start of the drag. The shared channel field decides which
 * curve is drawn and edited and which histogram channel is painted on top. The histogram is
 * accepted once after each clearHistory, and a tap in the top-left square toggles editing.
 */
package app.curve;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

import java.util.Arrays;

import app.database.SettingsDatabase;
import app.resources3.ColorIds;
import app.resources3.DimenIds;
import app.resources3.DrawableIds;
import app.stringkeys.ResourceUtils;
import lib.exception.LException;

public class ColorLevelView extends BaseTool {
	/**
	 * One level adjuster per channel: 0 to 2 are tinted red, green and blue when drawn, and 3 (the
	 * default set by clearHistory) uses selectedColor. Only curves[channel] is drawn and dragged,
	 * but notifyChanged sends all four tables.
	 */
	private final CurveUtils.LevelAdjust[] curves = new CurveUtils.LevelAdjust[4];
	private final Histogram histogram = new Histogram();
	/**
	 * Optional label prefixes, indexed like the curve values and filled by setLabels.
	 */
	private final String[] labels = new String[5];
	/**
	 * Index of the point being dragged, or -1 when no drag is active; the drag handlers return
	 * false while it is -1.
	 */
	private int dragIndex = -1;
	/**
	 * Last touch position, shifted by dotRadius, used to ignore moves with no horizontal change.
	 */
	private final PointF lastPoint = new PointF();
	/**
	 * Offset from the dot to the initial touch, so the dot keeps that offset from the finger
	 * instead of jumping to it.
	 */
	private final PointF anchorPoint = new PointF();
	private final Rect textBounds = new Rect();
	private Drawable background;
	private int channel;
	/**
	 * Value of the dragged point when the drag began, put back by releasePoint.
	 */
	private float dragValue;
	/**
	 * Set by setHistogram and cleared by clearHistory, so only the first histogram after a reset
	 * is used.
	 */
	private boolean histogramLoaded;
	// resource stash
	private final int dotRadius;
	private final int fillColor;
	private final int selectedColor;
	private final int accentColor;
	private final int gridColor;
	private final int strokeWidth;
	private final int gridStrokeWidth;
	private final int textColor;
	private final int labelBackground;
	private final int labelPadding;
	private final Paint fillPaint;
	private final Paint dashPaint;
	private final Paint linePaint;
	private final Paint textPaint;
	// toggle hit slop
	private final int hitSlop;

	public ColorLevelView(final ColorMode pParent) {
		super(pParent);
		final Context context = pParent.getContext();
		curves[0] = new CurveUtils.LevelAdjust();
		curves[1] = new CurveUtils.LevelAdjust();
		curves[2] = new CurveUtils.LevelAdjust();
		curves[3] = new CurveUtils.LevelAdjust();
		// clearHistory resets the curves, so they must be created above before this call.
		clearHistory();

		// resource stash
		dotRadius = ResourceUtils.getDimensionPixelSize(context, DimenIds.dimenLowerK);
		fillColor = ResourceUtils.getColor(context, ColorIds.colorLowerR);
		selectedColor = ResourceUtils.getColor(context, ColorIds.colorLowerV);
		accentColor = ResourceUtils.getColor(context, ColorIds.colorLowerA);
		gridColor = ResourceUtils.getColor(context, ColorIds.colorLowerB);
		strokeWidth = ResourceUtils.getStrokeWidth(context);
		gridStrokeWidth = ResourceUtils.getOuterStrokeWidth(context);
		textColor = Color.WHITE;
		// Black at alpha 0x60, drawn behind each label.
		labelBackground = 0x60000000;
		labelPadding = ResourceUtils.dpToPx(context, 4);

		final Paint _fillPaint = new Paint();
		_fillPaint.setAntiAlias(true);
		_fillPaint.setDither(false);
		_fillPaint.setFilterBitmap(true);
		_fillPaint.setStyle(Paint.Style.FILL);
		_fillPaint.setStrokeJoin(Paint.Join.ROUND);
		_fillPaint.setStrokeCap(Paint.Cap.ROUND);
		_fillPaint.setStrokeWidth(0);
		fillPaint = _fillPaint;

		final Paint _dashPaint = new Paint();
		_dashPaint.setAntiAlias(true);
		_dashPaint.setDither(false);
		_dashPaint.setFilterBitmap(true);
		_dashPaint.setColor(Color.WHITE);
		_dashPaint.setStyle(Paint.Style.STROKE);
		_dashPaint.setStrokeJoin(Paint.Join.ROUND);
		_dashPaint.setStrokeCap(Paint.Cap.ROUND);
		_dashPaint.setStrokeWidth(0);
		final int dashHeight = ResourceUtils.dpToPx(context, 6);
		final int dashWidth = ResourceUtils.dpToPx(context, 8);
		// Dash pattern: dashWidth pixels drawn, then dashHeight pixels skipped.
		_dashPaint.setPathEffect(new DashPathEffect(new float[]{dashWidth, dashHeight}, 0));
		dashPaint = _dashPaint;

		final Paint _linePaint = new Paint();
		_linePaint.setAntiAlias(true);
		_linePaint.setDither(false);
		_linePaint.setFilterBitmap(true);
		_linePaint.setColor(Color.WHITE);
		_linePaint.setStyle(Paint.Style.STROKE);
		_linePaint.setStrokeJoin(Paint.Join.ROUND);
		_linePaint.setStrokeCap(Paint.Cap.ROUND);
		_linePaint.setStrokeWidth(0);
		linePaint = _linePaint;

		final Paint _textPaint = new Paint();
		_textPaint.setAntiAlias(true);
		_textPaint.setDither(false);
		_textPaint.setFilterBitmap(true);
		_textPaint.setTextSize(ResourceUtils.getTextSize(context));
		_textPaint.setColor(Color.WHITE);
		_textPaint.setStyle(Paint.Style.FILL);
		textPaint = _textPaint;

		// edit mode indicator
		try {
			background = ResourceUtils.getDrawable(pParent.getContext(), DrawableIds.backgroundDrawable);
		} catch (final Exception e) {
			// With no background, draw skips it, and the corner toggle still works.
			background = null;
		}

		// edit mode hit area size
		hitSlop = ResourceUtils.dpToPx(pParent.getContext(), 48);
		if (background != null) background.setBounds(0, 0, hitSlop, hitSlop);
	}

	/**
	 * Hit-tests the touch against the current channel's dots laid out as in draw: x is value times
	 * width, and dots are stacked upward from the bottom by lineMoves rows. With three values,
	 * lineMoves is 1, 0, 0, so point 0 sits one row above points 1 and 2. Subtracting dotRadius
	 * from the touch roughly matches the canvas translation in draw, and the hit box is
	 * 2*dotRadius square. The first dot that matches wins.
	 */
	private boolean selectPoint(final float x, final float y) {
		final int width = getViewWidth();
		final int height = getViewHeight();
		final int halfSize = dotRadius;
		final float tapLeft = x - halfSize;
		final float tapTop = y - halfSize;
		dragIndex = -1;

		final float[] values = curves[channel].getValues();
		final int count = values.length;
		final int lineSpacing = dotRadius * 2;

		for (int i = 0; i < count; i++) {
			final float dotLeft = values[i] * width;
			final int lineMoves = Math.max(count - 2 - i, 0);
			final float dotTop = height - lineMoves * lineSpacing;

			// select point
			if (tapLeft > dotLeft - halfSize && tapLeft < dotLeft + halfSize && tapTop > dotTop - halfSize && tapTop < dotTop + halfSize) {
				dragIndex = i;
				dragValue = values[i];
				lastPoint.set(tapLeft, tapTop);
				anchorPoint.set(tapLeft - dotLeft, tapTop - dotTop);
				break;
			}
		}
		return dragIndex != -1;
	}

	/**
	 * Gathers the lookup table of every channel, not just the selected one, and hands them with
	 * the optional callback to dispatch.
	 */
	private void notifyChanged(final Runnable pCallback) {
		final int count = curves.length;
		final int[][] allLookupTables = new int[count][];
		for (int i = 0; i < count; i++) {
			allLookupTables[i] = curves[i].getLookupTable();
		}
		dispatch(0, allLookupTables, pCallback);
	}

	/**
	 * Used for ACTION_CANCEL: the value from the start of the drag is restored and only a redraw
	 * follows, so listeners keep the tables from before the drag.
	 */
	private boolean releasePoint(final float x, final float y) {
		if (dragIndex == -1) return false;
		// restore the value from the start of the drag
		curves[channel].setValue(dragIndex, dragValue);
		dragIndex = -1;
		redraw();
		return true;
	}

	/**
	 * Used for ACTION_UP: ends the drag and dispatches the tables, which commits the moved value.
	 */
	private boolean cancelDrag(final float x, final float y) {
		if (dragIndex == -1) return false;
		dragIndex = -1;
		notifyChanged(null);
		return true;
	}

	/**
	 * Moves the dragged point horizontally, clamped between its neighbours in pixels, and stores
	 * the result as a fraction of width. Example: width 400, values {0.1, 0.5, 0.9}, dragging
	 * point 1 to moveLeft 380 clamps to 360 and stores 0.9.
	 */
	private boolean dragPoint(final float x, final float y) {
		if (dragIndex == -1) return false;

		final int width = getViewWidth();
		final int halfSize = dotRadius;
		final float tapLeft = x - halfSize;
		final float tapTop = y - halfSize;

		// Vertical motion alone never changes a value.
		if (Math.abs(lastPoint.x - tapLeft) > 0) {
			lastPoint.set(tapLeft, tapTop);

			final float moveLeft = tapLeft - anchorPoint.x;
			final float[] values = curves[channel].getValues();
			float minLimit = 0;
			float maxLimit = width;

			// first point: up to the third point
			if (dragIndex == 0) {
				maxLimit = values[2] * width;
			}
			// second point: between the first and the third point
			else if (dragIndex == 1) {
				minLimit = values[0] * width;
				maxLimit = values[2] * width;
			}
			// third point: from the first point to the full width
			else if (dragIndex == 2) {
				minLimit = values[0] * width;
			}

			// Clamping to the lower limit first, then the upper, means the upper limit wins if the
			// neighbours have crossed.
			final float constrained = Math.min(Math.max(moveLeft, minLimit), maxLimit);
			curves[channel].setValue(dragIndex, constrained / width);
			// Only a redraw here; listeners are notified when the touch ends.
			redraw();
		}
		// consume the event while dragging
		return true;
	}

	@Override
	public int getViewHeight() {
		// Reserves dotRadius + 1 pixels on each side so dots at the edges are not clipped; draw
		// translates by the same margin.
		return super.getViewHeight() - (dotRadius + 1) * 2;
	}

	@Override
	public String getToolName() {
		return "ColorLevel";
	}

	@Override
	public int getViewWidth() {
		return super.getViewWidth() - (dotRadius + 1) * 2;
	}

	@Override
	public synchronized void draw(final Canvas canvas, final View view, final boolean live) {
		if (background != null) background.draw(canvas);

		// skip drawing
		if (!isEnabled()) return;
		final int width = getViewWidth();
		final int height = getViewHeight();

		canvas.save();
		final float[] values = curves[channel].getValues();
		final int count = values.length;
		final int lineHeight = (dotRadius + 1) * 2;
		final CurveAccessHelper exclusionRects = getExclusionRects();

		if (live) {
			// Point touch areas are updated only on live draws, and exclusionRects.update runs only
			// after all items have been placed.
			exclusionRects.setPointCount(count);
		}

		canvas.translate(dotRadius + 1, dotRadius + 1);

		canvas.save();
		// The histogram band is count - 2 rows tall, ending at the bottom. Example: dotRadius 10
		// and three values give lineHeight 22 and a band 22 pixels high.
		final int histogramHeight = lineHeight * (count - 2);
		final float histogramTop = height - histogramHeight;
		canvas.translate(0, histogramTop);
		histogram.drawBars(canvas, width, histogramHeight);
		canvas.restore();

		// selected color for channel 3, otherwise red, green or blue
		final int channelColor = channel >= 3 ? selectedColor : (0xcc0000 >> (channel * 8)) | 0xff000000;

		for (int i = 0; i < count; i++) {
			final float dotLeft = values[i] * width;
			final int lineMoves = Math.max(count - 2 - i, 0);
			final float dotTop = height - lineMoves * lineHeight;

			if (live) {
				// Touch bounds are the dot's canvas position extended by 2*dotRadius right and
				// down.
				exclusionRects.setPointBounds(i, (int) dotLeft, (int) dotTop, (int) (dotLeft + dotRadius * 2), (int) (dotTop + dotRadius * 2));
			}

			fillPaint.setStyle(Paint.Style.FILL);
			fillPaint.setColor(fillColor);
			canvas.drawCircle(dotLeft, dotTop, dotRadius, fillPaint);

			fillPaint.setStyle(Paint.Style.STROKE);
			fillPaint.setColor(channelColor);
			fillPaint.setStrokeWidth(strokeWidth);
			canvas.drawCircle(dotLeft, dotTop, dotRadius, fillPaint);

			// Point 1 gets no vertical line; points 0 and 2 mark the ends of the range across the
			// histogram band.
			if (i != 1) {
				linePaint.setColor(gridColor);
				linePaint.setStrokeWidth(gridStrokeWidth);
				canvas.drawLine(dotLeft, histogramTop, dotLeft, height, linePaint);
			}

			if (i < 4) {
				dashPaint.setColor(accentColor);
				dashPaint.setStrokeWidth(strokeWidth);
				canvas.drawLine(0, dotTop, width, dotTop, dashPaint);
			}

			if (i != 1) {
				linePaint.setColor(accentColor);
				linePaint.setStrokeWidth(strokeWidth);
				canvas.drawLine(dotLeft, histogramTop, dotLeft, height, linePaint);
			}

			final String labelPrefix = (labels[i] != null ? labels[i] + ": " : "");
			final String labelValue = labelPrefix + curves[channel].getValueString(i);
			textPaint.getTextBounds(labelValue, 0, labelValue.length(), textBounds);
			// The label goes lineHeight to the right of the dot, or to its left if it would pass
			// the width. The last point's label sits below its line, the others above.
			float labelLeft = dotLeft + lineHeight;
			if (textBounds.right + labelLeft > width) labelLeft = dotLeft - (textBounds.right + lineHeight);
			final float labelTop = (i == count - 1) ? dotTop + (-textBounds.top + labelPadding) : dotTop - (textBounds.bottom + labelPadding);
			final float boxLeft = labelLeft + textBounds.left;
			final float boxTop = labelTop + textBounds.top;
			final float labelWidth = textBounds.width();
			final float labelHeight = textBounds.height();
			final int labelPad = labelPadding;
			// label background
			textPaint.setColor(labelBackground);
			canvas.drawRoundRect(boxLeft - labelPad, boxTop - labelPad, boxLeft + labelWidth + labelPad, boxTop + labelHeight + labelPad, labelPad, labelPad, textPaint);
			// label foreground
			textPaint.setColor(textColor);
			canvas.drawText(labelValue, labelLeft, labelTop, textPaint);
		}

		canvas.restore();

		if (live) {
			exclusionRects.update(view);
		}
	}

	@Override
	public boolean onTouch(final int action, final float x, final float y) {
		if (isEnabled()) {
			switch (action) {
				case MotionEvent.ACTION_DOWN: {
					if (selectPoint(x, y)) return true;
				}
				break;
				case MotionEvent.ACTION_MOVE: {
					if (dragPoint(x, y)) return true;
				}
				break;
				case MotionEvent.ACTION_UP: {
					if (cancelDrag(x, y)) return true;
				}
				break;
				case MotionEvent.ACTION_CANCEL: {
					if (releasePoint(x, y)) return true;
				}
				break;
			}
		}

		// turn edit mode on/off by touching the upper-left corner
		if (action == MotionEvent.ACTION_DOWN && x >= 0 && x < hitSlop && y >= 0 && y < hitSlop) {
			setEnabled(!isEnabled());
			return true;
		}
		return false;
	}

	@Override
	public synchronized void clearHistory() {
		super.clearHistory();
		// Channel 3 is selected after every reset.
		channel = 3;
		for (int i = 0; i < curves.length; i++) {
			curves[i].reset();
		}
		histogramLoaded = false;
		histogram.setActive(channel);
	}

	public int getChannel() {
		return channel;
	}

	public byte[] toBytes() {
		return CurveUtils.encodeLevels(curves);
	}

	public synchronized void resetCurves() {
		for (int i = 0; i < curves.length; i++) curves[i].reset();
		notifyChanged(null);
	}

	public synchronized void resetChannel(final int pIndex) {
		if (pIndex < 0 || pIndex >= curves.length) return;
		curves[pIndex].reset();
		notifyChanged(null);
	}

	/**
	 * If loading throws, the exception propagates and nothing is dispatched.
	 */
	public void loadCurves(final Context pContext, final Uri pUri) throws LException {
		CurveUtils.loadLevels(curves, pContext, pUri);
		notifyChanged(null);
	}

	public void applyCurves(final SettingsDatabase.PresetEntry pConfig, final Runnable pCallback) {
		CurveUtils.loadLevelsFromConfig(curves, pConfig);
		notifyChanged(pCallback);
	}

	public SettingsDatabase.PresetEntry exportCurves() {
		return CurveUtils.levelsToConfig(curves);
	}

	public synchronized void setChannel(final int pChannel) {
		// Clamps to 0..3; for example 7 becomes 3 and -1 becomes 0.
		channel = Math.min(Math.max(0, pChannel), 3);
		histogram.setActive(channel);
		invalidateView();
	}

	/**
	 * A null array leaves the labels unchanged; slots past the array's end are cleared, and
	 * entries past five are ignored.
	 */
	public void setLabels(final String[] pLabels) {
		if (pLabels == null) return;
		for (int i = 0; i < labels.length; i++) {
			if (i < pLabels.length) {
				labels[i] = pLabels[i];
			} else {
				labels[i] = null;
			}
		}
	}

	public void setHistogram(final long[][] pData) {
		if (histogramLoaded) return;
		histogramLoaded = true;
		histogram.setData(pData);
		invalidateView();
	}

	/**
	 * Holds per-channel histogram bars normalised to fractions of the band height and paints them
	 * in an order that puts the active channel on top.
	 */
	private static class Histogram {
		private final Path path = new Path();
		private final Paint paint;
		private long[][] histogramData;
		private float[][] normalized;
		private int[] order = new int[]{0, 1, 2, 3};
		private int activeIndex = 0;

		public Histogram() {
			final Paint _paint = new Paint();
			_paint.setAntiAlias(true);
			_paint.setDither(false);
			_paint.setFilterBitmap(true);
			_paint.setStyle(Paint.Style.FILL);
			_paint.setStrokeJoin(Paint.Join.ROUND);
			_paint.setStrokeCap(Paint.Cap.ROUND);
			_paint.setStrokeWidth(0);
			paint = _paint;
		}

		/**
		 * Each of the 256 bins becomes a rectangle from pHeight * curve[i] down to pHeight; a
		 * value of 1 means an empty bin and is skipped.
		 */
		protected synchronized void drawBars(final Canvas pCanvas, final int pWidth, final int pHeight) {
			if (histogramData == null) return;
			final float binSize = pWidth / 256f;

			for (int z = 0; z < order.length; z++) {
				// render order
				final int channel = order[z];

				final float[] curve = normalized[channel];
				// active channel brighter, others dimmed; channel 3 is gray
				final int color;
				if (channel == activeIndex) {
					// Example: active channel 2 gives 0xcc0000 >> 16 = 0xcc, blue; inactive
					// channels use the dimmer 0x90.
					color = channel >= 3 ? 0xcccccc : 0xcc0000 >> (channel * 8);
				} else {
					color = channel >= 3 ? 0x909090 : 0x900000 >> (channel * 8);
				}
				paint.setColor(color | 0xff000000);

				// build bars
				float binStart = 0;
				path.reset();
				for (int i = 0; i < 256; i++) {
					if (curve[i] != 1) {
						path.addRect(binStart, pHeight * curve[i], binStart + binSize, pHeight, Path.Direction.CW);
					}
					binStart += binSize;
				}
				pCanvas.drawPath(path, paint);
			}
		}

		/**
		 * Lists the other channels in ascending order and puts the active one last so it paints on
		 * top. Example: active 1 gives {0, 2, 3, 1}. For an index outside 0..3 all four stay in
		 * order.
		 */
		public synchronized void setActive(final int pIndex) {
			activeIndex = pIndex;
			// remove active channel from array
			int z = 0;
			for (int i = 0; i < order.length; i++) {
				if (i != activeIndex) {
					order[z++] = i;
				}
			}
			// paint selected channel last
			if (z < order.length) {
				order[z] = activeIndex;
			}
		}

		/**
		 * Scales every channel by one peak: each channel's peak is the mean of its 15 largest
		 * bins, and the largest of channels 0 to 2, at least 1, is used. Each bin becomes 1 -
		 * count/max, capped so it is never below 0. Example: max 1000 and a bin of 250 gives 0.75,
		 * a bar a quarter of the band high. Each row needs at least 256 entries.
		 */
		public void setData(final long[][] pData) {
			if (pData == null) return;
			// peak level per channel
			final long[] intensity = new long[4];
			for (int i = 0; i < 4; i++) {
				// average of the 15 largest bins
				final long[] histogram = pData[i].clone();
				Arrays.sort(histogram);
				long middle = 0;
				for (int z = 0; z < 15; z++) {
					middle += histogram[255 - z];
				}
				// Integer division drops the remainder.
				middle /= 15;
				intensity[i] = middle;
			}
			final long max = Math.max(Math.max(intensity[0], Math.max(intensity[1], intensity[2])), 1);

			// values for histogram
			final float[][] polygon = new float[4][];

			for (int i = 0; i < 4; i++) {
				// color curve
				polygon[i] = new float[256];

				for (int z = 0; z < 256; z++) {
					// adjust range
					polygon[i][z] = 1 - Math.min(1, pData[i][z] / (float) max);
				}
			}

			// Both arrays are published under the lock drawBars holds, so a draw never sees data
			// without its normalised values.
			synchronized (this) {
				histogramData = pData;
				normalized = polygon;
			}
		}
	}
}
