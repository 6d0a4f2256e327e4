/*
 * Blends src with a chosen color into dst through a native call. Its two parameters are a color
 * option and an amount, which apply reads back by index.
 */
package app.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import lib.image.filter.ColorOption;
import filter.ImageFilter;
import app.filterbase.IntParam;
import lib.image.filter.jni.LNativeFilter;
import app.stringkeys.ResourceUtils;

public class ColorBlendFilter extends ImageFilter
{
	public ColorBlendFilter(Context context, String category, String type){
		super(context, category, type);
		// Color is parameter 0 and defaults to the opaque value 0xff2196f3.
		addParam(new ColorOption("Color", 
				ResourceUtils.getString(context, 141), 
				0xff2196f3, 9));
		// Amount runs from 1 to 100, so it can never be set to zero.
		IntParam p = new IntParam("Amount", 
				ResourceUtils.getString(context, 158), 1, 100, 50);
		p.setScale(100); // float type
		addParam(p);
	}
	
    // Blend the image with a solid color
	@Override
	public Rect apply(Bitmap src, Bitmap dst, boolean preview) {
		int c = ((ColorOption)getParam(0)).getColor();
		int v = ((IntParam)getParam(1)).getValue();
		// The raw amount, 1 to 100, is passed here rather than the scaled fraction.
		LNativeFilter.applyBlendColor(src, dst, c, v);
		return null;
	}

	@Override
	public int getFlags(){
		return 6151;
	}
}
