/*
 * Desaturates toward a warm monochrome through a 4x5 color matrix whose coefficients are scaled by
 * the amount parameter.
 */
package app.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import filterbase.ColorMatrixFilter;
import app.filterbase.IntParam;
import app.stringkeys.ResourceUtils;

class DesaturateFilter extends ColorMatrixFilter {
	
	public DesaturateFilter(Context context, String parentCategoryName, String categoryName) {
		super(
				context,
				parentCategoryName,
				categoryName
		);
		
		IntParam param = new IntParam("Amount", ResourceUtils.getString(context, 158), 50, 100, 100);
		addParam(param);
	}
	
	@Override
	public Rect apply(Bitmap src, Bitmap dst, boolean preview) {
		int range = 1 - 0;
		
		// range is 1, so amount is the parameter value divided by 100. The parameter's minimum of
		// 50 keeps amount between 0.5 and 1.
		float amount = 0 + (((IntParam) getParam(0)).getValue() / 100.0f) * range;
		
		/*
		 * 4x5 color matrix: each channel starts from the luminance weights
		 * and is shifted toward a warm tone by amount.
		 */

		float r_r = 0.2126f + (0.18040001f * amount);
		float r_g = 0.7152f + (0.053799987f * amount);
		float r_b = 0.0722f + (0.116799995f * amount);

		float g_r = 0.2126f + (0.13640001f * amount);
		float g_g = 0.7152f - (0.029200017f * amount);
		float g_b = 0.0722f + (0.0958f * amount);

		float b_r = 0.2126f + (0.059400022f * amount);
		float b_g = 0.7152f - (0.18120003f * amount);
		float b_b = 0.0722f + (0.058799997f * amount);
	
		// At amount 1 the rows become (0.393, 0.769, 0.189), (0.349, 0.686, 0.168) and (0.272,
		// 0.534, 0.131). The alpha row passes alpha through unchanged, and the fifth column adds
		// no offset.
		float colorMatrixData[] = {
				r_r, r_g, r_b, 0, 0,
				g_r, g_g, g_b, 0, 0,
				b_r, b_g, b_b, 0, 0,
				0, 0, 0, 1, 0
		};
		
		applyColorMatrix(src, dst, colorMatrixData);
		
		return null;
	}
	
	@Override
	public int getFlags() {
		return 6151;
	}
}
