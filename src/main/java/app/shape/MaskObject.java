/*
 * Draws a shape cut from another shape's path. The outline is rendered into an ALPHA_8 bitmap and
 * colored at draw time by a gradient shader. setSource derives the bitmap scale and size from the
 * source, prepareBitmap allocates the bitmap, and renderOutline fills and strokes the source path
 * into it lazily while needsRedraw is set. redrawMask then copies that bitmap into maskRenderer
 * for a blurred outer shadow. drawContent scales the bitmap to the object's size and draws the
 * shadow and then the tinted bitmap. The source shape is saved as a type plus serialized state and
 * rebuilt from them when read back.
 */
package app.shape;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import lib.exception.LException;
import lib.image.bitmap.BitmapHolder;
import lib.image.bitmap.BitmapUtils;
import logging.Logger;

public class MaskObject extends BaseShape {
    /**
     * Only the alpha of this bitmap matters; the visible color comes from fillPaint2's shader when
     * it is drawn.
     */
    private final BitmapHolder maskBitmap;
    /**
     * Shadow cache fed from maskBitmap by redrawMask; drawContent uses it only to draw the outer
     * shadow.
     */
    private final BitmapCache maskRenderer;
    /**
     * Pixel budget for the mask bitmap, read once at construction; setSource derives maskScale
     * from it.
     */
    private final long maskArea;
    private int maskWidth;
    private int maskHeight;
    /**
     * Source path, bounds and radius; while null, nothing of the outline is rendered or drawn.
     */
    private ShapeInfo maskSource;
    /**
     * Factor from source units to mask-bitmap pixels.
     */
    private float maskScale;
    /**
     * Source bounds inside the expanded area, offset by half the source radius on each side.
     */
    private final RectF sourceBounds = new RectF();
    /**
     * Area of the rendered outline in bitmap pixels, set by renderOutline; drawContent scales by
     * its size and offsets by its corner.
     */
    private final Rect maskBounds = new Rect();
    private final Paint fillPaint2;
    private final Paint strokePaint3;
    /**
     * Outline thickness as a percentage of the source radius; the stroke width is radius *
     * outlineSize / 100.
     */
    private int outlineSize = 10;
    private final ShapeGradient fillStyle = new ShapeGradient(Color.WHITE, Color.WHITE);
    private boolean keepAspectRatio = false;
    private boolean inverted = false;
    private final Path scratchPath = new Path();
    private final PathMeasure pathMeasure = new PathMeasure();
    /**
     * Raised whenever the source or the read state changes; renderOutline clears it and renders at
     * most once per raise.
     */
    private boolean needsRedraw = true;

    public MaskObject(Context context) {
        super(context);
        maskBitmap = new BitmapHolder(context);
        maskRenderer = new BitmapCache(context, "LGraphicMaskObject", maskBitmap);
        fillPaint2 = new Paint();
        fillPaint2.setAntiAlias(true);
        fillPaint2.setDither(false);
        fillPaint2.setFilterBitmap(true);
        fillPaint2.setColor(Color.WHITE);
        fillPaint2.setStyle(Paint.Style.FILL);
        strokePaint3 = new Paint();
        strokePaint3.setAntiAlias(true);
        strokePaint3.setDither(false);
        strokePaint3.setFilterBitmap(true);
        strokePaint3.setStrokeJoin(Paint.Join.ROUND);
        strokePaint3.setStrokeCap(Paint.Cap.ROUND);
        strokePaint3.setColor(Color.WHITE);
        // SRC mode makes the transparent fill and stroke of inverted mode overwrite the black
        // rectangle instead of blending over it and leaving it black.
        strokePaint3.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        maskArea = GraphicSettings.getMaxPixels();
    }

    @Override
    public void setFlipX(boolean mirrored) {
        // The flip state is compared before the super call, because that call changes it.
        boolean changed = isFlippedX() != mirrored;
        super.setFlipX(mirrored);
        if (hasOuterShadow() && changed) {
            redrawMask(false);
        }
    }

    @Override
    public void setFlipY(boolean flipped) {
        boolean changed = isFlippedY() != flipped;
        super.setFlipY(flipped);
        if (hasOuterShadow() && changed) {
            redrawMask(false);
        }
    }

