// Stand-in for an outside ad SDK entry point (com.android.facebook.ads) that the home screen calls
// on resume; no registry serves it, and it does nothing.
package com.android.facebook;

import android.content.Context;

public class ads {
    public static void get(Context context) {
    }
}
