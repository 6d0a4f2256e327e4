/*
 * Keeps a fixed pool of fifteen stop objects, of which the first stopCount are live, in slots that
 * are not kept in order. rebuildStops copies the live stops into a position-sorted list, writes
 * the parallel colors and positions arrays, and drops the cached gradient so that onDraw recreates
 * it. Touch events flow from onTouchEvent through tryGrabHandle, moveHandle, releaseHandle and
 * cancelDrag, which share activeIndex, touchPoint, handlePoint, handleOffset and dragging. Handles
 * are staggered across two or three rows by sorted rank, and onLayout picks the row count from the
 * laid-out height. Index arguments and listener indexes refer to pool slots, not to sorted rank.
 */
package lib.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import app.stringkeys.ResourceUtils;
import ui.drawable.PatternDrawable;
import logging.Logger;
import app.resources3.ColorIds;
import app.resources3.DimenIds;
import app.resources.ThemeColors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

// A multi-stop color bar: a horizontal gradient strip with draggable stop handles below it and a label row
// at the bottom. Dragging a handle into the label row removes the stop when it is released; tapping the strip
// near a stop reports that stop to the listener.

class ColorStopBar extends View {
	
	/**
	 * Number of handle rows. onLayout drops it to 2 when the view is shorter than the three-row
	 * layout needs, and the label row's top moves with it.
	 */
	private int rowCount = 3;

	/**
	 * A pooled stop. index is its rank after sorting by position, which picks the handle's row,
	 * and is unrelated to its slot in colorStops.
	 */
	private static class ColorStop {
		int color;
		float position;
		int index;
	}
	
	/**
	 * Scratch list that rebuildStops refills with the live stops in position order. It is a raw
	 * ArrayList, so elements are cast back to ColorStop.
	 */
	private final ArrayList stops = new ArrayList(15);
	private final StopComparator stopComparator = new StopComparator();
	private final Rect textBounds = new Rect();
	
	// Index of the dragged stop, 1000 while the gradient strip is touched, -1 when idle.
	private int activeIndex = -1;
	/**
	 * Where the latest ACTION_DOWN landed.
	 */
	private final PointF touchPoint = new PointF();
	/**
	 * Center of the dragged handle as it follows the finger; onDraw clamps it when painting.
	 */
	private final PointF handlePoint = new PointF();
	/**
	 * Handle center minus grab point, kept so the handle does not jump to sit under the finger
	 * when a drag starts.
	 */
	private final PointF handleOffset = new PointF();
	/**
	 * Sorted colors and positions handed to LinearGradient. They are reallocated only when the
	 * stop count changes and are otherwise overwritten in place.
	 */
	private int[] colors;
	private float[] positions;
	/**
	 * Cached shader. null means the stops changed, and gradientWidth records the width the shader
	 * was built for.
	 */
	private LinearGradient gradient;
	private int gradientWidth;
	private OnStopChangeListener listener;
	/**
	 * True while the dragged handle is over the label row, so releasing it removes its stop; it
	 * also switches the label row to its highlighted look.
	 */
	private boolean dragging;
	
	private final int handleFillColor;
	private final int handleStrokeColor;
	private final int handleStrokeWidth;
	private final int handleRadius;
	private final int padding;
	private final int sideMargin;
	private final int barTop;
	private final int barLeft;
	private final int barHeight;
	private final int rowY, bottomY;
	private final int rowHeight;
	private final int labelHeight;
	
	private final int gap;
	private final int barBottom;
	
	private final String label;

	private final int labelColor;
	private final int labelActiveColor;
	private final int activeFillColor;
	private final int barBorderColor;
	private final int guideColor;

	private final Paint barPaint, handlePaint, textPaint;

	/**
	 * Fixed pool of 15 stops, of which only slots below stopCount are live. 15 is the cap checked
	 * by addStop, setStops and notifyStopsChanged.
	 */
	private final ColorStop[] colorStops;
	private int stopCount;
	
