/*
 * Draws a heart as two cubic Bézier curves joined at the top dip and the bottom tip, then enlarges
 * it about the region centre. The numbers match the unit-square Heart outline that ShapeFactory
 * builds.
 */
package app.shape;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;

public class HeartShape extends GraphicShape {
    /**
     * Reused across builds and reset each time, so buildPath allocates no matrix.
     */
    private final Matrix transformMatrix3 = new Matrix();

    public HeartShape(Context context) {
        super(context);
    }

    @Override
    public String getShapeType() {
        return "Heart";
    }

    @Override
    protected void buildPath(Path path, RectF region) {
        final float left = region.left, top = region.top;
        final float width = region.width();
        final float height = region.height();

        // The first curve runs from the dip at 30% height round the right lobe to the tip at 90%.
        // The second mirrors it back through the left lobe.
        final float x0 = left + width * 0.5F;
        final float y0 = top + height * 0.30F;

        final float x1 = left + width * 0.9F;
        final float y1 = top + height * 0.0F;
        final float x2 = left + width * 1F;
        final float y2 = top + height * 0.6F;

        final float x3 = x0;
        final float y3 = top + height * 0.9F;

        final float x4 = left + width * 0.0F;
        final float x5 = left + 0.1F * width;

        path.moveTo(x0, y0);
        path.cubicTo(x1, y1, x2, y2, x3, y3);
        path.cubicTo(x4, y2, x5, y1, x0, y0);
        path.close();

        // The upward shift comes before scaling about the region centre, so the enlarged heart
        // sits higher than a plain centred scale would place it.
        transformMatrix3.reset();
        transformMatrix3.postTranslate(0, -height * 0.0591F);
        transformMatrix3.postScale(1.4769F, 1.4667F, region.centerX(), region.centerY());
        path.transform(transformMatrix3);
    }

    @Override
    public float getContentHeight() {
        return 1;
    }

    @Override
    public BaseShape createInstance(Context context) {
        HeartShape shape = new HeartShape(context);
        shape.copyFrom(this);
        return shape;
    }
}
