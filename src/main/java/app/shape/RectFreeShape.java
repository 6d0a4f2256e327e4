/*
 * Edits a four-point outline held in points. It starts as a trapezoid built from the bounds and is
 * reshaped by dragging any corner, with rotation and X/Y flips applied around the bounds center.
 * Before corners or the polygon body are tested, touches are mapped into the unrotated, unflipped
 * point space with rotatePoint and mirrorPoint. handleDown snapshots points and bounds, handleDrag
 * rebuilds from that snapshot so each move is relative to the touch start, and handleUp or
 * finishInteraction clears the active handle. Points persist as eight comma-separated floats under
 * the key points.
 */
package app.shape;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import geometry.PolygonHitTest;

public class RectFreeShape extends GraphicShape {

    private final PointF anchor = new PointF();
    /**
     * Set to 0 through 3 from the flip combination in updateMode, and copied with the shape.
     */
    private int handleMode = 0;
    private final Path outlinePath = new Path();
    /**
     * -1 when idle, 0..3 for a corner, 10000 for a drag of the whole shape.
     */
    private int activeHandle = -1;
    /**
     * Touch position, bounds and points captured in handleDown. Drags always apply their delta to
     * these snapshots, not to the current values.
     */
    private final PointF touchStart = new PointF();
    private final RectF startBounds3 = new RectF();
    private final RectF bounds7 = new RectF();
    /**
     * Corners in draw order; the outline runs 0-1-2-3 and back to 0.
     */
    private final PointF[] points;
    private final PointF[] startPoints;

    public RectFreeShape(Context context) {
        super(context);
        this.points = new PointF[4];
        this.startPoints = new PointF[4];
        for (int i = 0; i < 4; i++) {
            points[i] = new PointF();
            startPoints[i] = new PointF();
        }
        setHandleMask(0);
    }

    // Mirrors the point around (f, f2) on each flipped axis
    private void mirrorPoint(float f, float f2, PointF pointF) {
        if (isMirroredX()) {
            // Reflects across the given center: with f = 50, a point at x = 20 becomes 80.
            pointF.x = (f * 2.0f) - pointF.x;
        }
        if (isFlippedY()) {
            pointF.y = (f2 * 2.0f) - pointF.y;
        }
    }

    private void updateMode() {
        getSortedBounds(this.bounds7);
        if (isMirroredX()) {
            this.handleMode = isFlippedY() ? 2 : 1;
        } else {
            this.handleMode = isFlippedY() ? 3 : 0;
        }
    }

    private void syncPointsFromBounds() {
        // Default outline: bounds 0,0,100,50 give (0,0), (50,0), (100,50), (0,50), so the top edge
        // runs only to the middle.
        getSortedBounds(this.bounds7);
        this.points[0].x = this.bounds7.left;
        this.points[0].y = this.bounds7.top;
        this.points[1].x = this.bounds7.centerX();
        this.points[1].y = this.bounds7.top;
        this.points[2].x = this.bounds7.right;
        this.points[2].y = this.bounds7.bottom;
        this.points[3].x = this.bounds7.left;
        this.points[3].y = this.bounds7.bottom;
    }

    @Override
    public void scale(float f) {
        // Scales the points about the origin by the same factor that is passed to the superclass.
        super.scale(f);
        for (int i = 0; i < 4; i++) {
            PointF point = points[i];
            point.x *= f;
            point.y *= f;
        }
    }

    @Override
    public boolean canLockRatio() {
        return false;
    }

    @Override
    public boolean isClickable() {
        return false;
    }

