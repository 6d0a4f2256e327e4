/*
 * Draws a vector shape from a path that each subclass builds inside the shape's sorted bounds, and
 * stores the shape's fill, stroke and line attributes. drawContent builds the fill path in local
 * coordinates, plus a separate outline path when the subclass supports it. It then draws up to
 * three passes in a fixed order: a blurred and offset shadow, the fill, and the stroke. All passes
 * go through one shared Paint, so each pass clears its shader, mask filter and path effect before
 * the next begins. writeState, readState and isStateChanged use the same ParamStore keys. Blur
 * mask filters are cached and rebuilt lazily when a setter marks them dirty.
 */
package app.shape;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.MaskFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import app.stringkeys.ResourceUtils;
import ui.drawable.PathDrawable;

public abstract class GraphicShape extends BaseShape
{
    // helper object to draw graphics
    private final Paint paint;
    // helper object to build paths
    private final Path shapePath = new Path();
    /**
     * Holds the path from buildOutlinePath, and is filled only when the stroke is wider than 0 and
     * supportsDashedPath returns true.
     */
    private final Path dashedPath = new Path();
    /**
     * Scratch matrix, reset at the start of every use.
     */
    private final Matrix transformMatrix = new Matrix();
    /**
     * Scratch rectangle that getSortedBounds overwrites in several methods, so its contents are
     * only valid within the current call.
     */
    private final RectF bounds2 = new RectF();
    // path of the shadow
    private final Path shadowPath = new Path();

    // attributes of shape
    private float sizeRatio = 0.6f;
    private boolean fillEnabled = true;
    private final ShapeGradient fillColor = new ShapeGradient(Color.WHITE, Color.WHITE);
    private final ShapeGradient strokeColor = new ShapeGradient(Color.WHITE, Color.WHITE);
    /**
     * Hardness values are clamped to 0..100 by their setters.
     */
    private int fillHardness = 100;
    private int strokeHardness = 100;
    /**
     * A value of 0 means no stroke: drawContent skips the stroke pass and the shadow falls back to
     * the fill path.
     */
    private int strokeThickness = 0;
    private boolean strokeCapRound = true;
    /**
     * A null pattern is reported as "" by getStrokePattern.
     */
    private String strokePattern = null;
    private int strokePatternInterval = 100;
    /**
     * While isPendingUpdate is true, getLineThickness ignores this field and setLineThickness does
     * not change it.
     */
    private int lineThickness = 0;
    private String linePattern = null;
    private int linePatternInterval = 100;
    private boolean lineCapRound = true;
    // blur effects
    private MaskFilter fillBlur = null;
    private boolean fillBlurDirty = false;
    private MaskFilter strokeBlur = null;
    private boolean strokeBlurDirty = false;
    // dash path effect
    private final DashPattern dashHelper = new DashPattern();
    /**
     * Supplies the blur mask filter for a given shadow radius.
     */
    private final BlurMaskCache shadowHelper = new BlurMaskCache("LGraphicShapeObject.Shadow");

    public GraphicShape(Context context)
    {
        super(context);
        // create and initialize the paint object to draw shadow and shape
        final Paint paint = this.paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(false);
        paint.setFilterBitmap(true);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(0);
        paint.setStrokeMiter(8);
    }

    /**
     * Builds the fill or outline path into outPath in local coordinates. When editing is allowed,
     * the path is first mirrored about the bounds center, and it is then translated so the bounds'
     * top-left corner becomes the origin. For example, with bounds starting at (10, 20), the point
     * (10, 20) maps to (0, 0). The scale must come before the translation because it pivots on the
     * untranslated center.
     */
    private Path buildDrawPath(Path outPath, boolean outline) {
        outPath.reset();
        getSortedBounds(bounds2);
        // create path for shape (outline or fill)
        if (outline)
            buildOutlinePath(outPath, bounds2);
        else
            buildPath(outPath, bounds2);
        // apply shape mirror effect
        final Matrix transformMatrix = this.transformMatrix;
        transformMatrix.reset();
        if (canEdit()) {
            final int mirrorX = isFlippedX() ? -1 : 1;
            final int mirrorY = isFlippedY() ? -1 : 1;
            if (mirrorX != 1 || mirrorY != 1)
                transformMatrix.postScale(mirrorX, mirrorY, bounds2.centerX(), bounds2.centerY());
        }
        // transform path to screen coordinates
        transformMatrix.postTranslate(-bounds2.left, -bounds2.top);
        outPath.transform(transformMatrix, null);
        return outPath;
    }

