/*
 * A guide shape without outline or handles that marks one center point inside the offset area,
 * stored as fractions 0..1 of its bounds and drawn as a small circle. A touch near the circle
 * starts a drag in handleDown. handleDrag turns the finger position back into fractions using the
 * bounds captured at touch-down, and handleUp ends the drag. onCopied carries the point over to
 * copies.
 */
package app.shape;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

public class CenterGuide extends GraphicShape {
	private final RectF _bounds8 = new RectF();
	private final PointF _grabOffset = new PointF();
	private boolean _dragging;
	private final Path path = new Path();
	/**
	 * Fractions of width and height; starts in the middle.
	 */
	private final PointF _center8 = new PointF(.5f, .5f);

	public CenterGuide(Context context) {
		super(context);
		setDrawOutline(false);
		setHandleMask(0);
	}

	@Override
	public String getShapeType() {
		return "GuideCenter";
	}

	@Override
	protected void buildPath(Path path, RectF bounds) {
		path.addRect(bounds, Path.Direction.CW);
	}

	@Override
	protected void drawContent(Canvas canvas, boolean erase, boolean stroke, int strokeWidth, float offset) { }

	@Override
	public void onBoundsChanged(int l, int t, int r, int b) {
		// Ignores the given bounds and pins the shape to the origin-based offset size.
		setBoundsRounded(0, 0, getOffsetX(), getOffsetY());
	}

	@Override
	protected boolean drawSpecial(Canvas canvas, float scale, boolean down) {
		getSortedBounds(_bounds8);

		path.reset();
		float r = getScaledRadius(1);
		path.addCircle((_bounds8.left + _bounds8.width() * _center8.x) * scale, (_bounds8.top + _bounds8.height() * _center8.y) * scale, r, Path.Direction.CW);
		drawOutlinePath(canvas, path);

		return true;
	}
	public float getCenterX8() { return _center8.x; }

	public float getCenterY8() { return _center8.y; }

	public void setCenter(float x, float y) {
		_center8.x = Math.min(Math.max(x, 0), 1);
		_center8.y = Math.min(Math.max(y, 0), 1);
	}

	@Override
	public boolean handleDown(float scale, float x, float y, float cx, float cy, int pointer) {
		getSortedBounds(_bounds8);

		_dragging = false;
		float max = getScaledRadius(scale);
		// The cx, cy arguments are replaced by the current center. The hit area is a square of
		// 2*max around it, and the finger's offset from the center is kept so dragging does not
		// make the point jump.
		cx = _bounds8.left + _bounds8.width() * _center8.x;
		cy = _bounds8.top + _bounds8.height() * _center8.y;
		if (Math.abs(cx - x) < max && Math.abs(cy - y) < max) {
			_dragging = true;
			_grabOffset.set(cx - x, cy - y);
		}
		return _dragging;
	}

	@Override
	public BaseShape createInstance(Context context) {
		GraphicShape result = new CenterGuide(context);
		result.copyFrom(this);
		return result;
	}

	@Override
	public boolean handleDrag(float scale, float x, float y) {
		if (_dragging) {
			// Divides by width without subtracting left, relying on the origin bounds set in
			// onBoundsChanged. Example: width 200, x 130 and offset -10 give 120/200 = 0.6.
			_center8.x = (x + _grabOffset.x) / _bounds8.width();
			_center8.y = (y + _grabOffset.y) / _bounds8.height();
			_center8.x = Math.min(Math.max(0, _center8.x), 1);
			_center8.y = Math.min(Math.max(0, _center8.y), 1);
			return true;
		}
		return false;
	}

	@Override
	public boolean handleUp(float scale, float x, float y) {
		if (_dragging) {
			_dragging = false;
			return true;
		}
		return false;
	}

	@Override
	public void onCopied(GraphicShape src) {
		super.onCopied(src);
		if (src instanceof CenterGuide) {
			CenterGuide cg = (CenterGuide)src;
			_center8.set(cg._center8);
		}
	}
}