    @Override
    public void resetLockRatio(boolean enabled) {
        super.resetLockRatio(enabled);
        // Only a real change acts; switching the lock on calls onReset, which resizes the object
        // to the source's expanded aspect ratio.
        if (enabled != keepAspectRatio) {
            keepAspectRatio = enabled;
            if (enabled) {
                onReset();
            }
        }
    }

    private void redrawMask(boolean resizeCache) {
        // Without an outer shadow the cache is cleared and nothing is copied.
        if (!hasOuterShadow()) {
            clearMask();
            return;
        }
        if (resizeCache) {
            maskRenderer.prepare(maskBounds.width(), maskBounds.height(), true);
        }
        Canvas canvas = maskRenderer.getCanvas();
        if (canvas == null) {
            return;
        }
        if (!maskBitmap.hasBitmap()) {
            return;
        }
        // Offsetting by -maskBounds.left and -maskBounds.top places the outline's area at the
        // cache origin; drawContent passes the same offsets when drawing the shadow.
        BitmapUtils.drawBitmapAntiAlias(canvas, maskBitmap.getBitmap(), -maskBounds.left, -maskBounds.top, fillPaint2, false);
        maskRenderer.setBlur(getShadowBlur());
    }

    private void clearMask() {
        maskRenderer.clear();
    }

    private void renderOutline() {
        if (!needsRedraw) {
            return;
        }
        needsRedraw = false;
        if (maskSource == null) {
            return;
        }
        if (!maskBitmap.hasBitmap()) {
            return;
        }
        // Example: radius 40 and outlineSize 10 give an inset of 40 * 10 / 100 / 2 = 2 units on
        // each side of the source bounds.
        float inset = ((maskSource.radius * outlineSize) / 100.0f) / 2.0f;
        maskBounds.set(
                (int) ((sourceBounds.left - inset) * maskScale),
                (int) ((sourceBounds.top - inset) * maskScale),
                (int) ((sourceBounds.right + inset) * maskScale),
                (int) ((sourceBounds.bottom + inset) * maskScale));
        Canvas canvas = new Canvas(maskBitmap.getBitmap());
        // The bitmap is reused between renders, so it is cleared fully before drawing.
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        canvas.scale(maskScale, maskScale);
        // In inverted mode the whole expanded area is filled black first, so the path drawn next
        // is cut out of it rather than added.
        if (inverted) {
            strokePaint3.setColor(Color.BLACK);
            strokePaint3.setStyle(Paint.Style.FILL);
            canvas.drawRect(sourceBounds.left - inset, sourceBounds.top - inset, sourceBounds.right + inset, sourceBounds.bottom + inset, strokePaint3);
        }
        // The source path is in its own coordinates with its bounds' corner at the origin; this
        // shift lands it on sourceBounds.
        canvas.translate(sourceBounds.left - maskSource.bounds.left, sourceBounds.top - maskSource.bounds.top);
        // The stroke below keeps this color, so in inverted mode the stroke also cuts out instead
        // of adding.
        strokePaint3.setColor(inverted ? Color.TRANSPARENT : Color.BLACK);
        strokePaint3.setStyle(Paint.Style.FILL);
        canvas.drawPath(maskSource.path, strokePaint3);
        strokePaint3.setStyle(Paint.Style.STROKE);
        // A stroke of width 2 * inset reaches exactly inset beyond the path edge, filling the
        // margin added to maskBounds above.
        strokePaint3.setStrokeWidth(inset * 2.0f);
        pathMeasure.setPath(maskSource.path, false);
        // Stroke every contour of the source path separately
        do {
            scratchPath.reset();
            // getSegment over the full length with startWithMoveTo true copies the current contour
            // on its own; the do-while handles the first contour before nextContour moves on.
            pathMeasure.getSegment(0.0f, pathMeasure.getLength(), scratchPath, true);
            if (!scratchPath.isEmpty()) {
                canvas.drawPath(scratchPath, strokePaint3);
            }
        } while (pathMeasure.nextContour());
        BitmapUtils.releaseCanvas(canvas);
        // maskBounds may have changed size, so the shadow cache is resized before it is refilled.
        redrawMask(true);
    }

