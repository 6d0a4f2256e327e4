// Stand-in for a Google Mobile Ads SDK internal (under the SDK's own name), which no registry serves:
// converts dp to pixels.
package com.google.android.gms.internal.ads;

import android.content.Context;

public final class kg0 {
    public static int B(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
