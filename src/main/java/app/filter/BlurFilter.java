/*
 * Blurs src into dst through a native routine driven by a single radius parameter. Preview runs
 * replace that radius with 2.
 */
package app.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import filter.ImageFilter;
import app.filterbase.IntParam;
import lib.image.filter.jni.LNativeFilter;
import app.stringkeys.ResourceUtils;

// Filter: Blur
class BlurFilter extends ImageFilter{

	public BlurFilter(Context context, String category, String type){
		super(context, category, type);
		// Radius runs from 1 to 150 with a default of 5. It is the only parameter, so apply reads
		// it at index 0.
		IntParam radius = new IntParam("Radius", 
				ResourceUtils.getString(context, 161), 1, 150, 5);
		radius.setFormatter(new IntParam.RadiusFormatter()); // Property "Radius" format
		addParam(radius);
	}

	@Override
	public Rect apply(Bitmap src, Bitmap dst, boolean preview) {
		int radius = ((IntParam)getParam(0)).getValue();
		if(preview){ radius = 2; }
        LNativeFilter.applyBlur(src, dst, radius);
		return null;
	}

	@Override
	public int getFlags(){
		return 6151;
	}
}
