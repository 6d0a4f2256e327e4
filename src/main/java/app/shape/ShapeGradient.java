/*
 * Holds a shape's fill gradient and turns it into an Android Shader for a given box and angle. A
 * two-color gradient has its start and end colors reshaped by a tag into a table of stops. A
 * multi-stop gradient uses its own color and position arrays directly. getShader builds the stops,
 * and createShader lays them out as a linear gradient across the box or as an elliptical radial
 * gradient. The shader is cached until a setter clears it or the box, angle, type or style
 * changes, and parseSpec and toSpecString convert the whole state to and from a
 * "key=value&key=value" string.
 */
package app.shape;

import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.RadialGradient;
import android.graphics.Shader;

public class ShapeGradient
{
	/**
	 * GRADIENT_TYPE_MULTI makes getShader use colors/positions; any other value goes through
	 * buildLookup and the start/end colors.
	 */
	private int type = GRADIENT_TYPE_SOLID;
	private int startColor = Color.WHITE;
	private int endColor = Color.WHITE;
	/**
	 * The first character picks the curve shape in buildLookup and the rest is read as a number;
	 * setTag turns null into "".
	 */
	private String tag = "";
	/**
	 * Stops actually handed to the shader for the two-color type; buildLookup resizes both arrays
	 * together to 2, 4, 6 or 256 entries depending on the tag.
	 */
	private int[] lutColors = {Color.WHITE, Color.WHITE};
	private float[] lutPositions = {0.0f, 1.0f};
	/**
	 * Stops for the multi type, paired index by index in createShader; every writer here keeps
	 * both arrays the same length with at least two entries.
	 */
	private int[] colors = {Color.WHITE, Color.BLACK};
	private float[] positions = {0.0f, 1.0f};
	/**
	 * Only stored, reported and serialized; getShader takes its angle from the caller instead.
	 */
	private int angle = 180;
	private int style = 0;
	private int shadowOffsetX = 0;
	private int shadowOffsetY = 0;
	/**
	 * Box, angle, type and style of the last built shader, compared on every getShader call.
	 */
	private final CacheKey cacheKey = new CacheKey();
	/**
	 * Null means the next getShader must rebuild; setters that change colors, tag, type or stops
	 * set it back to null.
	 */
	private Shader shader = null;
	/**
	 * Maps each of 256 positions along the gradient to an index into colorTable; both arrays are
	 * allocated on first use in buildLookup and reused afterwards.
	 */
	private int[] curve;
	private int[] colorTable;
	/**
	 * Shared by every instance and overwritten by each ring shader build.
	 */
	private static Matrix scratchMatrix;
	static final int GRADIENT_TYPE_SOLID = 0;
	static final int GRADIENT_TYPE_MULTI = 1;
	
	public ShapeGradient()
	{
		super();
	}
	
	public ShapeGradient(int startColor, int endColor)
	{
		super();
		this.type = GRADIENT_TYPE_SOLID;
		this.startColor = startColor;
		this.endColor = endColor;
	}
	
