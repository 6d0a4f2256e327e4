/*
 * Models a straight line whose stored bounds hold its two endpoints. Left/top is the first end and
 * right/bottom is the second, so they may be unsorted, and their atan2 gives the line's angle.
 * Drawing, hit testing, handle placement and the fill shader all build a strip around those
 * endpoints, offset perpendicular by half the thickness a subclass supplies. The outline and hit
 * areas widen that strip to at least the handle radius. A touch goes through handleDown, which
 * snapshots the endpoints and records the grabbed part in dragHandle, then handleDrag, which moves
 * from that snapshot, then handleUp or finishInteraction, which clear it. Cap and dash settings
 * are stored per shape type on update and reloaded on deselect.
 */
package app.shape;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;

import geometry.PolygonHitTest;

public abstract class LineShape extends GraphicShape {
	/**
	 * Reused by drawSpecial for the outline quad and reset before each use.
	 */
	private final Path linePath = new Path();
	private final RectF lineBounds = new RectF();
	/**
	 * Exposed to subclasses through getStyle2; this class never changes it.
	 */
	private final DashPattern style2 = new DashPattern();
	/**
	 * -1 means no drag, 0 the first endpoint, 1 the second endpoint and 2 the whole line; set in
	 * handleDown and read in handleDrag.
	 */
	private int dragHandle = -1;
	private final PointF dragStart = new PointF();
	/**
	 * Endpoint snapshot taken at handleDown; drags offset from it rather than from the current
	 * bounds, so movement does not accumulate.
	 */
	private final PointF[] handles = new PointF[]{new PointF(), new PointF()};
	private final PointF dragPoint = new PointF();
	private final Matrix rotationMatrix = new Matrix();
	/**
	 * The four strip corners plus a repeat of the first, closing the ring passed to
	 * PolygonHitTest; shared by handleDown and contains.
	 */
	private final PointF[] hitPolygon = new PointF[]{new PointF(), new PointF(), new PointF(), new PointF(), new PointF()};

	public LineShape(Context context) {
		super(context);
	}

	/**
	 * With forcePercent false, only a zero or negative thickness is replaced, so onReset keeps a
	 * chosen width while onBoundsChanged always recomputes it.
	 */
	private void updateWidth(boolean forcePercent) {
		if (forcePercent || getLineThickness() <= 0) {
			// Sets the thickness to a fifteenth of the larger of width and height, kept within
			// 1..200; e.g. a 300-wide line gives 20.
			setLineThickness((int) Math.min(Math.max(Math.max(getWidth(), getBoundsHeight()) / 15f, 1), 200));
		}
	}

	@Override
	public boolean canEdit() {
		return false;
	}

	@Override
	public void setAngle(float angle) {
		// Rotates both endpoints about their midpoint by the gap between the requested angle and
		// the current raw atan2 angle, keeping length and centre; e.g. ends (0,0) and (10,0) have
		// angle 0, so setAngle(90) turns each by 90 degrees about (5,0).
		getBoundsCopy(lineBounds);
		float start_angle = angle - (float) (180 * Math.atan2(lineBounds.bottom - lineBounds.top, lineBounds.right - lineBounds.left) / Math.PI);
		float cx = lineBounds.centerX();
		float cy = lineBounds.centerY();
		// dragPoint is scratch space, so the first result is copied out before the second call
		// overwrites it.
		rotatePoint(lineBounds.left, lineBounds.top, cx, cy, start_angle, dragPoint);
		float left = dragPoint.x;
		float top = dragPoint.y;
		rotatePoint(lineBounds.right, lineBounds.bottom, cx, cy, start_angle, dragPoint);
		setBounds(left, top, dragPoint.x, dragPoint.y);
	}

	@Override
	public float getAngle() {
		// Unlike the raw angle used in setAngle, this result goes through normalizeAngle.
		getBoundsCopy(lineBounds);
		return normalizeAngle((float) (180 * Math.atan2(lineBounds.bottom - lineBounds.top, lineBounds.right - lineBounds.left) / Math.PI));
	}

