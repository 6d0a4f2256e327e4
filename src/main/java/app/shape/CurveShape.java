/*
 * Models an editable smooth curve through a number of control points, clamped to 3..31 wherever a
 * count is read or set. The points live in the shape's unrotated, unflipped frame, and rotation
 * and flips are applied about the bounds center when drawing and hit-testing. Points are laid out
 * from the bounds with a lookup table, then scaled, translated, or dragged singly or together.
 * Each change pushes bounds back through setBounds after growing them by the stroke margin.
 * buildPath turns the points into a midpoint-smoothed quadratic centerline and then into a filled
 * stroke outline. State is saved as a count plus a flat coordinate string, and per-type defaults
 * round-trip through ShapeSettings in onUpdate and onDeselect.
 */
package app.shape;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

public class CurveShape extends GraphicShape {
    /**
     * Sampled at pos*4 with linear interpolation between entries cnt and cnt+1. A position of
     * exactly 1 reads index 4 with full weight and index 5 with weight zero, so the sixth entry
     * keeps that read in range.
     */
    private static final float[] curveTable = new float[] { 0.0F, 0.05F, 0.5F, 0.95F, 1.0F, 1.0F };
    private int pointCount;
    private final Paint strokePaint;
    /**
     * Scratch point reused by handleDown and handleDrag for rotated and mirrored coordinates; it
     * holds no state between calls.
     */
    private final PointF tmpPoint;
    private PointF[] points;
    /**
     * Shared scratch path: buildPath writes the stroke centerline here and drawSpecial overwrites
     * it with the bounds rectangle.
     */
    private final Path path;
    private final DashPattern dashPattern;
    /**
     * Holds -1 when nothing is held, a point index while one point is dragged, or 10000 while the
     * whole shape is dragged.
     */
    private int selectedPoint;
    /**
     * Touch position recorded at handleDown; handleDrag measures its deltas from here.
     */
    private final PointF dragStart;
    /**
     * Bounds at handleDown. A whole-shape drag offsets a copy of it, and a point drag uses its
     * center as the pivot.
     */
    private final RectF startBounds;
    /**
     * Copy of every point taken at handleDown, so each drag step starts from the original
     * positions instead of accumulating error.
     */
    private PointF[] startPoints;
    /**
     * Scratch rectangle reused by most methods; its contents only mean something within the call
     * that filled it.
     */
    private final RectF shapeBounds;

    public CurveShape(Context context) {
        super(context);
        tmpPoint = new PointF();
        path = new Path();
        dashPattern = new DashPattern();
        selectedPoint = -1;
        dragStart = new PointF();
        startBounds = new RectF();
        shapeBounds = new RectF();

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(false);
        paint.setFilterBitmap(true);
        paint.setColor(-1);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(1.0F);
        strokePaint = paint;
        setHandleMask(0);
    }

    /**
     * Recomputes the thickness when fill is true or the current thickness is zero or less, and
     * otherwise keeps it. The new value is the larger of width and bounds height divided by 15,
     * clamped to 1..200 and truncated: 300 by 150 gives 20, 6 by 4 gives 1, and 4500 by 10 gives
     * 200.
     */
    private void updateStrokeWidth(boolean fill) {
        if (!fill && getLineThickness() > 0) {
            return;
        }
        else {
            int ls;

            ls = (int)Math.min(Math.max(Math.max(getWidth(), getBoundsHeight()) / 15.0F, 1.0F), 200.0F);
            setLineThickness(ls);
            return;
        }
    }

    /**
     * Reflects p in place across x = cx and/or y = cy according to the flip flags. A reflection is
     * its own inverse, so the same call maps in either direction between screen and shape frames.
     */
    private void mirrorPoint(float cx, float cy, PointF p) {
        if (isFlippedX()) {
            p.x = 2.0F * cx - p.x;
        }

        if (isFlippedY()) {
            p.y = 2.0F * cy - p.y;
        }
    }