    @Override
    protected void drawContent(Canvas canvas, boolean smooth, boolean noShadow, int type, float alpha) {
        super.drawContent(canvas, smooth, noShadow, type, alpha);
        if (maskSource == null) {
            return;
        }
        if (!maskBitmap.hasBitmap()) {
            return;
        }
        renderOutline();
        float targetWidth = getWidth();
        float targetHeight = getBoundsHeight();
        float inset = ((maskSource.radius * outlineSize) / 100.0f) / 2.0f;
        int drawAlpha = getScaledAlpha(type, alpha);
        boolean metadataOnly = isRotated();
        BlendModeSetting blendModeSetting = getBlendModeFor(type);
        canvas.save();
        // Maps maskBounds pixels onto the object's width and height; Math.max(..., 1) keeps an
        // empty maskBounds from dividing by zero.
        canvas.scale(targetWidth / Math.max(maskBounds.width(), 1), targetHeight / Math.max(maskBounds.height(), 1));
        int flipH = isFlippedX() ? -1 : 1;
        int flipV = isFlippedY() ? -1 : 1;
        if (flipH != 1 || flipV != 1) {
            // Flips mirror around the center of the mask area, so the drawing stays in place.
            canvas.scale(flipH, flipV, maskBounds.width() / 2.0f, maskBounds.height() / 2.0f);
        }
        if (!noShadow && hasOuterShadow()) {
            float diag = (float) Math.sqrt((double) ((maskBounds.width() * maskBounds.width()) + (maskBounds.height() * maskBounds.height())));
            // The distance is a percentage of one fifth of the mask diagonal. Example: a 300x400
            // mask has a diagonal of 500, and a distance setting of 50 gives 0.2 * 500 * 50 / 100
            // = 50 mask pixels.
            float distance = ((0.2f * diag) * getShadowDistance()) / 100.0f;
            float angle = getShadowRadians();
            float shadowX = (float) (Math.cos((double) angle) * distance);
            float shadowY = (float) (Math.sin((double) angle) * distance);
            if (getRotation() != 0.0f) {
                // The offset is rotated by the negative of the shape's rotation, converting
                // degrees to radians.
                float rad = (float) ((-getRotation() * Math.PI) / 180.0d);
                float sinR = (float) Math.sin((double) rad);
                float cosR = (float) Math.cos((double) rad);
                float rx = (shadowX * cosR) - (shadowY * sinR);
                float ry = (shadowX * sinR) + (shadowY * cosR);
                shadowX = rx;
                shadowY = ry;
            }
            if (isMirroredX()) {
                shadowX = -shadowX;
            }
            if (isMirroredY()) {
                shadowY = -shadowY;
            }
            // The canvas is already flipped above, so negating the offset for each flip cancels
            // that flip for the shadow offset.
            float offsetX = isFlippedX() ? -shadowX : shadowX;
            float offsetY = isFlippedY() ? -shadowY : shadowY;
            maskRenderer.drawShadow(canvas, getShadowBlur(), offsetX, offsetY, getShadowedColor(drawAlpha), blendModeSetting, metadataOnly, -maskBounds.left, -maskBounds.top, false);
        }
        fillPaint2.setAlpha(drawAlpha);
        BlendModeSetting.applyBlendModulate(blendModeSetting, fillPaint2, false);
        // The gradient starts inset * maskScale past maskBounds' corner and spans the source
        // bounds in mask pixels, so the outline margin does not stretch it.
        fillPaint2.setShader(fillStyle.getShader(maskBounds.left + (inset * maskScale), maskBounds.top + (inset * maskScale), maskScale * sourceBounds.width(), maskScale * sourceBounds.height(), fillStyle.getAngle()));
        fillPaint2.setFilterBitmap(smooth);
        BitmapUtils.drawBitmapAntiAlias(canvas, maskBitmap.getBitmap(), -maskBounds.left, -maskBounds.top, fillPaint2, metadataOnly);
        // fillPaint2 is shared with redrawMask, so filtering, shader, blend and alpha are set back
        // to their defaults after drawing.
        fillPaint2.setFilterBitmap(true);
        fillPaint2.setShader(null);
        BlendModeSetting.applyBlend(null, fillPaint2);
        fillPaint2.setAlpha(255);
        canvas.restore();
    }