	@Override
	public boolean canLockRatio() {
		return false;
	}

	@Override
	public boolean isClickable() {
		return false;
	}

	@Override
	public boolean isRotatable() {
		return true;
	}

	@Override
	public void getRotatedBoundsCopy(RectF r) {
		getBoundsCopy(r);
		float w = r.width();
		float h = r.height();
		float cx = r.centerX();
		float cy = r.centerY();
		// Line length becomes the box width and thickness its height; e.g. a 30 by 40 span with
		// thickness 10 gives a 50 by 10 box on the midpoint, then rotated.
		float w2 = (float) Math.sqrt(w * w + h * h) * 0.5f;
		float h2 = getThickness() * 0.5f;
		r.set(cx - w2, cy - h2, cx + w2, cy + h2);
		float angle = getAngle();
		if (angle != 0) {
			rotateRect(r, angle);
		}
	}

	@Override
	public void drawOverlay(Canvas canvas, RectF boundsCopy) {
		float thickness = getThickness();
		float angle = getAngle();
		// Flips the canvas about the bounds centre for each mirrored axis, then rotates it by the
		// negative angle around the point half a thickness below the first endpoint.
		canvas.scale(isMirroredX() ? -1 : 1, isMirroredY() ? -1 : 1, boundsCopy.centerX(), boundsCopy.centerY());
		canvas.rotate(-angle, boundsCopy.left, boundsCopy.top + thickness / 2f);
	}

	@Override
	public void onBoundsChanged(int left, int top, int right, int bottom) {
		// A new box is collapsed to a horizontal line through its vertical middle, e.g. top 10 and
		// bottom 50 put both ends at y 30, and the thickness is then re-derived.
		int y = (top + bottom) / 2;
		super.onBoundsChanged(left, y, right, y);
		updateWidth(true);
	}

	@Override
	protected boolean drawSpecial(Canvas canvas, float sc, boolean outline) {
		getBoundsCopy(lineBounds);
		float r = getScaledRadius(1.0f);
		float hp = getScaledHandleGap(1.0f);
		float l = sc * (lineBounds.left);
		float t = sc * (lineBounds.top);
		float rt = sc * (lineBounds.right);
		float b = sc * (lineBounds.bottom);
		// The angle is found in degrees and converted back to radians; (fx, fy) is the
		// half-thickness step perpendicular to the line, so the four points are the strip corners.
		float angle = (float) (180 * Math.atan2(lineBounds.bottom - lineBounds.top, lineBounds.right - lineBounds.left) / Math.PI);
		angle = (float) (angle * Math.PI / 180);
		float hw = getThickness() * sc / 2;
		// Thin lines are widened to the handle radius so the outline never draws narrower than a
		// handle.
		hw = hw < r ? r : hw;
		double fx = hw * Math.sin(angle);
		double fy = hw * Math.cos(angle);
		linePath.reset();
		linePath.moveTo(l + (float) fx, t - (float) fy);
		linePath.lineTo(rt + (float) fx, b - (float) fy);
		linePath.lineTo(rt - (float) fx, b + (float) fy);
		linePath.lineTo(l - (float) fx, t + (float) fy);
		linePath.close();
		drawOutlinePath(canvas, linePath);
		// Outline-only drawing stops before any handles.
		if (outline) {
			return true;
		}
		if (canResize()) {
			drawResizeHandle(canvas, l, t);
			drawResizeHandle(canvas, rt, b);
		}
		// The menu handle sits at the midpoint, pushed perpendicular past the strip edge by one
		// radius plus the handle gap; handleDown tests the same spot in unscaled units.
		fx = (hw + r + hp) * Math.sin(angle);
		fy = (hw + r + hp) * Math.cos(angle);
		drawSecondaryHandle(canvas, (float) (0.5 * (l + rt) + fx), (float) (0.5 * (t + b) - fy));
		return true;
	}

	protected abstract float getThickness();

	protected final DashPattern getStyle2() {
		return style2;
	}

