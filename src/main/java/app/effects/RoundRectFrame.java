/*
 * Frames the source image with rounded rectangles. A colored outer rounded rectangle fills the
 * destination, and an inner one inset by the thickness shows the source image through a bitmap
 * shader. The inner corner radius is a percentage of half the inner short side. The outer radius
 * is derived from the inner radius and the inset, so the two corners stay in proportion. The path
 * and rect fields are reused for each shape.
 */
package app.effects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import app.stringkeys.ResourceUtils;
import lib.image.bitmap.BitmapUtils;
import lib.image.filter.ColorOption;
import filter.ImageFilter;
import app.filterbase.IntParam;

class RoundRectFrame extends ImageFilter {

	public RoundRectFrame(
		Context context,
		String name,
		String title) {
		super(context, name, title);
		IntParam border = new IntParam("Thickness", ResourceUtils.getString(context, 157), 0, 100, 10);
		border.setScale(100);
		addParam(border);
		IntParam round = new IntParam("Radius", ResourceUtils.getString(context, 162), 0, 100, 15);
		round.setScale(100);
		addParam(round);
		addParam(new ColorOption("Color", ResourceUtils.getString(context, 141), 0xffffffff, 3));
		paint = createPaint();
		paint.setStyle(Paint.Style.FILL);
		path = new Path();
		rect = new RectF();
	}

	private final Paint paint;
	private final Path path;
	private final RectF rect;

	@Override
	public int getFlags() {
		return 6145;
	}

	@Override
	public Rect apply(
		Bitmap src,
		Bitmap dst,
		boolean preview) {
		int border = ((IntParam)getParam(0)).getValue();
		int radius = ((IntParam)getParam(1)).getValue();
		int color1 = ((ColorOption)getParam(2)).getColor();
		if ( preview ) {
			border = 30;
			radius = 35;
		}
		int w1 = src.getWidth();
		int h1 = src.getHeight();
		int w2 = dst.getWidth();
		int h2 = dst.getHeight();
		// Example: 800×600 with thickness 10 and radius 15 gives an inset of 15 and an inner
		// radius of (600 − 30) × 15 / 200 = 42.75. Radius 100 makes the inner corner radius half
		// the inner short side.
		float r1 = Math.min(w1, h1);
		float dim1 = r1;
		dim1 *= border;
		dim1 /= 400.0f;
		float dim2 = r1 - dim1 * 2;
		dim2 *= radius;
		dim2 /= 200.0f;
		Canvas canvas = new Canvas(dst);
		canvas.drawColor(0x0, PorterDuff.Mode.CLEAR);
		// Outer radius = inner + inset − inset·tan((1 − radius/100)·π/8). Continuing the example,
		// tan(0.334) ≈ 0.347, so r2 ≈ 5.2 and r3 ≈ 52.5. At radius 100 the angle is zero and r3 is
		// inner + inset, and at radius 0 the outer corners are square.
		double angle1 = (1 - (radius / 100.0)) * (Math.PI / 8);
		float r2 = (float)(dim1 * Math.tan(angle1));
		float r3 = 0;
		if ( radius > 0 ) {
			r3 = dim2 + dim1 - r2;
		}
		path.reset();
		rect.set(0, 0, w2, h2);
		path.addRoundRect(rect, r3, r3, Path.Direction.CW);
		path.close();
		paint.setColor(color1);
		canvas.drawPath(path, paint);
		path.reset();
		rect.set(dim1, dim1, w2 - dim1, h2 - dim1);
		path.addRoundRect(rect, dim2, dim2, Path.Direction.CW);
		path.close();
		BitmapShader pShader = new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		paint.setShader(pShader);
		paint.setColor(0xffffffff);
		canvas.drawPath(path, paint);
		paint.setShader((Shader)null);
		BitmapUtils.releaseCanvas(canvas);
		return null;
	}

}
