package geometry;

public abstract class AngleUtils {
    /**
     * The same angle in degrees within 0..359, e.g. 450 gives 90 and -90 gives 270.
     */
    public static int normalize(int degrees) {
        int angle = degrees % 360;
        // Java's % keeps the dividend's sign, so negative remainders need +360.
        return angle < 0 ? angle + 360 : angle;
    }
}
