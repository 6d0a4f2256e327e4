/*
 * Holds integer string-resource identifiers as public static fields; since they are not final, any
 * code can reassign them at runtime.
 */
package app.res;

public abstract class StringIds {
    /**
     * The label values run consecutively except for one skipped value between labelLoading and
     * labelProcessing.
     */
    public static int labelTitle = 2131820600;
    public static int labelSubtitle = 2131820601;
    public static int labelCancel = 2131820602;
    public static int labelOk = 2131820603;
    public static int labelRetry = 2131820604;
    public static int labelError = 2131820605;
    public static int labelEmpty = 2131820606;
    public static int labelLoading = 2131820607;
    public static int labelProcessing = 2131820609;
    public static int labelSave = 2131820610;
    public static int labelDelete = 2131820611;
    public static int labelShare = 2131820612;
    public static int labelOpen = 2131820613;
    public static int labelClose = 2131820614;
    public static int labelNext = 2131820615;

    /**
     * The lettered identifiers run consecutively, with gaps before stringIdN and before stringIdU.
     */
    public static int stringIdA = 2131820731;
    public static int stringIdB = 2131820732;
    public static int stringIdC = 2131820733;
    public static int stringIdD = 2131820734;
    public static int stringIdE = 2131820735;
    public static int stringIdF = 2131820736;
    public static int stringIdG = 2131820737;
    public static int stringIdH = 2131820738;
    public static int stringIdI = 2131820739;
    public static int stringIdJ = 2131820740;
    public static int stringIdK = 2131820741;
    public static int stringIdL = 2131820742;
    public static int stringIdM = 2131820743;
    public static int stringIdN = 2131820749;
    public static int stringIdO = 2131820750;
    public static int stringIdP = 2131820751;
    public static int stringIdQ = 2131820752;
    public static int stringIdR = 2131820753;
    public static int stringIdS = 2131820754;
    public static int stringIdT = 2131820755;
    public static int stringIdU = 2131820765;

    /**
     * These two values are written in hexadecimal, unlike the decimal fields above.
     */
    public static int pluralsLowerA = 0x7f110025;
    public static int pluralsLowerB = 0x7f110056;
}
