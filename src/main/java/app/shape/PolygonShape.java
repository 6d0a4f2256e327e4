/*
 * Builds a regular polygon path with optional dents between vertices and optional rounded corners,
 * stretched to fill a given rectangle. Sides, dent depth, roundness and round mode are clamped by
 * their setters and pass through readState, writeState, isStateChanged and onCopied; roundness is
 * stored under "round". buildPath draws from the current settings, and buildIconPath draws a plain
 * pentagon. buildPolygonPath lays the vertices out on a unit square in reused arrays, emits
 * straight or quadratic segments, then maps the path to the bounds with a matrix.
 */
package app.shape;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;

public class PolygonShape extends LabeledShape {

  private int numberOfSides = 5;
  private int concaveLength = 0;
  private int roundness = 0;
  /**
   * With dents present, 0 rounds every vertex, 1 only the outer vertices (even indices) and 2 only
   * the dent points (odd indices); without dents every vertex is rounded.
   */
  private int roundMode = 0;

  private float[] xCoords = null;
  private float[] yCoords = null;
  private final Matrix transformMatrix2 = new Matrix();

  // True when the stored values differ from the current ones.
  @Override
  protected boolean isStateChanged(ParamStore params) {
    return super.isStateChanged(params) ||
        numberOfSides != params.getInt("numberOfSides", numberOfSides) ||
        concaveLength != params.getInt("concaveLength", concaveLength) ||
        roundness != params.getInt("round", roundness) ||
        roundMode != params.getInt("roundMode", roundMode);
  }

  public int getConcaveLength() {
    return concaveLength;
  }

  @Override
  public float getContentHeight() {
    return 1.0f;
  }

  public int getNumberOfSides() {
    return numberOfSides;
  }

  public int getRoundness() {
    return roundness;
  }

  public int getRoundMode() {
    return roundMode;
  }

  @Override
  public BaseShape createInstance(Context context) {
    GraphicShape g = new PolygonShape(context);
    g.copyFrom(this);
    return g;
  }

  public PolygonShape(Context context) {
    super(context);
  }

  @Override
  public String getShapeType() {
    return "Polygon";
  }

  @Override
  protected void readState(ParamStore params) {
    super.readState(params);
    setNumberOfSides(params.getInt("numberOfSides", numberOfSides));
    setConcaveLength(params.getInt("concaveLength", concaveLength));
    setRoundness(params.getInt("round", roundness));
    setRoundMode(params.getInt("roundMode", roundMode));
  }

  public void setConcaveLength(int value) {
    // 95 at most, so a dent point always stays at least 5% of the edge-midpoint distance from the
    // center.
    concaveLength = Math.min(Math.max(value, 0), 95);
  }

  @Override
  protected void writeState(ParamStore params) {
    super.writeState(params);
    params.putInt("numberOfSides", numberOfSides);
    params.putInt("concaveLength", concaveLength);
    params.putInt("round", roundness);
    params.putInt("roundMode", roundMode);
  }

  public void setNumberOfSides(int value) {
    numberOfSides = Math.min(Math.max(value, 3), 24);
  }

  public void setRoundness(int value) {
    roundness = Math.min(Math.max(value, 0), 100);
  }

  @Override
  public void onCopied(GraphicShape other) {
    super.onCopied(other);
    if (other instanceof PolygonShape) {
      PolygonShape t = (PolygonShape) other;
      numberOfSides = t.numberOfSides;
      concaveLength = t.concaveLength;
      roundness = t.roundness;
      roundMode = t.roundMode;
    }
  }

  /**
   * Any other value becomes 0, which rounds every vertex.
   */
  public void setRoundMode(int mode) {
    if (mode != 1 && mode != 2) {
      roundMode = 0;
    } else {
      roundMode = mode;
    }
  }

