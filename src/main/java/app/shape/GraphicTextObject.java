/*
 * Keeps a text shape: it turns a template string into wrapped lines, lays them out with a shared
 * Paint, and draws them scaled into the shape's box with background, outline, outer and inner
 * shadow, blur and an optional warp. setText or readState rebuild the lines list;
 * updateLayoutBounds then lays them out once at font size 100 to get the unscaled base size and
 * again at the current fontSize, leaving bounds14, ascent, descent, lineSize and longestLineIndex
 * for drawText and getFillStyle to read. Those fields, the matrix and the paint are overwritten by
 * every layout, so each reader lays out again first. Size changes flow the other way: scale,
 * moveTo and onRelease derive fontSize from the current bounds, and onReset resizes the box to fit
 * the new layout.
 */
package app.shape;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.compat2.CanvasCompat;
import app.storage2.TemplateFormatter;

/**
 * 图形 - 文本。
 */
public class GraphicTextObject extends BaseShape {
    /**
     * Raw text before template substitution; the formatted, wrapped result lives in lines.
     */
    private String text = "";
    /**
     * Owned copy of the substitution values; setText and copyFrom clear and refill it, so callers'
     * maps are never kept.
     */
    private final Map<String, Object> textMap = new HashMap<>();
    /**
     * Passed unchanged to TextSegment.wrap for each paragraph; -1 is the default used when reading
     * and comparing state.
     */
    private int wrapLength = -1;
    private boolean wrapBreakWord = false;
    /**
     * One segment per wrapped line. Layout writes each segment's bounds, widths, advance and
     * extent; drawText also writes x, baseline and path, so segments are mutable layout state, not
     * plain text.
     */
    private final ArrayList<TextSegment> lines = new ArrayList<>();
    private FontFace font = FontFace.getDefault();
    private String fontSource = "";
    private boolean fontVectorMode = true;
    private int fontStyle = Typeface.NORMAL;
    /**
     * 0 means unsized: onBoundsChanged then picks a size that fits the bounds. Otherwise
     * updateFontSize derives it from the box height (or width when vertical).
     */
    private float fontSize = 0;
    private final ShapeGradient fillColor = new ShapeGradient(0xFFFFFFFF, 0xFFFFFFFF);
    private final ShapeGradient outlineColor2 = new ShapeGradient(0xFF000000, 0xFF000000);
    /**
     * Both default stops have a zero alpha byte in the ARGB int, unlike the opaque fill and
     * outline defaults.
     */
    private final ShapeGradient backgroundColor = new ShapeGradient(0xFFFFFF, 0xFFFFFF);
    /**
     * Percent of 15% of fontSize; at fontSize 100 the default 32 gives a 4.8 px stroke before
     * scaling to the box.
     */
    private int outlineSize = 32;
    /**
     * 0 left, 1 centre, 2 right for horizontal lines; setTextAlign maps anything else to 1, while
     * readState stores the raw value.
     */
    private int textAlign = 1;
    /**
     * 0 top, 1 centre, 2 bottom; 3 is accepted by the setter but falls into the fallback branches
     * of layout and drawing.
     */
    private int verticalAlign = 1;
    /**
     * 0 horizontal; 1 and 2 are vertical, and 2 places the lines in reverse order.
     */
    private int orientation = 0;
    /**
     * Percent of the font size: horizontal layout hands it to Paint.setLetterSpacing in ems,
     * vertical layout stretches each character cell by it instead. readState clamps it to -25..25.
     */
    private int letterSpacing = 0;
    /**
     * Percent of the font height used as the line pitch; readState clamps it to 50..150.
     */
    private int lineHeight = 100;
    /**
     * Percent of the font size on each side, so the pixel total is doubled: paddingX 10 at
     * fontSize 40 gives 8 px of width.
     */
    private int paddingX = 10, paddingY = 10;
    private int backgroundRound = 0;
    /**
     * Bitmask handed to CornerPath.addRoundRectCorners; the default sets the four low bits.
     */
    private int backgroundRoundCorners = 0x0F;
    /**
     * Used only by onBoundsChanged, when useInitialPosition is set, to move the centred box.
     */
    private final Alignment initialPosition = new Alignment(true);
    private boolean useInitialPosition = true;
    /**
     * Mirrored from resetLockRatio; makes onReset, applyConstraints and getAspectScale follow the
     * base width/height ratio.
     */
    private boolean keepAspectRatio = false;
    /**
     * Blur levels are kept in 0..100 by their setters; each matching filter is built from 100
     * minus the level.
     */
    private int textBlur = 0;
    private int outlineBlur = 0;
    private int backgroundBlur = 0;
    /**
     * Non-empty warps only take effect for horizontal text; vertical text ignores them throughout.
     */
    private TextOnPath warp = new TextOnPath();
    private final RenderCache renderCache = new RenderCache();

    /**
     * Scales layout units to box pixels; drawText adds the padding offset by translating the
     * canvas, getFillStyle by translating the matrix.
     */
    private final Matrix matrix = new Matrix();
    /**
     * Union of all line bounds in layout units after the last layout. Horizontal: left/right from
     * the widest line, height lineSize times line count. Vertical: top/bottom from the tallest
     * column, width lineSize times line count.
     */
    private final Rect bounds14 = new Rect();
    /**
     * Total padding on both sides together, in layout units of the current fontSize.
     */
    private float paddingPxX = 0, paddingPxY = 0; // padding 转为像素
    private float baseWidth, baseHeight; //  fontSize=100 时未缩放的大小
    private float scaledWidth, scaledHeight; //  当前 fontSize 对应的大小
    /**
     * Orientation that baseWidth/baseHeight were measured in; onReset compares it before and after
     * relayout to detect an orientation change.
     */
    private int cachedOrientation = 0;//baseWidth,baseHeight对应的方向
    /**
     * ascent and descent are the font metrics widened by every line's bounds; lineSize is the line
     * (or column) pitch.
     */
    private int ascent = 0, descent = 0, lineSize = 0;
    /**
     * Widest line when horizontal, tallest column when vertical; ties go to the later line because
     * the tests use >=. Stays -1 only when there are no lines.
     */
    private int longestLineIndex = -1;
    
    /**
     * Single paint shared by layout, drawing and getFillStyle; every pass resets the style,
     * shader, mask filter and colour it needs before use.
     */
    private final Paint paint;
    /**
     * Scratch path for one vertical glyph before it is appended to the line path.
     */
    private final Path glyphPath = new Path();
    private final Paint.FontMetricsInt fontMetrics = new Paint.FontMetricsInt();
    /**
     * Null until a blur setter runs or after clearCustomProperties; drawText applies them only
     * when not in drawing mode.
     */
    private BlurMaskFilter fillBlurFilter = null, outlineBlurFilter = null, backgroundBlurFilter = null;
    private RectF backgroundRect;
    private Path backgroundPath;
    /**
     * Created on the first draw with an inner shadow and reused afterwards.
     */
    private PorterDuffXfermode srcAtopMode = null;
    /**
     * Filter caches keyed by blur radius, so shadows of unchanged size reuse one filter between
     * draws.
     */
    private final BlurMaskCache shadowBlurCache = new BlurMaskCache("LGraphicTextObject.Shadow");
    private final BlurMaskCache innerShadowBlurCache = new BlurMaskCache("LGraphicTextObject.InnerShadow");

    public GraphicTextObject(Context context) {
        super(context);
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setDither(false);
        p.setFilterBitmap(true);
        p.setStrokeJoin(Paint.Join.ROUND);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setColor(Color.WHITE);
        paint = p;
        // The cap is set to round first and then passed to PaintCompat.setButtCap; the final cap
        // is whatever that helper sets.
        PaintCompat.setButtCap(paint);
    }

    /**
     * Writes a map under the same textMap key that readState reads and writeState writes.
     */
    public static void writeTextMap(ParamStore p, Map<String, Object> map) {
        p.putMap("textMap", map);
    }

    // 解析逗号分隔的整数；数量不足或解析失败时全部置为 -1
    private static int[] parseIntArray(String s, int[] m) {
        int n = m.length;
        String[] vs = s.split(",");
        // Values beyond n are ignored: "5,6,7" with n 2 gives {5,6}. A bad token or too few values
        // makes every slot -1, replacing the caller's defaults in place.
        if (vs.length >= n) {
            int i;
            for (i = 0; i < n; i++) {
                try {
                    m[i] = Integer.parseInt(vs[i]);
                } catch (Throwable e) {
                    break;
                }
            }
            if (i >= n) return m;
        }
        for (int i = 0; i < n; i++) m[i] = -1;
        return m;
    }