	public ColorStopBar(Context context) {
		super(context);
		setBackground(PatternDrawable.create(context, 0));

		final int padding = this.padding = ResourceUtils.dpToPx(context, 4);
		// Adds padding plus handle radius for each side so the end handles fit. For example,
		// padding 8 and radius 24 give 64 and barLeft 32, so on a 1000 px view the bar spans 32 to
		// 968.
		this.sideMargin = (padding + (handleRadius = ResourceUtils.getDimensionPixelSize(context, DimenIds.handleRadius))) * 2;
		this.barTop = padding;
		this.barHeight = ResourceUtils.dpToPx(context, 56);
		this.barLeft = barTop + handleRadius;
		final int barBottom = this.barBottom = this.barTop + this.barHeight;
		this.gap = ResourceUtils.dpToPx(context, 8);
		// One handle row is a handle diameter plus gap. rowY and bottomY are the label row tops
		// for two and three rows, each placed below the bar by that many rows plus 32 dp.
		this.rowHeight = (handleRadius * 2) + gap;
		this.rowY = barBottom + rowHeight * 2 + ResourceUtils.dpToPx(context, 32);
		this.bottomY = barBottom + rowHeight * 3 + ResourceUtils.dpToPx(context, 32);
		this.labelHeight = ResourceUtils.dpToPx(context, 48);
		this.label = ResourceUtils.getString(context, 151);

		this.labelColor = ResourceUtils.getColor(context, android.R.attr.textColorPrimary);
		this.labelActiveColor = ResourceUtils.getColor(context, ThemeColors.colorAccent);
		this.activeFillColor = ResourceUtils.getColor(context, ThemeColors.colorSurfaceVariant);
		this.barBorderColor = ResourceUtils.getColorStateList(context, ThemeColors.barBorder).getDefaultColor();
		this.guideColor = ResourceUtils.getColor(context, ColorIds.guideLine);
		this.handleFillColor = ResourceUtils.getColor(context, ColorIds.handleFill);
		this.handleStrokeColor = ResourceUtils.getColor(context, ColorIds.handleStroke);
		this.handleStrokeWidth = ResourceUtils.getStrokeWidth(context);
		
		Paint barPaint = new Paint();
		{
			barPaint.setAntiAlias(true);
			barPaint.setDither(false);
			barPaint.setFilterBitmap(true);
			barPaint.setStyle(Paint.Style.FILL);
			barPaint.setStrokeJoin(Paint.Join.ROUND);
			barPaint.setStrokeCap(Paint.Cap.ROUND);
			barPaint.setStrokeWidth(ResourceUtils.scaleByDensity(context, 1.0f));
		}
		this.barPaint = barPaint;

		Paint handlePaint = new Paint();
		{
			handlePaint.setAntiAlias(true);
			handlePaint.setDither(false);
			handlePaint.setFilterBitmap(true);
			handlePaint.setStyle(Paint.Style.FILL);
			handlePaint.setStrokeJoin(Paint.Join.ROUND);
			handlePaint.setStrokeCap(Paint.Cap.ROUND);
		}
		this.handlePaint = handlePaint;

		Paint textPaint = new Paint();
		{
			textPaint.setAntiAlias(true);
			textPaint.setDither(false);
			textPaint.setFilterBitmap(true);
			textPaint.setStyle(Paint.Style.FILL);
			textPaint.setStrokeJoin(Paint.Join.ROUND);
			textPaint.setStrokeCap(Paint.Cap.ROUND);
			textPaint.setStrokeWidth(ResourceUtils.dpToPx(context, 1));
			textPaint.setTextSize(ResourceUtils.getTextSize(context));
		}
		this.textPaint = textPaint;

		// Seed the default two-stop white-to-black gradient.
		final ColorStop[] colorStops = this.colorStops = new ColorStop[15];
		// All 15 pool objects are created up front so adding stops later never allocates.
		for (int i = 0; i < colorStops.length; i++) {
			colorStops[i] = new ColorStop();
		}
		{
			ColorStop stop;

			stop = colorStops[0];
			stop.color = 0xffffffff;
			stop.position = 0.0f;

			stop = colorStops[1];
			stop.color = 0xff000000;
			stop.position = 1.0f;
		}
		this.stopCount = 2;

		// Builds the sorted arrays before the first draw; colors and positions are null until this
		// runs.
		rebuildStops();
	}

