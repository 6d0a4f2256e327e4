/*
 * Builds a six-sided outline whose left and right edges each either dent inward to a notch or push
 * outward to a point, with optional rounded corners. buildPath passes the stored leftAmount and
 * rightAmount to buildConcavePath, and buildIconPath passes 100 for both. readState, writeState,
 * isStateChanged and onCopied carry the three settings through a ParamStore or from another
 * instance. Values read from a ParamStore pass through the setters, which clamp them.
 */
package app.shape;

import android.content.Context;
import android.graphics.Path;
import android.graphics.RectF;

public class ConcaveHexagonShape extends LabeledShape {

    /**
     * Signed depth of the left edge, kept in -100..100. Positive cuts a notch into the left side,
     * negative draws an outward point, and zero keeps the edge straight. A magnitude of 100 is a
     * quarter of the width.
     */
    private int leftAmount = 50;
    /**
     * Signed depth of the right edge, kept in -100..100, with the sign working the other way
     * round. Positive draws an outward point and negative cuts a notch.
     */
    private int rightAmount = 50;
    /**
     * Corner rounding, kept in 0..100; zero takes the sharp-corner branch of buildConcavePath.
     */
    private int round = 0;

    public ConcaveHexagonShape(Context context) {
        super(context);
    }

    /**
     * Traces the top edge left to right, then the right side downward, the bottom edge right to
     * left and the left side upward. The signs of shapeA and shapeB pick the shape of each side,
     * and their magnitudes set its depth.
     */
    private void buildConcavePath(Path path, RectF region, int shapeA, int shapeB) {
        final float width = region.width();
        final float left = region.left;
        final float top = region.top;
        final float right = region.right;
        final float bottom = region.bottom;
        final float yMid = region.centerY();
        final boolean leftIn = shapeA > 0;
        final boolean rightIn = shapeB > 0;

        // Magnitude 100 maps to a quarter of the width. For example, width 400 and shapeA -50 give
        // -50, which the sign flip turns into 50. From here on the sign lives only in leftIn.
        float leftWidth = shapeA * width / 400F;
        if (leftWidth < 0) {
            leftWidth = -leftWidth;
        }

        float rightWidth = shapeB * width / 400F;
        if (rightWidth < 0) {
            rightWidth = -rightWidth;
        }

        final float leftX = left + leftWidth;
        final float rightX = right - rightWidth;

        if (round <= 0) {
            // With a notch, the top edge starts at the outer corner. With a point, it starts inset
            // at leftX, so the tip lands at (left, yMid).
            if (leftIn) {
                path.moveTo(left, top);
            } else {
                path.moveTo(leftX, top);
            }

            // rightIn puts the tip at (right, yMid) with the corners inset to rightX. Otherwise
            // the corners stay at right and the middle vertex dents in to rightX. With an amount
            // of 0, rightX equals right, so all three points line up into a straight edge.
            if (rightIn) {
                path.lineTo(rightX, top);
                path.lineTo(right, yMid);
                path.lineTo(rightX, bottom);
            } else {
                path.lineTo(right, top);
                path.lineTo(rightX, yMid);
                path.lineTo(right, bottom);
            }

            // Here leftIn dents the middle vertex to leftX, while the other case puts the tip at
            // left. This is the reverse of how rightIn reads for the right side.
            if (leftIn) {
                path.lineTo(left, bottom);
                path.lineTo(leftX, yMid);
            } else {
                path.lineTo(leftX, bottom);
                path.lineTo(left, yMid);
            }
        } else {
            // tmp0 is the squared half height, shared by the left and right slanted-edge lengths.
            final float halfHeight = region.height() * 0.5F;
            final float tmp0 = halfHeight * halfHeight;

            // corner rounding radius, limited to a quarter of the width
            float leftRadius = (float) Math.min(Math.sqrt(tmp0 + leftWidth * leftWidth) * round / 200, width * 0.25);
            // angle is the slope of the slanted edge from a corner to the middle vertex, and
            // xArc1/yArc1 step leftRadius along it, so each curve ends on that edge. At round 100
            // the radius is half the edge length, so curves from both ends meet in its middle.
            // Example: height 200, leftWidth 0 and round 100 give min(100*100/200, 400/4) = 50 for
            // width 400. The angle is then 90 degrees, with xArc1 0 and yArc1 50.
            float angle = (float) Math.atan2(halfHeight, leftWidth);
            float xArc1 = (float) (leftRadius * Math.cos(angle));
            float yArc1 = (float) (leftRadius * Math.sin(angle));

            float rightRadius = (float) Math.min(Math.sqrt(tmp0 + rightWidth * rightWidth) * round / 200, width * 0.25);
            angle = (float) Math.atan2(halfHeight, rightWidth);
            float xArc2 = (float) (Math.cos(angle) * rightRadius);
            float yArc2 = (float) (rightRadius * Math.sin(angle));

            // Each quadTo uses a sharp vertex as its control point and ends one radius along the
            // next edge. Starting one radius right of the top-left vertex lets the last quadTo
            // land exactly back on the start.
            if (leftIn) {
                path.moveTo(left + leftRadius, top);
            } else {
                path.moveTo(leftX + leftRadius, top);
            }

            if (rightIn) {
                path.lineTo(rightX - rightRadius, top);
                path.quadTo(rightX, top, rightX + xArc2, top + yArc2);
                path.lineTo(right - xArc2, yMid - yArc2);
                path.quadTo(right, yMid, right - xArc2, yMid + yArc2);
                path.lineTo(rightX + xArc2, bottom - yArc2);
                path.quadTo(rightX, bottom, rightX - rightRadius, bottom);
            } else {
                path.lineTo(right - rightRadius, top);
                path.quadTo(right, top, right - xArc2, top + yArc2);
                path.lineTo(rightX + xArc2, yMid - yArc2);
                path.quadTo(rightX, yMid, rightX + xArc2, yMid + yArc2);
                path.lineTo(right - xArc2, bottom - yArc2);
                path.quadTo(right, bottom, right - rightRadius, bottom);
            }

            if (leftIn) {
                path.lineTo(leftRadius + left, bottom);
                path.quadTo(left, bottom, left + xArc1, bottom - yArc1);
                path.lineTo(leftX - xArc1, yMid + yArc1);
                path.quadTo(leftX, yMid, leftX - xArc1, yMid - yArc1);
                path.lineTo(left + xArc1, top + yArc1);
                path.quadTo(left, top, leftRadius + left, top);
            } else {
                path.lineTo(leftX + leftRadius, bottom);
                path.quadTo(leftX, bottom, leftX - xArc1, bottom - yArc1);
                path.lineTo(xArc1 + left, yMid + yArc1);
                path.quadTo(left, yMid, xArc1 + left, yMid - yArc1);
                path.lineTo(leftX - xArc1, top + yArc1);
                path.quadTo(leftX, top, leftX + leftRadius, top);
            }
        }

        // In the rounded branch the last point already equals the start; close only marks the
        // contour as closed.
        path.close();
    }

