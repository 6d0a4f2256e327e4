/*
 * Warps the image into a quadrilateral by moving the corners of one vertical edge and one
 * horizontal edge inward, then draws through a rect-to-quad matrix. A negative AmountX acts on the
 * left edge and a positive one on the right; a negative AmountY acts on the top and a positive one
 * on the bottom. Stretch scales down the pull along one axis only.
 */
package app.filter2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;

import filter.FloatParam;
import filter.ImageFilter;
import app.filterbase.IntParam;
import filters.MatrixUtils;
import lib.image.bitmap.BitmapUtils;
import app.stringkeys.ResourceUtils;

class PerspectiveFilter extends ImageFilter {
	private final Matrix matrix;
	private final Paint paint;
	/**
	 * Reused corner buffer: indices 0-1 are top-left, 2-3 top-right, 4-5 bottom-right and 6-7
	 * bottom-left.
	 */
	private final float[] points;

	public PerspectiveFilter(Context context, String name, String localizeKey)
	{
		super(context, name, localizeKey);

		FloatParam.ValueFormatter formatter = new FloatParam.ValueFormatter()
		{
			@Override
			public String format(float value, int ref)
			{
				return String.valueOf(Math.round(value * ref)) + "px";
			}
		};
		FloatParam amount = new FloatParam("AmountX", ResourceUtils.getString(context, 127), -0.25f, 0.25f, 0f);
		amount.setFormatter(formatter);
		addParam(amount);
		amount = new FloatParam("AmountY", ResourceUtils.getString(context, 128), -0.25f, 0.25f, 0f);
		amount.setFormatter(formatter);
		addParam(amount);
		addParam(new IntParam("Stretch", ResourceUtils.getString(context, 134), -100, 100, 0));

		matrix = new Matrix();
		paint = createPaint();
		points = new float[9];
	}

	@Override
	protected void setParams(int vwidth, int vheight)
	{
		((FloatParam)getParam(0)).setRefValue(vwidth);
		((FloatParam)getParam(1)).setRefValue(vheight);
	}

	@Override
	public Rect apply(Bitmap bitmap, Bitmap out, boolean preview)
	{
		float amountX = ((FloatParam)getParam(0)).getValue();
		float amountY = ((FloatParam)getParam(1)).getValue();
		int stretch = ((IntParam)getParam(2)).getValue();

		// Preview replaces the user's AmountX with a fixed right-edge pull of 0.125, while AmountY
		// and Stretch still apply.
		if(preview)
			amountX = 0.125f;

		Canvas canvas = new Canvas(out);
		canvas.drawColor(0, PorterDuff.Mode.CLEAR);

		float width = bitmap.getWidth();
		float height = bitmap.getHeight();

		float wRatio = 1f;
		float hRatio = 1f;
		// Stretch -50 halves the vertical part of every pull (hRatio 0.5), +50 halves the
		// horizontal part (wRatio 0.5), and 0 leaves both ratios at 1.
		if(stretch < 0)
			hRatio = 1f + (float)stretch / 100f;
		else if(stretch > 0)
			wRatio = 1f - (float)stretch / 100f;

		float[] points = this.points;
		points[0] = 0f;
		points[1] = 0f;
		points[2] = width;
		points[3] = 0f;
		points[4] = width;
		points[5] = height;
		points[6] = 0f;
		points[7] = height;

		if(amountX < 0)
		{
			float x = -amountX * width * wRatio;
			float y = -amountX * height * hRatio;

			points[0] += x;
			points[1] += y;
			points[6] += x;
			points[7] -= y;
		}
		else if(amountX > 0)
		{
			// For example, 1000x800 with amountX 0.125 and both ratios at 1 gives x 125 and y 100,
			// so the right edge runs from (875,100) to (875,700).
			float x = amountX * width * wRatio;
			float y = amountX * height * hRatio;

			points[2] -= x;
			points[3] += y;
			points[4] -= x;
			points[5] -= y;
		}

		if(amountY < 0)
		{
			// The horizontal inset uses the top edge's current width, so it already includes any
			// AmountX pull. After the example above, AmountY -0.1 insets each top corner by 87.5.
			float x = -amountY * (points[2] - points[0]) * wRatio;
			float y = -amountY * height * hRatio;

			points[0] += x;
			points[1] += y;
			points[2] -= x;
			points[3] += y;
		}
		else if(amountY > 0)
		{
			float x = amountY * (points[2] - points[0]) * wRatio;
			float y = amountY * height * hRatio;

			points[4] -= x;
			points[5] -= y;
			points[6] += x;
			points[7] -= y;
		}

		matrix.reset();
		// The corners are passed in the order top-left, top-right, bottom-left, bottom-right,
		// reading indices 6-7 before 4-5.
		MatrixUtils.mapRectToQuad(matrix, 0, 0, width, height, points[0], points[1], points[2], points[3], points[6], points[7], points[4], points[5]);

		canvas.setMatrix(matrix);
		// Antialiasing is requested only when the matrix no longer keeps rectangles rectangular.
		BitmapUtils.drawBitmapAntiAlias(canvas, bitmap, 0, 0, paint, !matrix.rectStaysRect());

		BitmapUtils.releaseCanvas(canvas);

		return null;
	}

	@Override
	public int getFlags()
	{
		return 6401;
	}
}