	private void disallowParentIntercept() {
		// A touch on the strip (1000) leaves the parent free to intercept, while any other
		// ACTION_DOWN claims the gesture.
		if (this.activeIndex != 1000) {
			ViewParent parent = this.getParent();
			if (parent != null) {
				parent.requestDisallowInterceptTouchEvent(true);
			}
		}
	}

	private void notifyStopsChanged() {
		final OnStopChangeListener listener = this.listener;
		if (listener != null) {
			try {
				// canAdd is false once all 15 pool slots are used. A throwing listener is logged,
				// so the caller's state change still completes.
				listener.onStopsChanged(this.stopCount, this.stopCount < 15);
			}
			catch (Throwable throwable) {
				Logger.error(throwable);
			}
		}
	}

	// Re-sorts the stop list by position and rebuilds the color and position arrays for the gradient.
	private void rebuildStops() {
		final ArrayList stops = this.stops;

		// The live pool slots are copied and sorted each time. Collections.sort is stable, so
		// stops at equal positions keep their slot order.
		stops.clear();
		for (int i = 0, n = this.stopCount; i < n; i++) {
			stops.add(this.colorStops[i]);
		}

		Collections.sort(stops, this.stopComparator);

		final int stopCount = stops.size();
		// Because the arrays are replaced only when the count changes, references returned by
		// getColors and getPositions stay current until a stop is added or removed.
		if (this.colors == null || this.colors.length != stopCount) {
			this.colors = new int[stopCount];
			this.positions = new float[stopCount];
		}

		int stopIndex = 0;
		for (Object obj : stops) {
			final ColorStop stop = (ColorStop)obj;
			this.colors[stopIndex] = stop.color;
			this.positions[stopIndex] = stop.position;
			// Records each stop's sorted rank, which tryGrabHandle and onDraw use to pick its row.
			stop.index = stopIndex++;
		}

		// Forces onDraw to build a new LinearGradient from the updated arrays.
		this.gradient = null;
	}

	// Adds a stop in the middle of the widest gap between existing stops.
	public void addStop(int color) {
		// Does nothing, and sends no notification, with fewer than 2 stops or a full pool.
		if (this.stopCount >= 2 && this.stopCount < 15) {
			final float[] positions = this.positions;

			float largestGap = 0.0f, bestPosition = 0.5f;
			// Walks stopCount+1 gaps over the sorted positions, counting 0 to the first stop and
			// the last stop to 1. For example, 0, 0.25, 1 gives gaps 0, 0.25, 0.75, 0 and a new
			// stop at 0.625. Ties keep the earlier gap because the test is strict.
			for (int i = 0, n = positions.length; i <= n; i++) {
				final float a = (i < 1) ? 0.0f : positions[i - 1];
				final float b = (i >= n) ? 1.0f : positions[i];
				final float gap = Math.abs(a - b);
				if (gap > largestGap) {
					largestGap = gap;
					bestPosition = (a + b) * 0.5f;
				}
			}

			// The new stop takes the next free pool slot; rebuildStops then sorts it into place.
			final ColorStop stop = this.colorStops[this.stopCount];
			stop.color = color;
			stop.position = bestPosition;
			this.stopCount++;

			rebuildStops();
			postInvalidate();
			notifyStopsChanged();
		}
	}

	/**
	 * Returns the live sorted array that rebuildStops writes, not a copy.
	 */
	public float[] getPositions() {
		return this.positions;
	}

