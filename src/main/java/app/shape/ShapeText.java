/*
 * Turns a multi-line string into one vector path that fills the shape's bounds. rebuildLines
 * splits the text into per-line segments. remeasureLines measures them with a fixed 100-px paint
 * into lineBounds, textBounds, ascent, descent and lineStep. buildPath lays each line out from
 * those numbers and scales the whole path onto the bounds. rebuildLines must run before
 * remeasureLines because it sizes lineBounds, and any change to text, font or line height needs a
 * remeasure before the next path build.
 */
package app.shape;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import app.stringkeys.ResourceUtils;

public class ShapeText extends GraphicShape {

    private final Rect lineRect = new Rect();
    private final Path textPath = new Path();
    private final Path linePath = new Path();
    private final Matrix matrix = new Matrix();
    /**
     * Union of all lines: left and right are the widest extents at paint size, top is 0 and bottom
     * is lineStep times the line count.
     */
    private final Rect textBounds = new Rect();
    private final Paint paint3;
    private final Paint.FontMetricsInt fontMetrics = new Paint.FontMetricsInt();

    private String text;
    private SpannedLine[] lines;
    private Rect[] lineBounds;
    /**
     * Distance between baselines at paint size, derived from ascent, descent and lineHeight.
     */
    private int lineStep;
    private int ascent;
    private int descent;
    private FontFace font;
    private String fontSource;
    private int align = 0;
    /**
     * Line spacing in percent of the glyph extent; restored state and saved settings clamp it to
     * 50..150.
     */
    private int lineHeight = 100;
    private boolean keepAspectRatio = false;

    {
        // Runs after the superclass constructor and before the constructor body, so the paint
        // exists and the placeholder lines are measured. Text size 100 is the unit of every
        // measured value; paths are scaled to the bounds afterwards.
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(false);
        paint.setFilterBitmap(true);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(Color.WHITE);
        paint.setTextSize(100);
        paint.setStyle(Paint.Style.FILL);
        paint3 = paint;
        PaintCompat.setButtCap(paint3);
        setText("");
    }

    public ShapeText(Context context) {
        super(context);
    }

    @Override
    public BaseShape createInstance(Context context) {
        BaseShape shape = new ShapeText(context);
        shape.copyFrom(this);
        return shape;
    }

    @Override
    public String getShapeType() {
        return "ShapeText";
    }

    public String getText() {
        return text;
    }

    public int getAlign() {
        return align;
    }

    public int getLineHeight() {
        return lineHeight;
    }

    public FontFace getFont() {
        return font;
    }

    public String getFontSource() {
        return fontSource;
    }

    public void setText(String text) {
        this.text = text;
        rebuildLines();
        remeasureLines();
    }

    @Override
    public void onReset() {
        super.onReset();
        applyAspectFit();
    }

    /**
     * With the ratio kept, returns the side matching the text's proportions: text 200x100, input
     * 400 and forHeight give 100*400/200 = 200. Empty text returns the input unchanged.
     */
    @Override
    public float getAspectScale(float desiredScale, boolean forHeight) {
        if (!keepAspectRatio) {
            return super.getAspectScale(desiredScale, forHeight);
        }
        float textW = textBounds.width();
        float textH = textBounds.height();
        if (textW <= 0 || textH <= 0) {
            return desiredScale;
        }
        if (forHeight) {
            return (textH * desiredScale) / textW;
        } else {
            return (textW * desiredScale) / textH;
        }
    }

    @Override
    protected boolean hasSoftEdge() {
        return true;
    }

    @Override
    protected void buildIconPath(Path out, RectF bounds) {
        // The icon uses the default typeface and a sample letter stretched to the bounds, whatever
        // the shape's text; buildPath sets the typeface again.
        paint3.setTypeface(null);
        final Path temp = new Path();
        final String iconSample = "A";
        paint3.getTextBounds(iconSample, 0, iconSample.length(), lineRect);
        paint3.getTextPath(iconSample, 0, iconSample.length(), 0, 0, temp);
        matrix.reset();
        matrix.postTranslate(bounds.left - lineRect.left, bounds.top - lineRect.top);
        float sx = bounds.width() / lineRect.width();
        float sy = bounds.height() / lineRect.height();
        matrix.postScale(sx, sy, bounds.left, bounds.top);
        temp.transform(matrix, out);
    }

