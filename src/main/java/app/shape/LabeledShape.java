/*
 * Draws a small secondary handle on the shape's horizontal center and turns a tap on it into a
 * menu label. drawExtras and handleCustomDown compute the handle's center with the same rule, so a
 * change to one has to be made in the other too. The center starts one radius inside the top edge,
 * or the bottom edge when isTopAligned returns false. It moves a further radius plus the handle
 * gap inward when a handle-mask bit is set, and mirroring on Y swaps which bit (32 or 128) is
 * checked.
 */
package app.shape;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;

public abstract class LabeledShape extends GraphicShape {
    /**
     * Scratch point that receives the un-rotated touch position on each down event.
     */
    private final PointF tmpPoint2;
    /**
     * Scratch rectangle refilled from getSortedBounds at the start of every draw or touch call.
     */
    private final RectF bounds4;

    public LabeledShape(Context context) {
        super(context);
        tmpPoint2 = new PointF();
        bounds4 = new RectF();
    }

    protected boolean isTopAligned() {
        return true;
    }

    @Override
    protected void drawExtras(Canvas canvas, float alpha) {
        float radius = getScaledRadius(1.0f);
        getSortedBounds(bounds4);
        float centerY;
        if (isTopAligned()) {
            // Example: top 100, scale 1, radius 10 gives centerY 110; with the checked bit set and
            // a gap of 4 it becomes 124.
            centerY = (bounds4.top * alpha) + radius;
            if (isMirroredY()) {
                if ((getHandleMask() & 128) != 0) {
                    centerY += radius + getScaledHandleGap(1.0f);
                }
            } else if ((getHandleMask() & 32) != 0) {
                centerY += radius + getScaledHandleGap(1.0f);
            }
        } else {
            centerY = (bounds4.bottom * alpha) - radius;
            if (isMirroredY()) {
                if ((getHandleMask() & 32) != 0) {
                    centerY -= radius + getScaledHandleGap(1.0f);
                }
            } else if ((getHandleMask() & 128) != 0) {
                centerY -= radius + getScaledHandleGap(1.0f);
            }
        }
        drawSecondaryHandle(canvas, bounds4.centerX() * alpha, centerY);
    }

    @Override
    protected int handleCustomDown(float alpha, float touchX, float touchY, float precision, float precisionSq, int downType) {
        getSortedBounds(bounds4);
        // Rotating the touch back by the negative rotation around the bounds center lets the hit
        // test below use the unrotated, axis-aligned bounds.
        rotatePoint(touchX, touchY, bounds4.centerX(), bounds4.centerY(), -getRotation(), tmpPoint2);
        touchX = tmpPoint2.x;
        touchY = tmpPoint2.y;
        float radius = getScaledRadius(alpha);
        float dx = touchX - bounds4.centerX();
        float centerY;
        if (isTopAligned()) {
            centerY = bounds4.top + radius;
            if (isMirroredY()) {
                if ((getHandleMask() & 128) != 0) {
                    centerY += radius + getScaledHandleGap(alpha);
                }
            } else if ((getHandleMask() & 32) != 0) {
                centerY += radius + getScaledHandleGap(alpha);
            }
        } else {
            centerY = bounds4.bottom - radius;
            if (isMirroredY()) {
                if ((getHandleMask() & 32) != 0) {
                    centerY -= radius + getScaledHandleGap(alpha);
                }
            } else if ((getHandleMask() & 128) != 0) {
                centerY -= radius + getScaledHandleGap(alpha);
            }
        }
        // The hit area is a square reaching one radius each way from the handle center, and it is
        // tested only when bit 1 of downType is set. The super call receives the un-rotated
        // coordinates, because touchX and touchY were reassigned above.
        if (((downType & 1) != 0) && (Math.abs(dx) < radius) && (Math.abs(touchY - centerY) < radius)) {
            showLabel(alpha, touchX, touchY, precision, precisionSq, "ObjectMenu");
            return 1;
        }
        return super.handleCustomDown(alpha, touchX, touchY, precision, precisionSq, downType);
    }
}
