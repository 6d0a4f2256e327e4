/*
 * Builds an arrow outline as a single Android Path and holds the arrow's head settings. buildPath
 * lays the arrow along a horizontal axis through the bounds center and sizes the head from the
 * capped line thickness and the two ratio tables. It draws the end head, the shaft, an optional
 * start head and tip bars, cuts the shaft into dash pieces when a pattern is set, then applies
 * buildRotationMatrix. Trig results for some head styles are cached in fields keyed by style and
 * ratios. The five head settings travel through ParamStore, ShapeSettings and onCopied, and static
 * builders draw preview icons.
 */
package app.shape;

import android.content.Context;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import app.stringkeys.ResourceUtils;
import ui.drawable.PathDrawable;

public class ArrowHeadDecoration extends LineShape {
    public ArrowHeadDecoration(Context ctx) {
        super(ctx);
    }

    // per head style: {width ratio, height ratio}
    private static final float[][] HEAD_WIDTH_RATIOS = new float[][]{
        new float[]{4.5f, 4.0f},
        new float[]{4.5f, 4.0f},
        new float[]{4.5f, 6.0f},
        new float[]{4.0f, 6.0f},
        new float[]{4.0f, 6.0f},
        new float[]{4.0f, 6.0f},
        new float[]{4.0f, 4.0f},
        new float[]{3.5f, 4.0f},
        new float[]{4.0f, 4.0f},
        new float[]{4.0f, 4.0f},
    };

    // per head style: {one head, heads on both ends}
    private static final float[][] HEAD_LENGTH_RATIOS = new float[][]{
        new float[]{8f, 12f},
        new float[]{8f, 12f},
        new float[]{8f, 12f},
        new float[]{8f, 14f},
        new float[]{8f, 12f},
        new float[]{8f, 12f},
        new float[]{8f, 12f},
        new float[]{8f, 12f},
        new float[]{8f, 14f},
        new float[]{8f, 14f},
    };

    /**
     * Values 1 and 3 put a head on both ends, and 2 and 3 add a bar behind the tip; setHeadType
     * accepts any int, and other values draw one head without a bar.
     */
    private int headType;
    /**
     * Indexes both ratio tables; setHeadStyle and onDeselect keep it in 0..9 by mapping
     * out-of-range values to 0, so the table lookups in buildPath and getThickness stay in bounds.
     */
    private int headStyle; // 10 styles
    /**
     * Multiplies the width ratio, and so the head length wd along the shaft, by 0.8 in buildPath;
     * e.g. style 0 at thickness 10 gives 36 instead of 45.
     */
    private boolean headWidthSmall; // false: normal, true: 80%
    /**
     * Multiplies the height ratio by 0.8 in both buildPath and getThickness, so the reported
     * thickness shrinks with the head.
     */
    private boolean headHeightSmall; // false: normal, true: 80%
    /**
     * Read only for one-headed arrows: the shaft half-thickness tapers linearly from full at the
     * end head to this percentage of it at the start.
     */
    private int tailThickness; // 0-100%

    /**
     * Trig results for the head styles that cache them: headAngle for 5, 7 and 9, tailAngle for 9,
     * sinHead for 2 to 5, cosHead for 2 and 4, headOffset for 2 to 5 and 9, headSlope for 5 and 9.
     * Styles share these fields, so they are valid only while the cache key matches the current
     * style.
     */
    private float headAngle;
    private float tailAngle;
    private float sinHead;
    private float cosHead;
    private float headOffset;
    private float headSlope;
    /**
     * Scratch oval for every arcTo call; each use sets all four sides first, so nothing carries
     * over from one arc to the next.
     */
    private final RectF arcRect = new RectF();

    // cache key for the head angle values
    private float cachedStyle = -1;
    /**
     * With cachedStyle, which starts at -1 so that no style matches it, these hold the wr and hr
     * the cached trig came from; a change of style or of either small flag changes the key and
     * forces a recompute.
     */
    private float cachedWidth = 0;
    private float cachedHeight = 0;

    /**
     * Maps any style outside 0..9 to 0 rather than to the nearest valid value; e.g. 12 and -1 both
     * become 0.
     */
    private int clampHeadStyle(int headStyle) {
        if (headStyle < 0 || headStyle > 9) {
            headStyle = 0;
        }
        return headStyle;
    }

