/*
 * Lays text out along either a user-drawn curve or a named outline shape, then draws it. A spec
 * string round-trips through setFromString and toSpec. Setters and reset mark the cached base path
 * dirty, and updatePath rebuilds it lazily inside layoutText. layoutText must run before draw: for
 * stretch tilt it stores the whole path and a start distance for drawTextOnPath, otherwise it
 * builds one combined path of glyphs, each placed and optionally rotated at a point on the
 * measured path. computeScale then applyTransform map the laid-out path into the view, and the
 * scale and offset fields they share also drive draw and the scale getters.
 */
package app.shape;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.graphics.RectF;

/**
 * Text on path layout engine
 */
public class TextOnPath {
    // Text on curve
    public static final int TYPE_CURVE = 0;
    // Text on shape
    public static final int TYPE_SHAPE = 1;

    /**
     * Alignment values for layoutText; they shift where the text starts along the path by part or
     * all of the view width the text does not fill.
     */
    public static final int ALIGN_NORMAL = 0;
    public static final int ALIGN_CENTER = 1;
    public static final int ALIGN_OPPOSITE = 2;

    /**
     * Tilt modes are stored as plain ints in the spec; parseOptions copies any parsed integer in,
     * and in layoutText a value other than TILT_ANGLE or TILT_STRETCH places glyphs without
     * rotating them.
     */
    private static final int TILT_NONE = 0;
    private static final int TILT_ANGLE = 1;
    private static final int TILT_STRETCH = 2;

    /**
     * Curve control points, held as private copies; null means no curve, which isEmpty reports as
     * empty for the curve type.
     */
    private PointF[] points;
    /**
     * curvePath is the base path rebuilt by updatePath, outPath its scaled copy for the current
     * layout, and charPath scratch space for one glyph at a time.
     */
    private final Path curvePath = new Path();
    private final Path outPath = new Path();
    private final Path charPath = new Path();
    private final PathMeasure pathMeasure = new PathMeasure();
    private final RectF bounds = new RectF();
    private final Matrix matrix = new Matrix();

    // Surface type
    // TYPE_SHAPE or TYPE_CURVE
    private int type = TYPE_CURVE;

    // For TYPE_CURVE
    // Tilt angle
    // TILT_NONE, TILT_ANGLE, TILT_STRETCH
    private int tiltCurve = TILT_ANGLE;
    // Text direction. True for LTR or false for RTL
    private boolean textLtrCurve = true;

    // For TYPE_SHAPE
    // Shape name
    private String shapeName = "";
    // Tilt angle
    // TILT_NONE, TILT_ANGLE, TILT_STRETCH
    private int tiltShape = TILT_ANGLE;
    // Text direction. True for LTR or false for RTL
    private boolean textLtrShape = true;
    // Path direction. True for CW (clockwise) or false for CCW (counterclockwise)
    private boolean pathCw = true;
    // Start offset in percentage
    private int offset = 0;
    // Text length in percentage
    private int length = 100;
    // Text spacing in percentage. Valid for TILT_NONE or TILT_ANGLE only.
    private int spacing = 100;

    /**
     * Cleared only by updatePath; every setter, reset and copyFrom set it so the next layoutText
     * rebuilds curvePath.
     */
    private boolean dirty = true;
    /**
     * Written by computeScale and read by applyTransform, draw and the scale getters, so
     * computeScale must run for a segment before those; the scales stay 0 until it does.
     */
    private float scaleX = 0, scaleY = 0;
    private float offsetX = 0, offsetY = 0;
    /**
     * Filled by getPosTan with the position and tangent at each glyph's distance along the path.
     */
    private final float[] tmpPos = new float[2];
    private final float[] tmpTan = new float[2];

    /**
     * Open text on path dialog
     * @param context
     * @param elem
     * @param callback
     */
    public static void open(final Context context, GraphicTextObject elem, ChangeListener callback) {
        // Only hands off to TextWarpDialog; no state of any TextOnPath instance is touched here.
        TextWarpDialog.show(context, elem, callback);
    }

