package menu;

/**
 * One entry of the app menu (drawer list or toolbar overflow): its id, icon, title and whether it
 * can be chosen.
 */
public class MenuEntry {
    /**
     * All fields are final; a changed entry needs a new instance.
     */
    public final int id;
    public final int icon;
    public final String title;
    public final boolean enabled;

    public MenuEntry(int id, int icon, String title, boolean enabled) {
        this.id = id;
        this.icon = icon;
        this.title = title;
        this.enabled = enabled;
    }
}