	@Override
	public void finishInteraction() {
		if (dragHandle != -1) {
			dragHandle = -1;
		}
	}

	/**
	 * Rotates about the box centre by the line's angle; the vertical pre-scale is -1 exactly when
	 * one mirror flag is set (X only gives my -1, Y only -1, both 1), as two flips cancel.
	 */
	protected Matrix buildRotationMatrix(float left, float top, float right, float bottom) {
		float cx = (left + right) / 2f;
		float cy = (top + bottom) / 2f;
		float a = (float) (180 * Math.atan2(bottom - top, right - left) / Math.PI);
		rotationMatrix.reset();
		rotationMatrix.postRotate(a, cx, cy);
		int mx = isMirroredX() ? -1 : 1;
		int my = isMirroredY() ? -mx : mx;
		rotationMatrix.preScale(1, my, cx, cy);
		return rotationMatrix;
	}

	@Override
	protected Matrix getTransformMatrix() {
		float width = getWidth();
		float height = getBoundsHeight();
		float diag = (float) Math.sqrt(width * width + height * height);
		float thickness = getThickness();
		float mid = thickness / 2f;
		float angle = getAngle();
		// Starts from the perspective quad over an unrotated length-by-thickness strip; the pre
		// steps apply mirror, then rotation by -angle, then a half-thickness shift before the
		// quad, and the post steps undo the shift, rotate by the angle and mirror after it.
		Matrix matrix = getPerspective().quadMatrix(0, 0, diag, thickness);
		matrix.preTranslate(0, mid);
		matrix.preRotate(-angle);
		matrix.preScale(isMirroredX() ? -1 : 1, isMirroredY() ? -1 : 1);
		matrix.postTranslate(0, -mid);
		matrix.postRotate(angle);
		matrix.postScale(isMirroredX() ? -1 : 1, isMirroredY() ? -1 : 1);
		return matrix;
	}

	@Override
	public RectF getSortedBoundsCopy(RectF r) {
		// Yields the unrotated strip starting at the first endpoint's x and running the line's
		// length to the right; top is moved first so bottom lands half a thickness below the
		// original top.
		getBoundsCopy(r);
		float width = r.width();
		float height = r.height();
		float diag = (float) Math.sqrt(width * width + height * height);
		float thickness = getThickness();
		float mid = thickness / 2f;
		r.top -= mid;
		r.bottom = r.top + thickness;
		r.right = r.left + diag;
		return r;
	}

	@Override
	protected Shader createFillShader(RectF bounds, int alpha, ShapeGradient gradient) {
		// The gradient covers a length-wide, thickness-high band centred in the bounds and is then
		// rotated, so it runs along the line; e.g. a 30 by 40 box gives a 50-wide band starting at
		// x -10.
		float width = bounds.width();
		float height = bounds.height();
		float mwidth = (float) Math.sqrt(width * width + height * height);
		float thickness = getThickness();
		float mleft = (width - mwidth) / 2f;
		float mtop = (height - thickness) / 2f;
		Shader shader = gradient.getShader(mleft, mtop, mwidth, thickness, alpha);
		shader.setLocalMatrix(buildRotationMatrix(0, 0, width, height));
		return shader;
	}

