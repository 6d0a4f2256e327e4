/*
 * Edits four tone curves by touch. The active curve is drawn as cubic segments through its points
 * inside a padded box, and the user can drag those points. Points are stored as fractions of the
 * box width and height. A touch-down grabs a point, moves reposition it within limits, a lift
 * sends lookup tables for all four curves through dispatch, and a cancel puts the point back where
 * it was. curveIndex picks the shown and edited curve, and clearHistory sets it to 3. Presets,
 * files, byte export and point-count text go through CurveUtils. Each load or reset path ends by
 * dispatching fresh tables, though setPointCount does so only when resampling succeeds.
 */
package app.curve;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

import app.database.SettingsDatabase.PresetEntry;
import app.resources3.ColorIds;
import app.resources3.DimenIds;
import app.resources3.DrawableIds;
import app.stringkeys.ResourceUtils;
import lib.exception.LException;

public class ColorCurveView extends BaseTool
{
	/**
	 * Indexed 0 to 3; draw colours indexes 0 to 2 red, green and blue, and index 3 with
	 * defaultCurveColor.
	 */
	private final CurveUtils.CurvePoints[] curves = new CurveUtils.CurvePoints[4];

	private int curveIndex;
	/**
	 * -1 means no point is grabbed; in that state move, up and cancel do nothing and return false.
	 */
	private int selectedPoint = -1;

	/**
	 * Fractional position of the grabbed point before the drag, restored by cancelDrag.
	 */
	private final PointF savedPoint = new PointF();
	private final PointF lastTouch = new PointF();
	/**
	 * Gap between the touch and the grabbed point's centre at grab time; later moves keep this
	 * gap, so the point does not jump under the finger.
	 */
	private final PointF touchOffset = new PointF();

	private Drawable icon;
	private final int pointRadius;
	private final int pointColor;
	private final int defaultCurveColor;
	private final int highlightColor;
	private final int baseColor;
	private final int highlightWidth;
	private final int baseWidth;
	private final int iconSize;
	private final Path curvePath;
	private final Paint curvePaint;
	private final Paint pointPaint;
	private final Paint guidePaint;

	/**
	 * Shifts the touch by pointRadius, then tests a square of half-side pointRadius around each
	 * point in pixels; the first match wins. Example: width 200, radius 10, point x 0.5 gives px
	 * 100, and a touch at 115 becomes 105, inside 90 to 110.
	 */
	private boolean findPointAt(float x, float y)
	{
		final int width = getViewWidth();
		final int height = getViewHeight();
		x -= pointRadius;
		y -= pointRadius;
		selectedPoint = -1;

		PointF[] points = curves[curveIndex].getPoints();
		for (int i = 0; i < points.length; ++i)
		{
			float px = points[i].x * width;
			float py = points[i].y * height;
			if (x > px - pointRadius && x < px + pointRadius && y > py - pointRadius && y < py + pointRadius)
			{
				selectedPoint = i;
				savedPoint.set(points[i]);
				lastTouch.set(x, y);
				touchOffset.set(x - px, y - py);
				break;
			}
		}

		return selectedPoint != -1;
	}

	private void applyCurves(Runnable post)
	{
		// One table per curve, in curve order, so dispatch always receives all four curves.
		final int[][] lut = new int[4][];
		for (int i = 0; i < curves.length; ++i)
		{
			lut[i] = curves[i].getLookupTable();
		}

		dispatch(0, lut, post);
	}

	private boolean cancelDrag(float x, float y)
	{
		if (selectedPoint == -1)
		{
			return false;
		}

		// Restores and recomputes the curve without calling applyCurves, so the tables already
		// dispatched stay in effect.
		curves[curveIndex].getPoints()[selectedPoint].set(savedPoint);
		curves[curveIndex].updateCurve();
		selectedPoint = -1;
		redraw();
		return true;
	}

	private boolean commitDrag(float x, float y)
	{
		if (selectedPoint == -1)
		{
			return false;
		}

		// Cleared before dispatching, so the drag is over even if the apply step throws.
		selectedPoint = -1;
		applyCurves(null);
		return true;
	}