    /**
     * Inverts the layout height formula, height = fontSize × (lines × lineHeight + 2 × padding) /
     * 100. A 240 px box with 2 lines, lineHeight 100 and paddingY 10 gives 240 × 100 / 220 ≈
     * 109.1. Empty text counts as one line, so the divisor stays positive.
     */
    private void updateFontSize() {
        if (isVertical()) {
            fontSize = getWidth() * 100f / (Math.max(lines.size(), 1) * lineHeight + paddingX * 2);
        } else {
            fontSize = getBoundsHeight() * 100f / (Math.max(lines.size(), 1) * lineHeight + paddingY * 2);
        }
    }

    /**
     * 更新文本布局。并计算 fontSize=100 时对应的大小(baseWidth,baseHeight)
     *
     * @param measure 是否需要测量每个字符。一般情况下仅绘制时需要的测量，而获取边界等不需要
     */
    private void updateLayoutBounds(boolean measure) {
        // The caller's size is saved while a layout at 100 measures the base size, which is
        // independent of the current scale.
        float fontSize = this.fontSize;
        this.fontSize = 100;
        // 基础大小
        Typeface typeface = font.getTypeface(getContext());
        Typeface layoutTypeface = typeface;
        layoutWithFont(typeface, false);
        // An empty layout would make baseWidth or baseHeight zero and break every ratio below, so
        // the default typeface (null) is tried; the same fallback is then reused for the real
        // layout.
        if ((bounds14.width() <= 0 || bounds14.height() <= 0) && typeface != null) {
            // 尝试使用默认字体。必须要有一个有效的 W,H
            layoutTypeface = null;
            layoutWithFont(null, false);
        }
        // fontSize is 100 here, so this adds paddingX × 2 layout units of padding.
        baseWidth = bounds14.width() + this.fontSize * paddingX * 2 / 100f;
        baseHeight = bounds14.height() + this.fontSize * paddingY * 2 / 100f;
        cachedOrientation = orientation;
        // 布局
        this.fontSize = fontSize;
        layoutWithFont(layoutTypeface, measure);
        // Afterwards the paint holds the font's own typeface for the drawing that follows.
        paint.setTypeface(typeface);
        paddingPxX = paddingX * this.fontSize * 2 / 100f;
        paddingPxY = paddingY * this.fontSize * 2 / 100f;
        // The side that grows with line count comes from the pitch formula, the other from the
        // base aspect ratio. Horizontal at fontSize 50, 2 lines, lineHeight 100, paddingY 10:
        // paddingPxY 10, scaledHeight 110, and a 400×220 base gives scaledWidth 200.
        if (isVertical()) {
            scaledWidth = paddingPxX + this.fontSize * Math.max(lines.size(), 1) * lineHeight / 100f;
            scaledHeight = baseHeight * scaledWidth / baseWidth;
        } else {
            scaledHeight = paddingPxY + this.fontSize * Math.max(lines.size(), 1) * lineHeight / 100f;
            scaledWidth = baseWidth * scaledHeight / baseHeight;
        }
    }

    /**
     * Synchronized on this object; both branches overwrite the paint and the shared layout fields.
     */
    private synchronized void layoutWithFont(Typeface font, boolean measure) {
        if (isVertical()) {
            layoutVertical(font, measure);
        } else {
            layoutHorizontal(font, measure);
        }
    }

    private void layoutHorizontal(Typeface font, boolean measure) {
        paint.setAlpha(getAlpha());
        paint.setTypeface(font);
        // The size is truncated to an int, so fontSize 52.9 lays out as 52.
        paint.setTextSize((int) fontSize);
        paint.setLetterSpacing(letterSpacing / 100f);
        paint.setStyle(Paint.Style.FILL);
        TextStyleHelper.applyStyle(paint, (fontStyle & Typeface.BOLD) != 0, (fontStyle & Typeface.ITALIC) != 0);
        paint.getFontMetricsInt(fontMetrics);
        // 以字体的 ascent(负) ~ descent 为初值，再按各行边界扩展
        int ascent = this.fontMetrics.ascent, descent = this.fontMetrics.descent;

        // 布局每一行，计算出正确的 bounds
        TextSegment seg;
        int line, n = lines.size(), m = -1, m0 = 0;
        for (line = 0; line < n; line++) {
            seg = lines.get(line);
            // measureBounds updates seg.bounds for the current paint, so bounds are read only after
            // this call.
            seg.style.measureBounds(paint, seg.bounds);
            // Per-character widths are only needed by the warp; other callers skip the measureText
            // loop.
            if (measure) {
                seg.advance = seg.extent = 0;
                for (int i = 0, c = seg.offsetCount; i < c; i++) {
                    // mapIndex turns the i-th character offset into a displayText index, so widths
                    // are per mapped character, not per UTF-16 unit.
                    float w = paint.measureText(seg.displayText, seg.mapIndex(i), seg.mapIndex(i + 1));
                    seg.widths[i] = w;
                    seg.advance += w;
                    if (w > seg.extent) seg.extent = w;
                }
            }
            // The first line sets all four edges; later lines widen only left and right, because
            // the height is rebuilt from the pitch below.
            if (line <= 0) bounds14.set(seg.bounds);
            else {
                if (seg.bounds.left < bounds14.left) bounds14.left = seg.bounds.left;
                if (seg.bounds.right > bounds14.right) bounds14.right = seg.bounds.right;
            }
            if (seg.bounds.top < ascent) ascent = seg.bounds.top;
            if (seg.bounds.bottom > descent) descent = seg.bounds.bottom;
            if (m < 0 || seg.bounds.width() >= m0) {
                m0 = seg.bounds.width();
                m = line;
            }
        }
        // 调整边界
        this.ascent = ascent;
        this.descent = descent;
        // With ascent -93, descent 24 and lineHeight 120, lineSize = 117 × 120 / 100 = 140 in
        // integer division.
        lineSize = (-ascent + descent) * lineHeight / 100;
        longestLineIndex = m;
        // The top stays that of the first line, so the height is exactly n pitches.
        bounds14.bottom = bounds14.top + lineSize * lines.size();
    }

    private void layoutVertical(Typeface font, boolean measure) {
        paint.setAlpha(getAlpha());
        paint.setTypeface(font);
        paint.setTextSize((int) fontSize);
        // Letter spacing is applied to the cell height instead, so the paint adds no horizontal
        // spacing to columns.
        paint.setLetterSpacing(0);
        paint.setStyle(Paint.Style.FILL);
        TextStyleHelper.applyStyle(paint, (fontStyle & Typeface.BOLD) != 0, (fontStyle & Typeface.ITALIC) != 0);
        paint.getFontMetricsInt(fontMetrics);
        // 字体的 ascent(负)、descent；竖排时每个字符按行的上下边界计算高度
        int ascent = this.fontMetrics.ascent, descent = this.fontMetrics.descent;

        TextSegment seg;
        int line, n = lines.size(), m = -1, w, m0 = 0, m1 = 0;
        for (line = 0; line < n; line++) {
            seg = lines.get(line);
            seg.style.measureBounds(paint, seg.bounds);
            int top = Math.min(ascent, seg.bounds.top); // 用作包围纵向的上边界
            int bottom = Math.max(descent, seg.bounds.bottom); // 用作包围纵向的下边界
            // Widths are measured whatever measure says, because vertical drawing always positions
            // each glyph from them.
            seg.advance = seg.extent = 0;
            w = 0;
            // With a 117 px cell a space takes (int)(117 × 0.36) = 42 px, so "ab c" is 117 × 3 +
            // 42 = 393 tall before letter spacing.
            int ofs = (int) ((bottom - top) * 0.36f); // 空格字符的垂直高度
            for (int i = 0, c = seg.offsetCount; i < c; i++) {
                float width = paint.measureText(seg.displayText, seg.mapIndex(i), seg.mapIndex(i + 1));
                seg.widths[i] = width;
                seg.advance += width;
                if (width > seg.extent) seg.extent = width;
                if (seg.displayText.charAt(seg.mapIndex(i)) == ' ') w += ofs;
                else w += bottom - top;
            }
            // lineStart and lineEnd store the full cell and the space cell here; vertical drawing
            // reads them back per character.
            seg.lineStart = bottom - top;
            seg.lineEnd = ofs;
            // The column is as wide as its widest glyph; with letterSpacing 10 the 393 px example
            // becomes (int)(top + 432.3), a height of 432.
            seg.bounds.set(0, top, (int) seg.extent, (int) (top + w * (1 + letterSpacing / 100f)));
            // The first column sets all edges; later columns widen only top and bottom, and the
            // width is rebuilt from the pitch.
            if (line <= 0) bounds14.set(seg.bounds);
            else {
                if (seg.bounds.top < bounds14.top) bounds14.top = seg.bounds.top;
                if (seg.bounds.bottom > bounds14.bottom) bounds14.bottom = seg.bounds.bottom;
            }
            if (seg.bounds.width() > m0) m0 = seg.bounds.width();
            if (m < 0 || seg.bounds.height() >= m1) {
                m1 = seg.bounds.height();
                m = line;
            }
        }
        // 调整边界
        this.ascent = ascent;
        this.descent = descent;
        // The pitch is the widest column scaled by lineHeight, so all columns share one spacing.
        lineSize = m0 * lineHeight / 100;
        longestLineIndex = m;
        bounds14.right = bounds14.left + lineSize * lines.size();
    }

