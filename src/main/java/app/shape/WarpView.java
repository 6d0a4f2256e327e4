/*
 * An editor view that shows a text object warped along a curve and lets the user drag the curve's
 * knots. Knot positions are kept normalised to 0..1 over an inner area inset from each edge;
 * BezierSpline derives the cubic control points, and every edit recomputes the spline, pushes the
 * knots into the text layer's warp and redraws. A touch goes down through beginDrag (hit test),
 * then dragPoint (clamped moves), and ends in endDrag, or in cancelDrag, which puts the knot back.
 * setTextObject loads a text object into a fixed template and refreshSpline rebuilds the spline
 * from the warp's points. The curve, knobs and touch handling are active only when the warp type
 * is 0.
 */
package app.shape;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import app.storage2.DeviceQuirks;
import ui.drawable.PatternDrawable;
import lib.widget.ViewUtils;
import app.resources3.ColorIds;
import app.resources3.DimenIds;
import app.stringkeys.ResourceUtils;

public class WarpView extends View {

    /**
     * Holds n knots and n-1 pairs of cubic control points; the control points come from the
     * standard tridiagonal system for a smooth cubic spline through the knots, so neighbouring
     * segments join with matching slope and curvature.
     */
    public static class BezierSpline {

        private final PointF[] knots;
        private final PointF[] ctrls1;
        private final PointF[] ctrls2;

        public BezierSpline(int points) {
            // At least two knots are always allocated, so the end-point branches in dragPoint
            // can index a neighbour on one side.
            points = Math.max(points, 2);
            // n knots give n-1 segments, hence one first and one second control point per segment.
            knots = new PointF[points];
            ctrls1 = new PointF[points - 1];
            ctrls2 = new PointF[points - 1];

            for (int a = 0; a < points; ++a) {
                knots[a] = new PointF();
            }

            for (int a = 0; a < knots.length - 1; ++a) {
                ctrls1[a] = new PointF();
                ctrls2[a] = new PointF();
            }
        }

        // solves A*x=B, where A is tri-diagonal  matrix 
        // [2 1          ]      [B_0]
        // [1 4 1        ]      [B_1]
        // [  1 4 1      ]      [B_2]
        // [    ...      ]  x = [...]
        // [        1 4 1]      [...]
        // [          1 3.5]    [B_n]
        private double[] solveTridiagonal(double[] b) {

            // Thomas algorithm with sub- and super-diagonal 1: c keeps each eliminated factor and
            // p the running pivot. Example b = [3, 7]: x0 = 1.5, c1 = 0.5, p = 3.5 - 0.5 = 3, x1 =
            // 5.5/3 ≈ 1.833, then back-substitution gives x0 ≈ 0.583, and 2*0.583 + 1.833 = 3.
            int n = b.length;
            double[] x = new double[n];
            double[] c = new double[n];

            double p = 2.0d;
            x[0] = b[0] / p;

            for (int i = 1; i < n; i++) {
                c[i] = 1.0d / p;
                p = (i < n - 1 ? 4.0d : 3.5d) - 1 * c[i];
                x[i] = (b[i] - 1 * x[i - 1]) / p;
            }

            // Back-substitution from the last row upwards, using the factors stored in c.
            for (int i = 1; i < n; i++) {
                x[n - i - 1] -= c[n - i] * x[n - i];
            }

            return x;
        }

