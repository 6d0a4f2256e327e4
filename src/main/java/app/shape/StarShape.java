/*
 * Builds a star path from ten vertices on a unit square, alternating an outer radius of 0.5 and an
 * inner radius of 0.25, starting at the top. A roundness from 0 to 100 replaces each vertex with a
 * quadratic curve that reaches part of the way toward the neighboring edge midpoints. The path is
 * then stretched so that the bounding box of the outer points fills the target rectangle exactly.
 * The roundness is saved under "round" in the shape state, and it is also written to ExtraStore on
 * update and read back from it on deselect.
 */
package app.shape;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;

public class StarShape extends LabeledShape {
    /**
     * Scratch vertex arrays refilled on every build; even indices hold the outer points.
     */
    private final float[] xPoints = new float[10];
    private final float[] yPoints = new float[10];
    private final Matrix transform = new Matrix();
    /**
     * Kept in 0..100 by setRoundness; it is the percentage of the way from a vertex toward each
     * adjacent edge midpoint.
     */
    private int roundness = 0;

    public StarShape(Context context) {
        super(context);
    }

    private void buildStar(Path path, RectF rect, int curve) {
        float centerX = 0.5f;
        float centerY = 0.5f;
        float outer = 0.5f;
        float inner = 0.25f;
        // Starting at -π/2 puts the first outer point at the top; ten steps of π/5 (36°) go once
        // around the circle.
        double startAngle = -Math.PI / 2;
        float angleStep = (float) (Math.PI / 5);
        float minX = 0.0f;
        float minY = 0.0f;
        float maxX = 0.0f;
        float maxY = 0.0f;
        int count = 0;
        for (int i = 0; i < 10; i++) {
            float distance = (i & 1) == 0 ? outer : inner;
            double angle = startAngle + angleStep * i;
            float x = centerX + ((float) Math.cos(angle) * distance);
            float y = centerY + ((float) Math.sin(angle) * distance);
            xPoints[count] = x;
            yPoints[count] = y;
            count++;
            if (i == 0) {
                minX = x;
                minY = y;
                maxX = x;
                maxY = y;
            }
            // Only the outer points define the bounding box
            if (i % 2 == 0) {
                // The else-if is enough here because the first point has already seeded both
                // minimum and maximum.
                if (x < minX) {
                    minX = x;
                } else if (x > maxX) {
                    maxX = x;
                }
                if (y < minY) {
                    minY = y;
                } else if (y > maxY) {
                    maxY = y;
                }
            }
        }
        if (curve == 0) {
            for (int i = 0; i < 10; i++) {
                if (i == 0) {
                    path.moveTo(xPoints[i], yPoints[i]);
                } else {
                    path.lineTo(xPoints[i], yPoints[i]);
                }
            }
        } else {
            // Example: a roundness of 50 puts each control point halfway to the edge midpoint,
            // that is, a quarter of the edge from the vertex. Each vertex becomes a line to the
            // first control point, then a curve through the vertex to the second.
            float curveRatio = curve / 100.0f;
            for (int i = 0; i < 10; i++) {
                int prev = i - 1;
                // Indices wrap, so vertex 0 uses vertex 9 as its previous point and vertex 9 uses
                // vertex 0 as its next.
                prev = prev < 0 ? (i + 10) - 1 : prev;
                int next = i + 1;
                next = next >= 10 ? next - 10 : next;
                float currentX = xPoints[i];
                float currentY = yPoints[i];
                float controlX1 = currentX + (((xPoints[prev] + currentX) / 2.0f) - currentX) * curveRatio;
                float controlY1 = currentY + (((yPoints[prev] + currentY) / 2.0f) - currentY) * curveRatio;
                float controlX2 = currentX + (((xPoints[next] + currentX) / 2.0f) - currentX) * curveRatio;
                float controlY2 = currentY + (((yPoints[next] + currentY) / 2.0f) - currentY) * curveRatio;
                if (i == 0) {
                    path.moveTo(controlX1, controlY1);
                } else {
                    path.lineTo(controlX1, controlY1);
                }
                path.quadTo(currentX, currentY, controlX2, controlY2);
            }
        }
        path.close();
        transform.reset();
        // The outer box measures about 0.951 by 0.905 units, so the star is stretched
        // independently on each axis to fill rect. It is first translated so the box center meets
        // rect's center, then scaled around that center.
        float scaleX = rect.width() / (maxX - minX);
        float scaleY = rect.height() / (maxY - minY);
        float centerXPixels = rect.centerX();
        float centerYPixels = rect.centerY();
        transform.postTranslate(centerXPixels - ((minX + maxX) / 2.0f), centerYPixels - ((minY + maxY) / 2.0f));
        transform.postScale(scaleX, scaleY, centerXPixels, centerYPixels);
        path.transform(transform);
    }

    @Override
    public String getShapeType() {
        return "Star";
    }

    @Override
    protected void buildIconPath(Path path, RectF out) {
        // Icons always use sharp points, whatever the roundness.
        buildStar(path, out, 0);
    }

    @Override
    protected void buildPath(Path path, RectF out) {
        buildStar(path, out, roundness);
    }

    // Returns true when the stored state differs from the current one
    @Override
    protected boolean isStateChanged(ParamStore e) {
        if (super.isStateChanged(e)) {
            return true;
        }
        if (roundness != e.getInt("round", roundness)) {
            return true;
        }
        return false;
    }

    @Override
    protected void readState(ParamStore e) {
        super.readState(e);
        setRoundness(e.getInt("round", roundness));
    }

    @Override
    public float getContentHeight() {
        return 1.0f;
    }

    @Override
    protected void writeState(ParamStore e) {
        super.writeState(e);
        e.putInt("round", roundness);
    }

    public int getRoundness() {
        return roundness;
    }

    public void setRoundness(int roundness) {
        // Example: 150 becomes 100 and -5 becomes 0.
        this.roundness = Math.min(Math.max(roundness, 0), 100);
    }

    @Override
    public BaseShape createInstance(Context context) {
        StarShape shape = new StarShape(context);
        shape.copyFrom(this);
        return shape;
    }

    @Override
    public void onCopied(GraphicShape other) {
        super.onCopied(other);
        // Roundness is copied only from another StarShape.
        if (other instanceof StarShape) {
            roundness = ((StarShape) other).roundness;
        }
    }

    @Override
    public void onDeselect() {
        super.onDeselect();
        // Reads back the value onUpdate stored for this object under "Star.Round", with 0 as the
        // default and the same clamping as setRoundness.
        setRoundness(ExtraStore.getInt(this, getShapeType() + ".Round", 0));
    }

    @Override
    public void onUpdate() {
        super.onUpdate();
        ExtraStore.putInt(this, getShapeType() + ".Round", roundness);
    }
}
