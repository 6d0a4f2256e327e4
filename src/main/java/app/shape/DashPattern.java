/*
 * Turns a colon-separated list of numbers into dash and gap lengths for a stroke width and an
 * interval percentage, for use as a DashPathEffect. update caches its last inputs and reuses the
 * length array. getDashArray and getDashEffect return null while no valid pattern is active, and
 * the effect is built lazily on first request. The two static methods apply the same parsing rules
 * without caching.
 */
package app.shape;

import android.graphics.DashPathEffect;

public class DashPattern {
    private float[] dashArray;
    private DashPathEffect dashEffect;
    private float strokeWidth;
    private String pattern;
    private int patternInterval;
    private boolean enabled;

    public DashPattern() {
        strokeWidth = 0.0F;
        pattern = "";
        patternInterval = 0;
        enabled = false;
    }

    /**
     * Even-indexed entries (dashOrGap true) become factor*unit + (factor-1)*width, and odd entries
     * become factor*(width+unit) + width. With width 10 and unit 10, factor 2 gives a dash of 30
     * and factor 1 gives a gap of 30.
     */
    private static float computeDashLength(float lineWidth, float patternIndex, boolean dashOrGap, float lengthFactor) {
        if(dashOrGap) {
            return lengthFactor * patternIndex + (lengthFactor - 1.0F) * lineWidth;
        }
        return lengthFactor * (lineWidth + patternIndex) + lineWidth;
    }

    public static DashPathEffect createDashEffect(int lineWidth, String pattern, int patternScale) {
        if(pattern == null) {
            return null;
        }
        // unit is the line width scaled by patternScale percent, at least 1: width 4 at 50 gives
        // 2, and width 1 at 10 gives 1.
        float patternIndex = Math.max(lineWidth * patternScale / 100.0F, 1.0F);
        String[] dashArray = pattern.split(":");
        // Only an even number of fields is used, so 2:1:3 uses 2 and 1. Fewer than two fields,
        // including the empty string, yields null.
        int lineWidthLow = dashArray.length / 2 * 2;
        if(lineWidthLow < 2) {
            return null;
        }
        float[] dashLength = new float[lineWidthLow];
        float dlen;
        for(int j = 0; j < lineWidthLow; j++) {
            try {
                dlen = Float.parseFloat(dashArray[j]);
            }
            catch(Throwable ignore) {
                return null;
            }
            // Factors below 1, including zero and negatives, are raised to 1.
            if(dlen < 1.0F) {
                dlen = 1.0F;
            }
            dashLength[j] = computeDashLength(lineWidth, patternIndex, j % 2 == 0, dlen);
        }

        return new DashPathEffect(dashLength, 0.0F);
    }

    /**
     * Applies the same field-count and parse rules as createDashEffect, without clamping.
     */
    public static boolean isValidPattern(String pattern) {
        if(pattern == null || pattern.length() <= 0) {
            return false;
        }
        String[] dashArray = pattern.split(":");
        int arrlen = dashArray.length / 2 * 2;
        if(arrlen < 2) {
            return false;
        }
        for(int i = 0; i < arrlen; i++) {
            try {
                Float.parseFloat(dashArray[i]);
            }
            catch(Throwable ignore) {
                return false;
            }
        }
        return true;
    }

    public float[] getDashArray() {
        if(enabled) {
            return dashArray;
        }
        return null;
    }

    public DashPathEffect getDashEffect() {
        if(enabled) {
            if(dashEffect == null) {
                dashEffect = new DashPathEffect(dashArray, 0.0F);
            }
            return dashEffect;
        }
        return null;
    }

    /**
     * Returns at once when width, pattern and interval match the last call, keeping the cached
     * array and effect. Otherwise it disables the pattern and drops the effect first, so an empty,
     * too-short or unparsable pattern leaves both getters returning null. The array is reused when
     * the field count is unchanged, so an array returned earlier can be overwritten.
     */
    public void update(float lineWidth, String pattern, int patternScale) {
        if(pattern == null) {
            pattern = "";
        }
        if(lineWidth == strokeWidth && this.pattern.equals(pattern) && patternInterval == patternScale) {
            return;
        }
        strokeWidth = lineWidth;
        this.pattern = pattern;
        patternInterval = patternScale;
        enabled = false;
        dashEffect = null;
        if(this.pattern.isEmpty()) {
            return;
        }
        float f = Math.max(strokeWidth * patternInterval / 100F, 1.0F);
        String[] chars = this.pattern.split(":");
        int n = chars.length / 2 * 2;
        if(n < 2) {
            return;
        }
        enabled = true;
        if(dashArray == null || dashArray.length != n) {
            dashArray = new float[n];
        }
        for(int i = 0; i < n; i++) {
            float f1;
            try {
                f1 = Float.parseFloat(chars[i]);
                if(f1 < 1.0F) {
                    f1 = 1.0F;
                }
            }
            catch(Throwable ignore) {
                // On a parse failure, earlier entries are already overwritten but the pattern
                // stays disabled.
                enabled = false;
                return;
            }
            dashArray[i] = computeDashLength(strokeWidth, f, i % 2 == 0, f1);
        }
    }
}