        /**
         * Fills ctrls1 and ctrls2 from the current knots; x and y are solved separately with the
         * same matrix.
         */
        private void computeControlPoints() {

            // n is the number of segments; with the two-knot minimum it is at least 1, and the n
            // == 1 branch handles a single segment.
            int n = knots.length - 1;

            if (n == 1) {
                // Special case: Bezier curve should be a straight line:
                // 3*P1 = 2*P0 + P3
                ctrls1[0].x = (2 * knots[0].x + knots[1].x) / 3.0f;
                ctrls1[0].y = (2 * knots[0].y + knots[1].y) / 3.0f;
                // Mirroring the start about P1 puts the second control at two thirds: knots (0,0)
                // and (3,0) give controls (1,0) and (2,0).
                ctrls2[0].x = 2 * ctrls1[0].x - knots[0].x;
                ctrls2[0].y = 2 * ctrls1[0].y - knots[0].y;

                return;
            }

            // One unknown per segment: the first control point of each segment.
            double[] xs = new double[n];
            double[] ys = new double[n];

            // right-hand side for the first control points
            for (int i = 1; i < n - 1; ++i) {
                xs[i] = (4 * knots[i].x + 2 * knots[i + 1].x);
                ys[i] = (4 * knots[i].y + 2 * knots[i + 1].y);
            }

            // First row uses the matrix's leading 2 with right-hand side K0 + 2*K1.
            xs[0] = knots[0].x + 2 * knots[1].x;
            ys[0] = knots[0].y + 2 * knots[1].y;

            // Last row, halved to match the 1 and 3.5 at the bottom of the matrix; with two
            // segments the interior loop is skipped and only rows 0 and 1 are set.
            xs[n - 1] = (8 * knots[n - 1].x + knots[n].x) / 2;
            ys[n - 1] = (8 * knots[n - 1].y + knots[n].y) / 2;

            // solve tri-diagonal matrix
            double[] P1x = solveTridiagonal(xs);
            double[] P1y = solveTridiagonal(ys);

            // store first and second control points
            for (int i = 0; i < n; ++i) {

                // control point P1 (first)
                ctrls1[i] = new PointF((float)P1x[i], (float)P1y[i]);

                // control point P2 (second)
                if (i < n - 1) {
                    // Mirrors the next segment's first control about the shared knot, so both
                    // sides leave the knot along the same tangent.
                    ctrls2[i] = new PointF((float)(2 * knots[i + 1].x - P1x[i + 1]), (float)(2 * knots[i + 1].y - P1y[i + 1]));
                } else {
                    // The final segment's second control lies midway between the last knot and
                    // that segment's first control.
                    ctrls2[i] = new PointF((float)(0.5f * (knots[n].x + P1x[n - 1])), (float)(0.5f * (knots[n].y + P1y[n - 1])));
                }
            }
        }

        /**
         * Returns the live arrays. With two or more segments, recompute stores new PointF objects
         * into them, so a PointF taken out before a recompute no longer matches the curve.
         */
        public PointF[] getFirstControls() {
            return ctrls1;
        }

        /**
         * Live knot array: WarpView changes its elements in place, then calls recompute.
         */
        public PointF[] getAnchors() {
            return knots;
        }

        public PointF[] getSecondControls() {
            return ctrls2;
        }

        public synchronized void recompute() {
            computeControlPoints();
        }

        /**
         * Spreads the knots evenly across x at height 0.5; three knots go to x 0, 0.5 and 1. den
         * is at least 1 because there are always two or more knots.
         */
        public void resetLinear() {

            int points = knots.length;
            int den = points - 1;

            for (int a = 0; a < points; ++a) {
                knots[a].set((float)a / den, 0.5f);
            }

            recompute();
        }

        /**
         * Copies values into the existing knots; points longer than the knot array overruns it,
         * and a shorter one leaves the remaining knots unchanged.
         */
        public void setPoints(PointF[] points) {

            for (int a = 0; a < points.length; ++a) {
                knots[a].set(points[a]);
            }

            recompute();
        }
    }

    // radius of the anchor knobs, also used as inner margin
    private final int extraPadding;

    private final int innerStrokeWidth;
    private final int outerStrokeWidth;
    private final int anchorKnobColor;
    private final int anchorBorderColor;

    private final int innerLineColor;
    private final int outerLineColor;

    /**
     * The text drawn by this view; its warp receives every knot change and decides whether the
     * curve editor is shown.
     */
    private final GraphicTextObject textLayer;
    private final Path curvePath;
    private final Paint linePaint;
    private final Paint anchorKnobPaint;
    private final Paint dashPaint;
    /**
     * Filled by setTextObject from the layer; drawText uses its aspect ratio to size the preview.
     */
    private final RectF bounds = new RectF();