    /**
     * Grows each side by half the line thickness times 1.414 when inflated is true, and shrinks it
     * by the same amount otherwise; thickness 10 moves each edge by 7.07. updateCurvePoints
     * shrinks and updateBoundsFromPoints grows, so the two stay inverse for a fixed thickness.
     */
    private void inflateBounds(RectF bounds, boolean inflated) {
        float f;
        int i;
        f = getLineThickness();
        if (inflated) {
            i = 1;
        }
        else {
            i = -1;
        }

        f = 1.414F * (f * (float)i / 2.0F);
        bounds.left -= f;
        bounds.top -= f;
        bounds.right += f;
        bounds.bottom += f;
        return;
    }

    /**
     * Keeps counts inside 3..31, so 0 becomes 3 and 40 becomes 31; buildPath reads points[2] and
     * relies on the lower bound.
     */
    private int clampPointCount(int count) {
        return Math.min(Math.max(count, 3), 31);
    }

    /**
     * Lays the points out inside the current bounds, shrunk by the stroke margin so the stroked
     * curve stays inside. x is spread evenly from left to right, and y is the table value at
     * i/(pointCount-1) scaled into the height. Requires points to hold pointCount entries. With 5
     * points step is 0.25, pos2 equals i, and point i takes entry i directly; with 3 points the
     * middle point takes entry 2.
     */
    private void updateCurvePoints() {
        getSortedBounds(shapeBounds);
        inflateBounds(shapeBounds, false);

        float left = shapeBounds.left;
        float top = shapeBounds.top;
        float width = shapeBounds.width();
        float height = shapeBounds.height();
        float step = 1.0F / (pointCount - 1);
        for (int i = 0; i < pointCount; i++) {
            float pos = i * step;
            float pos2 = pos * 4F;
            int cnt = (int)pos2;
            pos2 -= cnt;
            PointF point = points[i];

            float x = i * width * step + left;
            // Blends the two neighbouring entries by the fractional part of pos*4. For 4 points, i
            // = 1 gives pos2 = 4/3, cnt 1, weight 1/3.
            float y = curveTable[cnt] * (1.0F - pos2) + curveTable[cnt + 1] * pos2;
            y = y * height + top;
            point.set(x, y);
        }

    }

    /**
     * After the superclass call, scales every point about the origin and rebuilds the bounds from
     * them, including the stroke margin.
     */
    public void scale(float scale) {
        super.scale(scale);
        for (int i = 0; i < pointCount; i++) {
            PointF point = points[i];
            point.x = point.x * scale;
            point.y = point.y * scale;

        }

        updateBoundsFromPoints();
    }

    public boolean canLockRatio() {
        return false;
    }

    public String getShapeType() {
        return "Curve";
    }

    public boolean isClickable() {
        return false;
    }

    public boolean isRotatable() {
        return true;
    }

    /**
     * Draws a fixed five-sample preview inside bounds, independent of pointCount, with the same
     * table and smoothing as buildPath. It draws a line to the midpoint of the first two samples,
     * quadratics through samples 1..3 ending at midpoints, then a line to the last sample. Sample
     * k sits at x = left + k*width/4 and takes table entry k.
     */
    protected void buildIconPath(Path icon, RectF bounds) {
        float left = bounds.left;
        float top = bounds.top;
        float width = bounds.width();
        float height = bounds.height();
        float curX = 0.0F;
        int i = (int)curX;
        curX -= i;
        float startX = left + (float)(0) * width * 0.25F;
        float curY = top + (curveTable[i] * (1.0F - curX) + curveTable[i + 1] * curX) * height;
        int j = (int)1.0F;
        curX = 1.0F - j;
        float lastX = startX;
        float lastY = curY;
        float newX = left + (float)(1) * width * 0.25F;
        float newY = top + (curveTable[j] * (1.0F - curX) + curveTable[j + 1] * curX) * height;
        float midX = (lastX + newX) / 2.0F;
        float midY = (lastY + newY) / 2.0F;
        icon.moveTo(lastX, lastY);
        icon.lineTo(midX, midY);
        // Pass k reads sample k+1; at k = 3, idx is 4 and seg is 0, so entry 5 gets weight zero.
        for (int k = 1; k < 4; k++) {
            lastX = newX;
            lastY = newY;
            curX = (float)(k + 1);
            float seg = curX * 0.25F * 4.0F;
            int idx = (int)seg;
            seg -= idx;
            float prevX = left + curX * width * 0.25F;
            float prevY = top + (curveTable[idx] * (1.0F - seg) + curveTable[idx + 1] * seg) * height;
            icon.quadTo(lastX, lastY, (lastX + prevX) / 2.0F, (lastY + prevY) / 2.0F);
            newX = prevX;
            newY = prevY;
        }

        icon.lineTo(newX, newY);
        return;
    }