	private void buildLookup()
	{
		if (curve == null)
		{
			curve = new int[256];
			colorTable = new int[256];
		}
		
		String t = this.tag;
		// A tag such as "" or "D" has no number part, so it falls back to "A0", the plain two-stop
		// case.
		if (t.length() < 2)
			t = "A0";
		
		String ssIndex = t.substring(0, 1);
		int curveIndex = 0;
		float gpOffset = 0.5f;
		try
		{
			// A non-numeric rest, such as in "Dx", counts as index 0.
			curveIndex = Integer.parseInt(t.substring(1));
		}
		catch (Throwable ex)
		{
			curveIndex = 0;
		}
		
		boolean isGpOffsetOverride = false;
		int mode = 0;
		// The letter picks the starting curve and, for index 4, where the hard edge sits: B ramps
		// over the first half (edge 0.25), C over the second half (edge 0.75), D rises then falls,
		// E falls then rises, and any other letter keeps the identity curve (edge 0.5).
		if (ssIndex.equals("B"))
		{
			fillRampCurve(0, 127);
			mode = 1;
			gpOffset = 0.25f;
		}
		else if (ssIndex.equals("C"))
		{
			fillRampCurve(127, 255);
			mode = 2;
			gpOffset = 0.75f;
		}
		else if (ssIndex.equals("D"))
		{
			fillTriangleCurve();
			mode = 3;
			gpOffset = 0.5f;
		}
		else if (ssIndex.equals("E"))
		{
			fillInverseTriangleCurve();
			mode = 4;
			gpOffset = 0.5f;
		}
		else
		{
			fillIdentityCurve();
			mode = 0;
			gpOffset = 0.5f;
		}
		
		// Index 1 to 3 picks the curve type handed to ColorEditor.applyCurve; index 4 skips the
		// curve in favour of hard-edged stops; any other index keeps curve type 0, which still
		// runs through applyCurve unless the identity letter applies, where two plain stops
		// suffice.
		int curveType = 0;
		if (curveIndex == 1)
			curveType = 3;
		else if (curveIndex == 2)
			curveType = 7;
		else if (curveIndex == 3)
			curveType = 11;
		else if (curveIndex == 4)
			isGpOffsetOverride = true;
		else if (mode == 0)
		{
			// plain two-stop gradient, no lookup table needed
			if (lutColors.length != 2)
			{
				lutColors = new int[2];
				lutPositions = new float[2];
			}
			lutColors[0] = startColor;
			lutColors[1] = endColor;
			lutPositions[0] = 0.0f;
			lutPositions[1] = 1.0f;
			return;
		}
		
		if (!isGpOffsetOverride)
		{
			// Each curve value is scaled to 0..1, reshaped and scaled back; the results index
			// colorTable, so they have to land in 0..255.
			for (int i = 0; i < 256; ++i)
			{
				float x = curve[i] / 255.0f;
				curve[i] = Math.round(ColorEditor.applyCurve(curveType, x) * 255.0f);
			}
			buildColorTable();
		}
		else if (mode == 3)
		{
			// D with index 4 gives start, end, start bands with 0.02-wide hard edges around 0.25
			// and 0.75; E below mirrors it with end, start, end.
			if (lutColors.length != 6)
			{
				lutColors = new int[6];
				lutPositions = new float[6];
			}
			lutColors[0] = lutColors[1] = startColor;
			lutColors[2] = lutColors[3] = endColor;
			lutColors[4] = lutColors[5] = startColor;
			lutPositions[0] = 0.0f;
			lutPositions[1] = 0.24f;
			lutPositions[2] = 0.26f;
			lutPositions[3] = 0.74f;
			lutPositions[4] = 0.76f;
			lutPositions[5] = 1.0f;
		}
		else if (mode == 4)
		{
			if (lutColors.length != 6)
			{
				lutColors = new int[6];
				lutPositions = new float[6];
			}
			lutColors[0] = lutColors[1] = endColor;
			lutColors[2] = lutColors[3] = startColor;
			lutColors[4] = lutColors[5] = endColor;
			lutPositions[0] = 0.0f;
			lutPositions[1] = 0.24f;
			lutPositions[2] = 0.26f;
			lutPositions[3] = 0.74f;
			lutPositions[4] = 0.76f;
			lutPositions[5] = 1.0f;
		}
		else
		{
			// One hard edge at gpOffset; "C4" gives start, start, end, end at 0, 0.74, 0.76, 1, so
			// about three quarters of the gradient is startColor.
			if (lutColors.length != 4)
			{
				lutColors = new int[4];
				lutPositions = new float[4];
			}
			lutColors[0] = lutColors[1] = startColor;
			lutColors[2] = lutColors[3] = endColor;
			lutPositions[0] = 0.0f;
			lutPositions[1] = gpOffset - 0.01f;
			lutPositions[2] = gpOffset + 0.01f;
			lutPositions[3] = 1.0f;
		}
	}
	
