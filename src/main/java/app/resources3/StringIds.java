package app.resources3;

/**
 * String IDs use type byte 0x14, one run of consecutive indexes from 0x0006 to 0x001a. The fields
 * are mutable statics shared by every reader.
 */
public abstract class StringIds {

    /**
     * For example, stringLowerU is stringLowerA plus 20: 0x0006 plus 0x14 gives 0x001a.
     */
    public static int stringLowerA = 0x7f140006;
    public static int stringLowerB = 0x7f140007;
    public static int stringLowerC = 0x7f140008;
    public static int stringLowerD = 0x7f140009;
    public static int stringLowerE = 0x7f14000a;
    public static int stringLowerF = 0x7f14000b;
    public static int stringLowerG = 0x7f14000c;
    public static int stringLowerH = 0x7f14000d;
    public static int stringLowerI = 0x7f14000e;
    public static int stringLowerJ = 0x7f14000f;
    public static int stringLowerK = 0x7f140010;
    public static int stringLowerL = 0x7f140011;
    public static int stringLowerM = 0x7f140012;
    public static int stringLowerN = 0x7f140013;
    public static int stringLowerO = 0x7f140014;
    public static int stringLowerP = 0x7f140015;
    public static int stringLowerQ = 0x7f140016;
    public static int stringLowerR = 0x7f140017;
    public static int stringLowerS = 0x7f140018;
    public static int stringLowerT = 0x7f140019;
    public static int stringLowerU = 0x7f14001a;

}
