/*
 * Draggable guide line that crosses the shape's bounds, either vertical or horizontal. Its place
 * is a fraction from 0 to 1 of the width or height. Only the line is drawn, by drawSpecial, with
 * no outline, handles or content. handleDown starts a drag when the press lands within the scaled
 * handle radius of the line. handleDrag turns the finger's movement into a new fraction, using the
 * bounds and position captured at the press, and handleUp ends the drag.
 */
package app.shape;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

public class MirrorGuide extends GraphicShape {
    private final Path guidePath = new Path();
    /**
     * Filled in handleDown, and read again by handleDrag without being refreshed.
     */
    private final RectF bounds10 = new RectF();
    private final PointF touchPoint = new PointF();
    /**
     * Position at the moment of the press. Drags are measured from this value, not added up step
     * by step.
     */
    private float startPosition;
    private boolean vertical;
    private float position;
    private boolean dragging;

    public MirrorGuide(Context context, boolean vertical) {
        super(context);

        this.vertical = vertical;

        // Starts at the middle.
        position = 0.5f;

        setDrawOutline(false);
        setHandleMask(0);
    }

    @Override
    public String getShapeType() {
        return "GuideMirror";
    }

    @Override
    protected void buildPath(Path path, RectF bounds) {
        path.addRect(bounds, Path.Direction.CW);
    }

    @Override
    protected void drawContent(Canvas canvas, boolean drawBg, boolean drawFg, int flags, float density) {
    }

    @Override
    public void onBoundsChanged(int left, int top, int right, int bottom) {
        int width = getOffsetX();
        int height = getOffsetY();

        // Extends the bounds by 10% on both ends along the line. For example, a vertical guide
        // with height 200 gets bounds from -20 to 220.
        if (vertical) {
            int radius = (int) (height * 0.1f);
            setBoundsRounded(0, -radius, width, height + radius);
        } else {
            int radius = (int) (width * 0.1f);
            setBoundsRounded(-radius, 0, width + radius, height);
        }
    }

    @Override
    protected boolean drawSpecial(Canvas canvas, float density, boolean isMoving) {
        getSortedBounds(bounds10);

        guidePath.reset();

        if (vertical) {
            // Converts the fraction to canvas units. For example, left 10, width 100 and position
            // 0.5 give 60 * density.
            float pos = (bounds10.left + bounds10.width() * position) * density;
            guidePath.moveTo(pos, bounds10.top * density);
            guidePath.lineTo(pos, bounds10.bottom * density);
        } else {
            float pos = (bounds10.top + bounds10.height() * position) * density;
            guidePath.moveTo(bounds10.left * density, pos);
            guidePath.lineTo(bounds10.right * density, pos);
        }

        drawOutlinePath(canvas, guidePath);

        return true;
    }

    public float getPosition() {
        return position;
    }

    public void setPosition(float pos) {
        // Clamped to the range 0 to 1, so 1.3 becomes 1.
        position = Math.max(0, Math.min(pos, 1));
    }

    @Override
    public boolean handleDown(float density, float x1, float y1, float x2, float y2, int flags) {
        getSortedBounds(bounds10);

        dragging = false;
        touchPoint.set(x1, y1);

        startPosition = position;

        float handleRadius = getScaledRadius(density);

        // Only the distance across the line is checked, so a press anywhere along its length can
        // start a drag.
        if (vertical) {
            float tx = bounds10.left + bounds10.width() * position;
            if (Math.abs(tx - x1) < handleRadius) {
                dragging = true;
            }
        } else {
            float ty = bounds10.top + bounds10.height() * position;
            if (Math.abs(ty - y1) < handleRadius) {
                dragging = true;
            }
        }

        return dragging;
    }

    @Override
    public BaseShape createInstance(Context context) {
        // Made with the same orientation and then filled by copyFrom.
        GraphicShape shape = new MirrorGuide(context, vertical);
        shape.copyFrom(this);
        return shape;
    }

    @Override
    public boolean handleDrag(float density, float x, float y) {
        if (dragging) {
            // bounds10 still holds the bounds captured in handleDown
            if (vertical) {
                float dx = x - touchPoint.x;
                // For example, startPosition 0.5, width 100 and dx 20 give (50 + 20) / 100 = 0.7,
                // and the result is clamped to the range 0 to 1.
                position = Math.min(Math.max(0.0f, (startPosition * bounds10.width() + dx) / bounds10.width()), 1.0f);
            } else {
                float dy = y - touchPoint.y;
                position = Math.min(Math.max(0.0f, (startPosition * bounds10.height() + dy) / bounds10.height()), 1.0f);
            }

            return true;
        }

        return false;
    }

    @Override
    public void onCopied(GraphicShape shape) {
        super.onCopied(shape);
        // Orientation and position are copied only from another MirrorGuide.
        if (shape instanceof MirrorGuide) {
            MirrorGuide other = (MirrorGuide) shape;
            vertical = other.vertical;
            position = other.position;
        }
    }

    @Override
    public boolean handleUp(float density, float x, float y) {
        // Returns true only if a drag was active, so a release that follows an ignored press is
        // not consumed.
        if (dragging) {
            dragging = false;
            return true;
        }

        return false;
    }
}
