/*
 * Applies a native zoom blur around a chosen centre. A radial mask controls where the blur shows.
 * The centre and radius are stored as ratios of the image and kept in step with a CenterGuideShape
 * overlay in both directions. syncParams copies overlay drags into the params, and apply pushes
 * the params back into the overlay. setParams gives each ratio its pixel reference so the
 * formatter can show it in pixels. apply first draws the mask into dst and then runs the native
 * blur.
 */
package app.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;

import filter.FloatParam;
import filter.ImageFilter;
import app.filterbase.IntParam;
import app.shape.BaseShape;
import app.shape.CenterGuideShape;
import app.stringkeys.ResourceUtils;
import lib.image.bitmap.BitmapUtils;
import lib.image.filter.jni.LNativeFilter;

class ZoomBlurFilter extends ImageFilter {
    /**
     * The mask stays fully transparent from the centre to half the radius, then fades to opaque
     * white (-1) at the radius. CLAMP keeps everything beyond the radius white.
     */
    private final float[] stops = {0, 0.5f, 1.0f};
    private final int[] colors = {0, 0, -1};
    private final Paint paint;
    private final CenterGuideShape gradientFilter;

    public ZoomBlurFilter(Context context, String title, String cat) {
        super(context, title, cat);
        IntParam intParam = new IntParam("Amount", ResourceUtils.getString(context, 158), 1, 100, 50);
        intParam.setScale(100);
        addParam(intParam);

        // Shows a 0..1 ratio as pixels of the width it receives. For example, 0.25 with 800 reads
        // as 200px.
        FloatParam.ValueFormatter unitFormat = new FloatParam.ValueFormatter() {
            @Override
            public String format(float value, int width) {
                return Math.round(value * width) + "px";
            }
        };
        FloatParam param1 = new FloatParam("CenterX", ResourceUtils.getString(context, 110) + "(X)", 0.0f, 1.0f, 0.5f);
        param1.setFormatter(unitFormat);
        addParam(param1);

        FloatParam param2 = new FloatParam("CenterY", ResourceUtils.getString(context, 110) + "(Y)", 0.0f, 1.0f, 0.5f);
        param2.setFormatter(unitFormat);
        addParam(param2);

        // The radius is a fraction of the shorter image side, up to 0.5, which is half that side.
        FloatParam param3 = new FloatParam("Radius", ResourceUtils.getString(context, 161), 0.0f, 0.5f, 0.1f);
        param3.setFormatter(unitFormat);
        addParam(param3);
        paint = createPaint();

        // The overlay starts from the parameter defaults and is given the radius slider's minimum
        // and maximum.
        gradientFilter = new CenterGuideShape(context);
        gradientFilter.setCenter(param1.getValue(), param2.getValue());
        gradientFilter.setRadiusRatio(param3.getValue());
        gradientFilter.setRatioRange(param3.getMinValue(), param3.getMaxValue());
    }

    /**
     * Copies the overlay's centre and radius into params 1 to 3 when any of them differs. It
     * returns 2 in that case and 0 otherwise, and the image size arguments are not used.
     */
    @Override
    public int syncParams(int imageWidth, int imageHeight) {
        FloatParam param1 = (FloatParam) getParam(1);
        FloatParam param2 = (FloatParam) getParam(2);
        FloatParam param3 = (FloatParam) getParam(3);
        float cx = gradientFilter.getCenterX2();
        float cy = gradientFilter.getCenterY2();
        float radius = gradientFilter.getRadiusRatio();

        if (cx != param1.getValue() || cy != param2.getValue() || radius != param3.getValue()) {
            param1.setValue(cx);
            param2.setValue(cy);
            param3.setValue(radius);
            return 2;
        }
        return 0;
    }

    /**
     * Sets the reference sizes: width for X, height for Y, and the shorter side for the radius.
     * These match the conversions apply makes.
     */
    @Override
    protected void setParams(int imageWidth, int imageHeight) {
        ((FloatParam) getParam(1)).setRefValue(imageWidth);
        ((FloatParam) getParam(2)).setRefValue(imageHeight);
        ((FloatParam) getParam(3)).setRefValue(Math.min(imageWidth, imageHeight));
    }

    @Override
    public int getFlags() {
        return 6145;
    }

    @Override
    public Rect apply(Bitmap src, Bitmap dst, boolean preview) {
        int zoom = ((IntParam) getParam(0)).getValue();

        float rx = ((FloatParam) getParam(1)).getValue();
        float ry = ((FloatParam) getParam(2)).getValue();
        float rz = ((FloatParam) getParam(3)).getValue();

        // Pushing the params into the overlay keeps it in step when a slider, not a drag, changed
        // them.
        gradientFilter.setCenter(rx, ry);
        gradientFilter.setRadiusRatio(rz);
        // For an 800 by 600 image with ratios 0.5, 0.5 and 0.1, this gives cx 400, cy 300 and
        // radius 60.
        int cx = (int) (src.getWidth() * rx);
        int cy = (int) (src.getHeight() * ry);
        int radius = (int) (Math.min(src.getWidth(), src.getHeight()) * rz);
        // Clamped to 1 because a radius of 0, from a ratio of 0 or a tiny image, would make the
        // RadialGradient constructor throw.
        radius = Math.max(radius, 1);
        // Draw the radial mask into dst; the native blur reads it from there.
        Canvas canvas = new Canvas(dst);
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        paint.setShader(new RadialGradient(cx, cy, radius, colors, stops, Shader.TileMode.CLAMP));
        canvas.drawPaint(paint);
        // Clearing the shader leaves the shared paint plain for the next apply.
        paint.setShader(null);

        BitmapUtils.releaseCanvas(canvas);
        LNativeFilter.applyZoomBlur(src, dst, cx, cy, zoom, true);
        return null;
    }

    /**
     * Returns the same shape instance that syncParams reads, so drags on the overlay reach the
     * params.
     */
    @Override
    public BaseShape createOverlay(Context context) {
        return gradientFilter;
    }
}
