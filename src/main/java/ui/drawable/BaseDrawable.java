package ui.drawable;

import android.content.res.ColorStateList;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

abstract class BaseDrawable extends Drawable {
	private int alpha = 255; // opaque
	/**
	 * -3 is PixelFormat.TRANSLUCENT, reported whatever the alpha.
	 */
	private static final int OPACITY = -3;  // TRANSLUCENT

	private ColorFilter colorFilter;
	private ColorStateList tintList;
	private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
    private boolean hasTint; // whether a tint filter has been applied
    private int tintColor;
    private PorterDuff.Mode tintModeApplied;
	/** Returns the {@link ColorFilter} set on this Drawable, or null if none is set. */
	@Override
	public ColorFilter getColorFilter() { return this.colorFilter; }
	/**
	 * Tinting also goes through this method, so a tint change replaces any filter set here, and a
	 * filter set here stays until the next tint change.
	 */
	@Override
	public void setColorFilter(ColorFilter filter) { this.colorFilter = filter; }
	@Override
	public void setTint(int tintColor) { setTintList(ColorStateList.valueOf(tintColor)); }
	@Override
	public void setTintList(ColorStateList tint) {
        this.tintList = tint;
        // Reapplies with the current state, so the new tint shows without waiting for a state
        // change.
        applyTint(getState());
    }
    @Override
    public void setTintMode(PorterDuff.Mode tintMode) {
        this.tintMode = tintMode;
        applyTint(getState());
    }
	/**
     * Applies {@link #tintList} and {@link #tintMode} to {@link #colorFilter}.
     * @param state the drawable state used to pick the tint color
     * @return whether a new color filter has been set.
     */
	private boolean applyTint(int[] state) {
		boolean handled = false;
		if (tintList != null && tintMode != null) {
		   final int color = tintList.getColorForState(state, tintList.getDefaultColor());
		   // Only replace the filter when the tint actually changes.
		   final PorterDuff.Mode mode = tintMode;
		   // Skipping an unchanged tint avoids creating a filter on every state change. The result
		   // tells setState whether the appearance changed.
		   if (!hasTint || color != tintColor || mode != tintModeApplied) {
			  setColorFilter(new PorterDuffColorFilter(color, mode));
			  tintColor = color;
			  tintModeApplied = mode;
			  hasTint = true;
			  handled = true;
		   }
		}
		return handled;
    }

	protected int width = -1;
	protected int height = -1;
	/** @see android.graphics.drawable.Drawable#getIntrinsicHeight() */
	@Override
	public int getIntrinsicHeight() { return height; }
	@Override
	public int getIntrinsicWidth() { return width; }

	@Override
	public int getOpacity() {
		return OPACITY;
	}

	@Override
	public int getAlpha() { return alpha; }
	@Override
	public void setAlpha(int alpha) {
		this.alpha = alpha;
	}

	@Override
	public boolean isStateful() {
		// Reports stateful when the tint varies by state, so state changes reach applyTint.
		return (tintList != null && tintList.isStateful()) || super.isStateful();
	}
	@Override
	public boolean setState(int[] stateSet) {
		boolean changed = super.setState(stateSet);
		// applyTint comes first so it always runs; with changed first, || would skip it.
		return applyTint(stateSet) || changed;
	}
}