    /**
     * Draws a 30 by 20 dp filled preview of one head style inside a 1 dp margin. It shows half of
     * the head lying on its axis, with the tip at the bottom-right corner, the barb toward the
     * top-left and a 2 dp strip along the bottom as the shaft. Each branch gives the back edge its
     * own shape, and any style not matched, including out-of-range values, gets the style 0 shape.
     */
    public static Drawable createHeadIcon(Context context, int style) {
        int th = ResourceUtils.dpToPx(context, 1); // border thickness (in pixels)

        int w = ResourceUtils.dpToPx(context, 30); // width (in pixels)
        int h = ResourceUtils.dpToPx(context, 20); // height (in pixels)

        float left = th;
        float top = th;
        float right = w - th;
        float bottom = h - th;

        // s scales the notches and rounded corners, hs is half of it for the tip ovals and
        // offsets, and th2 is the height of the shaft strip.
        float s = ResourceUtils.dpToPx(context, 6);
        float hs = s * 0.5f; // half of s
        float th2 = ResourceUtils.dpToPx(context, 2);

        Path path = new Path();

        // Branches reassign right or bottom as they go, so later vertices are measured from the
        // moved edge rather than the icon's border.
        if (style == 2) {
            path.moveTo(right, bottom);
            path.lineTo(left, bottom);
            // Raising bottom by th2 leaves the 2 dp strip along the bottom edge that stands for
            // the shaft.
            bottom -= th2;
            path.lineTo(left, bottom);
            right = left + s * 2.359f;
            path.lineTo(right, bottom);
            path.lineTo(left, top + s * 1.150f);
            path.lineTo(left, top);
            path.close();
        }
        else if (style == 3) {
            path.moveTo(right, bottom);
            path.lineTo(left, bottom);
            bottom -= th2;
            path.lineTo(left, bottom);
            right = left + s * 2.948f;
            path.lineTo(right, bottom);
            path.lineTo(left, top);
            path.lineTo(left + s * 1.350f, top);
            path.close();
        }
        else if (style == 4) {
            path.moveTo(right, bottom);
            path.lineTo(left, bottom);
            bottom -= th2;
            path.lineTo(left, bottom);
            right -= s * 1.929f;
            path.lineTo(right, bottom);
            path.lineTo(left, top + s * 0.695f);
            path.lineTo(left + hs, top);
            path.close();
        }
        else if (style == 5) {
            // Styles 5, 7 and 9 round corners with arcTo, which first draws a straight line from
            // the current point to the arc's start, so the straight edges between rounded corners
            // come for free.
            RectF oval = new RectF();
            path.moveTo(right, bottom);
            path.lineTo(left, bottom);
            path.lineTo(left, bottom - th2);
            path.lineTo(left + s * 2.79f, bottom - th2);
            oval.set(left, top, left + s, top + s);
            path.arcTo(oval, 124.294f, 180f);
            oval.set(right - s, bottom - hs, right, bottom + hs);
            path.arcTo(oval, -55.706f, 55.706f);
            path.close();
        }
        else if (style == 6) {
            // A plain right triangle, matching the straight-backed style 6 head in buildPath.
            path.moveTo(right, bottom);
            path.lineTo(left, bottom);
            path.lineTo(left, top);
            path.close();
        }
        else if (style == 7) {
            RectF oval = new RectF();
            path.moveTo(right, bottom);
            path.lineTo(left, bottom);
            oval.set(left, top, left + s, top + s);
            path.arcTo(oval, 180f, 124.294f);
            oval.set(right - s, bottom - hs, right, bottom + hs);
            path.arcTo(oval, 304.294f, 55.706f);
            path.close();
        }
        else if (style == 8) {
            path.moveTo(right, bottom);
            path.lineTo(left, bottom);
            bottom -= th2;
            path.lineTo(left, bottom);
            // The barb sits a quarter of the width in from the left, so the back edge slopes
            // backward to the shaft, as the style 8 head does in buildPath.
            right = left + (right - left) * 0.25f;
            path.lineTo(right, top);
            path.close();
        }
        else if (style == 9) {
            RectF oval = new RectF();
            path.moveTo(right, bottom);
            path.lineTo(left, bottom);
            path.lineTo(left, bottom - th2);
            float arcCenter = (right - left) * 0.25f + s * 0.327f;
            oval.set(arcCenter - hs, top, arcCenter + hs, top + s);
            path.arcTo(oval, 246.373f, 61.865f);
            oval.set(right - s, bottom - hs, right, bottom + hs);
            path.arcTo(oval, -51.762f, 51.762f);
            path.close();
        }
        else if (style == 1) {
            // Style 1 meets the shaft halfway across the width and the fallback style 0 a quarter
            // of the way, the same fractions buildPath uses for cut.
            path.moveTo(right, bottom);
            path.lineTo(left, bottom);
            bottom -= th2;
            path.lineTo(left, bottom);
            path.lineTo(left + (right - left) * 0.5f, bottom);
            path.lineTo(left, top);
            path.close();
        }
        else {
            path.moveTo(right, bottom);
            path.lineTo(left, bottom);
            bottom -= th2;
            path.lineTo(left, bottom);
            path.lineTo(left + (right - left) * 0.25f, bottom);
            path.lineTo(left, top);
            path.close();
        }

        return new PathDrawable(context, path, w, h, false);
    }

