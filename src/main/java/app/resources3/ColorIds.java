package app.resources3;

/**
 * Color IDs use type byte 0x06. The low 16 bits are scattered, so a color cannot be found by
 * offsetting from another field.
 */
public abstract class ColorIds {

    /**
     * The upper-case group sits above the lower-case one, starting at index 0x0333 and jumping up
     * to 0x0394, with gaps between entries.
     */
    public static int colorUpperA = 0x7f060333;
    public static int colorUpperB = 0x7f06036b;
    public static int colorUpperC = 0x7f060378;
    public static int colorUpperD = 0x7f060387;
    public static int colorUpperE = 0x7f060388;
    public static int colorUpperF = 0x7f060389;
    public static int colorUpperG = 0x7f06038e;
    public static int colorUpperH = 0x7f060394;

    /**
     * Indexes here come in short runs with jumps between them, for example 0x0023 to 0x0042 and
     * 0x008b to 0x0320.
     */
    public static int colorLowerA = 0x7f060022;
    public static int colorLowerB = 0x7f060023;
    public static int colorLowerC = 0x7f060042;
    public static int colorLowerD = 0x7f060044;
    public static int colorLowerE = 0x7f060045;
    public static int colorLowerF = 0x7f060046;
    public static int colorLowerG = 0x7f060047;
    public static int colorLowerH = 0x7f060077;
    public static int colorLowerI = 0x7f060078;
    public static int colorLowerJ = 0x7f06007d;
    public static int colorLowerK = 0x7f06007e;
    public static int colorLowerL = 0x7f06007f;
    public static int colorLowerM = 0x7f060080;
    public static int colorLowerN = 0x7f060081;
    public static int colorLowerO = 0x7f060082;
    public static int colorLowerP = 0x7f060085;
    public static int colorLowerQ = 0x7f060086;
    public static int colorLowerR = 0x7f060087;
    public static int colorLowerS = 0x7f060088;
    public static int colorLowerT = 0x7f060089;
    public static int colorLowerU = 0x7f06008a;
    public static int colorLowerV = 0x7f06008b;
    public static int colorLowerW = 0x7f060320;
    public static int colorLowerX = 0x7f060321;
    public static int colorLowerY = 0x7f060322;
    public static int colorLowerZ = 0x7f060323;
    
}
