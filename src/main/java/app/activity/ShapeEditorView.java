/*
 * Previews a single GraphicShape while its style is edited, keeping fill, stroke, shadow and alpha
 * settings in fields that mirror the shape. loadShape must run before the setters, replaceShape or
 * the shape-reading getters, because they dereference the shape it creates, either from saved
 * settings or from an existing shape. Each setter updates the field and the shape, then posts an
 * invalidate. onDraw fits the shape into the view whenever needsRedraw is set. saveShape and
 * writeShapeSetting persist settings in SettingsDatabase under prefix + ".AddShape." + name keys,
 * which loadShape reads back.
 */
package app.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import app.curve.ValueLabel;
import app.database.SettingsDatabase;
import app.shape.BlendModeSetting;
import app.shape.ExtraStore;
import app.shape.GraphicShape;
import app.shape.LineShape;
import app.shape.ShapeFactory;
import app.shape.ShapeGradient;
import app.stringkeys.ResourceUtils;
import lib.widget.ViewUtils;

class ShapeEditorView extends View {
	/**
	 * Passed to ShapeFactory.createShape each time a shape is built, in loadShape and
	 * setShapeType.
	 */
	private ExtraStore owner;

	private final Context context;
	private final ValueLabel overlay;
	/**
	 * onDraw divides the view size by this for layout and scales the canvas by it, so at zoom 2
	 * the shape is laid out in half-size units and drawn twice as large.
	 */
	private float zoom = 1;
	private boolean filled = true;
	private final ShapeGradient fillColor = new ShapeGradient();
	private final ShapeGradient strokeColor = new ShapeGradient();
	private int hardness = 100;
	private int strokeHardness = 100;
	private int strokeThickness = 0;

	private boolean roundStrokeCap = true;
	private String strokePattern = null;
	private int strokePatternInterval = 100;
	private int shadowDistance = 0;
	private int shadowAngle = 45;

	private int shadowBlur = 0;
	private int shadowColor = 0xc0000000;
	private int alpha = 255;

	/**
	 * Line thickness recorded by loadShape; setShapeType applies it to each shape created on a
	 * type change.
	 */
	private int undoIndex = 0;

	/**
	 * Snapshot of the loaded shape's blend mode, taken in loadShape and copied back onto the shape
	 * by replaceShape.
	 */
	private final BlendModeSetting history = new BlendModeSetting();

	/**
	 * Set when the shape's bounds must be recomputed; onDraw clears it once it has laid the shape
	 * out.
	 */
	private boolean needsRedraw = false;
	private GraphicShape shape = null;

	public ShapeEditorView(Context context) {
		super(context);
		this.context = context;
		this.overlay = new ValueLabel(context);
	}

	/**
	 * Saves one group of the shape's settings, chosen by settingId: 8 or 10 write the fill and
	 * stroke colors, 7 the alpha, 14 the stroke thickness, cap, pattern and interval, and 18 the
	 * four shadow values. Any other id writes nothing. With prefix "P" the alpha key is
	 * "P.AddShape.ShapeAlpha", the same key loadShape reads.
	 */
	public static void writeShapeSetting(String prefix, GraphicShape shape, int settingId) {
		String key = prefix + ".AddShape";
		if (settingId != 8 && settingId != 10) {
			if (settingId == 7) {
				SettingsDatabase.getInstance().putInt(key + ".ShapeAlpha", shape.getAlpha());
			} else if (settingId == 14) {
				SettingsDatabase.getInstance().putInt(key + ".ShapeStrokeThickness", shape.getStrokeThickness());
				SettingsDatabase.getInstance().putString(key + ".ShapeStrokeCap", shape.isStrokeCapRound() ? "Round" : "Square");
				SettingsDatabase.getInstance().putString(key + ".ShapeStrokePattern", shape.getStrokePattern());
				SettingsDatabase.getInstance().putInt(key + ".ShapeStrokePatternInterval", shape.getStrokePatternInterval());
			} else if (settingId == 18) {
				SettingsDatabase.getInstance().putInt(key + ".ShapeShadowDistance", shape.getShadowDistance());
				SettingsDatabase.getInstance().putInt(key + ".ShapeShadowAngle", shape.getShadowAngle());
				SettingsDatabase.getInstance().putInt(key + ".ShapeShadowBlur", shape.getShadowBlur());
				SettingsDatabase.getInstance().putInt(key + ".ShapeShadowColor", shape.getShadowColor());
			}
		} else {
			SettingsDatabase.getInstance().putString(key + ".ShapeFillColor", shape.getFillColor().toSpecString());
			SettingsDatabase.getInstance().putString(key + ".ShapeStrokeColor", shape.getStrokeColor().toSpecString());
		}
	}