	/**
	 * Fills colorTable with 256 colors stepping evenly from startColor to endColor per ARGB
	 * channel, then maps 256 evenly spaced stops through curve onto them.
	 */
	private void buildColorTable()
	{
		// channels interpolated in 16.16 fixed point
		int c0a = (startColor >> 24 & 0xFF) << 16;
		int c0r = (startColor >> 16 & 0xFF) << 16;
		int c0g = (startColor >> 8 & 0xFF) << 16;
		int c0b = (startColor & 0xFF) << 16;
		int c1a = (endColor >> 24 & 0xFF) << 16;
		int c1r = (endColor >> 16 & 0xFF) << 16;
		int c1g = (endColor >> 8 & 0xFF) << 16;
		int c1b = (endColor & 0xFF) << 16;
		// The step per entry is the channel difference over 256; alpha rising from 0 to 255 gives
		// (255 << 16) / 256 = 65280 per step.
		int dA = Math.round((c1a - c0a) * 0.00390625f);
		int dR = Math.round((c1r - c0r) * 0.00390625f);
		int dG = Math.round((c1g - c0g) * 0.00390625f);
		int dB = Math.round((c1b - c0b) * 0.00390625f);
		// Both ends are set exactly so the rounded steps in the loop cannot shift them.
		this.colorTable[0] = this.startColor;
		this.colorTable[255] = this.endColor;
		
		// Adding one half in 16.16 makes the later >> 16 round to nearest; with the step above,
		// entry 1 gets (32768 + 65280) >> 16 = 1.
		int vA = c0a + 32768;
		int vR = c0r + 32768;
		int vG = c0g + 32768;
		int vB = c0b + 32768;
		
		for (int i = 1; i < 255; ++i)
		{
			vA += dA;
			vR += dR;
			vG += dG;
			vB += dB;
			int aa = Math.min(Math.max(vA >> 16, 0), 255);
			int ar = Math.min(Math.max(vR >> 16, 0), 255);
			int ag = Math.min(Math.max(vG >> 16, 0), 255);
			int ab = Math.min(Math.max(vB >> 16, 0), 255);
			this.colorTable[i] = (aa << 24 | ar << 16 | ag << 8 | ab);
		}
		
		if (this.lutColors.length != 256)
		{
			this.lutColors = new int[256];
			this.lutPositions = new float[256];
		}
		
		// Stop i sits at i/255 with colorTable[curve[i]]; the identity curve reproduces the
		// straight blend, while D's curve gives endColor at stop 127 and startColor at both ends.
		for (int i = 0; i < 256; ++i)
		{
			this.lutPositions[i] = i / 255.0f;
			this.lutColors[i] = this.colorTable[this.curve[i]];
		}
	}
	
	/**
	 * Restores default type, colors, tag, stops, angle and style and clears the shader; shadow
	 * offsets and the lookup arrays are left as they are.
	 */
	private void reset()
	{
		this.type = GRADIENT_TYPE_SOLID;
		this.startColor = Color.WHITE;
		this.endColor = Color.WHITE;
		this.tag = "";
		if (this.colors.length != 2)
		{
			this.colors = new int[2];
			this.positions = new float[2];
		}
		this.colors[0] = Color.WHITE;
		this.colors[1] = Color.BLACK;
		this.positions[0] = 0.0f;
		this.positions[1] = 1.0f;
		this.angle = 180;
		this.style = GRADIENT_STYLE_LINEAR;
		this.shader = null;
	}
	
