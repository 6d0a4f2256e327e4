package app.res;

public abstract class StringIds {
    /**
     * Mutable static string resource ids; the numbering skips one value between labelLoading and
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

}
