package app.res;

public abstract class ColorIds {
    /**
     * Mutable static resource id used as a fallback color.
     */
    public static int fallbackColor = 2131230855;
}