    /**
     * Scales line and stroke thickness by rounding. A thickness above 0 never drops below 1, while
     * 0 stays 0; for example, 2 × 0.2 = 0.4 rounds to 0 and is raised to 1. setLineThickness has
     * no effect while an update is pending.
     */
    @Override
    public void scale(float scaleValue)
    {
        super.scale(scaleValue);
        // resize line thickness of shape
        int lineWidth = getLineThickness();
        if (lineWidth > 0) {
            lineWidth = Math.round(lineWidth * scaleValue);
            setLineThickness(Math.max(lineWidth, 1));
        }
        // resize stroke width of shape
        int strokeWidth = getStrokeThickness();
        if (strokeWidth > 0) {
            strokeWidth = Math.round(strokeWidth * scaleValue);
            setStrokeThickness(Math.max(strokeWidth, 1));
        }
    }

    /**
     * While an update is pending, returns a size-based default: the larger of width and bounds
     * height, divided by 20, with a minimum of 1, then truncated. For example, 300 × 100 gives 15,
     * and a width of 10 gives 1.
     */
    public final int getLineThickness() {
        if (isPendingUpdate())
            return (int) Math.max(Math.max(getWidth(), getBoundsHeight()) / 20f, 1.0f);
        else
            return lineThickness;
    }

    public final boolean isStrokeCapRound() {
        return strokeCapRound;
    }

    public final ShapeGradient getStrokeColor() {
        return strokeColor;
    }

    public final int getStrokeHardness() {
        return strokeHardness;
    }

    /**
     * Maps null to "" so that the equals calls in isStateChanged and copyFrom never receive null.
     */
    public final String getStrokePattern() {
        return strokePattern == null ? "" : strokePattern;
    }

    public final int getStrokePatternInterval() {
        return strokePatternInterval;
    }

    public final int getStrokeThickness() {
        return strokeThickness;
    }

    public abstract String getShapeType();

    /**
     * Subclasses return true to stroke a separate path from buildOutlinePath instead of the fill
     * path.
     */
    protected boolean supportsDashedPath() {
        return false;
    }

    public boolean isSolidOnly() {
        return false;
    }

    /**
     * Returns true when the shape types differ. Otherwise it returns the result of isStateChanged for
     * the other shape's stored state, and that check reports true when any attribute differs.
     */
    public final boolean hasDifferentAttributes(GraphicShape other)
    {
        if (!other.getShapeType().equals(getShapeType()))
            return true;
        // isStateChanged reads each key with this shape's own value as the fallback, so a key
        // missing from the store counts as equal.
        final ParamStore state = new ParamStore();
        other.writeState(state);
        return isStateChanged(state);
    }

    public boolean isRotatable() {
        return false;
    }

    /**
     * When true, drawContent forces butt caps and ShapeInfo marks the shape as filled.
     */
    protected boolean hasSoftEdge() {
        return false;
    }

    // This method builds the path of the shape inside the given bounds.
    protected abstract void buildPath(Path outPath, RectF boundsRect);

    // This method is called to create outline for icon
    protected void buildIconPath(Path outPath, RectF boundsRect) {
        buildPath(outPath, boundsRect);
    }

    // This method builds the path used for a dashed stroke;
    // by default it is the same as the shape path.
    protected void buildOutlinePath(Path outPath, RectF boundsRect) {
        buildPath(outPath, boundsRect);
    }

    /**
     * Takes effect on the next onBoundsChanged and is not clamped.
     */
    public void setSizeRatio(float sizeRatio) {
        this.sizeRatio = sizeRatio;
    }

    /**
     * Copies into the owned instance, so getFillColor keeps returning the same live object.
     */
    public final void setFillColor(ShapeGradient color) {
        fillColor.copyFrom(color);
    }