    /**
     * Replaced whenever the knot count changes, so code must not hold an earlier instance.
     */
    private BezierSpline spline;
    private int selectedPoint = -1;
    /**
     * Normalised knot position at touch-down, restored by cancelDrag.
     */
    private final PointF pressedPoint = new PointF();
    /**
     * Last finger position in padded pixels, used to skip repeated events and to judge whether a
     * move is mostly horizontal or vertical.
     */
    private final PointF lastTouch = new PointF();
    /**
     * Pixel offset from the knot centre to the finger at touch-down, so the knot keeps its place
     * under the finger and does not jump.
     */
    private final PointF grabOffset = new PointF();

    public WarpView(Context context) {
        super(context);

        setBackground(PatternDrawable.create(context, 0));

        textLayer = new GraphicTextObject(context);
        // Starts with three knots; refreshSpline and setNumberOfPoints replace this spline later.
        spline = new BezierSpline(3);

        extraPadding = ResourceUtils.getDimensionPixelSize(context, DimenIds.anchorRadius);

        anchorKnobColor = ResourceUtils.getColor(context, ColorIds.anchorFill);
        anchorBorderColor = ResourceUtils.getColor(context, ColorIds.anchorBorder);

        innerLineColor = ResourceUtils.getColor(context, ColorIds.lineInner);
        outerLineColor = ResourceUtils.getColor(context, ColorIds.lineOuter);

        innerStrokeWidth = ResourceUtils.getStrokeWidth(context);
        outerStrokeWidth = ResourceUtils.getOuterStrokeWidth(context);

        curvePath = new Path();

        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setDither(false);
        linePaint.setFilterBitmap(true);
        linePaint.setColor(0xFFFFFFFF);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStrokeWidth(0.0f);

        anchorKnobPaint = new Paint();
        anchorKnobPaint.setAntiAlias(true);
        anchorKnobPaint.setDither(false);
        anchorKnobPaint.setFilterBitmap(true);
        anchorKnobPaint.setStyle(Paint.Style.FILL);
        anchorKnobPaint.setStrokeJoin(Paint.Join.ROUND);
        anchorKnobPaint.setStrokeCap(Paint.Cap.ROUND);
        anchorKnobPaint.setStrokeWidth(0.0f);

        dashPaint = new Paint();
        dashPaint.setAntiAlias(true);
        dashPaint.setDither(false);
        dashPaint.setFilterBitmap(true);
        dashPaint.setColor(0xFFFFFFFF);
        dashPaint.setStyle(Paint.Style.STROKE);
        dashPaint.setStrokeJoin(Paint.Join.ROUND);
        dashPaint.setStrokeCap(Paint.Cap.ROUND);
        dashPaint.setStrokeWidth(0.0f);

        // Equal dash and gap of 6 dp for the frame.
        int dashSize = ResourceUtils.dpToPx(context, 6);
        PathEffect pathEffect = new DashPathEffect(new float[]{dashSize, dashSize}, 0.0f);
        dashPaint.setPathEffect(pathEffect);
    }

    /**
     * Removes the knob margin plus a 1-pixel border on each side; a 300-pixel view with
     * extraPadding 20 leaves 258. Normalised knots are multiplied by this.
     */
    private int getInnerHeight() {
        return super.getHeight() - 2 * (extraPadding + 1);
    }

    private int getInnerWidth() {
        return super.getWidth() - 2 * (extraPadding + 1);
    }

