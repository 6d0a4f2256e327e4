// Stand-in for a Google Mobile Ads SDK internal (under the SDK's own name), which no registry serves:
// a flag key that carries its default value.
package com.google.android.gms.internal.ads;

public final class ks {
    private final Object defaultValue;

    public ks(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public Object defaultValue() {
        return defaultValue;
    }
}
