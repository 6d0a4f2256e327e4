/*
 * Draws a half ellipse whose flat side lies on the left edge of the region and whose curve reaches
 * the right edge. It can also cut a concave bite back into the flat side. concaveLength is kept in
 * 0..95 and carried through ParamStore and onCopied.
 */
package app.shape;

import android.content.Context;
import android.graphics.Path;
import android.graphics.RectF;

public class SemiCircleShape extends LabeledShape {

    private final RectF arcRect = new RectF();
    private int concaveLength = 0;

    public SemiCircleShape(Context context) {
        super(context);
    }

    @Override
    public String getShapeType() {
        return "SemiCircle";
    }

    @Override
    protected void buildPath(Path path, RectF region) {
        final float left = region.left;
        final float top = region.top;
        final float width = region.width();

        path.moveTo(left, top);

        // The ellipse is centred on the left edge and twice the region width. Its right half, from
        // -90 (top) sweeping 180 degrees clockwise, therefore spans exactly the region.
        arcRect.set(left - width, top, left + width, region.bottom);
        path.arcTo(arcRect, -90, 180);

        // The inner arc runs from bottom to top the opposite way, replacing the straight left edge
        // with a dent d deep. For example, width 200 and concaveLength 50 give d = 100, half the
        // depth of the dome.
        if (concaveLength > 0) {
            float d = concaveLength * width / 100;
            arcRect.set(left - d, top, left + d, region.bottom);
            path.arcTo(arcRect, 90, -180);
        }
        path.close();
    }

    @Override
    public float getContentHeight() {
        return 0.5F;
    }

    @Override
    protected boolean isStateChanged(ParamStore pm) {
        return super.isStateChanged(pm) || concaveLength != pm.getInt("concaveLength", concaveLength);
    }

    @Override
    protected void readState(ParamStore pm) {
        super.readState(pm);
        setConcaveLength(pm.getInt("concaveLength", concaveLength));
    }

    @Override
    protected void writeState(ParamStore pm) {
        super.writeState(pm);
        pm.putInt("concaveLength", concaveLength);
    }

    public int getConcaveLength() {
        return concaveLength;
    }

    public void setConcaveLength(int concaveLength) {
        // The cap of 95 keeps d below the width, so the dent never reaches the outer curve.
        this.concaveLength = Math.min(Math.max(concaveLength, 0), 95);
    }

    @Override
    public BaseShape createInstance(Context context) {
        SemiCircleShape shape = new SemiCircleShape(context);
        shape.copyFrom(this);
        return shape;
    }

    @Override
    public void onCopied(GraphicShape src) {
        super.onCopied(src);

        if (src instanceof SemiCircleShape) {
            SemiCircleShape source = (SemiCircleShape) src;
            concaveLength = source.concaveLength;
        }
    }
}
