/*
 * Applies seven tone and color adjustments in a single drawing pass: exposure, brightness,
 * contrast, saturation, temperature, green tint and hue. The constructor registers the parameters
 * in a fixed order. apply reads their current values by position into one ColorAdjustment, sets
 * the resulting color filter on a shared Paint, and draws the source into the cleared destination.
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
import app.shape.ColorAdjustment;
import app.stringkeys.ResourceUtils;
import lib.image.bitmap.BitmapUtils;

public class ColorAdjustFilter extends ImageFilter {
	
	
	/**
	 * A single adjustment object is reused for every render and cleared by onReset.
	 */
	private final ColorAdjustment colorMatrix;
	private final Paint paint;
	
	
	public ColorAdjustFilter(Context context, String parentCategoryName, String category) {
		super(
				context,
				parentCategoryName,
				category
		);
		
		// All seven parameters share this one formatter instance.
		IntParam.IntParamCurve curve = new IntParam.IntParamCurve();
		
		IntParam param = new IntParam("Exposure", ResourceUtils.getString(context, 480), -127, 127, 0);
		param.setFormatter(curve);
		addParam(param);
		
		param = new IntParam("Brightness", ResourceUtils.getString(context, 481), -127, 127, 0);
		param.setFormatter(curve);
		addParam(param);
		
		param = new IntParam("Contrast", ResourceUtils.getString(context, 482), -127, 127, 0);
		param.setFormatter(curve);
		addParam(param);
		
		param = new IntParam("Saturation", ResourceUtils.getString(context, 478), 0, 200, 100);
		param.setFormatter(curve);
		addParam(param);
		
		param = new IntParam("Temperature", ResourceUtils.getString(context, 479), 3000, 6500, 17000, 6500);
		param.setFormatter(curve);
		addParam(param);
		
		param = new IntParam("TintGreen", ResourceUtils.getString(context, 483), -100, 100, 0);
		param.setFormatter(curve);
		addParam(param);
		
		param = new IntParam("Hue", ResourceUtils.getString(context, 477), -180, 180, 0);
		param.setFormatter(curve);
		addParam(param);
		
		this.paint = createPaint();
		
		this.colorMatrix = new ColorAdjustment();
	}
	
	@Override
	public void onReset() {
		colorMatrix.reset2();
	}
	
	@Override
	public Rect apply(Bitmap src, Bitmap dst, boolean preview) {
		int value;
		
		// Clears values left from the previous render before the seven setValue calls below.
		colorMatrix.reset2();
		
		// adjustment indices follow the parameter order
		value = ((IntParam) getParam(0)).getValue();
		colorMatrix.setValue(0, value);
		
		value = ((IntParam) getParam(1)).getValue();
		colorMatrix.setValue(1, value);
		
		value = ((IntParam) getParam(2)).getValue();
		colorMatrix.setValue(2, value);
		
		value = ((IntParam) getParam(3)).getValue();
		colorMatrix.setValue(3, value);
		
		value = ((IntParam) getParam(4)).getValue();
		colorMatrix.setValue(4, value);
		
		value = ((IntParam) getParam(5)).getValue();
		colorMatrix.setValue(5, value);
		
		value = ((IntParam) getParam(6)).getValue();
		colorMatrix.setValue(6, value);
		
		Canvas canvas = new Canvas(dst);
		// The canvas draws over whatever dst already holds, so dst is cleared to transparent
		// first. Otherwise pixels from an earlier result would show through the transparent areas
		// of src.
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		
		// The filter is attached only for this draw. The source is drawn at the origin, so dst is
		// expected to match src in size.
		paint.setColorFilter(colorMatrix.getColorFilter());
		
		BitmapUtils.drawBitmapAntiAlias(canvas, src, 0, 0, paint, false);
		
		// The Paint is a field that later calls reuse, so its color filter is removed once the
		// draw is done.
		paint.setColorFilter(null);
		
		BitmapUtils.releaseCanvas(canvas);
		
		return null;
	}
	
	@Override
	public int getFlags() {
		return 6151;
	}
}
