package app.resources3;

/**
 * Animator IDs share type byte 0x04. Fields are not final, so a reassignment changes the ID for
 * every caller that reads it afterwards.
 */
public abstract class AnimatorIds {

    public static int animatorLowerA = 0x7f04032b;
    public static int animatorLowerB = 0x7f04032c;
    public static int animatorLowerC = 0x7f04032d;
    public static int animatorLowerD = 0x7f04032e;
    public static int animatorLowerE = 0x7f04032f;
    public static int animatorLowerF = 0x7f040330;
    public static int animatorLowerG = 0x7f040331;
    public static int animatorLowerH = 0x7f040332;
    public static int animatorLowerI = 0x7f040333;
    public static int animatorLowerJ = 0x7f040334;
    public static int animatorLowerK = 0x7f040335;
    public static int animatorLowerL = 0x7f040336;
    public static int animatorLowerM = 0x7f040337;
    /**
     * The index skips 0x0338, so the run is not contiguous here and no arithmetic from
     * animatorLowerA gives this value.
     */
    public static int animatorLowerN = 0x7f040339;
    public static int animatorLowerO = 0x7f04033a;
    public static int animatorLowerP = 0x7f04033b;

}