    /**
     * Sets strokePaint's cap, width and dash effect from the current settings and builds the
     * centerline in this.path from the points. It then writes the filled outline of that stroke
     * into the given path, so callers receive an area, not a line. The bounds argument is not
     * read.
     */
    protected void buildPath(Path path, RectF bounds) {
        this.path.reset();
        float lineWidth = getLineThickness();
        Paint.Cap cap;
        if (isLineCapRound()) {
            cap = Paint.Cap.ROUND;
        }
        else {
            cap= Paint.Cap.SQUARE;
        }
        strokePaint.setStrokeCap(cap);
        strokePaint.setStrokeWidth(lineWidth);
        dashPattern.update(lineWidth, getLinePattern(), getLinePatternInterval());
        strokePaint.setPathEffect(dashPattern.getDashEffect());
        // Three points, the minimum count, make a single quadratic with the middle point as
        // control.
        if (pointCount <= 3) {
            this.path.moveTo(points[0].x, points[0].y);
            this.path.quadTo(points[1].x, points[1].y, points[2].x, points[2].y);
        }
        else {
            // Longer curves pass through the first point, the midpoints between neighbours, and
            // the last point, with each interior point as a control. For 4 points: line p0 to
            // mid(p0,p1), quad via p1 to mid(p1,p2), quad via p2 to mid(p2,p3), line to p3.
            int len = pointCount - 1;

            this.path.moveTo(points[0].x, points[0].y);
            this.path.lineTo((points[0].x + points[1].x) / 2.0F, (points[0].y + points[1].y) / 2.0F);
            for (int i = 1; i < len; i++) {
                int j = i + 1;
                this.path.quadTo(points[i].x, points[i].y, (points[i].x + points[j].x) / 2.0F, (points[i].y + points[j].y) / 2.0F);
            }

            this.path.lineTo(points[len].x, points[len].y);
        }
        // Converts the stroke, including the dash effect and caps, into fill geometry in the
        // caller's path.
        strokePaint.getFillPath(this.path, path);
    }

    /**
     * Returns true when the state differs: superclass difference, a different
     * count, too few coordinates or any coordinate mismatch or parse failure.
     */
    protected boolean isStateChanged(ParamStore ps) {
        if(super.isStateChanged(ps)) {
            return true;
        }
        // A missing count key compares equal, since the default is the current count.
        if(pointCount != ps.getInt("numberOfPoints", pointCount)) {
            return true;
        }
        // An absent key splits into a single empty element, which is fewer than six coordinates,
        // so it counts as changed.
        String[] pointstr = ps.getString("points", "").split(",");
        if(pointstr.length  < pointCount * 2) {
            return true;
        }
	    try {
            for (int i = 0; i < pointCount; i++) {
                // Exact float equality works because writeState appends floats with
                // Float.toString, which parseFloat reads back to the same value.
                if (points[i].x != Float.parseFloat(pointstr[i * 2])) {
                    return true;
                }
                if (points[i].y != Float.parseFloat(pointstr[i * 2 + 1])) {
                    return true;
                }
            }
	    }
	    catch(Throwable ex) {
	        return true;
        }
	    return false;
    }

