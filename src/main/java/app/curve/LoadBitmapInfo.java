/*
 * Works out two decode settings for an image of given width and height under a byte budget: level
 * 0 uses ARGB_8888 with a pixel limit of sizeLimit / 8, and level 1 uses RGB_565 with sizeLimit /
 * 4. Each level gets its sample size from BitmapUtils.calculateSampleSizeForMemory, and level 1 is
 * offered only when that size differs from level 0's. selectLevel then makes one level current for
 * getSampleSize and getConfig, and getMaxPixels reads the pixel limit of the level last selected.
 */
package app.curve;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import app.stringkeys.ResourceUtils;
import lib.image.bitmap.BitmapUtils;
import lib.image.bitmap.LBitmapCodec;
import logging.Logger;

public class LoadBitmapInfo {

	// the actual number of levels we can use for the configuration
	private final int[] levels;

	// fixed tables for each level (0=hi, 1=lo)
	private final int[] sampleSizes;
	private final long[] maxPixels;
	private final Bitmap.Config[] configs;
	private final int[] messageIds;

	private int level;
	private int sampleSize;

	// current configuration data based on code and selected level
	private Bitmap.Config config;

	private final Uri uri;
	private final LBitmapCodec.ImageFormat codec;
	private final int width;
	private final int height;

	// max size selection info
	private final long[] pixelLimits;

	/**
	 * e.g. sizeLimit 64000000 gives pixel limits 8000000 and 16000000, logged as 2828x2828 and
	 * 4000x4000.
	 */
	public LoadBitmapInfo( Uri uri, LBitmapCodec.ImageFormat codec, int width, int height, long sizeLimit) {
		this.sampleSizes = new int[2];
		this.maxPixels = new long[2];
		this.configs = new Bitmap.Config[2];
		this.messageIds = new int[2];
		this.level = 0;

		this.pixelLimits = new long[2];

		// compute the max bitmap size we handle
		long sizeHi = sizeLimit / 8;
		long sizeLo = sizeLimit / 4;
		this.pixelLimits[0] = sizeHi;
		this.pixelLimits[1] = sizeLo;

		Logger.debug( this, "PhotoViewLoadBitmapInfo: max image size=" +
				(int)Math.sqrt( sizeHi) +  "x" + (int)Math.sqrt( sizeHi) + "/" +
				(int)Math.sqrt(sizeLo) + "x" + (int)Math.sqrt(sizeLo));
		
		this.uri = uri;
		this.codec = codec;
		this.width = width;
		this.height = height;

		int i = 0;
		this.sampleSizes[i] = BitmapUtils.calculateSampleSizeForMemory( this.width, this.height, this.pixelLimits[i]);
		this.maxPixels[i] = this.pixelLimits[i];
		this.configs[i] = Bitmap.Config.ARGB_8888;

		i++;
		this.sampleSizes[i] = BitmapUtils.calculateSampleSizeForMemory( this.width, this.height, this.pixelLimits[i]);
		this.maxPixels[i] = this.pixelLimits[i];
		this.configs[i] = Bitmap.Config.RGB_565;

		// add the levels
		int[] tmp = new int[2];
		int numLevels = 0;

		// always add first level 0
		tmp[numLevels++] = 0;

		// add the second level if its sample size is different
		if (isSupported() && (this.sampleSizes[0] != this.sampleSizes[1])) {
			tmp[numLevels++] = 1;
		}

		this.levels = new int[numLevels];
		for (int j = 0; j < numLevels; j++) {
			this.levels[j] = tmp[j];
		}

		this.messageIds[0] = 224;
		this.messageIds[1] = 225;

		// default to first level
		this.selectLevel(this.levels[0]);

		Logger.debug( this, "mSampleSize=" + this.sampleSizes[0] + "/" + this.sampleSizes[1] +
			",mMaxPixels=" + this.maxPixels[0] + "/" + this.maxPixels[1] +
			",mBitmapConfig=" + this.configs[0] + "/" + this.configs[1]);
	}

	public static boolean isSupported() {
		return true;
	}

	public Bitmap.Config getConfig() {
		return this.config;
	}

	public LBitmapCodec.ImageFormat getCodec() {
		return this.codec;
	}

	public long getMaxPixels() {
		return this.maxPixels[this.level];
	}

	public String getMessage(Context context, int level) {
		return ResourceUtils.getString(context, this.messageIds[level]);
	}

	public int[] getLevels() { 
		return this.levels;
	}

	public int getHeight() {
		return this.height;
	}
	public int getWidth() {
		return this.width;
	}

	/**
	 * Integer division by the level's sample size; e.g. a height of 4000 at sample size 3 gives
	 * 1333.
	 */
	public int getScaledHeight(int level) {
		return this.height / this.sampleSizes[level];
	}
	public int getScaledWidth(int level) {
		return this.width / this.sampleSizes[level];
	}

	public int getSampleSize() {
		return this.sampleSize;
	}

	public int getSampleSizeAt(int level) {
		return this.sampleSizes[level];
	}

	public Uri getUri() {
		return uri;
	}

	/**
	 * level indexes the two fixed tables directly, so values other than 0 or 1 throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public void selectLevel(int level) {
		this.level = level;
		this.sampleSize = this.sampleSizes[level];
		this.config = this.configs[level];
	}
}
