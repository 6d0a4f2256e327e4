/*
 * Runs an image filter over a bitmap, optionally after a color adjustment, and returns a new
 * bitmap of the same size and config. Subclasses supply the filter for the given FilterData, along
 * with the names, labels and options around it. process asks createFilter for a filter, draws the
 * adjustment through one reused Paint into a temporary copy, then lets the filter write into a
 * fresh output bitmap.
 */
package app.shape;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import filter.ImageFilter;
import lib.exception.LException;
import lib.image.bitmap.BitmapUtils;

import java.util.ArrayList;

public abstract class BitmapEffect {

    /**
     * Shared by every color-filter draw; a color filter is set on it only for the length of one
     * draw.
     */
    private final Paint paint;

    public BitmapEffect() {
        Paint filterPaint = new Paint();
        filterPaint.setAntiAlias(true);
        filterPaint.setDither(false);
        filterPaint.setFilterBitmap(true);
        this.paint = filterPaint;
    }

    /**
     * Draws input onto a new bitmap with the adjustment's color filter, then clears the filter so
     * the shared paint carries nothing into later draws; the caller owns the returned bitmap.
     */
    private Bitmap applyColorFilter(Bitmap input, ColorAdjustment adjustment) throws LException {
        Bitmap output = BitmapUtils.createBitmap(input.getWidth(), input.getHeight(), input.getConfig());
        Canvas canvas = new Canvas(output);
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        this.paint.setColorFilter(adjustment.getColorFilter());
        BitmapUtils.drawBitmapAntiAlias(canvas, input, 0.0f, 0.0f, this.paint, false);
        this.paint.setColorFilter(null);
        BitmapUtils.releaseCanvas(canvas);
        return output;
    }

    public abstract ImageFilter createFilter(FilterData data);

    public abstract void configure(ImageFilter filter, FilterData data);

    public abstract String[] getNames();

    public abstract int getIndex(ImageFilter filter);

    public abstract String describe(ImageFilter filter);

    public abstract String getLabel(int index);

    public abstract ArrayList<ImageFilter> getOptionsList();

    public Bitmap process(Bitmap input, ColorAdjustment adjustment, FilterData data) throws LException {
        ImageFilter filter = createFilter(data);
        // With no filter, an unchanged adjustment yields null, meaning nothing to produce;
        // otherwise the result is only the color-adjusted copy.
        if (filter == null) {
            if (adjustment.isDefault()) {
                return null;
            }
            return applyColorFilter(input, adjustment);
        }

        Bitmap adjusted = null;
        if (!adjustment.isDefault()) {
            adjusted = applyColorFilter(input, adjustment);
        }

        // On failure, including a missing native library, the partial output is recycled and the
        // error is rethrown wrapped. The temporary adjusted bitmap is recycled either way, because
        // the filter wrote its result into output.
        Bitmap output = null;
        try {
            output = BitmapUtils.createBitmap(input.getWidth(), input.getHeight(), input.getConfig());
            filter.setSize(input.getWidth(), input.getHeight());
            filter.prepare();
            filter.apply(adjusted != null ? adjusted : input, output, false);
            return output;
        } catch (Exception | UnsatisfiedLinkError e) {
            BitmapUtils.recycleBitmap(output);
            throw LException.wrap(e);
        } finally {
            if (adjusted != null) {
                BitmapUtils.recycleBitmap(adjusted);
            }
        }
    }
}
