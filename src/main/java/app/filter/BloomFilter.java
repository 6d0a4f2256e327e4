/*
 * Defines a radius and an amount parameter and passes both to a native bloom routine that reads
 * src and writes dst. Preview runs replace the radius with a fixed small value.
 */
package app.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import filter.ImageFilter;
import app.filterbase.IntParam;
import lib.image.filter.jni.LNativeFilter;
import app.stringkeys.ResourceUtils;

// Bloom effect
class BloomFilter extends ImageFilter
{
	public BloomFilter(Context context, String category, String type){
		super(context, category, type);
		// Radius runs from 1 to 100 with a default of 20. It is parameter 0, which apply reads
		// back by index.
		IntParam radius = new IntParam("Radius", 
				ResourceUtils.getString(context, 161), 1, 100, 20);
		radius.setFormatter(new IntParam.RadiusFormatter()); // Property "Radius" format
		addParam(radius);
		addParam(new IntParam("Amount", 
				ResourceUtils.getString(context, 158), 0, 100, 50));
	}

	@Override
	public Rect apply(Bitmap src, Bitmap dst, boolean preview) {
		int radius = ((IntParam)getParam(0)).getValue();
		int exposure = ((IntParam)getParam(1)).getValue();
		// Preview always uses radius 9, whatever the setting.
		if(preview){ radius = 9; } 
		// The amount parameter goes in as the last argument. The 50 before it is a fixed value,
		// not a parameter.
		LNativeFilter.applyBloom(src, dst, radius, 50, exposure);
		return null;
	}

	@Override
	public int getFlags(){
		return 6151;
		
	}
}