    /**
     * Draws a 30 by 20 dp preview of an arrow pointing right: style 1 adds a head on the left end,
     * 2 a 2 dp bar at the tip, 3 both, and any other value a single head. This is the same
     * grouping isSymmetricHead and hasStem use in buildPath. Heads are s (8 dp) long and the shaft
     * spans the middle, hs (6 dp) in from top and bottom.
     */
    public static Drawable createTailIcon(Context context, int style) {
        int th = ResourceUtils.dpToPx(context, 1); // border thickness (in pixels)

        int w = ResourceUtils.dpToPx(context, 30); // width (in pixels)
        int h = ResourceUtils.dpToPx(context, 20); // height (in pixels)

        int left = th;
        int top = th;
        int right = w - th;
        int bottom = h - th;

        // h * 0.5 equals the midpoint of top and bottom because both margins are th.
        float mv = h * 0.5f; // middle vertical

        float s = ResourceUtils.dpToPx(context, 8);
        float hs = ResourceUtils.dpToPx(context, 6);
        float hw = ResourceUtils.dpToPx(context, 2);

        Path path = new Path();

        if (style == 1) {
            path.moveTo(right, mv);
            path.lineTo(right - s, bottom);
            path.lineTo(right - s, bottom - hs);
            path.lineTo(left + s, bottom - hs);
            path.lineTo(left + s, bottom);
            path.lineTo(left, mv);
            path.lineTo(left + s, top);
            path.lineTo(left + s, top + hs);
            path.lineTo(right - s, top + hs);
            path.lineTo(right - s, top);
            path.close();
        }
        else if (style == 2) {
            // The bar is traced first as a 2 dp tall rectangle at the right edge, then the path
            // returns to mid-height at its left side to continue along the head.
            path.moveTo(right - hw, mv);
            path.lineTo(right - hw, top);
            path.lineTo(right, top);
            path.lineTo(right, bottom);
            path.lineTo(right - hw, bottom);
            path.lineTo(right - hw, mv);
            path.lineTo(right - hw - s, bottom);
            path.lineTo(right - hw - s, bottom - hs);
            path.lineTo(left, bottom - hs);
            path.lineTo(left, top + hs);
            path.lineTo(right - hw - s, top + hs);
            path.lineTo(right - hw - s, top);
            path.close();
        }
        else if (style == 3) {
            path.moveTo(right - hw, mv);
            path.lineTo(right - hw, top);
            path.lineTo(right, top);
            path.lineTo(right, bottom);
            path.lineTo(right - hw, bottom);
            path.lineTo(right - hw, mv);
            path.lineTo(right - hw - s, bottom);
            path.lineTo(right - hw - s, bottom - hs);
            path.lineTo(left + hw + s, bottom - hs);
            path.lineTo(left + hw + s, bottom);
            path.lineTo(left + hw, mv);
            path.lineTo(left + hw, bottom);
            path.lineTo(left, bottom);
            path.lineTo(left, top);
            path.lineTo(left + hw, top);
            path.lineTo(left + hw, mv);
            path.lineTo(left + hw + s, top);
            path.lineTo(left + hw + s, top + hs);
            path.lineTo(right - hw - s, top + hs);
            path.lineTo(right - hw - s, top);
            path.close();
        }
        else {
            path.moveTo(right, mv);
            path.lineTo(right - s, bottom);
            path.lineTo(right - s, bottom - hs);
            path.lineTo(left, bottom - hs);
            path.lineTo(left, top + hs);
            path.lineTo(right - s, top + hs);
            path.lineTo(right - s, top);
            path.close();
        }

        return new PathDrawable(context, path, w, h, false);
    }

    /**
     * Types 1 and 3 have a head on both ends; buildPath, getThickness, hasAdjustableHead and
     * usesTailOnly all branch on this.
     */
    public static boolean isSymmetricHead(int headType) {
        return (headType == 1 || headType == 3);
    }

    @Override
    public String getShapeType() {
        return "Arrow";
    }

    /**
     * Traces an open arrow: a line across the vertical middle of iconRect, then two barbs from the
     * right end reaching half the width back and a third of the height up and down; the path is
     * left unclosed.
     */
    @Override
    protected void buildIconPath(Path path, RectF iconRect) {
        float left = iconRect.left;
        float right = iconRect.right;
        float center = iconRect.centerY();
        float gap = iconRect.width() / 2;
        float wd = iconRect.height() / 3;

        path.moveTo(left, center);
        path.lineTo(right, center);
        path.lineTo(right - gap, center - wd);
        path.lineTo(right, center);
        path.lineTo(right - gap, center + wd);
    }