	@Override
	public boolean handleDown(float scale, float x, float y, float rw, float rh, int mapMask) {
		// Press point and both endpoints are captured before any test, since handleDrag measures
		// from them.
		dragStart.set(x, y);
		dragHandle = -1;
		getBoundsCopy(lineBounds);
		handles[0].x = lineBounds.left;
		handles[0].y = lineBounds.top;
		handles[1].x = lineBounds.right;
		handles[1].y = lineBounds.bottom;
		float r = getScaledRadius(scale);
		float mul = getScaledHandleGap(scale);
		float angle = (float) (180 * Math.atan2(lineBounds.bottom - lineBounds.top, lineBounds.right - lineBounds.left) / Math.PI);
		angle = (float) (angle * Math.PI / 180);
		// bit 1: end handles and menu button
		if ((mapMask & 1) != 0) {
			if (canResize()) {
				for (int i = 0; i < 2; i++) {
					// End handles are square hit areas of half-size r; the first end wins when
					// both overlap.
					if (Math.abs(handles[i].x - x) < r && Math.abs(handles[i].y - y) < r) {
						dragHandle = i;
						return true;
					}
				}
			}
			float hw = getThickness() / 2f;
			hw = hw < r ? r : hw;
			// Same menu-handle position as drawSpecial in unscaled units; a hit opens the object
			// menu and starts no drag.
			float handleX = (float) (0.5 * (lineBounds.left + lineBounds.right) + (hw + r + mul) * Math.sin(angle));
			float handleY = (float) (0.5 * (lineBounds.top + lineBounds.bottom) - (hw + r + mul) * Math.cos(angle));
			if (Math.abs(handleX - x) < r && Math.abs(handleY - y) < r) {
				showLabel(scale, x, y, rw, rh, "ObjectMenu");
				return true;
			}
		}
		// bit 2: the line body
		if ((mapMask & 2) != 0) {
			float hw = getThickness() / 2f;
			hw = hw < (float) r ? (float) r : hw;
			double fx = hw * Math.sin(angle);
			double fy = hw * Math.cos(angle);
			hitPolygon[0].set(lineBounds.left + (float) fx, lineBounds.top - (float) fy);
			hitPolygon[1].set(lineBounds.right + (float) fx, lineBounds.bottom - (float) fy);
			hitPolygon[2].set(lineBounds.right - (float) fx, lineBounds.bottom + (float) fy);
			hitPolygon[3].set(lineBounds.left - (float) fx, lineBounds.top + (float) fy);
			hitPolygon[4].set(lineBounds.left + (float) fx, lineBounds.top - (float) fy);
			if (PolygonHitTest.isInside(x, y, hitPolygon)) {
				// A body grab makes handleDrag translate both ends together.
				dragHandle = 2;
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean contains(float scale, float x, float y) {
		// Uses the same widened strip as handleDown's body test, so very thin lines still accept
		// taps within a handle radius.
		getBoundsCopy(lineBounds);
		float r = getScaledRadius(scale);
		float angle = (float) (180 * Math.atan2(lineBounds.bottom - lineBounds.top, lineBounds.right - lineBounds.left) / Math.PI);
		float hw = getThickness() / 2f;
		hw = hw < (float) r ? (float) r : hw;
		angle = (float) (angle * Math.PI / 180);
		double fx = hw * Math.sin(angle);
		double fy = hw * Math.cos(angle);
		hitPolygon[0].set(lineBounds.left + (float) fx, lineBounds.top - (float) fy);
		hitPolygon[1].set(lineBounds.right + (float) fx, lineBounds.bottom - (float) fy);
		hitPolygon[2].set(lineBounds.right - (float) fx, lineBounds.bottom + (float) fy);
		hitPolygon[3].set(lineBounds.left - (float) fx, lineBounds.top + (float) fy);
		hitPolygon[4].set(lineBounds.left + (float) fx, lineBounds.top - (float) fy);
		if (PolygonHitTest.isInside(x, y, hitPolygon)) {
			return true;
		}
		return false;
	}

	@Override
	public ShapeInfo getFillStyle() {
		Path builder = new Path();
		// The path is built from a zero-height centre line, then the box is widened to the
		// thickness; the last argument is half the smaller side, e.g. 6 for a 100 by 12 strip.
		getSortedBounds(lineBounds);
		float cy = lineBounds.centerY();
		lineBounds.bottom = lineBounds.top = cy;
		buildPath(builder, lineBounds);
		float thickness = getThickness();
		lineBounds.top = cy - thickness / 2f;
		lineBounds.bottom = cy + thickness / 2f;
		return new ShapeInfo(this, builder, lineBounds, Math.min(lineBounds.width(), lineBounds.height()) / 2f);
	}

	@Override
	public boolean handleDrag(float scale, float x, float y) {
		if (dragHandle == 0 || dragHandle == 1) {
			SnapGuide handler = getHandler();
			PointF start = dragStart;
			float dx = x - start.x;
			float dy = y - start.y;
			PointF p = handles[dragHandle];
			// The dragged end follows the pointer's offset from the press point, applied to the
			// snapshot.
			dragPoint.set(p.x + dx, p.y + dy);
			if (isSnapEnabled()) {
				float dist = getScaledSnapDistance(scale);
				float left, right;
				// left and right here hold the fixed end's x and y; if only x is within snap
				// distance the line snaps vertical, if only y it snaps horizontal, and with both
				// or neither close nothing changes.
				if (dragHandle == 0) {
					left = handles[1].x;
					right = handles[1].y;
				} else {
					left = handles[0].x;
					right = handles[0].y;
				}
				float dl = Math.abs(left - dragPoint.x);
				float dr = Math.abs(right - dragPoint.y);
				if (dl < dist && dr > dist) {
					dragPoint.x = left;
				} else if (dr < dist && dl > dist) {
					dragPoint.y = right;
				}
			}
			// Guide snapping runs after the axis snap, so a guide can override it.
			if (handler != null && handler.isEnabled()) {
				if (handler.adjustPoint(this, scale, dragPoint)) {
					handler.clearUnmatched(this, true, true);
				}
			}
			// Only the dragged end moves; the other stays at its snapshot.
			if (dragHandle == 0) {
				setBounds(dragPoint.x, dragPoint.y, handles[1].x, handles[1].y);
			} else {
				setBounds(handles[0].x, handles[0].y, dragPoint.x, dragPoint.y);
			}
			return true;
		}
		// Any other value is -1, no drag in progress, so the event is not consumed.
		if (dragHandle != 2) {
			return false;
		}
		PointF start = dragStart;
		float dx = x - start.x;
		float dy = y - start.y;
		// Both snapshot ends shift by the same delta, keeping length and angle.
		setBounds(handles[0].x + dx, handles[0].y + dy, handles[1].x + dx, handles[1].y + dy);
		SnapGuide handler = getHandler();
		if (handler != null && handler.isEnabled()) {
			handler.snapPoint(this, scale, null);
		}
		return true;
	}

	@Override
	public boolean handleUp(float scale, float x, float y) {
		if (dragHandle != -1) {
			dragHandle = -1;
			return true;
		}
		return false;
	}

	@Override
	public void onReset() {
		super.onReset();
		// Fills in a thickness only if none is set.
		updateWidth(false);
	}

	@Override
	public void onCopied(GraphicShape source) {
		super.onCopied(source);
		// A non-line source's sorted box is flattened to a horizontal line through its centre; a
		// line source keeps the copied endpoints. Rotation is zeroed either way.
		if (!(source instanceof LineShape)) {
			source.getSortedBounds(lineBounds);
			lineBounds.bottom = lineBounds.top = lineBounds.centerY();
			setBoundsRounded(lineBounds.left, lineBounds.top, lineBounds.right, lineBounds.bottom);
		}
		applyRotation(0);
	}

	@Override
	public void onDeselect() {
		super.onDeselect();
		// Reloads settings keyed by the shape type; any cap other than Square means round, and
		// missing pattern and interval keys fall back to an empty pattern and 100.
		String prefix = getShapeType();
		setLineCapRound(!"Square".equals(ShapeSettings.getString(prefix + ".LineCap", "Round")));
		setLinePattern(ShapeSettings.getString(prefix + ".LinePattern", ""));
		setLinePatternInterval(ShapeSettings.getInt(prefix + ".LinePatternInterval", 100));
	}

	@Override
	public void onUpdate() {
		super.onUpdate();
		// Writes the same keys onDeselect reads, so a later onDeselect on any shape of this type
		// reads them back.
		String prefix = getShapeType();
		ShapeSettings.putString(prefix + ".LineCap", isLineCapRound() ? "Round" : "Square");
		ShapeSettings.putString(prefix + ".LinePattern", getLinePattern());
		ShapeSettings.putInt(prefix + ".LinePatternInterval", getLinePatternInterval());
	}

}