	public int[] getColors() {
		return this.colors;
	}
	
	/**
	 * Abandons the gesture without removing or reporting anything, so the dragged stop keeps the
	 * position moveHandle last gave it. A strip touch needs no redraw because nothing moved.
	 */
	public boolean cancelDrag(float x, float y) {
		final int activeIndex = this.activeIndex;
		if (activeIndex == 1000) {
			this.activeIndex = -1;
			return true;
		}
		if (activeIndex != -1) {
			this.dragging = false;
			this.activeIndex = -1;
			postInvalidate();
			return true;
		}
		return false;
	}

	/**
	 * Resolves an ACTION_DOWN. Any y strictly inside the bar's band selects the strip (1000)
	 * whatever x is; otherwise the nearest handle under the touch is grabbed. A false result means
	 * nothing was hit and activeIndex stays -1.
	 */
	public boolean tryGrabHandle(float x, float y) {
		final PointF touchPoint = this.touchPoint;
		touchPoint.set(x, y);

		this.activeIndex = -1;
		this.dragging = false;

		final int sideMargin = this.sideMargin;
		final int barTop = this.barTop;
		final int barHeight = this.barHeight;
		final int gradientWidth = getWidth() - sideMargin;
		if ((y > barTop) && (y < (barTop + barHeight))) {
			this.activeIndex = 1000;
			return true;
		}

		final int handleRadius = this.handleRadius;
		final int rowHeight = this.rowHeight;
		// Center line of the first handle row; row k sits k*rowHeight lower.
		final int rowTopY = this.barBottom + this.gap + handleRadius;

		float closestX = 0.0f, closestY = 0.0f, offsetX = 0.0f, offsetY = 0.0f, minDistance = 0.0f;
		int closestIndex = -1;
		for (int i = 0, n = this.stopCount; i < n; i++) {
			final ColorStop stop = this.colorStops[i];
			final float stopX = this.barLeft + (stop.position * gradientWidth);
			// Handles are placed by sorted rank modulo rowCount, so neighbours alternate rows.
			// With 3 rows, ranks 0, 1, 2, 3 land in rows 0, 1, 2, 0.
			final float stopY = rowTopY + ((stop.index % this.rowCount) * rowHeight);

			final float deltaX = stopX - x;
			final float deltaY = stopY - y;
			final float absDx = Math.abs(deltaX);
			final float absDy = Math.abs(deltaY);

			// The hit box is a square of side 2*handleRadius around the center. Among overlapping
			// hits the horizontally closest one wins, and ties go to the lower slot.
			if ((absDx < handleRadius) && (absDy < handleRadius) && ((closestIndex < 0) || (absDx < minDistance))) {
				minDistance = absDx;
				closestX = stopX;
				closestY = stopY;
				offsetX = deltaX;
				offsetY = deltaY;
				closestIndex = i;
			}
		}

		if (closestIndex >= 0) {
			this.activeIndex = closestIndex;
			this.handlePoint.set(closestX, closestY);
			// The offset is handle center minus touch point, and it is added back on every move.
			this.handleOffset.set(offsetX, offsetY);
			return true;
		}
		return false;
	}