    /**
     * Changes the point count while keeping both end points. Shrinking drops interior points;
     * growing inserts midpoints. Points that are kept are the same PointF objects, not copies.
     */
    private static void resamplePoints(PointF[] numbers, PointF[] resampled) {

        int inSize = numbers.length;
        int outSize = resampled.length;

        if (outSize < inSize) {

            PointF[] array = new PointF[inSize];

            for (int a = 0; a < inSize; ++a) {
                array[a] = numbers[a];
            }

            while (inSize > outSize) {

                // Removes the interior point whose summed x-distance to both neighbours is
                // smallest, the first on a tie; x 0, 0.1, 0.5, 1 down to three points gives sums
                // 0.5 and 0.9, so 0.1 goes.
                float minValue = 2.0f;
                int minIndex = 1;

                // Starts at 1 and stops before the last index, so end points are never removed.
                for (int a = 1; a < inSize - 1; ++a) {

                    float newValue = Math.abs(array[a - 1].x - array[a].x);
                    newValue += Math.abs(array[a + 1].x - array[a].x);

                    if (newValue < minValue) {
                        minIndex = a;
                        minValue = newValue;
                    }
                }

                for (int a = minIndex; a < inSize - 1; ++a) {
                    array[a] = array[a + 1];
                }

                --inSize;
            }

            for (int a = 0; a < outSize; ++a) {
                resampled[a] = array[a];
            }
        } else if (outSize > inSize) {

            for (int a = 0; a < inSize; ++a) {
                resampled[a] = numbers[a];
            }

            while (inSize < outSize) {

                float maxDiffers = 0.0f;
                int maxIndex = 1;

                // Finds the widest x-gap, the first on a tie; x 0, 0.5, 1 up to four points
                // inserts 0.25 into the first gap.
                for (int a = 1; a < inSize; ++a) {

                    float newValue = Math.abs(resampled[a - 1].x - resampled[a].x);

                    if (newValue > maxDiffers) {
                        maxIndex = a;
                        maxDiffers = newValue;
                    }
                }

                PointF a = resampled[maxIndex - 1];
                PointF b = resampled[maxIndex];
                PointF c = new PointF((a.x + b.x) / 2.0f, (a.y + b.y) / 2.0f);

                // Shifts the tail right by one to open the slot at maxIndex; resampled has room
                // because inSize is still below outSize.
                for (int x = inSize; x > maxIndex; --x) {
                    resampled[x] = resampled[x - 1];
                }

                resampled[maxIndex] = c;
                ++inSize;
            }
        }
    }

    /**
     * Puts the selected knot back to its touch-down position and pushes that to the warp; returns
     * false with no drag active so the event reaches super.
     */
    private boolean cancelDrag(float curX, float curY) {
        if (selectedPoint == -1) {
            return false;
        }

        final PointF[] points = spline.getAnchors();
        points[selectedPoint].set(pressedPoint);

        spline.recompute();
        textLayer.getWarp().setPoints(points);
        selectedPoint = -1;

        this.postInvalidate();

        return true;
    }

    /**
     * Leaves the knot where it was dragged; the warp already holds that position from the last
     * move.
     */
    private boolean endDrag(float curX, float curY) {
        if (selectedPoint == -1) {
            return false;
        }

        selectedPoint = -1;
        return true;
    }

    /**
     * Appends one cubic per neighbouring knot pair, in whatever coordinates the anchors use,
     * without resetting path first; a single anchor adds only a moveTo.
     */
    public static void buildCurvePath(Path path, PointF[] anchors) {

        final BezierSpline spline = new BezierSpline(anchors.length);
        spline.setPoints(anchors);

        final PointF[] ctrls1 = spline.getFirstControls();
        final PointF[] ctrls2 = spline.getSecondControls();

        path.moveTo(anchors[0].x, anchors[0].y);

        for (int a = 1; a < anchors.length; ++a) {

            float c1x = ctrls1[a - 1].x;
            float c1y = ctrls1[a - 1].y;
            float c2x = ctrls2[a - 1].x;
            float c2y = ctrls2[a - 1].y;

            path.cubicTo(c1x, c1y, c2x, c2y, anchors[a].x, anchors[a].y);
        }
    }

