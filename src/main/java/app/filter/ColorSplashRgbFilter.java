/*
 * Replaces pixels that are close in RGB to a source color with a new color, with the matching and
 * recoloring done natively. Source color, new color and tolerance are read back by parameter
 * position.
 */
package app.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import lib.image.filter.ColorOption;
import filter.ImageFilter;
import app.filterbase.IntParam;
import app.stringkeys.ResourceUtils;
import lib.image.filter.jni.LNativeFilter;

class ColorSplashRgbFilter extends ImageFilter {
	public ColorSplashRgbFilter(Context context, String parentCategoryName, String categoryName) {
		super(
				context,
				parentCategoryName,
				categoryName
		);
		
		addParam(new ColorOption("SourceColor", ResourceUtils.getString(context, 502), 0xffffffff, 12));
		addParam(new ColorOption("NewColor", ResourceUtils.getString(context, 503), 0xffffffff, 11));
		
		IntParam param = new IntParam("Tolerance", ResourceUtils.getString(context, 160), 0, 255, 50);
		param.setFormatter(new IntParam.IntParamCurve());
		addParam(param);
	}
	
	@Override
	public Rect apply(Bitmap src, Bitmap dst, boolean preview) {
		int sourceColor = ((ColorOption) getParam(0)).getColor();
		int newColor = ((ColorOption) getParam(1)).getColor();
		// Unlike the hue-based splash filters, tolerance reaches the native call unscaled, within
		// the 0 to 255 range of its parameter.
		int tolerance = ((IntParam) getParam(2)).getValue();
		
		LNativeFilter.applyColorSplashRgb(src, dst, sourceColor, tolerance, newColor);
		
		return null;
	}
	
	@Override
	public int getFlags() {
		return 4103;
	}
}
