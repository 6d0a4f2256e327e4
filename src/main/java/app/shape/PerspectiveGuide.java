/*
 * Quadrilateral guide whose four corners start on the bounds and can then be dragged one at a
 * time. In mode 0 a center handle moves all four corners together. In mode 1 three lines are drawn
 * in each direction at quarter steps, and the shape reports itself as a container. handleDown
 * picks a handle and saves the starting points. handleDrag moves from those saved points and
 * resets the bounds to the box around the corners. handleUp and finishInteraction clear the
 * selection. Resetting or changing the bounds puts the corners back on the rectangle and drops any
 * distortion.
 */
package app.shape;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import geometry.PolygonHitTest;

public class PerspectiveGuide extends GraphicShape {
    private final int mode;
    /**
     * Order is 0 top-left, 1 top-right, 2 bottom-right, 3 bottom-left, which makes a clockwise
     * outline.
     */
    private final PointF[] corners;
    /**
     * Put at the bounds center only in mode 0. Otherwise it changes only through setCenter,
     * translate, drag or copy.
     */
    private final PointF center4 = new PointF();
    /**
     * Last dragged corner, which getMinWidth and getMinHeight return.
     */
    private final PointF activePoint = new PointF();
    /**
     * Corner positions at the press. Drags add the total finger movement to these.
     */
    private final PointF[] cornersDown;
    private final Path guidePath = new Path();
    /**
     * -1 means no handle, 0 to 3 means a corner, and 10000 means the center handle.
     */
    private int activeIndex = -1;
    private final PointF touchDown = new PointF();
    private final PointF centerDown = new PointF();
    private final RectF bounds11 = new RectF();

    public PerspectiveGuide(Context context, int mode) {
        super(context);
        this.mode = mode;
        this.corners = new PointF[4];
        this.cornersDown = new PointF[4];
        for (int i = 0; i < 4; i++) {
            this.corners[i] = new PointF();
            this.cornersDown[i] = new PointF();
        }
        setHandleMask(0);
    }

    /**
     * Overwrites every corner with the sorted bounds. For example, bounds (10,20,110,220) give
     * (10,20), (110,20), (110,220) and (10,220).
     */
    private void updateCorners() {
        getSortedBounds(this.bounds11);
        float left = this.corners[0].x = this.bounds11.left;
        float top = this.corners[0].y = this.bounds11.top;
        float right = this.corners[1].x = this.bounds11.right;
        this.corners[1].y = top;
        this.corners[2].x = right;
        float bottom = this.corners[2].y = this.bounds11.bottom;
        this.corners[3].x = left;
        this.corners[3].y = bottom;
        if (this.mode == 0) {
            center4.set(this.bounds11.centerX(), this.bounds11.centerY());
        }
    }

    @Override
    public String getShapeType() {
        if (this.mode == 0) {
            return "GuidePerspective";
        }
        return "GuidePerspective2";
    }

    @Override
    protected void buildPath(Path path, RectF bounds) {
        // The bounds argument is ignored, and the outline follows the current corners.
        path.moveTo(this.corners[0].x, this.corners[0].y);
        for (int i = 1; i < 4; i++) {
            path.lineTo(this.corners[i].x, this.corners[i].y);
        }
        path.lineTo(this.corners[0].x, this.corners[0].y);
        path.close();
    }

    @Override
    public boolean isContainer() {
        return this.mode == 1;
    }

    @Override
    public float getMinWidth() {
        // Returns the dragged corner's x coordinate rather than a measured width.
        return this.activePoint.x;
    }

    @Override
    public float getMinHeight() {
        return this.activePoint.y;
    }

    @Override
    protected void drawContent(Canvas canvas, boolean shadow, boolean borders, int alpha, float density) {
    }

    @Override
    public void onBoundsChanged(int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Moves the origin to (0,0) with the offset size, then rebuilds the corners as a plain
        // rectangle.
        setBoundsRounded(0.0f, 0.0f, getOffsetX(), getOffsetY());
        updateCorners();
    }

