/*
 * Keeps one paint or erase mark as an Android Path, with its drawing settings and a blur mask
 * derived from size and hardness. A mark begins with start, grows through extendTo, lineTo, quadTo
 * or addDot, and is rendered by draw. While a recorder exists, line and curve steps are mirrored
 * into it. toSettings can then write the shape as a string, and load can rebuild the Path from
 * that string.
 */
package app.shape;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.MaskFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import app.stringkeys.ResourceUtils;

public class Brush {
	private final Path path;
	/**
	 * Largest brush size in dp. baseSizeFor converts it to pixels, and createBlur divides by it
	 * when scaling the blur radius.
	 */
	public static int getMaxSize() {
		return 100;
	}

	private SvgPathBuilder recorder;

	/**
	 * 0 paints and 1 erases, matching the "paint"/"erase" values in load and toSettings. Style is
	 * 1 for stroke and 0 for fill.
	 */
	private int mode;
	private int style;
	private int color;
	private float thickness;
	private int hardness;
	/**
	 * Set when a mark ends with no movement, so draw renders one point at pointX, pointY instead
	 * of the Path.
	 */
	private boolean hasPoint;
	private float pointX, pointY;
	private int pathOps;
	private int baseSize;
	private MaskFilter softMask, overrideMask;

	private float fromX, fromY;

	public Brush(Context context, int color, float thickness, int hardness) {
		this(context, new Path(), null, color, thickness, hardness);
	}

	/**
	 * The given Path is kept, not copied. Recording is on only when pathString is non-null.
	 */
	public Brush(Context context, Path toCopy, String pathString, int color, float thickness, int hardness) {
		path = toCopy;
		mode = 0;
		this.color = color;
		style = 1;
		this.thickness = thickness;
		this.hardness = hardness;
		hasPoint = false;
		pathOps = 0;
		fromX = 0;
		fromY = 0;
		pointX = 0;
		pointY = 0;

		baseSize = baseSizeFor(context);
		softMask = createBlur(baseSize, style == 1 ? this.thickness : baseSize, this.hardness);
		overrideMask = null;
		if (pathString != null) {
			recorder = new SvgPathBuilder();
			recorder.loadPath(pathString, false);
		} else {
			recorder = null;
		}
	}

	/**
	 * Copies the Path and recorder into new objects but shares the mask filter objects.
	 */
	public Brush(Brush toCopy) {
		path = new Path();
		path.addPath(toCopy.path);
		mode = toCopy.mode;
		style = toCopy.style;
		color = toCopy.color;
		thickness = toCopy.thickness;
		hardness = toCopy.hardness;
		hasPoint = toCopy.hasPoint;
		pathOps = toCopy.pathOps;
		pointX = toCopy.pointX;
		pointY = toCopy.pointY;
		fromX = toCopy.fromX;
		fromY = toCopy.fromY;
		baseSize = toCopy.baseSize;
		softMask = toCopy.softMask;
		overrideMask = toCopy.overrideMask;
		if (toCopy.recorder != null) {
			recorder = new SvgPathBuilder(toCopy.recorder);
		}
	}

	public static int baseSizeFor(Context context) {
		int sz = ResourceUtils.dpToPx(context, getMaxSize());
		return sz;
	}

	private static BlurMaskFilter createBlur(float maxSize, float size, int hardness) {
		// Size is clamped to 0..maxSize, then radius = size * 0.64 * (100 - hardness) / 100.
		// Example: size 50 and hardness 50 give 32 * 0.5 = 16. Hardness 100, or any radius under
		// 2, gives null, meaning no blur.
		float radius = Math.min(Math.max(0, size), maxSize) * 64f / getMaxSize() * ((100 - hardness)) / 100f;
		return radius >= 2 ? new BlurMaskFilter((int)radius, BlurMaskFilter.Blur.NORMAL) : null;
	}

	public static BlurMaskFilter createBlurFor(Context context, float size, int hardness) {
		float baseSize = baseSizeFor(context);
		return createBlur(baseSize, size, hardness);
	}

	/**
	 * Adds a circle contour. Unlike lineTo, it is not recorded and does not move fromX, fromY.
	 */
	public void addDot(float x, float y, float radius) {
		path.addCircle(x, y, radius, Path.Direction.CW);
		pathOps++;
	}

	public void draw(Canvas canvas, Paint paint, Paint paint2, boolean canSoften) {
		boolean drawPoint = style == 1 && hasPoint;
		if (!path.isEmpty() || drawPoint) {
			if (mode != 0) {
				paint = paint2;
			}

			paint.setColor(color);
			paint.setStrokeWidth(thickness);
			paint.setStyle(style == 1 ? Paint.Style.STROKE : Paint.Style.FILL);
			if (overrideMask != null) {
				paint.setMaskFilter(overrideMask);
			} else {
				paint.setMaskFilter(canSoften ? softMask : null);
			}
			if (drawPoint) {
				canvas.drawPoint(pointX, pointY, paint);
			} else {
				canvas.drawPath(path, paint);
			}
			// The mask is cleared so a blur does not stay on the caller's Paint for later draws.
			paint.setMaskFilter(null);
		}
	}

	public void extendTo(float lastX, float lastY) {
		// A move adds a recorded line and drops any pending point. Staying put marks a point only
		// while nothing has been added since start. So a tap becomes a dot, and a pause mid-stroke
		// does not.
		if (lastX != fromX || lastY != fromY) {
			path.lineTo(lastX, lastY);
			if (recorder != null) {
				recorder.lineTo(lastX, lastY);
			}
			fromX = lastX;
			fromY = lastY;
			hasPoint = false;
			pathOps++;
		} else {
			hasPoint = pathOps <= 0;
		}
	}

