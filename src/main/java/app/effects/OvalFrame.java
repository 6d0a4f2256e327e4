/*
 * Draws the source image inside an oval that fills the destination, surrounded by a ring of solid
 * color. The full-size oval is filled with the color first. A smaller oval, inset by the
 * thickness, is then filled through a bitmap shader of the source, so the image shows only inside
 * it. The corners outside the outer oval stay transparent.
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

class OvalFrame extends ImageFilter {

	public OvalFrame(
		Context context,
		String name,
		String title) {
		super(context, name, title);
		IntParam border = new IntParam("Thickness", ResourceUtils.getString(context, 157), 0, 100, 10);
		border.setScale(100);
		addParam(border);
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
		int color1 = ((ColorOption)getParam(1)).getColor();
		if ( preview ) {
			border = 30;
		}
		int w1 = src.getWidth();
		int h1 = src.getHeight();
		int w2 = dst.getWidth();
		int h2 = dst.getHeight();
		// The inset is the given percent of the shorter source side divided by four, and preview
		// forces 30. Example: 800×600 at 10 gives an inset of 15 px.
		float dim1 = Math.min(w1, h1);
		dim1 *= border;
		dim1 /= 400.0f;
		Canvas canvas = new Canvas(dst);
		canvas.drawColor(0x0, PorterDuff.Mode.CLEAR);
		path.reset();
		rect.set(0, 0, w2, h2);
		path.addOval(rect, Path.Direction.CW);
		path.close();
		paint.setColor(color1);
		canvas.drawPath(path, paint);
		path.reset();
		rect.set(dim1, dim1, w2 - dim1, h2 - dim1);
		path.addOval(rect, Path.Direction.CW);
		path.close();
		// The shader maps source pixels one to one from the canvas origin, and CLAMP repeats the
		// edge pixels where the destination is larger.
		BitmapShader pShader = new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		paint.setShader(pShader);
		// Opaque white is set so the paint's own alpha does not fade the shader.
		paint.setColor(0xffffffff);
		canvas.drawPath(path, paint);
		paint.setShader((Shader)null);
		BitmapUtils.releaseCanvas(canvas);
		return null;
	}

}
