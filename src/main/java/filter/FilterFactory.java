package filter;

import android.content.Context;

import app.filter.FilterRegistry;

/**
 * The filter set of each filter tab: 0 Filter.Effect, 1 Filter.Effect2, 2 Filter.Frame.
 */
public abstract class FilterFactory {
    /**
     * Any set other than 1 or 2, including 0 and out-of-range values, gets the FilterRegistry
     * list.
     */
    public static ImageFilter[] createSet(Context context, int set) {
        if (set == 1) {
            return app.filter2.FilterList.getFilters(context);
        }
        if (set == 2) {
            return app.effects.FilterList.createFilters(context);
        }
        return FilterRegistry.createFilters(context);
    }
}