    // Returns true when the stored state differs from the current one
    @Override
    protected boolean isStateChanged(ParamStore e) {
        if (super.isStateChanged(e)) {
            return true;
        }
        if (outlineSize != e.getInt("outlineSize", outlineSize)) {
            return true;
        }
        // The gradient is compared through its spec string, the same form writeState stores under
        // "fillColor".
        if (!fillStyle.toSpecString().equals(e.getString("fillColor", fillStyle.toSpecString()))) {
            return true;
        }
        if (keepAspectRatio != e.getBoolean("keepAspectRatio", keepAspectRatio)) {
            return true;
        }
        return inverted != e.getBoolean("inverted", inverted);
    }

    @Override
    public void onBoundsChanged(int left, int top, int right, int bottom) {
        super.onBoundsChanged(left, top, right, bottom);
        if (maskSource == null) {
            return;
        }
        // Fits the source's expanded size into 60% of the new box, keeping its aspect ratio and
        // centering it. Example: a 1000x500 box, a 200x100 source, radius 40 and outlineSize 10
        // give 204x104; the scale is min(600/204, 300/104) ≈ 2.885, which gives about 588x300
        // starting at x ≈ 206.
        float expand = (maskSource.radius * outlineSize) / 100.0f;
        float sw = maskSource.bounds.width() + expand;
        float sh = maskSource.bounds.height() + expand;
        float scale = Math.min(((right - left) * 0.6f) / sw, ((bottom - top) * 0.6f) / sh);
        sw *= scale;
        sh *= scale;
        float x0 = (left + right - sw) / 2.0f;
        float y0 = (top + bottom - sh) / 2.0f;
        setBoundsRounded(x0, y0, x0 + sw, y0 + sh);
    }

    @Override
    protected void readState(ParamStore e) {
        super.readState(e);
        outlineSize = e.getInt("outlineSize", outlineSize);
        String color = e.getString("color", "");
        // A non-empty "color" entry takes precedence: it is read again as an int and used for both
        // gradient stops; otherwise the "fillColor" spec is parsed.
        if (color == null || color.isEmpty()) {
            fillStyle.parseSpec(e.getString("fillColor", fillStyle.toSpecString()));
        } else {
            int c = e.getInt("color", Color.WHITE);
            fillStyle.initFromSpec("", c, c);
        }
        keepAspectRatio = e.getBoolean("keepAspectRatio", keepAspectRatio);
        inverted = e.getBoolean("inverted", inverted);
        // Brings the bitmap in line with the stored "bitmapValid" flag. If allocation fails it is
        // only logged and no bitmap is left, so drawContent draws no outline.
        if (e.getBoolean("bitmapValid", maskBitmap.hasBitmap())) {
            if (!maskBitmap.hasBitmap()) {
                try {
                    prepareBitmap();
                } catch (LException ex) {
                    Logger.error(ex);
                }
            }
        } else if (maskBitmap.hasBitmap()) {
            maskBitmap.recycle();
            maskRenderer.clear();
        }
        // Any of the fields read above can change the outline, so a render is forced on the next
        // draw.
        needsRedraw = true;
    }

    @Override
    protected void readStateInternal(ParamStore e) {
        BaseShape shape;
        ShapeInfo shapeInfo = null;
        Context context = getContext();
        // A temporary shape is rebuilt from the stored type and state just to obtain its
        // ShapeInfo. Only "text" and "shape" are recognized; any other type, or a missing key,
        // leaves the source null.
        String type = e.getString("sourceType", null);
        String state = e.getString("sourceState", null);
        if ((type != null) && (state != null)) {
            ParamStore paramStore = new ParamStore();
            paramStore.parse(state);
            if ("text".equals(type)) {
                shape = new GraphicTextObject(context);
            } else {
                shape = "shape".equals(type) ?
                        ShapeFactory.getInstance(context).createShape(context, paramStore.getString("shapeType", ""), null, true) : null;
            }
            if (shape != null) {
                shape.loadState(paramStore);
                shapeInfo = shape.getFillStyle();
                shape.clearCustomProperties();
            }
        }
        // The source and mask sizes are set before the base state is read; prepareBitmap returns
        // without a bitmap while maskWidth or maskHeight is zero.
        setSource(shapeInfo);
        super.readStateInternal(e);
    }