    @Override
    public void scale(float scale) {
        // After the box is scaled, fontSize is taken from the new size and onReset fits the box to
        // the relaid text.
        super.scale(scale);
        updateFontSize();
        onReset();
    }

    public int getBackgroundRoundCorners() {
        return backgroundRoundCorners;
    }

    public int getTextBlur() {
        return textBlur;
    }

    public ShapeGradient getFillColor() {
        return fillColor;
    }

    // 横排且有变形时允许锁定宽高比
    @Override
    public boolean canLockRatio() {
        // Returning true allows ratio locking for horizontal text with a warp; all other cases
        // defer to super.
        return (isVertical() || warp.isEmpty()) ? super.canLockRatio() : true;
    }

    public FontFace getFont() {
        return font;
    }

    public String getFontSource() {
        return fontSource;
    }

    public int getFontStyle() {
        return fontStyle;
    }

    public boolean isFontVectorMode() {
        return fontVectorMode;
    }

    public int getLetterSpacing() {
        return letterSpacing;
    }

    public int getLineHeight() {
        return lineHeight;
    }

    public int getOrientation() {
        return orientation;
    }

    public ShapeGradient getOutlineColor() {
        return outlineColor2;
    }

    public int getOutlineSize() {
        return outlineSize;
    }

    public int getPaddingX() {
        return paddingX;
    }

    @Override
    public void resetLockRatio(boolean up) {
        super.resetLockRatio(up);
        // Kept in sync with the base class flag, since this class's sizing overrides read
        // keepAspectRatio directly.
        keepAspectRatio = up;
    }

    public int getPaddingY() {
        return paddingY;
    }

    public float getFontSize() {
        return fontSize;
    }

    public int getVerticalAlign() {
        return verticalAlign;
    }

    public boolean isWrapBreakWord() {
        return wrapBreakWord;
    }

    @Override
    public void moveTo(int dx, int dy) {
        super.moveTo(dx, dy);
        // A move can change the bounds the font size is derived from, so fontSize is recomputed
        // without resizing.
        updateFontSize();
    }

    public int getWrapLength() {
        return wrapLength;
    }

    public TextOnPath getWarp() {
        return warp;
    }

    public RenderCache getRenderCache() {
        return renderCache;
    }

    /**
     * The layout kept between draws: line bounds, per-character widths, the base and scaled sizes
     * and the longest line. It depends on the warp, which decides whether the widths are measured.
     */
    public class RenderCache {
        /**
         * Lays the text out again for the current warp, for example after the warp was replaced.
         */
        public void invalidate() {
            // Measures character widths exactly when drawText will use a warp, matching its
            // hasWarp test.
            updateLayoutBounds(!isVertical() && !warp.isEmpty());
        }
    }

    @Override
    protected void drawContent(Canvas canvas, boolean isDrawing, boolean excludeFrozen, int bgColor, float materialEffect) {
        super.drawContent(canvas, isDrawing, excludeFrozen, bgColor, materialEffect);
        // excludeFrozen is what drawText treats as isDrawing: when true, blur filters and both
        // shadows are skipped.
        drawText(canvas, excludeFrozen, bgColor, materialEffect);
    }

    // 方向为从上到下(1)或从下到上(2)时为竖排
    public boolean isVertical() {
        // Also false while an update is pending, so layout and drawing then use the horizontal
        // path.
        return (!isPendingUpdate() && (orientation == 1 || orientation == 2));
    }

