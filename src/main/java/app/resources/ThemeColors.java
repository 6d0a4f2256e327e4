/*
 * Holds attribute resource IDs in mutable static ints that other code reads when it resolves theme
 * values. The values come from three sources: literal IDs, the app's generated R.attr class and
 * the platform's android.R.attr. Several fields start out equal, so they share one attribute until
 * a field is reassigned. Reassigning one field affects only that field's readers.
 */
package app.resources;

import com.example.photoeditor.R;

/**
 * Theme attribute IDs share type byte 0x04. Fields are not final, so a reassignment changes the ID for
 * every caller that reads it afterwards.
 */
public abstract class ThemeColors {

    /**
     * A run of consecutive IDs from 0x7f04032b to 0x7f04033b, except that no field here holds
     * 0x7f040338. The step from animatorLowerM to animatorLowerN is therefore two, so none of
     * these IDs can be derived from another by a fixed offset.
     */
    public static int animatorLowerA = 0x7f04032b;
    public static int animatorLowerB = 0x7f04032c;
    public static int animatorLowerC = 0x7f04032d;
    public static int animatorLowerD = 0x7f04032e;
    public static int animatorLowerE = 0x7f04032f;
    public static int animatorLowerF = 0x7f040330;
    public static int animatorLowerG = 0x7f040331;
    public static int animatorLowerH = 0x7f040332;
    public static int animatorLowerI = 0x7f040333;
    public static int animatorLowerJ = 0x7f040334;
    public static int animatorLowerK = 0x7f040335;
    public static int animatorLowerL = 0x7f040336;
    public static int animatorLowerM = 0x7f040337;
    public static int animatorLowerN = 0x7f040339;
    public static int animatorLowerO = 0x7f04033a;
    public static int animatorLowerP = 0x7f04033b;

    public static int themeAttr = 0x7f040381;

    /**
     * These three are written in decimal rather than hex, so matching them against the hex fields
     * above needs a conversion.
     */
    public static int layoutIdA = 2130968624;
    public static int layoutIdB = 2130969165;
    public static int layoutIdC = 2130969411;

    /**
     * From here on the IDs come from generated R classes, so they follow whatever the build
     * assigns. BUTTON_TINT, barBorder, borderTint, iconLabelTint, labelTint and thumbnailTint all
     * start as colorControlNormal.
     */
    public static int BUTTON_TINT = R.attr.colorControlNormal;
    public static int MOTION_DURATION_MEDIUM2_ATTR = R.attr.motionDurationMedium2;
    public static int MOTION_DURATION_SHORT3_ATTR = R.attr.motionDurationShort3;
    public static int MOTION_DURATION_SHORTEST_ATTR = R.attr.motionDurationShort1;
    public static int MOTION_EASING_EMPHASIZED_ATTR = R.attr.motionEasingEmphasizedInterpolator;
    public static int TITLE = R.attr.colorPrimary;
    public static int accentColor = R.attr.colorAccent;
    public static int barBorder = R.attr.colorControlNormal;
    public static int borderTint = R.attr.colorControlNormal;
    /**
     * accentColor, colorAccent and valueTextColor share colorAccent, and colorError shares its
     * attribute with errorColor.
     */
    public static int colorAccent = R.attr.colorAccent;
    public static int colorError = R.attr.colorError;
    public static int colorSecondary = R.attr.colorSecondary;
    public static int colorStroke = R.attr.colorOnSurface;
    public static int colorSurfaceVariant = R.attr.colorSurfaceVariant;
    /**
     * colorText, primaryText and textColor all start as the platform's textColorPrimary rather
     * than an app attribute.
     */
    public static int colorText = android.R.attr.textColorPrimary;
    public static int dialogTheme = R.attr.alertDialogTheme;
    /**
     * dividerColor, drag_highlight, highlight, highlightColor and histogram_background_tint all
     * start equal to colorControlHighlight.
     */
    public static int dividerColor = R.attr.colorControlHighlight;
    public static int drag_highlight = R.attr.colorControlHighlight;
    public static int errorColor = R.attr.colorError;
    public static int floatingPanelBackground = R.attr.colorSurface;
    public static int highlight = R.attr.colorControlHighlight;
    public static int highlightColor = R.attr.colorControlHighlight;
    public static int histogram_background_tint = R.attr.colorControlHighlight;
    public static int iconLabelTint = R.attr.colorControlNormal;
    public static int labelTint = R.attr.colorControlNormal;
    public static int layer_panel_background = R.attr.colorSurface;
    public static int linkTextColor = android.R.attr.textColorLink;
    public static int listBackground = android.R.attr.colorBackground;
    public static int popupWindowStyle = android.R.attr.popupWindowStyle;
    public static int primaryText = android.R.attr.textColorPrimary;
    public static int secondaryText = android.R.attr.textColorSecondary;
    public static int selection_tint = R.attr.colorControlActivated;
    public static int textColor = android.R.attr.textColorPrimary;
    public static int thumbnailTint = R.attr.colorControlNormal;
    public static int valueTextColor = R.attr.colorAccent;
    public static int widgetStyle = R.attr.borderlessButtonStyle;
}
