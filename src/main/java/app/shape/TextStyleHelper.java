/*
 * Adds fake bold and a -0.25 skew only where the paint's typeface lacks that style; a null
 * typeface counts as plain.
 */
package app.shape;

import android.graphics.Paint;
import android.graphics.Typeface;

public abstract class TextStyleHelper {

  public static void applyStyle(Paint paint, boolean bold, boolean italic) {
    Typeface tf = paint.getTypeface();
    int style = 0;
    if (tf != null) {
      style = tf.getStyle();
    }
    paint.setFakeBoldText(bold && (style & Typeface.BOLD) == 0);
    paint.setTextSkewX(italic && (style & Typeface.ITALIC) == 0 ? -0.25f : 0f);
  }
}