	private static Shader createShader(float x, float y, float width, float height, int angle, int[] colors, float[] positions, int style)
	{
		float halfWidth;
		// Widths or heights under 0.02 give a half extent of 0.01, so the ratios below never
		// divide by zero; radius is the half diagonal, so a 6 by 8 box gives halves 3 and 4 and
		// radius 5.
		float radius = (halfWidth = ((width < 0.02f) ? 0.01f : (width / 2.0f))) * halfWidth;
		float halfWidth2;
		radius += (halfWidth2 = ((height < 0.02f) ? 0.01f : (height / 2.0f))) * halfWidth2;
		radius = (float) Math.sqrt(radius);
		// quadrantX / quadrantY flip the x / y offset of the gradient end points
		int quadrantX = 1;
		int quadrantY = 0;
		// Integer division truncates toward zero, so -30 becomes 330 and -400 becomes -400 + 720 =
		// 320; -360 first reaches 360, which the next check maps to 0.
		if (angle < 0)
			angle += (Math.abs(angle / 360) + 1) * 360;
		if (angle >= 360)
			angle %= 360;
		Shader shader;
		if (style == ShapeGradient.GRADIENT_STYLE_RING)
		{
			float radialFactor = 0.0f;
			// Ring angles are shifted by 180, so the default 180 becomes 0 and keeps the full
			// radius; angle 0 becomes 180 and shrinks the radius by 180/720, to three quarters.
			if (angle < 180)
				angle += 360;
			angle -= 180;
			if (scratchMatrix == null)
				scratchMatrix = new Matrix();
			float radialRadius;
			// The circle uses the larger half extent and is scaled down along the other axis about
			// the box centre, so halves 50 and 25 give radius 50 and a vertical scale of 0.5, an
			// ellipse that fits the box.
			if (halfWidth > halfWidth2)
			{
				radialRadius = halfWidth;
				radialFactor = radialRadius * angle / 720.0f;
				scratchMatrix.setScale(1.0f, halfWidth2 / halfWidth, x + halfWidth, y + halfWidth2);
			}
			else
			{
				radialRadius = halfWidth2;
				radialFactor = radialRadius * angle / 720.0f;
				scratchMatrix.setScale(halfWidth / halfWidth2, 1.0f, x + halfWidth, y + halfWidth2);
			}
			Matrix lookupMatrix = ShapeGradient.scratchMatrix;
			shader = new RadialGradient(x + halfWidth, y + halfWidth2, radialRadius - radialFactor,
					colors, positions, Shader.TileMode.CLAMP);
			if (lookupMatrix != null)
				shader.setLocalMatrix(lookupMatrix);
		}
		else
		{
			// cornerAngle is the angle between the vertical axis and the centre-to-corner
			// diagonal; startAngle folds the angle into 0..90 degrees, and the quadrant flags
			// restore the signs.
			float cornerAngle = (float) Math.atan(halfWidth / halfWidth2);
			float startAngle;
			if (angle <= 90)
			{
				startAngle = (float) (angle * 3.141592653589793 / 180.0);
			}
			else if (angle <= 180)
			{
				startAngle = (float) ((180 - angle) * 3.141592653589793 / 180.0);
				quadrantY = 1;
			}
			else if (angle <= 270)
			{
				startAngle = (float) ((angle - 180) * 3.141592653589793 / 180.0);
				quadrantY = 1;
				quadrantX = 0;
			}
			else
			{
				startAngle = (float) ((360 - angle) * 3.141592653589793 / 180.0);
				quadrantX = 0;
			}
			// angleOffset equals cos(startAngle) and angleOffsetY equals sin(startAngle).
			float angleRads = 1.5707964f - startAngle;
			float angleOffset = (float) Math.sin(angleRads);
			float angleOffsetY = (float) Math.cos(angleRads);
			float dx;
			float dy;
			// The branches split directions nearer the vertical from those nearer the horizontal
			// than the diagonal. Angle 0 gives dx 0 and dy halfHeight, running bottom centre to
			// top centre. Angle 90 gives dx -halfWidth and dy 0, left to right, and the default
			// 180 runs top to bottom.
			if (startAngle <= cornerAngle)
			{
				dx = halfWidth - angleOffset * (float) (radius * Math.sin(cornerAngle - startAngle));
				if (quadrantX != 0)
					dx = -dx;
				dy = halfWidth2 + angleOffsetY * (float) (radius * Math.sin(cornerAngle - startAngle));
				if (quadrantY != 0)
					dy = -dy;
			}
			else
			{
				dx = angleOffset * (float) (radius * Math.sin(startAngle - cornerAngle)) + halfWidth;
				if (quadrantX != 0)
					dx = -dx;
				dy = halfWidth2 - angleOffsetY * (float) (radius * Math.sin(startAngle - cornerAngle));
				if (quadrantY != 0)
					dy = -dy;
			}
			float centerX = halfWidth + x;
			float centerY = y + halfWidth2;
			// The end points mirror each other through the box centre, and CLAMP extends the end
			// colors past them.
			shader = new LinearGradient(centerX + dx, centerY + dy, centerX - dx, centerY - dy,
					colors, positions, Shader.TileMode.CLAMP);
		}
		return shader;
	}
	
