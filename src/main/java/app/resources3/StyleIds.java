/*
 * Names style identifiers: sixteen literals fixed in the source, and aliases copied from R.style.
 * Several of those aliases resolve to themes and text appearances from the Material Components and
 * AppCompat libraries. Fields are non-final statics read by name.
 */
package app.resources3;

import com.example.photoeditor.R;

public abstract class StyleIds {

    public static int styleLowerA = 0x7f12013d;
    public static int styleLowerB = 0x7f12013e;
    public static int styleLowerC = 0x7f12013f;
    public static int styleLowerD = 0x7f120140;
    public static int styleLowerE = 0x7f120141;
    public static int styleLowerF = 0x7f120142;
    public static int styleLowerG = 0x7f120144;
    public static int styleLowerH = 0x7f120145;
    public static int styleLowerI = 0x7f120149;
    public static int styleLowerJ = 0x7f120155;
    public static int styleLowerK = 0x7f12014b;
    public static int styleLowerL = 0x7f12014c;
    public static int styleLowerM = 0x7f12014f;
    public static int styleLowerN = 0x7f120150;
    public static int styleLowerO = 0x7f120154;
    public static int styleLowerP = 0x7f120157;

    /**
     * Four animation names share animStylePopup and two share animStyleUp. Choosing Left or Right,
     * or an Alt variant, therefore makes no difference to the value read.
     */
    public static int animStyleLeft = R.style.animStylePopup;
    public static int animStyleLeftAlt = R.style.animStylePopup;
    public static int animStyleRight = R.style.animStylePopup;
    public static int animStyleRightAlt = R.style.animStylePopup;
    public static int animStyleUp = R.style.animStyleUp;
    public static int animStyleUpAlt = R.style.animStyleUp;
    /**
     * darkeningTheme reads the dark Material no-action-bar theme and defaultTheme the Light one;
     * they are two distinct values.
     */
    public static int darkeningTheme = R.style.Theme_MaterialComponents_NoActionBar;
    public static int defaultStyle = R.style.defaultStyle;
    public static int defaultTheme = R.style.Theme_MaterialComponents_Light_NoActionBar;
    public static int pickerStyle = R.style.ThemeOverlay_MaterialComponents;
    public static int progressDialog = R.style.progressDialog;
    public static int textStyle = R.style.TextAppearance_AppCompat_Body1;
    public static int titleExtraTextStyle = R.style.TextAppearance_AppCompat_Widget_ActionBar_Subtitle;
    public static int titleTextStyle = R.style.TextAppearance_AppCompat_Widget_ActionBar_Title;
}
