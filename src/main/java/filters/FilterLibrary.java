package filters;

import android.content.Context;

import app.stringkeys.ResourceUtils;
import filter.ImageFilter;
import filterkit.CopyFilter;

/**
 * The correction filters, in tab order; index 0 is the neutral filter.
 */
public abstract class FilterLibrary {
    public static ImageFilter[] getAll(Context context) {
        // Keep CopyFilter at index 0, the neutral filter; the rest follow the tab order. Each call
        // builds new instances, so no filter state is shared between lists.
        return new ImageFilter[]{
                new CopyFilter(context, "CopyFilter", ResourceUtils.getString(context, 520)),
                new PerspectiveFilter(context, "PerspectiveFilter", ResourceUtils.getString(context, 139)),
                new QuadWarpFilter(context, "QuadWarpFilter", ResourceUtils.getString(context, 638)),
                new WhiteBalanceFilter(context, "WhiteBalanceFilter", ResourceUtils.getString(context, 591)),
                new BacklightFilter(context, "BacklightFilter", ResourceUtils.getString(context, 592)),
                new LensCorrectionFilter(context, "LensCorrectionFilter", ResourceUtils.getString(context, 593)),
                new RedEyeFilter(context, "RedEyeFilter", ResourceUtils.getString(context, 594)),
                new SkinWhitenFilter(context, "SkinWhitenFilter", ResourceUtils.getString(context, 595))
        };
    }
}
