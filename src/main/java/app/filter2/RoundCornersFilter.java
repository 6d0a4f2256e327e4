/*
 * Paints the image through a clamped BitmapShader into a rounded rectangle of the same size,
 * leaving the pixels outside the curved corners transparent.
 */
package app.filter2;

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

import filter.ImageFilter;
import app.filterbase.IntParam;
import lib.image.bitmap.BitmapUtils;
import app.stringkeys.ResourceUtils;

class RoundCornersFilter extends ImageFilter {
	private final Paint roundPaint;

	public RoundCornersFilter(Context context, String name, String localizeKey)
	{
		super(context, name, localizeKey);

		addParam(new IntParam("Radius", ResourceUtils.getString(context, 161), 0, 1000, 100));

		roundPaint = createPaint();
	}

	@Override
	public Rect apply(Bitmap bitmap, Bitmap out, boolean preview)
	{
		int radius = ((IntParam)getParam(0)).getValue();

		// Radius 0..1000 maps to 0..0.5 of the shorter side, so 1000 rounds the shorter side into
		// a full semicircle; preview fixes 0.25. For example, 800x600 with radius 100 gives 0.05 *
		// 600 = 30px corners.
		float realRadius = (float)(preview ? 500 : radius) / 2000f;

		Canvas canvas = new Canvas(out);
		canvas.drawColor(0, PorterDuff.Mode.CLEAR);

		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		roundPaint.setShader(shader);
		Path path = new Path();
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int min = Math.min(w, h);
		RectF rect = new RectF(0, 0, w, h);
		float rx = (float)min * realRadius;
		path.addRoundRect(rect, rx, rx, Path.Direction.CW);

		canvas.drawPath(path, roundPaint);

		// Dropping the shader stops the reused paint from holding this bitmap's shader between
		// applies.
		roundPaint.setShader(null);

		BitmapUtils.releaseCanvas(canvas);

		return null;
	}

	@Override
	public int getFlags()
	{
		return 6145;
	}
}
