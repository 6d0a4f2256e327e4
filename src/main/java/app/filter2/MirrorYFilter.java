/*
 * Mirrors the top or bottom part of the image across a horizontal line placed at a 0..1 fraction
 * of the height. The line position lives both in the PositionY param and in a MirrorGuide overlay.
 * apply copies the param into the guide, and syncParams copies a dragged guide position back into
 * the param. A Reference choice picks which part survives, with Auto deciding from the position.
 */
package app.filter2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;

import filter.ChoiceParam;
import filter.FloatParam;
import filter.ImageFilter;
import lib.image.bitmap.BitmapUtils;
import app.shape.BaseShape;
import app.shape.MirrorGuide;
import app.stringkeys.ResourceUtils;

class MirrorYFilter extends ImageFilter {
    private final MirrorGuide positionProcessor;
    private final Paint paint;
    /**
     * Serves as both the source and the destination rectangle for the two draws, so the kept part
     * is copied without scaling.
     */
    private final Rect clipRect;

    public MirrorYFilter(Context context, String name, String localizeKey) {
        super(context, name, localizeKey);

        FloatParam position = new FloatParam("PositionY", ResourceUtils.getString(context, 117), 0f, 1f, 0.5f);
        position.setFormatter(new FloatParam.ValueFormatter() {
            @Override
            public String format(float value, int ref) {
                return String.valueOf(Math.round(value * ref)) + "px";
            }
        });

        addParam(position);
        addParam(new ChoiceParam("Reference", ResourceUtils.getString(context, 121), new ChoiceParam.ChoiceOption[]{
                new ChoiceParam.ChoiceOption("Auto", ResourceUtils.getString(context, 122)),
                new ChoiceParam.ChoiceOption("Top", ResourceUtils.getString(context, 112)),
                new ChoiceParam.ChoiceOption("Bottom", ResourceUtils.getString(context, 114))
        }, 0));

        paint = createPaint();
        // Constructed with false, where MirrorXFilter passes true; that flag is the only
        // difference between the two guides.
        positionProcessor = new MirrorGuide(context, false);
        positionProcessor.setPosition(position.getValue());
        clipRect = new Rect();
    }

    @Override
    public int syncParams(int vwidth, int vheight) {
        FloatParam position = (FloatParam) getParam(0);
        float pos = positionProcessor.getPosition();
        if (pos != position.getValue()) {
            position.setValue(pos);
            // Reports 2 when the guide's position was copied into the param, and 0 when they
            // already agreed.
            return 2;
        }

        return 0;
    }

    @Override
    protected void setParams(int vwidth, int vheight) {
        ((FloatParam) getParam(0)).setRefValue(vheight);
    }

    @Override
    public Rect apply(Bitmap bitmap, Bitmap out, boolean preview) {
        float position = ((FloatParam) getParam(0)).getValue();
        int reference = ((ChoiceParam)getParam(1)).getSelectedIndex();

        positionProcessor.setPosition(position);

        Canvas canvas = new Canvas(out);
        // The clear matters because some rows may receive nothing. With Top and the line at 200 of
        // 800, rows 0..200 are copied onto 200..400, and 400..800 must be left transparent.
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int pos = (int) (position * h);
        boolean bottom = false;
        switch (reference) {
            // Auto keeps the taller part: a line above the middle keeps the bottom, and a line at
            // or below it keeps the top. Index 1 (Top) leaves bottom false.
            case 0:
                bottom = position < 0.5f;
                break;
            case 2:
                bottom = true;
                break;
        }

        if (bottom) {
            clipRect.set(0, pos, w, h);
            BitmapUtils.drawBitmapRect(canvas, bitmap, clipRect, clipRect, paint, false);

            // scale(1, -1) about y = pos maps y to 2*pos - y. With pos 200 and h 800, the kept
            // 200..800 lands on -400..200, covering the whole top strip.
            canvas.scale(1, -1, 0, pos);
            BitmapUtils.drawBitmapRect(canvas, bitmap, clipRect, clipRect, paint, false);
        } else {
            clipRect.set(0, 0, w, pos);
            BitmapUtils.drawBitmapRect(canvas, bitmap, clipRect, clipRect, paint, false);

            canvas.scale(1, -1, 0, pos);
            BitmapUtils.drawBitmapRect(canvas, bitmap, clipRect, clipRect, paint, false);
        }

        BitmapUtils.releaseCanvas(canvas);

        return null;
    }

    @Override
    public int getFlags() {
        return 6145;
    }

    @Override
    public BaseShape createOverlay(Context context) {
        return positionProcessor;
    }
}