    /**
     * Moves the selected knot to the finger within limits that depend on whether it is an inner or
     * an end knot, then recomputes and publishes the curve. Returns true whenever a drag is
     * active, even when the move is ignored.
     */
    private boolean dragPoint(float curX, float curY) {
        if (selectedPoint == -1) {
            return false;
        }

        final int width = getInnerWidth();
        final int height = getInnerHeight();

        // Same padded frame as beginDrag, so lastTouch and grabOffset compare like with like.
        curX -= extraPadding;
        curY -= extraPadding;

        float diffX = Math.abs(lastTouch.x - curX);
        float diffY = Math.abs(lastTouch.y - curY);

        // No movement: consume the event without recomputing.
        if (diffX <= 0.0f && diffY <= 0.0f) {
            return true;
        }

        // Stored before the grab offset is removed, so the next delta is measured on the raw
        // finger.
        lastTouch.set(curX, curY);

        curX = curX - grabOffset.x;
        curY = curY - grabOffset.y;

        PointF[] points = spline.getAnchors();

        // Ends the drag when the selected index no longer exists, since setNumberOfPoints can
        // replace the spline during a drag.
        if (selectedPoint >= points.length) {
            selectedPoint = -1;
            return false;
        }

        float minX = 0.0f;
        float maxX = width;
        float minY = 0.0f;
        float maxY = height;

        // inner points move between their neighbours, end points only snap to the edges
        if (selectedPoint > 0 && selectedPoint < points.length - 1) {
            // Inner knots stay between their neighbours with a knob-radius gap: width 200,
            // neighbours at 0.25 and 0.75, padding 10 give x in 60..140, while y may use the full
            // height.
            minX = points[selectedPoint - 1].x * width + extraPadding;
            maxX = points[selectedPoint + 1].x * width - extraPadding;
        } else if (diffX > diffY) {

            // An end knot moving mostly sideways follows x only when the finger is within the knob
            // radius of the top or bottom edge, where y snaps to that edge; otherwise the move is
            // ignored.
            if (selectedPoint > 0) {
                minX = points[selectedPoint - 1].x * width + extraPadding;
                maxX = width;
            } else {
                minX = 0;
                maxX = points[selectedPoint + 1].x * width - extraPadding;
            }

            if (curY < extraPadding) {
                minY = 0.0f;
                maxY = 0.0f;
            } else if (curY > height - extraPadding) {
                minY = height;
                maxY = height;
            } else {
                return true;
            }
        } else {
            // Mostly vertical motion moves the first knot only near the left edge and the last
            // knot only near the right edge, snapping x to that edge while y ranges over the full
            // height.
            if (curX < extraPadding && selectedPoint <= 0) {
                minX = 0.0f;
                maxX = 0.0f;
            } else if (curX > width - extraPadding && selectedPoint > 0) {
                minX = width;
                maxX = width;
            } else {
                return true;
            }
        }

        // Clamp to the chosen range: with width 200 a finger at x 250 becomes 200, stored as x
        // 1.0.
        curX = Math.min(Math.max(curX, minX), maxX);
        curY = Math.min(Math.max(curY, minY), maxY);

        points[selectedPoint].x = curX / width;
        points[selectedPoint].y = curY / height;

        spline.recompute();
        // Recompute first so the view redraws with fresh controls, then publish the knots to the
        // warp.
        textLayer.getWarp().setPoints(points);
        this.postInvalidate();

        return true;
    }

    /**
     * Hit-tests each knot with a square of half-side extraPadding in inner-area pixels; the lowest
     * index hit wins. For a knot at (0.5, 0.5) in a 200x100 area, a touch at (108, 45) with
     * padding 10 hits it and records grabOffset (8, -5).
     */
    private boolean beginDrag(float curX, float curY) {

        final int width = this.getInnerWidth();
        final int height = this.getInnerHeight();

        curX -= extraPadding;
        curY -= extraPadding;

        selectedPoint = -1;
        PointF[] points = spline.getAnchors();

        for (int a = 0; a < points.length; ++a) {

            float px = points[a].x * width;
            float py = points[a].y * height;

            boolean insideX = curX > px - extraPadding && curX < px + extraPadding;
            boolean insideY = curY > py - extraPadding && curY < py + extraPadding;

            if (insideX && insideY) {
                selectedPoint = a;
                pressedPoint.set(points[a]);
                lastTouch.set(curX, curY);
                grabOffset.set(curX - px, curY - py);
                break;
            }
        }

        return (selectedPoint != -1);
    }

