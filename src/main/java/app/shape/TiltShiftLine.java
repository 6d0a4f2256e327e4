/*
 * Describes a rotatable band centred on the shape's centre, with innerLength and outerLength as
 * half-widths of an inner and an outer pair of parallel lines, all turned by the shape's rotation.
 * Hits are tested in the unrotated frame. handleCustomDown picks a handle code and grab offset,
 * handleCustomDrag then rotates the band or changes a length so inner never exceeds outer, and
 * onDragEnd clears the code. createLineShader turns the two lengths into a vertical alpha
 * gradient, cached until alpha, direction or lengths change. The lengths are also saved and
 * restored through ParamStore and carried through copies and scaling.
 */
package app.shape;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;

public class TiltShiftLine extends GraphicShape {
  /**
   * Half-widths measured from the centre line along the band's normal.
   */
  private float innerLength = 0;
  private float outerLength = 0;
  private final Path linePath = new Path();
  private int dragHandle = -1;
  /**
   * Rotation at press time; rotation drags add the pointer's angular change to it.
   */
  private float startAngle = 0;
  private final PointF dragStart = new PointF();
  /**
   * Grab offset between pointer and the grabbed line, so the line does not jump to the pointer.
   */
  private final PointF dragOffset3 = new PointF();
  private final PointF dragPoint = new PointF();
  /**
   * Inputs of the last built gradient; together with cachedAlpha and cachedReverse they decide
   * whether createLineShader rebuilds.
   */
  private final float[] cachedLengths = new float[]{0, 0};
  private final float[] gradientPositions = new float[]{0f, 0.5f, 0.5f, 1.0f};
  private final int[] gradientColors = new int[]{0xFF000000, 0, 0, 0xFF000000};
  private Shader gradient = null;
  private int cachedAlpha = 255;
  private boolean cachedReverse = false;
  private final Matrix gradientMatrix = new Matrix();

  public TiltShiftLine(Context context) {
    super(context);
    setDrawOutline(false);
    setHandleMask(0);
  }

  @Override
  public void scale(float scale) {
    super.scale(scale);
    // Lengths are in shape units, so they scale with the bounds.
    outerLength *= scale;
    innerLength *= scale;
  }

  @Override
  public boolean canEdit() {
    return false;
  }

  @Override
  public boolean canLockRatio() {
    return false;
  }

  @Override
  public String getShapeType() {
    return "TiltShiftLine";
  }

  @Override
  public boolean isSelectable() {
    return false;
  }

  @Override
  public boolean isClickable() {
    return false;
  }

  @Override
  public boolean isSolidOnly() {
    return true;
  }

  @Override
  protected void buildIconPath(Path builder, RectF r) {
    float l = r.left;
    float rr = r.right;
    float t = r.top;
    // Icon: outer lines at the box edges, inner lines a fifth of the height from centre.
    float h1 = r.centerY() - r.height() / 5;
    float h2 = r.centerY() + r.height() / 5;
    float b = r.bottom;
    builder.moveTo(l, t);
    builder.lineTo(rr, t);
    builder.moveTo(l, h1);
    builder.lineTo(rr, h1);
    builder.moveTo(l, h2);
    builder.lineTo(rr, h2);
    builder.moveTo(l, b);
    builder.lineTo(rr, b);
  }

  @Override
  protected void buildPath(Path builder, RectF b) {
    // The path covers only the full band, outer half-width above and below centre.
    builder.addRect(b.left, b.centerY() - outerLength, b.right, b.centerY() + outerLength, Path.Direction.CW);
  }

  @Override
  protected void drawRotation(Canvas canvas) {
    if (dragHandle == 2) {
      drawAngleLabel(canvas, getRotation());
    }
  }

  @Override
  protected boolean isStateChanged(ParamStore store) {
    // Missing keys default to the current value, counting as unchanged.
    return super.isStateChanged(store)
        || innerLength != store.getFloat("innerLength", innerLength)
        || outerLength != store.getFloat("outerLength", outerLength);
  }