	/**
	 * Rises by 2 to 252 at index 126, jumps to 255 at 127, then falls by 2, reaching 1 at 254 and
	 * 0 at 255 through the clamp.
	 */
	private void fillTriangleCurve()
	{
		for (int i = 0; i < curve.length; ++i)
		{
			if (i < 127)
			{
				curve[i] = i * 2;
			}
			else
			{
				curve[i] = 255 - Math.min((i - 127) * 2, 255);
			}
		}
	}
	
	/**
	 * Mirror of the triangle: 255 falls to 3 at index 126, 0 at 127, then rises by 2 to 254 at
	 * index 254 and 255 at 255 through the clamp.
	 */
	private void fillInverseTriangleCurve()
	{
		for (int i = 0; i < curve.length; ++i)
		{
			if (i < 127)
			{
				curve[i] = 255 - (i * 2);
			}
			else
			{
				curve[i] = Math.min((i - 127) * 2, 255);
			}
		}
	}
	
	private void fillIdentityCurve()
	{
		for (int i = 0; i < curve.length; ++i)
		{
			curve[i] = i;
		}
	}
	
	/**
	 * Gives 0 below low, 255 above high, and an integer linear climb between them; low must be
	 * below high. For (0, 127), index 64 gives 64*255/127 = 128.
	 */
	private void fillRampCurve(int low, int high)
	{
		for (int i = 0; i < curve.length; ++i)
		{
			if (i < low)
			{
				curve[i] = 0;
			}
			else if (i > high)
			{
				curve[i] = 255;
			}
			else
			{
				curve[i] = (i - low) * 255 / (high - low);
			}
		}
	}
	
	public void setColors(int startColor, int endColor)
	{
		this.startColor = startColor;
		this.endColor = endColor;
		this.shader = null;
	}
	
	public void setShadowOffset(int shadowOffsetX, int shadowOffsetY)
	{
		this.shadowOffsetX = shadowOffsetX;
		this.shadowOffsetY = shadowOffsetY;
	}
	
	/**
	 * buildLookup treats the empty tag like "A0".
	 */
	public void setTag(String tag)
	{
		if (tag == null)
			tag = "";
		this.tag = tag;
		this.shader = null;
	}
	
	public void setStartColor(int startColor)
	{
		this.startColor = startColor;
		this.shader = null;
	}
	
	/**
	 * The values are copied into this object's own arrays. Mismatched lengths or fewer than two
	 * stops reset the whole gradient to defaults, not just the stops.
	 */
	public void setColorStops(int[] colors, float[] positions)
	{
		if (colors.length == positions.length && colors.length >= 2)
		{
			if (colors.length != this.colors.length)
			{
				this.colors = new int[colors.length];
				this.positions = new float[colors.length];
			}
			System.arraycopy(colors, 0, this.colors, 0, colors.length);
			System.arraycopy(positions, 0, this.positions, 0, positions.length);
			this.shader = null;
		}
		else
		{
			reset();
		}
	}
	
