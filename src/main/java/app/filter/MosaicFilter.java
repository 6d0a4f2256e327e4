/*
 * Pixelates the image in native code with a block size scaled from the shorter side of the image.
 * When that size truncates to 0, it copies the image with an anti-aliased draw instead.
 */
package app.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import app.stringkeys.ResourceUtils;
import filter.ImageFilter;
import app.filterbase.IntParam;
import lib.image.bitmap.BitmapUtils;
import lib.image.filter.jni.LNativeFilter;

class MosaicFilter extends ImageFilter
{
    private final Paint paint;

    public MosaicFilter(final Context context, final String name, final String label) {
        super(context, name, label);
        final IntParam intParam = new IntParam("Amount", ResourceUtils.getString(context, 158), 1, 100, 50);
        intParam.setScale(100);
        this.addParam(intParam);
        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(false);
        paint.setFilterBitmap(true);
        this.paint = paint;
    }

    @Override
    public Rect apply(final Bitmap bitmap, final Bitmap outputBitmap, final boolean preview) {
        final int amount = ((IntParam)this.getParam(0)).getValue();
        // Previews use a fixed amount of 75. For example, a 1000×800 image at amount 50 gives (825
        // / 50) × 1.5 = 24.75, so the block size is 24.
        final int blockSize = (int)((Math.min(bitmap.getWidth(), bitmap.getHeight()) + 25) / 50.0f * (((preview ? 75 : amount) * 3.0) / 100.0));
        // Small images can reach 0: a shorter side of 10 at amount 1 gives 0.7 × 0.03, which
        // truncates to 0.
        if (blockSize <= 0) {
            final Canvas canvas = new Canvas(outputBitmap);
            BitmapUtils.drawBitmapAntiAlias(canvas, bitmap, 0.0f, 0.0f, this.paint, false);
            BitmapUtils.releaseCanvas(canvas);
        }
        else {
            LNativeFilter.applyPixelate(bitmap, outputBitmap, blockSize);
        }
        return null;
    }

    @Override
    public int getFlags() {
        return 6151;
    }
}
