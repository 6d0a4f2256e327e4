package units;

/**
 * Density presets offered by the image options dialog: group 0 in pixels per inch, group 1 the
 * same densities in pixels per centimetre and group 2 in pixels per metre (rounded).
 */
public final class DensityTable {
    /**
     * The groups are parallel: entry i is one density. For example, 300 ppi is 118 px/cm and 11811
     * px/m.
     */
    public static final int[] GROUP_0 = {72, 96, 150, 200, 300, 350, 400, 600};
    public static final int[] GROUP_1 = {28, 38, 59, 79, 118, 138, 157, 236};
    public static final int[] GROUP_2 = {2835, 3780, 5906, 7874, 11811, 13780, 15748, 23622};

    private DensityTable() {
    }
}