    @Override
    public String getShapeType() {
        return "HexagonConcave";
    }

    @Override
    protected void buildIconPath(Path path, RectF region) {
        // The icon always shows the full setting: a notch on the left and a point on the right,
        // each a quarter of the width deep.
        buildConcavePath(path, region, 100, 100);
    }

    @Override
    protected void buildPath(Path path, RectF region) {
        buildConcavePath(path, region, leftAmount, rightAmount);
    }

    @Override
    public float getContentWidth() {
        return 0;
    }

    @Override
    public float getContentHeight() {
        return 4;
    }

    @Override
    protected boolean isStateChanged(ParamStore pm) {
        // This returns true when any stored value differs from the current one.
        return super.isStateChanged(pm) || leftAmount != pm.getInt("leftAmount", leftAmount)
                || rightAmount != pm.getInt("rightAmount", rightAmount)
                || round != pm.getInt("round", round);
    }

    @Override
    protected void readState(ParamStore pm) {
        super.readState(pm);
        // A missing key yields the current value, because that value is passed as the default, and
        // the setters clamp whatever is stored.
        setLeftAmount(pm.getInt("leftAmount", leftAmount));
        setRightAmount(pm.getInt("rightAmount", rightAmount));
        setRound(pm.getInt("round", round));
    }

    @Override
    protected void writeState(ParamStore pm) {
        super.writeState(pm);
        pm.putInt("leftAmount", leftAmount);
        pm.putInt("rightAmount", rightAmount);
        pm.putInt("round", round);
    }

    public int getLeftAmount() {
        return leftAmount;
    }

    public int getRightAmount() {
        return rightAmount;
    }

    public int getRound() {
        return round;
    }

    public void setLeftAmount(int leftAmount) {
        this.leftAmount = Math.min(Math.max(leftAmount, -100), 100);
    }

    @Override
    public BaseShape createInstance(Context context) {
        ConcaveHexagonShape shape = new ConcaveHexagonShape(context);
        shape.copyFrom(this);
        return shape;
    }

    public void setRightAmount(int rightAmount) {
        this.rightAmount = Math.min(Math.max(rightAmount, -100), 100);
    }

    public void setRound(int pm) {
        round = Math.min(Math.max(pm, 0), 100);
    }

    @Override
    public void onCopied(GraphicShape src) {
        super.onCopied(src);

        if (src instanceof ConcaveHexagonShape) {
            ConcaveHexagonShape source = (ConcaveHexagonShape) src;
            // Fields are copied directly; they are only ever assigned through the clamping setters
            // or here, so the source already holds values in range.
            leftAmount = source.leftAmount;
            rightAmount = source.rightAmount;
            round = source.round;
        }
    }
}