    /**
     * Recomputes the thickness from the new size before laying out the points, because
     * updateCurvePoints shrinks the bounds by that thickness; reversing the order would use the
     * old margin. Any custom point positions are replaced.
     */
    public void onBoundsChanged(int left, int top, int right, int bottom) {
        super.onBoundsChanged(left, top, right, bottom);
        updateStrokeWidth(true);
        updateCurvePoints();
    }

    /**
     * Draws the editing overlay with the canvas rotated about the scaled bounds center and
     * mirrored there, so bounds and points are drawn in their stored unrotated coordinates.
     * Returns true in every case.
     */
    protected boolean drawSpecial(Canvas canvas, float scale, boolean outlineOnly) {
        int scaleX;
        int scaleY;
        float handleSize;
        float hintX;
        float hintY;

        getSortedBounds(shapeBounds);
        float centerX = shapeBounds.centerX() * scale;
        float centerY = shapeBounds.centerY() * scale;
        canvas.rotate(getRotation(), centerX, centerY);
        if (isFlippedX()) {
            scaleX = -1;
        }
        else {
            scaleX = 1;
        }
        if (isFlippedY()) {
            scaleY = -1;
        }
        else {
            scaleY = 1;
        }
        if(scaleX != 1 || scaleY != 1) {
            canvas.scale(scaleX, scaleY, centerX, centerY);
        }
        path.reset();
        path.moveTo(shapeBounds.left * scale, shapeBounds.top * scale);
        path.lineTo(shapeBounds.right * scale, shapeBounds.top * scale);
        path.lineTo(shapeBounds.right * scale, shapeBounds.bottom * scale);
        path.lineTo(shapeBounds.left * scale, shapeBounds.bottom * scale);
        path.close();
        drawOutlinePath(canvas, path);
        if(outlineOnly) {
            return true;
        }
        if (canResize()) {
            for (int p = 0; p < pointCount; p++) {
                drawResizeHandle(canvas, points[p].x * scale, points[p].y * scale);
            }

        }

        // The secondary handle sits diagonally outside the top-left corner, or beyond the right or
        // bottom edge when flipped. It is offset (radius+gap)/1.414 on each axis, so its diagonal
        // distance is about radius+gap. handleDown hit-tests the same spot, so the two must stay
        // in sync.
        handleSize = (getScaledRadius(1.0F) + getScaledHandleGap(1.0F)) / 1.414F;
        hintX = (float) (!isFlippedX() ? shapeBounds.left * scale - handleSize : shapeBounds.right * scale + handleSize);
        hintY = (float) (!isFlippedY() ? shapeBounds.top * scale - handleSize : shapeBounds.bottom * scale + handleSize);
        drawSecondaryHandle(canvas, hintX, hintY);
        return true;
    }

    /**
     * Restores the count (clamped) and allocates fresh arrays before parsing, so an absent or
     * short coordinate list leaves every point at (0,0). A pair that fails to parse leaves that
     * point at (0,0) while later pairs still load. Bounds are not recomputed here.
     */
    protected void readState(ParamStore ps) {
        super.readState(ps);
        pointCount = clampPointCount(ps.getInt("numberOfPoints", pointCount));
        points = new PointF[pointCount];
        startPoints = new PointF[pointCount];
        for (int i = 0; i < pointCount; i++) {
            points[i] = new PointF();
            startPoints[i] = new PointF();
        }
        String[] pointstr = ps.getString("points", "").split(",");
        if(pointstr.length  < pointCount * 2) {
            return;
        }
        for(int i = 0; i < pointCount; i++) {
	        try {
	            points[i].set(Float.parseFloat(pointstr[i * 2]), Float.parseFloat(pointstr[i * 2 + 1]));
            }
            catch(Throwable ignore) {
	        }
	    }
    }