	public final void setOwner(ExtraStore owner) {
		this.owner = owner;
	}

	public final void setZoom(float zoom) {
		this.zoom = zoom;
	}

	public void setShapeAlpha(int v) {
		this.alpha = v;
		this.shape.setAlpha(v);
		postInvalidate();
	}

	public void setFillColor(ShapeGradient gradient) {
		this.fillColor.copyFrom(gradient);
		this.shape.setFillColor(gradient);
		postInvalidate();
	}

	public void setFilled(boolean z) {
		this.filled = z;
		this.shape.setFillEnabled(z);
		postInvalidate();
	}

	/**
	 * The int is applied as the gradient angle; the updated local gradient is then pushed back
	 * onto the shape.
	 */
	public void setFillGradientAngle(int angle) {
		this.fillColor.setAngle(angle);
		this.shape.setFillColor(this.fillColor);
		postInvalidate();
	}

	public void setHardness(int hardness) {
		this.hardness = hardness;
		this.shape.setFillHardness(hardness);
		postInvalidate();
	}

	/**
	 * Line cap, pattern and interval live only on the shape with no mirror field, which is why
	 * replaceShape saves them from the current shape before copyFrom and restores them after.
	 */
	public void setLineCapRound(boolean enabled) {
		shape.setLineCapRound(enabled);
		postInvalidate();
	}

	public void setPatternName(String str) {
		shape.setLinePattern(str);
		postInvalidate();
	}

	public void setLinePatternInterval(int i) {
		shape.setLinePatternInterval(i);
		postInvalidate();
	}

	public void setShadowAngle(int i) {
		this.shadowAngle = i;
		this.shape.setShadowAngle(i);
		postInvalidate();
	}

	public void setShadowBlur(int blur) {
		this.shadowBlur = blur;
		this.shape.setShadowBlur(blur);
		postInvalidate();
	}

	public void setShadowColor(int color) {
		this.shadowColor = color;
		this.shape.setShadowColor(color);
		postInvalidate();
	}

	public void setShadowDistance(int dist) {
		this.shadowDistance = dist;
		this.shape.setShadowDistance(dist);
		postInvalidate();
	}

	public void setRoundStrokeCap(boolean z) {
		this.roundStrokeCap = z;
		this.shape.setStrokeCapRound(z);
		postInvalidate();
	}

	public void setStrokeColor(ShapeGradient gradient) {
		this.strokeColor.copyFrom(gradient);
		this.shape.setStrokeColor(gradient);
		postInvalidate();
	}

	/**
	 * Stroke counterpart of setFillGradientAngle: the int sets the stroke gradient angle.
	 */
	public void setStrokeGradientAngle(int angle) {
		this.strokeColor.setAngle(angle);
		this.shape.setStrokeColor(this.strokeColor);
		postInvalidate();
	}

	public void setStrokeHardness(int hardness) {
		this.strokeHardness = hardness;
		this.shape.setStrokeHardness(hardness);
		postInvalidate();
	}

	public void setStrokePattern(String str) {
		this.strokePattern = str;
		this.shape.setStrokePattern(str);
		postInvalidate();
	}

	public void setStrokePatternInterval(int i) {
		this.strokePatternInterval = i;
		this.shape.setStrokePatternInterval(i);
		postInvalidate();
	}

	public void setStrokeThickness(int i) {
		this.strokeThickness = i;
		this.shape.setStrokeThickness(i);
		postInvalidate();
	}

	/**
	 * Keeps the settings but swaps the preview to a shape of another type; asking for the current
	 * type returns early without creating a shape.
	 */
	public void setShapeType(String name) {
		GraphicShape shape;
		if (this.shape.getShapeType().equals(name)) {
			return;
		}
		shape = ShapeFactory.getInstance(context).createShape(this.context, name, this.owner, false);
		shape.copyFrom(this.shape);
		// copyFrom carries the settings over, then the thickness recorded at load time is applied
		// to the new shape.
		shape.setLineThickness(this.undoIndex);
		this.shape = shape;
		// Marking the shape pending and setting needsRedraw makes the next onDraw fit the new
		// shape into the view.
		this.shape.setPendingUpdate(true);
		this.needsRedraw = true;
		postInvalidate();
	}

	public BlendModeSetting getHistory() {
		return this.history;
	}

	public int getShapeAlpha() {
		return this.alpha;
	}

	public ShapeGradient getFillColor() {
		return this.fillColor;
	}

	public boolean isFilled() {
		return this.filled;
	}


	public int getHardness() {
		return hardness;
	}

