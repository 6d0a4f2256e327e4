/*
 * Every set clamps the value into the range from min to max, and the constructor sets the default
 * the same way. Display text comes from the optional formatter, given the value and the reference
 * size, or from String.valueOf when there is none.
 */
package filter;

/**
 * A float parameter, mostly a fraction of the image size; the formatter shows it against a
 * reference size (setRefValue), and the slider works in steps of 1/getScale().
 */
public class FloatParam extends FilterParameter {
    public interface ValueFormatter {
        String format(float value, int ref);
    }

    private final float minValue;
    private final float maxValue;
    private final float defaultValue;
    private float value;
    /**
     * Starts at 1, so a formatter used before setRefValue is called sees a reference size of 1.
     */
    private int refValue = 1;
    private ValueFormatter formatter;

    public FloatParam(String key, String label, float minValue, float maxValue, float defaultValue) {
        super(key, label);
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.defaultValue = defaultValue;
        setValue(defaultValue);
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        // For example, with min 0 and max 0.5, setValue(0.8) stores 0.5.
        this.value = Math.max(minValue, Math.min(value, maxValue));
    }

    public float getMinValue() {
        return minValue;
    }

    public float getMaxValue() {
        return maxValue;
    }

    public float getDefaultValue() {
        return defaultValue;
    }

    public int getScale() {
        // With a scale of 10000, a slider position of 2500 stands for a value of 0.25.
        return 10000;
    }

    public void setRefValue(int refValue) {
        this.refValue = refValue;
    }

    public void setFormatter(ValueFormatter formatter) {
        this.formatter = formatter;
    }

    public String format(float value) {
        return formatter != null ? formatter.format(value, refValue) : String.valueOf(value);
    }
}