	/**
	 * Re-sorts on every move, because passing a neighbour changes the stop's rank and row.
	 * Position changes are not reported to the listener, and a strip touch returns true with
	 * nothing to do.
	 */
	public boolean moveHandle(float x, float y) {
		final int activeIndex = this.activeIndex;
		if (activeIndex == 1000) {
			return true;
		}
		if (activeIndex != -1) {
			final int width = getWidth();
			final int gradientWidth = width - this.sideMargin;
			// The label row top is rowY with two rows and bottomY with three.
			final int rowY = this.rowCount == 2 ? this.rowY : this.bottomY;

			final PointF handlePoint = this.handlePoint;
			final PointF handleOffset = this.handleOffset;
			handlePoint.set(x + handleOffset.x, y + handleOffset.y);

			// Clamp the stop's position to the ends of the gradient.
			final float position = (handlePoint.x - this.barLeft) / gradientWidth;
			// For example, barLeft 32, gradient width 936 and handle x 500 give (500-32)/936 =
			// 0.5, while x 10 gives a negative value that is clamped to 0.
			this.colorStops[this.activeIndex].position = Math.min(Math.max(0.0f, position), 1.0f);

			// A handle dragged into the label row removes its stop when released.
			final boolean clear = this.stopCount > 2
				&& handlePoint.x >= 0.0f
				&& handlePoint.x < width
				&& handlePoint.y >= rowY
				&& handlePoint.y < rowY + this.labelHeight;
			// Removal is never offered with only 2 stops. The flag is recomputed on each move, so
			// dragging back out of the label row cancels it.
			this.dragging = clear;

			rebuildStops();
			postInvalidate();
			return true;
		}
		return false;
	}

	/**
	 * Ends a gesture. A strip tap reports the stop whose x is within handleRadius of the tap,
	 * closest first, and a handle released over the label row has its stop removed.
	 */
	public boolean releaseHandle(float x, float y) {
		final int activeIndex = this.activeIndex;
		if (activeIndex == 1000) {
			final int gradientWidth = getWidth() - this.sideMargin;

			int closestIndex = -1;
			float minDistance = 0.0f;
			for (int i = 0, n = this.stopCount; i < n; i++) {
				final ColorStop stop = this.colorStops[i];
				final float stopX = this.barLeft + (stop.position * gradientWidth);
				final float distanceX = Math.abs(stopX - x);
				// Only horizontal distance counts here, since the tap was on the bar above the
				// handles.
				if ((distanceX < this.handleRadius) && ((closestIndex < 0) || (distanceX < minDistance))) {
					minDistance = distanceX;
					closestIndex = i;
				}
			}
			if (closestIndex >= 0) try {
				// The reported index is the pool slot, which removeStop and setStopColor also
				// take; a failure in the call is logged.
				this.listener.onStopColorPicked(closestIndex, this.colorStops[closestIndex].color);
			}
			catch (Throwable throwable) {
				Logger.error(throwable);
			}

			this.activeIndex = -1;
			return true;
		}
		if (activeIndex != -1) {
			if (this.dragging) {
				// activeIndex still holds the dragged stop's pool slot, so the stop is removed
				// before the index is cleared.
				removeStop(activeIndex);
				this.dragging = false;
			}

			this.activeIndex = -1;
			postInvalidate();
			return true;
		}
		return false;
	}

	/**
	 * Requires more than 2 live stops and a live pool slot, and otherwise does nothing. It shifts
	 * later slots down by copying values, not objects: with 4 stops, removing slot 1 copies slot 2
	 * into 1 and slot 3 into 2, leaving 3 stops.
	 */
	public void removeStop(int index) {
		if ((this.stopCount > 2) && (index >= 0) && (index < this.stopCount)) {
			while (index < this.stopCount - 1) {
				ColorStop stop = this.colorStops[index];
				ColorStop next = this.colorStops[++index];
				stop.color = next.color;
				stop.position = next.position;
			}
			this.stopCount--;

			rebuildStops();
			postInvalidate();
			notifyStopsChanged();
		}
	}

	/**
	 * Accepts non-null arrays of equal length with at least 2 entries. Longer input is cut to the
	 * first 15, and positions are taken as given while rebuildStops sorts them. Anything else
	 * resets to the white-to-black pair, and listeners are notified in both cases.
	 */
	public void setStops(int[] colors, float[] positions) {
		boolean payloadValid = false;
		if (colors != null && positions != null && colors.length == positions.length && colors.length >= 2) {
			payloadValid = true;
		}

		if (payloadValid) {
			this.stopCount = Math.min(colors.length, 15);
			for (int i = 0; i < this.stopCount; i++) {
				final ColorStop stop = this.colorStops[i];
				stop.color = colors[i];
				stop.position = positions[i];
			}
		}
		else {
			final ColorStop[] colorStops = this.colorStops;

			ColorStop stop = colorStops[0];
			stop.color = 0xffffffff;
			stop.position = 0.0f;

			stop = colorStops[1];
			stop.color = 0xff000000;
			stop.position = 1.0f;

			this.stopCount = 2;
		}

		rebuildStops();
		postInvalidate();
		notifyStopsChanged();
	}

