/*
 * Stores a copy of a shape's path and bounds together with a type tag and its attribute state. The
 * text-object check runs first. Other GraphicShape instances take their filled flag from
 * hasSoftEdge, and any other shape leaves type and attributes null and filled false. Both
 * constructors copy the path and cap the radius at the bounds height; they differ only in how the
 * bounds are given.
 */
package app.shape;

import android.graphics.Path;
import android.graphics.RectF;

public class ShapeInfo
{
    public String type;
    public boolean filled;
    public RectF bounds;
    public Path path;
    public float radius;
    public ParamStore attributes;

    public ShapeInfo(BaseShape shape, Path shapePath, RectF shapeBounds, float radiusOfShadow)
    {
        if (shape instanceof GraphicTextObject)
        {
            type = "text";
            attributes = shape.createState();
            filled = true;
        }
        else if (shape instanceof GraphicShape)
        {
            type = "shape";
            attributes = shape.createState();
            filled = ((GraphicShape) shape).hasSoftEdge();
        }
        // create shape and bounds object
        path = new Path();
        // The path is copied, so later reuse of the caller's scratch path does not change this
        // object.
        path.addPath(shapePath);
        bounds = new RectF(shapeBounds);
        // Caps the radius at the bounds height; for example, radius 25 with height 20 gives 20.
        radius = Math.min(radiusOfShadow, bounds.height());
    }

    public ShapeInfo(BaseShape shape, Path shapePath, float left, float top, float right, float bottom, float radiusOfShadow)
    {
        if (shape instanceof GraphicTextObject)
        {
            type = "text";
            attributes = shape.createState();
            filled = true;
        }
        else if (shape instanceof GraphicShape)
        {
            type = "shape";
            attributes = shape.createState();
            filled = ((GraphicShape) shape).hasSoftEdge();
        }
        // create shape and bounds object
        path = new Path();
        path.addPath(shapePath);
        bounds = new RectF(left, top, right, bottom);
        // Applies the same cap as the other constructor.
        radius = Math.min(radiusOfShadow, bounds.height());
    }
}