    /**
     * Builds the arrow unrotated, with the end head's tip at ex on the right and the start at sx
     * on the left, both on cy, and rotates it only at the end. The end head and the shaft, or the
     * first dash, form one closed contour. Further dashes and, when the pattern leaves a gap
     * before it, a separate start head are added as extra contours.
     */
    @Override
    protected void buildPath(Path path, RectF actualBounds) {
        float w = actualBounds.width();
        float h = actualBounds.height();
        // l is the bounds' diagonal, the arrow's length. tk is capped at l divided by the style's
        // length ratio for one or two heads, so heads never outgrow the line; e.g. l = 160 with
        // style 0 caps tk at 160 / 8 = 20 for one head and 160 / 12 ≈ 13.3 for two.
        float l = (float)Math.sqrt(w * w + h * h);
        float tk = getLineThickness();
        float lo = l / HEAD_LENGTH_RATIOS[headStyle][isSymmetricHead(headType) ? 1 : 0]; // line thickness (by line length)
        tk = lo < tk ? lo : tk;
        float thk = tk * 0.5f;

        // hasStem adds a bar thk wide behind each tip, so ex, and sx when two-headed, move in by
        // thk to keep the bars within the length l.
        boolean isSymmetric = isSymmetricHead(headType);
        boolean hasStem = (headType == 2 || headType == 3);

        // Both ratios come from HEAD_WIDTH_RATIOS, and hr is halved so hg is the half height. E.g.
        // style 0 with tk = 10 gives wd = 45 along the shaft and hg = 20, a 40 px tall head; with
        // both small flags set, wd = 36 and hg = 16.
        float[] ratios = HEAD_WIDTH_RATIOS[headStyle];
        float wr = ratios[0] * (headWidthSmall ? 0.8f : 1.0f); // width ratio of arrow head
        float hr = ratios[1] * (headHeightSmall ? 0.8f : 1.0f) * 0.5f; // half height ratio of arrow head

        float hl = l / 2; // half line length
        float cx = actualBounds.centerX();
        float cy = actualBounds.centerY();
        float sx = cx - hl + (hasStem && isSymmetric ? thk : 0); // start x
        float ex = cx + hl - (hasStem ? thk : 0); // end x
        float wd = tk * wr;
        float hg = tk * hr;

        float notchX = 0, notchY = 0; // offset of the inner corner of a triangular head
        float backLength = 0; // distance from the tip to the back of the head
        float neckLength = 0; // distance from the tip to where the shaft meets the head
        float arcAngle = 0;
        float arcFrom = 0, arcFromBack = 0, arcSweep = 0;
        boolean isArc = false;
        boolean isTriangle = false;

        // Styles 2 to 4 are open heads whose barbs are strokes tk wide, measured square to the
        // outer edge at angle ah from the axis. The inner edge is the outer edge shifted tk /
        // sin(ah) back along the axis (backLength), and it meets the shaft edge at y = thk a
        // further thk * wr / hr = headOffset * tk back (neckLength). Style 2 cuts the barb end
        // straight up by tk / cos(ah).
        if (headStyle == 2) {
            if (headStyle != cachedStyle || wr != cachedWidth || hr != cachedHeight) {
                cachedStyle = headStyle;
                cachedWidth = wr;
                cachedHeight = hr;
                float ah = (float)Math.atan2(hr, wr);
                sinHead = (float)Math.sin(ah);
                cosHead = (float)Math.cos(ah);
                headOffset = wr * 0.5f / hr;
            }
            // E.g. style 2 with tk = 10: wr 4.5 and hr 3 give ah ≈ 33.7°, backLength ≈ 18.0,
            // neckLength ≈ 7.5 + 18.0 = 25.5 and notchY ≈ 12.0.
            backLength = tk / sinHead;
            neckLength = headOffset * tk + backLength;
            notchY = tk / cosHead;
            isTriangle = true;
        }
        else if (headStyle == 3) {
            if (headStyle != cachedStyle || wr != cachedWidth || hr != cachedHeight) {
                cachedStyle = headStyle;
                cachedWidth = wr;
                cachedHeight = hr;
                float ah = (float)Math.atan2(hr, wr);
                sinHead = (float)Math.sin(ah);
                headOffset = wr * 0.5f / hr;
            }
            backLength = tk / sinHead;
            neckLength = headOffset * tk + backLength;
            // Style 3 cuts the barb end horizontally: the inner corner lies backLength further
            // back at the barb's own height.
            notchX = backLength;
            isTriangle = true;
        }
        else if (headStyle == 4) {
            if (headStyle != cachedStyle || wr != cachedWidth || hr != cachedHeight) {
                cachedStyle = headStyle;
                cachedWidth = wr;
                cachedHeight = hr;
                float ah = (float)Math.atan2(hr, wr);
                sinHead = (float)Math.sin(ah);
                cosHead = (float)Math.cos(ah);
                headOffset = wr * 0.5f / hr;
            }
            backLength = tk / sinHead;
            neckLength = headOffset * tk + backLength;
            // Style 4 cuts the barb end square to the outer edge: the inner corner is the barb
            // point moved tk along the edge's normal, sin(ah) * tk back and cos(ah) * tk inward.
            notchY = cosHead * tk;
            notchX = sinHead * tk;
            isTriangle = true;
        }
        else if (headStyle == 5) {
            if (headStyle != cachedStyle || wr != cachedWidth || hr != cachedHeight) {
                cachedStyle = headStyle;
                cachedWidth = wr;
                cachedHeight = hr;
                float ah = (float)Math.atan2(hr - 0.5f, wr - 0.5f);
                headAngle = (float)Math.toDegrees(ah);
                sinHead = (float)Math.sin(ah);
                headOffset = (1 - (float)Math.tan(ah * 0.5f)) * 0.5f + 1 / sinHead;
                headSlope = headOffset - (wr - 0.5f) * 0.5f / (hr - 0.5f);
            }
            arcAngle = headAngle;
            neckLength = tk * headOffset;
            backLength = headSlope * tk;
            arcFromBack = arcAngle + -90f;
            arcFrom = 90f - arcAngle;
            arcSweep = 180f;
            isArc = true;
        }
        else if (headStyle == 6) {
            backLength = wd;
            neckLength = backLength;
        }
        else if (headStyle == 7) {
            if (headStyle != cachedStyle || wr != cachedWidth || hr != cachedHeight) {
                cachedStyle = headStyle;
                cachedWidth = wr;
                cachedHeight = hr;
                headAngle = (float)Math.toDegrees((float)Math.atan2(hr - 0.5f, wr - 0.5f));
            }
            arcAngle = headAngle;
            neckLength = wd + thk;
            arcSweep = arcAngle + 90f;
            arcFrom = 90f - arcAngle;
            backLength = neckLength;
            isArc = true;
        }
        else if (headStyle == 8) {
            // Style 8 sweeps the back edge backward from the barb to the shaft, and backLength
            // extends that edge to the axis. E.g. tk 10, wr 4, hr 2: wd 40, cut 10, neckLength 50,
            // backLength 40 + 10 * 2 / 1.5 ≈ 53.3.
            float cut = 0.25f * wd;
            backLength = wd + cut * hr / (hr - 0.5f);
            neckLength = wd + cut;
        }
        else if (headStyle == 9) {
            // Style 9 rounds the style 8 shape. tailAngle is the back edge's angle over a quarter
            // of wr, taken between arc centers as in style 5, and the barb arc sweeps across both
            // edges (tailAngle + arcAngle).
            if (headStyle != cachedStyle || wr != cachedWidth || hr != cachedHeight) {
                cachedStyle = headStyle;
                cachedWidth = wr;
                cachedHeight = hr;
                float dy = hr - 0.5f;
                headAngle = (float)Math.toDegrees((float)Math.atan2(dy, wr - 0.5f));
                float quarter = wr * 0.25f;
                float ah = (float)Math.atan2(dy, quarter);
                tailAngle = (float)Math.toDegrees(ah);
                headOffset = (float)Math.tan(ah * 0.5f) * 0.5f + quarter;
                headSlope = quarter * 0.5f / dy;
            }
            arcAngle = headAngle;
            neckLength = wd + headOffset * tk;
            backLength = headSlope * tk + neckLength;
            arcFrom = 90f - arcAngle;
            arcFromBack = 90f - tailAngle;
            arcSweep = tailAngle + arcAngle;
            isArc = true;
        }
        else {
            // Styles 0 and 1 cut the back edge forward by a quarter or a half of wd. backLength is
            // where that edge crosses the axis, and neckLength where it crosses the shaft edge at
            // thk, a fraction 1 - 0.5 / hr of the way from the barb. E.g. style 0, tk 10: wd 45,
            // cut 11.25, backLength 33.75, neckLength 45 - 0.75 * 11.25 ≈ 36.56.
            float cut = headStyle == 1 ? wd * 0.5f : 0.25f * wd;
            backLength = wd - cut;
            neckLength = wd - (1 - 0.5f / hr) * cut;
        }

        boolean roundCap = isLineCapRound();
        DashPattern dashPattern = getDashPattern();
        // update receives the capped thickness tk together with the pattern and interval before
        // the array is read; a null array makes every branch below draw the shaft solid.
        dashPattern.update(tk, this.getLinePattern(), this.getLinePatternInterval());
        float[] dashArray = dashPattern.getDashArray();

        float tailEnd = ex - neckLength; // x where the shaft meets the end head
        float clipStart; // lowest x the shaft may reach
        float taper; // shaft half-thickness lost per unit of length towards the tail
        // Two-headed arrows keep full thickness and stop the shaft at the start head's neck or
        // back, whichever lies further right. One-headed arrows taper: e.g. thk 5, tailThickness
        // 10 and a 100 px shaft give taper = (5 - 0.5) / 100 = 0.045, leaving a half-thickness of
        // 0.5 at sx.
        if (isSymmetric) {
            clipStart = (neckLength > backLength ? neckLength : backLength) + sx;
            taper = 0f;
        }
        else {
            taper = (thk - tailThickness * thk / 100f) / (tailEnd - sx);
            clipStart = sx;
        }
        float minX; // lowest x of a segment's end, keeping room for the round cap
        // minX solves x - r(x) = clipStart with r(x) = thk - (tailEnd - x) * taper, so a round
        // cap's outermost point lands exactly on clipStart; with no taper, clipStart 10 and thk 5
        // give 15.
        if (roundCap) {
            minX = (clipStart + thk - tailEnd * taper) / (1 - taper);
        }
        else {
            minX = clipStart;
        }
        float segmentLeft;
        if (dashArray == null) {
            segmentLeft = minX;
        }
        else {
            // The first dash stays joined to the end head; segmentLeft is its left end, the cap
            // center for round caps, while butt ends sit thk further left.
            segmentLeft = tailEnd - thk - dashArray[0];
            // the first dash already reaches the other head: draw the line solid
            if (roundCap ? segmentLeft < minX && isSymmetric : segmentLeft - thk < minX && isSymmetric) {
                dashArray = null;
            }
        }

        // The main contour starts at the end tip, traces the optional bar, then the lower side of
        // the end head down to the shaft's lower edge at tailEnd.
        path.moveTo(ex, cy);
        if (hasStem) {
            path.lineTo(ex, cy - hg);
            path.lineTo(ex + thk, cy - hg);
            path.lineTo(ex + thk, cy + hg);
            path.lineTo(ex, cy + hg);
            path.lineTo(ex, cy);
        }

        if (isArc) {
            // The tip is rounded by a circle of radius thk just behind ex, and the barb by one at
            // the barb corner; the straight line arcTo adds between them forms the outer edge.
            arcRect.set(ex - thk * 2, cy - thk, ex, cy + thk);
            path.arcTo(arcRect, 0, 90f - arcAngle);
            arcRect.set(ex - wd - thk, cy + hg - thk * 2, ex - wd + thk, cy + hg);
            path.arcTo(arcRect, arcFrom, arcSweep);
        }
        else {
            path.lineTo(ex - wd, cy + hg);
            if (isTriangle) {
                path.lineTo(ex - wd - notchX, cy + hg - notchY);
            }
        }

        float bottomY = cy + thk;
        // The shaft's lower edge starts at the end head's neck; with taper, later points use
        // smaller radii, so this edge slopes toward cy.
        path.lineTo(tailEnd, bottomY);

        // With two heads and no dashes, the contour runs on through the start head, a mirror of
        // the end head about x, and returns to the upper shaft edge, so the whole arrow is one
        // closed outline.
        if (isSymmetric && dashArray == null) {
            float neckX = sx + neckLength;
            path.lineTo(neckX, bottomY);
            if (isArc) {
                arcRect.set(sx + wd - thk, cy + hg - thk * 2, sx + wd + thk, cy + hg);
                path.arcTo(arcRect, arcFromBack, arcSweep);
                arcRect.set(sx, cy - thk, sx + thk * 2, bottomY);
                path.arcTo(arcRect, arcAngle + 90f, 90f - arcAngle);
            }
            else {
                if (isTriangle) {
                    path.lineTo(sx + wd + notchX, cy + hg - notchY);
                }
                path.lineTo(sx + wd, cy + hg);
            }
            path.lineTo(sx, cy);
            if (hasStem) {
                path.lineTo(sx, cy + hg);
                path.lineTo(sx - thk, cy + hg);
                path.lineTo(sx - thk, cy - hg);
                path.lineTo(sx, cy - hg);
                path.lineTo(sx, cy);
            }
            if (isArc) {
                arcRect.set(sx, cy - thk, sx + thk * 2, bottomY);
                path.arcTo(arcRect, 180f, 90f - arcAngle);
                arcRect.set(sx + wd - thk, cy - hg, sx + wd + thk, cy - hg + thk * 2);
                path.arcTo(arcRect, arcFrom + 180f, arcSweep);
            }
            else {
                path.lineTo(sx + wd, cy - hg);
                if (isTriangle) {
                    path.lineTo(sx + wd + notchX, cy - hg + notchY);
                }
            }
            path.lineTo(neckX, cy - thk);
        }
        else if (roundCap) {
            // Ends this piece with a half circle facing the start: from 90 degrees (positive y)
            // the 180 sweep passes the leftmost point and ends at the top; endX is kept at or
            // right of minX.
            float endX = segmentLeft < minX ? minX : segmentLeft;
            float r = thk - (tailEnd - endX) * taper;
            path.lineTo(endX, cy + r);
            arcRect.set(endX - r, cy - r, endX + r, cy + r);
            path.arcTo(arcRect, 90f, 180f);
        }
        else {
            // A butt end lies thk left of segmentLeft, but never further left than minX.
            float endX = segmentLeft - thk;
            if (endX < minX) {
                endX = minX;
            }
            float r = thk - (tailEnd - endX) * taper;
            path.lineTo(endX, cy + r);
            path.lineTo(endX, cy - r);
        }

        float topY = cy - thk;
        // The upper shaft edge returns to the end head, and its upper barb mirrors the lower one
        // before the contour closes at the tip.
        path.lineTo(tailEnd, topY);
        if (isArc) {
            arcRect.set(ex - wd - thk, cy - hg, ex - wd + thk, cy - hg + thk * 2);
            path.arcTo(arcRect, arcFromBack + 180f, arcSweep);
            arcRect.set(ex - thk * 2, topY, ex, bottomY);
            path.arcTo(arcRect, arcAngle + -90f, 90f - arcAngle);
        }
        else {
            if (isTriangle) {
                path.lineTo(ex - wd - notchX, cy - hg + notchY);
            }
            path.lineTo(ex - wd, cy - hg);
        }
        path.close();

        if (dashArray != null) {
            // Walks from right to left through gap and dash lengths, starting at index 1 because
            // entry 0 was the first dash. Each dash that fits becomes its own closed contour. The
            // loop ends when a gap reaches minX, or, for two-headed arrows, when a dash would
            // reach the start head, which is then drawn with it; one-headed arrows clip the last
            // dash at minX instead.
            int dashIndex = 1;
            while (true) {
                // segmentRight is the right end of the next dash, the cap center for round caps.
                float segmentRight = segmentLeft - dashArray[dashIndex];
                boolean joinsTail; // the last dash runs into the head at the start
                if (roundCap ? segmentRight <= minX : segmentRight + thk <= minX) {
                    // No room for another dash; with round caps on a two-headed arrow, a point
                    // still right of clipStart lets one last piece join the start head.
                    joinsTail = roundCap && isSymmetric && segmentRight > clipStart;
                }
                else {
                    dashIndex++;
                    // Indices wrap with modulo so the pattern repeats; dashIndex ends on the gap
                    // after this dash.
                    int next = dashIndex % dashArray.length;
                    segmentLeft = segmentRight - dashArray[next];
                    if (!(roundCap ? segmentLeft < minX && isSymmetric : segmentLeft - thk < minX && isSymmetric)) {
                        dashIndex = (next + 1) % dashArray.length;
                        // Round-cap dash: a right half circle from the top, the lower edge, then a
                        // left half circle; each radius is the tapered half-thickness at its own
                        // x, so dashes narrow toward the start.
                        if (roundCap) {
                            float leftX = segmentLeft < minX ? minX : segmentLeft;
                            float rightR = thk - (tailEnd - segmentRight) * taper;
                            float leftR = thk - (tailEnd - leftX) * taper;
                            path.moveTo(segmentRight, cy - rightR);
                            arcRect.set(segmentRight - rightR, cy - rightR, segmentRight + rightR, cy + rightR);
                            path.arcTo(arcRect, -90f, 180f);
                            path.lineTo(leftX, cy + leftR);
                            arcRect.set(leftX - leftR, cy - leftR, leftX + leftR, cy + leftR);
                            path.arcTo(arcRect, 90f, 180f);
                            path.close();
                        }
                        else {
                            // Butt dashes reach thk past both of their ends, with the left end
                            // clipped at minX like the first piece.
                            float leftX = segmentLeft - thk;
                            if (leftX < minX) {
                                leftX = minX;
                            }
                            float rightX = segmentRight + thk;
                            float rightR = thk - (tailEnd - rightX) * taper;
                            float leftR = thk - (tailEnd - leftX) * taper;
                            path.moveTo(rightX, cy - rightR);
                            path.lineTo(rightX, cy + rightR);
                            path.lineTo(leftX, cy + leftR);
                            path.lineTo(leftX, cy - leftR);
                            path.close();
                        }
                        continue;
                    }
                    joinsTail = true;
                }

                // Only two-headed arrows still need their start head; one-headed arrows simply
                // stop.
                if (isSymmetric) {
                    // The last dash runs on into the start head as one contour: from its right end
                    // along the lower edge, round the start head as in the solid case, and back
                    // along the upper edge.
                    if (joinsTail) {
                        if (roundCap) {
                            path.moveTo(segmentRight, topY);
                            arcRect.set(segmentRight - thk, topY, segmentRight + thk, bottomY);
                            path.arcTo(arcRect, -90f, 180f);
                        }
                        else {
                            path.moveTo(segmentRight + thk, topY);
                            path.lineTo(segmentRight + thk, bottomY);
                        }
                        float neckX = sx + neckLength;
                        path.lineTo(neckX, bottomY);
                        if (isArc) {
                            arcRect.set(sx + wd - thk, cy + hg - thk * 2, sx + wd + thk, cy + hg);
                            path.arcTo(arcRect, arcFromBack, arcSweep);
                            arcRect.set(sx, topY, sx + thk * 2, bottomY);
                            path.arcTo(arcRect, arcAngle + 90f, 90f - arcAngle);
                        }
                        else {
                            if (isTriangle) {
                                path.lineTo(sx + wd + notchX, cy + hg - notchY);
                            }
                            path.lineTo(sx + wd, cy + hg);
                        }
                        path.lineTo(sx, cy);
                        if (hasStem) {
                            path.lineTo(sx, cy + hg);
                            path.lineTo(sx - thk, cy + hg);
                            path.lineTo(sx - thk, cy - hg);
                            path.lineTo(sx, cy - hg);
                            path.lineTo(sx, cy);
                        }
                        if (isArc) {
                            arcRect.set(sx, topY, sx + thk * 2, bottomY);
                            path.arcTo(arcRect, 180f, 90f - arcAngle);
                            arcRect.set(sx + wd - thk, cy - hg, sx + wd + thk, cy - hg + thk * 2);
                            path.arcTo(arcRect, arcFrom + 180f, arcSweep);
                        }
                        else {
                            path.lineTo(sx + wd, cy - hg);
                            if (isTriangle) {
                                path.lineTo(sx + wd + notchX, cy - hg + notchY);
                            }
                        }
                        path.lineTo(neckX, topY);
                        path.close();
                        break;
                    }

                    // head at the start drawn on its own
                    path.moveTo(sx + backLength, cy);
                    // The contour began at sx + backLength, where the back edges cross the axis,
                    // so this head closes on itself without any shaft.
                    if (isArc) {
                        arcRect.set(sx + wd - thk, cy + hg - thk * 2, sx + wd + thk, cy + hg);
                        path.arcTo(arcRect, arcFromBack, arcSweep);
                        arcRect.set(sx, topY, sx + thk * 2, bottomY);
                        path.arcTo(arcRect, arcAngle + 90f, 90f - arcAngle);
                    }
                    else {
                        if (isTriangle) {
                            path.lineTo(sx + wd + notchX, cy + hg - notchY);
                        }
                        path.lineTo(sx + wd, cy + hg);
                    }
                    path.lineTo(sx, cy);
                    if (hasStem) {
                        path.lineTo(sx, cy + hg);
                        path.lineTo(sx - thk, cy + hg);
                        path.lineTo(sx - thk, cy - hg);
                        path.lineTo(sx, cy - hg);
                        path.lineTo(sx, cy);
                    }
                    if (isArc) {
                        arcRect.set(sx, topY, sx + thk * 2, bottomY);
                        path.arcTo(arcRect, 180f, 90f - arcAngle);
                        arcRect.set(sx + wd - thk, cy - hg, sx + wd + thk, cy - hg + thk * 2);
                        path.arcTo(arcRect, arcFrom + 180f, arcSweep);
                    }
                    else {
                        path.lineTo(sx + wd, cy - hg);
                        if (isTriangle) {
                            path.lineTo(sx + wd + notchX, cy - hg + notchY);
                        }
                    }
                    path.close();
                }
                break;
            }
        }

        // Every contour above is axis-aligned; the matrix buildRotationMatrix makes from the
        // bounds corners is applied to all of them at once.
        path.transform(buildRotationMatrix(
            actualBounds.left,
            actualBounds.top,
            actualBounds.right,
            actualBounds.bottom));
    }