  private void buildPolygonPath(Path path, RectF bounds, int numberOfSides, int numberOfDents, int roundness) {
    // Scale for the dent points: numberOfDents 30 gives 0.7, so each edge midpoint is pulled 30%
    // of the way toward the center.
    float outerRadius = (100.0f - (float) numberOfDents) / 100.0f;
    float centerX = 0.5f;
    float centerY = 0.5f;
    // -1.5707963705062866 is -PI/2 at float precision: the first vertex points up.
    float startX = centerX + (float) (0.5 * Math.cos(-1.5707963705062866));
    float startY = centerY + (float) (0.5 * Math.sin(-1.5707963705062866));
    boolean b = numberOfDents > 0;
    // With dents, outer vertices sit at even indices and dent points at odd ones, so 5 sides give
    // 10 entries.
    int numVertices = b ? (numberOfSides * 2) : numberOfSides;
    // The arrays are reused between calls and replaced only when the vertex count changes.
    if (xCoords == null || xCoords.length != numVertices) {
      xCoords = new float[numVertices];
      yCoords = new float[numVertices];
    }
    float minX = 0;
    float maxX = 0;
    float minY = 0;
    float maxY = 0;
    float prevX = startX;
    float prevY = startY;
    // Each pass records the previous outer vertex, then the dent point between it and the current
    // vertex; the current vertex becomes the previous one for the next pass.
    for (int i = 0, index = 0; i < numberOfSides; i++) {
      double angle = -1.5707963705062866 + 2f * Math.PI * (double) (i + 1) / (double) numberOfSides;
      float currX = centerX + (float) (0.5 * Math.cos(angle));
      float currY = centerY + (float) (0.5 * Math.sin(angle));
      if (i == 0) {
        xCoords[index] = prevX;
        yCoords[index] = prevY;
        index++;
        minX = prevX;
        maxX = prevX;
        minY = prevY;
        maxY = prevY;
      } else {
        xCoords[index] = prevX;
        yCoords[index] = prevY;
        index++;
        // The bounding box tracks outer vertices only; dent points lie closer to the center.
        if (prevX < minX) minX = prevX;
        else if (prevX > maxX) maxX = prevX;
        if (prevY < minY) minY = prevY;
        else if (prevY > maxY) maxY = prevY;
      }
      if (b) {
        xCoords[index] = (float) centerX + ((prevX + currX) / 2f - (float) centerX) * outerRadius;
        yCoords[index] = (float) centerY + ((prevY + currY) / 2f - (float) centerY) * outerRadius;
        index++;
      }
      prevX = currX;
      prevY = currY;
    }
    if (roundness == 0) {
      for (int i = 0; i < numVertices; i++) {
        if (i == 0) {
          path.moveTo(xCoords[i], yCoords[i]);
        } else {
          path.lineTo(xCoords[i], yCoords[i]);
        }
      }
    } else {
      // Fraction of the way from a vertex toward each neighbouring edge midpoint where its curve
      // begins. Roundness 100 with dents gives 1.0, so curves meet at the midpoints; without dents
      // it is halved to 0.5.
      float tangentLen = (float) roundness / 100f;
      if (!b) tangentLen *= 0.5f;
      boolean modeA = roundMode == 0 || roundMode == 1;
      boolean modeB = roundMode == 0 || roundMode == 2;
      for (int i = 0; i < numVertices; i++) {
        int prevIdx = i - 1;
        if (prevIdx < 0) prevIdx += numVertices;
        int nextIdx = i + 1;
        if (nextIdx >= numVertices) nextIdx -= numVertices;
        float cx = xCoords[i];
        float cy = yCoords[i];
        float pxm = (xCoords[prevIdx] + cx) / 2f;
        float pym = (yCoords[prevIdx] + cy) / 2f;
        float nxm = (xCoords[nextIdx] + cx) / 2f;
        float nym = (yCoords[nextIdx] + cy) / 2f;
        float len = tangentLen;
        if (b) {
          // A zero length leaves that vertex sharp under the chosen round mode.
          if ((!modeA || i % 2 != 0) && (!modeB || i % 2 == 0)) len = 0;
        }
        float px = cx + (pxm - cx) * len;
        float py = cy + (pym - cy) * len;
        float nx = cx + (nxm - cx) * len;
        float ny = cy + (nym - cy) * len;
        if (i == 0) {
          path.moveTo(px, py);
        } else {
          path.lineTo(px, py);
        }
        // When len is 0, px equals the vertex, so the path gets only a straight line to it.
        if (len != 0) {
          path.quadTo(cx, cy, nx, ny);
        }
      }
    }
    path.close();
    transformMatrix2.reset();
    // Maps the outer-vertex box onto the bounds: first it moves the box center to the bounds
    // center, then it scales about that point. A pentagon spans about 0.951 by 0.905 units, so
    // scaleX is bounds.width() / 0.951.
    float scaleX = bounds.width() / (maxX - minX);
    float scaleY = bounds.height() / (maxY - minY);
    float cx = bounds.centerX();
    float cy = bounds.centerY();
    transformMatrix2.postTranslate(cx - (minX + maxX) / 2f, cy - (minY + maxY) / 2f);
    transformMatrix2.postScale(scaleX, scaleY, cx, cy);
    path.transform(transformMatrix2);
  }

  @Override
  protected void buildIconPath(Path path, RectF rectF) {
    buildPolygonPath(path, rectF, 5, 0, 0);
  }

  @Override
  protected void buildPath(Path path, RectF rectF) {
    buildPolygonPath(path, rectF, numberOfSides, concaveLength, roundness);
  }

}
