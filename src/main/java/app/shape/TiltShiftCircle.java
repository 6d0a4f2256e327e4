/*
 * Defines a circular tilt-shift region that cannot be selected or edited, set by an outer and an
 * inner radius around the shape center. A bounds change derives default radii, and touches on
 * either ring resize it through handleCustomDown and handleCustomDrag. The radii are stored and
 * restored through the ParamStore keys innerRadius and outerRadius. createLineShader turns the
 * radii into a cached radial gradient that is clear inside the inner radius and reaches the line
 * alpha at the outer radius, or the reverse when inverted.
 */
package app.shape;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;

public class TiltShiftCircle extends GraphicShape
{
    /**
     * The radii are scaled with the base geometry so that the rings keep their size relative to
     * the zoomed shape.
     */
    @Override
    public void scale(float zoomFactor)
    {
        super.scale(zoomFactor);
        outerRadius *= zoomFactor;
        innerRadius *= zoomFactor;
    } //scale

    @Override
    public boolean canEdit() { return(false); }

    @Override
    public boolean canLockRatio() { return(false); }

    @Override
    public String getShapeType() { return("TiltShiftCircle"); }

    @Override
    public boolean isSelectable() { return(false); }

    @Override
    public boolean isClickable() { return(false); }

    @Override
    public boolean isSolidOnly() { return(true); }

    private float innerRadius = 0, outerRadius = 0;
    private final Path path = new Path();
    /**
     * -1 means no drag, 1 the outer ring, 2 the inner ring and 3 the interior; the value is set on
     * touch down and cleared in onDragEnd.
     */
    private int dragZone = -1;
    /**
     * Gap between the touch and the grabbed ring at touch down, kept during the drag so that the
     * ring does not jump to the finger.
     */
    private float dragOffset2 = 0;

    /**
     * The radii here, alpha2 and inverted record what the cached shader was built from.
     */
    private final float[] gradientRadii = new float[2];
    /**
     * The middle stop is rewritten on each rebuild, and stops 0 and the middle share one color, so
     * the gradient is flat inside the inner radius.
     */
    private final float[] gradientStops = {0f, .5f, 1f};
    private final int[] gradientColors = {0, 0, 0xFF000000};
    private Shader shader = null;
    private int alpha2 = 255;
    private boolean inverted = false;
    private final Matrix shaderMatrix = new Matrix();

    public TiltShiftCircle(Context context)
    {
        super(context);
        setDrawOutline(false);
        setHandleMask(0);
        setHandlesVisible(false);
    } //TiltShiftCircle

    @Override
    protected void buildIconPath(Path path, RectF bounds)
    {
        // The icon draws rings at half and at a quarter of the smaller side of the bounds.
        float cx = bounds.centerX(), cy = bounds.centerY(), sz = Math.min(bounds.width(), bounds.height());
        path.addCircle(cx, cy, sz / 2, Path.Direction.CW);

        //add inner circle
        path.addCircle(cx, cy, sz / 4, Path.Direction.CW);
    } //buildIconPath

    @Override
    protected void buildPath(Path path, RectF bounds)
    {
        path.addCircle(bounds.centerX(), bounds.centerY(), outerRadius, Path.Direction.CW);
    } //buildPath

    @Override
    protected boolean isStateChanged(ParamStore params)
    {
        // A missing key defaults to the current radius, so only a stored value that differs counts
        // as a change.
        return(super.isStateChanged(params) || innerRadius != params.getFloat("innerRadius", innerRadius)
            || outerRadius != params.getFloat("outerRadius", outerRadius));
    } //isStateChanged

    @Override
    public void onBoundsChanged(int left, int top, int right, int bottom)
    {
        super.onBoundsChanged(left, top, right, bottom);

        // The outer radius is half the smaller side (at least 1) and the inner radius half of
        // that.
        outerRadius = Math.max(Math.min(getWidth(), getBoundsHeight()) / 2f, 1);
        innerRadius = Math.max(outerRadius / 2, 1);

        float rotCenterX = getCenterX(), rotCenterY = getCenterY();
        float offsetX = getOffsetX(), offsetY = getOffsetY();
        float length2 = 2 * (float)Math.sqrt(offsetX * offsetX + offsetY * offsetY);

        // The bounds become a square whose half-side is twice the offset length, centered on the
        // rotation center: an offset of (3, 4) has length 5 and gives a 20 by 20 square.
        setBoundsRounded(rotCenterX - length2, rotCenterY - length2, rotCenterX + length2, rotCenterY + length2);
    } //onBoundsChanged

    @Override
    protected void drawExtras(Canvas canvas, float density)
    {
        path.reset();
        // Center and radii are multiplied by density to draw in scaled space.
        float shapeCenterX = density * getCenterX(), shapeCenterY = density * getCenterY();
        path.addCircle(shapeCenterX, shapeCenterY, innerRadius * density, Path.Direction.CW);
        path.addCircle(shapeCenterX, shapeCenterY, density * outerRadius, Path.Direction.CW);
        drawOutlinePath(canvas, path);
    } //drawExtras