    /**
     * Reports a change if the base state changed or any of the five head settings differs. Each
     * lookup defaults to the current value, so a missing key counts as unchanged. Values are
     * compared raw, so a headStyle of 12 counts as a change even though readState would store 0.
     */
    @Override
    protected boolean isStateChanged(ParamStore params) {
        if (!super.isStateChanged(params)) {
            int pheadType = params.getInt("headType", headType);
            if (headType == pheadType) {
                int pheadStyle = params.getInt("headStyle", headStyle);
                if (headStyle == pheadStyle) {
                    boolean pheadWidthSmall = params.getBoolean("headWidthSmall", headWidthSmall);
                    if (headWidthSmall == pheadWidthSmall) {
                        boolean pheadHeightSmall = params.getBoolean("headHeightSmall", headHeightSmall);
                        if (headHeightSmall == pheadHeightSmall) {
                            int ptailThickness = params.getInt("tailThickness", tailThickness);
                            if (tailThickness == ptailThickness) {
                                return false;
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Goes through the setters, so headStyle and tailThickness are clamped while headType is
     * stored as given.
     */
    @Override
    protected void readState(ParamStore params) {
        super.readState(params);
        setHeadType(params.getInt("headType", headType));
        setHeadStyle(params.getInt("headStyle", headStyle));
        setHeadWidthSmall(params.getBoolean("headWidthSmall", headWidthSmall));
        setHeadHeightSmall(params.getBoolean("headHeightSmall", headHeightSmall));
        setTailThickness(params.getInt("tailThickness", tailThickness));
    }

    /**
     * Writes the same keys that readState and isStateChanged read.
     */
    @Override
    protected void writeState(ParamStore params) {
        super.writeState(params);
        params.putInt("headType", headType);
        params.putInt("headStyle", headStyle);
        params.putBoolean("headWidthSmall", headWidthSmall);
        params.putBoolean("headHeightSmall", headHeightSmall);
        params.putInt("tailThickness", tailThickness);
    }

    /**
     * Returns the full head height, 2 * hg in buildPath terms, under the same thickness cap;
     * headWidthSmall plays no part. E.g. tk 10 with style 0 gives 40, or 32 with headHeightSmall.
     */
    @Override
    protected float getThickness() {
        float w = getWidth();
        float h = getBoundsHeight();
        float l = (float)Math.sqrt(w * w + h * h);
        float tk = getLineThickness();
        float lo = l / HEAD_LENGTH_RATIOS[headStyle][isSymmetricHead(headType) ? 1 : 0]; // line thickness (by line length)
        tk = lo < tk ? lo : tk;
        float hr = HEAD_WIDTH_RATIOS[headStyle][1];
        return tk * hr * (headHeightSmall ? 0.8f : 1.0f);
    }

    public boolean isHeadHeightSmall() { return headHeightSmall; }
    public int getHeadStyle() {
        return headStyle;
    }
    public int getHeadType() {
        return headType;
    }
    public boolean isHeadWidthSmall() { return headWidthSmall; }
    public int getTailThickness() { return tailThickness; }
    /**
     * True for one-headed arrows, and for two-headed ones only when DashPattern accepts the
     * current line pattern.
     */
    public boolean hasAdjustableHead() { return !isSymmetricHead(headType) || DashPattern.isValidPattern(getLinePattern()); }
    public boolean usesTailOnly() { return !isSymmetricHead(headType); }
    public void setHeadHeightSmall(boolean ss) {
        headHeightSmall = ss;
    }
    /**
     * Clamped, so the value always indexes both ratio tables.
     */
    public void setHeadStyle(int type) {
        headStyle = clampHeadStyle(type);
    }
    /**
     * Not checked; see headType for how other values draw.
     */
    public void setHeadType(int type) {
        headType = type;
    }
    public void setHeadWidthSmall(boolean ss) {
        headWidthSmall = ss;
    }
    /**
     * Clamps to 0..100; e.g. 150 becomes 100 and -5 becomes 0.
     */
    public void setTailThickness(int height) { tailThickness = Math.min(Math.max(height, 0), 100); }

    @Override
    public BaseShape createInstance(Context context) {
        // The new arrow receives this one's settings through copyFrom.
        GraphicShape item = new ArrowHeadDecoration(context);
        item.copyFrom(this);
        return item;
    }
    @Override
    public void onCopied(GraphicShape source) {
        // Copies the five head fields directly, without the setters, and only from another
        // ArrowHeadDecoration; other sources leave them as they were.
        super.onCopied(source);
        if (source instanceof ArrowHeadDecoration) {
            ArrowHeadDecoration item = (ArrowHeadDecoration)source;
            headType = item.headType;
            headStyle = item.headStyle;
            headWidthSmall = item.headWidthSmall;
            headHeightSmall = item.headHeightSmall;
            tailThickness = item.tailThickness;
        }
    }
    @Override
    public void onDeselect() {
        // Reloads the head settings from ShapeSettings under keys prefixed with getShapeType
        // ("Arrow"), falling back to one head, style 0, normal size and a 10 percent tail; style
        // and tail are clamped as the setters do.
        super.onDeselect();
        String prefix = getShapeType();
        headType = ShapeSettings.getInt(prefix + ".HeadType", 0);
        headStyle = clampHeadStyle(ShapeSettings.getInt(prefix + ".HeadStyle", 0));
        headWidthSmall = ShapeSettings.getBoolean(prefix + ".HeadWidthSmall", false);
        headHeightSmall = ShapeSettings.getBoolean(prefix + ".HeadHeightSmall", false);
        tailThickness = Math.min(Math.max(ShapeSettings.getInt(prefix + ".TailThickness", 10), 0), 100);
    }
    @Override
    public void onUpdate() {
        // Saves the current head settings under the same keys that onDeselect reads back.
        super.onUpdate();
        String prefix = getShapeType();
        ShapeSettings.putInt(prefix + ".HeadType", headType);
        ShapeSettings.putInt(prefix + ".HeadStyle", headStyle);
        ShapeSettings.putBoolean(prefix + ".HeadWidthSmall", headWidthSmall);
        ShapeSettings.putBoolean(prefix + ".HeadHeightSmall", headHeightSmall);
        ShapeSettings.putInt(prefix + ".TailThickness", tailThickness);
    }
}
