/*
 * Shrinks the source image to fit inside a frame of striped translucent bands and centers the
 * result in the destination. The band width is a fraction of the image's shorter side. The image
 * plus two bands is scaled uniformly to fit the destination, and the bands are drawn before the
 * image at that scale. apply returns the destination rectangle that the framed image covers.
 */
package app.effects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Shader;

import app.stringkeys.ResourceUtils;
import lib.image.bitmap.BitmapUtils;
import filter.ImageFilter;
import app.filterbase.IntParam;

class GradientEdge extends ImageFilter {

	public GradientEdge(
		Context context,
		String name,
		String title) {
		super(context, name, title);
		IntParam amountParam = new IntParam("Amount", ResourceUtils.getString(context, 158), 50, 1000, 200);
		amountParam.setScale(10000);
		addParam(amountParam);
		paint = createPaint();
	}

	private final Paint paint;

	@Override
	public int getFlags() {
		return 6145;
	}

	@Override
	public Rect apply(
		Bitmap src,
		Bitmap dst,
		boolean preview) {
		int amount = ((IntParam)getParam(0)).getValue();
		int w1 = src.getWidth();
		int h1 = src.getHeight();
		int w2 = dst.getWidth();
		int h2 = dst.getHeight();
		if ( preview ) {
			amount = 600;
		}
		// Amount is in ten-thousandths of the shorter side, and preview forces 600. Example: a
		// 1000×800 source at 200 gives width 16 and a framed size of 1032×832. scale is the
		// smaller of the two fit ratios, so the whole frame fits without distortion.
		int width = Math.min(w1, h1) * amount / 10000;
		float w5 = width * 2 + w1;
		float h5 = width * 2 + h1;
		float scale = Math.min((float)w2 / w5, (float)h2 / h5);
		w1 = (int)(scale * w5);
		h1 = (int)(scale * h5);
		int x1 = (w2 - w1) / 2;
		int y1 = (h2 - h1) / 2;
		Canvas canvas = new Canvas(dst);
		canvas.drawColor(0x0, PorterDuff.Mode.CLEAR);
		canvas.translate(x1, y1);
		canvas.clipRect(0, 0, w1, h1);
		float v1 = width * scale;
		float y5 = v1 / 2;
		final int colorStart = 0x80000000;
		final int colorEnd = 0x80ffffff;
		// MIRROR with a period of half the band width makes stripes that alternate between
		// translucent black and translucent white. The four bands overlap at the corners.
		paint.setShader(new LinearGradient(0, 0, 0, y5, colorStart, colorEnd, Shader.TileMode.MIRROR));
		canvas.drawRect(0, 0, w1, v1, paint);
		paint.setShader(new LinearGradient(0, h1, 0, h1 - y5, colorStart, colorEnd, Shader.TileMode.MIRROR));
		canvas.drawRect(0, h1 - v1, w1, h1, paint);
		paint.setShader(new LinearGradient(0, 0, y5, 0, colorStart, colorEnd, Shader.TileMode.MIRROR));
		canvas.drawRect(0, 0, v1, h1, paint);
		paint.setShader(new LinearGradient(w1, 0, w1 - y5, 0, colorStart, colorEnd, Shader.TileMode.MIRROR));
		canvas.drawRect(w1 - v1, 0, w1, h1, paint);
		// Scaling after the bands lets the image be drawn at its own pixel offset, width, which
		// lands just inside the bands.
		canvas.scale(scale, scale, 0, 0);
		paint.setShader((Shader)null);
		BitmapUtils.drawBitmapAntiAlias(canvas, src, width, width, paint, false);
		BitmapUtils.releaseCanvas(canvas);
		return new Rect(x1, y1, w1 + x1, h1 + y1);
	}

}
