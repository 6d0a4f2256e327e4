/*
 * Caches one normal-style BlurMaskFilter and rebuilds it only when a different positive radius is
 * requested; a radius of zero or less yields null.
 */
package app.shape;

import android.graphics.BlurMaskFilter;

public class BlurMaskCache {

    private final String name;

    private float radius = 0.0f;
    private BlurMaskFilter blurFilter = null;

    public BlurMaskCache(String name) {
        this.name = name;
    }

    public BlurMaskFilter getBlurFilter(float radius) {

        if (radius <= 0.0f) {
            return null;
        }

        // Radii are compared exactly, so any change in radius, however small, builds a new filter.
        if (blurFilter == null || this.radius != radius) {
            this.radius = radius;
            blurFilter = new BlurMaskFilter(this.radius, BlurMaskFilter.Blur.NORMAL);
        }

        return blurFilter;
    }
}
