package filter;

import android.content.Context;
import android.widget.EditText;

/**
 * A parameter kept as one setting string and edited in a dialog of its own (showEditor); parseValue
 * reads the string into the subclass's fields whenever it is set.
 */
public abstract class SettingsPanel extends FilterParameter {
    public interface EditCallback {
        void onChanged();

        void insertText(Context context, EditText editText);
    }

    private String value;

    public SettingsPanel(String key, String label, String value) {
        super(key, label);
        // The constructor stores the value without calling parseValue, so subclass fields are
        // filled only once setValue runs.
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
        // Stored first so parseValue can read the new string through getValue.
        parseValue();
    }

    /** The text shown for the value. */
    public String getText() {
        return value;
    }

    public void parseValue() {
    }

    public abstract void showEditor(Context context, EditCallback callback, boolean textMapEnabled);
}
