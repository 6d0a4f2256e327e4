package filter;

/**
 * A hue in degrees, 0 to 360, edited with a hue slider.
 */
public class HueParameter extends FilterParameter {
    private int value;

    public HueParameter(String key, String label, int value) {
        super(key, label);
        setValue(value);
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        // Clamped, not wrapped: 370 becomes 360 and -10 becomes 0.
        this.value = Math.max(0, Math.min(value, 360));
    }
}
