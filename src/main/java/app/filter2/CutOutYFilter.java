/*
 * Runs the same band cut-out across the height instead of the width.
 */
package app.filter2;

import android.content.Context;

/**
 * CutOutXFilter across the height.
 */
class CutOutYFilter extends CutOutXFilter {
    public CutOutYFilter(Context context, String name, String localizeKey) {
        super(context, name, localizeKey, false);
    }
}