    public synchronized void drawText(Canvas canvas) {

        canvas.save();

        int width = this.getWidth();
        int height = this.getHeight();

        float bw = bounds.width();
        float bh = bounds.height();

        // Fits the bounds' aspect into the full width and half the height, clamping sizes to 1 to
        // avoid division by zero. View 400x300 with bounds 100x20: width scale 4, height scale
        // 7.5, so 4 wins, giving a 400x80 box at offset (0, 110).
        float scale = width / Math.max(bw, 1.0f);
        scale = scale > height / 2.0f / Math.max(bh, 1.0f) ? height / 2.0f / Math.max(bh, 1.0f) : scale;

        float rw = bw * scale;
        float rh = bh * scale;

        float offX = (width - rw) / 2.0f;
        float offY = (height - rh) / 2.0f;

        // Without a usable warp the text fills the centred box; type 1 uses the whole view
        // instead, and other types draw nothing.
        if (textLayer.getWarp().isEmpty() || textLayer.getWarp().getType() == 0) {

            textLayer.setFontSize(rh);
            textLayer.setBounds(offX, offY, offX + rw, offY + rh);
            textLayer.draw(canvas, DeviceQuirks.isFilterBitmapBroken(false), true);

        } else if (textLayer.getWarp().getType() == 1) {

            textLayer.setFontSize(rh);
            textLayer.setBounds(0.0f, 0.0f, width, height);
            textLayer.draw(canvas, DeviceQuirks.isFilterBitmapBroken(false), true);

        }

        canvas.restore();
    }

    public TextOnPath getWarp() {
        return textLayer.getWarp();
    }

    /**
     * Rebuilds the spline with the warp's knot count; with no warp points it spreads the current
     * spline's knots evenly, keeping their count.
     */
    public void refreshSpline() {

        final PointF[] latest = textLayer.getWarp().getPoints();

        if (latest != null && latest.length > 0) {
            spline = new BezierSpline(latest.length);
            spline.setPoints(latest);
        } else {
            spline.resetLinear();
        }

        this.postInvalidate();
    }

