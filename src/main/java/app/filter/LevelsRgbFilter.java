/*
 * Stretches each color channel separately. A native call fills one histogram per channel, and
 * buildLevelMap turns each histogram into a 256-entry map that clips a fraction of pixels at both
 * ends. A native color-map call then applies the three maps from src to dst.
 */
package app.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import filter.ImageFilter;
import app.filterbase.IntParam;
import lib.image.filter.jni.LNativeFilter;
import app.stringkeys.ResourceUtils;

/**
 * Levels RGB with high/low properties, each channel stretched between thresholds taken from its
 * own histogram.
 */
class LevelsRgbFilter extends ImageFilter
{
	public LevelsRgbFilter(Context context, String category, String type){
		super(context, category, type);

		// Low and high are fractions of the pixel count, stored in thousandths. The range 0 to 60
		// means 0 to 6 percent, and the default is 2 percent.
		IntParam low = new IntParam("Low", 
				ResourceUtils.getString(context, 509), 0, (int) (0.06 * 1000), (int) (0.02 * 1000));
		low.setScale(1000);
		addParam(low);
		IntParam high = new IntParam("High", 
				ResourceUtils.getString(context, 510), 0, (int) (0.06 * 1000), (int) (0.02 * 1000));
		high.setScale(1000);
		addParam(high);
	}

	@Override
	public Rect apply(Bitmap src, Bitmap dst, boolean preview) {
		int low = ((IntParam)getParam(0)).getValue();
		int high = ((IntParam)getParam(1)).getValue();
		long histoRed[] = new long[256];
		long histoGreen[] = new long[256];
		long histoBlue[] = new long[256];
		int mapRed[] = new int[256];
		int mapGreen[] = new int[256];
		int mapBlue[] = new int[256];
		// The pixel count that the low and high fractions are taken of.
		long imgSize = src.getWidth() * src.getHeight();

		// get 3 histogram
        LNativeFilter.getHistogramRGB(src, histoRed, histoGreen, histoBlue);

		// create 3 level maps
		float _low = (float)low / 1000.0F;
		float _high = (float)high / 1000.0F;
		// Each channel uses its own histogram, so the three channels can get different stretch
		// points.
		buildLevelMap(histoRed, mapRed, imgSize, _low, _high);
		buildLevelMap(histoGreen, mapGreen, imgSize, _low, _high);
		buildLevelMap(histoBlue, mapBlue, imgSize, _low, _high);

		LNativeFilter.applyColorMapRGB(src, dst, mapRed, mapGreen, mapBlue);
		return null;
	}

	@Override
	public int getFlags(){
		return 7175;
	}

	private void buildLevelMap(long histo[], int map[], long imgSize, float low, float high){
		// These are the counts of pixels to clip. For a 100x100 image with low 0.02, lover is 200.
		// A fraction of 0 gives 0, which skips the loop and leaves the point at its end of the
		// range.
		long lover = (int) (low * imgSize);
		long hover = (int) (high * imgSize);
		long nlo = 0;
		int low_point = 0;
		int high_point = 255;
		long nhi = 0;

		// find low min. point
		while (nlo < lover){
			// Adds whole bins from the dark end until at least lover pixels are covered. low_point
			// ends one past the last bin added.
			nlo = nlo + histo[low_point];
			low_point = low_point + 1;
		}
		// find high max. point
		while (nhi < hover) {
			nhi = nhi + histo[high_point];
			high_point = high_point - 1;
		}
		// When the two points meet or cross there is no range to stretch, so the channel is left
		// unchanged.
		if (low_point >= high_point){ // identity map
			for (int i = 0; i < 256; i++){
				map[i] = i;
			}
			return;
		}

		float scale;
		// Maps low_point..high_point onto 0..255. With points 10 and 245, scale is 255/235, so i =
		// 100 gives (int)(90 * 1.085) = 97.
		scale = 255.0F / (high_point - low_point);
		for (int i = 0; i < 256; i++)
		{
			if (i <= low_point){
				map[i] = 0;
			}else if (i >= high_point){
				map[i] = 255;
			}else map[i] = Math.min((int)((i - low_point) * scale), 255);
		}
	}
}
