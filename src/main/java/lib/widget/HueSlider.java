/*
 * Draws a horizontal hue bar: a gradient of 360 fully saturated hues between the side paddings,
 * with a framed marker at the current hue. Touches map x to a hue from 0 to 359. setTracking
 * chooses whether the listener hears every change during a drag or a single report when the finger
 * lifts. setHue changes the hue from code and reports it with fromUser false.
 */
package lib.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;
import logging.Logger;
import app.stringkeys.ResourceUtils;

/*
 * Show a bar for adjusting the Hue in a color.
 */

public class HueSlider extends View {
    /**
     * hueColors[i] holds hue i at full saturation and value, giving the gradient one stop per
     * degree.
     */
    private final int[] hueColors = new int[360];
    private final Paint fillPaint;
    private final Paint strokePaint;
    /**
     * Inset at each end of the hue range. Hue 0 and hue 359 map to these inset positions, and the
     * marker box is twice this wide.
     */
    private int horizontalPadding;
    private int barWidth;
    private int barHeight;
    private int lastWidth;
    private int hue = 0;
    private int startHue;
    private boolean tracking = true;
    private LinearGradient hueGradient;
    private OnHueChangeListener listener;

    public HueSlider(Context context) {
        super(context);
        // Paint Fill
        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setDither(false);
        fillPaint.setColor(Color.WHITE);
        fillPaint.setStyle(Paint.Style.FILL);
        // Paint Stroke
        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setDither(false);
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(ResourceUtils.dpToPx(context,2));
        horizontalPadding = ResourceUtils.dpToPx(context,10);
        barWidth = ResourceUtils.dpToPx(context,64);
        barHeight = ViewUtils.getMinHeight(context);
        for (int i = 0; i < hueColors.length; i++) {
            float hue = (float) i;
            float[] hsv = new float[]{hue, 1f, 1f};
            hueColors[i] = Color.HSVToColor(hsv);
        }
    }

    public int getHue() {
        return hue;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        // Hue Gradient
        if(hueGradient ==null || lastWidth!=width){
            lastWidth=width;
            // The gradient spans only the inner width. Because drawPaint fills the whole view,
            // CLAMP paints the padding areas with the end colours.
            hueGradient = new LinearGradient(horizontalPadding, 0f, lastWidth -horizontalPadding, 0f, hueColors, null, Shader.TileMode.CLAMP);
        }
        fillPaint.setShader(hueGradient);
        canvas.drawPaint(fillPaint);
        fillPaint.setShader(null);
        // Marker
        float x = (hue * (width - horizontalPadding*2)) / 359f + horizontalPadding;
        float rectOutset = strokePaint.getStrokeWidth()*1.5f;
        strokePaint.setColor(ColorUtils.isLightHue(hue)?Color.BLACK:Color.WHITE);
        canvas.drawRect(x-horizontalPadding+rectOutset, rectOutset, x+horizontalPadding-rectOutset, height-rectOutset,strokePaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = barWidth + getPaddingLeft() + getPaddingRight();
        int height = barHeight + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(ViewUtils.resolveSize(width,widthMeasureSpec), ViewUtils.resolveSize(height,heightMeasureSpec));
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // There is no break: ACTION_DOWN records the hue at the start of the drag, then
                // falls through to the shared move and up handling.
                startHue = hue;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                float x = ev.getX()-horizontalPadding;
                float width = getWidth()-horizontalPadding*2;
                x = Math.min(Math.max(x, 0), width);
                // Scales the clamped offset to 0..359; an inner width of 360 with x 180 gives 179.
                // With an inner width of 0 the division yields NaN, which the int cast turns into
                // 0.
                int newHue = (int) (x * 359f / width);
                newHue = Math.min(Math.max(newHue, 0), 359);
                boolean dispatch = false;
                if(newHue != hue){
                    hue = newHue;
                    postInvalidate();
                    dispatch = tracking;
                }
                // With tracking off, moves only update the marker. The single report comes here,
                // and only if the hue on lift differs from the hue at touch down.
                if(action==MotionEvent.ACTION_UP){
                    if(!tracking && startHue!=hue){
                        dispatch = true;
                    }
                    startHue = hue;
                }
                if(dispatch && listener !=null){
                    try {
                        listener.onHueChanged(this,hue,true);
                    } catch (Exception e){
                        Logger.error(e);
                    }
                }
                break;
        }
        // Every event is consumed, so the slider keeps receiving the whole gesture.
        return true;
    }

    /**
     * Clamps to 0..359 and notifies only on an actual change, marking that change as not from the
     * user.
     */
    public void setHue(int newHue) {
        int hue = Math.min(Math.max(newHue,0),359);
        if(hue != this.hue){
            this.hue=hue;
            postInvalidate();
            if(listener != null){
                try {
                    listener.onHueChanged(this,this.hue,false);
                } catch (Exception e){
                    Logger.error(e);
                }
            }
        }
    }

    public void setOnSliderChangeListener(OnHueChangeListener listener) {
        this.listener = listener;
    }

    public void setTracking(boolean track) {
        tracking = track;
    }

    public interface OnHueChangeListener {
        void onHueChanged(HueSlider view, int hue, boolean fromUser);
    }

}
