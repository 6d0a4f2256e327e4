/*
 * Models a closed shape whose outline is driven by a ring of control points, 4 to 64 in multiples
 * of four, laid out clockwise from the top-left corner of the bounds. Points are stored in
 * unrotated, unflipped shape coordinates. Rotation and mirroring are applied only when drawing, or
 * undone when mapping touches back through rotatePoint and mirrorPoint. The curve type decides how
 * buildPath joins the points: straight edges, a fully smoothed loop, or per-side smoothing with
 * either sharp or rounded corners. A touch selects one point or the whole body on down, moves it
 * on drag relative to snapshots taken on down, and clears the selection on up. State is serialized
 * as a flat coordinate list.
 */
package app.shape;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import geometry.PolygonHitTest;

public class PolygonCurve extends GraphicShape {
    // Corners of the unit square, walked clockwise and closed, used to spread the points along the bounds
    private static final float[] unitXs={0, 1, 1, 0, 0};
    /**
     * Five entries so that bindex+1 stays in range when bindex is 3, the left edge closing back to
     * the start corner.
     */
    private static final float[] unitYs={0, 0, 1, 1, 0};

    public boolean canLockRatio() { return false; }

    /**
     * Scratch point reused by the coordinate conversions in handleDown, handleDrag and contains,
     * so those calls allocate nothing per event.
     */
    private final PointF tempPoint=new PointF();
    /**
     * A multiple of four once set through roundPointCount, so each side gets pointCount/4 points
     * and the corners fall at indices 0, n, 2n and 3n.
     */
    private int pointCount;
    /**
     * 0 is a straight polygon, 2 a smooth loop, 3 sharp corners with smoothed sides, and 4 rounded
     * corners with straight sides. readState folds other stored values into these, setCurveType
     * does not, and buildPath draws any unknown value as straight.
     */
    private int curveType;
    private PointF[] points;
    /**
     * Snapshot of points taken on handleDown; handleDrag rebuilds positions from it plus the total
     * drag offset, instead of adding per-event deltas.
     */
    private PointF[] startPoints;
    /**
     * Index of the point next to which the menu handle is drawn and hit-tested.
     */
    private int anchorIndex=0;

    public PolygonCurve(Context context) {
        super(context);
        setHandleMask(0);
    }

    public String getShapeType() {
        return "PolygonCurve";
    }

    public boolean isClickable() {
        return false;
    }

    /**
     * Reflects v across the vertical and/or horizontal line through (cx,cy) for each active flip,
     * e.g. cx=50 turns x=80 into 20. Applying it twice restores the point, so the same call maps
     * both ways.
     */
    private void mirrorPoint(float cx,float cy, PointF v) {
        if(isFlippedX()) v.x=cx*2-v.x;
        if(isFlippedY()) v.y=cy*2-v.y;
    }

    // Rounds to a multiple of 4 between 4 and 64
    private int roundPointCount(int count){
        // Integer division drops the remainder before clamping: 10 gives 8, 3 gives 4, 100 gives
        // 64, and zero or negative input gives 4.
        count=Math.min(Math.max(count/4,1),16)*4;
        return count;
    }

    /**
     * Fixed preview through the four corners of bounds. Each edge is a quadratic whose control
     * point sits 20% in from that edge, so every side bows toward the centre.
     */
    protected void buildIconPath(Path path, RectF bounds) {
        float l=bounds.left;
        float t=bounds.top;
        float w=bounds.width();
        float h=bounds.height();
        path.moveTo(l,t);
        float mx=l+w*0.5f;
        float my=t+h*0.5f;
        path.quadTo(mx,t+h*0.2f, l+w,t);
        path.quadTo(l+w*0.8f,my, l+w,t+h);
        path.quadTo(mx,t+h*0.8f, l,t+h);
        path.quadTo(l+w*0.2f,my, l,t);
        path.close();
    }