    /**
     * Writes the points as a flat list x0,y0,x1,y1, the layout readState and isStateChanged split on
     * commas.
     */
    protected void writeState(ParamStore ps) {
        super.writeState(ps);
        ps.putInt("numberOfPoints", pointCount);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < pointCount; i++) {
            // Pairs are comma-joined with no trailing separator, so 3 points give six fields.
            if(i > 0) {
                sb.append(",");
            }
            sb.append(points[i].x);
            sb.append(",");
            sb.append(points[i].y);
        }
        ps.putString("points", sb.toString());
    }

    /**
     * Drops any held point or whole-shape drag without changing geometry; handleUp does the same
     * but reports whether a drag was active.
     */
    public void finishInteraction() {
        if (selectedPoint != -1) {
            selectedPoint = -1;
        }
    }

    public int getPointCount() {
        return pointCount;
    }

    /**
     * The touch position arrives in pressure and x. It is stored for dragging, then rotated by
     * minus the rotation about the bounds center and mirrored into the points' frame. Bit 1 of
     * action tests the points and then the secondary handle; bit 2 allows dragging the whole shape
     * when the touch is inside the bounds. Returns true when something was grabbed or the menu
     * label was shown.
     */
    public boolean handleDown(float scale, float pressure, float x, float y, float size, int action) {
        getSortedBounds(shapeBounds);
        // ls is the hit radius, and hit areas are squares of half-size ls rather than circles.
        float ls = getScaledRadius(scale);
        float handleGap = getScaledHandleGap(scale);
        float cx = shapeBounds.centerX();
        float cy = shapeBounds.centerY();
        float rotation = getRotation();
        dragStart.set(pressure, x);
        startBounds.set(shapeBounds);
        rotatePoint(pressure, x, cx, cy, -rotation, tmpPoint);
        mirrorPoint(cx, cy, tmpPoint);
        float px = tmpPoint.x;
        float py = tmpPoint.y;
        selectedPoint = -1;
        if ((action & 1) != 0) {
            // When points overlap, the lowest index within range wins.
            for (int i = 0; i < pointCount; i++) {
                if (Math.abs(points[i].x - px) < ls && Math.abs(points[i].y - py) < ls) {
                    selectedPoint = i;
                    break;
                }

            }

            if(!canResize()) {
                selectedPoint = -1;
            }
            // The secondary handle is tested only when no point was taken. A hit shows the
            // ObjectMenu label and returns without setting a selection, so later drag calls do
            // nothing.
            if(selectedPoint == -1) {
                float rhandleSize = (ls + handleGap) / 1.414F;
                float rhintX = (float) (!isFlippedX() ? shapeBounds.left - rhandleSize : shapeBounds.right + rhandleSize);
                float rhintY = (float) (!isFlippedY() ? shapeBounds.top - rhandleSize : shapeBounds.bottom + rhandleSize);
                if (Math.abs(rhintX - px) < ls && Math.abs(rhintY - py) < ls) {
                    showLabel(scale, pressure, x, y, size, "ObjectMenu");
                    return true;
                }
            }
        }

        // 10000 marks a drag of the whole shape rather than a single point
        if ((action & 2) != 0 && selectedPoint == -1 && shapeBounds.contains(px, py)) {
            selectedPoint = 10000;
        }
        // Snapshot all points so handleDrag can rebuild positions from the start of the gesture.
        if(selectedPoint != -1) {
            for (int j = 0; j < pointCount; j++) {
                startPoints[j].set(points[j]);
            }

            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Clamps the count and, only if it differs, reallocates both arrays and regenerates the points
     * from the bounds, discarding earlier positions. An equal count changes nothing.
     */
    public void setPointCount(int count) {
        count = clampPointCount(count);
        if(count != pointCount) {
            pointCount = count;
            points = new PointF[pointCount];
            startPoints = new PointF[pointCount];
            for (int i = 0; i < pointCount; i++) {
                points[i] = new PointF();
                startPoints[i] = new PointF();
            }

            updateCurvePoints();
        }
    }

    public BaseShape createInstance(Context context) {
        GraphicShape instance = new CurveShape(context);
        instance.copyFrom(this);
        return instance;
    }

    /**
     * Fits the bounds to the min/max of the points and grows them by the stroke margin, reversing
     * updateCurvePoints; points must be allocated. A coordinate cannot both lower the minimum and
     * raise the maximum, because both start at points[0].
     */
    public void updateBoundsFromPoints() {
        float left = points[0].x;
        float top = points[0].y;
        float right = left;
        float bottom = top;
        for (int i = 1; i < pointCount; i++) {
            if (points[i].x < left) {
                left = points[i].x;
            }
            else if (points[i].x > right) {
                right = points[i].x;
            }
            if (points[i].y < top) {
                top = points[i].y;
            }
            else if (points[i].y > bottom) {
                bottom = points[i].y;
            }
        }

        shapeBounds.left = left;
        shapeBounds.top = top;
        shapeBounds.right = right;
        shapeBounds.bottom = bottom;
        inflateBounds(shapeBounds, true);
        setBounds(shapeBounds.left, shapeBounds.top, shapeBounds.right, shapeBounds.bottom);
    }

    /**
     * Moves the points by the same offset as the superclass translation, so points and bounds stay
     * aligned.
     */
    public void translate(float dx, float dy) {
        super.translate(dx, dy);
        for (int i = 0; i < pointCount; i++) {
            points[i].set(points[i].x + dx, points[i].y + dy);
        }
    }

    /**
     * A whole-shape drag adds the raw screen delta to every start point and to the start bounds.
     * Rotation and flips act about the bounds center, so moving both together needs no frame
     * conversion. The snap guide, when enabled, then gets a chance to adjust the shape.
     */
    public boolean handleDrag(float scale, float ox, float oy) {
        if(selectedPoint == 10000) {
            float dx = ox - dragStart.x;
            float dy = oy - dragStart.y;
            for (int i = 0; i < pointCount; i++) {
                PointF p = points[i];
                PointF sp = startPoints[i];
                p.set(sp.x + dx, sp.y + dy);
            }
            shapeBounds.set(startBounds);
            shapeBounds.offset(dx, dy);
            setBounds(shapeBounds.left, shapeBounds.top, shapeBounds.right, shapeBounds.bottom);
            SnapGuide sh = getHandler();
            if(sh != null) {
                if(sh.isEnabled()) {
                    sh.snapPoint(this, scale, null);
                }
            }
            return true;
        }
        else {
            if(selectedPoint != -1) {
                float cx = startBounds.centerX();
                float cy = startBounds.centerY();
                float rotation = getRotation();
                // Converts the screen delta into the points' frame by rotating it back and
                // mirroring it about the origin, so it acts as a direction, not a position.
                rotatePoint(ox - dragStart.x, oy - dragStart.y, 0.0F, 0.0F, -rotation, tmpPoint);
                mirrorPoint(0.0F, 0.0F, tmpPoint);
                float dx = tmpPoint.x;
                float dy = tmpPoint.y;
                // Rebuilds from the snapshot every step: only the held point moves, and the others
                // return to their start positions.
                for (int i = 0; i < pointCount; i++) {
                    if (i == selectedPoint) {
                        PointF p = points[i];
                        PointF sp = startPoints[i];
                        p.set(sp.x + dx, sp.y + dy);
                    }
                    else {
                        PointF p = points[i];
                        PointF sp = startPoints[i];
                        p.set(sp.x, sp.y);
                    }

                }

                // Tight min/max of the points, before the stroke margin is added.
                float left = points[0].x;
                float top = points[0].y;
                float right = left;
                float bottom = top;

                int idx = 1;
                do {
                    if (idx >= pointCount) {
                        break;
                    }
                    if (points[idx].x < left) {
                        left = points[idx].x;
                    }
                    else if (points[idx].x > right) {
                        right = points[idx].x;
                    }
                    if (points[idx].y < top) {
                        top = points[idx].y;
                    }
                    else if (points[idx].y > bottom) {
                        bottom = points[idx].y;
                    }
                    idx += 1;
                } while (true);
                shapeBounds.left = left;
                shapeBounds.top = top;
                shapeBounds.right = right;
                shapeBounds.bottom = bottom;
                // Changing the box moves its center, and rotation and flips act about the center,
                // so unmoved points would appear to jump. The new center is mapped to the screen
                // with the old transform (mirror, then rotate about the start center), and the box
                // and all points are shifted by the difference. With no rotation or flip, dx and
                // dy are 0.
                tmpPoint.set(shapeBounds.centerX(), shapeBounds.centerY());
                mirrorPoint(cx, cy, tmpPoint);
                rotatePoint(tmpPoint.x, tmpPoint.y, cx, cy, rotation, tmpPoint);
                dx = tmpPoint.x - shapeBounds.centerX();
                dy = tmpPoint.y - shapeBounds.centerY();
                shapeBounds.offset(dx, dy);
                inflateBounds(shapeBounds, true);
                setBounds(shapeBounds.left, shapeBounds.top, shapeBounds.right, shapeBounds.bottom);
                for (int i = 0; i < pointCount; i++) {
                    PointF p = points[i];
                    p.x += dx;
                    p.y += dy;
                }

                return true;
            }
            else {
                return false;
            }
        }
    }

    /**
     * Keeps an existing thickness and computes one only when none is set, then regenerates the
     * points from the bounds.
     */
    public void onReset() {
        super.onReset();
        updateStrokeWidth(false);
        updateCurvePoints();
    }

    /**
     * Copies coordinates into newly allocated points, so the copy shares no PointF objects with
     * the source; the drag snapshot starts at (0,0).
     */
    public void onCopied(GraphicShape sourceShape) {
        super.onCopied(sourceShape);
        if(sourceShape instanceof CurveShape) {
            CurveShape otherShape = (CurveShape) sourceShape;
            pointCount = otherShape.pointCount;
            points = new PointF[pointCount];
            startPoints = new PointF[pointCount];
            for (int i = 0; i < pointCount; i++) {
                points[i] = new PointF();
                startPoints[i] = new PointF();
            }

            for (int i = 0; i < pointCount; i++) {
                points[i].set(otherShape.points[i]);
            }

        }
    }

    /**
     * Ends any drag and returns true only if a point or the whole shape was held.
     */
    public boolean handleUp(float ox, float oy, float scale) {
        if(selectedPoint != -1) {
            selectedPoint = -1;
            return true;
        }
        return false;
    }

    /**
     * Loads this type's defaults from ShapeSettings: any cap value other than Square means round,
     * the interval defaults to 100 and the count to 5. The point arrays are reallocated at (0,0)
     * and are not laid out here.
     */
    public void onDeselect() {
        super.onDeselect();
        String shapeType = getShapeType();
        setLineCapRound(!"Square".equals(ShapeSettings.getString(shapeType + ".LineCap", "Round")));
        setLinePattern(ShapeSettings.getString(shapeType + ".LinePattern", ""));
        setLinePatternInterval(ShapeSettings.getInt(shapeType + ".LinePatternInterval", 100));
        pointCount = clampPointCount(ShapeSettings.getInt(shapeType + ".NumberOfPoints", 5));
        points = new PointF[pointCount];
        startPoints = new PointF[pointCount];
        for (int i = 0; i < pointCount; i++) {
            points[i] = new PointF();
            startPoints[i] = new PointF();
        }
    }

    /**
     * Saves the current style and count under the same keys onDeselect reads back.
     */
    public void onUpdate() {
        super.onUpdate();
        String shapeType =  getShapeType();
        ShapeSettings.putString(shapeType + ".LineCap", isLineCapRound() ? "Round" : "Square");
        ShapeSettings.putString(shapeType + ".LinePattern", getLinePattern());
        ShapeSettings.putInt(shapeType + ".LinePatternInterval", getLinePatternInterval());
        ShapeSettings.putInt(shapeType + ".NumberOfPoints", pointCount);
    }
}
