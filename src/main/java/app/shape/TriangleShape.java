/*
 * Draws a triangle with its apex at the top center of the bounds and, when roundness is above 0,
 * rounded corners whose circles are scaled copies of the incircle. Roundness (0..100) passes
 * through readState, writeState, isStateChanged and onCopied under "round". onUpdate also saves it
 * to ExtraStore under the shape type plus ".Round", and onDeselect reads it back, defaulting to 0,
 * and clamps it.
 */
package app.shape;

import android.content.Context;
import android.graphics.Path;
import android.graphics.RectF;

public class TriangleShape extends LabeledShape {
  private int roundness = 0;
  private final RectF arcBounds = new RectF();

  public TriangleShape(Context context) {
    super(context);
  }

  // True when the stored values differ from the current ones.
  @Override
  protected boolean isStateChanged(ParamStore params) {
    return super.isStateChanged(params) || roundness != params.getInt("round", roundness);
  }

  @Override
  public float getContentHeight() {
    return getHeightRatio();
  }

  @Override
  protected boolean isTopAligned() {
    boolean b = isMirroredY();
    // True when exactly one of mirroredY and flippedY is set.
    return isFlippedY() ? !b : b;
  }

  @Override
  public BaseShape createInstance(Context context) {
    GraphicShape g = new TriangleShape(context);
    g.copyFrom(this);
    return g;
  }

  @Override
  public String getShapeType() {
    return "Triangle";
  }

  @Override
  protected void readState(ParamStore params) {
    super.readState(params);
    setRoundness(params.getInt("round", roundness));
  }

  public int getRoundness() {
    return roundness;
  }

  public static float getHeightRatio() {
    return 1.1547f;
  }

  public void setRoundness(int r) {
    this.roundness = Math.min(Math.max(r, 0), 100);
  }

  @Override
  protected void writeState(ParamStore params) {
    super.writeState(params);
    params.putInt("round", roundness);
  }

  @Override
  public void onCopied(GraphicShape other) {
    super.onCopied(other);
    if (other instanceof TriangleShape)
      roundness = ((TriangleShape) other).roundness;
  }

  @Override
  public void onUpdate() {
    super.onUpdate();
    ExtraStore.putInt(this, getShapeType() + ".Round", roundness);
  }

  @Override
  public void onDeselect() {
    super.onDeselect();
    roundness = Math.min(Math.max(ExtraStore.getInt(this, getShapeType() + ".Round", 0), 0), 100);
  }

  @Override
  protected void buildIconPath(Path path, RectF rectF) {
    float cx = rectF.centerX();
    path.moveTo(cx, rectF.top);
    path.lineTo(rectF.right, rectF.bottom);
    path.lineTo(rectF.left, rectF.bottom);
    path.lineTo(cx, rectF.top);
    path.close();
  }