    @Override
    protected void buildPath(Path out, RectF bounds) {
        paint3.setTypeface(font != null ? font.getTypeface(getContext()) : null);
        textPath.reset();
        // Centers the font's glyph extent inside the first line step; with lineHeight 100 this is
        // 0.
        float y = 0 + (lineStep - (-ascent + descent)) * 0.5f;
        {
            final int linesCount = lines.length;
            if (linesCount > 0) {
                // Empty space below the last line's ink and above the first line's ink; shifting
                // by half their difference centers the visible ink. Example: tHeight 10 and
                // vHeight 30 move the text 10 down.
                int vHeight = descent - lineBounds[linesCount - 1].bottom;
                int tHeight = lineBounds[0].top - ascent;
                y += (vHeight - tHeight) / 2F;
            }
        }
        final int linesCount = lines.length;
        for (int i = 0; i < linesCount; i++) {
            final String text = lines[i].getText();
            float x = 0;
            final Rect textBounds = lineBounds[i];
            // Center puts the line's midpoint on that of textBounds: for overall 0..200 and a line
            // at 5..105, x = (200 - 110)/2 = 45, so the line spans 50..150. Right (2) lines up
            // right edges; other values keep x at 0.
            if (align == 1) {
                float space = this.textBounds.left + this.textBounds.right;
                float width = textBounds.right + textBounds.left;
                x = (space - width) * 0.5f;
            } else if (align == 2) {
                x = this.textBounds.right - textBounds.right;
            }
            // y is the top of the line box; subtracting the negative ascent puts the baseline
            // below it.
            float sy = y - ascent;
            linePath.reset();
            paint3.getTextPath(text, 0, text.length(), x, sy, linePath);
            textPath.addPath(linePath);
            y += lineStep;
        }
        matrix.reset();
        // Moves textBounds' top-left onto the bounds' top-left, then scales about that corner so
        // each side fills the bounds.
        matrix.postTranslate(bounds.left - textBounds.left, bounds.top - textBounds.top);
        float sx = bounds.width() / textBounds.width();
        float sy = bounds.height() / textBounds.height();
        // While an update is pending, the height scale is used for both axes, giving a uniform
        // scale.
        if (isPendingUpdate()) {
            sx = sy;
        }
        matrix.postScale(sx, sy, bounds.left, bounds.top);
        textPath.transform(matrix);
        out.set(textPath);
    }

    @Override
    public void resetLockRatio(boolean lock) {
        super.resetLockRatio(lock);
        if (lock != keepAspectRatio) {
            keepAspectRatio = lock;
            remeasureLines();
        }
    }

    @Override
    protected boolean isStateChanged(ParamStore manager) {
        if (super.isStateChanged(manager)) {
            return true;
        }
        // A missing stored text reads as null, so a non-null text counts as changed; the other
        // keys default to the current value and count as unchanged when absent.
        if (text == null) {
            if (manager.getString("text", null) != null) {
                return true;
            }
        } else if (!text.equals(manager.getString("text", null))) {
            return true;
        }
        if (font == null ? manager.getSerializable("textFont", font) != null
                : !font.equals(manager.getSerializable("textFont", font))) {
            return true;
        }
        if (align != manager.getInt("textAlign", align)) {
            return true;
        }
        if (lineHeight != manager.getInt("textLineHeight", lineHeight)) {
            return true;
        }
        if (keepAspectRatio != manager.getBoolean("textKeepAspectRatio", keepAspectRatio)) {
            return true;
        }
        return false;
    }

    @Override
    public void onBoundsChanged(int left, int top, int right, int bottom) {
        super.onBoundsChanged(left, top, right, bottom);
        applyAspectFit();
    }

    /**
     * Resizes to the largest size with the text's proportions that fits the current size, skipped
     * while the ratio is free or an update is pending. Example: bounds 300x300 and text 200x100
     * give scale min(1.5, 3) = 1.5, so 300x150.
     */
    private void applyAspectFit() {
        if (!keepAspectRatio) {
            return;
        }
        if (isPendingUpdate()) {
            return;
        }
        float viewW = getWidth();
        float viewH = getBoundsHeight();
        float textW = textBounds.width();
        float textH = textBounds.height();
        float scale = Math.min(viewW / textW, viewH / textH);
        float fittedW = Math.max(textW * scale, 1f);
        float fittedH = Math.max(textH * scale, 1f);
        float widthDiff = Math.abs(fittedW - getWidth());
        float heightDiff = Math.abs(fittedH - getBoundsHeight());
        // Within a pixel on both sides nothing is resized, so repeated bounds callbacks settle
        // instead of resizing again.
        if (widthDiff < 1f && heightDiff < 1f) {
            return;
        }
        resizeAround(fittedW, fittedH);
    }

    @Override
    protected void readState(ParamStore manager) {
        super.readState(manager);
        text = manager.getString("text", text);
        font = manager.getSerializable("textFont", font);
        fontSource = manager.getString("textFontSource", fontSource);
        align = manager.getInt("textAlign", align);
        // Clamped to 50..150, e.g. a stored 200 becomes 150.
        lineHeight = Math.min(Math.max(manager.getInt("textLineHeight", lineHeight), 50), 150);
        keepAspectRatio = manager.getBoolean("textKeepAspectRatio", keepAspectRatio);
        rebuildLines();
        remeasureLines();
    }

    @Override
    protected void writeState(ParamStore manager) {
        super.writeState(manager);
        manager.putString("text", text);
        manager.putSerializable("textFont", font);
        manager.putString("textFontSource", fontSource);
        manager.putInt("textAlign", align);
        manager.putInt("textLineHeight", lineHeight);
        manager.putBoolean("textKeepAspectRatio", keepAspectRatio);
    }

