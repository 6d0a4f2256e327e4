// Stand-in for a Google Mobile Ads SDK internal (under the SDK's own name), which no registry serves:
// its log, which logs nothing.
package com.google.android.gms.internal.ads;

public final class rg0 {
    public static void b(String message) {
    }
}
