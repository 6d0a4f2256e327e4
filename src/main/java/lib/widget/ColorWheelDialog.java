/*
 * Shows a dialog holding a circular hue picker and reports the chosen hue to a listener once the
 * user confirms. HueWheelView draws a ring whose colour at each angle is the hue measured
 * counter-clockwise from the right, a centre disc in the current colour, and a handle at the
 * current hue. Touches on the ring set the hue by the same angle rule, so drawing and input stay
 * aligned. The dialog reads the wheel's hue only when button 0 is pressed, and calls the listener
 * only if the hue moved from its starting value.
 */
package lib.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.view.MotionEvent;
import android.view.View;
import logging.Logger;
import app.stringkeys.ResourceUtils;

public class ColorWheelDialog {

    public void showColorWheel(Context context, final int hue, final OnColorSelectedListener listener) {
        final AlertDialogController dialog = new AlertDialogController(context);
        final HueWheelView wheel = new HueWheelView(context);
        wheel.setHue(hue);

        dialog.setButtonText(1, ResourceUtils.getString(context, 52));
        dialog.setButtonText(0, ResourceUtils.getString(context, 54));
        dialog.setButtonListener(new AlertDialogController.OnButtonClickListener(){

            @Override
            public void onClick2(AlertDialogController dialog, int button) {
                dialog.dismiss();
                // Any button dismisses the dialog, but only button 0 reports the hue. An exception
                // from the listener is logged instead of escaping the click handler.
                if (button == 0) {
                    int newHue = wheel.getHue();
                    if(newHue!=hue && listener!=null){
                        try {
                            listener.onHueSelected(newHue);
                        } catch (Exception e){
                            Logger.error(e);
                        }
                    }
                }
            }
        });
        dialog.setCustomView(wheel);
        dialog.setPercents(100,0);
        dialog.show();
    }

    /*
     * Hue Wheel View
     */

    private static class HueWheelView extends View {
        private final Paint fillPaint;
        private final Paint strokePaint;
        private final int handleSize;
        /**
         * Saturation and value stay at 1 and only slot 0 is overwritten with the hue before each
         * HSVToColor call, so color is always a fully saturated, full-brightness colour.
         */
        private final float[] hsvBuffer = {0,1,1};

        private int color;
        private int hue;
        private int radius;
        private int strokeWidth;
        private SweepGradient sweepShader;

        private OnColorSelectedListener listener;

        public HueWheelView(Context context) {
            super(context);
            hsvBuffer[0] = hue;
            color = Color.HSVToColor(hsvBuffer);
            handleSize = ResourceUtils.dpToPx(context,10);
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
        }

        /**
         * Recomputes the ring thickness as a quarter of the radius (radius 200 gives 50) and
         * rebuilds the shader only when the radius changes, so repeated draws at one size reuse
         * it.
         */
        private void updateShader(int newRadius) {
            if(newRadius!=radius){
                radius = newRadius;
                strokeWidth = (int) (radius*0.25f);
                sweepShader = null;
            }
            if(sweepShader==null){
                int[] colors = new int[13];
                float[] tempHue = {0,1,1};
                // Stop i sits 30*i degrees clockwise from the right and gets hue (360 - 30*i) %
                // 360, giving 0, 330, 300 … 30 and hue 0 again at stop 12. Hue therefore grows
                // counter-clockwise and the sweep ends on the colour it starts with.
                for(int i=0;i<13;i++){
                    int colorHue = 360-(i*30);
                    tempHue[0] = colorHue % 360;
                    colors[i] = Color.HSVToColor(tempHue);
                }
                colors[12] = colors[0];
                // Centred at (radius, radius) because onDraw translates the canvas so that the
                // wheel's square starts at the origin.
                sweepShader = new SweepGradient(radius,radius,colors,null);
            }
        }

        public int getHue() {
            return hue;
        }

