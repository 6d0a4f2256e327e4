/*
 * Draws the source through a bitmap shader as a circle inscribed in the centred square from
 * SquareFilter.centerSquare. It returns that square, so the result is cut to the square, and the
 * corners outside the circle stay transparent.
 */
package app.filter2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Shader;

import filter.ImageFilter;
import lib.image.bitmap.BitmapUtils;

/**
 * Keeps the centred circle of the image: the square around it is the result, transparent outside
 * the circle.
 */
class CircleFilter extends ImageFilter {
    private final Paint paint;

    public CircleFilter(Context context, String name, String localizeKey) {
        super(context, name, localizeKey);
        paint = createPaint();
    }

    @Override
    public Rect apply(Bitmap bitmap, Bitmap out, boolean preview) {
        Rect square = SquareFilter.centerSquare(bitmap.getWidth(), bitmap.getHeight());
        Canvas canvas = new Canvas(out);
        // Clears the output first, because drawCircle paints only inside the circle.
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        // With CLAMP, edge pixels extend beyond the bitmap, but the circle never leaves the square
        // inside the image.
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        canvas.drawCircle(square.exactCenterX(), square.exactCenterY(), square.width() / 2.0f, paint);
        // Dropping the shader keeps the shared paint from holding a reference to this bitmap after
        // the call.
        paint.setShader(null);
        BitmapUtils.releaseCanvas(canvas);
        return square;
    }

    @Override
    public int getFlags() {
        return 6145;
    }
}
