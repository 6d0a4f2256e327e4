/*
 * Keeps an integer clamped to its range and turns it into display text. A custom ValueFormatter
 * wins when one is set. Otherwise the scale sets how many decimals are shown, and the pivot is
 * only stored for the slider to read.
 */
package app.filterbase;

import filter.FilterParameter;

/**
 * An integer parameter with a range, an optional pivot (the slider's middle) and a display scale:
 * with scale 100 the value 250 is shown as 2.50.
 */
public class IntParam extends FilterParameter {
    /**
     * Supplies custom display text for a value, replacing the scale-based formatting in
     * formatValue.
     */
    public interface ValueFormatter {
        String format(int value);
    }

    public static class IntParamLinear implements ValueFormatter {
        @Override
        public String format(int value) {
            return String.valueOf(value);
        }
    }

    public static class IntParamCurve extends IntParamLinear {
    }

    public static class AngleCurve implements ValueFormatter {
        @Override
        public String format(int value) {
            return value + "\u00b0";
        }
    }

    public static class RadiusFormatter implements ValueFormatter {
        @Override
        public String format(int value) {
            return value + "px";
        }
    }

    private final int minimum;
    private final int pivot;
    private final int maximum;
    private final int defaultValue;
    private int value;
    private int scale = 1;
    private ValueFormatter formatter;

    /**
     * Integer.MIN_VALUE marks "no pivot", which is what hasPivot tests, so that value can't be
     * used as a real pivot.
     */
    public IntParam(String key, String label, int minimum, int maximum, int defaultValue) {
        this(key, label, minimum, Integer.MIN_VALUE, maximum, defaultValue);
    }

    public IntParam(String key, String label, int minimum, int pivot, int maximum, int defaultValue) {
        super(key, label);
        this.minimum = minimum;
        this.pivot = pivot;
        this.maximum = maximum;
        this.defaultValue = defaultValue;
        // The default goes through setValue, so a default outside the range is clamped before it
        // is ever read. getDefaultValue still returns it unclamped.
        setValue(defaultValue);
    }

    public int getValue() {
        return value;
    }

    /** Values outside the range are clamped to it. */
    public void setValue(int value) {
        this.value = Math.max(minimum, Math.min(value, maximum));
    }

    public int getMinimum() {
        return minimum;
    }

    public int getMaximum() {
        return maximum;
    }

    public boolean hasPivot() {
        return pivot != Integer.MIN_VALUE;
    }

    public int getPivot() {
        return pivot;
    }

    public int getDefaultValue() {
        return defaultValue;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public void setFormatter(ValueFormatter formatter) {
        this.formatter = formatter;
    }

    /**
     * Formats the given value rather than the stored one, so a slider can show positions it hasn't
     * committed.
     */
    public String formatValue(int value) {
        if (formatter != null) {
            return formatter.format(value);
        }
        if (scale <= 1) {
            return String.valueOf(value);
        }
        // The decimal count is one less than the number of digits in scale: scale 100 gives 2, so
        // 250 shows as "2.50", and scale 10 shows 37 as "3.7". Locale.US keeps the decimal
        // separator a dot.
        int digits = String.valueOf(scale).length() - 1;
        return String.format(java.util.Locale.US, "%." + digits + "f", value / (double) scale);
    }
}