    @Override
    protected void applyConstraints(RectF outBounds, RectF startBounds, int corner, boolean snap) {
        if (!keepAspectRatio) {
            super.applyConstraints(outBounds, startBounds, corner, snap);
            return;
        }
        float textW = textBounds.width();
        float textH = textBounds.height();
        if (textW <= 0 || textH <= 0) {
            return;
        }
        applyAspectRatio(outBounds, startBounds, corner, textW, textH);
    }

    @Override
    public boolean isKeepAspectRatio() {
        return keepAspectRatio;
    }

    @Override
    public void onCopied(GraphicShape shape) {
        super.onCopied(shape);
        if (shape instanceof ShapeText) {
            ShapeText cast = (ShapeText) shape;
            this.text = cast.text;
            this.font = cast.font;
            this.fontSource = cast.fontSource;
            this.align = cast.align;
            this.lineHeight = cast.lineHeight;
            this.keepAspectRatio = cast.keepAspectRatio;
            // After copying the fields, lines and bounds are derived again for this instance.
            rebuildLines();
            remeasureLines();
        }
    }

    public void setFont(FontFace font) {
        // Only a different font triggers a remeasure, since the typeface changes glyph widths and
        // metrics.
        if (!font.equals(this.font)) {
            this.font = font;
            remeasureLines();
        }
    }

    public void setFontSource(String fontSource) {
        this.fontSource = fontSource;
    }

    public void setAlign(int align) {
        // Values outside 0..2 become 0. Alignment only moves lines inside textBounds, so no
        // remeasure is needed.
        if (align != 0 && align != 1 && align != 2) {
            align = 0;
        }
        this.align = align;
    }

    public void setLineHeight(int lineHeight) {
        if (lineHeight != this.lineHeight) {
            this.lineHeight = lineHeight;
            remeasureLines();
        }
    }

    private void rebuildLines() {
        String input = text;
        // Null or whitespace-only text is replaced with a string from the app's string table, so
        // there is always something to measure and draw.
        if (input == null || input.trim().isEmpty()) {
            input = ResourceUtils.getString(getContext(), 616);
        }
        // String.split drops trailing empty pieces: "a\n\n" yields one line, while "\nb" yields an
        // empty line and "b".
        final String[] strings = input.split("\n");
        lines = new SpannedLine[strings.length];
        for (int i = 0; i < strings.length; i++) {
            lines[i] = EmojiTextUtils.buildSpannedSegments(strings[i]);
        }
        lineBounds = new Rect[strings.length];
    }

    /**
     * Đo lại kích thước các dòng
     */
    private void remeasureLines() {
        // The typeface must be set before reading metrics so they match what buildPath draws.
        paint3.setTypeface(font != null ? font.getTypeface(getContext()) : null);
        paint3.getFontMetricsInt(fontMetrics);
        int ascent = fontMetrics.ascent;
        int descent = fontMetrics.descent;
        final int linesLength = lines.length;
        for (int i = 0; i < linesLength; i++) {
            lines[i].measureBounds(paint3, lineRect);
            if (i <= 0) {
                textBounds.set(lineRect);
            } else {
                if (lineRect.left < textBounds.left) {
                    textBounds.left = lineRect.left;
                }
                if (lineRect.right > textBounds.right) {
                    textBounds.right = lineRect.right;
                }
            }
            // Ascent and descent start from the font metrics and widen to any line whose ink
            // reaches beyond them, such as a tall emoji segment.
            if (lineRect.top < ascent) {
                ascent = lineRect.top;
            }
            if (lineRect.bottom > descent) {
                descent = lineRect.bottom;
            }
            lineBounds[i] = new Rect(lineRect);
        }
        this.ascent = ascent;
        this.descent = descent;
        // Integer arithmetic truncates: ascent -93, descent 24 and lineHeight 150 give 117*150/100
        // = 175.
        this.lineStep = (-ascent + descent) * lineHeight / 100;
        textBounds.top = 0;
        textBounds.bottom = lineStep * linesLength;
    }

    @Override
    public void onDeselect() {
        super.onDeselect();
        String cmd = getShapeType();
        // Font, alignment, line height and ratio flag return to the saved defaults for this shape
        // type; the text is kept, so only remeasuring is needed.
        font = FontFace.fromKey(ShapeSettings.getString(cmd + ".Font", FontFace.getDefault().getKey()));
        fontSource = ShapeSettings.getString(cmd + ".FontSource", "");
        align = ShapeSettings.getInt(cmd + ".Align", 0);
        lineHeight = Math.min(Math.max(ShapeSettings.getInt(cmd + ".LineHeight", 100), 50), 150);
        keepAspectRatio = ShapeSettings.getBoolean(cmd + ".KeepAspectRatio", false);
        remeasureLines();
    }

    @Override
    public void onUpdate() {
        super.onUpdate();
        String cmd = getShapeType();
        // Stores the current settings as defaults under keys prefixed with the shape type, which
        // onDeselect reads back.
        ShapeSettings.putString(cmd + ".Font", font.getKey());
        ShapeSettings.putString(cmd + ".FontSource", fontSource);
        ShapeSettings.putInt(cmd + ".Align", align);
        ShapeSettings.putInt(cmd + ".LineHeight", lineHeight);
        ShapeSettings.putBoolean(cmd + ".KeepAspectRatio", keepAspectRatio);
    }
}
