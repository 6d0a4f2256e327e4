/*
 * A preset filter editor whose filters come from FilterList.createFilters for the given context.
 */
package app.activity;

import android.content.Context;

import app.effects.FilterList;

public class ThemedEditorPage extends PresetFilterEditor {

    public ThemedEditorPage(Context context, String panelName, String currentName) {
        super(context, panelName, currentName, FilterList.createFilters(context));
    }
}