    @Override
    protected boolean drawSpecial(Canvas canvas, float density, boolean preview) {
        this.guidePath.reset();
        this.guidePath.moveTo(this.corners[0].x * density, this.corners[0].y * density);
        for (int i = 1; i < 4; i++) {
            this.guidePath.lineTo(this.corners[i].x * density, this.corners[i].y * density);
        }
        this.guidePath.lineTo(this.corners[0].x * density, this.corners[0].y * density);
        drawOutlinePath(canvas, this.guidePath);
        for (int i2 = 0; i2 < 4; i2++) {
            // The handle being dragged is not drawn. Likewise, the center handle is hidden while
            // it is being dragged.
            if (i2 != this.activeIndex) {
                drawResizeHandle(canvas, this.corners[i2].x * density, this.corners[i2].y * density);
            }
        }
        if (this.mode == 0) {
            if (this.activeIndex != 10000) {
                drawResizeHandle(canvas, this.center4.x * density, this.center4.y * density);
            }
        } else if (this.mode == 1) {
            // grid lines at quarter steps between opposite edges
            for (int i3 = 1; i3 <= 3; i3++) {
                // fx,fy lie on the right edge from 1 to 2, and fx2,fy2 on the bottom edge from 3
                // to 2. For a square from 0 to 100 with i3 = 1, the lines run from (25,0) to
                // (25,100) and from (100,25) to (0,25).
                float fx = this.corners[1].x + (((this.corners[2].x - this.corners[1].x) / 4.0f) * i3);
                float fy = this.corners[1].y + (((this.corners[2].y - this.corners[1].y) / 4.0f) * i3);
                float fx2 = this.corners[3].x + (((this.corners[2].x - this.corners[3].x) / 4.0f) * i3);
                float fy2 = this.corners[3].y + (((this.corners[2].y - this.corners[3].y) / 4.0f) * i3);
                this.guidePath.reset();
                this.guidePath.moveTo((this.corners[0].x + (((this.corners[1].x - this.corners[0].x) / 4.0f) * i3)) * density, (this.corners[0].y + (((this.corners[1].y - this.corners[0].y) / 4.0f) * i3)) * density);
                this.guidePath.lineTo(fx2 * density, fy2 * density);
                this.guidePath.moveTo(fx * density, fy * density);
                this.guidePath.lineTo((this.corners[0].x + (((this.corners[3].x - this.corners[0].x) / 4.0f) * i3)) * density, (this.corners[0].y + (i3 * ((this.corners[3].y - this.corners[0].y) / 4.0f))) * density);
                drawOutlinePath(canvas, this.guidePath);
            }
        }
        return true;
    }

    public PointF getCenter() {
        return this.center4;
    }

    /**
     * Returns the live array, so changes made by the caller move the guide directly.
     */
    public PointF[] getCorners() {
        return this.corners;
    }

    public void setCenter(float x, float y) {
        this.center4.set(x, y);
    }

    @Override
    public void finishInteraction() {
        if (this.activeIndex != -1) {
            this.activeIndex = -1;
        }
    }

    /**
     * Copies the first four points when at least four are given, otherwise does nothing. The
     * bounds are not changed.
     */
    public void setCorners(PointF[] pts) {
        if (pts.length >= this.corners.length) {
            for (int i = 0; i < this.corners.length; i++) {
                this.corners[i].set(pts[i]);
            }
        }
    }

