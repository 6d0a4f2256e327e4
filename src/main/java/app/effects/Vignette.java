/*
 * Passes the two parameters to a native vignette routine that reads the source, writes the
 * destination and is centered on the middle of the source image.
 */
package app.effects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import app.stringkeys.ResourceUtils;
import lib.image.filter.ColorOption;
import filter.ImageFilter;
import app.filterbase.IntParam;
import lib.image.filter.jni.LNativeFilter;

class Vignette extends ImageFilter {

	public Vignette(
		Context context,
		String name,
		String title) {
		super(context, name, title);
		addParam(new IntParam("Amount", ResourceUtils.getString(context, 158), 0, 100, 50));
		addParam(new ColorOption("Color", ResourceUtils.getString(context, 141), 0xff000000, 3));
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
		int amount = ((IntParam)this.getParam(0)).getValue();
		int color = ((ColorOption)this.getParam(1)).getColor();
		// Amount 0..100 maps linearly: at 0 the arguments are 100, 40 and radius 30; at 50 they
		// are 90, 50 and 55; at 100 they are 80, 60 and 80.
		int p1 = 20 * amount / 100;
		int radius = 30 + 50 * amount / 100;
		LNativeFilter.applyVignette(src, dst, src.getWidth() / 2, src.getHeight() / 2, 100 - p1, p1 + 40, radius, color);
		return null;
	}

}
