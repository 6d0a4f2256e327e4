package app.elevation;

import android.content.Context;
import android.graphics.Color;

import androidx.annotation.ColorInt;

public class ElevationOverlay {

    /**
     * 0.02 * 255 = 5.1, rounded to 5: the fixed alpha of the accent layer.
     */
    private static final int MAX_OVERLAY_ALPHA_DP = (int) Math.round(0.02 * 255);
    private final boolean enabled;

    private final int elevationOverlayColor;
    private final int elevationOverlayAccentColor;
    @ColorInt private final int surfaceColor;

    /**
     * Converts elevation in pixels to dp in calculateOverlayFraction.
     */
    private final float displayDensity;



    /**
     * Constructor for ElevationOverlay.
     *
     * <p>Looks up configuration values from the theme.
     */
    public ElevationOverlay(Context context) {
        this( com.google.android.material.resources.MaterialAttributes.resolveBoolean(context, com.google.android.material.R.attr.elevationOverlayEnabled, false),
                com.google.android.material.color.MaterialColors.getColor(context, com.google.android.material.R.attr.elevationOverlayColor, 0),
                com.google.android.material.color.MaterialColors.getColor(context, com.google.android.material.R.attr.elevationOverlayAccentColor, 0),
                com.google.android.material.color.MaterialColors.getColor(context, com.google.android.material.R.attr.colorSurface, 0),
                context.getResources().getDisplayMetrics().density);
    }


    public ElevationOverlay(
            boolean enabled,
            int elevationOverlayColor,
            int elevationOverlayAccentColor,
            int colorSurface,
            float displayDensity) {
        this.enabled = enabled;
        this.elevationOverlayColor = elevationOverlayColor;
        this.elevationOverlayAccentColor = elevationOverlayAccentColor;
        this.surfaceColor = colorSurface;
        this.displayDensity = displayDensity;
    }


    /**
     * Returns whether elevation overlays should be used, based on theme configuration.
     */
    public boolean isThemeEnabled() {
        return enabled;
    }


    private boolean isSurfaceColor(@ColorInt int color) {
        // Alpha is forced to 255 first, so any translucent variant of the surface color matches.
        // The stored surfaceColor is compared as it is.
        return androidx.core.graphics.ColorUtils.setAlphaComponent(color, 255) == surfaceColor;
    }

    /**
     * Determines the alpha of the surface color overlay. The alpha value is based on the {@code
     * elevation} of the surface.
     */
    public float calculateOverlayFraction(float elevation) {
        // Zero or negative density or elevation gives no overlay, and this also avoids a division
        // by zero.
        if (displayDensity <= 0 || elevation <= 0) {
            return 0f;
        }

        // The intensity of the primary color that should be applied to the
        // surface at a given depth.
        float dp = elevation / displayDensity;
        // Example: elevation 8 at density 2 gives 4 dp, and (4.5 * ln 5 + 2) / 100 is about 0.092.
        // The cap of 1 only matters for extreme elevations.
        return Math.min(((4.5f * (float) Math.log1p(dp)) + 2f) / 100f, 1f);
    }


    /**
     * Blends {@link #elevationOverlayColor} over the opaque {@code backgroundColor}, optionally
     * layers the accent color on top, and restores the original alpha.
     */
    @ColorInt
    public int compositeOverlay(@ColorInt int backgroundColor, float elevation) {
        float overlayFraction = calculateOverlayFraction(elevation);

        // The original alpha is set aside so blending works on an opaque color; it is restored on
        // return.
        int backgroundAlpha = Color.alpha(backgroundColor);
        int backgroundColorOpaque = androidx.core.graphics.ColorUtils.setAlphaComponent(backgroundColor, 255);

        int compositeOpaque = com.google.android.material.color.MaterialColors.layer(backgroundColorOpaque, elevationOverlayColor, overlayFraction);

        // The accent layer is added only when some overlay applies and an accent color is set.
        if (overlayFraction > 0.0f && elevationOverlayAccentColor != Color.TRANSPARENT) {
            int alphaMultipliedAccentColor = androidx.core.graphics.ColorUtils.setAlphaComponent(elevationOverlayAccentColor, MAX_OVERLAY_ALPHA_DP);
            compositeOpaque = com.google.android.material.color.MaterialColors.layer(compositeOpaque, alphaMultipliedAccentColor);
        }
        return androidx.core.graphics.ColorUtils.setAlphaComponent(compositeOpaque, backgroundAlpha);
    }

    /**
     * If {@link #isThemeEnabled()} and the given {@code surfaceColor} is equal to {@link
     * #surfaceColor}, returns a composited color of an overlay of {@link #elevationOverlayColor} with {@code
     * surfaceColor} having an alpha based on {@code elevation}. Otherwise, {@code surfaceColor} is
     * returned unmodified.
     *
     * @param surfaceColor The base color of the surface without any overlay applied.
     * @param elevation The elevation of a view that has {@code surfaceColor} as its background.
     */
    @ColorInt
    public int compositeOverlayIfNeeded(@ColorInt int surfaceColor, float elevation) {
        // Only the themed surface color gets an overlay when enabled; any other color comes back
        // unchanged.
        if (enabled && isSurfaceColor(surfaceColor)) {
            return compositeOverlay(surfaceColor, elevation);
        }
        return surfaceColor;
    }
}
