/*
 * Draws two parallel guide lines across the offset area at startFraction and endFraction of its
 * width or height, with a filled band and edge bars between them. The lines are vertical when
 * vertical is set and horizontal otherwise. The bounds reach 10% past the area along the lines, so
 * the lines overrun the band. handleDown picks whichever line is within reach, handleDrag moves
 * that fraction by the finger's travel since touch-down, and handleUp releases it. onCopied
 * carries both fractions to copies made by createInstance.
 */
package app.shape;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import app.resources.ThemeColors;
import app.resources3.ColorIds;
import app.stringkeys.ResourceUtils;

public class CutOutGuide extends GraphicShape {

	private final RectF bounds9 = new RectF();
	/**
	 * Overrun on each end, in whole pixels, set by onBoundsChanged.
	 */
	private float inset;
	/**
	 * Fill paint for the band and bars, kept apart from the outline drawing.
	 */
	private final Paint paint2;
	private final int fillColor2;
	private final int strokeColor2;
	private final int strokeWidth;
	private final Path path = new Path();
	/**
	 * Positions as fractions of W (vertical) or H (horizontal); the two are not kept in order.
	 */
	private float startFraction = .3f;
	private float endFraction = .7f;
	private boolean vertical;

	/**
	 * 0 means none, 1 the start line, 2 the end line. dragStartValue holds that line's fraction at
	 * touch-down.
	 */
	private int dragHandle = 0;
	private final PointF dragStart = new PointF();
	private float dragStartValue;

	public CutOutGuide(Context context, boolean vertical) {
		super(context);
		paint2 = new Paint();
		paint2.setAntiAlias(true);
		paint2.setDither(false);
		paint2.setFilterBitmap(true);
		paint2.setStyle(Paint.Style.FILL);
		fillColor2 = ResourceUtils.getColor(context, ColorIds.colorLowerG);
		strokeColor2 = ResourceUtils.getColor(context, ThemeColors.colorStroke);
		strokeWidth = ResourceUtils.dpToPx(context, 4);
		this.vertical = vertical;
		setDrawOutline(false);
		setHandleMask(0);
	}

	@Override
	public String getShapeType() {
		return "GuideCutOut";
	}

	@Override
	protected void buildPath(Path path, RectF bounds) {
		path.addRect(bounds, Path.Direction.CW);
	}

	@Override
	protected void drawContent(Canvas canvas, boolean erase, boolean stroke, int strokeWidth, float offset) { }

	@Override
	public void onBoundsChanged(int l, int t, int r, int b) {
		int W = getOffsetX(), H = getOffsetY();
		if (vertical) {
			// Example: H 500 gives inset 50 and bounds from y -50 to 550.
			inset = (int)(H * .1f);
			setBoundsRounded(0, -inset, W, H + inset);
		} else {
			inset = (int)(W * .1f);
			setBoundsRounded(-inset, 0, W + inset, H);
		}
	}

	@Override
	protected boolean drawSpecial(Canvas canvas, float scale, boolean down) {
		getSortedBounds(bounds9);

		int W = getOffsetX(), H = getOffsetY();
		if (vertical) {
			// The band spans the inner area between the insets, while the lines run the full
			// bounds.
			float py1 = (bounds9.top + inset) * scale;
			float py2 = (bounds9.bottom - inset) * scale;
			float px1 = (bounds9.left + W * startFraction) * scale;
			float px2 = (bounds9.left + W * endFraction) * scale;
			path.reset();
			path.moveTo(px1, bounds9.top * scale);
			path.lineTo(px1, bounds9.bottom * scale);
			path.moveTo(px2, bounds9.top * scale);
			path.lineTo(px2, bounds9.bottom * scale);
			drawOutlinePath(canvas, path);
			// The band appears only while the start line lies before the end line; if they meet or
			// cross, only the lines show.
			if (px1 < px2) {
				path.reset();
				path.addRect(px1, py1, px2, py2, Path.Direction.CW);
				paint2.setColor(fillColor2);
				canvas.drawPath(path, paint2);
				path.reset();
				// Bars strokeWidth thick sit just outside the band's top and bottom edges.
				path.addRect(px1, py1 - strokeWidth, px2, py1, Path.Direction.CW);
				path.addRect(px1, py2, px2, py2 + strokeWidth, Path.Direction.CW);
				paint2.setColor(strokeColor2);
				canvas.drawPath(path, paint2);
			}
		} else {
			// Same layout turned a quarter, with the bars on the left and right.
			float px1 = (bounds9.left + inset) * scale;
			float px2 = (bounds9.right - inset) * scale;
			float py1 = (bounds9.top + H * startFraction) * scale;
			float py2 = (bounds9.top + H * endFraction) * scale;
			path.reset();
			path.moveTo(bounds9.left * scale, py1);
			path.lineTo(bounds9.right * scale, py1);
			path.moveTo(bounds9.left * scale, py2);
			path.lineTo(bounds9.right * scale, py2);
			drawOutlinePath(canvas, path);
			if (py1 < py2) {
				path.reset();
				path.addRect(px1, py1, px2, py2, Path.Direction.CW);
				paint2.setColor(fillColor2);
				canvas.drawPath(path, paint2);
				path.reset();
				path.addRect(px1 - strokeWidth, py1, px1, py2, Path.Direction.CW);
				path.addRect(px2, py1, px2 + strokeWidth, py2, Path.Direction.CW);
				paint2.setColor(strokeColor2);
				canvas.drawPath(path, paint2);
			}
		}

		return true;
	}

