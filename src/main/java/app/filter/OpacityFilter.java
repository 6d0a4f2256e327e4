/*
 * Redraws the source into the destination with a uniform alpha taken from the opacity parameter.
 */
package app.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;

import filter.ImageFilter;
import app.filterbase.IntParam;
import app.stringkeys.ResourceUtils;
import lib.image.bitmap.BitmapUtils;

class OpacityFilter extends ImageFilter {
	private final Paint paint;
	
	public OpacityFilter(Context context, String parentCategoryName, String categoryName) {
		super(context, parentCategoryName, categoryName);
		
		IntParam param = new IntParam("Opacity", ResourceUtils.getString(context, 158), 0, 255, 128);
		addParam(param);
		
		paint = createPaint();
	}
	
	@Override
	public Rect apply(Bitmap src, Bitmap dst, boolean preview) {
		int opacity = ((IntParam) getParam(0)).getValue();
		
		Canvas canvas = new Canvas(dst);
		// Clearing first matters because drawing with partial alpha blends with whatever dst
		// already holds.
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		
		// The paint alpha scales the source alpha. The default of 128 leaves an opaque pixel at
		// about half opacity, 255 leaves it unchanged and 0 makes it fully transparent.
		paint.setAlpha(opacity);
		
		BitmapUtils.drawBitmapAntiAlias(canvas, src, 0, 0, paint, false);
		
		BitmapUtils.releaseCanvas(canvas);
		
		return null;
	}
	
	@Override
	public int getFlags() {
		return 4103;
	}
}
