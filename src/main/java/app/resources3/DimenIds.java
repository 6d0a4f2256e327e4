/*
 * Names dimension identifiers: two groups of hexadecimal literals fixed in the source, followed by
 * aliases copied from R.dimen during class initialization. No value is computed or checked here.
 * All fields are non-final static ints that any code may overwrite.
 */
package app.resources3;

import com.example.photoeditor.R;

/**
 * Abstract and holding only static state. Its fields are not constant variables, so they cannot be
 * switch case labels.
 */
public abstract class DimenIds {

    public static int dimenLowerA = 0x7f070058;
    public static int dimenLowerB = 0x7f070059;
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

    /**
     * These interleave with the lower group. dialogPadding, listPadding and itemPadding sit
     * directly before dimenLowerC, and iconSize, textSize and marginSmall directly follow
     * dimenLowerH. No value here repeats one above, and a new literal must keep it that way.
     */
    public static int dialogPadding = 0x7f070095;
    public static int listPadding = 0x7f070096;
    public static int itemPadding = 0x7f070097;
    public static int iconSize = 0x7f0700a8;
    public static int textSize = 0x7f0700a9;
    public static int marginSmall = 0x7f0700aa;

    /**
     * Copied from R.dimen once when the class initializes. Each field reads its own R entry, so
     * similar pairs such as minPinchDistance and pinchMinDistance, or itemHeight and
     * listItemHeight, are separate resources and not interchangeable.
     */
    public static int MOTION_SCALE_END = R.dimen.MOTION_SCALE_END;
    public static int MOTION_SCALE_MID = R.dimen.MOTION_SCALE_MID;
    public static int MOTION_SCALE_START = R.dimen.MOTION_SCALE_START;
    public static int MOTION_SLIDE_END = R.dimen.MOTION_SLIDE_END;
    public static int MOTION_SLIDE_START = R.dimen.MOTION_SLIDE_START;
    public static int SECTION_INDENT = R.dimen.SECTION_INDENT;
    public static int anchorRadius = R.dimen.anchorRadius;
    public static int bottomPadding = R.dimen.bottomPadding;
    public static int bottom_bar_padding = R.dimen.bottom_bar_padding;
    public static int contentPadding = R.dimen.contentPadding;
    /**
     * Reads its own R entry and has no link to the literal dialogPadding above.
     */
    public static int dialogPaddingHorizontal = R.dimen.dialogPaddingHorizontal;
    public static int dragSlop = R.dimen.dragSlop;
    public static int drawerWidth = R.dimen.drawerWidth;
    public static int handleRadius = R.dimen.handleRadius;
    public static int handleSize = R.dimen.handleSize;
    public static int histogram_height = R.dimen.histogram_height;
    public static int histogram_width = R.dimen.histogram_width;
    public static int iconHeight = R.dimen.iconHeight;
    public static int iconWidth = R.dimen.iconWidth;
    public static int itemHeight = R.dimen.itemHeight;
    public static int itemPaddingHorizontal = R.dimen.itemPaddingHorizontal;
    public static int itemSpacing = R.dimen.itemSpacing;
    public static int knobRadius = R.dimen.knobRadius;
    public static int listItemHeight = R.dimen.listItemHeight;
    public static int listItemMinHeight = R.dimen.listItemMinHeight;
    public static int listRowSpacing = R.dimen.listRowSpacing;
    public static int list_item_padding = R.dimen.list_item_padding;
    public static int menuGridItemPadding = R.dimen.menuGridItemPadding;
    public static int menuItemHeight = R.dimen.menuItemHeight;
    public static int menuItemMinHeight = R.dimen.menuItemMinHeight;
    public static int menuItemPadding = R.dimen.menuItemPadding;
    public static int messageMargin = R.dimen.messageMargin;
    public static int minPinchDistance = R.dimen.minPinchDistance;
    public static int pagedRowSpacing = R.dimen.pagedRowSpacing;
    public static int panelSpacing = R.dimen.panelSpacing;
    public static int pinchMinDistance = R.dimen.pinchMinDistance;
    public static int pointRadius = R.dimen.pointRadius;
    public static int rowMinHeight = R.dimen.rowMinHeight;
    public static int rowPaddingHorizontal = R.dimen.rowPaddingHorizontal;
    public static int row_spacing = R.dimen.row_spacing;
    public static int row_spacing_top = R.dimen.row_spacing_top;
    public static int sidePanelWidth = R.dimen.sidePanelWidth;
    public static int sliderPadding = R.dimen.sliderPadding;
    public static int thumbnailHeight = R.dimen.thumbnailHeight;
    public static int thumbnailWidth = R.dimen.thumbnailWidth;
    public static int titleMargin = R.dimen.titleMargin;
    public static int titleTextSize = R.dimen.titleTextSize;
    public static int viewMargin = R.dimen.viewMargin;
}
