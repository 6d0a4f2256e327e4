package app.resources3;

/**
 * Dimension IDs use type byte 0x07. They are mutable statics shared by every reader.
 */
public abstract class DimenIds {

    public static int dimenLowerA = 0x7f070058;
    public static int dimenLowerB = 0x7f070059;
    /**
     * There is a gap from 0x0059 to 0x0098. Runs of consecutive indexes begin at 0x0098, 0x00a4,
     * 0x0322 and 0x0339.
     */
    public static int dimenLowerC = 0x7f070098;
    public static int dimenLowerD = 0x7f070099;
    public static int dimenLowerE = 0x7f0700a4;
    public static int dimenLowerF = 0x7f0700a5;
    public static int dimenLowerG = 0x7f0700a6;
    public static int dimenLowerH = 0x7f0700a7;
    public static int dimenLowerI = 0x7f070322;
    public static int dimenLowerJ = 0x7f070323;
    public static int dimenLowerK = 0x7f070324;
    public static int dimenLowerL = 0x7f070325;
    public static int dimenLowerM = 0x7f070326;
    public static int dimenLowerN = 0x7f070327;
    public static int dimenLowerO = 0x7f070328;
    public static int dimenLowerP = 0x7f070329;
    public static int dimenLowerQ = 0x7f070339;
    public static int dimenLowerR = 0x7f07033a;
    public static int dimenLowerS = 0x7f07033b;
    public static int dimenLowerT = 0x7f07033c;
    public static int dimenLowerU = 0x7f07033d;
    public static int dimenLowerV = 0x7f07033e;
    public static int dimenLowerW = 0x7f07033f;
    
}