    // The menu handle sits at the corner point that is top-left on screen after flipping
    private void updateAnchorIndex() {
        getSortedBounds(tempRect3);
        int n=pointCount/4;
        // Corners sit at 0 (top-left), n, 2n and 3n in the clockwise layout. A horizontal flip
        // puts corner n at the screen's top-left, both flips put 2n there, and a vertical flip
        // alone puts 3n there; with 8 points and only flipX the index is 2.
        if(isFlippedX()) anchorIndex=n*(isFlippedY()? 2 : 1);
        else anchorIndex=n*(isFlippedY()? 3 : 0);
    }

    /**
     * Places point i at fraction i*4/pointCount of the way round the perimeter: the integer part
     * picks the edge and the remainder interpolates along it. With 8 points, i=3 gives 1.5,
     * halfway down the right side at (l+w, t+h/2). Any edited positions are overwritten.
     */
    private void updatePoints() {
        getSortedBounds(tempRect3);
        float l=tempRect3.left;
        float t=tempRect3.top;
        float w=tempRect3.width();
        float h=tempRect3.height();
        for(int i=0;i<pointCount;i++) {
            float i4=(i*4.0f)/pointCount;
            int bindex=(int)i4;
            float u=(i4-bindex);
            PointF v=points[i];
            float uvX=unitXs[bindex]*(1-u)+unitXs[bindex+1]*u;
            float uvY=unitYs[bindex]*(1-u)+unitYs[bindex+1]*u;
            v.set(l+w*uvX, t+h*uvY);
        }
    }

    @Override
    public void scale(float scaleFactor) {
        // Point coordinates are multiplied about the coordinate origin, not about the shape
        // centre.
        super.scale(scaleFactor);
        for(int i=0;i<pointCount;i++) {
            PointF v=points[i];
            v.x*=scaleFactor;
            v.y*=scaleFactor;
        }
    }

    @Override
    public void getRotatedBounds(RectF rect) {
        // Starts from the axis-aligned sorted bounds; only with a non-zero rotation does
        // computeRotatedBounds get the points, centre, rotation and flips and write into rect.
        getSortedBounds(rect);
        float rotation=getRotation();
        if(rotation!=0) {
            computeRotatedBounds(points, rect.centerX(),rect.centerY(), rotation,isFlippedX(), isFlippedY(),rect );
        }
    }

    protected boolean isStateChanged(ParamStore params) {
        // The nested ifs return false only when base state, curve type and point count all match
        // and every stored coordinate parses to exactly the current float. A short list or any
        // parse error counts as changed. Exact comparison works because writeState uses
        // Float.toString, which parseFloat reads back to the same float.
        if(!super.isStateChanged(params)) if(curveType==params.getInt("curveType", curveType)) if(pointCount==params.getInt("numberOfPoints", pointCount)) {
            String[] tokens=params.getString("points", "").split(",");
            if(tokens.length<pointCount*2) return true;
            for(int i=0;i<pointCount;i++) {
                try { if(points[i].x!=Float.parseFloat(tokens[i*2])) { return true; } } catch(Throwable t){ return true; }
                try { if(points[i].y!=Float.parseFloat(tokens[i*2+1])) { return true; } } catch(Throwable t){ return true; }
            }
            return false;
        }
        return true;
    }

