/*
 * Fills the padded area of a PaddedDrawable with a repeating tile shader from PatternHelper,
 * chosen by style. The foreground colour is the tint list's checked colour and the background is
 * its enabled colour. Any content drawable set on it is then drawn over the pattern. Intrinsic
 * size is one tile at the density-derived scale.
 */
package ui.drawable;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;

import app.stringkeys.ResourceUtils;

public class PatternDrawable extends PaddedDrawable {
  private final Paint paint;
  private final float scale;
  private final int foregroundColor;
  private final int backgroundColor;
  private final int style;
  private final RectF bounds;

  public PatternDrawable(Context context, int style, PorterDuffXfermode mode) {
    // This uses radius 15 and stroke width 0 with a white stroke colour.
    super(15, 0, Color.WHITE);
    this.style = style;
    ColorStateList list = PatternHelper.getTintList(context, style);
    this.foregroundColor = PatternHelper.getCheckedColor(list);
    this.backgroundColor = PatternHelper.getEnabledColor(list);
    this.bounds = new RectF();
    Paint p = new Paint();
    p.setAntiAlias(false);
    p.setDither(false);
    p.setFilterBitmap(true);
    p.setStyle(Paint.Style.FILL);
    p.setXfermode(mode);
    this.paint = p;
    // Density is clamped to at least 0.75 and divided by 1.5. For example, density 3 gives scale
    // 2, and the 8 pixel tile rounds to a 16 pixel intrinsic size.
    this.scale = (Math.max(ResourceUtils.getDensity(context), 0.75f) / 1.5f);
    this.width = (int) (scale * 8 + 0.5f);
    this.height = (int) (scale * 8 + 0.5f);
  }

  public static PatternDrawable create(Context context, int style) {
    // A null transfer mode leaves the paint with default compositing.
    return createWithXfermode(context, style, null);
  }

  public static PatternDrawable createWithXfermode(Context context, int style, PorterDuffXfermode mode) {
    return new PatternDrawable(context, style, mode);
  }

  @Override
  protected void drawContent(Canvas canvas, int left, int top, int right, int bottom) {
    // The shader is null for styles outside 0 to 3 or when the tile bitmap is missing, and then
    // only the content is drawn.
    Shader shader = PatternHelper.getPatternShader(style, foregroundColor, backgroundColor);
    if (shader != null) {
      canvas.save();
      canvas.translate(left, top);
      canvas.scale(scale, scale);
      paint.setShader(shader);
      // The size is divided by scale so the rectangle covers exactly the padded area after
      // canvas.scale. For example, 100 px at scale 2 is 50 units.
      bounds.set(0F, 0F, (right - left) / scale, (bottom - top) / scale);
      canvas.drawRect(bounds, paint);
      // Clearing the shader after drawing leaves the paint holding no shader between draws.
      paint.setShader(null);
      canvas.restore();
    }
    super.drawContent(canvas, left, top, right, bottom);
  }
}
