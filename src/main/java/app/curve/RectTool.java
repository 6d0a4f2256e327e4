package app.curve;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;

import app.shape.BaseShape;
import app.shape.SnapGuide;

public class RectTool extends BaseShape {
    private int imageWidth;
    private int imageHeight;
    private final RectF objectRect = new RectF();
    private final RectF imageRect = new RectF();

    public RectTool(Context context) {
        super(context);
    }

    /**
     * Aligns the guide rectangle against the full image bounds. The image size must be set before
     * snapping.
     */
    @Override
    protected void snapRect(SnapGuide guide, float scale) {
        guide.getRect(objectRect);
        imageRect.set(0.0F, 0.0F, imageWidth, imageHeight);
        alignRect(objectRect, imageRect, scale);
    }

    @Override
    protected void snapPoint(SnapGuide guide, PointF point, float scale) {
        // imageRect is rebuilt on every call, because the image size can change between snaps.
        imageRect.set(0.0F, 0.0F, imageWidth, imageHeight);
        alignPoint(point.x, point.y, imageRect, scale);
    }

    public void setImageSize(int imageWidth, int imageHeight) {
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
    }
}