	/**
	 * These three read the shape rather than a field, since the line settings are not mirrored.
	 */
	public boolean isLineCapRound() {
		return this.shape.isLineCapRound();
	}

	public String getPatternName() {
		return this.shape.getLinePattern();
	}

	public int getLinePatternInterval() {
		return this.shape.getLinePatternInterval();
	}

	/**
	 * Adopts another shape's state into the current shape object and returns that object, not the
	 * argument. copyFrom overwrites the whole shape, so afterwards the style fields are reapplied
	 * and the line settings captured before the copy are restored. The result takes its geometry
	 * from the argument but keeps the editor's style.
	 */
	public GraphicShape replaceShape(GraphicShape shape) {
		// Cleared in every case, including a null argument, which skips the copy.
		this.shape.setPendingUpdate(false);
		if (shape != null) {
			// Holds the line thickness, later passed to setLineThickness, matching what loadShape
			// stores in undoIndex.
			int undoIndex = this.shape.getLineThickness();
			boolean isLineCapRound = this.shape.isLineCapRound();
			String linePattern = this.shape.getLinePattern();
			int linePatternInterval = this.shape.getLinePatternInterval();
			this.shape.copyFrom(shape);
			this.shape.setFillEnabled(this.filled);
			this.shape.setFillColor(this.fillColor);
			this.shape.setStrokeColor(this.strokeColor);
			this.shape.setFillHardness(hardness);
			this.shape.setStrokeHardness(this.strokeHardness);
			this.shape.setStrokeThickness(this.strokeThickness);
			this.shape.setStrokeCapRound(this.roundStrokeCap);
			this.shape.setStrokePattern(this.strokePattern);
			this.shape.setStrokePatternInterval(this.strokePatternInterval);
			this.shape.setShadowDistance(this.shadowDistance);
			this.shape.setShadowAngle(this.shadowAngle);
			this.shape.setShadowBlur(this.shadowBlur);
			this.shape.setShadowColor(this.shadowColor);
			this.shape.setAlpha(this.alpha);
			this.shape.setLineThickness(undoIndex);
			this.shape.setLineCapRound(isLineCapRound);
			this.shape.setLinePattern(linePattern);
			this.shape.setLinePatternInterval(linePatternInterval);
		}
		// The blend mode snapshot from loadShape is restored even when no shape was passed.
		this.shape.getBlendMode().copyFrom(this.history);
		return this.shape;
	}

	public int getShadowAngle() {
		return shadowAngle;
	}

	public int getShadowBlur() {
		return shadowBlur;
	}

	public int getShadowColor() {
		return shadowColor;
	}

	public int getShadowDistance() {
		return shadowDistance;
	}

	public boolean isRoundStrokeCap() {
		return roundStrokeCap;
	}


	public ShapeGradient getStrokeColor() {
		return strokeColor;
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		ViewUtils.setSoftwareLayerIfAccelerated(this);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		GraphicShape shape = this.shape;
		if (shape == null) {
			return;
		}
		float contentHeight;
		float max;
		float max2;
		float max3;
		float max4;
		float max5;
		if (this.needsRedraw) {
			this.needsRedraw = false;
			// fit the preview into 80% of the view, keeping the shape's ratio if it has one
			max = (((float) getWidth()) / this.zoom);
			max2 = (((float) getHeight()) / this.zoom);
			max3 = max * 0.8f;
			max4 = max2 * 0.8f;
			contentHeight = shape.getContentHeight();
			// contentHeight acts as a width-to-height ratio. A 1000x800 view at zoom 2 gives
			// 500x400 units and an 80% box of 400x320. A ratio of 0.5 gives width 320*0.5 = 160,
			// below 400, so the box becomes 160x320 with bounds (170, 40, 330, 360). A ratio of 2
			// gives 640, above 400, so the height shrinks to 400/2 = 200. A ratio of zero or less
			// keeps 400x320.
			if (contentHeight > 0.0f) {
				max5 = max4 * contentHeight;
				if (max3 > max5) {
					max3 = max5;
				} else {
					max4 = max3 / contentHeight;
				}
			}
			shape.setBounds((max - max3) / 2.0f, (max2 - max4) / 2.0f, (max3 + max) / 2.0f, (max4 + max2) / 2.0f);
			shape.onReset();
			shape = this.shape;
			// A line gets zero-height bounds across the vertical center, spanning the 80% width,
			// replacing the general layout.
			if (shape instanceof LineShape) {
				contentHeight = max2 / 2.0f;
				shape.setBounds((max - max3) / 2.0f, contentHeight, (max + max3) / 2.0f, contentHeight);
			}
		}
		canvas.save();
		// Rotation is about the view center in pixels, applied before the zoom scale and opposite
		// to the shape's rotation.
		if (this.shape.getRotation() != 0.0f) {
			canvas.rotate(-this.shape.getRotation(), ((float) getWidth()) / 2.0f, ((float) getHeight()) / 2.0f);
		}
		contentHeight = this.zoom;
		// Bounds were computed in view units divided by zoom, so scaling by zoom maps them back
		// onto the whole view.
		canvas.scale(contentHeight, contentHeight);
		this.shape.draw(canvas, true, false);
		canvas.restore();
		// Drawn after restore, so the label is neither rotated nor scaled; it shows the shape's
		// alpha.
		this.overlay.drawLabel(canvas, getWidth(), getHeight(), this.shape.getAlpha());
	}

