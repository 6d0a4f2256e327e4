/*
 * Draws a horizontal row of tiles taken from a RecentList of strings, with a gap between tiles set
 * as a percentage of one tile's size, an optional hue filter and an optional outer shadow.
 * updateContentSize keeps contentWidth and contentHeight as the row's size in tile units. The
 * bounds, reset and aspect-ratio hooks use that ratio to shape the box while the ratio is locked.
 * drawContent works out the tile size from the current box and passes the list to
 * MultiLayerRenderer, drawing the shadow pass before the tiles. The lock flag, hue, spacing and
 * list are saved, compared and copied through ParamStore keys of the same names.
 */
package app.shape;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.RectF;

public class GraphicEmojiObject extends BaseShape {

	/**
	 * readState clamps a stored hue into this range; setHue does not.
	 */
	public static int MIN_HUE = -180, MAX_HUE = 180;

	public static int DEFAULT_HUE;

	private boolean keepAspectRatio = false;
	/**
	 * spacing is a percentage of one tile, so 100 makes each gap as wide as a tile.
	 */
	private int hue = DEFAULT_HUE, spacing = 0;

	private final RecentList stringList = new RecentList();

	/**
	 * Row size in tile units, not pixels; only the ratio contentWidth / contentHeight is used to
	 * size the box.
	 */
	private float contentWidth = 1, contentHeight = 1;
	private final ColorAdjustment hueFilter = new ColorAdjustment();

	private final BlurMaskCache shadow = new BlurMaskCache("LGraphicEmojiObject.Shadow");

	public GraphicEmojiObject(Context context) { super(context); }

	/**
	 * Example: 3 strings with spacing 50 give 3 + 50*2/100 = 4 tiles wide by 1 high. An empty list
	 * gives width 0, which makes the aspect code below skip constraining.
	 */
	private void updateContentSize() {
		int strings = stringList.size();

		if(strings > 0) {
			contentWidth = strings + spacing * (strings - 1) / 100f;
			contentHeight = 1;
		}
		else {
			contentWidth = 0;
			contentHeight = 1;
		}
	}

	@Override
	public void scale(float scale) {
		super.scale(scale);
		// Re-applies the locked aspect ratio after scaling, through onReset.
		onReset();
	}

	@Override
	public boolean isResizable() {
		return(getAlpha() < 255);
	}

	@Override
	public void resetLockRatio(boolean lockRatio) {
		super.resetLockRatio(lockRatio);

		if(lockRatio != keepAspectRatio) {
			keepAspectRatio = lockRatio;
			updateContentSize();
		}
	}

	@Override
	protected void drawContent(Canvas c, boolean export, boolean overlay, int shapeAlpha, float outlineWidth) {
		super.drawContent(c, export, overlay, shapeAlpha, outlineWidth);

		float width = getWidth(), height = getBoundsHeight();
		int strings = stringList.size();

		if(strings > 0) {
			boolean flipX = isFlippedX(), flipY = isFlippedY();

			if(flipX || flipY) c.scale(flipX? -1 : 1, flipY? -1 : 1, width / 2, height / 2);

			float top, top2, scale;

			// While an update is pending, the tile size follows the box height and the row is
			// centred horizontally. For example, height 100, 3 strings and spacing 50 give a row
			// 400 wide, so in a 500-wide box it starts at 50, with 50 px gaps.
			if(isPendingUpdate()) {
				int pad2 = spacing;
				float scale2 = strings * height + pad2 * height * (strings - 1) / 100;
				top = (width - scale2) / 2;
				top2 = height * pad2 / 100;

				scale = height;
			}
			else {
				// Otherwise the tile size is fitted so the row fills the width exactly. Width 400
				// with the same 3 strings and spacing 50 gives 400/4 = 100 px tiles and 50 px
				// gaps, starting at x = 0.
				scale = width / (strings + (strings - 1) * spacing / 100f);
				top = 0;
				top2 = spacing * scale / 100;
			}

			int alpha = getScaledAlpha(shapeAlpha, outlineWidth);
			boolean outline = isRotated();
			BlendModeSetting blendMode = getBlendModeFor(shapeAlpha);
			MultiLayerRenderer renderer = MultiLayerRenderer.getInstance();

			if(!overlay && hasOuterShadow()) {
				// The shadow offset is 20% of one tile's diagonal, scaled by the shadow distance
				// percentage, along the shadow angle.
				float dist = (float)Math.sqrt(scale * scale + height * height) * 0.2f * getShadowDistance() / 100;
				double theta = getShadowRadians();

				float shadowX = (float)(dist * Math.cos(theta)), shadowY = (float)(dist * Math.sin(theta));

				// The offset is counter-rotated by the shape's rotation in degrees; each mirrored
				// or flipped axis then reverses that component.
				if(getRotation() != 0) {
					theta = (float)(-getRotation() * Math.PI / 180);

					float sinTheta = (float)Math.sin(theta);
					float cosTheta = (float)Math.cos(theta);
					float inX = shadowX, inY = shadowY;

					shadowX = inX * cosTheta - inY * sinTheta;
					shadowY = inX * sinTheta + inY * cosTheta;
				}

				if(isMirroredX()) shadowX = -shadowX;
				if(isMirroredY()) shadowY = -shadowY;

				if(isFlippedX()) shadowX = -shadowX;
				if(isFlippedY()) shadowY = -shadowY;

				// Drawn before drawTiles so the tiles paint over their own shadow.
				renderer.drawLayers(c, stringList, top + shadowX, shadowY, scale, height, top2, blendMode,
						outline, getShadowBlur(), getShadowedColor(alpha), shadow);
			}
			ColorMatrixColorFilter cf = null;
			if(hue != 0) cf = hueFilter.getColorFilter(); // Don't do hue adjustments on neutral

			renderer.drawTiles(c, stringList, top, 0, scale, height, top2, alpha, cf, blendMode, outline, export);
		}
	}