    protected void buildPath(Path path, RectF contentRect) {
        // Smooth loop: the path runs through midpoints of consecutive points, with each point as a
        // quadratic control, so the points themselves are not on the curve. Four corner points
        // give a rounded shape touching each edge midpoint.
        if(curveType==2) {
            float mx=(points[0].x+points[1].x)/2f;
            float my=(points[0].y+points[1].y)/2f;
            path.moveTo(mx,my);
            for(int i=1;i<pointCount;i++) {
                float mx2=(points[(i+1)%pointCount].x+points[i].x)/2f;
                float my2=(points[(i+1)%pointCount].y+points[i].y)/2f;
                path.quadTo(points[i].x,points[i].y,mx2,my2);
            }
            // Closes the loop around point 0, which the opening moveTo skipped.
            path.quadTo(points[0].x,points[0].y,mx,my);
            path.close();
        }
        else if(curveType==3) {
            // Each side holds frac points, from corner start up to the next corner; corners stay
            // sharp.
            int frac=pointCount/4;
            // One point per side means only the four corners, drawn as a plain quadrilateral.
            if(frac==1){
                path.moveTo(points[0].x,points[0].y);
                for(int i=1;i<pointCount;i++) {
                    path.lineTo(points[i].x,points[i].y);
                }
                path.lineTo(points[0].x, points[0].y);
                path.close();
            }
            else if(frac==2){
                // Even indices are corners and odd ones side points. Each side point controls a
                // quad from one corner to the next, so a side bows toward its side point.
                int lastIndex=pointCount-1;
                path.moveTo(points[0].x,points[0].y);
                for(int i=1;i<lastIndex;i+=2) {
                    path.quadTo(points[i].x,points[i].y, points[i+1].x,points[i+1].y);
                }
                path.quadTo(points[lastIndex].x,points[lastIndex].y, points[0].x,points[0].y);
                path.close();
            }
            else {
                // A line leaves the corner to its midpoint with the next point, quads smooth
                // through the interior points via midpoints, and a line enters the next corner.
                // For frac=3 on side 0: line to mid(p0,p1), quads controlled by p1 and p2, then a
                // line to p3.
                path.moveTo(points[0].x,points[0].y);
                for(int i=0;i<4;i++) {
                    int start=i*frac;
                    int end=start+frac;
                    int mid=start+1;
                    float mx2=(points[start].x+points[mid].x)/2f;
                    float my2=(points[start].y+points[mid].y)/2f;
                    path.lineTo(mx2,my2);
                    mid++;
                    while(mid<=end) {
                        // The modulo wraps only on the last side, where end equals pointCount and
                        // the next corner is point 0.
                        float mx3=(points[mid-1].x+points[mid%pointCount].x)/2f;
                        float my3=(points[mid-1].y+points[mid%pointCount].y)/2f;
                        path.quadTo(points[mid-1].x,points[mid-1].y, mx3,my3);
                        mid++;
                    }
                    path.lineTo(points[end%pointCount].x,points[end%pointCount].y);
                }
                path.close();
            }
        }
        else if(curveType==4) {
            // Sides are straight through their interior points, and each corner is cut by a quad
            // using the corner as control, running from the midpoint before it to the midpoint
            // after it.
            int frac=pointCount/4;
            float mx4=(points[0].x+points[1].x)/2f;
            float my4=(points[0].y+points[1].y)/2f;
            // Start at mid(p0,p1), where the rounding of corner 0 ends once the last side wraps
            // round.
            path.moveTo(mx4,my4);
            for(int i=0;i<4;i++) {
                int start=i*frac;
                for(int ix=start+1;ix<start+frac;ix++) path.lineTo(points[ix].x,points[ix].y);
                int end=(start+frac)%pointCount;
                float mx2=(points[start+frac-1].x+points[end].x)/2f;
                float my2=(points[start+frac-1].y+points[end].y)/2f;
                path.lineTo(mx2,my2);
                mx2=(points[end].x+points[(end+1)%pointCount].x)/2f;
                my2=(points[end].y+points[(end+1)%pointCount].y)/2f;
                path.quadTo(points[end].x,points[end].y, mx2,my2);
            }
            path.close();
        }
        else {
            // Type 0 and any unrecognised value: straight edges through every point.
            path.moveTo(points[0].x,points[0].y);
            for(int i=1;i<pointCount;i++) {
                path.lineTo(points[i].x,points[i].y);
            }
            path.lineTo(points[0].x, points[0].y);
            path.close();
        }
    }

