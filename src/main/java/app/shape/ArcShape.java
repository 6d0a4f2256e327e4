/*
 * Stores the angles of an arc-like shape (a start angle, a sweep and two radius-line percentages)
 * and carries them through the superclass's parameter store, copy and change-check paths under
 * fixed keys. Each setter clamps its value, and readState passes stored values through those
 * setters. computeArcPoints turns the two angles into scaled endpoint coordinates and caches their
 * cosines and sines until the angles change; onCopied clears that cache.
 */
package app.shape;

import android.content.Context;

public abstract class ArcShape extends LabeledShape {

  protected int startAngle = 0;
  protected int sweepAngle = 360;
  /**
   * Percentages for the start (index 0) and end (index 1) endpoints; computeArcPoints scales each
   * endpoint by (100 - value) / 100, so 100 puts it at (0, 0) and 0 keeps the full radius.
   */
  protected int[] radiusLines = new int[]{100, 100};
  /**
   * -1 lies outside the 0..359 range setStartAngle allows, so after construction or onCopied the
   * next computeArcPoints call fills the trig cache.
   */
  private int cachedStartAngle = -1;
  private int cachedEndAngle = -1;
  private final float[] cachedCosSin = new float[4];
  /**
   * computeArcPoints returns this array itself, so each call overwrites the values from the
   * previous call.
   */
  private final float[] resultBuffer = new float[4];

  public final int getRadiusLine(int index) {
    return radiusLines[index == 0 ? 0 : 1];
  }

  // True when the stored values differ from the current ones.
  @Override
  protected boolean isStateChanged(ParamStore params) {
    // Each lookup defaults to the current value, so a key missing from the store counts as
    // unchanged.
    return super.isStateChanged(params) ||
        startAngle != params.getInt("startAngle", startAngle) ||
        sweepAngle != params.getInt("sweepAngle", sweepAngle) ||
        radiusLines[0] != params.getInt("radiusLine0", radiusLines[0]) ||
        radiusLines[1] != params.getInt("radiusLine1", radiusLines[1]);
  }

  public final int getStartAngle() {
    return startAngle;
  }

  public final int getSweepAngle() {
    return sweepAngle;
  }

  public ArcShape(Context context) {
    super(context);
  }

  protected float[] computeArcPoints(float rx, float ry) {
    boolean recompute = cachedStartAngle != startAngle || cachedEndAngle != startAngle + sweepAngle;
    if (recompute) {
      cachedStartAngle = startAngle;
      cachedEndAngle = startAngle + sweepAngle;
      double r1 = cachedStartAngle * Math.PI / 180.0;
      cachedCosSin[0] = (float) Math.cos(r1);
      cachedCosSin[1] = (float) Math.sin(r1);
      double r2 = cachedEndAngle * Math.PI / 180.0;
      cachedCosSin[2] = (float) Math.cos(r2);
      cachedCosSin[3] = (float) Math.sin(r2);
    }
    resultBuffer[0] = rx * cachedCosSin[0] * (100 - radiusLines[0]) / 100.0f;
    resultBuffer[1] = ry * cachedCosSin[1] * (100 - radiusLines[0]) / 100.0f;
    resultBuffer[2] = rx * cachedCosSin[2] * (100 - radiusLines[1]) / 100.0f;
    resultBuffer[3] = ry * cachedCosSin[3] * (100 - radiusLines[1]) / 100.0f;
    return resultBuffer;
  }

  @Override
  protected final boolean supportsDashedPath() {
    if (sweepAngle < 360 && (radiusLines[0] < 100 || radiusLines[1] < 100)) return true;
    return false;
  }

  @Override
  protected void readState(ParamStore params) {
    super.readState(params);
    setStartAngle(params.getInt("startAngle", startAngle));
    setSweepAngle(params.getInt("sweepAngle", sweepAngle));
    setRadiusLine(0, params.getInt("radiusLine0", radiusLines[0]));
    setRadiusLine(1, params.getInt("radiusLine1", radiusLines[1]));
  }

  @Override
  protected void writeState(ParamStore params) {
    super.writeState(params);
    params.putInt("startAngle", startAngle);
    params.putInt("sweepAngle", sweepAngle);
    params.putInt("radiusLine0", radiusLines[0]);
    params.putInt("radiusLine1", radiusLines[1]);
  }

  public final void setRadiusLine(int index, int value) {
    radiusLines[index == 0 ? 0 : 1] = Math.min(Math.max(value, 0), 100);
  }

  public final void setStartAngle(int value) {
    startAngle = Math.min(Math.max(value, 0), 359);
  }

  public final void setSweepAngle(int value) {
    sweepAngle = Math.min(Math.max(value, 1), 360);
  }

  @Override
  public void onCopied(GraphicShape other) {
    super.onCopied(other);
    if (other instanceof ArcShape) {
      ArcShape t = (ArcShape) other;
      startAngle = t.startAngle;
      sweepAngle = t.sweepAngle;
      radiusLines[0] = t.radiusLines[0];
      radiusLines[1] = t.radiusLines[1];
    }
    cachedStartAngle = -1;
    cachedEndAngle = -1;
  }
}