	private boolean dragPoint(float x, float y)
	{
		if (selectedPoint == -1)
		{
			return false;
		}

		final int width = getViewWidth();
		final int height = getViewHeight();
		x -= pointRadius;
		y -= pointRadius;
		// Movement since the last move event; with none, the event is consumed and nothing
		// changes. For end points, the larger of the two picks the axis.
		float dx = Math.abs(lastTouch.x - x);
		float dy = Math.abs(lastTouch.y - y);
		float left, top, right, bottom;
		if (dx > 0 || dy > 0)
		{
			lastTouch.set(x, y);
			x -= touchOffset.x;
			y -= touchOffset.y;

			PointF[] points = curves[curveIndex].getPoints();
			if (selectedPoint < 0 || selectedPoint >= points.length)
			{
				return false;
			}

			// Limits left unset stay 0, which pins that axis to the top or left edge.
			left = right = top = bottom = 0;
			// Interior points keep x between their neighbours, inset by pointRadius, and y
			// anywhere from 0 to height. Example: width 200, radius 10, neighbours at 0.25 and
			// 0.75 give x limits of 60 and 140.
			if (selectedPoint > 0 && selectedPoint < points.length - 1)
			{
				left = width * points[selectedPoint - 1].x + pointRadius;
				right = width * points[selectedPoint + 1].x - pointRadius;
				bottom = height;
			}
			else if (dx > dy)
			{
				// End points move horizontally only along the top or bottom edge
				if (selectedPoint > 0)
				{
					left = width * points[selectedPoint - 1].x + pointRadius;
					right = width;
				}
				else
				{
					right = width * points[selectedPoint + 1].x - pointRadius;
				}

				// Near the top edge, top and bottom stay 0 and pin y there; near the bottom edge,
				// y is pinned to height. Elsewhere the move is consumed but the point stays put.
				if (y < pointRadius)
				{
				}
				else if (y > height - pointRadius)
				{
					top = bottom = height;
				}
				else
				{
					return true;
				}
			}
			else
			{
				// End points move vertically only along their own side edge
				bottom = height;
				// The last point follows only when the finger is within pointRadius of the right
				// edge, with x pinned to width. The first point is pinned to x 0 and only when the
				// finger is near the left edge.
				if (selectedPoint > 0)
				{
					if (x > width - pointRadius)
					{
						left = right = width;
					}
					else
					{
						return true;
					}
				}
				else if (x < pointRadius)
				{
					right = 0;
				}
				else
				{
					return true;
				}
			}

			// Clamped pixels are stored back as fractions of the box.
			x = Math.min(Math.max(x, left), right);
			y = Math.min(Math.max(y, top), bottom);

			points[selectedPoint].x = x / width;
			points[selectedPoint].y = y / height;
			curves[curveIndex].updateCurve();
			redraw();
		}
		return true;
	}

	public ColorCurveView(ColorMode _parent)
	{
		super(_parent);
		Context context = _parent.getContext();
		final int defaultPoints = CurveUtils.getDefaultPointCount();
		curves[0] = new CurveUtils.CurvePoints(defaultPoints);
		curves[1] = new CurveUtils.CurvePoints(defaultPoints);
		curves[2] = new CurveUtils.CurvePoints(defaultPoints);
		curves[3] = new CurveUtils.CurvePoints(defaultPoints);
		// Resets all four curves and selects curve 3. Running it before the resource fields are
		// set is fine, since here it only touches curves and curveIndex beyond the superclass.
		clearHistory();

		pointRadius = ResourceUtils.getDimensionPixelSize(context, DimenIds.pointRadius);
		pointColor = ResourceUtils.getColor(context, ColorIds.curvePoint);
		defaultCurveColor = ResourceUtils.getColor(context, ColorIds.defaultCurve);
		highlightColor = ResourceUtils.getColor(context, ColorIds.highlight);
		baseColor = ResourceUtils.getColor(context, ColorIds.base);
		highlightWidth = ResourceUtils.getStrokeWidth(context);
		baseWidth = ResourceUtils.getOuterStrokeWidth(context);

		curvePath = new Path();

		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setDither(false);
		p.setFilterBitmap(true);
		p.setColor(0xFFFFFFFF);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeJoin(Paint.Join.ROUND);
		p.setStrokeCap(Paint.Cap.ROUND);
		p.setStrokeWidth(0);
		curvePaint = p;

		p = new Paint();
		p.setAntiAlias(true);
		p.setDither(false);
		p.setFilterBitmap(true);
		p.setStyle(Paint.Style.FILL);
		p.setStrokeJoin(Paint.Join.ROUND);
		p.setStrokeCap(Paint.Cap.ROUND);
		p.setStrokeWidth(0);
		pointPaint = p;

		p = new Paint();
		p.setAntiAlias(true);
		p.setDither(false);
		p.setFilterBitmap(true);
		p.setColor(0xFFFFFFFF);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeJoin(Paint.Join.ROUND);
		p.setStrokeCap(Paint.Cap.ROUND);
		p.setStrokeWidth(0);
		final float interval = ResourceUtils.dpToPx(context, 6);
		p.setPathEffect(new DashPathEffect(new float[]{interval, interval}, 0));
		guidePaint = p;

		// A failed load leaves icon null; draw then skips it, but onTouch still toggles within the
		// iconSize square.
		try
		{
			icon = ResourceUtils.getDrawable(_parent.getContext(), DrawableIds.curveIcon);
		}
		catch (Exception err)
		{
			icon = null;
		}
		iconSize = ResourceUtils.dpToPx(_parent.getContext(), 48);
		if (icon != null)
		{
			icon.setBounds(0, 0, iconSize, iconSize);
		}
	}