    public void onBoundsChanged(int left, int top, int right, int bottom) {
        super.onBoundsChanged(left, top, right, bottom);
        // Any bounds change spreads the points evenly along the new rectangle again, replacing
        // their current positions.
        updatePoints();
    }

    /**
     * The canvas is rotated about the density-scaled centre and mirrored by a -1 scale, so points
     * are drawn as stored. The outline drawn is the straight control polygon, not the curve from
     * buildPath.
     */
    protected boolean drawSpecial(Canvas canvas, float densityFactor, boolean preview) {
        getSortedBounds(tempRect3);
        float cx=tempRect3.centerX()*densityFactor;
        float cy=tempRect3.centerY()*densityFactor;
        canvas.rotate(getRotation(), cx,cy);
        int scaleFactorX=(isFlippedX()? -1 : 1);
        int scaleFactorY=(isFlippedY()? -1 : 1);
        if(scaleFactorX!=1 || scaleFactorY!=1) canvas.scale(scaleFactorX,scaleFactorY, cx,cy);
        tempPath.reset();
        tempPath.moveTo(points[0].x*densityFactor, points[0].y*densityFactor);
        for(int i=1;i<pointCount;i++) tempPath.lineTo(points[i].x*densityFactor, points[i].y*densityFactor);
        tempPath.lineTo(points[0].x*densityFactor, points[0].y*densityFactor);
        drawOutlinePath(canvas, tempPath);
        // A preview stops after the outline, without any handles.
        if(preview) return true;
        if(canResize()) {
            for(int i=0;i<pointCount;i++) {
                drawResizeHandle(canvas, points[i].x*densityFactor, points[i].y*densityFactor);
            }
        }
        // A diagonal distance of two radii plus the handle gap, split over both axes by dividing
        // by about √2. It is negated per flip because the canvas is mirrored, so on screen it
        // still lands up and left of the anchor.
        float gap=(getScaledRadius(1)*2+getScaledHandleGap(1))/1.414f;
        float gapY=gap;
        if(isFlippedX()) gap=-gap;
        if(isFlippedY()) gapY=-gapY;
        drawSecondaryHandle(canvas, points[anchorIndex].x*densityFactor-gap, points[anchorIndex].y*densityFactor-gapY);
        return true;
    }

    protected void readState(ParamStore params) {
        super.readState(params);
        curveType=params.getInt("curveType", curveType);
        if(curveType==1) curveType=3;
        // Stored type 1 is read as 3; any other value outside 0, 2, 3 and 4 becomes 2.
        if(curveType!=0) if(curveType!=3) if(curveType!=4) if(curveType!=2) curveType=2;
        // The count is rounded before the arrays are sized, so the points string needs at least
        // twice the rounded count of entries, otherwise every point stays at (0,0).
        pointCount=roundPointCount(params.getInt("numberOfPoints", pointCount));
        points=new PointF[pointCount];
        startPoints=new PointF[pointCount];
        for(int i=0;i<pointCount;i++) {
            points[i]=new PointF();
            startPoints[i]=new PointF();
        }
        String[] tokens=params.getString("points", "").split(",");
        if(tokens.length>=pointCount*2) {
            for(int i=0;i<pointCount;i++) {
                // set is reached only if both numbers parse; a bad pair leaves that point at
                // (0,0).
                try { points[i].set(Float.parseFloat(tokens[i*2]), Float.parseFloat(tokens[i*2+1])); } catch(Throwable t) {}
            }
        }
        updateAnchorIndex();
    }

    @Override
    public float getContentHeight() {
        return 1;
    }

    /**
     * Points go into one comma list x0,y0,x1,y1,…, which readState and isStateChanged read back by
     * indices 2i and 2i+1.
     */
    protected void writeState(ParamStore params) {
        super.writeState(params);
        params.putInt("curveType", curveType);
        params.putInt("numberOfPoints", pointCount);
        StringBuilder sb=new StringBuilder();
        for(int i=0;i<pointCount;i++) {
            if(i>0) sb.append(",");
            sb.append(points[i].x);
            sb.append(",");
            sb.append(points[i].y);
        }
        params.putString("points", sb.toString());
    }

