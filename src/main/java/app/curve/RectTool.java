/*
 * Snap guide that snaps a shape's rotated bounds, or a single point, to the edges of the image
 * rectangle from (0,0) to (width,height). setImageSize must be called first, because both sizes
 * start at 0.
 */
package app.curve;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;

import app.shape.BaseShape;
import app.shape.SnapGuide;

public class RectTool extends SnapGuide {
    private int imageWidth;
    private int imageHeight;
    private final RectF objectRect = new RectF();
    private final RectF imageRect = new RectF();

    public RectTool(Context context) {
        super(context);
    }

    @Override
    protected void collectGuides(BaseShape guide, float scale) {
        // Both rects are reused fields, refilled on every call.
        guide.getRotatedBounds(objectRect);
        imageRect.set(0.0F, 0.0F, imageWidth, imageHeight);
        snapRectToRect(objectRect, imageRect, scale);
    }

    @Override
    protected void collectPointGuides(BaseShape guide, PointF point, float scale) {
        imageRect.set(0.0F, 0.0F, imageWidth, imageHeight);
        snapRectToLines(point.x, point.y, imageRect, scale);
    }

    public void setImageSize(int imageWidth, int imageHeight) {
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
    }
}
