package app.effects;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Shader;

/**
 * An airmail envelope border: diagonal red and blue stripes with the chosen colour between them.
 */
class AirmailEnvelopeFilter extends ColorFilter2 {
    /**
     * Each colour appears at two equal positions, so the bands have hard edges. There are four
     * equal bands per period.
     */
    private final float[] positions = {0, 0.25f, 0.25f, 0.5f, 0.5f, 0.75f, 0.75f, 1};
    private final int[] colors = new int[8];

    public AirmailEnvelopeFilter(Context context, String name, String label) {
        super(context, name, label, 0xFFFFFFFF);
    }

    @Override
    protected void drawBorder(Canvas canvas, float width, float height, float border, int color) {
        // The band order is red, chosen colour, blue, chosen colour.
        colors[0] = colors[1] = 0xFFD32F2F;
        colors[2] = colors[3] = colors[6] = colors[7] = color;
        colors[4] = colors[5] = 0xFF1565C0;
        // One period holds four stripes, each as wide as the border is thick.
        float period = Math.max(border, 1) * 4;
        // The gradient runs along the diagonal and REPEAT tiles it over the whole card. Math.max
        // keeps the period non-zero when thickness is 0.
        paint.setShader(new LinearGradient(0, 0, period, period, colors, positions, Shader.TileMode.REPEAT));
        canvas.drawRect(0, 0, width, height, paint);
    }
}
