/*
 * Adjusts brightness by filling one 256-entry lookup table from an inherited base table. The same
 * table is then applied natively to the red, green and blue channels.
 */
package app.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import app.lut.LutFilter;
import app.filterbase.IntParam;
import lib.image.filter.jni.LNativeFilter;
import app.stringkeys.ResourceUtils;

/** Brightness through a lookup table built from the dark or bright base table. */
public class BrightnessFilter extends LutFilter
{
	public BrightnessFilter(Context context, String category, String type){
		super(context, category, type);
		// Amount runs from -100 to 100 and is displayed with a scale of 100. Its default is 0.
		IntParam p =  new IntParam("Amount", 
				ResourceUtils.getString(context, 158), -100, 100, 0);
		p.setScale(100);
		addParam(p);
	}

	/**
	 * Shared by every apply call on this instance, because each call refills the same buffer.
	 */
	private final int lut[] = new int[256];

	@Override
	public Rect apply(Bitmap src, Bitmap dst, boolean preview) {
		int v = ((IntParam)getParam(0)).getValue();
		if(preview){ v = 50; }
		// The sign picks the base table and the magnitude sets the strength. For example, -30
		// builds from darkTable with 30, and 30 builds from brightTable with 30. Preview always
		// uses brightTable at 50.
		if(v < 0){
			buildLookup(darkTable, -v, lut);
		}else{
			buildLookup(brightTable, v, lut);
		}
        LNativeFilter.applyColorMapRGB(src, dst, lut, lut, lut);
		return null;
	}

	@Override
	public int getFlags(){
		return 6151;
	}
}