    private void drawText(Canvas canvas, boolean isDrawing, int surfaceColor, float materialEffect) {
        float width = getWidth();
        float height = getBoundsHeight();
        int alpha = getScaledAlpha(surfaceColor, materialEffect);
        paint.setAlpha(alpha);
        BlendModeSetting blendMode = getBlendModeFor(surfaceColor);
        // A modulate blend decides how the inner-shadow layer below is composited.
        boolean modulate = BlendModeSetting.isModulate(blendMode);
        BlendModeSetting.applyBlend(blendMode, paint);

        // The background fills the whole box in box pixels, before flipping and before any text
        // scaling.
        if (!backgroundColor.isTransparent()) {
            // 绘制背景
            paint.setStyle(Paint.Style.FILL);
            paint.setShader(backgroundColor.getShader(0, 0, width, height, backgroundColor.getAngle()));
            if (!isDrawing) paint.setMaskFilter(backgroundBlurFilter);
            if (backgroundRound > 0) {
                if (backgroundRect == null) backgroundRect = new RectF();
                backgroundRect.set(0, 0, width, height);
                if (backgroundPath == null) backgroundPath = new Path();
                backgroundPath.reset();
                CornerPath.addRoundRectCorners(backgroundPath, backgroundRect, backgroundRound, backgroundRoundCorners);
                canvas.drawPath(backgroundPath, paint);
            } else {
                canvas.drawRect(0, 0, width, height, paint);
            }
            paint.setMaskFilter(null);
            paint.setShader(null);
        }

        boolean isFlipH = isFlippedX(), isFlipV = isFlippedY();
        // The flip is about the box centre and affects only what follows, so the background is not
        // mirrored.
        if (isFlipH || isFlipV) {
            canvas.scale(isFlipH ? -1 : 1, isFlipV ? -1 : 1, width / 2, height / 2);
        }

        // With no lines only the background is drawn; the flip transform stays on the canvas.
        if (lines.size() <= 0) return;

        boolean hasWarp = (!isVertical() && !warp.isEmpty());
        // Relaid out on every draw at the current fontSize, so edits to text or style appear
        // without a separate relayout call.
        updateLayoutBounds(hasWarp);
        paint.setAlpha(alpha);
        // 按对象大小缩放文本布局（含内边距）
        float boundsWidth = Math.max(bounds14.width(), 1f);
        float boundsHeight = Math.max(bounds14.height(), 1f);
        // Maps layout units plus padding onto the box: width 220, bounds 200 and paddingPxX 20
        // give scaleX 1.0 and offsetX 10.
        float scaleX = width / (boundsWidth + paddingPxX);
        float scaleY = height / (boundsHeight + paddingPxY);
        float offsetX = paddingPxX * scaleX / 2;
        float offsetY = paddingPxY * scaleY / 2;
        // Uniform quantities such as blur and stroke width use the smaller axis scale so they do
        // not stretch.
        float scale = Math.min(scaleX, scaleY);
        matrix.reset();
        matrix.postScale(scaleX, scaleY);
        canvas.translate(offsetX, offsetY);
        // Effects are fractions of fontSize: outline 0.15, shadow blur 0.1, shadow distance 0.5,
        // inner blur 0.1, inner distance 0.2, each times its percent. fontSize 80 with shadow
        // distance 50 gives a 20 px offset; angle 0 makes it (20, 0).
        float outlineSize = fontSize * 0.15f * this.outlineSize / 100;
        float shadowBlur = fontSize * 0.1f * getShadowBlur() / 100;
        float shadowDistance = fontSize * 0.5f * getShadowDistance() / 100;
        double shadowAngleRad = getShadowRadians();
        float shadowDX = (float) (shadowDistance * Math.cos(shadowAngleRad));
        float shadowDY = (float) (shadowDistance * Math.sin(shadowAngleRad));
        float innerBlur = fontSize * 0.1f * getInnerShadowBlur() / 100;
        float innerDistance = fontSize * 0.2f * getInnerShadowDistance() / 100;
        double innerAngleRad = getInnerShadowRadians();
        float innerDX = (float) (innerDistance * Math.cos(innerAngleRad));
        float innerDY = (float) (innerDistance * Math.sin(innerAngleRad));
        // 阴影偏移随旋转、镜像和翻转调整
        if (getRotation() != 0) {
            // The offset is turned by minus the shape rotation: rotation 90 turns (20, 0) into (0,
            // -20).
            float rotRad = (float) (-getRotation() * Math.PI / 180);
            float sin = (float) Math.sin(rotRad);
            float cos = (float) Math.cos(rotRad);
            float x = shadowDX * cos - shadowDY * sin;
            float y = shadowDY * cos + shadowDX * sin;
            shadowDX = x;
            shadowDY = y;
        }
        if (isMirroredX()) shadowDX = -shadowDX;
        if (isMirroredY()) shadowDY = -shadowDY;
        if (isFlipH) shadowDX = -shadowDX;
        if (isFlipV) shadowDY = -shadowDY;

        boolean hasShadow = !isDrawing && hasOuterShadow(); // 外阴影
        boolean hasInnerShadow = !isDrawing && hasInnerShadow(); // 内阴影
        // Glyph outlines are needed for vector mode, any stroke, vertical text or an inner shadow;
        // only otherwise is plain drawText used.
        boolean hasPath = (fontVectorMode || outlineSize > 0) || isVertical() || hasInnerShadow;
        TextSegment seg;
        int line, n = lines.size();

        float xScale, yScale;
        // Three modes: warp lays out each line along the warp and rescales effects by the warp's
        // shape scale; path mode keeps the canvas unscaled and scales paths and effects by the box
        // scale; plain mode scales the canvas, so every effect value stays in layout units.
        if (hasWarp) {
            float defaultLineSize = -ascent + descent;
            paint.setStrokeWidth(0);
            paint.setStyle(Paint.Style.FILL);
            Context ctx = getContext();
            for (line = 0; line < n; line++) {
                seg = lines.get(line);
                warp.layoutText(ctx, seg, bounds14.width(), defaultLineSize, scaleX, scaleY, ascent, descent, textAlign, paint);
            }
            // longestLineIndex is valid here, since the layout just run had at least one line.
            seg = lines.get(longestLineIndex);
            warp.computeScale(seg, bounds14.width() * scaleX, defaultLineSize * scaleY, ascent, descent);
            float wsx = warp.getShapeScaleX(), wsy = warp.getShapeScaleY();
            float xy = Math.min(wsx, wsy);
            shadowDX *= wsx;
            shadowDY *= wsy;
            shadowBlur *= xy;
            innerBlur = xy * innerBlur;
            // Shader extents are divided by the warp's own scale so gradients span the warped
            // text.
            xScale = scaleX / warp.getScaleX();
            yScale = scaleY / warp.getScaleY();
            innerDX *= wsx;
            innerDY *= wsy;
            outlineSize *= xy;
        } else if (hasPath) {
            shadowDX *= scaleX;
            shadowDY *= scaleY;
            shadowBlur = scale * shadowBlur;
            innerBlur = scale * innerBlur;
            innerDX *= scaleX;
            innerDY *= scaleY;
            xScale = scaleX;
            yScale = scaleY;
            outlineSize *= scale;
        } else {
            canvas.scale(scaleX, scaleY);
            scaleX = scaleY = xScale = yScale = 1;
        }

        // A floor of 1 so a zero blur setting still gives a positive radius.
        shadowBlur = Math.max(shadowBlur, 1);
        innerBlur = Math.max(innerBlur, 1);

        paint.setStyle(Paint.Style.FILL);
        // Set once; only the STROKE outline passes use it.
        paint.setStrokeWidth(outlineSize);

        if (isVertical()) {
            boolean isReverse = (orientation == 2);
            float baseline = -bounds14.top;
            float x = 0;
            // Each column is later centred in its pitch. Mode 0 shifts left by half the first
            // column's slack, so its glyphs start at 0; mode 2 shifts right by half the last
            // column's slack, so it ends at the bounds width; mode 1 shifts by a quarter of the
            // difference, halfway between the two.
            if (textAlign == 1) {
                int w = lineSize - lines.get(isReverse ? (n - 1) : 0).bounds.width();
                x += (lineSize - lines.get(isReverse ? 0 : (n - 1)).bounds.width() - w) * 0.25f;
            } else if (textAlign == 2) {
                x += (lineSize - lines.get(isReverse ? 0 : (n - 1)).bounds.width()) * 0.5f;
            } else { // 0 或无效值
                x -= (lineSize - lines.get(isReverse ? (n - 1) : 0).bounds.width()) * 0.5f;
            }
            for (line = 0; line < n; line++) {
                seg = lines.get(isReverse ? n - 1 - line : line);
                float xx = x + (lineSize - seg.bounds.width()) * 0.5f;
                float yy;
                // baseline equals -bounds14.top, so mode 0 gives yy = -seg.bounds.top, putting
                // each column's top at 0; mode 2 puts its bottom at the bounds height; mode 1
                // centres it.
                if (verticalAlign == 0) {
                    yy = bounds14.top + baseline - seg.bounds.top;
                } else if (verticalAlign == 1) {
                    yy = baseline + (bounds14.top + bounds14.bottom - seg.bounds.bottom - seg.bounds.top) * 0.5f;
                } else if (verticalAlign == 2) {
                    yy = bounds14.bottom + baseline - seg.bounds.bottom;
                } else {// invalid
                    yy = baseline;
                }
                seg.x = xx;
                seg.baseline = yy;
                seg.path.reset();
                int width2 = seg.bounds.width();
                float lineWidth2 = 1 + letterSpacing / 100f;

                for (int i = 0, c = seg.offsetCount; i < c; i++) {
                    // Spaces use the short cell. Each glyph is centred in its column and shifted
                    // down by half the extra letter spacing.
                    float charHeight = (seg.displayText.charAt(seg.mapIndex(i)) == ' ') ? seg.lineEnd : seg.lineStart;
                    float lh = charHeight * lineWidth2;
                    glyphPath.reset();
                    paint.getTextPath(seg.displayText, seg.mapIndex(i), seg.mapIndex(i + 1),
                        xx + (width2 - seg.widths[i]) / 2, yy + (lh - charHeight) / 2, glyphPath);
                    seg.path.addPath(glyphPath);
                    yy += lh;
                }
                // Paths are built in layout units and then mapped to box pixels, so the canvas
                // stays unscaled in this mode.
                seg.path.transform(matrix);
                x += lineSize;
            }
        } else {
            float x = -bounds14.left;
            // 行内居中：行高与字体高度(descent - ascent)之差的一半
            float y = (lineSize - (-ascent + descent)) * 0.5f;
            // The warp does its own vertical placement, so these alignment shifts apply only
            // without it.
            if (!hasWarp) {
                if (verticalAlign == 0) { // 将第一行的 bounds.top 移到 ascent
                    y -= lines.get(0).bounds.top - ascent;
                } else if (verticalAlign == 1) { // 按首行上方与末行下方的空白居中
                    y += (descent - lines.get(n - 1).bounds.bottom - (lines.get(0).bounds.top - ascent)) * 0.5f;
                } else if (verticalAlign == 2) { // 将最后一行的 bounds.bottom 移到 descent
                    y += descent - lines.get(n - 1).bounds.bottom;
                }
            }
            for (line = 0; line < n; line++) {
                seg = lines.get(line);
                float xx;
                if (textAlign == 1) {
                    xx = (bounds14.left + bounds14.right - seg.bounds.right - seg.bounds.left) * 0.5f;
                } else if (textAlign == 2) {
                    xx = bounds14.right - seg.bounds.right;
                } else {// invalid or left
                    xx = 0;
                }
                xx += x;
                // Subtracting the negative ascent turns the line's top into its baseline.
                float yy = y - ascent;
                seg.x = xx;
                seg.baseline = yy;
                if (hasWarp) {
                    // The warp receives the line origin already scaled to box pixels.
                    warp.applyTransform(seg, x * scaleX, y * scaleY);
                } else if (hasPath) {
                    seg.path.reset();
                    // Paths come from seg.text, while vertical layout and widths use displayText.
                    paint.getTextPath(seg.text, 0, seg.text.length(), xx, yy, seg.path);
                    seg.path.transform(matrix);
                } else {
                    seg.path.reset();
                }
                y += lineSize;
            }
        }

        int shadowColor = getShadowedColor(alpha);
        int innerShadowColor = getInnerShadowColorWithAlpha(alpha);
        if (hasInnerShadow && srcAtopMode == null) {
            srcAtopMode = new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP);
        }

