/*
 * Holds a Context, a raw List, an extras Bundle and a ModuleClock in private final fields, each
 * assigned once by the constructor.
 */
package app.config;

import android.content.Context;
import android.os.Bundle;

import java.util.List;

import app.timing.ModuleClock;

public class ModuleConfig {
    private final List container;
    private final ModuleClock clock;
    private final Context context;
    private final Bundle extras;

    public ModuleConfig(Context c, List cont, Bundle e, ModuleClock cl)
    {
        context = c;
        container = cont;
        extras = e;
        clock = cl;
    }
}
