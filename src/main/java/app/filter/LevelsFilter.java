/*
 * Posterizes the image by mapping each channel value to the nearest of a chosen number of evenly
 * spaced levels. One lookup table is shared by red, green and blue.
 */
package app.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import filter.ImageFilter;
import app.filterbase.IntParam;
import app.stringkeys.ResourceUtils;
import lib.image.filter.jni.LNativeFilter;

public class LevelsFilter extends ImageFilter {
	
	private int[] levelsTable = new int[256];
	
	public LevelsFilter(Context context, String parentCategoryName, String categoryName) {
		super(
				context,
				parentCategoryName,
				categoryName
		);
		
		IntParam param = new IntParam("Levels", ResourceUtils.getString(context, 512), 2, 32, 256, 6);
		param.setFormatter(new IntParam.IntParamCurve());
		addParam(param);
	}
	
	@Override
	public Rect apply(Bitmap src, Bitmap dst, boolean preview) {
		int levelsCount = ((IntParam) getParam(0)).getValue();
		
		// Clamping to 2..256 keeps levelsCount - 1 at least 1, so the division below never divides
		// by zero.
		levelsCount = Math.max(2, Math.min(levelsCount, 256));
		
		for (int i = 0; i < 256; i++) {
			// With 6 levels the step is 51. i = 100 gives round(1.96) = 2, which maps to 102; i =
			// 25 rounds down to 0, and i = 26 rounds up to 51.
			double lv = Math.round(i / 255.0 * (levelsCount - 1.0)) / (levelsCount - 1.0) * 255;
			// Adding 0.5 before the int cast rounds to the nearest integer instead of truncating.
			lv = lv + 0.5;
			int v = Math.max(0, Math.min((int) lv, 255));
			
			levelsTable[i] = v;
		}
		
		LNativeFilter.applyColorMapRGB(src, dst, levelsTable, levelsTable, levelsTable);
		
		return null;
	}
	
	@Override
	public int getFlags() {
		return 6151;
	}
}