        int bg = shadowColor, bg2 = innerShadowColor;
        if (isVertical()) {
            for (int i = 0; i < n; i++) {
                seg = lines.get(i);

                // Per line the order is outer shadow, stroke, fill, inner shadow, so a line's
                // shadow sits under its own fill but over earlier lines.
                if (hasShadow) { // 外阴影
                    paint.setStyle(Paint.Style.FILL);
                    canvas.save();
                    canvas.translate(shadowDX, shadowDY);
                    paint.setMaskFilter(shadowBlurCache.getBlurFilter(shadowBlur));
                    paint.setColor(bg);
                    canvas.drawPath(seg.path, paint);
                    // Restores opaque white at the drawing alpha after the shadow colour; the fill
                    // replaces it with a shader anyway.
                    paint.setColor(0xFFFFFF | (alpha << 24));
                    paint.setMaskFilter(null);
                    canvas.restore();
                }

                // Vertical gradients span one column's width and the full text height.
                float shaderLeft = seg.x * xScale;
                float shaderWidth = seg.bounds.width() * xScale;
                float shaderHeight = bounds14.height() * yScale;
                if (outlineSize > 0) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setShader(outlineColor2.getShader(shaderLeft, 0, shaderWidth, shaderHeight, outlineColor2.getAngle()));
                    if (!isDrawing) paint.setMaskFilter(outlineBlurFilter);
                    canvas.drawPath(seg.path, paint);
                    paint.setMaskFilter(null);
                    paint.setShader(null);
                }

                int saved = -1;
                if (hasInnerShadow) { // 内阴影
                    // 新建图层，以便用 SRC_ATOP 将内阴影裁剪到文本内
                    paint.setAlpha(255);
                    if (modulate) BlendModeSetting.applyBlend(null, paint);
                    saved = CanvasCompat.saveLayerCompat(canvas,
                        -offsetX, -offsetY, boundsWidth * scaleX + offsetX, boundsHeight * scaleY + offsetY, paint);
                    BlendModeSetting.applyBlend(null, paint);
                    paint.setAlpha(alpha);
                }

                paint.setStyle(Paint.Style.FILL);
                paint.setShader(fillColor.getShader(shaderLeft, 0, shaderWidth, shaderHeight, fillColor.getAngle()));
                if (!isDrawing) paint.setMaskFilter(fillBlurFilter);
                canvas.drawPath(seg.path, paint);
                paint.setMaskFilter(null);
                paint.setShader(null);

                if (hasInnerShadow) { // 内阴影
                    // SRC_ATOP keeps the shifted, blurred shadow only where the fill has already
                    // painted in the layer.
                    paint.setXfermode(srcAtopMode);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.save();
                    canvas.translate(innerDX, innerDY);
                    paint.setMaskFilter(innerShadowBlurCache.getBlurFilter(innerBlur));
                    paint.setColor(bg2);
                    canvas.drawPath(seg.path, paint);
                    paint.setColor(0xFFFFFF | (alpha << 24));
                    paint.setMaskFilter(null);
                    canvas.restore();
                    paint.setXfermode(null);
                    canvas.restoreToCount(saved);
                    // The layer is gone, so the shape's blend mode goes back on the paint for the
                    // next line.
                    BlendModeSetting.applyBlend(blendMode, paint);
                }
            }
        } else { // drawText
            for (int i = 0; i < n; i++) {
                seg = lines.get(i);

                if (hasShadow) { // 外阴影
                    paint.setStyle(Paint.Style.FILL);
                    canvas.save();
                    canvas.translate(shadowDX, shadowDY);
                    paint.setMaskFilter(shadowBlurCache.getBlurFilter(shadowBlur));
                    paint.setColor(bg);
                    if (hasWarp) {
                        warp.draw(canvas, seg, paint);
                    } else if (hasPath) {
                        canvas.drawPath(seg.path, paint);
                    } else {
                        canvas.drawText(seg.text, seg.x, seg.baseline, paint);
                        // Style spans are drawn only in plain mode, and only in the shadow and
                        // fill passes.
                        seg.style.drawSpans(canvas, seg.x, seg.baseline, paint, ascent, descent);
                    }
                    paint.setColor(0xFFFFFF | (alpha << 24));
                    paint.setMaskFilter(null);
                    canvas.restore();
                }

                float shaderLeft = 0;
                // Horizontal gradients span the full text width but only this line's vertical
                // band, from baseline plus its top.
                float shaderWidth = bounds14.width() * xScale;
                float shaderTop = (seg.baseline + seg.bounds.top) * yScale;
                float shaderHeight = seg.bounds.height() * yScale;
                if (outlineSize > 0) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setShader(outlineColor2.getShader(shaderLeft, shaderTop, shaderWidth, shaderHeight, outlineColor2.getAngle()));
                    if (!isDrawing) paint.setMaskFilter(outlineBlurFilter);
                    if (hasWarp) {
                        warp.draw(canvas, seg, paint);
                    } else if (hasPath) {
                        canvas.drawPath(seg.path, paint);
                    } else {
                        canvas.drawText(seg.text, seg.x, seg.baseline, paint);
                    }
                    paint.setMaskFilter(null);
                    paint.setShader(null);
                }

                int saved = -1;
                if (hasInnerShadow) { // 内阴影
                    // 新建图层，以便用 SRC_ATOP 将内阴影裁剪到文本内
                    paint.setAlpha(255);
                    if (modulate) BlendModeSetting.applyBlend(null, paint);
                    saved = CanvasCompat.saveLayerCompat(canvas,
                        -offsetX, -offsetY, boundsWidth * scaleX + offsetX, boundsHeight * scaleY + offsetY, paint);
                    BlendModeSetting.applyBlend(null, paint);
                    paint.setAlpha(alpha);
                }

                paint.setStyle(Paint.Style.FILL);
                paint.setShader(fillColor.getShader(shaderLeft, shaderTop, shaderWidth, shaderHeight, fillColor.getAngle()));
                if (!isDrawing) paint.setMaskFilter(fillBlurFilter);
                if (hasWarp) {
                    warp.draw(canvas, seg, paint);
                } else if (hasPath) {
                    canvas.drawPath(seg.path, paint);
                } else {
                    canvas.drawText(seg.text, seg.x, seg.baseline, paint);
                    seg.style.drawSpans(canvas, seg.x, seg.baseline, paint, ascent, descent);
                }
                paint.setMaskFilter(null);
                paint.setShader(null);

                if (hasInnerShadow) { // 内阴影
                    paint.setXfermode(srcAtopMode);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.save();
                    canvas.translate(innerDX, innerDY);
                    paint.setMaskFilter(innerShadowBlurCache.getBlurFilter(innerBlur));
                    paint.setColor(bg2);
                    if (hasWarp) {
                        warp.draw(canvas, seg, paint);
                    } else if (hasPath) {
                        canvas.drawPath(seg.path, paint);
                    } else {
                        canvas.drawText(seg.text, seg.x, seg.baseline, paint);
                    }
                    paint.setColor(0xFFFFFF | (alpha << 24));
                    paint.setMaskFilter(null);
                    canvas.restore();
                    paint.setXfermode(null);
                    canvas.restoreToCount(saved);
                    BlendModeSetting.applyBlend(blendMode, paint);
                }
            }
        }
    }

    @Override
    protected boolean isStateChanged(ParamStore p) {
        // Most keys default to the current value, so an absent key counts as unchanged; text,
        // wrapping, font, vector mode, font style and warp compare against fixed defaults instead.
        // fontSize is compared for exact float equality.
        return !(!super.isStateChanged(p)
            && text.equals(p.getString("text", ""))
            && wrapLength == p.getInt("textWrapLength", -1)
            && wrapBreakWord == p.getBoolean("textWrapBreakWord", false)
            && font.equals(p.getSerializable("textFont", font))
            && fontVectorMode == p.getBoolean("textFontVectorMode", true)
            && fontStyle == p.getInt("textFontStyle", Typeface.NORMAL)
            && fontSize == p.getFloat("textSize", fontSize)
            && fillColor.toSpecString().equals(p.getString("textColor", fillColor.toSpecString()))
            && outlineColor2.toSpecString().equals(p.getString("textOutlineColor", outlineColor2.toSpecString()))
            && backgroundColor.toSpecString().equals(p.getString("textBackgroundColor", backgroundColor.toSpecString()))
            && outlineSize == p.getInt("textOutlineSize", outlineSize)
            && textAlign == p.getInt("textAlign", textAlign)
            && verticalAlign == p.getInt("textVerticalAlign", verticalAlign)
            && orientation == p.getInt("textOrientation", orientation)
            && letterSpacing == p.getInt("textLetterSpacing", letterSpacing)
            && lineHeight == p.getInt("textLineHeight", lineHeight)
            && paddingX == p.getInt("textPaddingX", paddingX)
            && paddingY == p.getInt("textPaddingY", paddingY)
            && backgroundRound == p.getInt("textBackgroundRound", backgroundRound)
            && backgroundRoundCorners == p.getInt("textBackgroundRoundCorners", backgroundRoundCorners)
            && keepAspectRatio == p.getBoolean("keepAspectRatio", keepAspectRatio)
            && textBlur == p.getInt("textBlur", textBlur)
            && outlineBlur == p.getInt("outlineBlur", outlineBlur)
            && backgroundBlur == p.getInt("backgroundBlur", backgroundBlur)
            && warp.toSpec().equals(p.getString("warp", ""))
        );
    }

    public void setOutlineBlur(int value) {
        // Clamped to 0..100; the filter is built from the inverse, so 30 passes 70.
        outlineBlur = Math.max(Math.min(value, 100), 0);
        outlineBlurFilter = Brush.createBlurFor(getContext(), Brush.baseSizeFor(getContext()), (100 - outlineBlur));
    }

    public void setBackgroundBlur(int value) {
        backgroundBlur = Math.max(Math.min(value, 100), 0);
        backgroundBlurFilter = Brush.createBlurFor(getContext(), Brush.baseSizeFor(getContext()), (100 - backgroundBlur));
    }

    @Override
    public void onBoundsChanged(int left, int top, int right, int bottom) {
        super.onBoundsChanged(left, top, right, bottom);
        // 如果 fontSize <= 0，先按 16 布局，再缩小到边界的 80% 以内
        if (fontSize <= 0) {
            fontSize = 16;
            updateLayoutBounds(false);
            float rx = scaledWidth;
            float ry = scaledHeight;
            fontSize = (int) (fontSize * Math.min(0.8f * (right - left) / rx, 0.8f * (bottom - top) / ry));
        }
        updateLayoutBounds(false);
        float rx = scaledWidth;
        float ry = scaledHeight;
        // The fitted box is centred in the new bounds before any initial-position offset.
        float px = (left + right - rx) * 0.5f;
        float py = (top + bottom - ry) * 0.5f;
        if (useInitialPosition) {
            PointF result = this.initialPosition.computeOffset(getOffsetX(), getOffsetY(), px, py, rx, ry);
            px = result.x;
            py = result.y;
        }
        setBoundsRounded(px, py, rx + px, ry + py);
    }

    public void setText(String text, Map<String, Object> textMap, int wrapLength, boolean wrapBreakWord) {
        this.text = text;
        this.textMap.clear();
        // A null map just empties the values, so the template is formatted with none.
        if (textMap != null) this.textMap.putAll(textMap);
        this.wrapLength = wrapLength;
        this.wrapBreakWord = wrapBreakWord;
        TemplateFormatter t = new TemplateFormatter(this.text);
        t.setAll(this.textMap);
        // String.split drops trailing empty strings, so trailing newlines add no lines; inner
        // blank lines still reach wrap. No relayout happens here; the next draw or reset does it.
        String[] words = t.format().split("\n");
        lines.clear();
        for (String w : words) TextSegment.wrap(lines, w, wrapLength, wrapBreakWord);
    }

    public void setTextAlign(int textAlign) {
        this.textAlign = (textAlign == 0 || textAlign == 1 || textAlign == 2)
            ? textAlign : 1;
    }

    public void setBackgroundColor(ShapeGradient backgroundColor) {
        this.backgroundColor.copyFrom(backgroundColor);
    }

    @Override
    protected void readState(ParamStore p) {
        super.readState(p);
        // The text goes first so the lines exist before any later step relays them out.
        setText(p.getString("text", ""), p.getMap("textMap", null),
            p.getInt("textWrapLength", -1), p.getBoolean("textWrapBreakWord", false));
        font = p.getSerializable("textFont", font);
        fontSource = p.getString("textFontSource", "");
        String vectorMode = p.getString("textFontVectorMode", "");
        // Without a stored vector flag, vector mode follows whether the stored outline size is
        // positive.
        if ((vectorMode == null) || vectorMode.isEmpty()) {
            fontVectorMode = (p.getInt("textOutlineSize", outlineSize) > 0);
        } else {
            fontVectorMode = p.getBoolean("textFontVectorMode", true);
        }
        fontStyle = p.getInt("textFontStyle", Typeface.NORMAL);
        fontSize = p.getFloat("textSize", fontSize);
        // The comma list holds six colours as start/end pairs for fill, outline and background; a
        // malformed list makes all six -1.
        String serial = p.getString("textColors", "");
        if ((serial != null) && !serial.isEmpty()) {
            int[] all = {0xFFFFFFFF, 0xFFFFFFFF, 0xFF000000, 0xFF000000, 0xFFFFFF, 0xFFFFFF};
            parseIntArray(serial, all);
            fillColor.initFromSpec("", all[0], all[1]);
            outlineColor2.initFromSpec("", all[2], all[3]);
            backgroundColor.initFromSpec("", all[4], all[5]);
        } else {
            fillColor.parseSpec(p.getString("textColor", fillColor.toSpecString()));
            outlineColor2.parseSpec(p.getString("textOutlineColor", outlineColor2.toSpecString()));
            backgroundColor.parseSpec(p.getString("textBackgroundColor", backgroundColor.toSpecString()));
        }
        outlineSize = p.getInt("textOutlineSize", outlineSize);
        textAlign = p.getInt("textAlign", textAlign);
        orientation = p.getInt("textOrientation", orientation);
        // Without a stored vertical align, orientation 1 moves the horizontal align into
        // verticalAlign (invalid values become 1) and centres textAlign; every other orientation
        // gets 1.
        serial = p.getString("textVerticalAlign", "");
        if ((serial != null) && !serial.isEmpty()) {
            verticalAlign = p.getInt("textVerticalAlign", verticalAlign);
        } else if (orientation == 1) {
            // 未保存垂直对齐时，竖排由水平对齐推导
            if (textAlign == 0) {
                verticalAlign = 0;
            } else if (textAlign == 1) {
                verticalAlign = 1;
            } else if (textAlign == 2) {
                verticalAlign = 2;
            } else {
                verticalAlign = 1;
            }
            textAlign = 1;
        } else {
            verticalAlign = 1;
        }
        letterSpacing = Math.min(Math.max(p.getInt("textLetterSpacing", letterSpacing), -25), 25);
        lineHeight = Math.min(Math.max(p.getInt("textLineHeight", lineHeight), 50), 150);
        serial = p.getString("textPadding", "");
        // A single padding value sets both sides and turns off rounding.
        if ((serial != null) && !serial.isEmpty()) {
            paddingX = Math.min(Math.max(p.getInt("textPadding", paddingX), 0), 100);
            paddingY = Math.min(Math.max(p.getInt("textPadding", paddingY), 0), 100);
            backgroundRound = 0;
        } else {
            paddingX = Math.min(Math.max(p.getInt("textPaddingX", paddingX), 0), 100);
            paddingY = Math.min(Math.max(p.getInt("textPaddingY", paddingY), 0), 100);
            backgroundRound = Math.min(Math.max(p.getInt("textBackgroundRound", backgroundRound), 0), 100);
        }
        // Defaults to 0x0F, not to the current mask.
        backgroundRoundCorners = p.getInt("textBackgroundRoundCorners", 0x0F);
        initialPosition.parse(p.getString("initialPosition", ""));
        keepAspectRatio = p.getBoolean("keepAspectRatio", keepAspectRatio);
        serial = p.getString("textGradientAngle", "");
        // Gradient angles are read only when the fill angle key is present.
        if ((serial != null) && !serial.isEmpty()) {
            fillColor.setAngle(p.getInt("textGradientAngle", fillColor.getAngle()));
            outlineColor2.setAngle(p.getInt("textOutlineGradientAngle", outlineColor2.getAngle()));
            backgroundColor.setAngle(p.getInt("textBackgroundGradientAngle", backgroundColor.getAngle()));
        }
        // Setters are used so the blur filters are rebuilt along with the clamped levels.
        setTextBlur(p.getInt("textBlur", textBlur));
        setOutlineBlur(p.getInt("outlineBlur", outlineBlur));
        setBackgroundBlur(p.getInt("backgroundBlur", backgroundBlur));
        warp.setFromString(p.getString("warp", ""));
        // Marks the base size as matching this orientation, so the next onReset treats the
        // orientation as unchanged.
        cachedOrientation = orientation;
    }

    public void setBackgroundRound(int round) {
        this.backgroundRound = round;
    }

    public void setBackgroundRoundCorners(int backgroundRoundCorners) {
        this.backgroundRoundCorners = backgroundRoundCorners;
    }

    @Override
    protected void writeState(ParamStore p) {
        super.writeState(p);
        p.putString("text", text);
        p.putMap("textMap", textMap);
        p.putInt("textWrapLength", wrapLength);
        p.putBoolean("textWrapBreakWord", wrapBreakWord);
        p.putSerializable("textFont", font);
        p.putString("textFontSource", fontSource);
        // Only the split keys are written, so a second read takes the non-legacy branches:
        // textColors, textPadding and textGradientAngle never appear in this output.
        p.putBoolean("textFontVectorMode", fontVectorMode);
        p.putInt("textFontStyle", fontStyle);
        p.putFloat("textSize", fontSize);
        p.putString("textColor", fillColor.toSpecString());
        p.putString("textOutlineColor", outlineColor2.toSpecString());
        p.putString("textBackgroundColor", backgroundColor.toSpecString());
        p.putInt("textOutlineSize", outlineSize);
        p.putInt("textAlign", textAlign);
        p.putInt("textVerticalAlign", verticalAlign);
        p.putInt("textOrientation", orientation);
        p.putInt("textLetterSpacing", letterSpacing);
        p.putInt("textLineHeight", lineHeight);
        p.putInt("textPaddingX", paddingX);
        p.putInt("textPaddingY", paddingY);
        p.putInt("textBackgroundRound", backgroundRound);
        p.putInt("textBackgroundRoundCorners", backgroundRoundCorners);
        p.putString("initialPosition", initialPosition.serialize());
        p.putBoolean("keepAspectRatio", keepAspectRatio);
        p.putInt("textBlur", textBlur);
        p.putInt("outlineBlur", outlineBlur);
        p.putInt("backgroundBlur", backgroundBlur);
        p.putString("warp", warp.toSpec());
    }

    public void setTextBlur(int value) {
        textBlur = Math.max(Math.min(value, 100), 0);
        fillBlurFilter = Brush.createBlurFor(getContext(), Brush.baseSizeFor(getContext()), (100 - textBlur));
    }

    @Override
    public boolean isKeepAspectRatio() {
        return keepAspectRatio;
    }

    // 保持宽高比时（竖排或有变形）按基础宽高约束
    @Override
    protected void applyConstraints(RectF rect, RectF source, int direction, boolean uniform) {
        // The aspect ratio is locked to the base size for vertical text or text without a warp;
        // warped horizontal text uses the base class rules, and a zero base size leaves the rect
        // untouched.
        if (!keepAspectRatio || (!isVertical() && !warp.isEmpty())) {
            super.applyConstraints(rect, source, direction, uniform);
        } else if ((baseWidth <= 0 || baseHeight <= 0)) {
            // no changes
        } else {
            applyAspectRatio(rect, source, direction, baseWidth, baseHeight);
        }
    }

    public void setFillColor(ShapeGradient fillColor) {
        this.fillColor.copyFrom(fillColor);
    }

    @Override
    public float getAspectScale(float height, boolean sameWidth) {
        if (!keepAspectRatio) {
            return super.getAspectScale(height, sameWidth);
        } else if ((baseWidth <= 0 || baseHeight <= 0)) {
            // no changes
            return height;
        } else if (sameWidth) {
            // With base 400×200, a value of 100 gives 50 when sameWidth is set and 200 otherwise.
            return height * baseHeight / baseWidth;
        } else {
            return height * baseWidth / baseHeight;
        }
    }

    public void setFont(FontFace font) {
        this.font = font;
    }

    public void setFontSource(String fontSource) {
        this.fontSource = fontSource;
    }

    public void setFontStyle(int fontStyle) {
        this.fontStyle = fontStyle;
    }

    @Override
    public BaseShape createInstance(Context context) {
        GraphicTextObject object = new GraphicTextObject(context);
        // copyFrom deep-copies the lines, so laying out the copy leaves this object's segments
        // alone.
        object.copyFrom(this);
        return object;
    }

    /**
     * 区分矢量模式和位图模式
     */
    public void setFontVectorMode(boolean fontVectorMode) {
        this.fontVectorMode = fontVectorMode;
    }

    @Override
    public ShapeInfo getFillStyle() {
        // Builds the same glyph outlines as drawText's path mode in box pixels, ignoring warp and
        // flips, and returns them as one combined path; returns null without lines.
        if (lines.size() <= 0) return null;

        updateLayoutBounds(false);

        // 按对象大小缩放文本布局（含内边距）
        float width = getWidth(), height = getBoundsHeight(),
            xScale = width / (Math.max(bounds14.width(), 1f) + paddingPxX),
            yScale = height / (Math.max(bounds14.height(), 1f) + paddingPxY);

        matrix.reset();
        matrix.postScale(xScale, yScale);
        // Padding is folded into the matrix here, since there is no canvas to translate.
        matrix.postTranslate(paddingPxX * xScale * 0.5f, paddingPxY * yScale * 0.5f);

        TextSegment seg;
        int line, n = lines.size();

        Path all = new Path();
        Path path = new Path();
        paint.setStyle(Paint.Style.FILL);
        if (isVertical()) {
            boolean isReverse = (orientation == 2);
            float baseline = -bounds14.top;
            float x = 0;
            if (textAlign == 1) {
                int w = lineSize - lines.get(isReverse ? (n - 1) : 0).bounds.width();
                x += (lineSize - lines.get(isReverse ? 0 : (n - 1)).bounds.width() - w) * 0.25f;
            } else if (textAlign == 2) {
                x += (lineSize - lines.get(isReverse ? 0 : (n - 1)).bounds.width()) * 0.5f;
            } else { // 0 或无效值
                x -= (lineSize - lines.get(isReverse ? (n - 1) : 0).bounds.width()) * 0.5f;
            }
            for (line = 0; line < n; line++) {
                seg = lines.get(isReverse ? n - 1 - line : line);
                float xx = x + (lineSize - seg.bounds.width()) * 0.5f;
                float yy;
                if (verticalAlign == 0) {
                    yy = bounds14.top + baseline - seg.bounds.top;
                } else if (verticalAlign == 1) {
                    yy = baseline + (bounds14.top + bounds14.bottom - seg.bounds.bottom - seg.bounds.top) * 0.5f;
                } else if (verticalAlign == 2) {
                    yy = bounds14.bottom + baseline - seg.bounds.bottom;
                } else {// invalid
                    yy = baseline;
                }
                path.reset();
                int width2 = seg.bounds.width();
                float lineWidth2 = 1 + letterSpacing / 100f;

                for (int i = 0, c = seg.offsetCount; i < c; i++) {
                    float width3 = (seg.displayText.charAt(seg.mapIndex(i)) == ' ') ? seg.lineEnd : seg.lineStart;
                    float lh = width3 * lineWidth2;
                    glyphPath.reset();
                    paint.getTextPath(seg.displayText, seg.mapIndex(i), seg.mapIndex(i + 1),
                        xx + (width2 - seg.widths[i]) / 2, yy + (lh - width3) / 2, glyphPath);
                    path.addPath(glyphPath);
                    yy += lh;
                }
                path.transform(matrix);
                all.addPath(path);
                x += lineSize;
            }
            return new ShapeInfo(this, all, 0, 0, width, height, lineSize);
        } else {
            float x = -bounds14.left;
            float y = (lineSize - (-ascent + descent)) * 0.5f;
            // Unlike drawText with a warp, vertical alignment is always applied here.
            if (verticalAlign == 0) { // 将第一行的 bounds.top 移到 ascent
                y -= lines.get(0).bounds.top - ascent;
            } else if (verticalAlign == 1) { // 按首行上方与末行下方的空白居中
                y += (descent - lines.get(n - 1).bounds.bottom - (lines.get(0).bounds.top - ascent)) * 0.5f;
            } else if (verticalAlign == 2) { // 将最后一行的 bounds.bottom 移到 descent
                y += descent - lines.get(n - 1).bounds.bottom;
            }
            for (line = 0; line < n; line++) {
                seg = lines.get(line);
                float xx;
                if (textAlign == 1) {
                    xx = (bounds14.left + bounds14.right - seg.bounds.right - seg.bounds.left) * 0.5f;
                } else if (textAlign == 2) {
                    xx = bounds14.right - seg.bounds.right;
                } else {// invalid or left
                    xx = 0;
                }
                xx += x;
                float yy = y - ascent;
                path.reset();
                paint.getTextPath(seg.text, 0, seg.text.length(), xx, yy, path);
                path.transform(matrix);
                all.addPath(path);
                y += lineSize;
            }
            return new ShapeInfo(this, all, 0, 0, width, height, lineSize);
        }
    }

    @Override
    protected void onRelease(boolean end) {
        // 更新已经缩放的文字大小
        if (end) {
            // When the gesture ends, fontSize is taken from the final bounds and the box refitted,
            // as in scale.
            updateFontSize();
            onReset();
        }
    }

    public void setLetterSpacing(int letterSpacing) {
        this.letterSpacing = letterSpacing;
    }

    /**
     * 按文本布局重新计算并调整自身大小（竖排或无变形时）
     */
    @Override
    public void onReset() {
        super.onReset();
        // The old base size and orientation are captured before relayout overwrites them, to
        // measure how the text's shape changed.
        float bw = baseWidth, bh = baseHeight;
        int cachedOrientation = this.cachedOrientation;
        float width = getWidth(), height = getBoundsHeight();
        updateLayoutBounds(false);
        float neww = scaledWidth, newh = scaledHeight;
        // Warped horizontal text keeps its box; otherwise a locked ratio or an invalid current
        // size takes the layout size directly.
        if (isVertical() || warp.isEmpty()) {
            if (keepAspectRatio) {
                resizeAround(neww, newh);
            } else if (width <= 0 || height <= 0) {
                // 宽或高无效
                resizeAround(neww, newh);
            } else {
                boolean valid = false; // 方向未变时才与当前大小比较
                if (isVertical()) { // 竖排：按宽度计算高度
                    if (cachedOrientation == this.cachedOrientation) {
                        if (bw > 0f && bh > 0f && baseWidth > 0 && baseHeight > 0) {
                            newh = neww * (baseHeight * height * bw / (baseWidth * width * bh));
                        } else {
                            newh = neww * height / width;
                        }
                        valid = true;
                    }
                } else { // 横排：按高度计算宽度
                    if (cachedOrientation == this.cachedOrientation) {
                        if (bw > 0f && bh > 0f && baseWidth > 0 && baseHeight > 0) {
                            // The user's stretch is kept. Horizontal: a 300×100 box over an old
                            // 400×200 base is stretched 1.5×; a new 600×200 base with newh 100
                            // gives 600 × 300 × 200 / (200 × 100 × 400) × 100 = 450.
                            neww = baseWidth * width * bh / (baseHeight * height * bw) * newh;
                        } else {
                            neww = newh * width / height;
                        }
                        valid = true;
                    }
                }
                // An orientation change always resizes; otherwise a change under 1 px on both axes
                // leaves the box alone.
                if (!valid || Math.abs(neww - width) >= 1 || Math.abs(newh - height) >= 1) {
                    resizeAround(neww, newh);
                }
            }
        }
    }

    public void setLineHeight(int lineHeight) {
        this.lineHeight = lineHeight;
    }

    public void setOrientation(int orientation) {
        this.orientation =
            (orientation == 0 ||
                orientation == 1 ||
                orientation == 2) ? orientation : 0;
    }

    @Override
    public void clearCustomProperties() {
        super.clearCustomProperties();
        // The blur levels stay, but drawing uses no blur until a blur setter or readState builds
        // the filters again.
        fillBlurFilter = outlineBlurFilter = backgroundBlurFilter = null;
    }

    public void setOutlineColor(ShapeGradient outlineColor) {
        this.outlineColor2.copyFrom(outlineColor);
    }

    public void setOutlineSize(int outlineSize) {
        this.outlineSize = outlineSize;
    }

    public void copyFrom(GraphicTextObject other) {
        super.copyFrom(other);
        text = other.text;
        wrapLength = other.wrapLength;
        wrapBreakWord = other.wrapBreakWord;
        textMap.clear();
        textMap.putAll(other.textMap);
        lines.clear();// 直接拷贝已换行的各行
        // Segments are copied rather than rewrapped, so the copy matches even without relayout;
        // font and blur filters are shared by reference.
        for (var segment : other.lines) lines.add(new TextSegment(segment));
        font = other.font;
        fontSource = other.fontSource;
        fontVectorMode = other.fontVectorMode;
        fontStyle = other.fontStyle;
        fontSize = other.fontSize;
        fillColor.copyFrom(other.fillColor);
        outlineColor2.copyFrom(other.outlineColor2);
        backgroundColor.copyFrom(other.backgroundColor);
        outlineSize = other.outlineSize;
        textAlign = other.textAlign;
        verticalAlign = other.verticalAlign;
        orientation = other.orientation;
        letterSpacing = other.letterSpacing;
        lineHeight = other.lineHeight;
        paddingX = other.paddingX;
        paddingY = other.paddingY;
        backgroundRound = other.backgroundRound;
        backgroundRoundCorners = other.backgroundRoundCorners;
        initialPosition.copyFrom(other.initialPosition);
        keepAspectRatio = other.keepAspectRatio;
        textBlur = other.textBlur;
        outlineBlur = other.outlineBlur;
        backgroundBlur = other.backgroundBlur;
        warp.copyFrom(other.warp);
        fillBlurFilter = other.fillBlurFilter;
        outlineBlurFilter = other.outlineBlurFilter;
        backgroundBlurFilter = other.backgroundBlurFilter;
    }

    public void setPaddingX(int paddingX) {
        this.paddingX = paddingX;
    }

    public void setPaddingY(int paddingY) {
        this.paddingY = paddingY;
    }

    public int getBackgroundBlur() {
        return backgroundBlur;
    }

    public void setFontSize(float fontSize) {
        this.fontSize = fontSize;
    }

    public Alignment getInitialPosition() {
        return initialPosition;
    }

    public void setUseInitialPosition(boolean useInitialPosition) {
        this.useInitialPosition = useInitialPosition;
    }

    public void setVerticalAlign(int verticalAlign) {
        // 3 is allowed here, although layout only handles 0, 1 and 2 explicitly.
        this.verticalAlign = (verticalAlign == 0 ||
            verticalAlign == 1 ||
            verticalAlign == 2 ||
            verticalAlign == 3) ? verticalAlign : 1;
    }

    public String getLongestLine() {
        // Lays out at size 100 with the font's typeface and no fallback, refreshing the base size
        // as a side effect; the paint is left at size 100 until the next layout.
        float fontSize = this.fontSize;
        // 基础大小
        this.fontSize = 100;
        layoutWithFont(font.getTypeface(getContext()), false);
        baseWidth = bounds14.width() + this.fontSize * paddingX * 2 / 100f;
        baseHeight = bounds14.height() + this.fontSize * paddingY * 2 / 100f;
        cachedOrientation = orientation;
        this.fontSize = fontSize;
        // For horizontal text this is the widest line by bounds, for vertical the tallest column;
        // "" when no layout found a line.
        return (longestLineIndex < 0) ? "" : lines.get(longestLineIndex).text;
    }

    public int getOutlineBlur() {
        return outlineBlur;
    }

    public String getText() {
        return text;
    }

    public int getTextAlign() {
        return textAlign;
    }

    public ShapeGradient getBackgroundColor() {
        return backgroundColor;
    }

    public int getBackgroundRound() {
        return backgroundRound;
    }
}