    /**
     * Returns the resulting state; the fill blur is marked dirty only when the state actually
     * changes.
     */
    public final boolean setFillEnabled(boolean enabled)
    {
        if (fillEnabled != enabled) {
            fillEnabled = enabled;
            fillBlurDirty = true;
        }
        return fillEnabled;
    }

    /**
     * The comparison uses the unclamped argument, so any value that differs from the current one
     * marks the blur dirty, even if clamping leaves the stored value unchanged.
     */
    public final void setFillHardness(int value) {
        if (fillHardness != value) {
            fillHardness = Math.min(Math.max(0, value), 100);
            fillBlurDirty = true;
        }
    }

    public final void setLineCapRound(boolean lineCapRound) {
        this.lineCapRound = lineCapRound;
    }

    public final void setLinePattern(String linePattern) {
        this.linePattern = linePattern;
    }

    @Override
    protected void drawContent(Canvas canvas, boolean antialiasText, boolean ignoreBlur, int canvasAlpha, float scale)
    {
        int color;
        getSortedBounds(bounds2);
        // create shape to draw
        final Path outlinePath = buildDrawPath(shapePath, false);
        final Path strokePath;
        if (strokeThickness > 0 && supportsDashedPath())
            strokePath = buildDrawPath(dashedPath, true);
        else
            strokePath = outlinePath;

        // The single save and restore around all passes keeps any canvas changes made here from
        // leaking to the caller.
        canvas.save();
        // set global alpha and set blend mode
        final int alpha = getScaledAlpha(canvasAlpha, scale);
        final Paint paint = this.paint;
        paint.setAlpha(alpha);
        BlendModeSetting.applyBlend(getBlendModeFor(canvasAlpha), paint);
        // Non-round caps use square caps with miter joins; hasSoftEdge then overrides the cap to
        // butt.
        if (!strokeCapRound) {
            paint.setStrokeCap(Paint.Cap.SQUARE);
            paint.setStrokeJoin(Paint.Join.MITER);
        } else {
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }
        if (hasSoftEdge())
            PaintCompat.setButtCap(paint);

        // The shadow is drawn only when blur is not ignored, an outer shadow is set, and something
        // visible (fill or stroke) exists.
        if (!ignoreBlur && hasOuterShadow() && (fillEnabled || strokeThickness > 0))
        {
            float offsetX, offsetY, blurRadius;
            // obtain shadow distance and shadow direction
            if (this instanceof LineShape) {
                final float lineWidth = ((LineShape) this).getThickness();
                final float distance = 0.5f * lineWidth * getShadowDistance() / 100f;
                final float radians = getShadowRadians();
                offsetX = (float) (distance * Math.cos(radians));
                offsetY = (float) (distance * Math.sin(radians));
                blurRadius = Math.max(0.1f * lineWidth * getShadowBlur() / 100f, 1.0f);
                // apply shape mirror effect
                if (isMirroredX()) offsetX = -offsetX;
                if (isMirroredY()) offsetY = -offsetY;
            } else {
                // For other shapes, the offset is 20% of the bounds diagonal scaled by the
                // distance percentage; for example, 30 × 40 bounds at distance 100 gives 0.2 × 50
                // = 10.
                final float length = (float) Math.sqrt(bounds2.width()*bounds2.width() + bounds2.height()*bounds2.height());
                final float distance = 0.2f * length * getShadowDistance() / 100f;
                final float radians = getShadowRadians();
                float tempX = (float) (Math.cos(radians) * distance);
                float tempY = (float) (Math.sin(radians) * distance);
                // transform shadow distance by rotation of shape
                if (getRotation() != 0) {
                    final double angle = (float) (-getRotation() * Math.PI / 180.0);
                    final float sa = (float) Math.sin(angle);
                    final float ca = (float) Math.cos(angle);
                    final float lastX = tempX;
                    tempX = tempX * ca - tempY * sa;
                    tempY = tempY * ca + lastX * sa;
                }
                // apply shape mirror effect
                offsetX = isMirroredX() ? -tempX : tempX;
                offsetY = isMirroredY() ? -tempY : tempY;
                // Blur is 10% of the shorter bounds side scaled by the blur percentage, with a
                // minimum of 1.
                blurRadius = Math.max(0.1f * Math.min(bounds2.width(), bounds2.height()) * getShadowBlur() / 100f, 1.0f);
            }
            // create shadow path
            shadowPath.reset();
            // Builds the shadow mask as follows. With both stroke and fill, it is the
            // fill-and-stroke area of the fill path. With stroke only, it is the dashed stroke
            // area of the stroke path. Otherwise, it is the fill path itself.
            if (strokeThickness > 0) {
                paint.setStrokeWidth(strokeThickness);
                if (fillEnabled) {
                    paint.setStyle(Paint.Style.FILL_AND_STROKE);
                    paint.getFillPath(outlinePath, shadowPath);
                } else {
                    paint.setStyle(Paint.Style.STROKE);
                    // compute stroke width and dash pattern
                    dashHelper.update(strokeThickness, strokePattern, strokePatternInterval);
                    paint.setPathEffect(dashHelper.getDashEffect());
                    paint.getFillPath(strokePath, shadowPath);
                    // The dash effect is cleared right away so that it cannot reach the fill pass.
                    paint.setPathEffect(null);
                }
            } else {
                shadowPath.addPath(outlinePath);
            }

            // draw shadow using obtained shadow mask path
            paint.setStyle(Paint.Style.FILL);
            canvas.save();
            canvas.translate(offsetX, offsetY);
            paint.setMaskFilter(shadowHelper.getBlurFilter(blurRadius));
            paint.setColor(getShadowedColor(alpha));
            canvas.drawPath(shadowPath, paint);
            // Resets the color and mask so the fill pass starts from a known paint state.
            paint.setColor(Color.WHITE);
            paint.setMaskFilter(null);
            canvas.restore();
        }

        if (fillEnabled)
        {
            // The fill blur is sized from the brush base size for the context, not from the shape,
            // so only fill or hardness changes need a rebuild.
            if (fillBlurDirty) {
                fillBlur = Brush.createBlurFor(getContext(), Brush.baseSizeFor(getContext()), fillHardness);
                fillBlurDirty = false;
            }
            // draw inner body of shape
            paint.setStyle(Paint.Style.FILL);
            if (fillColor.isSolid()) {
                color = fillColor.getSolidColor();
                paint.setColor(applyAlpha(color, alpha));
            } else {
                color = fillColor.getAngle();
                // Mirrors the gradient angle in degrees. A horizontal flip maps 30 to 330 and 0 to
                // 0. A vertical flip maps 30 to 150, and any angle above 180 maps to 540 minus
                // itself, so 270 stays 270.
                if (isFlippedX()) color = 360 - color >= 360 ? -color : 360 - color;
                if (isFlippedY()) color = 180 - color < 0 ? 540 - color : 180 - color;
                // 使用渐变色作为当前颜色的透明度而不是颜色本身。
                paint.setColor(applyAlpha(Color.WHITE, alpha));
                paint.setShader(createFillShader(bounds2, color, fillColor));
            }
            // With ignoreBlur, the shape is drawn hard-edged because no mask filter is set.
            if (!ignoreBlur)
                paint.setMaskFilter(fillBlur);
            canvas.drawPath(outlinePath, paint);
            paint.setMaskFilter(null);
            paint.setShader(null);
        }

        if (strokeThickness > 0)
        {
            // The stroke blur depends on the stroke thickness, which is why setStrokeThickness
            // also marks it dirty.
            if (strokeBlurDirty) {
                strokeBlur = Brush.createBlurFor(getContext(), strokeThickness, strokeHardness);
                strokeBlurDirty = false;
            }
            // draw the stroke of shape
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeThickness);
            if (strokeColor.isSolid()) {
                color = strokeColor.getSolidColor();
                paint.setColor(applyAlpha(color, alpha));
            } else {
                color = strokeColor.getAngle();
                if (isFlippedX()) color = 360 - color >= 360 ? -color : 360 - color;
                if (isFlippedY()) color = 180 - color < 0 ? 540 - color : 180 - color;
                // 使用渐变色作为当前颜色的透明度而不是颜色本身。
                paint.setColor(applyAlpha(Color.WHITE, alpha));
                paint.setShader(createFillShader(bounds2, color, strokeColor));
            }
            if (!ignoreBlur)
                paint.setMaskFilter(strokeBlur);
            // compute stroke width and dash pattern
            dashHelper.update(strokeThickness, strokePattern, strokePatternInterval);
            paint.setPathEffect(dashHelper.getDashEffect());
            canvas.drawPath(strokePath, paint);
            paint.setPathEffect(null);
            paint.setMaskFilter(null);
            paint.setShader(null);
        }
        canvas.restore();
    }

    /**
     * Clamps to 10..200; for example, 5 becomes 10 and 250 becomes 200.
     */
    public final void setLinePatternInterval(int value) {
        linePatternInterval = Math.min(Math.max(value, 10), 200);
    }

    /**
     * Ignored while an update is pending; getLineThickness then returns the size-based value.
     */
    public final void setLineThickness(int lineWidth) {
        if (!isPendingUpdate() && lineThickness != lineWidth)
            lineThickness = lineWidth;
    }

    @Override
    protected boolean isStateChanged(ParamStore src)
    {
        // Reports a change as soon as one key differs. Colors are compared through their spec
        // strings, and absent keys fall back to this shape's current values.
        return super.isStateChanged(src) ||
            fillEnabled != src.getBoolean("shapeFill", isFillEnabled()) ||
            !fillColor.toSpecString().equals(src.getString("shapeColor", fillColor.toSpecString())) ||
            !strokeColor.toSpecString().equals(src.getString("shapeStrokeColor", strokeColor.toSpecString())) ||
            fillHardness != src.getInt("shapeHardness", getFillHardness()) ||
            strokeHardness != src.getInt("shapeStrokeHardness", getStrokeHardness()) ||
            strokeThickness != src.getInt("shapeStrokeThickness", getStrokeThickness()) ||
            strokeCapRound != src.getBoolean("shapeStrokeCap", isStrokeCapRound()) ||
            !getStrokePattern().equals(src.getString("shapeStrokePattern", getStrokePattern())) ||
            strokePatternInterval != src.getInt("shapeStrokePatternInterval", getStrokePatternInterval()) ||
            lineThickness != src.getInt("shapeLineThickness", getLineThickness()) ||
            lineCapRound != src.getBoolean("shapeLineCap", isLineCapRound()) ||
            !getLinePattern().equals(src.getString("shapeLinePattern", getLinePattern())) ||
            linePatternInterval != src.getInt("shapeLinePatternInterval", getLinePatternInterval());
    }

    public final void setStrokeCapRound(boolean strokeCapRound) {
        this.strokeCapRound = strokeCapRound;
    }

    public final void setStrokeColor(ShapeGradient color) {
        strokeColor.copyFrom(color);
    }

    /**
     * Shrinks the given area to sizeRatio and, when the value from getContentHeight is positive,
     * keeps it as the width-to-height ratio before centering. For example, area 200 × 100 with
     * ratio 0.6 gives 120 × 60. A value of 1 then limits the width to 60, so the result is 60 × 60
     * at left 70 and top 20. The bounds set by the super call are replaced.
     */
    @Override
    public void onBoundsChanged(int l, int t, int r, int b)
    {
        super.onBoundsChanged(l, t, r, b);
        float middleWidth = sizeRatio * (r - l);
        float middleHeight = sizeRatio * (b - t);
        // make sure the width and height of this shape keeps its proportion.
        final float proportion = getContentHeight();
        if (proportion > 0)
        {
            final float height = middleHeight * proportion;
            if (middleWidth > height)
                middleWidth = height;
            else
                middleHeight = middleWidth / proportion;
        }
        final float left = (l + r - middleWidth) / 2.0f;
        final float top = (t + b - middleHeight) / 2.0f;
        setBoundsRounded(left, top, left + middleWidth, top + middleHeight);
    }

    /**
     * Same clamping and dirty rules as setFillHardness.
     */
    public final void setStrokeHardness(int value) {
        if (strokeHardness != value) {
            strokeHardness = Math.min(Math.max(0, value), 100);
            strokeBlurDirty = true;
        }
    }

    public final void setStrokePattern(String strokePattern) {
        this.strokePattern = strokePattern;
    }

    public final void setStrokePatternInterval(int value)
    {
        // Clamps to 10..200, like setLinePatternInterval.
        strokePatternInterval = Math.min(Math.max(value, 10), 200);
    }

    /**
     * Every setter uses the current value as its fallback, so keys missing from the store leave
     * attributes unchanged.
     */
    @Override
    protected void readState(ParamStore src)
    {
        super.readState(src);
        // read attributes from parameter store
        setFillEnabled(src.getBoolean("shapeFill", isFillEnabled()));
        // A non-empty shapeTopColor selects the top and bottom integer color pairs; otherwise the
        // spec strings are parsed.
        final String spec = src.getString("shapeTopColor", "");
        if (spec == null || spec.isEmpty()) {
            getFillColor().parseSpec(src.getString("shapeColor", getFillColor().toSpecString()));
            getStrokeColor().parseSpec(src.getString("shapeStrokeColor", getStrokeColor().toSpecString()));
        } else {
            getFillColor().initFromSpec("", src.getInt("shapeTopColor", Color.WHITE), src.getInt("shapeBottomColor", Color.WHITE));
            getStrokeColor().initFromSpec("", src.getInt("shapeStrokeTopColor", Color.WHITE), src.getInt("shapeStrokeBottomColor", Color.WHITE));
        }
        // The gradient angles are applied only when shapeGradientAngle is present and non-empty.
        final String angle = src.getString("shapeGradientAngle", "");
        if (angle != null && !angle.isEmpty()) {
            fillColor.setAngle(src.getInt("shapeGradientAngle", fillColor.getAngle()));
            strokeColor.setAngle(src.getInt("shapeStrokeGradientAngle", strokeColor.getAngle()));
        }
        setFillHardness(src.getInt("shapeHardness", getFillHardness()));
        setStrokeHardness(src.getInt("shapeStrokeHardness", getStrokeHardness()));
        setStrokeThickness(src.getInt("shapeStrokeThickness", getStrokeThickness()));
        setStrokeCapRound(src.getBoolean("shapeStrokeCap", isStrokeCapRound()));
        setStrokePattern(src.getString("shapeStrokePattern", getStrokePattern()));
        setStrokePatternInterval(src.getInt("shapeStrokePatternInterval", getStrokePatternInterval()));
        // line options of shape
        setLineThickness(src.getInt("shapeLineThickness", getLineThickness()));
        setLineCapRound(src.getBoolean("shapeLineCap", isLineCapRound()));
        setLinePattern(src.getString("shapeLinePattern", getLinePattern()));
        setLinePatternInterval(src.getInt("shapeLinePatternInterval", getLinePatternInterval()));
        // Setters mark blur filters dirty only on a change, so this forces both filters to be
        // rebuilt on the next draw.
        fillBlurDirty = strokeBlurDirty = true;
    }

    /**
     * Not clamped; a value of 0 or less disables the stroke pass and stroke shadow in drawContent.
     */
    public final void setStrokeThickness(int strokeWidth)
    {
        if (strokeThickness != strokeWidth) {
            strokeThickness = strokeWidth;
            strokeBlurDirty = true;
        }
    }

    /**
     * Writes the keys that readState and isStateChanged read. Colors are saved only as spec
     * strings, so on reload readState takes the spec-string branch.
     */
    @Override
    protected void writeState(ParamStore dest)
    {
        super.writeState(dest);
        // write attributes to parameter store
        dest.putBoolean("shapeFill", isFillEnabled());
        dest.putString("shapeColor", fillColor.toSpecString());
        dest.putString("shapeStrokeColor", strokeColor.toSpecString());
        dest.putInt("shapeHardness", getFillHardness());
        dest.putInt("shapeStrokeHardness", getStrokeHardness());
        dest.putInt("shapeStrokeThickness", getStrokeThickness());
        dest.putBoolean("shapeStrokeCap", isStrokeCapRound());
        dest.putString("shapeStrokePattern", getStrokePattern());
        dest.putInt("shapeStrokePatternInterval", getStrokePatternInterval());
        // line options of shape
        dest.putInt("shapeLineThickness", getLineThickness());
        dest.putBoolean("shapeLineCap", isLineCapRound());
        dest.putString("shapeLinePattern", getLinePattern());
        dest.putInt("shapeLinePatternInterval", getLinePatternInterval());
    }

    @Override
    protected void writeStateInternal(ParamStore dest)
    {
        super.writeStateInternal(dest);
        // Adds the type tag on top of the state written by the super call.
        dest.putString("shapeType", getShapeType());
    }

    /**
     * The path is built in bounds coordinates without mirroring or translation. The radius is half
     * the shorter side; for example, 80 × 50 gives 25, which ShapeInfo then caps at the bounds
     * height.
     */
    @Override
    public ShapeInfo getFillStyle()
    {
        final Path tempPath = shapePath;
        tempPath.reset();
        final float boundsWidth, boundsHeight;
        final RectF boundsRect = bounds2;
        getSortedBounds(boundsRect);
        buildPath(tempPath, boundsRect);
        // compute shape boundary and a radius from its shorter side
        boundsWidth = boundsRect.width();
        boundsHeight = boundsRect.height();
        final float blurRadius = Math.min(boundsWidth, boundsHeight) / 2;
        return new ShapeInfo(this, tempPath, boundsRect, blurRadius);
    }

    // called at the end of copyFrom so subclasses can copy their own state
    public void onCopied(GraphicShape source) { /* default do nothing */ }

    @Override
    public void clearCustomProperties()
    {
        // Drops the cached blur filters and forces them to be rebuilt on the next draw.
        super.clearCustomProperties();
        fillBlur = null;
        strokeBlur = null;
        fillBlurDirty = strokeBlurDirty = true;
    }

    /**
     * Stroke and fill attributes are always copied. Line cap, pattern and interval are copied only
     * between shapes of the same type.
     */
    public final void copyFrom(GraphicShape source)
    {
        super.copyFrom(source);
        // copy shape properties
        setFillEnabled(source.isFillEnabled());
        setFillColor(source.getFillColor());
        setStrokeColor(source.getStrokeColor());
        setFillHardness(source.getFillHardness());
        setStrokeHardness(source.getStrokeHardness());
        setStrokeThickness(source.getStrokeThickness());
        setStrokeCapRound(source.isStrokeCapRound());
        setStrokePattern(source.getStrokePattern());
        setStrokePatternInterval(source.getStrokePatternInterval());
        // line shape options
        setLineThickness(source.getLineThickness());
        if (getShapeType().equals(source.getShapeType())) {
            setLineCapRound(source.isLineCapRound());
            setLinePattern(source.getLinePattern());
            setLinePatternInterval(source.getLinePatternInterval());
        }
        // make the bounds square when converting from a line shape
        if (source instanceof LineShape && !(this instanceof LineShape))
        {
            source.getSortedBounds(bounds2);
            if (bounds2.width() > bounds2.height()) {
                final float delta = (bounds2.width() - bounds2.height()) / 2;
                bounds2.top -= delta;
                bounds2.bottom += delta;
            } else {
                final float delta = (bounds2.height() - bounds2.width()) / 2;
                bounds2.left -= delta;
                bounds2.right += delta;
            }
            setBoundsRounded(bounds2.left, bounds2.top, bounds2.right, bounds2.bottom);
        }
        // used to initialize internal variable in subclass
        onCopied(source);
    }

    /**
     * Returns the shared shapePath, which the next path-building call overwrites. With inverse,
     * the path keeps its bounds position and is rotated about the center. Mirroring uses the
     * mirror flags, each toggled by its flip flag when editing is allowed, so mirror plus flip
     * cancel out. Because of preScale, the mirror applies before the rotation. Without inverse,
     * the result matches the fill path from buildDrawPath.
     */
    public final Path buildMatrixPath(boolean inverse)
    {
        final Path tempPath = shapePath;
        tempPath.reset();
        final RectF boundsRect = bounds2;
        getSortedBounds(boundsRect);
        buildPath(tempPath, boundsRect);
        // apply shape transform effect
        final Matrix transformMatrix = this.transformMatrix;
        transformMatrix.reset();
        if (inverse)
        {
            final float rotation = getRotation();
            if (rotation != 0)
                transformMatrix.postRotate(rotation, boundsRect.centerX(), boundsRect.centerY());
            int mirrorX = isMirroredX() ? -1 : 1;
            int mirrorY = isMirroredY() ? -1 : 1;
            if (canEdit()) {
                if (isFlippedX()) mirrorX = -mirrorX;
                if (isFlippedY()) mirrorY = -mirrorY;
            }
            if (mirrorX != 1 || mirrorY != 1)
                transformMatrix.preScale(mirrorX, mirrorY, boundsRect.centerX(), boundsRect.centerY());
        }
        else
        {
            if (canEdit()) {
                final int mirrorX = isFlippedX() ? -1 : 1;
                final int mirrorY = isFlippedY() ? -1 : 1;
                if (mirrorX != 1 || mirrorY != 1)
                    transformMatrix.postScale(mirrorX, mirrorY, boundsRect.centerX(), boundsRect.centerY());
            }
            // transform path to screen coordinates
            transformMatrix.postTranslate(-boundsRect.left, -boundsRect.top);
        }
        // transform path by matrix set before
        tempPath.transform(transformMatrix, null);
        return tempPath;
    }

    /**
     * The shader spans (0, 0) to the bounds size because drawContent draws paths translated to the
     * origin; angleDeg is the possibly mirrored gradient angle.
     */
    protected Shader createFillShader(RectF bounds, int angleDeg, ShapeGradient colors)
    {
        return colors.getShader(0, 0, bounds.width(), bounds.height(), angleDeg);
    }

    public Shader createLineShader(int angleDeg, boolean foregroundLayer)
    {
        // Returns null by default; subclasses may override it.
        return null;
    }

    public final ShapeGradient getFillColor() {
        return fillColor;
    }

    public final boolean isFillEnabled() {
        return fillEnabled;
    }

    /**
     * Exposes the shared helper that drawContent updates on every pass, so settings made through
     * it do not persist.
     */
    protected final DashPattern getDashPattern() {
        return dashHelper;
    }

    public final int getFillHardness() {
        return fillHardness;
    }

    /**
     * Fits the shape into a square icon 20 dp wide, inset by 1 dp, keeping any positive ratio from
     * getContentWidth as width over height. For example, a 36-pixel box with ratio 2 becomes 36 ×
     * 18, with its top moved down by 9.
     */
    public Drawable createIcon(Context context)
    {
        final int strokeWidth = ResourceUtils.dpToPx(context, 1);
        final int iconSize = ResourceUtils.dpToPx(context, 20);
        final Path tempPath = shapePath;
        tempPath.reset();
        // compute shape boundary rectangle
        bounds2.set(strokeWidth, strokeWidth, iconSize-strokeWidth, iconSize-strokeWidth);
        final float ratio = getContentWidth();
        if (ratio > 0) {
            if (bounds2.width() > bounds2.height() * ratio) {
                final float fixedWidth = bounds2.height() * ratio;
                bounds2.left += (bounds2.width() - fixedWidth) / 2.0f;
                bounds2.right = bounds2.left + fixedWidth;
            } else {
                final float fixedHeight = bounds2.width() / ratio;
                bounds2.top += (bounds2.height() - fixedHeight) / 2.0f;
                bounds2.bottom = bounds2.top + fixedHeight;
            }
        }
        buildIconPath(tempPath, bounds2);
        return new PathDrawable(context, tempPath, iconSize, iconSize);
    }

    public final boolean isLineCapRound() {
        return lineCapRound;
    }

    /**
     * Maps null to "", like getStrokePattern.
     */
    public final String getLinePattern() {
        return linePattern == null ? "" : linePattern;
    }

    public final int getLinePatternInterval() {
        return linePatternInterval;
    }
}