  @Override
  public void onBoundsChanged(int left, int top, int right, int bottom) {
    super.onBoundsChanged(left, top, right, bottom);
    // Lengths are reset to a quarter and half of the new height, at least 1, before the bounds
    // become a square on the same centre with half-side twice the hypotenuse of the offsets, e.g.
    // offsets 3 and 4 give d 10.
    innerLength = Math.max(getBoundsHeight() / 4, 1);
    outerLength = Math.max(getBoundsHeight() / 2, 1);
    float cx = getCenterX();
    float cy = getCenterY();
    float dx = getOffsetX();
    float dy = getOffsetY();
    float d = (float) Math.sqrt(dx * dx + dy * dy) * 2;
    setBoundsRounded(cx - d, cy - d, cx + d, cy + d);
  }

  @Override
  protected void drawExtras(Canvas canvas, float mult) {
    float handleRadius = getScaledRadius(1.0f);
    linePath.reset();
    // Drawn unrotated and scaled by mult; the last segment is a stub from the centre handle toward
    // the rotate icon at four handle radii.
    float cx = getCenterX() * mult;
    float cy = getCenterY() * mult;
    float hw = getWidth() * mult / 2;
    float l = cx - hw;
    float r = cx + hw;
    float ol = outerLength * mult;
    float il = innerLength * mult;
    linePath.moveTo(l, cy - ol);
    linePath.lineTo(r, cy - ol);
    linePath.moveTo(l, cy - il);
    linePath.lineTo(r, cy - il);
    linePath.moveTo(l, cy + il);
    linePath.lineTo(r, cy + il);
    linePath.moveTo(l, cy + ol);
    linePath.lineTo(r, cy + ol);
    linePath.moveTo(cx + handleRadius, cy);
    linePath.lineTo(cx + handleRadius * 3, cy);
    drawOutlinePath(canvas, linePath);
    drawResizeHandle(canvas, cx, cy);
    drawRotateIcon(canvas, cx + handleRadius * 4, cy);
  }

  @Override
  protected void readState(ParamStore store) {
    super.readState(store);
    innerLength = store.getFloat("innerLength", innerLength);
    outerLength = store.getFloat("outerLength", outerLength);
    // Restored values are clamped so inner is at most outer and at least 1.
    innerLength = Math.max(Math.min(innerLength, outerLength), 1);
  }

  @Override
  protected void writeState(ParamStore store) {
    super.writeState(store);
    store.putFloat("innerLength", innerLength);
    store.putFloat("outerLength", outerLength);
  }

  @Override
  public BaseShape createInstance(Context context) {
    GraphicShape shape = new TiltShiftLine(context);
    shape.copyFrom(this);
    return shape;
  }

  @Override
  protected int handleCustomDown(float scale, float x, float y, float tw, float th, int flags) {
    float r = getScaledRadius(scale);
    float cx = getCenterX();
    float cy = getCenterY();
    // The centre handle is checked first and takes precedence over every line.
    if (Math.abs(x - cx) < r && Math.abs(y - cy) < r) {
      dragHandle = 1;
      return 0;
    }
    startAngle = getRotation();
    dragStart.set(x, y);
    // The pointer is rotated back by the current rotation so lines can be tested as plain vertical
    // offsets dy from centre.
    rotatePoint(x, y, cx, cy, -getRotation(), dragPoint);
    float dx = dragPoint.x - cx;
    float dy = dragPoint.y - cy;
    // 2: rotate handle, 10/20: outer lines, 30/40: inner lines
    if (Math.abs(dy) < r && Math.abs(dx - 4 * r) < r) {
      dragHandle = 2;
      return 1;
    }
    // Outer lines are tested before inner ones, so where both are within r the outer wins; e.g.
    // outer 50 grabbed at dy 48 stores offset 2, which handleCustomDrag keeps.
    if (Math.abs(dy - outerLength) < r) {
      dragHandle = 10;
      dragOffset3.set(0, outerLength - dy);
      return 1;
    }
    if (Math.abs(outerLength + dy) < r) {
      dragHandle = 20;
      dragOffset3.set(0, outerLength + dy);
      return 1;
    }
    if (Math.abs(dy - innerLength) < r) {
      dragHandle = 30;
      dragOffset3.set(0, innerLength - dy);
      return 1;
    }
    if (Math.abs(innerLength + dy) < r) {
      dragHandle = 40;
      dragOffset3.set(0, innerLength + dy);
      return 1;
    }
    dragHandle = -1;
    return -1;
  }