    /**
     * A curve with no points leaves curvePath empty. A shape takes the inverted outline when
     * pathCw is false, so the path direction is built into the path itself. Any other type leaves
     * it empty.
     */
    private void updatePath(Context context) {
        if (!dirty) {
            return;
        }
        dirty = false;
        curvePath.reset();
        if (type == TYPE_CURVE) {
            if (points != null && points.length > 0) {
                WarpView.buildCurvePath(curvePath, points);
            }
        } else if (type == TYPE_SHAPE) {
            ShapeFactory factory = ShapeFactory.getInstance(context);
            ShapeFactory.ShapeOutline outline = factory.getOutline(context, shapeName);
            curvePath.set(pathCw ? outline.path : outline.invertedPath);
        }
    }

    /**
     * Reads the direction setting of the active type; an unrecognised type counts as
     * left-to-right.
     */
    private boolean isTextLtr() {
        if (type == TYPE_CURVE) {
            return textLtrCurve;
        } else if (type == TYPE_SHAPE) {
            return textLtrShape;
        }
        return true;
    }

    /**
     * Reads the tilt of the active type; draw, applyTransform, computeScale and the scale getters
     * all branch on this result, and an unrecognised type gives TILT_NONE.
     */
    private int getTilt() {
        if (type == TYPE_CURVE) {
            return tiltCurve;
        } else if (type == TYPE_SHAPE) {
            return tiltShape;
        }
        return TILT_NONE;
    }

    /**
     * Reads the option half of a spec as "key=value" pairs joined by "&". For a shape,
     * "tilt=2&textdir=rtl" sets tiltShape to 2 and textLtrShape to false. Empty parts, parts with
     * nothing before "=" and unknown keys are skipped. pathdir, offset, length and spacing apply
     * only to shapes. Any textdir but "rtl" means LTR, and any pathdir but "ccw" means CW. Options
     * left out keep their current values.
     */
    private void parseOptions(int type, String value) {
        String[] parts = value.split("&");
        for (String part : parts) {
            part = part.trim();
            if (part.length() <= 0) {
                continue;
            }
            int p = part.indexOf("=");
            if (p <= 0) {
                continue;
            }
            String key = part.substring(0, p).trim();
            // Overwrites the parameter with each pair's value; the full option string was already
            // split, so the loop is unaffected.
            value = part.substring(p + 1).trim();
            if (key.equals("tilt")) {
                if (type == TYPE_SHAPE) {
                    tiltShape = parseIntSafe(value);
                } else {
                    tiltCurve = parseIntSafe(value);
                }
            } else if (key.equals("textdir")) {
                if (type == TYPE_SHAPE) {
                    textLtrShape = !value.equals("rtl");
                } else {
                    textLtrCurve = !value.equals("rtl");
                }
            } else if (key.equals("pathdir")) {
                if (type == TYPE_SHAPE) {
                    pathCw = !value.equals("ccw");
                }
            } else if (key.equals("offset")) {
                if (type == TYPE_SHAPE) {
                    offset = parseIntSafe(value);
                }
            } else if (key.equals("length")) {
                if (type == TYPE_SHAPE) {
                    length = parseIntSafe(value);
                }
            } else if (key.equals("spacing")) {
                if (type == TYPE_SHAPE) {
                    spacing = parseIntSafe(value);
                }
            }
        }
    }

