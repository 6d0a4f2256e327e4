/*
 * Removes a band between two fractional positions and joins the parts before and after it. The two
 * float parameters and the draggable CutOutGuide overlay hold the same fractions. syncParams
 * copies the guide into the parameters, and apply pushes the parameters back into the guide. The
 * returned rect is the shortened image in the output's top-left corner.
 */
package app.filter2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;

import app.shape.BaseShape;
import app.shape.CutOutGuide;
import app.stringkeys.ResourceUtils;
import filter.FloatParam;
import filter.ImageFilter;
import lib.image.bitmap.BitmapUtils;

/**
 * Cuts the band between two guide lines out of the image and joins the two remaining parts; the
 * lines are fractions of the width (of the height for CutOutYFilter).
 */
class CutOutXFilter extends ImageFilter {
    private final boolean alongX;
    private final CutOutGuide guide;
    private final Paint paint;
    private final Rect srcRect = new Rect();
    private final Rect dstRect = new Rect();

    public CutOutXFilter(Context context, String name, String localizeKey) {
        this(context, name, localizeKey, true);
    }

    protected CutOutXFilter(Context context, String name, String localizeKey, boolean alongX) {
        super(context, name, localizeKey);
        this.alongX = alongX;
        // Shows a fraction as pixels of the reference size; for example, 0.3 with a width of 1000
        // is shown as "300px".
        FloatParam.ValueFormatter formatter = new FloatParam.ValueFormatter() {
            @Override
            public String format(float value, int ref) {
                return String.valueOf(Math.round(value * ref)) + "px";
            }
        };
        FloatParam start = new FloatParam("Start", ResourceUtils.getString(context, 117) + "(1)", 0f, 1f, 0.3f);
        start.setFormatter(formatter);
        addParam(start);
        FloatParam end = new FloatParam("End", ResourceUtils.getString(context, 117) + "(2)", 0f, 1f, 0.7f);
        end.setFormatter(formatter);
        addParam(end);
        // The guide starts out at the parameters' default fractions, 0.3 and 0.7.
        guide = new CutOutGuide(context, alongX);
        guide.setFractions(start.getValue(), end.getValue());
        paint = createPaint();
    }

    /**
     * Gives the overlay priority: when the user has moved the guide, its fractions overwrite the
     * parameters and the method returns 2; otherwise it returns 0.
     */
    @Override
    public int syncParams(int vwidth, int vheight) {
        FloatParam start = (FloatParam) getParam(0);
        FloatParam end = (FloatParam) getParam(1);
        if (guide.getStartFraction() != start.getValue() || guide.getEndFraction() != end.getValue()) {
            start.setValue(guide.getStartFraction());
            end.setValue(guide.getEndFraction());
            return 2;
        }
        return 0;
    }

    /**
     * Sets each parameter's reference for the pixel formatter, using the view width when cutting
     * across the width and the height otherwise.
     */
    @Override
    protected void setParams(int vwidth, int vheight) {
        ((FloatParam) getParam(0)).setRefValue(alongX ? vwidth : vheight);
        ((FloatParam) getParam(1)).setRefValue(alongX ? vwidth : vheight);
    }

    @Override
    public Rect apply(Bitmap bitmap, Bitmap out, boolean preview) {
        float start = ((FloatParam) getParam(0)).getValue();
        float end = ((FloatParam) getParam(1)).getValue();
        guide.setFractions(start, end);
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int size = alongX ? w : h;
        // Min and max let the lines be in either order. For example, with a width of 1000, 0.3 and
        // 0.7 give p1=300 and p2=700, so columns 700..1000 are drawn at 300..600.
        int p1 = (int) (Math.min(start, end) * size);
        int p2 = (int) (Math.max(start, end) * size);
        Canvas canvas = new Canvas(out);
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        // The part before the band stays in place; the part after it moves back by the band.
        if (alongX) {
            srcRect.set(0, 0, p1, h);
            BitmapUtils.drawBitmapRect(canvas, bitmap, srcRect, srcRect, paint, false);
            srcRect.set(p2, 0, w, h);
            dstRect.set(p1, 0, p1 + w - p2, h);
        } else {
            srcRect.set(0, 0, w, p1);
            BitmapUtils.drawBitmapRect(canvas, bitmap, srcRect, srcRect, paint, false);
            srcRect.set(0, p2, w, h);
            dstRect.set(0, p1, w, p1 + h - p2);
        }
        BitmapUtils.drawBitmapRect(canvas, bitmap, srcRect, dstRect, paint, false);
        BitmapUtils.releaseCanvas(canvas);
        // The kept length is 1000 - 400 = 600 in the example. When the band covers everything, the
        // length would be 0, so it is raised to 1 to keep a non-empty rect.
        int rest = Math.max(size - (p2 - p1), 1);
        return alongX ? new Rect(0, 0, rest, h) : new Rect(0, 0, w, rest);
    }

    @Override
    public int getFlags() {
        return 6145;
    }

    @Override
    public BaseShape createOverlay(Context context) {
        return guide;
    }
}
