/*
 * Corrects gamma by rebuilding three 256-entry lookup tables from the parameter on each apply
 * call. The tables are then passed to a native color-map routine for red, green and blue.
 */
package app.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import filter.ImageFilter;
import app.filterbase.IntParam;
import lib.image.filter.jni.LNativeFilter;
import app.stringkeys.ResourceUtils;

// Filter: gamma correction through per-channel lookup tables
class GammaFilter extends ImageFilter
{
	final int TABLE_SIZE = 256;
	final double MAX_VALUE = 255;
	final int MAX_INT = 255;
	final double DEFAULT_GAMMA = 1.0;

	public GammaFilter(Context context, String category, String type){
		super(context, category, type);

		// Gamma is held in thousandths from 500 to 3000, meaning 0.5 to 3.0. The default of 1.0
		// produces identity tables.
		IntParam gamma = new IntParam("Gamma", 
				ResourceUtils.getString(context, 158), 
				500, 
				3000, 
				(int) (DEFAULT_GAMMA * 1000));
		gamma.setFormatter(new IntParam.ValueFormatter() { // Property "Gamma" format in short
			@Override
			public String format(int value) {
				// Shows the stored value as a decimal. For example, 1234 becomes 1.234 and 1500
				// becomes 1.5.
				return "" + ((int) (value / (float) 1000 * 1000) / (float) 1000);}});
		addParam(gamma);
	}

	@Override
	public Rect apply(Bitmap src, Bitmap dst, boolean preview) {
		int g = ((IntParam)getParam(0)).getValue();
		// Preview always uses gamma 2.0.
		if(preview){ g = (int) (DEFAULT_GAMMA * 2 * 1000); }
		buildGammaTables(g/(float)1000); // build colormaps
		LNativeFilter.applyColorMapRGB(src, dst, redLut, greenLut, blueLut);
		return null;
	}

	@Override
	public int getFlags(){
		return 6151;
	}

	/**
	 * Filled in place by buildGammaTables, so every apply call on this instance overwrites all
	 * three tables.
	 */
	private final int[] redLut = new int[TABLE_SIZE]; // 0 .. 255 index table
	private final int[] greenLut = new int[TABLE_SIZE]; // 0 .. 255 index table
	private final int[] blueLut = new int[TABLE_SIZE]; // 0 .. 255 index table

	private void buildGammaTables(float gamma){
		for (int i = 0; i < TABLE_SIZE; ++i) {
			// Each entry is 255 * (i/255)^(1/gamma), rounded by adding 0.5 before truncation and
			// capped at 255. With gamma 2, i = 64 gives 127.75 + 0.5, so 128. The three tables
			// always receive the same values.
			redLut[i] = Math.min(MAX_INT, (int)((MAX_VALUE * Math.pow(i / (double)MAX_VALUE, 1.0/(double)gamma)) + 0.5));
            greenLut[i] = Math.min(MAX_INT, (int)((MAX_VALUE * Math.pow(i / (double)MAX_VALUE, 1.0/(double)gamma)) + 0.5));
            blueLut[i] = Math.min(MAX_INT, (int)((MAX_VALUE * Math.pow(i / (double)MAX_VALUE, 1.0/(double)gamma)) + 0.5));
		}
	}
}
