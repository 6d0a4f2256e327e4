/*
 * Opens the preset filter editor over the full filter list, passing the message key and error id
 * through unchanged.
 */
package app.activity;

import android.content.Context;

import app.filter2.FilterList;

public class DefaultStorageSetup extends PresetFilterEditor {
    public DefaultStorageSetup(Context context, String successMessageKey, String errorId) {
        super(context, successMessageKey, errorId, FilterList.getFilters(context));
    }
}
