/*
 * Gives names to color identifiers in two forms: hexadecimal literals that stay as written, and
 * aliases that copy values from the generated R.color class when this class is initialized. Many
 * names share one R entry, so callers that pick different names here can still get the same color.
 * Every field is a non-final static int that any code may reassign. Each field is its own copy, so
 * a reassignment is seen only by later readers of that one field.
 */
package app.resources3;

import com.example.photoeditor.R;

/**
 * Used only through its static fields, and being abstract it cannot be created with new. Because
 * no field is final, none can be a switch case label; compare with if/else instead.
 */
public abstract class ColorIds {

    /**
     * Within each literal block the values are distinct and ascending, and every upper value lies
     * above every lower one. These numbers are not linked to R, so a rebuilt resource table leaves
     * them unchanged.
     */
    public static int colorUpperA = 0x7f060333;
    public static int colorUpperB = 0x7f06036b;
    public static int colorUpperC = 0x7f060378;
    public static int colorUpperD = 0x7f060387;
    public static int colorUpperE = 0x7f060388;
    public static int colorUpperF = 0x7f060389;
    public static int colorUpperG = 0x7f06038e;
    public static int colorUpperH = 0x7f060394;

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

    /**
     * From here, each field copies an R.color value once, at class initialization. Several names
     * share a source: accent backs ACCENT, activeColor, colorHighlight, floating_icon and
     * toolButtonTint; error backs ERROR, TEXT_RED, bgRed, errorColor and errorText; text_primary
     * backs DIALOG_TEXTCOLOR, TEXT_PRIMARY and colorText. Because ints are copied, reassigning
     * ACCENT later leaves activeColor holding the old value.
     */
    public static int ACCENT = R.color.accent;
    public static int DIALOG_TEXTCOLOR = R.color.text_primary;
    public static int ERROR = R.color.error;
    public static int TEXT_PRIMARY = R.color.text_primary;
    public static int TEXT_RED = R.color.error;
    public static int activeColor = R.color.accent;
    public static int anchorBorder = R.color.anchorBorder;
    public static int anchorFill = R.color.anchorFill;
    public static int base = R.color.base;
    public static int bgRed = R.color.error;
    public static int borderInner = R.color.borderInner;
    public static int borderOuter = R.color.borderOuter;
    public static int colorBackground = R.color.background;
    public static int colorHighlight = R.color.accent;
    public static int colorText = R.color.text_primary;
    public static int curvePoint = R.color.curvePoint;
    public static int defaultCurve = R.color.defaultCurve;
    public static int disabledColor = R.color.disabledColor;
    public static int dividerColor = R.color.dividerColor;
    public static int dragHandleBackground = R.color.dragHandleBackground;
    public static int errorColor = R.color.error;
    public static int errorText = R.color.error;
    public static int floating_icon = R.color.accent;
    public static int frameLine = R.color.frameLine;
    public static int frameOutline = R.color.frameOutline;
    public static int gridLine = R.color.gridLine;
    public static int gridShadow = R.color.gridShadow;
    public static int guideDarkColor = R.color.guideDarkColor;
    public static int guideLightColor = R.color.guideLightColor;
    public static int guideLine = R.color.guideLine;
    public static int handleActive = R.color.handleActive;
    public static int handleBackground = R.color.handleBackground;
    public static int handleFill = R.color.handleFill;
    public static int handleIcon = R.color.handleIcon;
    public static int handleNormal = R.color.handleNormal;
    public static int handleStroke = R.color.handleStroke;
    public static int headerBackground = R.color.headerBackground;
    public static int highlight = R.color.highlight;
    public static int iconTint = R.color.icon_tint;
    /**
     * inactiveColor and secondaryTextColor both copy text_secondary, not text_primary, so they
     * stay separate from colorText.
     */
    public static int inactiveColor = R.color.text_secondary;
    public static int knobFill = R.color.knobFill;
    public static int knobStroke = R.color.knobStroke;
    public static int labelBackground = R.color.labelBackground;
    public static int labelText = R.color.labelText;
    public static int lineDark = R.color.lineDark;
    public static int lineInner = R.color.lineInner;
    public static int lineLight = R.color.lineLight;
    public static int lineOuter = R.color.lineOuter;
    public static int outerOutline = R.color.outerOutline;
    public static int outline = R.color.outline;
    public static int overlayBackground = R.color.overlay_background;
    /**
     * overlayForeground and overlay_button_text copy the same entry, so either name yields one
     * value.
     */
    public static int overlayForeground = R.color.overlay_button_text;
    public static int overlay_button_text = R.color.overlay_button_text;
    /**
     * page_button, iconTint and toolbarIcon all copy icon_tint.
     */
    public static int page_button = R.color.icon_tint;
    /**
     * Each of the four pattern fields copies a different R entry, so changing one resource affects
     * only its own name.
     */
    public static int patternDefaultColors = R.color.pattern_default;
    public static int patternStyle1Colors = R.color.pattern_style1;
    public static int patternStyle2Colors = R.color.pattern_style2;
    public static int patternStyle3Colors = R.color.pattern_style3;
    public static int previewFill = R.color.previewFill;
    public static int secondaryHandleFill = R.color.secondaryHandleFill;
    public static int secondaryHandleStroke = R.color.secondaryHandleStroke;
    public static int secondaryTextColor = R.color.text_secondary;
    public static int toastText = R.color.toastText;
    public static int toolButtonTint = R.color.accent;
    public static int toolbarIcon = R.color.icon_tint;
}
