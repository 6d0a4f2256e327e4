/*
 * Shears the image about its centre by two angles given in tenths of a degree. It then shrinks the
 * result along any axis where the sheared bounds would exceed the original size, so the whole
 * image stays visible.
 */
package app.filter2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;

import filter.ImageFilter;
import app.filterbase.IntParam;
import lib.image.bitmap.BitmapUtils;
import app.stringkeys.ResourceUtils;

class SkewFilter extends ImageFilter {
	private final RectF bounds;
	private final Matrix skewMatrix;
	private final Paint paint;

	public SkewFilter(Context context, String name, String localizeKey)
	{
		super(context, name, localizeKey);

		IntParam param = new IntParam("AmountX", ResourceUtils.getString(context, 127), -450, 450, 0);
		param.setValue(900);
		addParam(param);

		param = new IntParam("AmountY", ResourceUtils.getString(context, 128), -450, 450, 0);
		param.setValue(900);
		addParam(param);

		paint = createPaint();
		bounds = new RectF();
		skewMatrix = new Matrix();
	}

	@Override
	public Rect apply(Bitmap bitmap, Bitmap out, boolean preview)
	{
		int x = ((IntParam)getParam(0)).getValue();
		int y = ((IntParam)getParam(1)).getValue();

		// Preview replaces the user's x with a fixed 22.5-degree shear, while the user's y is
		// kept.
		if(preview)
			x = 225;

		//Max = tan(45) = 1;
		float sx = (float)Math.tan(-(double)x * Math.PI * 2.0 / 3600.0);
		// Tenths of a degree are converted to radians before taking the tangent; only the x angle
		// is negated.
		float sy = (float)Math.tan((double)y * Math.PI * 2.0 / 3600.0);

		int w = bitmap.getWidth();
		int h = bitmap.getHeight();

		skewMatrix.reset();
		skewMatrix.postSkew(sx, sy, (float)w / 2f, (float)h / 2f);

		RectF bounds = this.bounds;
		bounds.left = 0f;
		bounds.top = 0f;
		bounds.right = w;
		bounds.bottom = h;
		skewMatrix.mapRect(bounds);

		int bw = (int)bounds.width();
		int bh = (int)bounds.height();

		float srx = 1f;
		float sry = 1f;
		// The scale only ever shrinks. At 1000x600 with x 450 (tangent -1), the skewed bounds are
		// 1600 wide, so srx is 0.625 and sry stays 1.
		if(bw > w)
			srx = (float)w / (float)bw;
		if(bh > h)
			sry = (float)h / (float)bh;

		skewMatrix.postScale(srx, sry, (float)w / 2f, (float)h / 2f);

		Canvas canvas = new Canvas(out);
		canvas.drawColor(0, PorterDuff.Mode.CLEAR);

		canvas.setMatrix(skewMatrix);
		// Antialiasing is requested only when the skew leaves the matrix non-rectangle-preserving.
		BitmapUtils.drawBitmapAntiAlias(canvas, bitmap, 0, 0, paint, !skewMatrix.rectStaysRect());

		BitmapUtils.releaseCanvas(canvas);

		return null;
	}

	@Override
	public int getFlags()
	{
		return 6145;
	}
}