    public int getCurveType() {
        return curveType;
    }

    public void setFlipX(boolean flipX) {
        super.setFlipX(flipX);
        // The anchor follows the flip so that the menu handle stays by the corner point at the
        // screen's top-left.
        updateAnchorIndex();
    }

    public void setFlipY(boolean flipY) {
        super.setFlipY(flipY);
        updateAnchorIndex();
    }

    /**
     * Drops any point or body selection without reporting it, unlike handleUp.
     */
    public void finishInteraction() {
        if(selectedIndex!=-1) selectedIndex=-1;
    }

    public int getPointCount() {
        return pointCount;
    }

    public void setCurveType(int curveType) {
        this.curveType=curveType;
    }

    private static final int NONE_SELECTED=-1;
    // Marks a drag of the whole shape rather than of a single point
    private static final int ANY_POINT=10000;
    /**
     * NONE_SELECTED, ANY_POINT for a body drag, or the index of the dragged point.
     */
    private int selectedIndex=-1;
    private final Path tempPath=new Path();
    private final PointF dragStart=new PointF();
    /**
     * Bounds as they were at handleDown; body drags and the centre correction work from these.
     */
    private final RectF tempRect2=new RectF();
    /**
     * Scratch rectangle shared by most methods; its contents hold only within one call.
     */
    private final RectF tempRect3=new RectF();

    /**
     * The touch is mapped into shape space by undoing the rotation about the centre, then the
     * flips. The menu handle, the point handles and the body are then tested in that order. Bit 1
     * of typeMask enables the handle tests and bit 2 the body test.
     */
    public boolean handleDown(float densityFactor, float xDp, float yDp, float xPx, float yPx, int typeMask) {
        getSortedBounds(tempRect3);
        float cx=tempRect3.centerX();
        float cy=tempRect3.centerY();
        float rotation=getRotation();
        dragStart.set(xDp,yDp);
        tempRect2.set(tempRect3);
        rotatePoint(xDp,yDp, cx,cy, -rotation, tempPoint);
        mirrorPoint(cx,cy, tempPoint);
        float x=tempPoint.x;
        float y=tempPoint.y;
        selectedIndex=NONE_SELECTED;
        boolean exists;
        float radius=getScaledRadius(densityFactor);
        float gap=getScaledHandleGap(densityFactor);
        if((typeMask&1)!=0) {
            // Same diagonal offset as drawSpecial, in shape space, where the flip signs place it
            // beside the anchor.
            float gapX=(2*radius+gap)/1.414f;
            float gapY=gapX;
            if(isFlippedX()) gapX=-gapX;
            if(isFlippedY()) gapY=-gapY;
            if(Math.abs(points[anchorIndex].x-gapX-x)<radius && Math.abs(points[anchorIndex].y-gapY-y)<radius) {
                showLabel(densityFactor, xDp,yDp, xPx,yPx, "ObjectMenu");
                // The menu returns without selecting, so a following drag does nothing.
                return true;
            }
            for(int i=0;i<pointCount;i++) {
                // Square hit box of half-width radius; the lowest index wins where handles
                // overlap.
                if(Math.abs(points[i].x-x)<radius && Math.abs(points[i].y-y)<radius) {
                    selectedIndex=i;
                    break;
                }
            }
            // A point hit is discarded when resizing is disallowed, but the body test below can
            // still select the whole shape.
            if(!canResize()) selectedIndex=NONE_SELECTED;
        }
        if((typeMask&2)!=0) {
            if(selectedIndex==NONE_SELECTED) {
                // The body test uses the polygon through the points, not the curved outline.
                exists=PolygonHitTest.isInside(x,y, points);
                if(exists) selectedIndex=ANY_POINT;
            }
        }
        if(selectedIndex!=NONE_SELECTED) {
            // Snapshot of all points that later drag events start from.
            for(int i=0;i<pointCount;i++) startPoints[i].set(points[i]);
            return true;
        }
        return false;
    }

