/*
 * Builds the filter list for a context, a CopyFilter first and then a MedianFilter, each given an
 * internal name and a title looked up through ResourceUtils.
 */
package app.filters;

import android.content.Context;

import filterkit.CopyFilter;

import app.stringkeys.ResourceUtils;

public abstract class FilterFactory {
    public static filter.ImageFilter[] createFilters(Context baseContext)
    {
        return (new filter.ImageFilter[] {
            new CopyFilter(baseContext, "CopyFilter", ResourceUtils.getString(baseContext, 520)),
            new MedianFilter(baseContext, "MedianFilter", ResourceUtils.getString(baseContext, 601))
        });
    }
}
