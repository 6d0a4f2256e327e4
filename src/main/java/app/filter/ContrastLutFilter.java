/*
 * Applies a contrast curve as a 256-entry lookup table. Each call rebuilds the table from the
 * amount and maps red, green and blue through it natively.
 */
package app.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import app.lut.LutFilter;
import app.filterbase.IntParam;
import app.stringkeys.ResourceUtils;
import lib.image.filter.jni.LNativeFilter;

public class ContrastLutFilter extends LutFilter {
	/**
	 * Reused output buffer for buildLookup; its contents are replaced on every apply.
	 */
	private final int[] contrastTable = new int[256];
	
	public ContrastLutFilter(Context context, String parentCategory, String category) {
		super(context, parentCategory, category);
		
		IntParam param = new IntParam("Amount", ResourceUtils.getString(context, 158), 0, 100, 30);
		param.setScale(100);
		addParam(param);
	}
	
	@Override
	public Rect apply(Bitmap src, Bitmap dst, boolean preview) {
		int amount = ((IntParam) getParam(0)).getValue();
		
		buildLookup(contrastCurve, amount, contrastTable);
		
		// The same table is passed for all three channels, so every channel gets an identical
		// curve.
		LNativeFilter.applyColorMapRGB(src, dst, contrastTable, contrastTable, contrastTable);
		
		return null;
	}
	
	@Override
	public int getFlags() {
		return 6151;
	}
}