    @Override
    protected void readState(ParamStore paramStore) {
        super.readState(paramStore);
        // Needs at least eight values: "1,2,3,4,5,6,7,8" gives (1,2), (3,4), (5,6), (7,8). Fewer
        // values leave every point unchanged, and a pair that fails to parse keeps only that
        // point's old value.
        String[] split = paramStore.getString("points", "").split(",");
        if (split.length >= 8) {
            for (int i = 0; i < 4; i++) {
                try {
                    PointF pointF = points[i];
                    int i2 = i * 2;
                    pointF.set(Float.parseFloat(split[i2]), Float.parseFloat(split[i2 + 1]));
                } catch (Throwable ignored) {
                }
            }
        }
        // Refreshes handleMode from the restored flip state.
        updateMode();
    }

    @Override
    protected void writeState(ParamStore paramStore) {
        super.writeState(paramStore);
        // Writes the same layout readState parses: x,y pairs for points 0 to 3, eight values in
        // all.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append(points[i].x);
            sb.append(",");
            sb.append(points[i].y);
        }
        paramStore.putString("points", sb.toString());
    }

    @Override
    protected boolean isStateChanged(ParamStore paramStore) {
        if (super.isStateChanged(paramStore)) {
            return true;
        }
        String[] split = paramStore.getString("points", "").split(",");
        // Too few stored values, or any unparseable one, counts as changed; otherwise the points
        // are compared exactly as floats.
        if (split.length < 8) {
            return true;
        }
        try {
            for (int i = 0; i < 4; i++) {
                if (points[i].x != Float.parseFloat(split[i * 2]) || points[i].y != Float.parseFloat(split[(i * 2) + 1])) {
                    return true;
                }
            }
            return false;
        } catch (Throwable th) {
            return true;
        }
    }

    @Override
    public void setFlipX(boolean z) {
        super.setFlipX(z);
        // handleMode is recomputed after every flip change, on either axis.
        updateMode();
    }

    @Override
    public void setFlipY(boolean z) {
        super.setFlipY(z);
        updateMode();
    }

    @Override
    public void onBoundsChanged(int i, int i2, int i3, int i4) {
        super.onBoundsChanged(i, i2, i3, i4);
        // Any bounds change resets the outline to the default trapezoid, discarding dragged
        // corners.
        syncPointsFromBounds();
    }

    @Override
    public float getContentHeight() {
        return 1.0f;
    }

    @Override
    protected boolean drawSpecial(Canvas canvas, float f, boolean z) {
        getSortedBounds(this.bounds7);
        float centerX = this.bounds7.centerX() * f;
        float centerY = this.bounds7.centerY() * f;
        // Rotates the canvas, and mirrors it when flipped, around the scaled bounds center, so the
        // points can be drawn in their unrotated space.
        canvas.rotate(getRotation(), centerX, centerY);

        int mirrorX = isMirroredX() ? -1 : 1;
        int mirrorY = isFlippedY() ? -1 : 1;
        if (mirrorX != 1 || mirrorY != 1) {
            canvas.scale(mirrorX, mirrorY, centerX, centerY);
        }

        outlinePath.reset();
        outlinePath.moveTo(this.points[0].x * f, this.points[0].y * f);
        for (int i = 1; i < 4; i++) {
            outlinePath.lineTo(this.points[i].x * f, this.points[i].y * f);
        }
        outlinePath.lineTo(this.points[0].x * f, this.points[0].y * f);
        drawOutlinePath(canvas, outlinePath);
        // With z set only the outline is drawn, without the corner handles.
        if (z) {
            return true;
        }
        if (canResize()) {
            for (int i = 0; i < 4; i++) {
                drawResizeHandle(canvas, this.points[i].x * f, this.points[i].y * f);
            }
        }
        return true;
    }

    @Override
    protected void buildPath(Path path, RectF rectF) {
        path.moveTo(this.points[0].x, this.points[0].y);
        for (int i = 1; i < 4; i++) {
            path.lineTo(this.points[i].x, this.points[i].y);
        }
        path.lineTo(this.points[0].x, this.points[0].y);
        path.close();
    }

    @Override
    protected void buildIconPath(Path path, RectF rectF) {
        // Builds the same trapezoid as the default outline, fitted into rectF.
        float f = rectF.left;
        float f2 = rectF.top;
        float width = rectF.width();
        float height = rectF.height();
        path.moveTo(f, f2);
        path.lineTo((width * 0.5f) + f, f2);
        path.lineTo(f + width, f2 + height);
        path.lineTo(f, f2 + height);
        path.close();
    }

    @Override
    public String getShapeType() {
        return "RectFree";
    }

    @Override
    public void finishInteraction() {
        if (this.activeHandle != -1) {
            this.activeHandle = -1;
        }
    }

    @Override
    public void translate(float f, float f2) {
        super.translate(f, f2);
        for (int i = 0; i < 4; i++) {
            this.points[i].set(this.points[i].x + f, this.points[i].y + f2);
        }
    }

    @Override
    public boolean contains(float f, float f2, float f3) {
        // Undoes the rotation, then the flips, about the bounds center, so the touch is tested
        // against the points in their own space.
        getBoundsCopy(this.bounds7);
        float centerX = this.bounds7.centerX();
        float centerY = this.bounds7.centerY();
        rotatePoint(f2, f3, centerX, centerY, -getRotation(), this.anchor);
        mirrorPoint(centerX, centerY, this.anchor);
        return PolygonHitTest.isInside(this.anchor.x, this.anchor.y, this.points);
    }

    @Override
    public void getRotatedBounds(RectF rectF) {
        getSortedBounds(rectF);
        float rotation = getRotation();
        if (rotation != 0.0f) {
            // With zero rotation the sorted bounds are returned unchanged; otherwise the bounds
            // come from the rotated, flipped corners.
            computeRotatedBounds(this.points, rectF.centerX(), rectF.centerY(), rotation, isMirroredX(), isFlippedY(), rectF);
        }
    }

    @Override
    public boolean handleDown(float s, float f, float f3, float f4, float f5, int i) {
        getSortedBounds(this.bounds7);
        float centerX = this.bounds7.centerX();
        float centerY = this.bounds7.centerY();
        float rotation = getRotation();
        this.touchStart.set(f, f3);
        this.startBounds3.set(this.bounds7);
        rotatePoint(f, f3, centerX, centerY, -rotation, this.anchor);
        mirrorPoint(centerX, centerY, this.anchor);
        PointF pointF = this.anchor;
        float x = pointF.x;
        float y = pointF.y;
        this.activeHandle = -1;
        // Corner hit tolerance, derived from the view scale s.
        float invScale = getScaledRadius(s);
        // Bit 1 allows corner hits, and the first match in index order wins. Bit 2 allows grabbing
        // the polygon body when no corner was hit.
        if ((i & 1) != 0) {
            for (int j = 0; j < 4; j++) {
                if (Math.abs(this.points[j].x - x) < invScale && Math.abs(this.points[j].y - y) < invScale) {
                    this.activeHandle = j;
                    break;
                }
            }
            // A corner hit is dropped when resizing is off, so the body test below can still take
            // the touch.
            if (!canResize()) {
                this.activeHandle = -1;
            }
        }
        // 10000 marks a drag of the whole shape
        if ((i & 2) != 0 && this.activeHandle == -1 && PolygonHitTest.isInside(x, y, this.points)) {
            this.activeHandle = 10000;
        }
        if (this.activeHandle != -1) {
            // The snapshot for handleDrag is taken only when something was grabbed.
            for (int j = 0; j < 4; j++) {
                this.startPoints[j].set(this.points[j]);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean handleDrag(float s, float f, float f3) {
        int i = this.activeHandle;
        if (i == 10000) {
            float deltaX = f - this.touchStart.x;
            float deltaY = f3 - this.touchStart.y;
            for (int j = 0; j < 4; j++) {
                this.points[j].set(this.startPoints[j].x + deltaX, this.startPoints[j].y + deltaY);
            }
            this.bounds7.set(this.startBounds3);
            this.bounds7.offset(deltaX, deltaY);
            // Bounds are offset from the snapshot rather than recomputed from the points. The snap
            // guide, when enabled, may then adjust the shape further.
            setBounds(this.bounds7.left, this.bounds7.top, this.bounds7.right, this.bounds7.bottom);
            SnapGuide guide = getHandler();
            if (guide != null && guide.isEnabled()) {
                guide.snapPoint(this, s, null);
            }
            return true;
        }
        if (i != -1) {
            float centerX = this.startBounds3.centerX();
            float centerY = this.startBounds3.centerY();
            float rotation = getRotation();
            // The screen delta is rotated back and flipped into point space, so a corner follows
            // the finger on a rotated or flipped shape. Only the active corner moves; the others
            // are restored from the snapshot.
            rotatePoint(f - this.touchStart.x, f3 - this.touchStart.y, 0.0f, 0.0f, -rotation, this.anchor);
            mirrorPoint(0.0f, 0.0f, this.anchor);
            float dx = this.anchor.x;
            float dy = this.anchor.y;
            for (int j = 0; j < 4; j++) {
                if (j == this.activeHandle) {
                    this.points[j].set(this.startPoints[j].x + dx, this.startPoints[j].y + dy);
                } else {
                    this.points[j].set(this.startPoints[j].x, this.startPoints[j].y);
                }
            }
            // The new bounds are the box around the four points. Because right and bottom start at
            // the first point, the else-if still finds both extremes.
            float left = this.points[0].x;
            float top = this.points[0].y;
            float right = left;
            float bottom = top;
            for (int j = 1; j < 4; j++) {
                if (this.points[j].x < left) {
                    left = this.points[j].x;
                } else if (this.points[j].x > right) {
                    right = this.points[j].x;
                }
                if (this.points[j].y < top) {
                    top = this.points[j].y;
                } else if (this.points[j].y > bottom) {
                    bottom = this.points[j].y;
                }
            }
            this.bounds7.left = left;
            this.bounds7.top = top;
            this.bounds7.right = right;
            this.bounds7.bottom = bottom;
            // Keep the rotated shape in place while its bounds change
            this.anchor.set(this.bounds7.centerX(), this.bounds7.centerY());
            mirrorPoint(centerX, centerY, this.anchor);
            // The new local center, flipped and rotated about the old center, gives where that
            // center must sit on screen. Bounds and points are then shifted by the difference dx2,
            // dy2; with no rotation and no flips the shift is zero.
            rotatePoint(this.anchor.x, this.anchor.y, centerX, centerY, rotation, this.anchor);
            float dx2 = this.anchor.x - this.bounds7.centerX();
            float dy2 = this.anchor.y - this.bounds7.centerY();
            this.bounds7.offset(dx2, dy2);
            setBounds(this.bounds7.left, this.bounds7.top, this.bounds7.right, this.bounds7.bottom);
            for (int j = 0; j < 4; j++) {
                this.points[j].x += dx2;
                this.points[j].y += dy2;
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean handleUp(float f, float f2, float f3) {
        if (this.activeHandle != -1) {
            this.activeHandle = -1;
            return true;
        }
        return false;
    }

    @Override
    public void onReset() {
        super.onReset();
        // After a reset the points return to the default outline for the current bounds.
        syncPointsFromBounds();
    }

    @Override
    public BaseShape createInstance(Context context) {
        RectFreeShape shape = new RectFreeShape(context);
        shape.copyFrom(this);
        return shape;
    }

    @Override
    public void onCopied(GraphicShape graphicShape) {
        super.onCopied(graphicShape);
        if (graphicShape instanceof RectFreeShape) {
            RectFreeShape other = (RectFreeShape) graphicShape;
            for (int i = 0; i < 4; i++) {
                // Copies the corner values and handleMode, while the PointF objects themselves
                // stay separate.
                this.points[i].set(other.points[i]);
            }
            this.handleMode = other.handleMode;
        }
    }
}
