/*
 * Preset editor that hands every filter from the library to the shared preset editing code.
 */
package app.activity;

import android.content.Context;

import filters.FilterLibrary;

public class FilterPresetFragment extends PresetFilterEditor {

    public FilterPresetFragment(Context context, String panelName, String saveDirectory) {
        super(context, panelName, saveDirectory, FilterLibrary.getAll(context));
    }

}
