/*
 * A PresetFilterEditor given the registry's full filter list, with setting and fallback passed
 * straight through.
 */
package app.activity;

import android.content.Context;

import app.filter.FilterRegistry;

public class PresetPanel extends PresetFilterEditor {
    public PresetPanel(Context context, String setting, String fallback) {
        super(context, setting, fallback, FilterRegistry.createFilters(context));
    }
}
