package app.format;

/** Defaults of new images. */
public final class DefaultValues {
    /** Pixels per inch. */
    public static final float DENSITY = 72;

    /**
     * The class only holds constants and is never instantiated.
     */
    private DefaultValues() {
    }
}
