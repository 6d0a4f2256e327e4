/*
 * Copies filter parameter values between a PresetEntry and the parameter objects by checking each
 * parameter's concrete class. Int, float, hue and colour values are stored as numbers; choice,
 * text, font and settings values are stored as strings. Both methods use the same key and the same
 * form for each class, so a value written by one is read back by the other. Parameters of any
 * other class are neither read nor written.
 */
package filter;

import android.net.Uri;

import app.database.SettingsDatabase.PresetEntry;
import app.filter.FontOption;
import app.filterbase.IntParam;
import app.param.TextEntry;
import app.shape.FontFace;
import lib.image.filter.ColorOption;

/**
 * Moves parameter values in and out of a preset entry, one entry key per parameter key.
 */
public abstract class EntryUtils {

    /** Reads the parameter's value from the entry; false when the entry has no value for it. */
    public static boolean readParameter(PresetEntry entry, FilterParameter param) {
        String key = param.getKey();
        if (!entry.hasParam(key)) {
            return false;
        }
        // Each getter receives the parameter's current value as its default, and the setters apply
        // their own clamping; for example, a stored hue of 400 becomes 360.
        if (param instanceof IntParam) {
            IntParam p = (IntParam) param;
            p.setValue(entry.getInt(key, p.getValue()));
        } else if (param instanceof FloatParam) {
            FloatParam p = (FloatParam) param;
            p.setValue(entry.getFloat(key, p.getValue()));
        } else if (param instanceof HueParameter) {
            HueParameter p = (HueParameter) param;
            p.setValue(entry.getInt(key, p.getValue()));
        } else if (param instanceof ColorOption) {
            ColorOption p = (ColorOption) param;
            p.setColor(entry.getInt(key, p.getColor()));
        } else if (param instanceof ChoiceParam) {
            ChoiceParam p = (ChoiceParam) param;
            // Options are matched by key, not position; an unknown key leaves the selection
            // unchanged, and with duplicate keys the last match wins because the loop does not
            // break.
            String option = entry.getString(key, "");
            ChoiceParam.ChoiceOption[] options = p.getOptions();
            for (int i = 0; i < options.length; i++) {
                if (options[i].key.equals(option)) {
                    p.setSelectedIndex(i);
                }
            }
        } else if (param instanceof TextEntry) {
            ((TextEntry) param).setUri(Uri.parse(entry.getString(key, "")));
        } else if (param instanceof FontOption) {
            ((FontOption) param).setFace(FontFace.fromKey(entry.getString(key, "")));
        } else if (param instanceof SettingsPanel) {
            ((SettingsPanel) param).setValue(entry.getString(key, ""));
        }
        // Returns true whenever the entry has the key, even when the parameter matched none of the
        // classes above.
        return true;
    }

    /**
     * Writes each parameter in the form readParameter expects; a choice is stored as its selected
     * option's key, so a preset follows the option rather than its position in the list.
     */
    public static void writeParameter(PresetEntry entry, FilterParameter param) {
        String key = param.getKey();
        if (param instanceof IntParam) {
            entry.putInt(key, ((IntParam) param).getValue());
        } else if (param instanceof FloatParam) {
            entry.putFloat(key, ((FloatParam) param).getValue());
        } else if (param instanceof HueParameter) {
            entry.putInt(key, ((HueParameter) param).getValue());
        } else if (param instanceof ColorOption) {
            entry.putInt(key, ((ColorOption) param).getColor());
        } else if (param instanceof ChoiceParam) {
            entry.putString(key, ((ChoiceParam) param).getSelectedOption().key);
        } else if (param instanceof TextEntry) {
            entry.putString(key, ((TextEntry) param).getUri().toString());
        } else if (param instanceof FontOption) {
            entry.putString(key, ((FontOption) param).getFace().getKey());
        } else if (param instanceof SettingsPanel) {
            entry.putString(key, ((SettingsPanel) param).getValue());
        }
    }
}
