package app.resources3;

/**
 * Plural IDs use type byte 0x11. Their two indexes are not adjacent.
 */
public abstract class PluralsIds {

    public static int pluralsLowerA = 0x7f110025;
    public static int pluralsLowerB = 0x7f110056;
    
}