	public int getStrokeHardness() {
		return strokeHardness;
	}

	public String getStrokePattern() {
		return strokePattern;
	}

	public int getStrokePatternInterval() {
		return strokePatternInterval;
	}

	public int getStrokeThickness() {
		return strokeThickness;
	}

	public String getShapeType() {
		return ShapeFactory.nameOf(this.shape);
	}

	public boolean isSameShapeType(GraphicShape shape) {
		return ShapeFactory.isSameShape(this.shape, shape);
	}

	public boolean isLocked() {
		return this.shape.isRotatable();
	}

	/**
	 * Builds the preview shape and fills the mirror fields. With a null shape, the type and each
	 * setting come from SettingsDatabase under prefix + ".AddShape", each with its own default
	 * when absent, and are applied to a new shape. Otherwise the fields are read from the given
	 * shape, and a new shape of the same type is filled by copyFrom, so the view holds its own
	 * instance.
	 */
	public void loadShape(String prefix, GraphicShape shape, int alpha, String blendName) {
		GraphicShape graphicShape;
		if (shape == null) {
			String string;
			String pref=prefix + ".AddShape";
			string = SettingsDatabase.getInstance().getString(pref + ".ShapeLast", "");
			this.filled = SettingsDatabase.getInstance().getBoolean(pref + ".ShapeFill", true);
			this.fillColor.initFromStrings(SettingsDatabase.getInstance().getString(pref + ".ShapeFillColor", ""), SettingsDatabase.getInstance().getString(pref + ".ShapeColor", ""), SettingsDatabase.getInstance().getString(pref + ".ShapeBottomColor", ""), -1);
			this.strokeColor.initFromStringsWithDefaults(SettingsDatabase.getInstance().getString(pref + ".ShapeStrokeColor", ""), SettingsDatabase.getInstance().getString(pref + ".ShapeStrokeTopColor", ""), SettingsDatabase.getInstance().getString(pref + ".ShapeStrokeBottomColor", ""), -16777216, -16777216);
			this.hardness = SettingsDatabase.getInstance().getInt(pref + ".ShapeHardness", 100);
			this.strokeHardness = SettingsDatabase.getInstance().getInt(pref + ".ShapeStrokeHardness", 100);
			this.strokeThickness = SettingsDatabase.getInstance().getInt(pref + ".ShapeStrokeThickness", ResourceUtils.getDefaultStrokeWidth(getContext(), 0));
			this.roundStrokeCap = !"Square".equals(SettingsDatabase.getInstance().getString(pref + ".ShapeStrokeCap", "Round"));
			this.strokePattern = SettingsDatabase.getInstance().getString(pref + ".ShapeStrokePattern", "");
			this.strokePatternInterval = SettingsDatabase.getInstance().getInt(pref + ".ShapeStrokePatternInterval", 100);
			this.shadowDistance = SettingsDatabase.getInstance().getInt(pref + ".ShapeShadowDistance", 0);
			this.shadowAngle = SettingsDatabase.getInstance().getInt(pref + ".ShapeShadowAngle", 45);
			this.shadowBlur = SettingsDatabase.getInstance().getInt(pref + ".ShapeShadowBlur", 0);
			this.shadowColor = SettingsDatabase.getInstance().getInt(pref + ".ShapeShadowColor", 0xc0000000);
			this.alpha = SettingsDatabase.getInstance().getInt(pref + ".ShapeAlpha", 255);
			this.shape = ShapeFactory.getInstance(this.context).createShape(this.context, string, this.owner, false);
			this.shape.setFillEnabled(this.filled);
			this.shape.setFillColor(this.fillColor);
			this.shape.setStrokeColor(this.strokeColor);
			this.shape.setFillHardness(this.hardness);
			this.shape.setStrokeHardness(this.strokeHardness);
			this.shape.setStrokeThickness(this.strokeThickness);
			this.shape.setStrokeCapRound(this.roundStrokeCap);
			this.shape.setStrokePattern(this.strokePattern);
			this.shape.setStrokePatternInterval(this.strokePatternInterval);
			this.shape.setShadowDistance(this.shadowDistance);
			this.shape.setShadowAngle(this.shadowAngle);
			this.shape.setShadowBlur(this.shadowBlur);
			this.shape.setShadowColor(this.shadowColor);
			this.shape.setAlpha(this.alpha);
		} else {
			this.filled = shape.isFillEnabled();
			this.fillColor.copyFrom(shape.getFillColor());
			this.strokeColor.copyFrom(shape.getStrokeColor());
			this.hardness = shape.getFillHardness();
			this.strokeHardness = shape.getStrokeHardness();
			this.strokeThickness = shape.getStrokeThickness();
			this.roundStrokeCap = shape.isStrokeCapRound();
			this.strokePattern = shape.getStrokePattern();
			this.strokePatternInterval = shape.getStrokePatternInterval();
			this.shadowDistance = shape.getShadowDistance();
			this.shadowAngle = shape.getShadowAngle();
			this.shadowBlur = shape.getShadowBlur();
			this.shadowColor = shape.getShadowColor();
			this.alpha = shape.getAlpha();
			this.shape = ShapeFactory.getInstance(this.context).createShape(this.context, ShapeFactory.nameOf(shape), this.owner, false);
			graphicShape = this.shape;
			graphicShape.copyFrom(shape);
		}
		// A negative alpha keeps the loaded value; zero or more overrides both field and shape,
		// e.g. 128 sets both to 128.
		if (alpha >= 0) {
			this.alpha = alpha;
			this.shape.setAlpha(alpha);
		}
		// A null blendName leaves the loaded blend mode selected.
		if (blendName != null) {
			this.shape.getBlendMode().selectByName(blendName);
		}
		// Order matters: the thickness and blend mode are recorded before the shape's blend
		// selection is reset to null, so history keeps the chosen mode for replaceShape.
		this.undoIndex = this.shape.getLineThickness();
		this.history.copyFrom(this.shape.getBlendMode());
		this.shape.setPendingUpdate(true);
		this.shape.getBlendMode().selectByName(null);
		// No invalidate is posted here; the flag takes effect on the next draw.
		this.needsRedraw = true;
	}

