/*
 * Recolors pixels whose hue lies near a chosen source color, with all pixel work done by a native
 * routine. The constructor defines the source color, target hue and tolerance, and apply reads
 * them back by position.
 */
package app.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import lib.image.filter.ColorOption;
import filter.HueParameter;
import filter.ImageFilter;
import app.filterbase.IntParam;
import app.stringkeys.ResourceUtils;
import lib.image.filter.jni.LNativeFilter;

class ColorSplashHueFilter extends ImageFilter {
	public ColorSplashHueFilter(Context context, String parentCategoryName, String categoryName) {
		super(
				context,
				parentCategoryName,
				categoryName
		);
		
		addParam(new ColorOption("SourceColor", ResourceUtils.getString(context, 502), 0xffffffff, 12));
		addParam(new HueParameter("Hue", ResourceUtils.getString(context, 477), 180));
		
		IntParam param = new IntParam("Tolerance", ResourceUtils.getString(context, 160), 0, 180, 50);
		param.setFormatter(new IntParam.IntParamCurve());
		addParam(param);
	}
	
	@Override
	public Rect apply(Bitmap src, Bitmap dst, boolean preview) {
		int sourceColor = ((ColorOption) getParam(0)).getColor();
		// Hue and tolerance are both multiplied by 10 before the native call, so a tolerance of 50
		// reaches it as 500.
		int hue = ((HueParameter) getParam(1)).getValue() * 10;
		int tolerance = ((IntParam) getParam(2)).getValue() * 10;
		int softness = 0;
		
		// Tolerance is passed before hue here, the reverse of the order in which the locals are
		// read. Softness is always 0.
		LNativeFilter.applyColorSplashHue(src, dst, sourceColor, tolerance, hue, softness, false);
		
		return null;
	}
	
	@Override
	public int getFlags() {
		return 4103;
	}
}
