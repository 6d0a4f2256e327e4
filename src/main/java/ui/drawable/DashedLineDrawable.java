/*
 * Draws one horizontal dashed line through the vertical centre of its bounds, stopping inset
 * pixels short of each side. The paint is built once, and the path is rebuilt on every draw from
 * the current bounds.
 */
package ui.drawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

import app.shape.DashPattern;

import app.stringkeys.ResourceUtils;

public class DashedLineDrawable extends BaseDrawable {
  private final Paint paint;
  private final Path path = new Path();
  private final int inset;

  public DashedLineDrawable(Context context, String stringShape) {
    this.width = ResourceUtils.dpToPx(context, 80);
    this.height = ResourceUtils.dpToPx(context, 20);
    // inset is used as both the stroke width and the end margin, so a round cap, which reaches
    // half a stroke width past its endpoint, stays inside the bounds.
    this.inset = ResourceUtils.dpToPx(context, 4);
    Paint p = new Paint();
    p.setAntiAlias(true);
    p.setDither(false);
    p.setFilterBitmap(true);
    p.setColor(Color.BLACK);
    p.setStyle(Paint.Style.STROKE);
    p.setStrokeJoin(Paint.Join.ROUND);
    p.setStrokeCap(Paint.Cap.ROUND);
    p.setStrokeWidth(inset);
    p.setPathEffect(DashPattern.createDashEffect(inset, stringShape, 10));
    this.paint = p;
  }

  @Override
  public void draw(Canvas canvas) {
    Rect bounds = getBounds();
    if (bounds.width() <= 0 || bounds.height() <= 0) {
      return;
    }
    // Alpha and colour filter are copied onto the paint on each draw, so changes to them show on
    // the next draw.
    paint.setAlpha(getAlpha());
    paint.setColorFilter(getColorFilter());
    // Without reset, each draw would add another segment to the path. For example, bounds 0 to 200
    // wide with inset 8 give a line from x 8 to x 192.
    path.reset();
    path.moveTo((bounds.left + inset), bounds.centerY());
    path.lineTo((bounds.right - inset), bounds.centerY());
    canvas.drawPath(path, paint);
  }
}