	public float getEndFraction() {
		return endFraction;
	}

	public float getStartFraction() {
		return startFraction;
	}

	public void setFractions(float start, float end) {
		// Each value is clamped to 0..1 on its own, so start may end up after end.
		this.startFraction = Math.max(0, Math.min(start, 1));
		this.endFraction = Math.max(0, Math.min(end, 1));
	}

	@Override
	public boolean handleDown(float scale, float x, float y, float cx, float cy, int pointer) {
		boolean result = false;
		getSortedBounds(bounds9);

		dragHandle = 0;
		dragStart.set(x, y);
		float max = getScaledRadius(scale);
		// Only the coordinate across the lines is tested, and the start line is tried first, so it
		// wins when both are within reach. The cx, cy arguments go unused.
		if (vertical) {
			int W = getOffsetX();
			float cx1 = bounds9.left + W * startFraction;
			float cx2 = bounds9.left + W * endFraction;
			if (Math.abs(cx1 - x) < max) {
				dragHandle = 1;
				dragStartValue = startFraction;
			} else if (Math.abs(cx2 - x) < max) {
				dragHandle = 2;
				dragStartValue = endFraction;
			}
		} else {
			int H = getOffsetY();
			float cy1 = bounds9.top + H * startFraction;
			float cy2 = bounds9.top + H * endFraction;
			if (Math.abs(cy1 - y) < max) {
				dragHandle = 1;
				dragStartValue = startFraction;
			} else if (Math.abs(cy2 - y) < max) {
				dragHandle = 2;
				dragStartValue = endFraction;
			}
		}

		if (dragHandle > 0) result = true;
		return result;
	}

	@Override
	public BaseShape createInstance(Context context) {
		GraphicShape result = new CutOutGuide(context, vertical);
		result.copyFrom(this);
		return result;
	}

	@Override
	public boolean handleDrag(float scale, float x, float y) {
		if (vertical) {
			if (dragHandle == 1) {
				int W = getOffsetX();
				// New fraction = (travel + W * startValue) / W, clamped to 0..1. Example: W 400,
				// start 0.3 (120px) and a finger moved 40px right give 160/400 = 0.4.
				startFraction = Math.min(Math.max(0, (x - dragStart.x + W * dragStartValue) / W), 1);
				return true;
			} else if (dragHandle == 2) {
				int W = getOffsetX();
				endFraction = Math.min(Math.max(0, (x - dragStart.x + W * dragStartValue) / W), 1);
				return true;
			}
		} else {
			if (dragHandle == 1) {
				int H = getOffsetY();
				startFraction = Math.min(Math.max(0, (y - dragStart.y + H * dragStartValue) / H), 1);
				return true;
			} else if (dragHandle == 2) {
				int H = getOffsetY();
				endFraction = Math.min(Math.max(0, (y - dragStart.y + H * dragStartValue) / H), 1);
				return true;
			}
		}
		return false;
	}

	@Override
	public void onCopied(GraphicShape src) {
		// vertical is not copied here; createInstance passes it through the constructor.
		super.onCopied(src);
		if (src instanceof CutOutGuide) {
			CutOutGuide cg = (CutOutGuide)src;
			startFraction = cg.startFraction;
			endFraction = cg.endFraction;
		}
	}

	@Override
	public boolean handleUp(float scale, float x, float y) {
		if (dragHandle > 0) {
			dragHandle = 0;
			return true;
		}
		return false;
	}
}
