/*
 * Represents a circle, or a pie slice when the sweep is under 360, whose bounds are always held
 * square. It builds on ArcShape: buildPath fills either a whole circle or a closed wedge from the
 * centre, while buildOutlinePath traces only the arc and a line to an end point taken from
 * computeArcPoints. Bounds changes, resets and corner drags each force a 1:1 aspect.
 */
package app.shape;

import android.content.Context;
import android.graphics.Path;
import android.graphics.RectF;

public class CircleShape extends ArcShape {

    private final RectF sortedBounds = new RectF();

    public CircleShape(Context context) {
        super(context);
    }

    @Override
    public boolean canLockRatio() {
        // Locking the ratio is not offered as a choice, because isKeepAspectRatio always returns
        // true for this shape.
        return false;
    }

    @Override
    public String getShapeType() {
        return "Circle";
    }

    @Override
    protected void buildIconPath(Path path, RectF bounds) {
        path.addCircle(bounds.centerX(), bounds.centerY(), bounds.width() / 2f, Path.Direction.CW);
    }

    @Override
    protected void buildPath(Path path, RectF bounds) {
        // Only a sweep of exactly 360 takes the addCircle branch. Any other sweep builds a wedge
        // from centre, along the arc, and back: start 0 with sweep 90 gives a quarter pie.
        if (sweepAngle == 360) {
            path.addCircle(bounds.centerX(), bounds.centerY(), bounds.width() / 2f, Path.Direction.CW);
        } else {
            path.moveTo(bounds.centerX(), bounds.centerY());
            path.arcTo(bounds, startAngle, sweepAngle);
            path.close();
        }
    }

    @Override
    protected void buildOutlinePath(Path path, RectF bounds) {
        float cx = bounds.centerX();
        float cy = bounds.centerY();
        float radius = bounds.width() / 2f;
        // Both radii are the same because the bounds are square. Entries 0–1 and 2–3 are x/y
        // offsets from the centre, used as the start point and the final line target.
        float[] points = computeArcPoints(radius, radius);
        path.moveTo(cx + points[0], cy + points[1]);
        path.arcTo(bounds, startAngle, sweepAngle);
        path.lineTo(cx + points[2], cy + points[3]);
    }

    @Override
    public void onBoundsChanged(int left, int top, int right, int bottom) {
        super.onBoundsChanged(left, top, right, bottom);
        // Shrinks to the smaller side so the shape stays square. For example, 200×120 becomes
        // 120×120 through resizeAround.
        float size = Math.min(getWidth(), getBoundsHeight());
        resizeAround(size, size);
    }

    @Override
    protected void applyConstraints(RectF dst, RectF src, int corner, boolean isCheckOnly) {
        // Every corner drag is held to 1:1, whatever isCheckOnly is.
        applyAspectRatio(dst, src, corner, 1.0f, 1.0f);
    }

    @Override
    public boolean isKeepAspectRatio() {
        return true;
    }

    @Override
    public float getAspectScale(float baseSize, boolean adjustMax) {
        return baseSize;
    }

    @Override
    public BaseShape createInstance(Context context) {
        GraphicShape newShape = new CircleShape(context);
        newShape.copyFrom(this);
        return newShape;
    }

    @Override
    public void onReset() {
        super.onReset();
        // Reuses the sortedBounds field on each reset. For example, bounds 10,20–210,120 give size
        // 100, left (10+210−100)/2=60 and top (20+120−100)/2=20, so the result is 60,20–160,120.
        this.getSortedBounds(this.sortedBounds);
        float size = Math.min(this.sortedBounds.width(), this.sortedBounds.height());
        // Square of the smaller side, centered in the current bounds
        float left = (this.sortedBounds.left + this.sortedBounds.right - size) / 2.0f;
        float top = (this.sortedBounds.top + this.sortedBounds.bottom - size) / 2.0f;
        this.setBounds(left, top, left + size, top + size);
    }
}