    @Override
    protected void readState(ParamStore params)
    {
        super.readState(params);

        innerRadius = params.getFloat("innerRadius", innerRadius);
        outerRadius = params.getFloat("outerRadius", outerRadius);
        // Keeps the inner radius at most the outer radius and at least 1.
        innerRadius = Math.max(Math.min(innerRadius, outerRadius), 1);
    } //readState

    @Override
    protected void writeState(ParamStore params)
    {
        super.writeState(params);
        params.putFloat("innerRadius", innerRadius);
        params.putFloat("outerRadius", outerRadius);
    } //writeState

    @Override
    public BaseShape createInstance(Context context)
    {
        TiltShiftCircle circle = new TiltShiftCircle(context);
        circle.copyFrom(this);
        return(circle);
    } //createInstance

    @Override
    protected int handleCustomDown(float density, float sx, float sy, float viewWidthPoints, float viewHeightPoints, int currentHandle)
    {
        // Tests the outer ring first, so it wins when both rings are within reach. A hit on either
        // ring returns 1, a touch inside the circle returns 0, and a touch outside returns -1.
        float rotCenterX = getCenterX(), rotCenterY = getCenterY();
        float dx = sx - rotCenterX, dy = sy - rotCenterY;
        float dist = (float)Math.sqrt(dx * dx + dy * dy);
        float lineWidth = getScaledRadius(density);
        if (Math.abs(dist - outerRadius) < lineWidth)
        {
            dragOffset2 = dist - outerRadius;
            dragZone = 1;
            return(1);
        } //if
        if (Math.abs(dist - innerRadius) < lineWidth)
        {
            dragOffset2 = dist - innerRadius;
            dragZone = 2;
            return(1);
        } //if
        if (dist < outerRadius)
        {
            dragZone = 3;
            return(0);
        } //if
        dragZone = -1;
        return(-1);
    } //handleCustomDown

    @Override
    protected int handleCustomDrag(float density, float sx, float sy)
    {
        // Grabbing the outer ring at distance 105 with radius 100 stores an offset of 5; dragging
        // to 150 then sets the radius to 145, and it never drops below innerRadius. The inner ring
        // is kept between 1 and outerRadius.
        float rotCenterX, rotCenterY, dx, dy, dist;
        if (dragZone == 1)
        {
            rotCenterX = getCenterX();
            rotCenterY = getCenterY();
            dx = sx - rotCenterX;
            dy = sy - rotCenterY;
            dist = (float)Math.sqrt(dx * dx + dy * dy);
            outerRadius = Math.max(dist - dragOffset2, innerRadius);
            return(1);
        } //if

        if (dragZone == 2)
        {
            rotCenterX = getCenterX();
            rotCenterY = getCenterY();
            dx = sx - rotCenterX;
            dy = sy - rotCenterY;
            dist = (float)Math.sqrt(dx * dx + dy * dy);
            innerRadius = Math.max(Math.min(dist - dragOffset2, outerRadius), 1);
            return(1);
        } //if
        if (dragZone == 3) return(0);
        return(-1);
    } //handleCustomDrag

    @Override
    public void onCopied(GraphicShape originalShape)
    {
        super.onCopied(originalShape);
        if (originalShape instanceof TiltShiftCircle)
        {
            TiltShiftCircle originalTiltShift = (TiltShiftCircle)originalShape;
            innerRadius = originalTiltShift.innerRadius;
            outerRadius = originalTiltShift.outerRadius;
        } //if
    } //onCopied

    @Override
    public void clearCustomProperties()
    {
        super.clearCustomProperties();
        // Dropping the cached shader makes the next createLineShader call rebuild it.
        shader = null;
    } //clearCustomProperties

    @Override
    protected void onDragEnd()
    {
        dragZone = -1;
    } //onDragEnd

    @Override
    public Shader createLineShader(int lineAlpha, boolean isInverted)
    {
        // The gradient is rebuilt at the origin only when one of its cached inputs changed. With
        // radii 50 and 100 the middle stop is 0.5, and lineAlpha 128 shifts to 0x80000000, which
        // is black at that alpha.
        if (shader == null || this.alpha2 != lineAlpha || this.inverted != isInverted || gradientRadii[0] != innerRadius
            || gradientRadii[1] != outerRadius)
        {
            gradientRadii[0] = innerRadius;
            gradientRadii[1] = outerRadius;
            gradientStops[1] = innerRadius / outerRadius;
            // Keeps the middle stop below the last stop when the two radii are nearly equal.
            if (1 - gradientStops[1] < .01f) gradientStops[1] = .99f;
            this.alpha2 = lineAlpha;
            this.inverted = isInverted;
            int alphaSh = lineAlpha << 24;
            if (isInverted)
            {
                gradientColors[0] = gradientColors[1] = alphaSh;
                gradientColors[2] = 0;
            } //if
            else
            {
                gradientColors[0] = gradientColors[1] = 0;
                gradientColors[2] = alphaSh;
            } //else
            shader = new RadialGradient(0f, 0f, outerRadius, gradientColors, gradientStops, Shader.TileMode.CLAMP);
        } //if

        // The shader is moved to the current center on every call, because the center can move
        // without invalidating the cache.
        shaderMatrix.reset();
        shaderMatrix.postTranslate(getCenterX(), getCenterY());
        shader.setLocalMatrix(shaderMatrix);
        return(shader);
    } //createLineShader
} //class TiltShiftCircle
