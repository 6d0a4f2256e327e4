/*
 * Holds integer attribute identifiers as mutable static fields that other code reads by name.
 * Nothing here looks values up or checks them, so a wrong number only shows up where it is used.
 */
package app.resources3;

/**
 * Abstract and field-only, so it works as a namespace and cannot be instantiated with new; its
 * fields are not final, so none can serve as a switch case label.
 */
public abstract class AttrIds {

    /**
     * The five upper fields continue straight on from attrLowerZ, so the 31 values run one apart
     * with no gap or repeat. A new entry must avoid all of them.
     */
    public static int attrUpperA = 0x7f03001a;
    public static int attrUpperB = 0x7f03001b;
    public static int attrUpperC = 0x7f03001c;
    public static int attrUpperD = 0x7f03001d;
    public static int attrUpperE = 0x7f03001e;

    public static int attrLowerA = 0x7f030000;
    public static int attrLowerB = 0x7f030001;
    public static int attrLowerC = 0x7f030002;
    public static int attrLowerD = 0x7f030003;
    public static int attrLowerE = 0x7f030004;
    public static int attrLowerF = 0x7f030005;
    public static int attrLowerG = 0x7f030006;
    public static int attrLowerH = 0x7f030007;
    public static int attrLowerI = 0x7f030008;
    public static int attrLowerJ = 0x7f030009;
    public static int attrLowerK = 0x7f03000a;
    public static int attrLowerL = 0x7f03000b;
    public static int attrLowerM = 0x7f03000c;
    public static int attrLowerN = 0x7f03000d;
    public static int attrLowerO = 0x7f03000e;
    public static int attrLowerP = 0x7f03000f;
    public static int attrLowerQ = 0x7f030010;
    public static int attrLowerR = 0x7f030011;
    public static int attrLowerS = 0x7f030012;
    public static int attrLowerT = 0x7f030013;
    public static int attrLowerU = 0x7f030014;
    public static int attrLowerV = 0x7f030015;
    public static int attrLowerW = 0x7f030016;
    public static int attrLowerX = 0x7f030017;
    public static int attrLowerY = 0x7f030018;
    public static int attrLowerZ = 0x7f030019;
    
}
