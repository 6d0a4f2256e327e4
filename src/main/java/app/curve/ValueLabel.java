/*
 * Draws a resource string and an integer as one text label, placed above and to the left of an
 * anchor point. The text size is dpToPx of 14 on screen size buckets 2 and up, and of 13 below
 * that.
 */
package app.curve;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import app.storage.DeviceInfo;
import app.stringkeys.ResourceUtils;
import app.resources.ThemeColors;

public class ValueLabel {

    private final String label;
    private final Paint paint;

    public ValueLabel(Context context) {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(false);
        paint.setFilterBitmap(true);
        paint.setColor(ResourceUtils.getColor(context, ThemeColors.colorText));
        paint.setStyle(Paint.Style.FILL);
        float textSize;
        if(DeviceInfo.getScreenSizeBucket(context)>=2) {
            textSize = 14;
        } else {
            textSize = 13;
        }
        float textSizePx = ResourceUtils.dpToPx(context, (int)textSize);
        paint.setTextSize(textSizePx);
        label = ResourceUtils.getString(context, 103);
    }

    public void drawLabel(Canvas canvas, float anchorX, float anchorY, int value) {
        // Only values below 30 are drawn. A margin of 20% of the text height surrounds the text,
        // and the padded box ends at the anchor: width 100, height 20 and ascent -15 give margin
        // 4, x = anchorX - 104 and baseline y = anchorY - 9.
        if(value<30) {
            String str = label+" = "+value;
            float measuredWidth = paint.measureText(str);
            float ascent = paint.ascent();
            float measuredHeight = paint.descent()-ascent;
            float shadowOffset = measuredHeight*0.2f;
            float sumOffset = shadowOffset*2;
            float drawX = (anchorX-(measuredWidth+sumOffset))+shadowOffset;
            float drawY = (anchorY-(measuredHeight+sumOffset))+(shadowOffset-ascent);
            canvas.drawText(str, drawX, drawY, paint);
        }
    }
}