        public void setHue(int newHue) {
            hue = Math.min(Math.max(newHue,0),359);
            hsvBuffer[0] = hue;
            color = Color.HSVToColor(hsvBuffer);
            postInvalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int width = getWidth();
            int height = getHeight();
            updateShader(Math.min(width,height)/2);
            // Canvas
            canvas.save();
            // Shifts the origin so that a square of side 2*radius is centred in the view even when
            // width and height differ.
            canvas.translate(width*0.5f - radius, height*0.5f - radius);
            // Wheel
            fillPaint.setStyle(Paint.Style.STROKE);
            fillPaint.setStrokeWidth(strokeWidth);
            fillPaint.setShader(sweepShader);
            // Drawing the stroke on a circle of radius - strokeWidth/2 puts its outer edge exactly
            // at radius.
            canvas.drawCircle(radius, radius, radius-strokeWidth*0.5f, fillPaint);
            fillPaint.setShader(null);
            // Wheel Fill
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(color);
            canvas.drawCircle(radius, radius, strokeWidth, fillPaint);
            fillPaint.setColor(Color.WHITE);
            // Handle
            int angle = 360-hue;
            // Canvas rotation is clockwise, so rotating by 360 - hue turns the handle hue degrees
            // counter-clockwise from the right, matching the ring. For example, hue 90 rotates by
            // 270 and the handle points up.
            canvas.rotate(angle, radius, radius);
            strokePaint.setColor(color);
            // The line runs along the x axis from the edge of the centre disc to the ring's inner
            // edge.
            canvas.drawLine(radius+strokeWidth,radius,radius+radius-strokeWidth,radius,strokePaint);
            float rectOutset = strokePaint.getStrokeWidth()*1.5f;
            strokePaint.setColor(ColorUtils.isLightHue(hue)?Color.BLACK:Color.WHITE);
            // An outline box over the ring's width, inset by 1.5 stroke widths so the stroke stays
            // inside the ring. It is black on light hues and white otherwise.
            canvas.drawRect(radius + radius - strokeWidth+rectOutset, radius-handleSize+rectOutset, radius+radius-rectOutset, radius+handleSize-rectOutset, strokePaint);
            // Canvas
            canvas.restore();
        }

        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int width = getMeasuredWidth();
            int height = getMeasuredHeight();
            // Keeps the given width and caps the height at it, so the wheel is never taller than
            // it is wide.
            setMeasuredDimension(width,Math.min(width,height));
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            int action = event.getActionMasked();
            if(action!=MotionEvent.ACTION_MOVE && action!=MotionEvent.ACTION_DOWN && action!=MotionEvent.ACTION_UP) return false;
            float x = event.getX();
            float y = event.getY();
            float xp = getWidth() *0.5f;
            float yp = getHeight()*0.5f;
            float radius = (float) Math.sqrt((x-xp)*(x-xp) + (y-yp)*(y-yp));
            // Points inside the centre disc or outside the ring are refused. Returning false on
            // ACTION_DOWN means the view does not receive the rest of that gesture.
            if (radius < strokeWidth || radius > this.radius) return false;
            double angleRadians = Math.atan2(y - yp, x - xp);
            // atan2 works in screen coordinates with y pointing down, so 360 minus its angle gives
            // a counter-clockwise hue. Right maps to 0 and up to 90 (atan2 gives -90, 450 mod
            // 360). Left maps to 180 and down to 270.
            int angleDeg = (int) Math.round(360 - Math.toDegrees(angleRadians)) % 360;
            if(angleDeg!=hue){
                hue = angleDeg;
                hsvBuffer[0] = hue;
                color = Color.HSVToColor(hsvBuffer);
                if(listener !=null){
                    try {
                        listener.onHueSelected(hue);
                    } catch (Exception e){
                        Logger.error(e);
                    }
                }
                postInvalidate();
            }
            return true;
        }
    }

    /*
     * Event Listener
     */

    public interface OnColorSelectedListener {
        void onHueSelected(int hue);
    }

}