	/**
	 * Leaves the cached shader in place; getShader still rebuilds because style is part of its
	 * cache key.
	 */
	public void setStyle(int style)
	{
		this.style = style;
	}
	
	public void setType(int type)
	{
		this.type = type;
		this.shader = null;
	}
	
	/**
	 * Copies everything except shadow offsets and the cache into this object's own arrays, so the
	 * two never share them; positions is resized together with colors, which relies on equal
	 * lengths.
	 */
	public void copyFrom(ShapeGradient other)
	{
		this.type = other.type;
		this.startColor = other.startColor;
		this.endColor = other.endColor;
		this.tag = other.tag;
		if (this.colors.length != other.colors.length)
		{
			this.colors = new int[other.colors.length];
			this.positions = new float[other.positions.length];
		}
		System.arraycopy(other.colors, 0, this.colors, 0, other.colors.length);
		System.arraycopy(other.positions, 0, this.positions, 0, other.positions.length);
		this.angle = other.angle;
		this.style = other.style;
		this.shader = null;
	}
	
	public int getAngle()
	{
		return this.angle;
	}
	
	public int getEndColor()
	{
		return this.endColor;
	}
	
	public String getTag()
	{
		return this.tag;
	}
	
	public int getStartColor()
	{
		return this.startColor;
	}
	
	public int getStyle()
	{
		return this.style;
	}
	
	/**
	 * getColors and getPositions return the live arrays; edits through them change the gradient
	 * without clearing the cached shader.
	 */
	public int[] getColors()
	{
		return this.colors;
	}
	
	public float[] getPositions()
	{
		return this.positions;
	}
	
	/**
	 * Rebuilds unless a shader is cached and type, style, box and the passed angle match the last
	 * build; two-color gradients rebuild their lookup stops first.
	 */
	public Shader getShader(float x, float y, float width, float height, int angle)
	{
		if (this.shader == null || this.cacheKey.cachedType != this.type || this.cacheKey.cachedX != x
				|| this.cacheKey.cachedY != y || this.cacheKey.cachedWidth != width || this.cacheKey.cachedHeight != height
				|| this.cacheKey.cachedAngle != angle || this.cacheKey.cachedStyle != this.style)
		{
			if (this.type == ShapeGradient.GRADIENT_TYPE_MULTI)
			{
				this.shader = createShader(x, y, width, height, angle, this.colors, this.positions, this.style);
			}
			else
			{
				buildLookup();
				this.shader = createShader(x, y, width, height, angle, lutColors, lutPositions, this.style);
			}
			// Recording the key after the build lets the next call with the same arguments reuse
			// the shader.
			this.cacheKey.cachedType = this.type;
			this.cacheKey.cachedX = x;
			this.cacheKey.cachedY = y;
			this.cacheKey.cachedWidth = width;
			this.cacheKey.cachedHeight = height;
			this.cacheKey.cachedAngle = angle;
			this.cacheKey.cachedStyle = this.style;
		}
		return this.shader;
	}
	
	/**
	 * For multi gradients this is the first stop, otherwise startColor.
	 */
	public int getSolidColor()
	{
		if (this.type == ShapeGradient.GRADIENT_TYPE_MULTI)
		{
			return this.colors[0];
		}
		return this.startColor;
	}
	
	public int getType()
	{
		return this.type;
	}
	
	/**
	 * Only alpha is checked, so 0x00FF0000 counts as transparent.
	 */
	public boolean isTransparent()
	{
		if (this.type == ShapeGradient.GRADIENT_TYPE_MULTI)
		{
			for (int i = 0; i < this.colors.length; ++i)
			{
				if ((this.colors[i] >> 24 & 0xFF) != 0)
				{
					return false;
				}
			}
			return true;
		}
		return (this.startColor >> 24 & 0xFF) == 0 && (this.endColor >> 24 & 0xFF) == 0;
	}
	