  @Override
  protected void buildPath(Path path, RectF rectF) {
    float cx = rectF.centerX();
    if (roundness <= 0) {
      path.moveTo(cx, rectF.top);
      path.lineTo(rectF.right, rectF.bottom);
      path.lineTo(rectF.left, rectF.bottom);
      path.lineTo(cx, rectF.top);
      path.close();
    } else {
      float topY = rectF.top;
      float rightX = rectF.right;
      float bottomY = rectF.bottom;
      float leftX = rectF.left;

      // Side lengths, then tangent lengths from each vertex to the incircle's touch points
      // (semiperimeter minus the opposite side): sTopLeft belongs to the apex, sLeftRight to the
      // left vertex and sRightTop to the right vertex.
      float distRightTop = (float) Math.sqrt((cx - rightX) * (cx - rightX) + (topY - bottomY) * (topY - bottomY));
      float distLeftRight = (float) Math.sqrt((rightX - leftX) * (rightX - leftX) + (bottomY - bottomY) * (bottomY - bottomY));
      float distTopLeft = (float) Math.sqrt((leftX - cx) * (leftX - cx) + (bottomY - topY) * (bottomY - topY));

      float semiPerim = (distLeftRight + distRightTop + distTopLeft) / 2f;
      float sTopLeft = semiPerim - distLeftRight;
      float sLeftRight = semiPerim - distRightTop;
      float sRightTop = semiPerim - distTopLeft;

      // Incircle radius from Heron's terms. Example: bounds 100 by 100 give a base of 100, sides
      // of about 111.8, a semiperimeter of 161.8 and a radius of about 30.9, which equals area
      // 5000 / 161.8.
      float inRadius = (float) Math.sqrt(sTopLeft * sLeftRight * sRightTop / semiPerim);

      // Touch points of the incircle on the right side, the base and the left side; topTangentY is
      // the incircle center's y, because the center sits one radius above the base.
      float rightTangentX = rightX - (rightX - cx) * sRightTop / distRightTop;
      float rightTangentY = bottomY - (bottomY - topY) * sRightTop / distRightTop;
      float leftTangentX = leftX - (sLeftRight * (leftX - rightX)) / distLeftRight;
      float topTangentX = cx - (sTopLeft * (cx - leftX)) / distTopLeft;
      float topTangentY = rectF.bottom - inRadius;
      float topTangentYAlt = topY - (sTopLeft * (topY - bottomY)) / distTopLeft;

      // Half the turn of each corner's arc in degrees (atan2 of tangent length over radius, times
      // 180/π); the full arc spans twice that.
      float angleHalf1 = (float) Math.atan2(sTopLeft, inRadius) * 57.29578f;
      float arcAngle1 = 2f * angleHalf1;
      float startAngle1 = 270f - angleHalf1;

      float angleHalf2 = (float) Math.atan2(sRightTop, inRadius) * 57.29578f;
      float arcAngle2 = 2f * angleHalf2;

      float angleHalf3 = (float) Math.atan2(sLeftRight, inRadius) * 57.29578f;
      float arcAngle3 = 2f * angleHalf3;

      // At ratio 1 each corner circle is the incircle itself, so all three centers meet at (cx,
      // topTangentY) and the path becomes a circle.
      float roundnessRatio = (float) roundness / 100f;
      float radius = roundnessRatio * inRadius;

      // Starts at the incircle touch point on the right side, then runs to the scaled touch point
      // nearer the right corner, arcs around it, goes along the base, arcs the left corner, climbs
      // the left side and arcs the apex before closing.
      path.moveTo(rightTangentX, rightTangentY);

      path.lineTo((rightTangentX - rightX) * roundnessRatio + rightX,
          (rightTangentY - bottomY) * roundnessRatio + bottomY);

      // Each arc center lies on the line from its vertex to the incenter at the roundness
      // fraction, so the scaled circle stays tangent to both adjacent sides.
      float arc1CenterX = rightX + (cx - rightX) * roundnessRatio;
      float arc1CenterY = bottomY + (topTangentY - bottomY) * roundnessRatio;
      arcBounds.set(arc1CenterX - radius, arc1CenterY - radius, arc1CenterX + radius, arc1CenterY + radius);
      path.arcTo(arcBounds, 90f - arcAngle2, arcAngle2);

      // The y term reduces to bottomY, keeping this point on the base.
      path.lineTo((leftTangentX - leftX) * roundnessRatio + leftX,
          (bottomY - (bottomY - bottomY) * sLeftRight / distLeftRight - bottomY) * roundnessRatio + bottomY);

      float arc2CenterX = leftX + (cx - leftX) * roundnessRatio;
      float arc2CenterY = bottomY + (topTangentY - bottomY) * roundnessRatio;
      arcBounds.set(arc2CenterX - radius, arc2CenterY - radius, arc2CenterX + radius, arc2CenterY + radius);
      // Android arc angles run clockwise from the positive x axis with y pointing down, so 90° is
      // the circle's lowest point, which is tangent to the base.
      path.arcTo(arcBounds, 90f, arcAngle3);

      path.lineTo(cx + (topTangentX - cx) * roundnessRatio,
          topY + (topTangentYAlt - topY) * roundnessRatio);

      float arc3CenterX = cx;
      float arc3CenterY = topY + (topTangentY - topY) * roundnessRatio;
      arcBounds.set(arc3CenterX - radius, arc3CenterY - radius, arc3CenterX + radius, arc3CenterY + radius);
      path.arcTo(arcBounds, startAngle1, arcAngle1);

      path.close();
    }
  }
}
