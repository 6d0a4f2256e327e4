/*
 * Lets the user pick an opaque colour with a hue and saturation wheel beside a vertical brightness
 * bar. Touching either view updates that view's own fields and calls its listener, and updateColor
 * then reads hue, saturation and brightness from both views, converts them with Color.HSVToColor
 * and passes the result to performAction. The reverse path, updateState then refresh, splits a
 * colour into HSV and pushes it into the views without firing their listeners. The shared hsv
 * array and the color field hold the last colour from either direction.
 */
package lib.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import logging.Logger;
import app.resources3.DrawableIds;
import app.stringkeys.ResourceUtils;

class HsvColorPicker extends AbstractToolItem {
    /**
     * Scratch HSV triple shared by updateColor and refresh: hue in degrees, saturation and
     * brightness in 0..1.
     */
    private final float[] hsv = new float[3];
    private final HueWheelView wheel;
    private final ValueBarView valueBar;
    /**
     * Always stored with the alpha byte forced to 0xff.
     */
    private int color;

    public HsvColorPicker(Context context) {
        super(context);
        setOrientation(LinearLayout.HORIZONTAL);
        this.wheel = new HueWheelView(context);
        this.valueBar = new ValueBarView(context);
        // Weights 9 and 1 give the wheel nine tenths of the width and the bar one tenth; the wheel
        // also gets an 8dp end margin.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            0,
            ViewGroup.LayoutParams.MATCH_PARENT,
            9.0f
        );
        params.setMarginEnd(ResourceUtils.dpToPx(context, 8));
        addView(this.wheel, params);
        addView(this.valueBar, new LinearLayout.LayoutParams(
            0,
            ViewGroup.LayoutParams.MATCH_PARENT,
            1.0f
        ));
        // Both listeners rebuild the colour from both views, so a change in either is combined
        // with the other's current state.
        this.wheel.setListener(new HueWheelView.OnHueChangedListener() {
            @Override
            public void onHueSaturationChanged(float hue, float saturation) {
                updateColor();
            }
        });
        this.valueBar.setListener(new ValueBarView.OnValueChangedListener() {
            @Override
            public void onValueChanged(float value) {
                updateColor();
            }
        });
        // Shows the starting colour, 0 until updateState; colorToHSV of 0 gives hue 0, saturation
        // 0 and brightness 0, so the marker starts at the wheel centre and the bar at the bottom.
        refresh();
    }

    private void updateColor() {
        this.hsv[0] = this.wheel.getHue();
        this.hsv[1] = this.wheel.getSaturation();
        this.hsv[2] = this.valueBar.getValue();
        // The OR forces the alpha byte to 0xff, so the colour passed on is always opaque.
        int newColor = Color.HSVToColor(this.hsv) | 0xff000000;
        this.color = newColor;
        performAction(newColor);
    }

    @Override
    public Drawable getIcon() {
        return ResourceUtils.getDrawable(getContext(), DrawableIds.COLOR_WHEEL);
    }

    @Override
    public String getTitle() {
        return "Wheel";
    }

    @Override
    public String getSubtitle() {
        return null;
    }

    @Override
    public void updateState(int color2) {
        // Example: 0x00336699 is stored as 0xff336699.
        this.color = color2 | 0xff000000;
        refresh();
    }

    /**
     * setHueSaturation and setValue do not call the listeners, so refresh never loops back into
     * performAction.
     */
    @Override
    public void refresh() {
        Color.colorToHSV(this.color, this.hsv);
        this.wheel.setHueSaturation(this.hsv[0], this.hsv[1]);
        this.valueBar.setValue(this.hsv[2]);
    }

    /**
     * A vertical brightness slider, white at the top and black at the bottom, with a framed marker
     * at the current value.
     */
    private static class ValueBarView extends View {
        private final int margin;
        private final Paint fillPaint;
        private final Paint strokePaint;
        private OnValueChangedListener listener;
        private LinearGradient gradient;
        private int height;
        /**
         * Brightness in 0..1, where 1 sits at the top margin.
         */
        private float value;

        public ValueBarView(Context context) {
            super(context);
            this.margin = ResourceUtils.dpToPx(context, 10);
            Paint paint = new Paint();
            this.fillPaint = paint;
            paint.setAntiAlias(true);
            this.fillPaint.setDither(false);
            this.fillPaint.setColor(-1);
            this.fillPaint.setStyle(Paint.Style.FILL);
            Paint paint2 = new Paint();
            this.strokePaint = paint2;
            paint2.setAntiAlias(true);
            this.strokePaint.setDither(false);
            this.strokePaint.setColor(-1);
            this.strokePaint.setStyle(Paint.Style.STROKE);
            this.strokePaint.setStrokeWidth((float) ResourceUtils.dpToPx(context, 2));
        }

        public float getValue() {
            return this.value;
        }

        public void setListener(OnValueChangedListener listener) {
            this.listener = listener;
        }

        public void setValue(float value) {
            this.value = value;
            postInvalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int width = getWidth();
            int height = getHeight();
            // The gradient is rebuilt only on the first draw or after a height change; CLAMP
            // carries pure white and black out into the top and bottom margins.
            if (this.gradient == null || this.height != height) {
                this.height = height;
                this.gradient = new LinearGradient(0.0f, (float) this.margin, 0.0f, (float) (this.height - this.margin), -1, -16777216, Shader.TileMode.CLAMP);
            }
            this.fillPaint.setShader(this.gradient);
            canvas.drawPaint(this.fillPaint);
            this.fillPaint.setShader(null);
            // Maps value 1 to y = margin and 0 to y = height - margin. Example: height 220, margin
            // 10 and value 0.25 give 10 + 0.75 × 200 = 160.
            float y = ((float) this.margin) + ((this.value - 1.0f) * ((float) (height - (this.margin * 2))) * -1.0f);
            // Insets the marker by one and a half stroke widths on each side, keeping its outline
            // within the view width and within the band of 2 × margin around y.
            float f = this.strokePaint.getStrokeWidth() * 1.5f;
            // A black outline over the lighter upper half and a white one over the darker lower
            // half.
            this.strokePaint.setColor(((double) this.value) > 0.5d ? -16777216 : -1);
            canvas.drawRect(f, (y - ((float) this.margin)) + f, ((float) width) - f, (((float) this.margin) + y) - f, this.strokePaint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // DOWN (0), UP (1) and MOVE (2) all set the value, and returning true keeps the rest
            // of the gesture coming to this view.
            switch (event.getActionMasked()) {
                case 0:
                case 1:
                case 2:
                    float y = event.getY() - ((float) this.margin);
                    float height = (float) (getHeight() - (this.margin * 2));
                    // Clamps the touch into the track and inverts it. Example: height 220, margin
                    // 10 and a touch at y 60 give (200 − 50) / 200 = 0.75.
                    float value2 = (height - Math.min(Math.max(y, 0.0f), height)) / height;
                    if (value2 != this.value) {
                        this.value = value2;
                        if (this.listener != null) {
                            // Listener exceptions are logged and swallowed, and the bar still
                            // redraws.
                            try {
                                this.listener.onValueChanged(value2);
                            } catch (Exception ex) {
                                Logger.error(ex);
                            }
                        }
                        postInvalidate();
                    }
                    return true;
                default:
                    return false;
            }
        }

        public interface OnValueChangedListener {
            void onValueChanged(float value);
        }
    }

    /**
     * A hue and saturation disc: hue is the angle around the centre and saturation the distance
     * from it.
     */
    private static class HueWheelView extends View {
        private final Paint fillPaint;
        private final Paint strokePaint;
        /**
         * Only hue and saturation change here; brightness stays 1, so the stroke contrast is
         * judged on the fully bright colour.
         */
        private final float[] hsv = {0.0f, 1.0f, 1.0f};
        private final int margin;
        private OnHueChangedListener listener;
        private SweepGradient hueGradient;
        private RadialGradient saturationGradient;
        /**
         * Radius in pixels, half the smaller side. Only onDraw sets it, so before the first draw
         * it is 0 and every radius below falls back to 1.
         */
        private int size;

        public HueWheelView(Context context) {
            super(context);
            this.margin = ResourceUtils.dpToPx(context, 10);
            Paint paint = new Paint();
            this.fillPaint = paint;
            paint.setAntiAlias(true);
            this.fillPaint.setDither(false);
            this.fillPaint.setColor(-1);
            this.fillPaint.setStyle(Paint.Style.FILL);
            Paint paint2 = new Paint();
            this.strokePaint = paint2;
            paint2.setAntiAlias(true);
            this.strokePaint.setDither(false);
            this.strokePaint.setColor(-1);
            this.strokePaint.setStyle(Paint.Style.STROKE);
            this.strokePaint.setStrokeWidth((float) ResourceUtils.dpToPx(context, 2));
            float[] values = this.hsv;
            values[0] = 0.0f;
            values[1] = 1.0f;
            updateStrokeColor();
        }

        private void updateStrokeColor() {
            this.strokePaint.setColor(ColorUtils.isLightHsv(this.hsv) ? -16777216 : -1);
        }

        /**
         * Drops both cached shaders whenever the radius changes, then builds any missing one
         * centred at (size, size), the centre of the wheel's bounding square.
         */
        private void updateShaders(int newSize) {
            if (newSize != this.size) {
                this.size = newSize;
                this.hueGradient = null;
                this.saturationGradient = null;
            }
            if (this.hueGradient == null) {
                int[] colors = new int[13];
                float[] color = {0.0f, 1.0f, 1.0f};
                // Hues run counter-clockwise in 30 degree steps; the last stop closes the circle.
                for (int i = 0; i < 13; i++) {
                    color[0] = (float) ((360 - (i * 30)) % 360);
                    colors[i] = Color.HSVToColor(color);
                }
                colors[12] = colors[0];
                this.hueGradient = new SweepGradient((float) this.size, (float) this.size, colors, null);
            }
            if (this.saturationGradient == null) {
                // Opaque white at the centre fading to fully transparent white at the usable
                // radius, which washes the hue layer toward white near the middle; Math.max keeps
                // the radius positive, as RadialGradient requires.
                this.saturationGradient = new RadialGradient((float) this.size, (float) this.size, Math.max(this.size - this.margin, 1), -1, 16777215, Shader.TileMode.CLAMP);
            }
        }

        public float getHue() {
            return this.hsv[0];
        }

        public float getSaturation() {
            return this.hsv[1];
        }

        public void setHueSaturation(float hue, float saturation) {
            this.hsv[0] = hue;
            this.hsv[1] = saturation;
            updateStrokeColor();
            postInvalidate();
        }

        public void setListener(OnHueChangedListener listener) {
            this.listener = listener;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int width = getWidth();
            int height = getHeight();
            float centerX = 0.5f * ((float) width);
            float centerY = 0.5f * ((float) height);
            updateShaders(Math.min(width, height) / 2);
            canvas.save();
            // Moves the origin to the top-left of the centred square, so the shaders built around
            // (size, size) line up with the drawn circles.
            canvas.translate(centerX - ((float) this.size), centerY - ((float) this.size));
            this.fillPaint.setShader(this.hueGradient);
            // The hue sweep is drawn first and the white overlay on top; in the other order the
            // overlay would be hidden.
            canvas.drawCircle((float) this.size, (float) this.size, (float) this.size, this.fillPaint);
            this.fillPaint.setShader(this.saturationGradient);
            canvas.drawCircle((float) this.size, (float) this.size, (float) this.size, this.fillPaint);
            this.fillPaint.setShader(null);
            canvas.restore();
            // Screen y grows downward, so 360 − hue makes hue increase counter-clockwise. Example:
            // hue 90 gives 270 degrees, cos 0 and sin −1, a marker straight above the centre.
            double angle = (360.0d - ((double) this.hsv[0])) * 3.141592653589793d / 180.0d;
            // Saturation scales the distance up to the usable radius size − margin, keeping the
            // marker inside the wheel.
            double dist = Math.max(this.size - this.margin, 1) * this.hsv[1];
            // The marker radius leaves room for half the stroke width, so its outline stays within
            // margin.
            canvas.drawCircle(((float) (Math.cos(angle) * dist)) + centerX, ((float) (Math.sin(angle) * dist)) + centerY, ((float) this.margin) - (this.strokePaint.getStrokeWidth() * 0.5f), this.strokePaint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case 0:
                case 1:
                case 2:
                    float x = event.getX();
                    float y = event.getY();
                    float centerX = 0.5f * ((float) getWidth());
                    float centerY = 0.5f * ((float) getHeight());
                    float dx = x - centerX;
                    float dy = y - centerY;
                    // Touches beyond the usable radius are clamped to its edge, which gives
                    // saturation 1.
                    float dist = Math.min((float) Math.sqrt((double) ((dx * dx) + (dy * dy))), (float) Math.max(this.size - this.margin, 1));
                    // The inverse of the drawing angle. Example: a touch straight above the centre
                    // has atan2 of −90 degrees, so 360 + 90 = 450 and 450 % 360 = 90.
                    float hue2 = ((float) (360.0d - Math.toDegrees(Math.atan2((double) dy, (double) dx)))) % 360.0f;
                    float sat = Math.max(0.0f, Math.min(1.0f, dist / ((float) Math.max(this.size - this.margin, 1))));
                    // Only a real change updates the stroke, notifies the listener and redraws.
                    if (hue2 != this.hsv[0] || sat != this.hsv[1]) {
                        this.hsv[0] = hue2;
                        this.hsv[1] = sat;
                        updateStrokeColor();
                        OnHueChangedListener onHueChangedListener = this.listener;
                        if (onHueChangedListener != null) {
                            try {
                                onHueChangedListener.onHueSaturationChanged(this.hsv[0], this.hsv[1]);
                            } catch (Exception ex) {
                                Logger.error(ex);
                            }
                        }
                        postInvalidate();
                    }
                    return true;
                default:
                    return false;
            }
        }

        public interface OnHueChangedListener {
            void onHueSaturationChanged(float hue, float saturation);
        }
    }
}