	/**
	 * Compares full ARGB values and ignores the tag, so equal end colors count as solid whatever
	 * the curve.
	 */
	public boolean isSolid()
	{
		if (this.type == ShapeGradient.GRADIENT_TYPE_MULTI)
		{
			int c = this.colors[0];
			for (int n = this.colors.length, i = 1; i < n; ++i)
			{
				if (this.colors[i] != c)
					return false;
			}
			return true;
		}
		return this.startColor == this.endColor;
	}
	
	/**
	 * Resets, then reads '&'-separated pairs: type (gm means multi), gd (start,end[,tag] as signed
	 * decimal ARGB), gm (color:position list), angle, and gs (r means ring). Entries with nothing
	 * before '=' and unknown keys are skipped, and str must be non-null.
	 * "type=gm&gm=-1:0.0,-16777216:1.0&gs=r" gives a white-to-black ring.
	 */
	public void parseSpec(String str)
	{
		reset();
		String[] lines = str.split("&");
		for (String ls : lines)
		{
			ls = ls.trim();
			if (ls.length() > 0)
			{
				int idx = ls.indexOf("=");
				if (idx > 0)
				{
					String prefix = ls.substring(0, idx).trim();
					String suffix = ls.substring(idx + 1).trim();
					if ("type".equals(prefix))
					{
						if (suffix.equals("gm"))
							this.type = ShapeGradient.GRADIENT_TYPE_MULTI;
						else
							this.type = ShapeGradient.GRADIENT_TYPE_SOLID;
					}
					else if ("gd".equals(prefix))
					{
						String[] cc = suffix.split(",");
						// With fewer than two values both colors stay as they were; a bad number
						// keeps the old value for that color alone.
						if (cc.length >= 2)
						{
							try
							{
								this.startColor = Integer.parseInt(cc[0]);
							}
							catch (Throwable t)
							{
							}
							try
							{
								this.endColor = Integer.parseInt(cc[1]);
							}
							catch (Throwable t)
							{
							}
							if (cc.length >= 3)
							{
								String tagStr = cc[2];
								if (tagStr != null)
									this.tag = tagStr;
							}
						}
					}
					else if ("gm".equals(prefix))
					{
						String[] cc = suffix.split(",");
						int cn = cc.length;
						// A one-entry list is ignored. A bad color falls back to white for the
						// first stop and black after it, and a missing or bad position falls back
						// to 0.
						if (cn >= 2)
						{
							if (this.colors.length != cn)
							{
								this.colors = new int[cn];
								this.positions = new float[cn];
							}
							for (int i = 0; i < cn; ++i)
							{
								String[] c = cc[i].split(":");
								try
								{
									this.colors[i] = Integer.parseInt(c[0]);
								}
								catch (Throwable t)
								{
									this.colors[i] = i == 0 ? Color.WHITE : Color.BLACK;
								}
								try
								{
									this.positions[i] = Float.parseFloat(c[1]);
								}
								catch (Throwable t)
								{
									this.positions[i] = 0.0f;
								}
							}
						}
					}
					else if ("angle".equals(prefix))
					{
						try
						{
							this.angle = Integer.parseInt(suffix);
						}
						catch (Throwable t)
						{
						}
					}
					else if ("gs".equals(prefix))
					{
						// Any value other than r, including an empty one, means linear.
						if ("r".equals(suffix))
							this.style = ShapeGradient.GRADIENT_STYLE_RING;
						else
							this.style = ShapeGradient.GRADIENT_STYLE_LINEAR;
					}
				}
			}
		}
	}
	
	/**
	 * A null or empty spec gives a reset two-color gradient from defaultStart to defaultEnd.
	 */
	public void initFromSpec(String gradientSpec, int defaultStart, int defaultEnd)
	{
		if (gradientSpec != null && !gradientSpec.isEmpty())
		{
			this.parseSpec(gradientSpec);
		}
		else
		{
			reset();
			this.startColor = defaultStart;
			this.endColor = defaultEnd;
		}
	}
	