	/**
	 * Unlike the setters, which only repaint, this also makes onDraw recompute the shape's bounds.
	 */
	public final void requestRedraw() {
		needsRedraw = true;
		postInvalidate();
	}

	public void resetShape() {
		this.shape.onUpdate();
	}

	/**
	 * Writes the shape type and every mirror field under prefix + ".AddShape". The fill color goes
	 * only to ShapeFillColor, while loadShape also reads ShapeColor and ShapeBottomColor.
	 */
	public void saveShape(String prefix) {
		String key = prefix + ".AddShape";
		SettingsDatabase.getInstance().putString(key + ".ShapeLast", getShapeType());
		SettingsDatabase.getInstance().putBoolean(key + ".ShapeFill", this.filled);
		SettingsDatabase.getInstance().putString(key + ".ShapeFillColor", this.fillColor.toSpecString());
		SettingsDatabase.getInstance().putString(key + ".ShapeStrokeColor", this.strokeColor.toSpecString());
		SettingsDatabase.getInstance().putInt(key + ".ShapeHardness", this.hardness);
		SettingsDatabase.getInstance().putInt(key + ".ShapeStrokeHardness", this.strokeHardness);
		SettingsDatabase.getInstance().putInt(key + ".ShapeStrokeThickness", this.strokeThickness);
		SettingsDatabase.getInstance().putString(key + ".ShapeStrokeCap", this.roundStrokeCap ? "Round" : "Square");
		SettingsDatabase.getInstance().putString(key + ".ShapeStrokePattern", this.strokePattern);
		SettingsDatabase.getInstance().putInt(key + ".ShapeStrokePatternInterval", this.strokePatternInterval);
		SettingsDatabase.getInstance().putInt(key + ".ShapeShadowDistance", this.shadowDistance);
		SettingsDatabase.getInstance().putInt(key + ".ShapeShadowAngle", this.shadowAngle);
		SettingsDatabase.getInstance().putInt(key + ".ShapeShadowBlur", this.shadowBlur);
		SettingsDatabase.getInstance().putInt(key + ".ShapeShadowColor", this.shadowColor);
		SettingsDatabase.getInstance().putInt(key + ".ShapeAlpha", this.alpha);
	}
}
