/*
 * Hue color splash that samples the source color from the image at a seed point instead of taking
 * it from a color option. The seed is kept in a field across calls: it is updated from the touch
 * point, forced to the centre for previews and cleared by onReset. Without a valid seed the image
 * is copied through unchanged.
 */
package app.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import logging.Logger;
import filter.HueParameter;
import filter.ImageFilter;
import app.filterbase.IntParam;
import app.stringkeys.ResourceUtils;
import lib.image.filter.jni.LNativeFilter;

class ColorSplashPointFilter extends ImageFilter {
	
	/**
	 * Seed pixel stored as {x, y}. A value of -1 means no seed, and it fails the bounds check in
	 * apply.
	 */
	private final int[] seedPoint = new int[2];
	
	public ColorSplashPointFilter(Context context, String parentCategoryName, String categoryName) {
		super(
				context,
				parentCategoryName,
				categoryName
		);
		
		addParam(new HueParameter("Hue", ResourceUtils.getString(context, 477), 180));
		
		IntParam param = new IntParam("Tolerance", ResourceUtils.getString(context, 160), 0, 180, 50);
		param.setFormatter(new IntParam.IntParamCurve());
		addParam(param);
	}
	
	@Override
	public void onReset() {
		seedPoint[0] = -1;
		seedPoint[1] = -1;
	}
	
	@Override
	public boolean needsPoint() {
		return true;
	}
	
	@Override
	public Rect apply(Bitmap src, Bitmap dst, boolean preview) {
		int hue = ((HueParameter) getParam(0)).getValue() * 10;
		int tolerance = ((IntParam) getParam(1)).getValue() * 10;
		int softness = 0;
		
		// A fresh touch replaces the seed. With no touch, the seed from the previous call is
		// reused.
		int[] p = getTouchPoint();
		if (p != null) {
			seedPoint[0] = p[0];
			seedPoint[1] = p[1];
		}
		
		// Previews always sample the centre and override any touch: a 400x300 source samples pixel
		// (200, 150).
		if (preview) {
			seedPoint[0] = src.getWidth() / 2;
			seedPoint[1] = src.getHeight() / 2;
		}
		
		// The bounds check guards getPixel, which throws for coordinates outside the bitmap.
		if (seedPoint[0] >= 0 && seedPoint[0] < src.getWidth() && seedPoint[1] >= 0 && seedPoint[1] < src.getHeight()) {
			try {
				int sourceColor = src.getPixel(seedPoint[0], seedPoint[1]);
				// Uses the same native call and the same x10 scaling of hue and tolerance as the
				// color-option hue splash.
				LNativeFilter.applyColorSplashHue(src, dst, sourceColor, tolerance, hue, softness, false);
				return null;
			} catch (Exception e) {
				Logger.error(e);
			}
		}
		
		// no usable seed point or the splash failed: pass the image through
		try {
			LNativeFilter.copyPixels(src, dst);
		} catch (Exception e) {
			Logger.error(e);
		}
		
		return null;
	}
	
	@Override
	public int getFlags() {
		return 1;
	}
	
	@Override
	public String getHelpText() {
		return ResourceUtils.getString(getContext(), 597);
	}
	
}
