/*
 * Draws a left-to-right gradient from caller-given stops across the padded area of the view.
 * setStops copies the arrays and invalidates, and onDraw builds a fresh shader from them on each
 * pass.
 */
package lib.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.View;

import ui.drawable.PatternDrawable;

/**
 * Shows a horizontal gradient over the whole view, on the checkerboard background that
 * ColorStopBar uses, so transparent stops can be seen.
 */
public class GradientBar extends View {
    private final Paint paint = new Paint();
    /**
     * White to black until setStops is called; LinearGradient needs colors and positions of equal
     * length.
     */
    private int[] colors = {0xffffffff, 0xff000000};
    private float[] positions = {0.0f, 1.0f};

    public GradientBar(Context context) {
        super(context);
        setBackground(PatternDrawable.create(context, 0));
    }

    public void setStops(int[] colors, float[] positions) {
        // The copies keep later changes to the caller's arrays out of the drawn gradient.
        this.colors = colors.clone();
        this.positions = positions.clone();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int left = getPaddingLeft();
        int right = getWidth() - getPaddingRight();
        // Rebuilt on every draw so the gradient follows the current width and padding.
        paint.setShader(new LinearGradient(left, 0, right, 0, colors, positions, Shader.TileMode.CLAMP));
        canvas.drawRect(left, getPaddingTop(), right, getHeight() - getPaddingBottom(), paint);
    }
}