    /**
     * Only a change in the rounded count rebuilds: asking for 9 while 8 is set does nothing. New
     * points are spread along the current bounds, discarding edited positions.
     */
    public void setPointCount(int pointCount) {
        int newPointCount=roundPointCount(pointCount);
        if(newPointCount!=this.pointCount) {
            this.pointCount=newPointCount;
            points=new PointF[this.pointCount];
            startPoints=new PointF[this.pointCount];
            for(int i=0;i<newPointCount;i++) {
                points[i]=new PointF();
                startPoints[i]=new PointF();
            }
            updatePoints();
            updateAnchorIndex();
        }
    }

    public BaseShape createInstance(Context context) {
        GraphicShape shape=new PolygonCurve(context);
        shape.copyFrom(this);
        return shape;
    }

    /**
     * Same screen-to-shape mapping as handleDown, but about the centre of getBoundsCopy, followed
     * by a polygon test on the points.
     */
    public boolean contains(float tolerance, float xDp, float yDp) {
        getBoundsCopy(tempRect3);
        float cx=tempRect3.centerX();
        float cy=tempRect3.centerY();
        rotatePoint(xDp,yDp, cx,cy, -getRotation(), tempPoint);
        mirrorPoint(cx,cy, tempPoint);
        return PolygonHitTest.isInside(tempPoint.x,tempPoint.y, points);
    }

    public void translate(float dx, float dy) {
        super.translate(dx, dy);
        // Points move with the bounds so they keep their place relative to them.
        for(int i=0;i<pointCount;i++) {
            PointF v=points[i];
            v.set(v.x+dx,v.y+dy);
        }
    }

    public boolean handleDrag(float densityFactor, float xDp, float yDp) {
        // Every point and the start bounds move by the total offset from dragStart. Then the snap
        // guide, when present and enabled, may adjust the position.
        if(selectedIndex==ANY_POINT) {
            float dx=xDp-dragStart.x;
            float dy=yDp-dragStart.y;
            for(int i=0;i<pointCount;i++) points[i].set(startPoints[i].x+dx,startPoints[i].y+dy);
            tempRect3.set(tempRect2);
            tempRect3.offset(dx,dy);
            setBounds(tempRect3.left,tempRect3.top, tempRect3.right,tempRect3.bottom);
            SnapGuide handler=getHandler();
            if(handler!=null && handler.isEnabled()) handler.snapPoint(this, densityFactor, null);
            return true;
        }
        else if(selectedIndex!=NONE_SELECTED) {
            float cx=tempRect2.centerX();
            float cy=tempRect2.centerY();
            float rotation=getRotation();
            // Only the drag offset is converted, so it turns about the origin and mirroring about
            // 0 just negates the flipped axes.
            rotatePoint(xDp-dragStart.x,yDp-dragStart.y, 0f,0f, -rotation, tempPoint);
            mirrorPoint(0f,0f, tempPoint);
            xDp=tempPoint.x;
            yDp=tempPoint.y;
            // The other points return to their snapshot because the previous event's centre
            // correction shifted them.
            for(int i=0;i<pointCount;i++) {
                if(i==selectedIndex) {
                    points[i].set(startPoints[i].x+xDp,startPoints[i].y+yDp);
                }
                else {
                    points[i].set(startPoints[i].x,startPoints[i].y);
                }
            }
            float l,t,r,b;
            PointF v=points[0];
            l=r=v.x;
            t=b=v.y;
            // The new bounds are the box around the points in shape space.
            for(int i=1;i<pointCount;i++) {
                v=points[i];
                if(v.x<l) l=v.x;
                else if(v.x>r) r=v.x;
                if(v.y<t) t=v.y;
                else if(v.y>b) b=v.y;
            }
            tempRect3.set(l,t,r,b);
            // Keep the rotation centre stable: move the new bounds so their centre lands where it appears on screen
            tempPoint.set(tempRect3.centerX(),tempRect3.centerY());
            mirrorPoint(cx,cy, tempPoint);
            rotatePoint(tempPoint.x,tempPoint.y, cx,cy, rotation, tempPoint);
            // With no rotation and no flip the centre maps to itself, so this offset is zero and
            // the points stay where they are.
            xDp=tempPoint.x-tempRect3.centerX();
            yDp=tempPoint.y-tempRect3.centerY();
            tempRect3.offset(xDp,yDp);
            setBounds(tempRect3.left,tempRect3.top, tempRect3.right,tempRect3.bottom);
            for(int i=0;i<pointCount;i++) {
                v=points[i];
                // Points take the same shift as the bounds so they stay inside them.
                v.x+=xDp;
                v.y+=yDp;
            }
            return true;
        }
        return false;
    }

