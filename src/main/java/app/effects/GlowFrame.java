/*
 * Draws the source image into the destination, then paints an edge glow over it that is fully
 * opaque in the chosen color at the outer border and fades to transparent toward the inside. apply
 * reads the two parameters, strips the alpha from the color and hands an opaque and a transparent
 * form of it to drawGlowEdges, which does the geometry. drawGlowEdges works in a square of the
 * larger dimension and scales that square onto the target rectangle, so the glow is wider along
 * the longer axis. The shared fadePaint keeps its shader between calls, so drawGlowEdges resets it
 * to none when it finishes.
 */
package app.effects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import app.stringkeys.ResourceUtils;
import lib.image.bitmap.BitmapUtils;
import lib.image.filter.ColorOption;
import filter.ImageFilter;
import app.filterbase.IntParam;

class GlowFrame extends ImageFilter {

	public GlowFrame(
		Context context,
		String name,
		String title) {
		super(context, name, title);
		addParam(new IntParam("Amount", ResourceUtils.getString(context, 158), 0, 1000, 200));
		addParam(new ColorOption("Color", ResourceUtils.getString(context, 141), 0xff000000, 1));
		basePaint = createPaint();
		fadePaint = new Paint();
		fadePaint.setAntiAlias(false);
		fadePaint.setDither(false);
		fadePaint.setFilterBitmap(true);
	}

	private final Paint basePaint;
	private final Paint fadePaint;

	/**
	 * The glow is built from four linear-gradient strips between the inner corners and four
	 * quarter wedges at the corners. Each wedge uses a radial gradient centered on the inner
	 * corner, and CLAMP keeps the area beyond the radius opaque. Example: w=400, h=200, amount 0.2
	 * gives size 400, scaleY 0.5 and radius 40, so after scaling the glow is 40 px at the left and
	 * right and 20 px at the top and bottom.
	 */
	public void drawGlowEdges(
		Canvas canvas,
		int x1,
		int y1,
		int w,
		int h,
		float amount,
		int color,
		int opaque) {
		// Amount is clamped to 0..1, and zero or less returns without drawing.
		amount = Math.max(amount, 0.0f);
		amount = Math.min(amount, 1.0f);
		if ( amount <= 0.0f ) {
			return;
		}
		float scaleX = 1;
		float scaleY = 1;
		int size = 0;
		if ( w > h ) {
			size = w;
			scaleY = (float)h / w;
		} else {
			size = h;
			scaleX = (float)w / h;
		}
		// size / 2 is integer division done before the float multiply, and a radius that truncates
		// to zero draws nothing.
		int radius = (int)((float)(size / 2) * amount);
		if ( radius <= 0 ) {
			return;
		}
		// save and restore keep the translate and scale from leaking into later drawing on the
		// caller's canvas.
		canvas.save();
		canvas.translate(x1, y1);
		canvas.scale(scaleX, scaleY);
		fadePaint.setShader((Shader)null);
		fadePaint.setColor(color);
		canvas.drawRect(radius, radius, size - radius, size - radius, fadePaint);
		fadePaint.setAlpha(0xff);
		// setColor just set the paint alpha to the color's alpha, which would otherwise scale the
		// shader output, so alpha is forced back to full.
		fadePaint.setShader(new LinearGradient(0, 0, 0, radius, opaque, color, Shader.TileMode.CLAMP));
		canvas.drawRect(radius, 0, size - radius, radius, fadePaint);
		fadePaint.setShader(new LinearGradient(0, size, 0, size - radius, opaque, color, Shader.TileMode.CLAMP));
		canvas.drawRect(radius, size - radius, size - radius, size, fadePaint);
		fadePaint.setShader(new LinearGradient(0, 0, radius, 0, opaque, color, Shader.TileMode.CLAMP));
		canvas.drawRect(0, radius, radius, size - radius, fadePaint);
		fadePaint.setShader(new LinearGradient(size, 0, size - radius, 0, opaque, color, Shader.TileMode.CLAMP));
		canvas.drawRect(size - radius, radius, size, size - radius, fadePaint);
		fadePaint.setShader(new RadialGradient(radius, radius, radius, color, opaque, Shader.TileMode.CLAMP));
		// The oval has radius 2r around the inner corner, so the 90° wedge drawn with its center
		// covers the whole r×r corner square.
		canvas.drawArc(new RectF(-radius, -radius, radius * 3, radius * 3), 180, 90, true, fadePaint);
		fadePaint.setShader(new RadialGradient(radius, size - radius, radius, color, opaque, Shader.TileMode.CLAMP));
		canvas.drawArc(new RectF(-radius, size - radius * 3, radius * 3, size + radius), 90, 90, true, fadePaint);
		fadePaint.setShader(new RadialGradient(size - radius, radius, radius, color, opaque, Shader.TileMode.CLAMP));
		canvas.drawArc(new RectF(size - radius * 3, -radius, size + radius, radius * 3), 270, 90, true, fadePaint);
		fadePaint.setShader(new RadialGradient(size - radius, size - radius, radius, color, opaque, Shader.TileMode.CLAMP));
		canvas.drawArc(new RectF(size - radius * 3, size - radius * 3, size + radius, size + radius), 0, 90, true, fadePaint);
		fadePaint.setShader((Shader)null);
		canvas.restore();
	}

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
		int color = ((ColorOption)getParam(1)).getColor();
		int w1 = src.getWidth();
		int h1 = src.getHeight();
		int w2 = dst.getWidth();
		int h2 = dst.getHeight();
		Canvas canvas = new Canvas(dst);
		canvas.drawColor(0x0, PorterDuff.Mode.CLEAR);
		// The canvas is cleared first, so any destination pixels not covered by the source stay
		// transparent.
		BitmapUtils.drawBitmapAntiAlias(canvas, src, 0, 0, basePaint, false);
		// Amount is stored as 0..1000 and divided by 1000. The color goes in with zero alpha as
		// the inner end of the fade and with full alpha as the outer end.
		int rgbColor = color & 0xffffff;
		int rgbaColor = rgbColor | 0xff000000;
		drawGlowEdges(canvas, 0, 0, w2, h2, (float)amount / 1000, rgbColor, rgbaColor);
		BitmapUtils.releaseCanvas(canvas);
		return null;
	}

}
