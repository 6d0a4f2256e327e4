package app.curve;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

import app.resources3.ColorIds;
import app.stringkeys.ResourceUtils;

/**
 * The brush and eraser handle. The level, 1 to 9 laid out like a 3x3 keypad, puts the brush tip
 * beside the finger: 5 draws under the finger, 2 above it, 6 to its right, and so on. With an
 * offset, a press on the grip (the finger end of the handle) draws from the tip; a press anywhere
 * else only moves the handle. Positions are in image coordinates.
 */
public class BrushHandle {
    private final int gap;
    private final int lineColor;
    private final int lineShadowColor;
    private final int lineWidth;
    private final int shadowWidth;
    private final Paint paint;
    private final PointF position = new PointF();
    private final PointF offset = new PointF();
    private final PointF grab = new PointF();
    private int level = 5;
    private int size = 8;
    // 0 idle, 1 drawing, 2 moving the handle
    private int state = 0;

    public BrushHandle(Context context) {
        gap = ResourceUtils.dpToPx(context, 40);
        lineColor = ResourceUtils.getColor(context, ColorIds.lineLight);
        lineShadowColor = ResourceUtils.getColor(context, ColorIds.lineDark);
        lineWidth = ResourceUtils.getStrokeWidth(context);
        shadowWidth = ResourceUtils.getOuterStrokeWidth(context);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = Math.min(Math.max(level, 1), 9);
    }

    public String toSettingString() {
        return "" + level;
    }

    public void fromSettingString(String state) {
        try {
            setLevel(Integer.parseInt(state));
        } catch (NumberFormatException e) {
            // A missing or malformed setting falls back to 5, no offset.
            setLevel(5);
        }
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setPosition(float x, float y) {
        position.set(x, y);
    }

    private void updateOffset(float scale) {
        // Column and row of the 3x3 keypad, each as -1..1: level 3 gives dx 1, dy -1, so the tip
        // is above and to the right.
        int dx = (level - 1) % 3 - 1;
        int dy = (level - 1) / 3 - 1;
        // Divided by scale so the tip keeps its screen distance at any zoom: size 8 and a gap of
        // 40 px at scale 2 give 22.
        float distance = (size / 2.0f + gap) / scale;
        if (dx != 0 && dy != 0) {
            // About 1/sqrt(2), so a diagonal tip sits as far from the grip as a side one.
            distance *= 0.7071f;
        }
        offset.set(dx * distance, dy * distance);
    }

    /**
     * Returns 1 when a stroke starts and 0 when the press only moves the handle.
     */
    public int onDown(float x, float y, float scale) {
        updateOffset(scale);
        grab.set(0.0f, 0.0f);
        float gripX = position.x - offset.x;
        float gripY = position.y - offset.y;
        // At least half the gap each way, so a small brush still has a grip big enough to hit.
        float radius = Math.max(size / 2.0f, gap / 2.0f) / scale;
        if (level == 5 || (Math.abs(x - gripX) < radius && Math.abs(y - gripY) < radius)) {
            if (level != 5) {
                // Keeps the gap between finger and grip so the tip does not jump.
                grab.set(gripX - x, gripY - y);
            }
            state = 1;
            return 1;
        }
        state = 2;
        // grab is zero here, so the grip, which is position minus offset, lands under the finger.
        position.set(mapX(x), mapY(y));
        return 0;
    }

    public int onMove(float x, float y, float scale) {
        if (state == 0) {
            return -1;
        }
        position.set(mapX(x), mapY(y));
        return state == 1 ? 1 : 0;
    }

    public int onUp(float x, float y, float scale) {
        int result = onMove(x, y, scale);
        state = 0;
        return result;
    }

    public float mapX(float x) {
        return x + grab.x + offset.x;
    }

    public float mapY(float y) {
        return y + grab.y + offset.y;
    }

    /**
     * Draws the tip outline at the brush size and, with an offset, the grip and the line joining
     * them. While drawing with no offset nothing is drawn, as the finger covers the tip.
     */
    public void draw(Canvas canvas, float left, float top, float scale, boolean drawing) {
        if (state == 0) {
            // While pressed, the offset from onDown stays, so zooming mid-stroke does not move the
            // tip.
            updateOffset(scale);
        }
        if (drawing && level == 5) {
            return;
        }
        float tipX = (left + position.x) * scale;
        float tipY = (top + position.y) * scale;
        float gripX = tipX - offset.x * scale;
        float gripY = tipY - offset.y * scale;
        // Wide dark pass first, light line over it, so the outline shows on dark and light images.
        for (int pass = 0; pass < 2; pass++) {
            paint.setColor(pass == 0 ? lineShadowColor : lineColor);
            paint.setStrokeWidth(pass == 0 ? shadowWidth : lineWidth);
            // Never smaller than the line width, so a one-pixel brush still shows a ring.
            canvas.drawCircle(tipX, tipY, Math.max(size / 2.0f, lineWidth), paint);
            if (level != 5 && !drawing) {
                canvas.drawCircle(gripX, gripY, gap / 2.0f, paint);
                canvas.drawLine(tipX, tipY, gripX, gripY, paint);
            }
        }
    }
}
