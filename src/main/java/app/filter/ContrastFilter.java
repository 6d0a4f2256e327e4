/*
 * Builds a 4x5 color matrix from one contrast parameter. The inherited applyColorMatrix then uses
 * it to write src into dst.
 */
package app.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import filterbase.ColorMatrixFilter;
import app.filterbase.IntParam;
import app.stringkeys.ResourceUtils;

// Filter: contrast
class ContrastFilter extends ColorMatrixFilter
{
	public ContrastFilter(Context context, String category, String type){
		super(context, category, type);
		// The value is stored in thousandths from 0 to 3000, so the factor runs from 0.0 to 3.0.
		// Its default is 1.0.
		IntParam contrast = new IntParam("Contrast", 
				ResourceUtils.getString(context, 482), 
				0, 
				(int)(3 * 1000), 
				(int) (1 * 1000));
		contrast.setScale(1000); // float
		addParam(contrast);
	}

	// Each channel becomes the luma weighted by (f + 1), shifted by -128 * f
	@Override
	public Rect apply(Bitmap src, Bitmap dst, boolean preview) {
		float f = ((IntParam)getParam(0)).getValue()/(float)1000;
		// Mid-gray stays fixed, because a luma of 128 maps to 128(f+1) - 128f = 128. With the
		// default f of 1, luma 64 becomes 128 - 128 = 0. An f of 0 gives plain luma in every
		// channel.
		float dr = -128 * f;
		f = f + 1;
		float[] m = new float[] { 
				0.2126F * f, 0.7152F * f, 0.0722F * f, 0, dr,
				0.2126F * f, 0.7152F * f, 0.0722F * f, 0, dr,
				0.2126F * f, 0.7152F * f, 0.0722F * f, 0, dr,
				0, 0, 0, 1, 0 };

		applyColorMatrix(src, dst, m);
		return null;
	}

	@Override
	public int getFlags(){
		return 6151;
	}
}
