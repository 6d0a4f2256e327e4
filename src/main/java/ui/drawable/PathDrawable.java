/*
 * Draws a private copy of a path, scaling it from its intrinsic width and height to the current
 * bounds. The path is stroked with round joins and caps or filled, and a stroke keeps about 1.5 dp
 * on screen at any scale.
 */
package ui.drawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

import app.stringkeys.ResourceUtils;

public class PathDrawable extends BaseDrawable {
  private final Paint paint;
  private final Path path = new Path();
  private final float strokeWidth;

  public PathDrawable(Context context, Path path, int width, int height) {
    this(context, path, width, height, true);
  }

  public PathDrawable(Context context, Path path, int width, int height, boolean strokeFlag) {
    // Path.addPath copies the argument's contours, so later changes to the caller's path do not
    // show here.
    this.path.addPath(path);
    this.width = width;
    this.height = height;
    this.strokeWidth = (1.5F * ResourceUtils.dpToPx(context, 1));
    Paint p = new Paint();
    p.setAntiAlias(true);
    p.setDither(false);
    p.setFilterBitmap(true);
    p.setColor(Color.BLACK);
    if (strokeFlag) {
      p.setStyle(Paint.Style.STROKE);
      p.setStrokeJoin(Paint.Join.ROUND);
      p.setStrokeCap(Paint.Cap.ROUND);
      // This width is a placeholder that draw replaces on every call.
      p.setStrokeWidth(0);
    } else {
      p.setStyle(Paint.Style.FILL);
    }
    this.paint = p;
  }

  @Override
  public void draw(Canvas canvas) {
    Rect bounds = getBounds();
    if (bounds.width() <= 0 || bounds.height() <= 0) {
      return;
    }
    // save and restore keep the translate and scale from leaking into later drawing on the same
    // canvas.
    canvas.save();
    canvas.translate(bounds.left, bounds.top);
    // The intrinsic width and height must be non-zero. For example, an intrinsic 24x24 path drawn
    // into 48x36 gives scaleX 2 and scaleY 1.5.
    float scaleX = ((float) bounds.width() / this.width);
    float scaleY = ((float) bounds.height() / this.height);
    canvas.scale(scaleX, scaleY);
    paint.setAlpha(getAlpha());
    paint.setColorFilter(getColorFilter());
    // Undo the canvas scale so the stroke keeps its on-screen width
    paint.setStrokeWidth(strokeWidth / Math.min(scaleX, scaleY));
    canvas.drawPath(path, paint);
    canvas.restore();
  }
}
