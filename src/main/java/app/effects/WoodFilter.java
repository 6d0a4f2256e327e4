package app.effects;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * A wooden frame: the chosen wood colour with darker grain lines running along each side and a
 * dark inner edge.
 */
class WoodFilter extends ColorFilter2 {
    public WoodFilter(Context context, String name, String label) {
        super(context, name, label, 0xFF9A6132);
    }

    @Override
    protected void drawBorder(Canvas canvas, float width, float height, float border, int color) {
        paint.setColor(color);
        canvas.drawRect(0, 0, width, height, paint);
        // apply resets the paint to fill afterwards.
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0x30000000);
        // Grain: nested rectangles whose spacing varies smoothly across the border.
        int lines = 12;
        for (int i = 1; i < lines; i++) {
            // Spacing varies with sin(i·2.1). For example, i = 1 gives d ≈ border·1.26/12.
            float d = border * (i + 0.3f * (float) Math.sin(i * 2.1)) / lines;
            // Line widths cycle through 1x, 2x and 3x a base that is at least 1 px.
            paint.setStrokeWidth(Math.max(border / 60, 1) * (1 + i % 3));
            canvas.drawRect(d, d, width - d, height - d, paint);
        }
        paint.setColor(0x80000000);
        paint.setStrokeWidth(Math.max(border / 15, 1));
        // This dark line runs along the image's edge.
        canvas.drawRect(border, border, width - border, height - border, paint);
    }
}
