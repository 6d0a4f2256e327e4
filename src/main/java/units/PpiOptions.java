package units;

/**
 * Resolutions offered for PDF pages, in pixels per inch.
 */
public final class PpiOptions {
    /**
     * 150 is itself one of VALUES.
     */
    public static final int DEFAULT_PPI = 150;
    public static final int[] VALUES = {72, 96, 150, 200, 300, 400, 600};

    private PpiOptions() {
    }
}