    @Override
    public boolean handleDown(float density, float x1, float y1, float x2, float y2, int flags) {
        this.touchDown.set(x1, y1);
        this.activeIndex = -1;
        float handleRadius = getScaledRadius(density);
        // Without flag bit 1 nothing is selected and the press is not consumed. Each corner is hit
        // inside a square of half-side handleRadius, and the lowest matching index wins.
        if ((flags & 1) != 0) {
            int i = 0;
            while (true) {
                if (i >= 4) {
                    break;
                } else if (Math.abs(this.corners[i].x - x1) >= handleRadius || Math.abs(this.corners[i].y - y1) >= handleRadius) {
                    i++;
                } else {
                    this.activeIndex = i;
                    break;
                }
            }
            // Mode 0 only: first try the center handle. A press elsewhere inside the polygon takes
            // the corner at the smallest squared distance, and on a tie the lower index is kept.
            if (this.activeIndex == -1 && this.mode == 0) {
                // 10000 marks the center handle, which moves all corners together
                if (Math.abs(this.center4.x - x1) < handleRadius && Math.abs(this.center4.y - y1) < handleRadius) {
                    this.activeIndex = 10000;
                } else if (PolygonHitTest.isInside(x1, y1, this.corners)) {
                    int j = 0;
                    float dist = 0.0f;
                    for (int i2 = 0; i2 < 4; i2++) {
                        PointF p = this.corners[i2];
                        float fx = p.x - x1;
                        float fy = p.y - y1;
                        float dy = (fx * fx) + (fy * fy);
                        if (i2 == 0 || dy < dist) {
                            j = i2;
                            dist = dy;
                        }
                    }
                    this.activeIndex = j;
                }
            }
        }
        if (this.activeIndex != -1) {
            // A center drag saves all the corners and the center. A corner drag saves only that
            // corner and sets activePoint.
            if (this.activeIndex == 10000) {
                for (int i3 = 0; i3 < 4; i3++) {
                    this.cornersDown[i3].set(this.corners[i3]);
                }
                this.centerDown.set(this.center4);
            } else {
                this.cornersDown[this.activeIndex].set(this.corners[this.activeIndex]);
                this.activePoint.set(this.cornersDown[this.activeIndex]);
            }
            return true;
        }
        return false;
    }

    @Override
    public BaseShape createInstance(Context context) {
        PerspectiveGuide o = new PerspectiveGuide(context, this.mode);
        o.copyFrom(this);
        return o;
    }

    @Override
    public void translate(float dx, float dy) {
        super.translate(dx, dy);
        // Corners and center move with the base shape, so their positions relative to the bounds
        // stay the same.
        for (int i = 0; i < 4; i++) {
            this.corners[i].set(this.corners[i].x + dx, this.corners[i].y + dy);
        }
        this.center4.set(this.center4.x + dx, this.center4.y + dy);
    }

    @Override
    public boolean handleDrag(float density, float x, float y) {
        if (this.activeIndex == -1) {
            return false;
        }
        // Measured from the press point, so every drag step is placed from the saved positions.
        float touchX = x - this.touchDown.x;
        float touchY = y - this.touchDown.y;
        if (this.activeIndex == 10000) {
            for (int i = 0; i < 4; i++) {
                this.corners[i].set(this.cornersDown[i].x + touchX, this.cornersDown[i].y + touchY);
            }
            this.center4.set(this.centerDown.x + touchX, this.centerDown.y + touchY);
        } else {
            this.corners[this.activeIndex].set(this.cornersDown[this.activeIndex].x + touchX, this.cornersDown[this.activeIndex].y + touchY);
            this.activePoint.set(this.corners[this.activeIndex]);
        }
        // Box around the four corners. For example, (0,0), (100,10), (90,120) and (-5,100) give
        // left -5, top 0, right 100 and bottom 120.
        float left = this.corners[0].x;
        float top = this.corners[0].y;
        float right = this.corners[0].x;
        float bottom = this.corners[0].y;
        for (int i2 = 1; i2 < 4; i2++) {
            if (this.corners[i2].x < left) {
                left = this.corners[i2].x;
            } else if (this.corners[i2].x > right) {
                right = this.corners[i2].x;
            }
            if (this.corners[i2].y < top) {
                top = this.corners[i2].y;
            } else if (this.corners[i2].y > bottom) {
                bottom = this.corners[i2].y;
            }
        }
        setBounds(left, top, right, bottom);
        return true;
    }

    @Override
    public void onReset() {
        super.onReset();
        // Puts the corners back on the reset rectangle.
        updateCorners();
    }

    @Override
    public void onCopied(GraphicShape o) {
        super.onCopied(o);
        // Rotation is set to 0, then the corners and center are copied when the source is also a
        // PerspectiveGuide.
        applyRotation(0.0f);
        if (o instanceof PerspectiveGuide) {
            PerspectiveGuide po = (PerspectiveGuide) o;
            for (int i = 0; i < 4; i++) {
                this.corners[i].set(po.corners[i]);
            }
            this.center4.set(po.center4);
        }
    }

    @Override
    public boolean handleUp(float density, float x, float y) {
        // Returns true only when a handle was active.
        if (this.activeIndex != -1) {
            this.activeIndex = -1;
            return true;
        }
        return false;
    }
}
