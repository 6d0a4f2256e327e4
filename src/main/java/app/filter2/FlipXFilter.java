/*
 * Hands the input and output bitmaps straight to the native applyFlipX routine and returns null.
 * The filter has no parameters or overlay.
 */
package app.filter2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import filter.ImageFilter;
import lib.image.filter.jni.LNativeFilter;

class FlipXFilter extends ImageFilter {
	public FlipXFilter(Context context, String name, String localizeKey)
	{
		super(context, name, localizeKey);
	}

	@Override
	public Rect apply(Bitmap bitmap, Bitmap out, boolean preview)
	{
		LNativeFilter.applyFlipX(bitmap, out);
		return null;
	}

	@Override
	public int getFlags()
	{
		return 6145;
	}
}