    /**
     * Unparsable text becomes 0, so "offset=abc" yields offset 0 and "tilt=x" yields the value of
     * TILT_NONE.
     */
    private int parseIntSafe(String value) {
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Construct the path from string
     */
    public void setFromString(String s) {
        // Each call starts from defaults (curve type, every option reset, dirty set), so the
        // result depends only on s; null, empty or unrecognised text leaves an empty curve.
        type = TYPE_CURVE;
        reset();

        if (s != null && s.length() > 0) {
            // A spec is "<kind>|<options>"; only the first two "|"-separated parts are read.
            String[] parts = s.split("\\|");
            if (parts[0].startsWith("curve:")) {
                type = TYPE_CURVE;
                // Points are comma-separated "x:y" pairs. A piece lacking ":" or a half that will
                // not parse becomes 0, so the point count always equals the number of pieces:
                // "curve:0:0,abc,1:2" gives (0,0), (0,0), (1,2), and "curve:" alone gives one
                // point at (0,0).
                String[] coords = parts[0].substring(6).split(",");
                if (coords.length > 0) {
                    PointF[] points = new PointF[coords.length];
                    for (int i = 0; i < points.length; i++) {
                        float px = 0, py = 0;
                        String[] pp = coords[i].split(":");
                        if (pp.length >= 2) {
                            try {
                                px = Float.parseFloat(pp[0]);
                            } catch (Exception e) {
                                // ignore
                            }
                            try {
                                py = Float.parseFloat(pp[1]);
                            } catch (Exception e) {
                                // ignore
                            }
                        }
                        points[i] = new PointF(px, py);
                    }
                    this.points = points;
                }
                if (parts.length >= 2) {
                    parseOptions(type, parts[1]);
                }
            } else if (parts[0].startsWith("shape:")) {
                type = TYPE_SHAPE;
                // The name is everything after "shape:" up to the first "|"; it is looked up only
                // later, in updatePath.
                shapeName = parts[0].substring(6);
                if (parts.length >= 2) {
                    parseOptions(type, parts[1]);
                }
            }
        }
    }

    /**
     * Get the spec from the path
     */
    public String toSpec() {
        // Inverse of setFromString. Curves write only the points, tilt and textdir, for example
        // "curve:0.0:0.5,1.0:0.5|tilt=1&textdir=ltr", while shapes write every option. An empty
        // curve or shape, or an unrecognised type, yields "".
        if (type == TYPE_CURVE) {
            if (points == null || points.length <= 0) {
                return "";
            }
            String s = "curve:";
            for (int i = 0; i < points.length; i++) {
                s += (i > 0 ? "," : "") + points[i].x + ":" + points[i].y;
            }
            s += "|tilt=" + tiltCurve +
                 "&textdir=" + (textLtrCurve ? "ltr" : "rtl");
            return s;
        }
        if (type == TYPE_SHAPE) {
            if (shapeName.length() <= 0) {
                return "";
            }
            String s = "shape:" + shapeName +
                 "|tilt=" + tiltShape +
                 "&textdir=" + (textLtrShape ? "ltr" : "rtl") +
                 "&pathdir=" + (pathCw ? "cw" : "ccw") +
                 "&offset=" + offset +
                 "&length=" + length +
                 "&spacing=" + spacing;
            return s;
        }
        return "";
    }

    /**
     * Set curve points
     * @param points
     */
    public void setPoints(PointF[] points) {
        // Copies each point, so later changes to the caller's array or PointF objects do not alter
        // the curve; null or an empty array clears it.
        if (points != null && points.length > 0) {
            this.points = new PointF[points.length];
            for (int i = 0; i < points.length; i++) {
                this.points[i] = new PointF(points[i].x, points[i].y);
            }
        } else {
            this.points = null;
        }
        dirty = true;
    }

    /**
     * Set text direction on curve
     * @param value
     */
    public void setTextLtrCurve(boolean value) {
        this.textLtrCurve = value;
        dirty = true;
    }

    /**
     * Set tilt angle on curve
     * @param value
     */
    public void setTiltCurve(int value) {
        this.tiltCurve = value;
        dirty = true;
    }

    /**
     * Set type
     * @param value
     */
    public void setType(int value) {
        // Switching type keeps the other type's settings, so switching back restores them.
        this.type = value;
        dirty = true;
    }

    /**
     * Set shape name
     * @param value
     */
    public void setShapeName(String value) {
        this.shapeName = value;
        dirty = true;
    }

    /**
     * Set length
     * @param value
     */
    public void setLength(int value) {
        this.length = value;
        dirty = true;
    }

    /**
     * Set start offset
     * @param value
     */
    public void setOffset(int value) {
        this.offset = value;
        dirty = true;
    }

    /**
     * Set path direction
     * @param value
     */
    public void setPathCw(boolean value) {
        this.pathCw = value;
        dirty = true;
    }

    /**
     * Set text spacing on shape
     * @param value
     */
    public void setSpacing(int value) {
        this.spacing = value;
        dirty = true;
    }

    /**
     * Set text direction on shape
     * @param value
     */
    public void setTextLtrShape(boolean value) {
        this.textLtrShape = value;
        dirty = true;
    }

    /**
     * Set tilt angle on shape
     * @param value
     */
    public void setTiltShape(int value) {
        this.tiltShape = value;
        dirty = true;
    }

    /**
     * Apply transforms
     * @param seg
     * @param scaleX
     * @param scaleY
     */
    public void applyTransform(TextSegment seg, float scaleX, float scaleY) {
        // The scaleX/scaleY parameters act here as a target position. Otherwise the path is scaled
        // by the cached factors and shifted so its scaled top-left lands there. With bounds.left
        // 10 and scale 2, offsetX is 20, and x=10 maps to 20 + scaleX - 20 = scaleX. Under stretch
        // the path is only shifted, divided by the cached scale, because draw scales the canvas by
        // that same factor.
        if (getTilt() == TILT_STRETCH) {
            matrix.reset();
            matrix.postTranslate((scaleX - offsetX) / this.scaleX,
                                 (scaleY - offsetY) / this.scaleY);
            seg.path.transform(matrix);
        } else {
            matrix.reset();
            matrix.postScale(this.scaleX, this.scaleY);
            matrix.postTranslate(scaleX - offsetX, scaleY - offsetY);
            seg.path.transform(matrix);
        }
    }

    /**
     * Compute the scale from path coordinates to view coordinates
     * @param seg
     * @param width
     * @param height
     * @param baselineOffset The offset to shift the baseline
     * @param capSize The cap size of the segment
     */
    public void computeScale(TextSegment seg, float width, float height,
                             float baselineOffset, float capSize) {
        // Fits seg.path's bounds into width by height and caches the factors plus the scaled
        // top-left corner that applyTransform subtracts.
        seg.path.computeBounds(bounds, false);
        if (getTilt() == TILT_STRETCH) {
            // Stretch on a shape pads the bounds on every side by capSize, or by -baselineOffset
            // when clockwise. With width 100, capSize 10, counterclockwise and a view width of
            // 240, scaleX = 240 / 120 = 2 and offsetX = (left - 10) * 2.
            if (type == TYPE_SHAPE) {
                float offset = capSize;
                if (pathCw) {
                    offset = -baselineOffset;
                }
                scaleX = width / (bounds.width() + offset * 2);
                scaleY = height / (bounds.height() + offset * 2);
                this.offsetX = (bounds.left - offset) * scaleX;
                this.offsetY = (bounds.top - offset) * scaleY;
            } else {
                // Stretch on a curve keeps the horizontal fit but adjusts the vertical extent by
                // baselineOffset and capSize and moves the top down by baselineOffset.
                scaleX = width / bounds.width();
                scaleY = height / (bounds.height() - baselineOffset + capSize);
                this.offsetX = bounds.left * scaleX;
                this.offsetY = (bounds.top + baselineOffset) * scaleY;
            }
        } else {
            scaleX = width / bounds.width();
            scaleY = height / bounds.height();
            this.offsetX = bounds.left * scaleX;
            this.offsetY = bounds.top * scaleY;
        }
    }

    /**
     * Copy from other
     */
    public void copyFrom(TextOnPath other) {
        // Deep-copies the points and copies every setting, but not the cached scale and offset or
        // curvePath; setting dirty makes the next layoutText rebuild the path.
        this.type = other.type;
        if (other.points == null) {
            this.points = null;
        } else {
            this.points = new PointF[other.points.length];
            for (int i = 0; i < other.points.length; i++) {
                this.points[i] = new PointF(other.points[i].x, other.points[i].y);
            }
        }
        this.tiltCurve = other.tiltCurve;
        this.textLtrCurve = other.textLtrCurve;
        this.shapeName = other.shapeName;
        this.tiltShape = other.tiltShape;
        this.textLtrShape = other.textLtrShape;
        this.pathCw = other.pathCw;
        this.offset = other.offset;
        this.length = other.length;
        this.spacing = other.spacing;
        this.dirty = true;
    }

    /**
     * Layout text segments on the path
     * @param context
     * @param seg The segment
     * @param width The view width
     * @param height The reference height
     * @param widthScale The shape width factor
     * @param heightScale The shape height factor
     * @param ascent
     * @param descent
     * @param align Alignment. ALIGN_XXX
     * @param paint
     */
    public void layoutText(Context context, TextSegment seg,
                           float width, float height, float widthScale, float heightScale,
                           int ascent, int descent, int align, Paint paint) {
        int tilt;
        boolean textLtr;
        boolean pathCw;
        float start;
        float span;

        // Picks the settings of the active type, scales the base path into outPath, turns
        // alignment and offset into a start fraction, then converts that to a distance on the
        // measured outPath.
        updatePath(context);
        if (type == TYPE_CURVE) {
            tilt = tiltCurve;
            textLtr = textLtrCurve;
            pathCw = true;

            start = 0;
            span = 1;

            // Scales x so the curve's bounds span the view width; y is multiplied by height alone.
            curvePath.computeBounds(bounds, false);

            matrix.reset();
            matrix.postScale(width / bounds.width(), height);
            curvePath.transform(matrix, outPath);

            // For stretch, scales uniformly so the path length equals width, matching the text
            // width drawTextOnPath lays along it.
            if (tilt == TILT_STRETCH) {
                pathMeasure.setPath(outPath, false);
                float s = width / pathMeasure.getLength();
                matrix.reset();
                matrix.postScale(s, s);
                outPath.transform(matrix);
            }

            float alignOffset = 0;
            if (align == ALIGN_NORMAL) {
                // Nothing to do
            } else if (align == ALIGN_CENTER) {
                alignOffset = (width - seg.bounds.width()) / 2;
            } else if (align == ALIGN_OPPOSITE) {
                alignOffset = width - seg.bounds.width();
            }
            // The start is kept as a fraction of the path. For a 100 px text centred in width 200,
            // alignOffset is 50 and start is 0.25; a curve always uses its whole length (span 1).
            start += alignOffset / width;
        } else if (type == TYPE_SHAPE) {
            tilt = tiltShape;
            textLtr = textLtrShape;
            pathCw = this.pathCw;

            // Percentages become fractions: length is the share of the outline the text spans,
            // offset where it starts. Stretch ignores spacing and offset.
            span = length / 100f;
            start = offset / 100f;
            float sp = spacing / 100f;
            if (tilt == TILT_STRETCH) {
                sp = 1;
                start = 0;
            }

            float alignOffset = 0;
            if (align == ALIGN_NORMAL) {
                // Nothing to do
            } else if (align == ALIGN_CENTER) {
                alignOffset = (width - seg.bounds.width()) / 2;
            } else if (align == ALIGN_OPPOSITE) {
                alignOffset = width - seg.bounds.width();
            }
            // The alignment shift is scaled by span because the text covers only that share. With
            // offset 25, length 50, width 200 and a 100 px text centred: 0.25 + 50 / 200 * 0.5 =
            // 0.375. Results above 1 keep only the fractional part (1.2 becomes 0.2); exactly 1 is
            // left as is.
            start += alignOffset / width * span;
            if (start > 1) {
                start -= (int) start;
            }

            float scaledWidth = width * widthScale;
            float scaledHeight = height * heightScale;

            // Moves the outline to the origin and stretches it to scaledWidth by scaledHeight
            // before measuring its length.
            curvePath.computeBounds(bounds, false);
            matrix.reset();
            matrix.postTranslate(-bounds.left, -bounds.top);
            matrix.postScale(scaledWidth / bounds.width(), scaledHeight / bounds.height());
            curvePath.transform(matrix, outPath);

            pathMeasure.setPath(outPath, false);
            // Rescales so span of the path length equals width * sp. With width 200, sp 1 and span
            // 0.5, the path becomes 400 long. A larger spacing lengthens the path relative to the
            // text, so glyphs spread apart.
            float s = width * sp / (pathMeasure.getLength() * span);
            matrix.reset();
            matrix.postScale(s, s);
            outPath.transform(matrix);
        } else {
            // An unrecognised type produces an empty segment.
            seg.path.reset();
            seg.x = 0;
            return;
        }

        pathMeasure.setPath(outPath, false);
        float pathLen = pathMeasure.getLength();
        // Converts the fractional start into a distance along the path. With a shape of length 40
        // and offset 25, a 400 px path gives 0.25 * 400 = 100 px.
        start *= pathLen;

        // Stretch builds no glyph paths; draw hands the whole path to drawTextOnPath and uses
        // seg.x as its horizontal offset.
        if (tilt == TILT_STRETCH) {
            seg.path.set(outPath);
            seg.x = start;
            return;
        }

        // Map text width to the pattern width
        float adv = seg.bounds.width() / seg.advance;

        float offset = 0;
        seg.path.reset();
        // Each glyph path is centred horizontally on the origin and shifted by descent (clockwise)
        // or ascent (counterclockwise), so its origin sits on the path point. Right-to-left walks
        // glyphs last to first while offset still grows from the start, so the last character is
        // placed first.
        int n = seg.offsetCount;
        for (int i = 0; i < n; i++) {
            int ii = textLtr ? i : n - 1 - i;
            float cw = seg.widths[ii];
            float adv2 = cw / 2;
            String text = seg.displayText;
            paint.getTextPath(text, seg.mapIndex(ii), seg.mapIndex(ii + 1),
                              -adv2, pathCw ? -descent : -ascent, charPath);

            // pos is the glyph centre in text units, converted by adv. rate is capped at width, so
            // glyphs past the view width all land at the end of the span. The distance wraps once
            // past pathLen. With start 350, pathLen 400, span 0.5, width 200 and pos 100, rate is
            // 100 and 450 wraps to 50.
            float pos = (offset + adv2) * adv;
            float rate = Math.min(pos / width, 1);
            rate *= pathLen * span;
            float length = start + rate;
            if (length > pathLen) {
                length -= pathLen;
            }
            // Find out the position
            pathMeasure.getPosTan(length, tmpPos, tmpTan);
            // Rotate the path
            matrix.reset();
            // Only TILT_ANGLE turns the glyph to the tangent direction; other values just move it,
            // keeping it upright.
            if (tilt == TILT_ANGLE) {
                float deg = (float) Math.toDegrees(Math.atan2(tmpTan[1], tmpTan[0]));
                matrix.postRotate(deg);
            }
            matrix.postTranslate(tmpPos[0], tmpPos[1]);
            charPath.transform(matrix);
            seg.path.addPath(charPath);
            // Advances by this glyph's width in the order glyphs are placed.
            offset += cw;
        }
    }

    /**
     * Draw the text segment on the path
     * @param canvas
     * @param seg The segment
     * @param paint
     */
    public void draw(Canvas canvas, TextSegment seg, Paint paint) {
        // Under stretch, the canvas is scaled by computeScale's factors and the text is drawn
        // along the path from seg.x, reversed for right-to-left. Otherwise the glyph outlines
        // built by layoutText are drawn with the paint as given.
        if (getTilt() == TILT_STRETCH) {
            canvas.save();
            canvas.scale(scaleX, scaleY);
            if (isTextLtr()) {
                canvas.drawTextOnPath(seg.text, seg.path, seg.x, 0, paint);
            } else {
                canvas.drawTextOnPath(seg.reversedText(), seg.path, seg.x, 0, paint);
            }
            canvas.restore();
        } else {
            canvas.drawPath(seg.path, paint);
        }
    }

    public PointF[] getPoints() {
        return points;
    }

    public boolean isTextLtrCurve() {
        return textLtrCurve;
    }

    public int getTiltCurve() {
        return tiltCurve;
    }

    /**
     * getScaleX/Y and getShapeScaleX/Y split one set of factors. Stretch reports them as the
     * canvas scale and 1 as the shape scale; other tilts the reverse. This matches where the
     * scaling happens: on the canvas in draw, or on the path in applyTransform.
     */
    public float getScaleX() {
        return getTilt() == TILT_STRETCH ? scaleX : 1;
    }

    public float getScaleY() {
        return getTilt() == TILT_STRETCH ? scaleY : 1;
    }

    public int getType() {
        return type;
    }

    public float getShapeScaleX() {
        return getTilt() == TILT_STRETCH ? 1 : scaleX;
    }

    public float getShapeScaleY() {
        return getTilt() == TILT_STRETCH ? 1 : scaleY;
    }

    public String getShapeName() {
        return shapeName;
    }

    public int getLength() {
        return length;
    }

    public int getOffset() {
        return offset;
    }

    public boolean isPathCw() {
        return pathCw;
    }

    public int getSpacing() {
        return spacing;
    }

    public boolean isTextLtrShape() {
        return textLtrShape;
    }

    public int getTiltShape() {
        return tiltShape;
    }

    /**
     * An unrecognised type is treated as empty.
     */
    public boolean isEmpty() {
        if (type == TYPE_CURVE) {
            return points == null || points.length <= 0;
        }
        if (type == TYPE_SHAPE) {
            return shapeName.length() <= 0;
        }
        return true;
    }

    /**
     * Restores the defaults of both the curve and shape settings but leaves type and the cached
     * scale and offset unchanged.
     */
    public void reset() {
        points = null;
        tiltCurve = TILT_ANGLE;
        textLtrCurve = true;
        shapeName = "";
        tiltShape = TILT_ANGLE;
        textLtrShape = true;
        pathCw = true;
        offset = 0;
        length = 100;
        spacing = 100;
        dirty = true;
    }
}