	/**
	 * Changes one pool slot's color and refreshes the gradient. The stop count is unchanged, so no
	 * listener is notified.
	 */
	public void setStopColor(int index, int color) {
		if ((index >= 0) && (index < this.stopCount)) {
			this.colorStops[index].color = color;
			rebuildStops();
			postInvalidate();
		}
	}

	public void setListener(OnStopChangeListener listener) {
		this.listener = listener;
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		final int width = getWidth();
		final int gradientWidth = width - this.sideMargin;
		// Must match moveHandle's choice so the highlighted band is where removal is detected.
		final int rowY = this.rowCount == 2 ? this.rowY : this.bottomY;

		final Paint barPaint = this.barPaint;
		{
			// Rebuild the gradient if its size has changed.
			if (this.gradient == null || this.gradientWidth != gradientWidth) {
				this.gradientWidth = gradientWidth;
				// CLAMP extends the end colors past the first and last positions, so stops not at
				// 0 or 1 still fill the bar.
				this.gradient = new LinearGradient(this.barLeft, 0, this.barLeft + gradientWidth, 0, this.colors, this.positions, Shader.TileMode.CLAMP);
			}
			barPaint.setShader(this.gradient);
			barPaint.setStyle(Paint.Style.FILL);
			barPaint.setColor(0xffffffff);
			canvas.drawRect(this.barLeft, this.barTop, this.barLeft + gradientWidth, this.barTop + this.barHeight, barPaint);

			// The shader must be cleared so the border is stroked in a solid color.
			barPaint.setShader(null);
			barPaint.setStyle(Paint.Style.STROKE);
			barPaint.setColor(this.barBorderColor);
			canvas.drawRect(this.barLeft, this.barTop, this.barLeft + gradientWidth, this.barTop + this.barHeight, barPaint);
		}
		final Paint textPaint = this.textPaint;
		{
			// While dragging, the label row is filled using textPaint's current FILL style.
			// Otherwise a guide line marks its top, and the style is set back to FILL for the
			// text.
			if (this.dragging) {
				textPaint.setColor(this.activeFillColor);
				canvas.drawRect(0, rowY, width, rowY + this.labelHeight, textPaint);
			}
			else {
				textPaint.setStyle(Paint.Style.STROKE);
				textPaint.setColor(this.guideColor);
				canvas.drawLine(0, rowY, width, rowY, textPaint);

				textPaint.setStyle(Paint.Style.FILL);
			}

			final String label = this.label;
			final Rect textBounds = this.textBounds;
			textPaint.getTextBounds(label, 0, label.length(), textBounds);
			float textLeft;
			// A label too wide for the padded width starts at the left padding instead of being
			// centered past the edges.
			if (textBounds.width() > (width - (this.padding * 2)))
				textLeft = this.padding;
			else
				textLeft = (width - textBounds.width()) * 0.5f;

			final float textX = -textBounds.left + textLeft;
			// Subtracting bounds.top turns the baseline into a top edge, and the text is then
			// centered in labelHeight. For example, top -30 and height 36 in a 96 px row put the
			// baseline 60 px below rowY.
			final float textTop = -textBounds.top + ((this.labelHeight - textBounds.height()) * 0.5f);

			textPaint.setColor(this.dragging ? this.labelActiveColor : this.labelColor);
			canvas.drawText(label, textX, rowY + textTop, textPaint);
		}
		final Paint handlePaint = this.handlePaint;
		{
			final int rowTopY = this.barBottom + this.gap + this.handleRadius;
			for (int i = 0, n = this.stopCount; i < n; i++) {
				float stopX, stopY;
				// The dragged handle follows handlePoint, clamped horizontally to the bar's ends.
				// Vertically it is clamped from the first row's center down to one radius above
				// the label row's bottom.
				if (i == this.activeIndex) {
					stopX = this.handlePoint.x;
					if (stopX < this.barLeft)
						stopX = this.barLeft;
					if (stopX > this.barLeft + gradientWidth)
						stopX = this.barLeft + gradientWidth;

					stopY = this.handlePoint.y;
					if (stopY < rowTopY)
						stopY = rowTopY;
					if (stopY > rowY + this.labelHeight - this.handleRadius)
						stopY = rowY + this.labelHeight - this.handleRadius;
				}
				else {
					final ColorStop stop = this.colorStops[i];
					stopX = this.barLeft + (stop.position * gradientWidth);
					stopY = rowTopY + ((stop.index % this.rowCount) * rowHeight);
				}

				handlePaint.setColor(this.handleFillColor);
				handlePaint.setStyle(Paint.Style.FILL);
				canvas.drawCircle(stopX, stopY, this.handleRadius, handlePaint);

				handlePaint.setColor(this.handleStrokeColor);
				handlePaint.setStyle(Paint.Style.STROKE);
				handlePaint.setStrokeWidth(this.handleStrokeWidth);
				canvas.drawCircle(stopX, stopY, this.handleRadius, handlePaint);

				// Stem from the bar's bottom edge to the top of the handle, drawn with the stroke
				// settings just applied.
				canvas.drawLine(stopX, this.barBottom, stopX, stopY - this.handleRadius, handlePaint);
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		if (changed) {
			// Two rows are used when the height cannot fit three rows plus half the label row. For
			// example, bottomY 400 and labelHeight 96 make any height under 448 use two rows. The
			// choice is only recomputed when the bounds change.
			this.rowCount = (bottom - top) < (bottomY + (labelHeight * 0.5f)) ? 2 : 3;
		}
	}
	
	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		final int width = ViewUtils.resolveSize(getSuggestedMinimumWidth(), widthSpec);
		// Asks for room for three handle rows and the full label row.
		final int height = ViewUtils.resolveSize(this.bottomY + this.labelHeight, heightSpec);
		setMeasuredDimension(width, height);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		final float x = e.getX();
		final float y = e.getY();
		switch (e.getActionMasked()) {
			case MotionEvent.ACTION_DOWN: {
				if (tryGrabHandle(x, y)) {
					disallowParentIntercept();
				}
				else {
					disallowParentIntercept();
				}
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				moveHandle(x, y);
				break;
			}
			case MotionEvent.ACTION_UP: {
				releaseHandle(x, y);
				break;
			}
			case MotionEvent.ACTION_CANCEL: {
				cancelDrag(x, y);
				break;
			}
		}
		// Returning true for every event, including a down that hit nothing, keeps the rest of the
		// gesture coming here.
		return true;
	}
	
	/**
	 * onStopsChanged follows adding, removing or replacing stops; onStopColorPicked follows a tap
	 * on the bar near a stop and gives its pool slot.
	 */
	public static interface OnStopChangeListener {
		public void onStopsChanged(int stopCount, boolean canAdd);
		public void onStopColorPicked(int stopIndex, int color);
	}
	
	/**
	 * Orders stops by ascending position; equal positions compare as 0.
	 */
	private static class StopComparator implements Comparator {
		public int comparePositions(ColorStop a, ColorStop b) {
			if (a.position > b.position) {
				return 1;
			}
			if (a.position < b.position) {
				return -1;
			}
			return 0;
		}
		
		@Override
		public int compare(Object a, Object b) {
			return comparePositions((ColorStop)a, (ColorStop)b);
		}
	}

}
