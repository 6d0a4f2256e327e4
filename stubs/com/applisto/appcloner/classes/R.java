// Stand-in for a foreign resource class (com.applisto.appcloner.classes.R) whose id
// FilterModeBar negates into its first mask colour; no registry serves it. The value makes that
// colour the half-transparent red of its row (0x80ff0000), beside the other half-transparent ones.
package com.applisto.appcloner.classes;

public final class R {
    public static final class id {
        public static final int picture = 0x7f010000;
    }
}
