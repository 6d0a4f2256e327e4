// Stand-in for the clock type of an outside SDK that app.config.ModuleConfig holds, which no
// registry serves; nothing is called on it.
package app.timing;

public interface ModuleClock {
}
