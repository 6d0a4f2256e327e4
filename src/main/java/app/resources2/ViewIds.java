package app.resources2;

public abstract class ViewIds {
    /**
     * viewIdUpperA to G are consecutive from 2131296297. The run restarts at 2131296720 with H,
     * and 2131296729 is skipped between P and Q, so do not derive any ID by offset from another.
     */
    public static int viewIdUpperA = 2131296297;
    public static int viewIdUpperB = 2131296298;
    public static int viewIdUpperC = 2131296299;
    public static int viewIdUpperD = 2131296300;
    public static int viewIdUpperE = 2131296301;
    public static int viewIdUpperF = 2131296302;
    public static int viewIdUpperG = 2131296303;
    public static int viewIdUpperH = 2131296720;
    public static int viewIdUpperI = 2131296721;
    public static int viewIdUpperJ = 2131296722;
    public static int viewIdUpperK = 2131296723;
    public static int viewIdUpperL = 2131296724;
    public static int viewIdUpperM = 2131296725;
    public static int viewIdUpperN = 2131296726;
    public static int viewIdUpperO = 2131296727;
    public static int viewIdUpperP = 2131296728;
    public static int viewIdUpperQ = 2131296730;
    public static int viewIdUpperR = 2131296731;
    public static int viewIdUpperS = 2131296732;
    /**
     * itemIdA to itemIdZ form one unbroken run from 2131296271 to 2131296296, one per letter,
     * ending just below viewIdUpperA.
     */
    public static int itemIdA = 2131296271;
    public static int itemIdB = 2131296272;
    public static int itemIdC = 2131296273;
    public static int itemIdD = 2131296274;
    public static int itemIdE = 2131296275;
    public static int itemIdF = 2131296276;
    public static int itemIdG = 2131296277;
    public static int itemIdH = 2131296278;
    public static int itemIdI = 2131296279;
    public static int itemIdJ = 2131296280;
    public static int itemIdK = 2131296281;
    public static int itemIdL = 2131296282;
    public static int itemIdM = 2131296283;
    public static int itemIdN = 2131296284;
    public static int itemIdO = 2131296285;
    public static int itemIdP = 2131296286;
    public static int itemIdQ = 2131296287;
    public static int itemIdR = 2131296288;
    public static int itemIdS = 2131296289;
    public static int itemIdT = 2131296290;
    public static int itemIdU = 2131296291;
    public static int itemIdV = 2131296292;
    public static int itemIdW = 2131296293;
    public static int itemIdX = 2131296294;
    public static int itemIdY = 2131296295;
    public static int itemIdZ = 2131296296;
}
