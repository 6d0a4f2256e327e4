package app.resources2;

public abstract class LayoutIds {
    /**
     * Resource IDs for layouts; each value must match the ID the layout is registered under.
     */
    public static int layoutIdA = 2130968624;
    public static int layoutIdB = 2130969165;
    public static int layoutIdC = 2130969411;
}
