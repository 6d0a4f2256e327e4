/*
 * Applies a fish-eye distortion in native code around a centre the user can drag on a CenterGuide
 * overlay. The centre is held both in the CenterX/CenterY params and in the guide, and is kept in
 * step in both directions. apply pushes the params into the guide, and syncParams pulls a dragged
 * guide position back into the params. setParams gives both position params the view size so their
 * labels read in pixels.
 */
package app.filter2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import filter.FloatParam;
import filter.ImageFilter;
import app.filterbase.IntParam;
import lib.image.filter.jni.LNativeFilter;
import app.shape.BaseShape;
import app.shape.CenterGuide;
import app.stringkeys.ResourceUtils;

class FishEyeFilter extends ImageFilter {
	/**
	 * Single guide instance that createOverlay returns every time, so the overlay and this filter
	 * always see the same centre.
	 */
	private final CenterGuide fishEye;

	public FishEyeFilter(Context context, String name, String localizeKey)
	{
		super(context, name, localizeKey);

		IntParam amount = new IntParam("Amount", ResourceUtils.getString(context, 158), 1, 100, 50);
		amount.setValue(100);
		addParam(amount);
		FloatParam.ValueFormatter formatter = new FloatParam.ValueFormatter()
		{
			@Override
			public String format(float value, int ref)
			{
				// Converts a 0..1 fraction into pixels against the reference size; for example,
				// 0.5 with ref 1080 gives "540px".
				return String.valueOf(Math.round(value * ref)) + "px";
			}
		};
		FloatParam centerX = new FloatParam("CenterX", ResourceUtils.getString(context, 110) + "(X)", 0f, 1f, 0.5f);
		centerX.setFormatter(formatter);
		addParam(centerX);
		FloatParam centerY = new FloatParam("CenterY", ResourceUtils.getString(context, 110) + "(Y)", 0f, 1f, 0.5f);
		centerY.setFormatter(formatter);
		addParam(centerY);

		fishEye = new CenterGuide(context);
		fishEye.setCenter(centerX.getValue(), centerY.getValue());
	}

	@Override
	public boolean supportsPreview()
	{
		return true;
	}

	@Override
	public int syncParams(int vwidth, int vheight)
	{
		FloatParam cx = (FloatParam)getParam(1);
		FloatParam cy = (FloatParam)getParam(2);
		float x = fishEye.getCenterX8();
		float y = fishEye.getCenterY8();
		// Returns 2 only when the guide's centre differed from the params and was copied into
		// them; 0 means they already agreed.
		if(x != cx.getValue() || y != cy.getValue())
		{
			cx.setValue(x);
			cy.setValue(y);
			return 2;
		}

		return 0;
	}

	@Override
	protected void setParams(int vwidth, int vheight)
	{
		((FloatParam)getParam(1)).setRefValue(vwidth);
		((FloatParam)getParam(2)).setRefValue(vheight);
	}

	@Override
	public Rect apply(Bitmap bitmap, Bitmap out, boolean preview)
	{
		int amount = ((IntParam)getParam(0)).getValue();
		float centerX = ((FloatParam)getParam(1)).getValue();
		float centerY = ((FloatParam)getParam(2)).getValue();

		fishEye.setCenter(centerX, centerY);

		boolean fast = this.isRealtime();
		// The centre fractions are scaled to input-bitmap pixels and truncated, so 0.5 on a
		// 1001-wide bitmap gives 500. The amount is divided by 100 before the call, so 50 is
		// passed as 0.5.
		LNativeFilter.applyFishEye(bitmap, out, (int)(bitmap.getWidth() * centerX), (int)(bitmap.getHeight() * centerY), (float)amount / 100f, fast);

		return null;
	}

	@Override
	public int getFlags()
	{
		return 6145;
	}

	@Override
	public BaseShape createOverlay(Context context)
	{
		return fishEye;
	}

	@Override
	public String getHelpText()
	{
		return ResourceUtils.getString(getContext(), 599);
	}
}