    public void onReset() {
        super.onReset();
        // After the base reset the points are spread along the bounds again.
        updatePoints();
    }

    /**
     * Type, count, positions and anchor are copied into newly allocated points, so the two shapes
     * share no PointF. Selection and drag snapshots are not copied.
     */
    public void onCopied(GraphicShape shape) {
        super.onCopied(shape);
        if(shape instanceof PolygonCurve) {
            PolygonCurve rc=(PolygonCurve)shape;
            this.curveType=rc.curveType;
            this.pointCount=rc.pointCount;
            points=new PointF[pointCount];
            startPoints=new PointF[pointCount];
            for(int i=0;i<pointCount;i++) {
                points[i]=new PointF();
                startPoints[i]=new PointF();
            }
            for(int i=0;i<pointCount;i++) points[i].set(rc.points[i]);
            this.anchorIndex=rc.anchorIndex;
        }
    }

    public boolean handleUp(float densityFactor, float xDp, float yDp) {
        // Reports true for any active selection, point or body, and clears it.
        if(selectedIndex!=-1) {
            selectedIndex=-1;
            return true;
        }
        return false;
    }

    public void onDeselect() {
        super.onDeselect();
        String shapeType=getShapeType();
        // Saved defaults for this shape type: "none" gives 0, "in" or "semi" give 3, "out" gives
        // 4, anything else including the default "all" gives 2. The count defaults to 8, and the
        // new arrays are left at (0,0) with the anchor on the first point.
        String sCurveType=ShapeSettings.getString(shapeType+".CurveType", "all");
        if("none".equals(sCurveType)) this.curveType =0;
        else if("in".equals(sCurveType) || "semi".equals(sCurveType)) this.curveType =3;
        else if("out".equals(sCurveType)) this.curveType =4;
        else this.curveType =2;
        pointCount=roundPointCount(ShapeSettings.getInt(shapeType+".NumberOfPoints", 8));
        points=new PointF[pointCount];
        startPoints=new PointF[pointCount];
        for(int i=0;i<pointCount;i++) {
            points[i]=new PointF();
            startPoints[i]=new PointF();
        }
        anchorIndex=0;
    }

    public void onUpdate() {
        super.onUpdate();
        String shapeType=getShapeType();
        String sCurveType;
        // Type 2 and any unlisted value are saved as "all", and type 3 as "in", so a saved "semi"
        // comes back as "in" after a round trip.
        if(this.curveType ==0) sCurveType="none";
        else if(this.curveType ==3) sCurveType="in";
        else if(this.curveType ==4) sCurveType="out";
        else sCurveType="all";
        ShapeSettings.putString(shapeType+".CurveType", sCurveType);
        ShapeSettings.putInt(shapeType+".NumberOfPoints", pointCount);
    }

}
