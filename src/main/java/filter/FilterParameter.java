package filter;

/**
 * One parameter of an ImageFilter: a key (used in presets and saved state) and a label.
 */
public abstract class FilterParameter {
    private final String key;
    private final String label;

    /**
     * The key is stored in presets and saved state, so changing it leaves earlier stored values
     * under the old key.
     */
    public FilterParameter(String key, String label) {
        this.key = key;
        this.label = label;
    }

    public String getKey() {
        return key;
    }

    public String getLabel() {
        return label;
    }

    /**
     * True when a change of this parameter may be shown by refreshing the photo at once instead of
     * rendering it in the background; no parameter kind does so.
     */
    public boolean isEnabled() {
        return false;
    }
}
