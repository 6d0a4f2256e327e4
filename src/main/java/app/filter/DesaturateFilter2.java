/*
 * Mixes each pixel between its original color and its luma using a color matrix. One amount
 * parameter sets the mix.
 */
package app.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import filterbase.ColorMatrixFilter;
import app.filterbase.IntParam;
import app.stringkeys.ResourceUtils;

// Filter: desaturate using color matrix
class DesaturateFilter2 extends ColorMatrixFilter
{
	public DesaturateFilter2(Context context, String category, String type){
		super(context, category, type);
		addParam(new IntParam("Amount", 
            ResourceUtils.getString(context, 158), 0, 100, 100));
	}

	@Override
	public Rect apply(Bitmap src, Bitmap dst, boolean preview) {
		int v = ((IntParam)getParam(0)).getValue();
		// p keeps the original channel and q adds luma. Amount 100 gives p = 0, which is full
		// gray. Amount 0 gives p = 1, an identity matrix. Amount 50 gives an even half mix.
		float p = (100 - v) / (float) 100;
		float q = 1 - p;
		float[] m = new float[]{
				0.2126F * q + p, 0.7152F * q, 0.0722F * q, 0, 0,
				0.2126F * q, 0.7152F * q + p, 0.0722F * q, 0, 0,
				0.2126F * q, 0.7152F * q, 0.0722F * q + p, 0, 0,
				0, 0, 0, 1, 0 };

		applyColorMatrix(src, dst, m);
		return null;
	}

	@Override
	public int getFlags(){
		return 6151;
	}
}
