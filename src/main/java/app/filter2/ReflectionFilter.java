/*
 * Draws the image with an upside-down copy beneath it, scales both together to fit inside out, and
 * centres them. A one-pixel gap separates the image from the copy. The copy is then masked through
 * DST_IN by a gradient whose alpha falls to zero away from the image. apply returns the rectangle
 * the scaled content occupies in out.
 */
package app.filter2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;

import filter.ImageFilter;
import app.filterbase.IntParam;
import lib.image.bitmap.BitmapUtils;
import app.stringkeys.ResourceUtils;

class ReflectionFilter extends ImageFilter {
	private final Paint bgPaint;
	/**
	 * Its DST_IN mode keeps the pixels already drawn, scaled by the gradient's alpha. The shader
	 * is set per apply and cleared afterwards.
	 */
	private final Paint gradientPaint;

	public ReflectionFilter(Context context, String name, String localizeKey)
	{
		super(context, name, localizeKey);

		IntParam amount = new IntParam("Amount", ResourceUtils.getString(context, 158), 500, 5000, 2500);
		amount.setValue(10000);
		addParam(amount);
		IntParam alpha = new IntParam("Alpha", ResourceUtils.getString(context, 102), 64, 192, 128);
		alpha.setFormatter(new IntParam.IntParamCurve());
		addParam(alpha);

		bgPaint = createPaint();

		Paint gradientPaint = this.gradientPaint = new Paint();
		gradientPaint.setAntiAlias(false);
		gradientPaint.setDither(false);
		gradientPaint.setFilterBitmap(true);
		gradientPaint.setColor(0xFFFFFFFF);
		gradientPaint.setStyle(Paint.Style.FILL);
		gradientPaint.setShader(null);
		gradientPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
	}

	@Override
	public Rect apply(Bitmap bitmap, Bitmap out, boolean preview)
	{
		int amount = ((IntParam)getParam(0)).getValue();
		int alpha = ((IntParam)getParam(1)).getValue();

		int bwidth = bitmap.getWidth();
		int bheight = bitmap.getHeight();
		int width = out.getWidth();
		int height = out.getHeight();

		// The reflection height is a share of out's height in ten-thousandths: amount 2500 with
		// height 800 gives 200 rows. Preview fixes the share at one half.
		int reflectHeight = (preview ? 5000 : amount) * height / 10000;

		float scaleX = (float)width / (float)bwidth;
		float scaleY = (float)height / (float)(bheight + 1 + reflectHeight);
		// One uniform scale is chosen so the image, the gap row and the reflection all fit; the
		// smaller of the two ratios wins.
		float scale = Math.min(scaleX, scaleY);
		int w = Math.max((int)((float)bwidth * scale), 1);
		int h = Math.max((int)((float)(bheight + 1 + reflectHeight) * scale), 1);
		int x = (width - w) / 2;
		int y = (height - h) / 2;

		Canvas canvas = new Canvas(out);
		canvas.drawColor(0, PorterDuff.Mode.CLEAR);

		canvas.translate(x, y);
		canvas.save();
		canvas.scale(scale, scale, 0f, 0f);
		BitmapUtils.drawBitmapAntiAlias(canvas, bitmap, 0, 0, bgPaint, false);
		canvas.restore();
		canvas.scale(scale, -scale, 0, 0);
		// Combined with the y flip, this puts bitmap row 0 at 2*scale*bheight + 1 and row bheight
		// at scale*bheight + 1, exactly one device pixel below the scaled original.
		canvas.translate(0, -bheight * 2 - 1 / scale);
		BitmapUtils.drawBitmapAntiAlias(canvas, bitmap, 0, 0, bgPaint, false);

		// Alpha 128 gives 0x80FFFFFF at the seam, fading to fully transparent reflectHeight bitmap
		// rows further down.
		gradientPaint.setShader(new LinearGradient(0f, bheight, 0f, (float)bheight - (float)reflectHeight, (alpha << 24) | 0x00FFFFFF, 0, Shader.TileMode.CLAMP));
		canvas.drawRect(0f, (float)bheight - (float)reflectHeight, bwidth, bheight, gradientPaint);
		gradientPaint.setShader(null);

		BitmapUtils.releaseCanvas(canvas);

		return new Rect(x, y, w + x, h + y);
	}

	@Override
	public int getFlags()
	{
		return 6145;
	}
}
