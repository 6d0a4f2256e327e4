/*
 * Implements a tilt-shift guide made of two parallel lines at outerLength above and below the
 * shape's centre, which can be rotated about that centre. Touch handling works in the shape's
 * unrotated frame. handleCustomDown picks a drag mode from the centre, the rotate handle or one of
 * the lines, and handleCustomDrag applies it to the rotation or to outerLength until onDragEnd
 * clears it. createLineShader turns the band between the lines into a rotated vertical alpha
 * gradient, cached until alpha, direction or outerLength changes. outerLength is saved, compared,
 * copied and scaled along with the base shape state.
 */
package app.shape;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;

public class TiltShiftLineOne extends GraphicShape {

	/** Distance of the outer lines from the center */
	private float outerLength = 0;

	private final Path guidePath = new Path();

	private final PointF anchorPoint = new PointF(), dragOffset = new PointF(),
			rotatedPoint = new PointF();

	/**
	 * Modes are 1 for the centre, 2 for rotation, 10 for the lower line, 20 for the upper line and
	 * -1 for none.
	 */
	private int dragMode = -1;
	/**
	 * startAngle is the rotation at touch-down; lastOuterLength, lastAlpha and reversed record
	 * what the cached shader was built for.
	 */
	private float startAngle = 0, lastOuterLength = 0;

	/**
	 * A two-stop gradient whose colours createLineShader rewrites before each rebuild.
	 */
	private final float[] gradientPositions = new float[] { 0, 1 };
	private final int[] gradientColors = new int[] { 0, 0xFF000000 };

	private int lastAlpha = 0xFF;
	private boolean reversed = false;
	private Shader shader = null;

	private final Matrix shaderMatrix = new Matrix();

	public TiltShiftLineOne(Context context) {
		super(context);

		setDrawOutline(false);
		setHandleMask(0);
	}

	@Override
	public void scale(float scale) {
		super.scale(scale);

		// Keeps the band width in proportion when the shape is scaled.
		outerLength *= scale;
	}

	@Override
	public boolean canEdit() { return false; }

	@Override
	public boolean canLockRatio() { return false; }

	@Override
	public String getShapeType() { return "TiltShiftLineOne"; }

	@Override
	public boolean isSelectable() { return false; }

	@Override
	public boolean isClickable() { return false; }

	@Override
	public boolean isSolidOnly() { return true; }

	@Override
	protected void buildIconPath(Path path, RectF bounds) {
		final float l = bounds.left, r = bounds.right, length = bounds.width() / 5;
		final float t = bounds.centerY() - bounds.height() / 4, b = bounds.centerY() + bounds.height() / 4;

		path.moveTo(l, t);
		path.lineTo(r, t);

		path.moveTo(l, b);
		path.lineTo(l + length, b);

		path.moveTo(l + 2 * length, b);
		path.lineTo(l + 3 * length, b);

		path.moveTo(l + 4 * length, b);
		path.lineTo(r, b);
	}

	@Override
	protected void buildPath(Path path, RectF bounds) {
		path.addRect(bounds, Path.Direction.CW);
	}

	@Override
	protected void drawRotation(Canvas c) {
		if(dragMode == 2) drawAngleLabel(c, getRotation());
	}

	@Override
	protected boolean isStateChanged(ParamStore pm) {
		return(super.isStateChanged(pm) ||
				outerLength != pm.getFloat("outerLength", outerLength));
	}

	@Override
	public void onBoundsChanged(int left, int top, int right, int bottom) {
		super.onBoundsChanged(left, top, right, bottom);

		// Starts the band at half the new height, at least 1. The bounds are then replaced by a
		// square on the same centre whose half-side is twice the length of the (offsetX, offsetY)
		// vector; offsets 30 and 40 give a 200x200 square.
		outerLength = Math.max(getBoundsHeight() / 2, 1);

		float x = getCenterX(), y = getCenterY();
		float length = 2 * (float)Math.sqrt(getOffsetX() * getOffsetX() +
				getOffsetY() * getOffsetY());

		setBoundsRounded(x - length, y - length, x + length, y + length);
	}

	@Override
	protected void drawExtras(Canvas c, float scale) {
		// Drawing multiplies shape coordinates by scale. The lines span the shape's width at y ±
		// outerLength, and the rotate icon sits four radii right of centre, where handleCustomDown
		// looks for it.
		final float inset = getScaledRadius(1), x2 = 4 * inset;
		float x = getCenterX() * scale, y = getCenterY() * scale, width2 = getWidth() * scale / 2;
		float left = x - width2, right = x + width2;
		float out = outerLength * scale, top = y - out, bottom = y + out;
		float center = x + inset;

		guidePath.reset();

		//Horizontal lines
		guidePath.moveTo(left, top);
		guidePath.lineTo(right, top);

		guidePath.moveTo(left, bottom);
		guidePath.lineTo(right, bottom);

		//Center guide
		guidePath.moveTo(center, y);
		guidePath.lineTo(x + 3 * inset, y);

		drawOutlinePath(c, guidePath);

		//Center loc
		drawResizeHandle(c, x, y);
		//Rotation handle
		drawRotateIcon(c, x + x2, y);
	}

