/*
 * Saves a canvas layer over a rectangle, passing save flags explicitly below API 26 and using the
 * flagless overload from 26 on.
 */
package app.compat2;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;

public abstract class CanvasCompat {
  // Canvas.saveLayer(left,top,right,bottom, paint, Canvas.ALL_SAVE_FLAG)
  public static int saveLayerCompat(Canvas c, float l, float t, float r, float b, Paint p) {
    if (Build.VERSION.SDK_INT < 26) {
      return c.saveLayer(l, t, r, b, p, 31);
    } else {
      return c.saveLayer(l, t, r, b, p);
    }
  }
}