	/**
	 * Without a spec, a missing or bad start falls back to defaultColor, and a missing or bad end
	 * copies the resolved start; ("", "x", null, -1) yields white to white.
	 */
	public void initFromStrings(String gradientSpec, String startColorStr, String endColorStr, int defaultColor)
	{
		if (gradientSpec != null && !gradientSpec.isEmpty())
		{
			this.parseSpec(gradientSpec);
		}
		else
		{
			reset();
			if (startColorStr != null && !startColorStr.isEmpty())
			{
				try
				{
					this.startColor = Integer.parseInt(startColorStr);
				}
				catch (Throwable ex)
				{
					this.startColor = defaultColor;
				}
			}
			else
			{
				this.startColor = defaultColor;
			}
			if (endColorStr != null && !endColorStr.isEmpty())
			{
				try
				{
					this.endColor = Integer.parseInt(endColorStr);
				}
				catch (Throwable ex)
				{
					this.endColor = this.startColor;
				}
			}
			else
			{
				this.endColor = this.startColor;
			}
		}
	}
	
	/**
	 * Like initFromStrings, except each color falls back to its own default.
	 */
	public void initFromStringsWithDefaults(String gradientSpec, String startColorStr, String endColorStr,
			int defaultStart, int defaultEnd)
	{
		if (gradientSpec != null && !gradientSpec.isEmpty())
		{
			this.parseSpec(gradientSpec);
		}
		else
		{
			reset();
			if (startColorStr != null && !startColorStr.isEmpty())
			{
				try
				{
					this.startColor = Integer.parseInt(startColorStr);
				}
				catch (Throwable ex)
				{
					this.startColor = defaultStart;
				}
			}
			else
			{
				this.startColor = defaultStart;
			}
			if (endColorStr != null && !endColorStr.isEmpty())
			{
				try
				{
					this.endColor = Integer.parseInt(endColorStr);
				}
				catch (Throwable ex)
				{
					this.endColor = defaultEnd;
				}
			}
			else
			{
				this.endColor = defaultEnd;
			}
		}
	}
	
	/**
	 * Writes every key parseSpec reads; the default state gives
	 * "type=gd&gd=-1,-1,&gm=-1:0.0,-16777216:1.0&angle=180&gs=l". The empty tag's trailing comma
	 * is dropped by split, so it parses back as "". Shadow offsets are not written.
	 */
	public String toSpecString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("type=");
		sb.append(this.type == ShapeGradient.GRADIENT_TYPE_MULTI ? "gm" : "gd");
		sb.append("&gd=").append(this.startColor).append(",").append(this.endColor).append(",")
				.append(this.tag);
		sb.append("&gm=");
		for (int i = 0, n = this.colors.length; i < n; ++i)
		{
			if (i > 0)
				sb.append(",");
			sb.append(this.colors[i]).append(":").append(this.positions[i]);
		}
		sb.append("&angle=").append(this.angle);
		sb.append("&gs=");
		if (this.style == ShapeGradient.GRADIENT_STYLE_RING)
			sb.append("r");
		else
			sb.append("l");
		return sb.toString();
	}
	
	static final int GRADIENT_STYLE_LINEAR = 0;
	static final int GRADIENT_STYLE_RING = 1;
	
	/**
	 * All fields are zero until the first build, which always happens because shader starts null.
	 */
	private static class CacheKey
	{
		int cachedType;
		float cachedX;
		float cachedY;
		float cachedWidth;
		float cachedHeight;
		float cachedAngle;
		int cachedStyle;
	}
	
	/**
	 * Does not clear the shader; getShader uses its angle argument, not this field.
	 */
	public void setAngle(int angle)
	{
		this.angle = angle;
	}
	
	public void setEndColor(int endColor)
	{
		this.endColor = endColor;
		this.shader = null;
	}
}
