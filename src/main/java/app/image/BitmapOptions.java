package app.image;

import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;

/**
 * Set options for loading and decoding bitmaps.
 */
public abstract class BitmapOptions {
	/**
	 * Set the preferred color space in the options.
	 * @param options options to update
	 * @param value which color space to use
	 */
	public static void setPreferredColorSpace(BitmapFactory.Options options, ColorSpace value) {
		// Overwrites any color space already set in the options.
		options.inPreferredColorSpace = value;
	}
}