  @Override
  protected int handleCustomDrag(float scale, float x, float y) {
    // The centre handle is not handled here and returns 0 as in handleCustomDown.
    if (dragHandle == 1) {
      return 0;
    } else if (dragHandle == 2) {
      float cx = getCenterX();
      float cy = getCenterY();
      // New rotation is the start rotation plus the pointer's swept angle around the centre, e.g.
      // pressing at 0 degrees and dragging to 90 adds 90.
      double a0 = Math.atan2(dragStart.y - cy, dragStart.x - cx);
      double a1 = Math.atan2(y - cy, x - cx);
      float rotation = startAngle + (float) (180 * (a1 - a0) / Math.PI);
      applyRotation(normalizeAngle(rotation));
      return 1;
    } else {
      float cx = getCenterX();
      float cy = getCenterY();
      rotatePoint(x, y, cx, cy, -getRotation(), dragPoint);
      float dx = dragPoint.x;
      float dy = dragPoint.y - cy;
      if (dragHandle == 10) {
        // Outer lines take grab offset plus current dy, never below 1 or the inner half-width;
        // handle 20 negates dy because its line lies on the negative side.
        outerLength = Math.max(Math.max(dragOffset3.y + dy, 1), innerLength);
        return 1;
      } else if (dragHandle == 20) {
        outerLength = Math.max(Math.max(dragOffset3.y - dy, 1), innerLength);
        return 1;
      } else if (dragHandle == 30) {
        // Inner lines may not pass the outer ones.
        innerLength = Math.min(Math.max(dragOffset3.y + dy, 1), outerLength);
        return 1;
      } else if (dragHandle == 40) {
        innerLength = Math.min(Math.max(dragOffset3.y - dy, 1), outerLength);
        return 1;
      }
    }
    return -1;
  }

  @Override
  public void onCopied(GraphicShape source) {
    super.onCopied(source);
    if (source instanceof TiltShiftLine) {
      TiltShiftLine line = (TiltShiftLine) source;
      innerLength = line.innerLength;
      outerLength = line.outerLength;
    }
  }

  @Override
  public void clearCustomProperties() {
    super.clearCustomProperties();
    // Dropping the cached shader forces createLineShader to rebuild it.
    gradient = null;
  }

  @Override
  protected void onDragEnd() {
    dragHandle = -1;
  }

  @Override
  public Shader createLineShader(int alpha, boolean reverse) {
    if (gradient == null || !(cachedAlpha == alpha && cachedReverse == reverse && innerLength == cachedLengths[0] && outerLength == cachedLengths[1])) {
      cachedLengths[0] = innerLength;
      cachedLengths[1] = outerLength;
      float length = outerLength * 2;
      // The gradient spans 2 * outer; stops mark the inner lines, e.g. outer 100 and inner 25 give
      // length 200 and stops 0.375 and 0.625. Equal lengths would give 0 and 1, pulled in to 0.01
      // and 0.99.
      gradientPositions[1] = (outerLength - innerLength) / length;
      if (gradientPositions[1] < 0.01f) {
        gradientPositions[1] = 0.01f;
      }
      gradientPositions[2] = (outerLength + innerLength) / length;
      if (1 - gradientPositions[2] < 0.01f) {
        gradientPositions[2] = 0.99f;
      }
      cachedAlpha = alpha;
      cachedReverse = reverse;
      // Shifting alpha into the top byte gives black at that opacity; normal mode makes the edges
      // opaque and the core clear, reverse the opposite.
      alpha = alpha << 24;
      if (reverse) {
        gradientColors[0] = 0;
        gradientColors[1] = alpha;
        gradientColors[2] = alpha;
        gradientColors[3] = 0;
      } else {
        gradientColors[0] = alpha;
        gradientColors[1] = 0;
        gradientColors[2] = 0;
        gradientColors[3] = alpha;
      }
      gradient = new LinearGradient(0, 0, 0, length, gradientColors, gradientPositions, Shader.TileMode.CLAMP);
    }
    // The local matrix is reapplied on every call because centre and rotation are not cache keys:
    // the gradient's top moves to cy - outer, then turns about the centre.
    gradientMatrix.reset();
    float cx = getCenterX();
    float cy = getCenterY();
    gradientMatrix.postTranslate(cx, -outerLength + cy);
    gradientMatrix.postRotate(getRotation(), cx, cy);
    gradient.setLocalMatrix(gradientMatrix);
    return gradient;
  }
}