	@Override
	public int getViewWidth()
	{
		// Leaves a margin of pointRadius plus 1 on each side so that circles on the edge stay
		// visible; draw translates by the same amount. Example: 300 px and radius 10 give 278.
		return super.getViewWidth() - (pointRadius + 1) * 2;
	}

	@Override
	public int getViewHeight()
	{
		return super.getViewHeight() - (pointRadius + 1) * 2;
	}

	@Override
	public String getToolName()
	{
		return "ColorCurve";
	}

	public void applyPreset(PresetEntry preset, Runnable post)
	{
		CurveUtils.loadCurvesFromConfig(curves, preset);
		applyCurves(post);
	}

	public synchronized String getPointCounts()
	{
		return CurveUtils.formatPointCounts(curves);
	}

	public PresetEntry getPreset()
	{
		return CurveUtils.curvesToConfig(curves);
	}

	public synchronized void setChannel(int i)
	{
		// Clamped into 0 to 3, so 7 selects 3 and -1 selects 0.
		curveIndex = Math.min(Math.max(0, i), 3);
		invalidateView();
	}

	public synchronized boolean setPointCount(int i, int points)
	{
		// Tables are dispatched only when resampling reports success.
		if (CurveUtils.resampleCurve(curves, i, points))
		{
			applyCurves(null);
			return true;
		}
		else
		{
			return false;
		}
	}

