/*
 * Draws an oval, or a pie-shaped part of one, from the start and sweep angles held by ArcShape. A
 * sweep of exactly 360 gives a closed ellipse, and any other sweep gives a wedge closed through
 * the center. The outline path is left open between two end points built from computeArcPoints
 * offsets.
 */
package app.shape;

import android.content.Context;
import android.graphics.Path;
import android.graphics.RectF;

public class OvalShape extends ArcShape {
    public OvalShape(Context context) {
        super(context);
    }

    public String getShapeType() {
        return "Oval";
    }

    protected void buildIconPath(Path iconPath, RectF rectF) {
        iconPath.addOval(rectF, Path.Direction.CW);
    }

    protected void buildPath(Path path, RectF rectF) {
        if(sweepAngle == 360) {
            path.addOval(rectF, Path.Direction.CW);
        }
        else {
            // Builds the wedge: from the center, arcTo joins a line to the arc's start and traces
            // the arc, and close returns to the center.
            path.moveTo(rectF.centerX(), rectF.centerY());
            path.arcTo(rectF, startAngle, sweepAngle);
            path.close();
        }
    }

    protected void buildOutlinePath(Path path, RectF rectF) {
        float cx = rectF.centerX();
        float cy = rectF.centerY();
        float rx = rectF.width() / 2.0F;
        float ry = rectF.height() / 2.0F;
        float[] points = computeArcPoints(rx, ry);
        // Starts at the first offset pair added to the center and ends at the second pair; arcTo
        // draws a straight line from the start point to the arc's beginning.
        path.moveTo(cx + points[0], cy + points[1]);
        path.arcTo(rectF, startAngle, sweepAngle);
        path.lineTo(cx + points[2], cy + points[3]);
    }

    public float getContentHeight() {
        return 1.2F;
    }

    public BaseShape createInstance(Context context) {
        GraphicShape instance = new OvalShape(context);
        instance.copyFrom(this);
        return instance;
    }
}