	@Override
	protected void readState(ParamStore pm) {
		super.readState(pm);

		outerLength = pm.getFloat("outerLength", outerLength);
	}

	@Override
	protected void writeState(ParamStore pm) {
		super.writeState(pm);

		pm.putFloat("outerLength", outerLength);
	}

	@Override
	public BaseShape createInstance(Context context) {
		GraphicShape shape = new TiltShiftLineOne(context);

		shape.copyFrom(this);

		return shape;
	}

	@Override
	protected int handleCustomDown(float scale, float x, float y, float sx, float sy, int pointer) {
		float radius = getScaledRadius(scale);
		float cx = getCenterX(), cy = getCenterY();

		// A hit near the centre sets mode 1 and returns 0. Any other touch is rotated by minus the
		// rotation, so the lines can be tested as horizontal.
		if(Math.abs(x - cx) < radius && Math.abs(y - cy) < radius) { dragMode = 1; return 0; }
		else {
			startAngle = getRotation();
			anchorPoint.set(x, y);

			rotatePoint(x, y, cx, cy, -getRotation(), rotatedPoint);

			x = rotatedPoint.x - cx;
			y = rotatedPoint.y - cy;

			// The rotate handle is tested first, so where it overlaps a line, rotation wins. For a
			// line hit, dragOffset keeps the gap between line and finger: outerLength 50 pressed
			// at y = 48 stores 2.
			if(Math.abs(y) < radius && Math.abs(x - radius * 4) < radius)
			{ dragMode = 2; return 1; }
			else if(Math.abs(y - outerLength) < radius)
			{ dragMode = 10; dragOffset.set(0, outerLength - y); return 1; }
			else if(Math.abs(y + outerLength) < radius)
			{ dragMode = 20; dragOffset.set(0, outerLength + y); return 1; }

			dragMode = -1;
			return -1;
		}
	}

	@Override
	protected int handleCustomDrag(float scale, float x, float y) {
		if(dragMode == 1) return 0;
		else if(dragMode == 2) {
			float cx = getCenterX(), cy = getCenterY();

			// The rotation is the angle swept around the centre from the touch-down point to the
			// current point, added to the start angle. Pressing right of centre and dragging to
			// straight below with startAngle 10 gives 10 + 90 = 100 degrees before normalising.
			double theta = Math.atan2(anchorPoint.y - cy, anchorPoint.x - cx);
			double angle = Math.atan2(y - cy, x - cx) - theta;

			applyRotation(normalizeAngle(startAngle + (float)(180 * angle / Math.PI)));

			return 1;
		}
		else {
			float cx = getCenterX(), cy = getCenterY();

			rotatePoint(x, y, cx, cy, -getRotation(), rotatedPoint);

			x = rotatedPoint.x;
			y = rotatedPoint.y - cy;

			if(dragMode == 10) {
				// Continuing the example, dragging the lower line to y = 70 gives 2 + 70 = 72. The
				// upper line uses the opposite sign, and both keep outerLength at least 1.
				outerLength = Math.max(Math.max(dragOffset.y + y, 1), 0);

				return 1;
			}
			else if(dragMode == 20) {
				outerLength = Math.max(Math.max(dragOffset.y - y, 1), 0);

				return 1;
			}

			return -1;
		}
	}

	@Override
	public void onCopied(GraphicShape c) {
		super.onCopied(c);

		if(c instanceof TiltShiftLineOne) outerLength = ((TiltShiftLineOne)c).outerLength;
	}

	@Override
	public void clearCustomProperties() {
		super.clearCustomProperties();

		// Dropping the cached shader makes createLineShader rebuild it on the next call.
		shader = null;
	}

	@Override
	protected void onDragEnd() {
		dragMode = -1;
	}

	@Override
	public Shader createLineShader(int alpha, boolean reversed) {
		// The gradient is rebuilt only when something it depends on changes. The matrix is still
		// updated on every call, since the centre and rotation are not part of that check.
		if(shader == null || lastAlpha != alpha || this.reversed != reversed ||
				outerLength != lastOuterLength) {
			lastOuterLength = outerLength;

			lastAlpha = alpha;
			this.reversed = reversed;

			// Moves the 0..255 alpha into the top byte, giving black at that opacity; for example,
			// 0x80 becomes 0x80000000. The other stop is fully transparent, and reversed swaps the
			// two.
			alpha = alpha << 24;

			if(reversed) {
				gradientColors[0] = alpha;
				gradientColors[1] = 0x00;
			}
			else {
				gradientColors[0] = 0x00;
				gradientColors[1] = alpha;
			}

			// Spans 2 * outerLength along y from the origin, the full distance between the lines;
			// CLAMP holds the end colours beyond them.
			shader = new LinearGradient(0, 0, 0, lastOuterLength * 2, gradientColors,
					gradientPositions, Shader.TileMode.CLAMP);
		}

		shaderMatrix.reset();

		float x = getCenterX(), y = getCenterY();

		// Moves the gradient's start to the upper line, then rotates it with the shape about its
		// centre.
		shaderMatrix.postTranslate(x, -outerLength + y);
		shaderMatrix.postRotate(getRotation(), x, y);
		shader.setLocalMatrix(shaderMatrix);

		return shader;
	}
}