    @Override
    public void setShadowBlur(int value) {
        boolean wasOuter = hasOuterShadow();
        int oldBlur = getShadowBlur();
        super.setShadowBlur(value);
        // Switching the outer shadow on or off resizes or clears the cache. A blur change alone
        // only refills it, and only while the cache is enabled.
        if (hasOuterShadow() != wasOuter) {
            redrawMask(true);
        } else if (hasOuterShadow() && maskRenderer.isEnabled() && oldBlur != getShadowBlur()) {
            redrawMask(false);
        }
    }

    @Override
    protected void writeState(ParamStore e) {
        super.writeState(e);
        e.putInt("outlineSize", outlineSize);
        e.putString("fillColor", fillStyle.toSpecString());
        e.putBoolean("keepAspectRatio", keepAspectRatio);
        e.putBoolean("inverted", inverted);
        // Lets readState allocate or release the bitmap to match when this state is loaded.
        e.putBoolean("bitmapValid", maskBitmap.hasBitmap());
    }

    @Override
    public boolean isKeepAspectRatio() {
        return keepAspectRatio;
    }

    @Override
    protected void writeStateInternal(ParamStore e) {
        super.writeStateInternal(e);
        // Nothing is written for the source when no source is set.
        if ((maskSource != null) && (maskSource.type != null) && (maskSource.attributes != null)) {
            e.putString("sourceType", maskSource.type);
            e.putString("sourceState", maskSource.attributes.serialize());
        }
    }

    @Override
    public void setShadowDistance(int value) {
        boolean wasOuter = hasOuterShadow();
        super.setShadowDistance(value);
        // Only switching the outer shadow on or off touches the cache; the distance itself is
        // applied in drawContent.
        if (hasOuterShadow() != wasOuter) {
            redrawMask(true);
        }
    }

    @Override
    public float getAspectScale(float value, boolean horizontal) {
        if (keepAspectRatio && (maskSource != null)) {
            float sw = maskSource.bounds.width();
            float sh = maskSource.bounds.height();
            // Uses the source's unexpanded bounds. Example: a 200x100 source with horizontal true
            // turns 50 into 50 * 100 / 200 = 25, and a non-positive source side returns the value
            // unchanged.
            return ((sw <= 0.0f) || (sh <= 0.0f)) ? value : horizontal ? ((value * sh) / sw) : ((value * sw) / sh);
        }
        return super.getAspectScale(value, horizontal);
    }

    @Override
    public BaseShape createInstance(Context context) {
        MaskObject shape = new MaskObject(context);
        // copyFrom shares the same source reference but not the bitmap; allocation happens below,
        // and on failure no instance is returned.
        shape.copyFrom(this);
        try {
            shape.prepareBitmap();
        } catch (LException ex) {
            Logger.error(ex);
            return null;
        }
        return shape;
    }

    @Override
    public ShapeInfo getFillStyle() {
        return maskSource;
    }

    @Override
    public void onReset() {
        super.onReset();
        if (maskSource == null) {
            return;
        }
        if (!keepAspectRatio) {
            return;
        }
        float sw = maskSource.bounds.width();
        float sh = maskSource.bounds.height();
        float w = getWidth();
        float h = getBoundsHeight();
        if ((sw <= 0.0f) || (sh <= 0.0f)) {
            return;
        }
        if ((w <= 0.0f) || (h <= 0.0f)) {
            return;
        }
        float expand = (maskSource.radius * outlineSize) / 100.0f;
        float expandedWidth = sw + expand;
        float expandedHeight = sh + expand;
        // Keep the diagonal length while switching to the source's aspect ratio
        float diag = (float) Math.sqrt((w * w) + (h * h));
        // Example: a 300x400 object has a diagonal of 500, and a 204x104 expanded source has a
        // diagonal of about 229, so the ratio is about 2.18 and the new size is about 445x227.
        float ratio = diag / ((float) Math.sqrt((expandedWidth * expandedWidth) + (expandedHeight * expandedHeight)));
        resizeAround(expandedWidth * ratio, expandedHeight * ratio);
    }

