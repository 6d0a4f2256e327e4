/*
 * Applies a gamma curve as a 256-entry lookup table. The table is built from the amount on every
 * call and used for all three channels by the native color map.
 */
package app.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import app.lut.LutFilter;
import app.filterbase.IntParam;
import app.stringkeys.ResourceUtils;
import lib.image.filter.jni.LNativeFilter;

public class GammaLutFilter extends LutFilter {
	private final int[] gammaTable = new int[256];
	
	public GammaLutFilter(Context context, String parentCategory, String category) {
		super(context, parentCategory, category);
		
		IntParam param = new IntParam("Amount", ResourceUtils.getString(context, 158), 0, 100, 30);
		param.setScale(100);
		addParam(param);
	}
	
	@Override
	public Rect apply(Bitmap src, Bitmap dst, boolean preview) {
		int value;
		
		value = ((IntParam) getParam(0)).getValue();
		
		// gammaCurve comes from LutFilter. The table is overwritten in place, so no entries from
		// an earlier amount survive.
		buildLookup(gammaCurve, value, gammaTable);
	
		LNativeFilter.applyColorMapRGB(src, dst, gammaTable, gammaTable, gammaTable);
		
		return null;
	}
	
	@Override
	public int getFlags() {
		return 6151;
	}
}