	@Override
	protected boolean isStateChanged(ParamStore pm) {
		// This returns true when any stored value differs from the current
		// state; the list is compared as its settings string, with an empty string when it is
		// absent.
		return(super.isStateChanged(pm) || keepAspectRatio != pm.getBoolean("keepAspectRatio", keepAspectRatio)
				|| hue != pm.getInt("hue", hue) || spacing != pm.getInt("spacing", spacing)
				|| !stringList.toSettingsString().equals(pm.getString("stringList", ""))
		);
	}

	@Override
	public void onBoundsChanged(int left, int top, int right, int bottom) {
		super.onBoundsChanged(left, top, right, bottom);

		updateContentSize();

		// Fits the content ratio into 80% of the new bounds and centres it. Bounds 500x200 with a
		// 4x1 row give ratio min(100, 160) = 100, so the box is 400x100 at (50, 50) from the
		// bounds' left/top. For non-empty bounds and an empty list, the width term is infinite and
		// the box gets zero width.
		float ratio = Math.min((right - left) * 0.8f / contentWidth, (bottom - top) * 0.8f / contentHeight);
		float width = ratio * contentWidth, height = ratio * contentHeight, x = (left + right - width) / 2, y = (top + bottom - height) / 2;

		setBoundsRounded(x, y, x + width, y + height);
	}

	@Override
	protected void readState(ParamStore pm) {
		super.readState(pm);

		keepAspectRatio = pm.getBoolean("keepAspectRatio", keepAspectRatio);
		// The filter is reset before the hue is set, so no earlier adjustment carries over.
		hue = Math.min(Math.max(pm.getInt("hue", hue), MIN_HUE), MAX_HUE);
		hueFilter.reset2();
		hueFilter.setValue(6, hue);
		spacing = pm.getInt("spacing", spacing);

		stringList.parse(pm.getString("stringList", ""));
	}

	@Override
	protected void writeState(ParamStore pm) {
		super.writeState(pm);

		pm.putBoolean("keepAspectRatio", keepAspectRatio);
		pm.putInt("hue", hue);
		pm.putInt("spacing", spacing);
		pm.putString("stringList", stringList.toSettingsString());
	}

	@Override
	public boolean isKeepAspectRatio() { return keepAspectRatio; }

	@Override
	public float getAspectScale(float scale, boolean horizontal) {
		// With the ratio locked, converts a scale on one axis to the other using the content
		// ratio. A 4x1 row turns a horizontal 200 into 50 and a vertical 50 into 200. Zero-size
		// content returns the scale unchanged.
		if(!keepAspectRatio) return super.getAspectScale(scale, horizontal);
		else {
			float width = contentWidth, height = contentHeight;

			if(width <= 0 || height <= 0) return scale;
			else return(horizontal? scale * height / width : scale * width / height);
		}
	}

	@Override
	public BaseShape createInstance(Context context) {
		GraphicEmojiObject shape = new GraphicEmojiObject(context);

		shape.copyFrom(this);

		return shape;
	}

	@Override
	public void onReset() {
		super.onReset();

		// Resizes the box to the content ratio at the current height. It keeps the current width
		// when that is within 1 px of the target, so a rounding difference causes no resize;
		// height 100 with a 4x1 row targets 400.
		if(keepAspectRatio) {
			updateContentSize();

			float width = getWidth(), height = getBoundsHeight(),
					scale = contentWidth * height / contentHeight, error = Math.abs(scale - width);
			resizeAround((error < 1)? width : scale, height);
		}
	}

	public void copyFrom(GraphicEmojiObject c) {
		super.copyFrom(c);

		hue = c.hue;
		// Rebuilds the hue filter from the copied hue rather than copying the filter.
		hueFilter.reset2();
		hueFilter.setValue(6, hue);
		spacing = c.spacing;

		keepAspectRatio = c.keepAspectRatio;

		stringList.copyFrom(c.stringList);
	}

	@Override
	protected void applyConstraints(RectF v, RectF tv, int mask, boolean preserveRect) {
		// When locked, an empty list (content width 0) leaves the rect unconstrained.
		if(!keepAspectRatio) super.applyConstraints(v, tv, mask, preserveRect);
		else {
			float width = contentWidth, height = contentHeight;

			if(width <= 0 || height <= 0) return;
			else applyAspectRatio(v, tv, mask, width, height);
		}
	}

	public RecentList getStringList() { return stringList; }
	public int getHue() { return hue; }
	public int getSpacing() { return spacing; }

	public void setStringList(RecentList list) {
		stringList.copyFrom(list);
		// Keeps the content ratio in step with the new number of strings.
		updateContentSize();
	}

	public void setHue(int hue) {
		this.hue = hue;
		hueFilter.setValue(6, hue);
	}

	public void setSpacing(int spacing) {
		this.spacing = spacing;
		updateContentSize();
	}
}
