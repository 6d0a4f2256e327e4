/*
 * Draws and edits a circular guide inside the shape's bounds. The circle's center is stored as
 * fractions of the bounds and its radius as a fraction of the shorter side, with a line running
 * from the center to a handle drawn four handle radii to its right. handleDown decides whether a
 * touch grabs that handle or the circle's edge and records a grab offset. handleDrag turns later
 * touch positions into new center or radius values, and handleUp ends the drag. Copies keep the
 * center and ratio through onCopied.
 */
package app.shape;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

public class CenterGuideShape extends GraphicShape {

    private final Path guidePath = new Path();
    // Center position as a fraction of the bounds
    private final PointF center = new PointF(0.5f, 0.5f);
    /**
     * Fraction of the shorter bounds side, kept within minRatio..maxRadiusRatio; 0.5 on a
     * 200x100 bounds gives a radius of 50.
     */
    private float radiusRatio = 0.5f;
    /**
     * Lower limit applied by setRadiusRatio and by radius drags.
     */
    private float minRatio = 0.0f;
    /**
     * The upper radius ratio limit, set through setRatioRange.
     */
    private float maxRadiusRatio = 1.0f;
    private final RectF bounds6 = new RectF();
    /**
     * 0 when idle, otherwise the mode chosen in handleDown.
     */
    private int dragMode;
    /**
     * Offset captured in handleDown so the grabbed point does not jump. For a center drag it is
     * the touch offset from the center; for a radius drag it is the signed distance past the
     * circle edge, stored in x only.
     */
    private final PointF dragOffset5 = new PointF();

    public CenterGuideShape(Context context) {
        super(context);
        setDrawOutline(false);
        setHandleMask(0);
    }

    @Override
    public void onBoundsChanged(int i, int i2, int i3, int i4) {
        // On each bounds change the shape is reset to span from the origin to getOffsetX(),
        // getOffsetY(), ignoring the passed values.
        setBoundsRounded(0.0f, 0.0f, getOffsetX(), getOffsetY());
    }

    @Override
    protected boolean drawSpecial(Canvas canvas, float f, boolean z) {
        getSortedBounds(this.bounds6);
        // Positions here are multiplied by f to reach canvas space. The handle sits at cx + 4r,
        // and the line stops one handle radius short of it.
        float r = getScaledRadius(1.0f);
        float cx = (this.bounds6.left + (this.bounds6.width() * this.center.x)) * f;
        float cy = (this.bounds6.top + (this.bounds6.height() * this.center.y)) * f;
        float handleX = cx + (r * 4.0f);
        drawResizeHandle(canvas, handleX, cy);
        guidePath.reset();
        guidePath.moveTo(cx, cy);
        guidePath.lineTo(handleX - r, cy);
        float radius = Math.min(this.bounds6.width(), this.bounds6.height()) * this.radiusRatio * f;
        guidePath.addCircle(cx, cy, radius, Path.Direction.CW);
        drawOutlinePath(canvas, guidePath);
        return true;
    }

    @Override
    protected void drawContent(Canvas canvas, boolean z, boolean z2, int i, float f) {
    }

    @Override
    protected void buildPath(Path path, RectF rectF) {
        path.addRect(rectF, Path.Direction.CW);
    }

    @Override
    public String getShapeType() {
        return "GuideCenter";
    }

    public float getCenterX2() {
        return this.center.x;
    }

    public float getCenterY2() {
        return this.center.y;
    }

    public float getRadiusRatio() {
        return this.radiusRatio;
    }

    public void setCenter(float f, float f2) {
        this.center.x = Math.min(Math.max(f, 0.0f), 1.0f);
        this.center.y = Math.min(Math.max(f2, 0.0f), 1.0f);
    }

    public void setRadiusRatio(float f) {
        this.radiusRatio = Math.min(Math.max(f, this.minRatio), this.maxRadiusRatio);
    }

    @Override
    public boolean handleDown(float scale, float x, float y, float rotX, float rotY, int handleMask) {
        getSortedBounds(this.bounds6);
        // Reset first so that a touch missing both targets returns false.
        this.dragMode = 0;

        float r = getScaledRadius(scale);
        float cx = this.bounds6.left + (this.bounds6.width() * this.center.x);
        float cy = this.bounds6.top + (this.bounds6.height() * this.center.y);
        float dx = x - cx;

        // 1 = moving the center handle, 2 = resizing the circle
        if (Math.abs(dx - (r * 4.0f)) < r && Math.abs(y - cy) < r) {
            // The handle is hit when the touch is within r of it on both axes; with r = 10 that
            // means dx between 30 and 50 and |dy| under 10.
            this.dragMode = 1;
            this.dragOffset5.set(dx, y - cy);
        } else {
            float radius = Math.min(this.bounds6.width(), this.bounds6.height()) * this.radiusRatio;
            float dy = y - cy;
            // Distance from the center minus the radius: negative inside the circle and positive
            // outside. Anything within r on either side grabs the edge.
            float delta = ((float) Math.sqrt((dx * dx) + (dy * dy))) - radius;
            if (Math.abs(delta) < r) {
                this.dragMode = 2;
                this.dragOffset5.set(delta, 0.0f);
            }
        }

        return this.dragMode > 0;
    }

    @Override
    public boolean handleDrag(float f, float f2, float f3) {
        if (this.dragMode == 1) {
            // Maps the touch, minus the grab offset, back to fractions of the bounds, which are
            // then clamped to 0..1.
            this.center.x = (f2 - this.dragOffset5.x) / this.bounds6.width();
            this.center.y = (f3 - this.dragOffset5.y) / this.bounds6.height();
            this.center.x = Math.min(Math.max(0.0f, this.center.x), 1.0f);
            this.center.y = Math.min(Math.max(0.0f, this.center.y), 1.0f);
            return true;
        } else if (this.dragMode == 2) {
            float cx = this.bounds6.left + (this.bounds6.width() * this.center.x);
            float cy = this.bounds6.top + (this.bounds6.height() * this.center.y);
            float dx = f2 - cx;
            float dy = f3 - cy;
            float distance = (float) Math.sqrt((dx * dx) + (dy * dy));
            float baseRadius = Math.min(this.bounds6.width(), this.bounds6.height());
            // Example: distance 80, grab offset 5 and shorter side 100 give 0.75 before clamping.
            // The divisor is at least 1, so empty bounds do not divide by zero.
            this.radiusRatio = (distance - this.dragOffset5.x) / Math.max(baseRadius, 1.0f);
            this.radiusRatio = Math.min(Math.max(this.minRatio, this.radiusRatio), this.maxRadiusRatio);
            return true;
        }

        return false;
    }

    @Override
    public boolean handleUp(float f, float f2, float f3) {
        if (this.dragMode <= 0) {
            return false;
        }

        this.dragMode = 0;
        return true;
    }

    public void setRatioRange(float minRatio, float maxRatio) {
        // Values are stored as given; the current radiusRatio is not re-clamped until the next set
        // or drag.
        this.minRatio = minRatio;
        this.maxRadiusRatio = maxRatio;
    }

    @Override
    public BaseShape createInstance(Context context) {
        CenterGuideShape shape = new CenterGuideShape(context);
        shape.copyFrom(this);
        return shape;
    }

    @Override
    public void onCopied(GraphicShape graphicShape) {
        super.onCopied(graphicShape);
        if (graphicShape instanceof CenterGuideShape) {
            CenterGuideShape other = (CenterGuideShape) graphicShape;
            // Copies the values rather than sharing the PointF, so the copy and its source move
            // independently.
            this.center.set(other.center);
            this.radiusRatio = other.radiusRatio;
        }
    }
}