	public int getColor() {
		return color;
	}

	public int getMode() {
		return mode;
	}

	public boolean isEmpty() {
		return path.isEmpty();
	}

	/**
	 * Unlike extendTo, always adds the segment, even one of zero length, and leaves hasPoint
	 * untouched. The parameters are the target point.
	 */
	public void lineTo(float fromX, float fromY) {
		path.lineTo(fromX, fromY);
		if (recorder != null) {
			recorder.lineTo(fromX, fromY);
		}
		this.fromX = fromX;
		this.fromY = fromY;
		pathOps++;
	}

	public void quadTo(float ctrlX, float ctrlY, float toX, float toY) {
		path.quadTo(ctrlX, ctrlY, toX, toY);
		if (recorder != null) {
			recorder.quadTo(ctrlX, ctrlY, toX, toY);
		}
		fromX = toX;
		fromY = toY;
		pathOps++;
	}

	public void clear() {
		path.reset();
		hasPoint = false;
		pathOps = 0;
		pointX = 0;
		pointY = 0;
		fromX = 0;
		fromY = 0;
		if (recorder != null) {
			recorder.clear();
		}
	}

	/**
	 * The Path is rebuilt from "path" only while recording; otherwise it is left empty. Missing
	 * keys default to paint, stroke, white, thickness 1 and hardness 100.
	 */
	public void load(Context context, ParamStore ps) {
		path.reset();
		if (recorder != null) {
			recorder.loadPath(ps.getString("path", ""), false);
			path.addPath(recorder.toPath());
		}
		mode = ps.getString("mode", "paint").equals("erase") ? 1 : 0;
		style = ps.getString("style", "stroke").equals("fill") ? 0 : 1;
		color = ps.getInt("color", 0xFFFFFFFF /*Color.WHITE*/);

		thickness = ps.getFloat("thickness", 1);
		hardness = Math.min(Math.max(ps.getInt("hardness", 100), 0), 100);

		String coord = ps.getString("point", "");
		if (coord.isEmpty()) {
			hasPoint = false;
		} else {
			// Expects "x,y". A part that fails to parse becomes 0. With fewer than two parts,
			// hasPoint and the point keep their prior values.
			String[] parts = coord.split(",");
			if (parts.length >= 2) {
				hasPoint = true;
				try {
					pointX = Float.parseFloat(parts[0]);
				} catch (Throwable t) {
					pointX = 0;
				}
				try {
					pointY = Float.parseFloat(parts[1]);
				} catch (Throwable t) {
					pointY = 0;
				}
			}
		}
		baseSize = baseSizeFor(context);
		thickness = Math.max(thickness, 0);
		softMask = createBlur(baseSize, style == 1 ? thickness : baseSize, hardness);
		overrideMask = null;
	}

	public ParamStore toSettings() {
		ParamStore ps = new ParamStore();
		if (recorder != null) {
			ps.putString("path", recorder.toString());
		} else {
			ps.putString("path", "");
		}
		ps.putString("mode", mode == 1 ? "erase" : "paint");
		ps.putString("style", style == 0 ? "fill" : "stroke");
		ps.putInt("color", color);

		ps.putFloat("thickness", thickness);
		ps.putInt("hardness", hardness);
		if (hasPoint) {
			// Each coordinate is cut to two decimals toward zero: 12.349 becomes (int)1234.9 =
			// 1234, then 12.34. No "point" key is written without a point.
			ps.putString("point", ((int)(pointX * 100)) / 100f + "," + (((int)(pointY * 100)) / 100f));
		}
		return ps;
	}

	public void scale(float s) {
		Matrix matrix = new Matrix();
		matrix.setScale(s, s);
		path.transform(matrix);
		setThickness(thickness * s);
	}

	public void setColor(int c) {
		color = c;
	}

	public void setOverrideMask(MaskFilter mf) {
		overrideMask = mf;
	}

	public void setRecording(boolean enable) {
		recorder = enable ? new SvgPathBuilder() : null;
	}

	public void setStyle(int sty) {
		if (sty != style) {
			style = sty;
			softMask = createBlur(baseSize, style == 1 ? thickness : baseSize, hardness);
		}
	}

	public void setThickness(float thick) {
		if (thick != thickness) {
			thickness = thick;
			softMask = createBlur(baseSize, style == 1 ? thickness : baseSize, hardness);
		}
	}

	public void start(int m, float x, float y, int c, float t, int h) {
		path.reset();
		path.moveTo(x, y);
		mode = m;
		color = c;
		thickness = t;
		hardness = h;
		fromX = x;
		fromY = y;
		pointX = x;
		pointY = y;
		hasPoint = false;
		pathOps = 0;
		softMask = createBlur(baseSize, style == 1 ? thickness : baseSize, hardness);
		if (recorder != null) {
			recorder.moveTo(x, y);
		}
	}

	public void configure(int paintMode, int paintColor, int paintStyle, float paintThickness, int blurAmount) {
		path.reset();
		mode = paintMode;
		color = paintColor;
		style = paintStyle;
		thickness = paintThickness;
		hardness = blurAmount;
		softMask = createBlur(baseSize, style == 1 ? thickness : baseSize, hardness);
		if (recorder != null) {
			recorder.clear();
		}
   }
}
