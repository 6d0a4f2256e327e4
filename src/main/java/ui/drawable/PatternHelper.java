/*
 * Keeps shared static per-style caches: four 8x8 bitmaps, repeating shaders over them, and the
 * colours last drawn into each bitmap. initPatterns must run first to allocate the bitmaps and
 * shaders. getPatternShader redraws a style's bitmap only when its colours change and returns the
 * same shader object, which paints whatever the bitmap currently holds. The tint list helpers pick
 * the colours per style.
 */
package ui.drawable;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;

import app.resources3.ColorIds;

import app.stringkeys.ResourceUtils;

import lib.exception.LException;

import lib.image.bitmap.BitmapUtils;

import logging.Logger;

public abstract class PatternHelper {
  /**
   * These arrays are indexed by style, 0 to 3.
   */
  private static final Bitmap[] patternBitmaps = new Bitmap[4];
  private static final Shader[] patternShaders = new Shader[4];
  private static final int[] foregroundColors = new int[4];
  private static final int[] backgroundColors = new int[4];
  /**
   * This state set combines enabled and checked and is used by getCheckedColor.
   */
  private static final int[] enabledStateSet = new int[]{android.R.attr.state_enabled, android.R.attr.state_checked};
  private static final int[] enabledState = new int[]{android.R.attr.state_enabled};

  public static int getEnabledColor(ColorStateList list) {
    // Returns 0 when no state in the list matches.
    return list.getColorForState(enabledState, 0);
  }

  public static ColorStateList getTintList(Context context, int style) {
    // Any style other than 1, 2 or 3, negatives included, gets the default list.
    if (style == 3) {
      return ResourceUtils.getColorStateList(context, ColorIds.patternStyle3Colors);
    } else if (style == 2) {
      return ResourceUtils.getColorStateList(context, ColorIds.patternStyle2Colors);
    } else if (style == 1) {
      return ResourceUtils.getColorStateList(context, ColorIds.patternStyle1Colors);
    } else {
      return ResourceUtils.getColorStateList(context, ColorIds.patternDefaultColors);
    }
  }

  public static int getCheckedColor(ColorStateList list) {
    return list.getColorForState(enabledStateSet, 0);
  }

  public static Shader getPatternShader(int style, int foreground, int background) {
    if (style < 0 || style >= 4) {
      return null;
    }
    // The 8x8 tile is only redrawn when its colours change
    if (foreground == foregroundColors[style] && background == backgroundColors[style]) {
      return patternShaders[style];
    }
    // The colours are recorded before the bitmap check, so after a null return with a missing
    // bitmap, repeating the same colours returns the cached shader without checking again.
    foregroundColors[style] = foreground;
    backgroundColors[style] = background;
    Logger.debug("PatternBitmap", "update: style=" + style + ",foregroundColor=" + foreground + ",backgroundColor=" + background);
    // The bitmap is null when initPatterns has not run or createBitmap threw for this style.
    if (patternBitmaps[style] == null || patternBitmaps[style].isRecycled()) {
      return null;
    }
    Canvas canvas = new Canvas(patternBitmaps[style]);
    // SRC mode overwrites every pixel, alpha included, which clears the previous pattern.
    canvas.drawColor(background, PorterDuff.Mode.SRC);
    Paint p = new Paint();
    p.setAntiAlias(false);
    p.setDither(false);
    p.setFilterBitmap(false);
    p.setStyle(Paint.Style.FILL);
    p.setColor(foreground);
    // Each 2 px row band gets 4 px of foreground, shifted 2 px left per band and wrapping at the
    // edge, so the repeated tile forms diagonal stripes covering half its area.
    canvas.drawRect(4F, 0F, 8F, 2F, p);
    canvas.drawRect(2F, 2F, 6F, 4F, p);
    canvas.drawRect(0F, 4F, 4F, 6F, p);
    canvas.drawRect(0F, 6F, 2F, 8F, p);
    canvas.drawRect(6F, 6F, 8F, 8F, p);
    p.setColor(Color.WHITE);
    BitmapUtils.releaseCanvas(canvas);
    return patternShaders[style];
  }

  public static void initPatterns() {
    for (int style = 0; style < 4; ++style) {
      try {
        // If createBitmap throws, the error is logged and this style keeps its earlier bitmap and
        // shader, which are null on a first call.
        patternBitmaps[style] = BitmapUtils.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        patternShaders[style] = new BitmapShader(patternBitmaps[style], Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
      } catch (LException e) {
        Logger.error(e);
      }
      // Resetting the colours to 0 makes the next request with any other colours redraw the tile.
      foregroundColors[style] = 0;
      backgroundColors[style] = 0;
    }
  }
}
