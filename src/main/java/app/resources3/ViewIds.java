package app.resources3;

/**
 * View IDs use type byte 0x09. Lower-case bases with a 0 suffix sit in a separate band starting at
 * 0x0152, after the upper-case run.
 */
public abstract class ViewIds {

    public static int viewLowerA = 0x7f090056;
    public static int viewLowerA0 = 0x7f090152;
    public static int viewLowerB = 0x7f090057;
    public static int viewLowerB0 = 0x7f090153;
    public static int viewLowerC = 0x7f090058;
    public static int viewLowerC0 = 0x7f090154;
    public static int viewLowerD = 0x7f090059;
    public static int viewLowerD0 = 0x7f090155;
    /**
     * The lower-case base run jumps from 0x0059 to 0x0121 here, then runs on without gaps through
     * viewLowerZ at 0x0136.
     */
    public static int viewLowerE = 0x7f090121;
    public static int viewLowerE0 = 0x7f090156;
    public static int viewLowerF = 0x7f090122;
    public static int viewLowerF0 = 0x7f090157;
    public static int viewLowerG = 0x7f090123;
    public static int viewLowerG0 = 0x7f090158;
    public static int viewLowerH = 0x7f090124;
    public static int viewLowerH0 = 0x7f090159;
    public static int viewLowerI = 0x7f090125;
    public static int viewLowerI0 = 0x7f09015a;
    public static int viewLowerJ = 0x7f090126;
    /**
     * viewLowerJ0 alone sits far out at 0x01f2. Letters K to Z have no 0-suffixed field.
     */
    public static int viewLowerJ0 = 0x7f0901f2;
    public static int viewLowerK = 0x7f090127;
    public static int viewLowerL = 0x7f090128;
    public static int viewLowerM = 0x7f090129;
    public static int viewLowerN = 0x7f09012a;
    public static int viewLowerO = 0x7f09012b;
    public static int viewLowerP = 0x7f09012c;
    public static int viewLowerQ = 0x7f09012d;
    public static int viewLowerR = 0x7f09012e;
    public static int viewLowerS = 0x7f09012f;
    public static int viewLowerT = 0x7f090130;
    public static int viewLowerU = 0x7f090131;
    public static int viewLowerV = 0x7f090132;
    public static int viewLowerW = 0x7f090133;
    public static int viewLowerX = 0x7f090134;
    public static int viewLowerY = 0x7f090135;
    public static int viewLowerZ = 0x7f090136;

    /**
     * Upper-case IDs continue from viewLowerZ: 0x0136 plus one gives 0x0137.
     */
    public static int viewUpperA = 0x7f090137;
    public static int viewUpperB = 0x7f090138;
    public static int viewUpperC = 0x7f090139;
    public static int viewUpperD = 0x7f09013a;
    public static int viewUpperE = 0x7f09013b;
    public static int viewUpperF = 0x7f09013c;
    public static int viewUpperG = 0x7f09013d;
    public static int viewUpperH = 0x7f09013e;
    public static int viewUpperI = 0x7f09013f;
    public static int viewUpperJ = 0x7f090140;
    public static int viewUpperK = 0x7f090141;
    public static int viewUpperL = 0x7f090142;
    public static int viewUpperM = 0x7f090143;
    public static int viewUpperN = 0x7f090144;
    /**
     * Index 0x0145 is skipped, so viewUpperO is two above viewUpperN.
     */
    public static int viewUpperO = 0x7f090146;
    public static int viewUpperP = 0x7f090147;
    public static int viewUpperQ = 0x7f090148;
    public static int viewUpperR = 0x7f090149;
    public static int viewUpperS = 0x7f09014a;
    public static int viewUpperT = 0x7f09014b;
    public static int viewUpperU = 0x7f09014c;
    public static int viewUpperV = 0x7f09014d;
    public static int viewUpperW = 0x7f09014e;
    public static int viewUpperX = 0x7f09014f;
    public static int viewUpperY = 0x7f090150;
    public static int viewUpperZ = 0x7f090151;

}