    public void resetWarp() {
        textLayer.getWarp().reset();
        refreshSpline();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        ViewUtils.setSoftwareLayerIfAccelerated(this);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        this.drawText(canvas);

        // Curve, knobs and frame are drawn over the text only for warp type 0, matching when
        // touches are handled.
        if (textLayer.getWarp().getType() != 0) {
            return;
        }

        final int width = getInnerWidth();
        final int height = getInnerHeight();

        canvas.save();

        PointF[] knots = spline.getAnchors();
        PointF[] ctrls1 = spline.getFirstControls();
        PointF[] ctrls2 = spline.getSecondControls();

        // Moves the origin to the inner area, so 0..1 knots map onto it and knobs at the edges
        // still fit inside the view.
        canvas.translate(extraPadding + 1, extraPadding + 1);
        // Inner save scopes the clip to the curve only; knobs and frame are drawn after the
        // restore and are not clipped.
        canvas.save();

        curvePath.reset();
        curvePath.moveTo(knots[0].x * width, knots[0].y * height);

        for (int a = 1; a < knots.length; ++a) {

            float c1x = ctrls1[a - 1].x * width;
            float c1y = ctrls1[a - 1].y * height;
            float c2x = ctrls2[a - 1].x * width;
            float c2y = ctrls2[a - 1].y * height;

            curvePath.cubicTo(c1x, c1y, c2x, c2y, knots[a].x * width, knots[a].y * height);
        }

        canvas.clipRect(0, 0, width, height);

        // Each line is drawn twice, outer colour and width first, then inner colour and width on
        // top.
        linePaint.setColor(outerLineColor);
        linePaint.setStrokeWidth(outerStrokeWidth);
        canvas.drawPath(curvePath, linePaint);

        linePaint.setColor(innerLineColor);
        linePaint.setStrokeWidth(innerStrokeWidth);
        canvas.drawPath(curvePath, linePaint);
        canvas.restore();

        // Knobs are filled first and then outlined with the border colour in a second pass.
        anchorKnobPaint.setStyle(Paint.Style.FILL);
        anchorKnobPaint.setColor(anchorKnobColor);

        for (int a = 0; a < knots.length; ++a) {
            canvas.drawCircle(knots[a].x * width, knots[a].y * height, extraPadding, anchorKnobPaint);
        }

        anchorKnobPaint.setStyle(Paint.Style.STROKE);
        anchorKnobPaint.setColor(anchorBorderColor);
        anchorKnobPaint.setStrokeWidth(innerStrokeWidth);

        for (int a = 0; a < knots.length; ++a) {
            canvas.drawCircle(knots[a].x * width, knots[a].y * height, extraPadding, anchorKnobPaint);
        }

        // The dashed frame marks the inner area, using the same two-pass outer and inner stroke as
        // the curve.
        dashPaint.setColor(outerLineColor);
        dashPaint.setStrokeWidth(outerStrokeWidth);
        canvas.drawRect(0.0f, 0.0f, width, height, dashPaint);

        dashPaint.setColor(innerLineColor);
        dashPaint.setStrokeWidth(innerStrokeWidth);
        canvas.drawRect(0.0f, 0.0f, width, height, dashPaint);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Outside type 0 there are no knots to drag. Each handler returns false without an active
        // drag so super gets the event; a DOWN that hits no knot is not consumed, so the view
        // receives no further events for that gesture.
        if (textLayer.getWarp().getType() != 0) {
            return super.onTouchEvent(event);
        }

        float x = event.getX();
        float y = event.getY();

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_CANCEL:
                if (cancelDrag(x, y)) return true;
                break;
            case MotionEvent.ACTION_DOWN:
                if (beginDrag(x, y)) return true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragPoint(x, y)) return true;
                break;
            case MotionEvent.ACTION_UP:
                if (endDrag(x, y)) return true;
                break;
        }

        return super.onTouchEvent(event);
    }

    /**
     * Resamples the current knots to the new count, builds a spline of that size and publishes the
     * points; an unchanged count does nothing.
     */
    public void setNumberOfPoints(int points) {

        PointF[] oldPoints = spline.getAnchors();

        if (points != oldPoints.length) {

            PointF[] newPoints = new PointF[points];

            resamplePoints(oldPoints, newPoints);

            spline = new BezierSpline(points);
            spline.setPoints(newPoints);

            textLayer.getWarp().setPoints(newPoints);
            this.postInvalidate();
        }
    }

    public void setTextObject(GraphicTextObject object) {

        String line;

        // Copies the object, then forces a fixed layout (no rotation, 10 padding, line height 100)
        // so the preview does not depend on those settings.
        textLayer.copyFrom(object);

        /* keep the layer's properties to a template */

        textLayer.applyRotation(0.0f);
        textLayer.resetLockRatio(true);
        textLayer.setOrientation(0);
        textLayer.setPaddingX(10);
        textLayer.setPaddingY(10);
        textLayer.setLineHeight(100);
        textLayer.getWarp().reset();

        /* also set some sane defaults */

        if ((line = textLayer.getLongestLine()) != null && line.trim().length() > 0) {
            textLayer.setText(line, null, object.getWrapLength(), object.isWrapBreakWord());
        } else {
            textLayer.setText(ResourceUtils.getString(this.getContext(), 177), null, -1, false);
        }

        textLayer.setFontSize(16);
        textLayer.onReset();
        // Bounds are taken while the layer's warp is still reset; the object's warp is copied back
        // only afterwards.
        textLayer.getSortedBounds(bounds);
        textLayer.resetLockRatio(false);

        textLayer.getWarp().copyFrom(object.getWarp());
        textLayer.getRenderCache().invalidate();

        // Run last so the knots come from the warp that was just copied.
        refreshSpline();
    }
}
