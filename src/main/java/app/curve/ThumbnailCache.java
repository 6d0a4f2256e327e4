/*
 * Memory cache whose decode turns the city string into a thumbnail bitmap: it reads an existing
 * city + "-t" file, otherwise builds one from the city + "-b" image limited to 128 x 128, saves it
 * as JPEG at quality 80 and returns the decoded result.
 */
package app.curve;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;

import app.image2.ImageMemoryCache;
import lib.exception.LException;
import lib.image.bitmap.BitmapHolder;
import lib.image.bitmap.BitmapUtils;
import lib.image.bitmap.LBitmapCodec;
import logging.Logger;

public class ThumbnailCache extends ImageMemoryCache {

	public ThumbnailCache(Context context) {
		super(context, 0.25f);
	}
	
	@Override
	public Bitmap decode(String city) {
		try {
		String path = city + "-t";
		File file = new File( path);
		if (file.exists()) {
			return BitmapUtils.decodeFile( path, -1, -1, 0);
		}
		
		// The scaled decode is tried first; if it gives null, a plain decodeFile with 128 x 128
		// bounds is used, and that bitmap itself is returned even if saving it failed.
		Bitmap bmp = BitmapHolder.decodeScaled( city + "-b", 128, 128);
		if (bmp != null) {
			// create thumbnail
			try {
				LBitmapCodec.saveBitmap( bmp, path, LBitmapCodec.ImageFormat.JPEG, 80, Color.BLACK, null);
			} catch (Exception e) {
				Logger.error(e);
			}
			// The scaled bitmap is recycled because the returned one is decoded again from the
			// saved file.
			BitmapUtils.recycleBitmap(bmp);
			
			return BitmapUtils.decodeFile( path, -1, -1, 0);
		}
		
		bmp = BitmapUtils.decodeFile( city + "-b", 128, 128, 0);
		if (bmp != null) {
			// just save the resulting bitmap
			try {
				LBitmapCodec.saveBitmap( bmp, path, LBitmapCodec.ImageFormat.JPEG, 80, Color.BLACK, null);
			} catch (Exception e) {
				Logger.error(e);
			}
		}
		return bmp;
		} catch (LException e) {
			Logger.error(e);
			return null;
		}
	}
}
