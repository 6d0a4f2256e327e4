package app.image;

import android.content.Context;
import android.widget.ImageView;

import java.util.Locale;

import app.stringkeys.ResourceUtils;

/**
 * Scaling modes used to fit an image to a view or an output image.
 * Our "fill" mode is equivalent to CENTER_CROP, "fit" to FIT_CENTER.
 */
public abstract class ScaleModes {
	/**
	 * Maintains aspect ratio, fills entire display, may crop
	 */
	public static final int FILL = 1;
	/**
	 * Maintains aspect ratio, fits inside display
	 */
	public static final int FIT = 0;
	/**
	 * Does not maintain aspect ratio, fills entire display
	 */
	public static final int STRETCH = 2;

	/**
	 * Anything other than FIT or STRETCH becomes FILL.
	 */
	public static int normalizeMode(int scaleMode) {
		return ((scaleMode == FIT) || (scaleMode == STRETCH))? scaleMode: FILL;
	}

	/**
	 * Unknown modes get the FILL label, in line with normalizeMode.
	 */
	public static String getModeLabel(Context context, int scaleMode) {
		if (scaleMode == FIT)
			return ResourceUtils.getString(context, 132);
		else if (scaleMode == STRETCH)
			return ResourceUtils.getString(context, 134);
		return ResourceUtils.getString(context, 133);
	}

	public static ImageView.ScaleType toScaleType(int scaleMode) {
		if (scaleMode == FIT)
			return ImageView.ScaleType.FIT_CENTER;
		else if (scaleMode == STRETCH)
			return ImageView.ScaleType.FIT_XY;
		// FILL and any unknown mode map to CENTER_CROP.
		return ImageView.ScaleType.CENTER_CROP;
	}

	public static ImageView.ScaleType parseScaleType(String name) {
		return toScaleType(parseMode(name));
	}

	public static int parseMode(String name) {
		return parseModeOr(name, ScaleModes.FILL);
	}

	/**
	 * Case-insensitive; null or an unknown name returns orValue.
	 */
	public static int parseModeOr(String name, int orValue) {
		if (name != null) {
			name = name.toLowerCase(Locale.US);
		}
		if ("fit".equals(name))
			return ScaleModes.FIT;
		else if ("stretch".equals(name))
			return ScaleModes.STRETCH;
		else if ("fill".equals(name))
			return ScaleModes.FILL;
		return orValue;
	}

	/**
	 * Unknown values give "fill", so parseMode(modeName(x)) equals normalizeMode(x).
	 */
	public static String modeName(int scaleMode) {
		if (scaleMode == FIT)
			return "fit";
		else if (scaleMode == STRETCH)
			return "stretch";
		return "fill";
	}
}
