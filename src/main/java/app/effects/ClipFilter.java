package app.effects;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * The image on a card of the chosen colour with a paper clip over its top edge.
 */
class ClipFilter extends ColorFilter2 {
    private final RectF rect = new RectF();

    public ClipFilter(Context context, String name, String label) {
        super(context, name, label, 0xFFFFFFFF);
    }

    @Override
    protected void drawOver(Canvas canvas, float width, float height, float border) {
        // The clip's size is an eighth of the card's shorter side; width and height include the
        // border.
        float size = Math.min(width, height) / 8;
        float x = width / 4;
        // The clip starts half a size above the image's top edge and reaches 1.5 sizes down onto
        // the image.
        float y = border - size / 2;
        paint.setStyle(Paint.Style.STROKE);
        // The stroke is never thinner than 1 px.
        paint.setStrokeWidth(Math.max(size / 12, 1));
        paint.setColor(0xFF8E9499);
        // Two nested loops with rounded ends make the wire of the clip.
        rect.set(x, y, x + size * 0.6f, y + size * 2);
        canvas.drawRoundRect(rect, size * 0.3f, size * 0.3f, paint);
        rect.set(x + size * 0.15f, y + size * 0.3f, x + size * 0.45f, y + size * 1.6f);
        canvas.drawRoundRect(rect, size * 0.15f, size * 0.15f, paint);
        // The shared paint is left in fill style.
        paint.setStyle(Paint.Style.FILL);
    }
}
