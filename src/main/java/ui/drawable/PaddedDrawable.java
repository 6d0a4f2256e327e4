/*
 * Draws an optional content drawable inside its bounds shrunk by the padding held in PaddingState,
 * then draws the border from that state. Subclasses change what fills the padded area by
 * overriding drawContent. The setters for radius, stroke width and insets update the shared state
 * and request a redraw.
 */
package ui.drawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import app.stringkeys.ResourceUtils;

public class PaddedDrawable extends BaseDrawable {
  private Drawable content = null;
  private final PaddingState insets = new PaddingState();

  public PaddedDrawable(int radius, int strokeWidth, int strokeColor) {
    insets.setRadius(radius);
    insets.setStrokeWidth(strokeWidth);
    insets.setStrokeColor(strokeColor);
  }

  public PaddedDrawable(Context context) {
    // The radius 15 is passed as given, while the stroke width is converted from 1 dp to pixels.
    this(15, ResourceUtils.dpToPx(context, 1), Color.WHITE);
  }

  public int getPaddingBottom() {
    return insets.getPaddingBottom();
  }

  public int getPaddingLeft() {
    return insets.getPaddingLeft();
  }

  public int getPaddingRight() {
    return insets.getPaddingRight();
  }

  @Override
  public void draw(Canvas canvas) {
    Rect bounds = getBounds();
    if (bounds.width() <= 0 || bounds.height() <= 0) {
      return;
    }
    int left = bounds.left + insets.getPaddingLeft();
    int top = bounds.top + insets.getPaddingTop();
    int right = bounds.right - insets.getPaddingRight();
    int bottom = bounds.bottom - insets.getPaddingBottom();
    // Content is skipped when the padding leaves no area. For example, bounds 0,0,100,40 with
    // padding 10 on each side give 10,10,90,30, which is drawn, but a height of 20 or less leaves
    // nothing.
    if ((right - left) > 0 && (bottom - top) > 0) {
      drawContent(canvas, left, top, right, bottom);
    }
    // The border is drawn after the content, so it lies on top of it, and it is still drawn when
    // the content was skipped.
    insets.drawBorder(canvas, bounds, getColorFilter());
  }

  public int getPaddingTop() {
    return insets.getPaddingTop();
  }

  /**
   * Gives the content drawable the padded rectangle as its bounds before each draw.
   */
  protected void drawContent(Canvas canvas, int left, int top, int right, int bottom) {
    if (content != null) {
      content.setBounds(left, top, right, bottom);
      content.draw(canvas);
    }
  }

  public void setRadius(int value) {
    insets.setRadius(value);
    invalidateSelf();
  }

  @Override
  public boolean getPadding(Rect padding) {
    return insets.getPadding(padding);
  }

  public void setStrokeWidth(int value) {
    insets.setStrokeWidth(value);
    invalidateSelf();
  }

  public void setContent(Drawable value) {
    this.content = value;
  }

  /**
   * Applies the same value to all four sides.
   */
  public void setInsets(int value) {
    insets.setPadding(value, value, value, value);
    invalidateSelf();
  }
}