	@Override
	public synchronized void draw(Canvas canvas, View view, boolean changed)
	{
		// The icon is drawn even when disabled, so the toggle stays visible.
		if (icon != null)
		{
			icon.draw(canvas);
		}
		if (!isEnabled())
		{
			return;
		}

		final int width = getViewWidth();
		final int height = getViewHeight();
		canvas.save();

		PointF[] points = curves[curveIndex].getPoints();
		PointF[] inControl = curves[curveIndex].getInControls();
		PointF[] outControl = curves[curveIndex].getOutControls();
		CurveAccessHelper exclusionRects = getExclusionRects();
		// Point touch areas are recalculated only on frames marked as changed. In between, the
		// last recorded bounds are reused.
		if (changed)
		{
			exclusionRects.setPointCount(points.length);
		}

		canvas.translate(pointRadius + 1, pointRadius + 1);
		// Red, green and blue for the channel curves, the default color for the combined one
		final int curve = curveIndex >= 3 ? defaultCurveColor : 0xFF0000 >> curveIndex * 8 | 0xFF000000;
		canvas.save();
		curvePath.reset();
		// The path starts at the first point, and each cubic reaches point i using the in and out
		// controls at index i-1.
		curvePath.moveTo(points[0].x * width, points[0].y * height);
		for (int i = 1; i < points.length; ++i)
		{
			curvePath.cubicTo(inControl[i - 1].x * width, inControl[i - 1].y * height,
								outControl[i - 1].x * width, outControl[i - 1].y * height,
								points[i].x * width, points[i].y * height);
		}

		// Clipped so that strokes stay in the box. The wide base stroke goes under the narrower
		// highlight stroke, which outlines the curve.
		canvas.clipRect(0, 0, width, height);
		curvePaint.setColor(baseColor);
		curvePaint.setStrokeWidth(baseWidth);
		canvas.drawPath(curvePath, curvePaint);
		curvePaint.setColor(highlightColor);
		curvePaint.setStrokeWidth(highlightWidth);
		canvas.drawPath(curvePath, curvePaint);
		canvas.restore();

		// Filled discs come first, then rings in the channel colour drawn over them.
		pointPaint.setStyle(Paint.Style.FILL);
		pointPaint.setColor(pointColor);
		for (int i = 0; i < points.length; ++i)
		{
			final float px = points[i].x * width;
			final float py = points[i].y * height;
			canvas.drawCircle(px, py, pointRadius, pointPaint);
			if (changed)
			{
				// Touch bounds are recorded in translated box coordinates, from the point's pixel
				// position across twice the radius.
				exclusionRects.setPointBounds(i, (int) px, (int) py,
						(int) (px + pointRadius * 2),
						(int) (py + pointRadius * 2));
			}
		}

		pointPaint.setStyle(Paint.Style.STROKE);
		pointPaint.setColor(curve);
		pointPaint.setStrokeWidth(highlightWidth);
		for (int i = 0; i < points.length; ++i)
		{
			final float px = points[i].x * width;
			final float py = points[i].y * height;
			canvas.drawCircle(px, py, pointRadius, pointPaint);
		}

		guidePaint.setColor(baseColor);
		guidePaint.setStrokeWidth(baseWidth);
		// The dashed frame is drawn twice like the curve, base under highlight.
		canvas.drawRect(0, 0, width, height, guidePaint);
		guidePaint.setColor(highlightColor);
		guidePaint.setStrokeWidth(highlightWidth);
		canvas.drawRect(0, 0, width, height, guidePaint);
		canvas.restore();
		if (changed)
		{
			// The recorded bounds are pushed to the view only on frames marked as changed.
			exclusionRects.update(view);
		}
	}

	@Override
	public boolean onTouch(int type, float x, float y)
	{
		// Each action goes to its handler; when a handler returns false, control falls through to
		// the icon check.
		if (isEnabled())
		{
			switch (type)
			{
			case MotionEvent.ACTION_DOWN:
				if (findPointAt(x, y))
				{
					return true;
				}
				break;

			case MotionEvent.ACTION_MOVE:
				if (dragPoint(x, y))
				{
					return true;
				}
				break;

			case MotionEvent.ACTION_UP:
				if (commitDrag(x, y))
				{
					return true;
				}
				break;

			case MotionEvent.ACTION_CANCEL:
				if (cancelDrag(x, y))
				{
					return true;
				}
				break;
			}
		}

		// A press in the top-left icon square toggles editing. While enabled, this is reached only
		// when no point was hit.
		if (type == MotionEvent.ACTION_DOWN && x >= 0 && x < iconSize && y >= 0 && y < iconSize)
		{
			setEnabled(!isEnabled());
			return true;
		}
		return false;
	}

	@Override
	public synchronized void clearHistory()
	{
		super.clearHistory();
		curveIndex = 3;
		for (int i = 0; i < curves.length; ++i)
		{
			curves[i].reset();
		}
	}

	public int getChannel()
	{
		return curveIndex;
	}

	public synchronized int getPointCount(int i)
	{
		return curves[i].getPoints().length;
	}

	public synchronized float getActiveYFraction()
	{
		PointF[] points = curves[curveIndex].getPoints();
		// The y fraction of the active curve's last point, or 0 when the curve has no points.
		return points.length > 0 ? points[points.length - 1].y : 0.0f;
	}

	public byte[] exportData()
	{
		return CurveUtils.encodeCurves(curves);
	}

	public synchronized void resetAll()
	{
		for (int i = 0; i < curves.length; ++i)
		{
			curves[i].reset();
		}
		applyCurves(null);
	}

	public synchronized void resetChannel(int i)
	{
		// Indexes out of range are ignored, and nothing is dispatched for them.
		if (i >= 0 && i < curves.length)
		{
			curves[i].reset();
			applyCurves(null);
		}
	}

	public void importFile(Context context, Uri uri) throws LException
	{
		CurveUtils.loadCurves(curves, context, uri);
		applyCurves(null);
	}

	public synchronized void setPointCounts(String text)
	{
		CurveUtils.applyPointCounts(curves, text);
		applyCurves(null);
	}
}
