package app.image;

import java.io.InputStream;

import lib.image.bitmap.BitmapUtils;
import lib.image.bitmap.LBitmapCodec;

/**
 * Decides whether an image can be decoded.
 */
public abstract class BitmapCodecFilter {
	/**
	 * Check if an image type is supported.
	 * @param callback listener defining behavior
	 * @param format image file format
	 * @param is input stream containing the image
	 * @return true if the image type is supported
	 */
	public static boolean isSupported(BitmapUtils.DecodeCallback callback,
			LBitmapCodec.ImageFormat format, InputStream is) {
		// Every format and stream is accepted; the stream is not read, so the caller's position is
		// left as it was.
		return true;
	}
}
