/*
 * Rectangle shape whose corners can be rounded: _round is a roundness from 0 to 100 and _corners a
 * corner mask, both handed to CornerPath when the path is built. They are saved and read through
 * ParamStore along with the base state. They are also kept as per-type defaults, which onUpdate
 * stores and onDeselect reloads.
 */
package app.shape;

import android.content.Context;
import android.graphics.Path;
import android.graphics.RectF;

import logging.Logger;

public class RoundRect extends LabeledShape {
	private int _round = 0;
	private int _corners = 15;

	public RoundRect(Context context) {
		super(context);
	}

	/**
	 * Tries a plain integer first, then logs and falls back to CornerPath's own parsing. Null
	 * gives 15.
	 */
	private int parseCorners(String s) {
		if (s != null) {
			try {
				return Integer.parseInt(s);
			} catch (Exception ex) {
				Logger.error(ex);
			}
			return CornerPath.parseCorners(s);
		}
		return 15;
	}

	@Override
	public String getShapeType() {
		return "Rect";
	}

	@Override
	protected void buildPath(Path path, RectF rect) {
		CornerPath.addRoundRectCorners(path, rect, _round, _corners);
	}

	// true when the stored values differ from the current ones
	@Override
	protected boolean isStateChanged(ParamStore ps) {
		// Absent keys default to the current roundness and to 15 corners.
		if (!super.isStateChanged(ps) && _round == ps.getInt("round", _round) && _corners == parseCorners(ps.getString("roundCorners", null))) {
			return false;
		}
		return true;
	}

	@Override
	protected void readState(ParamStore ps) {
		super.readState(ps);
		// Roundness goes through setRoundness, so it is clamped; the corner value is not.
		setRoundness(ps.getInt("round", _round));
		_corners = parseCorners(ps.getString("roundCorners", null));
	}

	@Override
	public float getContentHeight() { return 1; }

	@Override
	protected void writeState(ParamStore ps) {
		super.writeState(ps);
		ps.putInt("round", _round);
		ps.putInt("roundCorners", _corners);
	}

	public int getRoundness() {
		return _round;
	}

	public int getCornerMask() {
		return _corners;
	}

	public void setRoundness(int v) {
		_round = Math.min(Math.max(v, 0), 100);
	}

	public void setCornerMask(int cornerMask) {
		_corners = cornerMask;
	}

	@Override
	protected void buildIconPath(Path path, RectF bounds) {
		path.addRect(bounds, Path.Direction.CW);
	}
	@Override
	public BaseShape createInstance(Context context) {
		GraphicShape result = new RoundRect(context);
		result.copyFrom(this);
		return result;
	}

	@Override
	public void onCopied(GraphicShape src) {
		super.onCopied(src);
		if (src instanceof RoundRect) {
			RoundRect gr = (RoundRect)src;
			_round = gr._round;
			_corners = gr._corners;
		}
	}

	@Override
	public void onDeselect() {
		super.onDeselect();
		String prefix = getShapeType();
		// Reloads defaults keyed by shape type, such as "Rect.Round", replacing the current
		// values.
		_round = Math.min(Math.max(ExtraStore.getInt(this, prefix + ".Round", 0), 0), 100);
		_corners = parseCorners(ShapeSettings.getString(prefix + ".RoundCorners", null));
	}

	@Override
	public void onUpdate() {
		super.onUpdate();
		String prefix = getShapeType();
		ExtraStore.putInt(this, prefix + ".Round", _round);
		ShapeSettings.putInt(prefix + ".RoundCorners", _corners);
	}
}
