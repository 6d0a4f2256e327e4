/*
 * Turns a line into a filled outline: a horizontal segment as long as the bounds diagonal is
 * stroked with the line thickness, cap and dash pattern, then rotated. The result is converted
 * into an area with a private Paint. That area becomes the shape path, so the base class fills it
 * as the line body. The icon is a plain horizontal line through the center.
 */
package app.shape;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

public class LineShape2 extends LineShape
{
    // caching variables
    private final Path path = new Path();
    private final Paint strokePaint2;

    public LineShape2(Context context) {
        super(context);

        final Paint paint = strokePaint2 = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(false);
        paint.setFilterBitmap(true);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(1);
    }

    @Override
    public String getShapeType() {
        return "Line";
    }

    @Override
    protected void buildIconPath(Path outPath, RectF boundsRect)
    {
        outPath.moveTo(boundsRect.left, boundsRect.centerY());
        outPath.lineTo(boundsRect.right, boundsRect.centerY());
    }

    /**
     * The segment is shortened by half the thickness at each end so the caps keep the total length
     * equal to the diagonal. For example, 30 × 40 bounds with thickness 10 span from the center
     * −20 to +20.
     */
    @Override
    protected void buildPath(Path outPath, RectF boundsRect)
    {
        final float lineWidth = boundsRect.width();
        final float lineHeight = boundsRect.height();
        // compute line length and its center position
        final float length = (float) Math.sqrt(lineWidth*lineWidth + lineHeight*lineHeight);
        final float half_length = length * 0.5f;
        final float centerX = boundsRect.centerX();
        final float centerY = boundsRect.centerY();
        // compute line start and end positions
        float lineThickness = getLineThickness();
        // A line shorter than its thickness gets a thickness of the length minus 0.5, with a
        // minimum of 0; for example, length 4 and thickness 10 give 3.5.
        if (length < lineThickness) lineThickness = Math.max(length - 0.5f, 0.0f);
        final float half_thickness = lineThickness * 0.5f;
        final float startX = centerX - (half_length - half_thickness);
        final float endX = centerX + (half_length - half_thickness);
        // create and transform path to screen coordinates
        final Path path = this.path;
        path.reset();
        path.moveTo(startX, centerY);
        path.lineTo(endX, centerY);
        path.transform(buildRotationMatrix(boundsRect.left, boundsRect.top, boundsRect.right, boundsRect.bottom));
        // compute line width and dash pattern
        final Paint paint = strokePaint2;
        paint.setStrokeCap(isLineCapRound() ? Paint.Cap.ROUND : Paint.Cap.SQUARE);
        paint.setStrokeWidth(lineThickness);
        final DashPattern dashHelper = getStyle2();
        dashHelper.update(lineThickness, getLinePattern(), getLinePatternInterval());
        paint.setPathEffect(dashHelper.getDashEffect());
        // Writes the stroked and dashed outline into outPath as a fillable area.
        paint.getFillPath(path, outPath);
    }

    @Override
    protected float getThickness() {
        // Provides the thickness that GraphicShape uses to size the shadow offset and blur for
        // lines.
        return getLineThickness();
    }

    @Override
    public BaseShape createInstance(Context context) {
        final GraphicShape result = new LineShape2(context);
        result.copyFrom(this);
        return result;
    }
}
