/*
 * Sharpens with a native 3x3 convolution whose centre weight grows with the amount parameter.
 */
package app.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import filter.ImageFilter;
import app.filterbase.IntParam;
import app.stringkeys.ResourceUtils;
import lib.image.filter.jni.LNativeFilter;

class SharpenFilter extends ImageFilter {
	
	public SharpenFilter(Context context, String parentCategoryName, String categoryName) {
		super(
				context,
				parentCategoryName,
				categoryName
		);
		
		addParam(new IntParam("Amount", ResourceUtils.getString(context, 158), 0, 500, 100));
	}
	
	@Override
	public Rect apply(Bitmap src, Bitmap dst, boolean preview) {
		int amount = ((IntParam) getParam(0)).getValue();
		
		// The eight -amount taps and the 8 * amount + 2000 centre sum to 2000, equal to the
		// divisor, so flat areas keep their value. Amount 100 gives -0.05 per neighbour and 1.4 at
		// the centre; amount 0 reduces the kernel to the identity.
		int matrixData[] = {
				-amount, -amount, -amount,
				-amount, 8 * amount + 2000, -amount,
				-amount, -amount, -amount};
		int divisor = 2000;
		int offset = 0;
		
		LNativeFilter.applyConvolutionMatrix(src, dst, matrixData, divisor, offset);
		
		return null;
	}
	
	@Override
	public int getFlags() {
		return 6151;
	}
}
