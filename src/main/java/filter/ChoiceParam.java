/*
 * A parameter that holds the index of the selected entry in a fixed array of key and label
 * options; presets store the selected option's key rather than the index.
 */
package filter;

/**
 * One choice out of a fixed list of options.
 */
public class ChoiceParam extends FilterParameter {
    public static class ChoiceOption {
        public final String key;
        public final String label;

        public ChoiceOption(String key, String label) {
            this.key = key;
            this.label = label;
        }
    }

    private final ChoiceOption[] options;
    private int selectedIndex;

    public ChoiceParam(String key, String label, ChoiceOption[] options, int selectedIndex) {
        super(key, label);
        this.options = options;
        // Because setSelectedIndex ignores out-of-range values, a bad starting index leaves the
        // selection at 0.
        setSelectedIndex(selectedIndex);
    }

    public ChoiceOption[] getOptions() {
        return options;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /** An index outside the options keeps the current choice. */
    public void setSelectedIndex(int index) {
        if (index >= 0 && index < options.length) {
            selectedIndex = index;
        }
    }

    public ChoiceOption getSelectedOption() {
        // With an empty options array this throws, since selectedIndex stays 0.
        return options[selectedIndex];
    }
}
