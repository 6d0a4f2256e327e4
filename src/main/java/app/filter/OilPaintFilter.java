/*
 * Oil paint effect done natively. apply only chooses the two native parameters from the render
 * mode and the image size.
 */
package app.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import filter.ImageFilter;
import lib.image.filter.jni.LNativeFilter;

class OilPaintFilter extends ImageFilter {
	
	public OilPaintFilter(Context context, String parentCategoryName, String categoryName) {
		super(context, parentCategoryName, categoryName);
	}
	
	@Override
	public Rect apply(Bitmap src, Bitmap dst, boolean preview) {
		int width = src.getWidth();
		int height = src.getHeight();
		
		int size = Math.max(width, height);
		int sizeLog = 1;
		int divisor = 10;
		
		// Previews use sizeLog 1 and divisor 10. Full renders use divisor 20, with sizeLog 2 when
		// the longer side is at most 1024 and 3 otherwise, so a 3000x2000 image gets 3.
		if (preview) {
			sizeLog = 1;
			divisor = 10;
		} else {
			if (size <= 1024) {
				sizeLog = 2;
			} else {
				sizeLog = 3;
			}
			divisor = 20;
		}
		
		System.currentTimeMillis();

		LNativeFilter.applyOilPaint(src, dst, sizeLog, divisor);
		
		return null;
	}
	
	@Override
	public int getFlags() {
		return 6151;
	}
}