    @Override
    public void clearCustomProperties() {
        super.clearCustomProperties();
        // After this, drawing skips the outline until prepareBitmap runs again.
        maskBitmap.recycle();
        maskRenderer.clear();
    }

    @Override
    protected void applyConstraints(RectF boundsArg, RectF snapGap, int option, boolean isResize) {
        if (!keepAspectRatio) {
            super.applyConstraints(boundsArg, snapGap, option, isResize);
            return;
        }
        // With the lock on but no usable source, no constraint is applied and the super call is
        // skipped.
        if (maskSource == null) {
            return;
        }
        float sw = maskSource.bounds.width();
        float sh = maskSource.bounds.height();
        if ((sw <= 0.0f) || (sh <= 0.0f)) {
            return;
        }
        float expand = (maskSource.radius * outlineSize) / 100.0f;
        float expandedWidth = sw + expand;
        float expandedHeight = sh + expand;
        applyAspectRatio(boundsArg, snapGap, option, expandedWidth, expandedHeight);
    }

    public void copyFrom(MaskObject original) {
        super.copyFrom(original);
        outlineSize = original.outlineSize;
        fillStyle.copyFrom(original.fillStyle);
        keepAspectRatio = original.keepAspectRatio;
        inverted = original.inverted;
        // setSource recomputes scale, sizes and sourceBounds and raises needsRedraw; the bitmap
        // itself is not copied, so prepareBitmap must follow, as createInstance does.
        setSource(original.maskSource);
    }

    public void prepareBitmap() throws LException {
        // The old bitmap and cache are released first, so a null source or a zero size leaves the
        // object without a bitmap.
        maskBitmap.recycle();
        maskRenderer.clear();
        if (maskSource == null) {
            return;
        }
        if ((maskWidth <= 0) || (maskHeight <= 0)) {
            return;
        }
        maskBitmap.setBitmap(BitmapUtils.createBitmap(maskWidth, maskHeight, Bitmap.Config.ALPHA_8));
    }

    public ShapeGradient getFillStyle2() {
        return fillStyle;
    }

    public boolean isInverted() {
        return inverted;
    }

    public int getOutlineSize() {
        return outlineSize;
    }

    public void markNeedsRedraw() {
        needsRedraw = true;
    }

    public void setFillStyle(ShapeGradient style) {
        fillStyle.copyFrom(style);
    }

    public void setInverted(boolean inverted) {
        // Does not raise needsRedraw; the outline changes only after markNeedsRedraw or another
        // call that raises it.
        this.inverted = inverted;
    }

    public void setSource(ShapeInfo shapeInfo) {
        maskSource = shapeInfo;
        if (null != shapeInfo) {
            float sw = maskSource.bounds.width();
            float sh = maskSource.bounds.height();
            float expand = maskSource.radius;
            float expandedWidth = sw + expand;
            float expandedHeight = sh + expand;
            float expandedBoundsArea = expandedWidth * expandedHeight;
            // Scale so that the mask bitmap holds about maskArea pixels
            maskScale = (float) Math.sqrt(maskArea / expandedBoundsArea);
            maskWidth = Math.max((int) (expandedWidth * maskScale), 1);
            maskHeight = Math.max((int) (expandedHeight * maskScale), 1);
            sourceBounds.set(expand / 2.0f, expand / 2.0f, expand / 2.0f + sw, expand / 2.0f + sh);
        } else {
            maskScale = 1;
            maskWidth = 0;
            maskHeight = 0;
            sourceBounds.set(0, 0, 0, 0);
        }
        needsRedraw = true;
    }

    public void setOutlineSize(int size) {
        // Like setInverted, this takes effect in the bitmap only once needsRedraw is raised.
        outlineSize = size;
    }
}
