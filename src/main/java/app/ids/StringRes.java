package app.ids;

/**
 * Non-final, so each id is read at run time rather than copied into callers. The values skip
 * numbers after stringIdM and before stringIdU, so they are not contiguous and no id can be
 * computed from its neighbour.
 */
public abstract class StringRes {
    static public int stringIdA = 2131820731;
    static public int stringIdB = 2131820732;
    static public int stringIdC = 2131820733;
    static public int stringIdD = 2131820734;
    static public int stringIdE = 2131820735;
    static public int stringIdF = 2131820736;
    static public int stringIdG = 2131820737;
    static public int stringIdH = 2131820738;
    static public int stringIdI = 2131820739;
    static public int stringIdJ = 2131820740;
    static public int stringIdK = 2131820741;
    static public int stringIdL = 2131820742;
    static public int stringIdM = 2131820743;
    static public int stringIdN = 2131820749;
    static public int stringIdO = 2131820750;
    static public int stringIdP = 2131820751;
    static public int stringIdQ = 2131820752;
    static public int stringIdR = 2131820753;
    static public int stringIdS = 2131820754;
    static public int stringIdT = 2131820755;
    static public int stringIdU = 2131820765;

}
