/*
 * Names view and item identifiers in four groups of literals, plus a final group copied from R.id
 * when the class initializes. The literals mix hexadecimal and decimal notation, so checking a new
 * value against existing ones means converting to one base first. Every field is a mutable static
 * int. Nothing here looks up views or checks values, so a wrong number fails only where it is
 * used.
 */
package app.resources3;

import com.example.photoeditor.R;

/**
 * Abstract with only static fields. Since none is final, none can be a switch case label, and
 * callers must compare with if/else.
 */
public abstract class ViewIds {

    /**
     * Each viewLowerX0 is declared beside viewLowerX but takes a value from a separate range. A0
     * to I0 run consecutively straight on from viewUpperZ, and J0 stands alone further up, so the
     * 0 suffix is no fixed offset from the plain field.
     */
    public static int viewLowerA = 0x7f090056;
    public static int viewLowerA0 = 0x7f090152;
    public static int viewLowerB = 0x7f090057;
    public static int viewLowerB0 = 0x7f090153;
    public static int viewLowerC = 0x7f090058;
    public static int viewLowerC0 = 0x7f090154;
    public static int viewLowerD = 0x7f090059;
    public static int viewLowerD0 = 0x7f090155;
    /**
     * From viewLowerE through viewLowerZ the values run one apart, and viewUpperA continues the
     * run directly after viewLowerZ.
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
     * The run skips one value between viewUpperN and viewUpperO. Stepping by one from viewUpperA
     * therefore does not visit exactly these fields.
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

    /**
     * Written in decimal. viewIdUpperA to G run one apart, as do H to P and Q to S. Between P and
     * Q one value is skipped, and between G and H there is a large jump.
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
     * itemIdA to itemIdZ run one apart, and viewIdUpperA takes the value right after itemIdZ. The
     * two decimal groups thus form one unbroken run from itemIdA to viewIdUpperG.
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

    /**
     * A lone hexadecimal literal, not adjacent to any other literal in this class.
     */
    public static int browseButton = 0x7f0900d8;

    /**
     * From here, each field copies an R.id value when the class initializes. After a rebuild these
     * pick up R's current values, while the literals above keep the numbers written.
     */
    public static int EXIF = R.id.EXIF;
    public static int GROUP = R.id.GROUP;
    /**
     * MINUS_90, PLUS_90 and ROTATE_180 read three distinct entries, so code that tells them apart
     * by id must test each field; the names carry no numeric relation.
     */
    public static int MINUS_90 = R.id.MINUS_90;
    public static int PLUS_90 = R.id.PLUS_90;
    public static int ROTATE_180 = R.id.ROTATE_180;
    public static int alpha = R.id.alpha;
    public static int angleInput = R.id.angleInput;
    public static int blend_mode_button = R.id.blend_mode_button;
    public static int bottom = R.id.bottom;
    public static int checkBoxId = R.id.checkBoxId;
    public static int content = R.id.content;
    /**
     * The eight crop fields read separate entries, so cropX and cropLeft, or cropWidth and
     * cropRight, are distinct identifiers.
     */
    public static int cropBottom = R.id.cropBottom;
    public static int cropHeight = R.id.cropHeight;
    public static int cropLeft = R.id.cropLeft;
    public static int cropRight = R.id.cropRight;
    public static int cropTop = R.id.cropTop;
    public static int cropWidth = R.id.cropWidth;
    public static int cropX = R.id.cropX;
    public static int cropY = R.id.cropY;
    public static int drawerPanel = R.id.drawerPanel;
    public static int heightInput = R.id.heightInput;
    public static int image_height = R.id.image_height;
    public static int image_keep_aspect_ratio = R.id.image_keep_aspect_ratio;
    public static int image_uri = R.id.image_uri;
    public static int image_width = R.id.image_width;
    public static int img_radio_2 = R.id.img_radio_2;
    public static int img_radio_3 = R.id.img_radio_3;
    public static int left = R.id.left;
    public static int margin_x = R.id.margin_x;
    public static int margin_y = R.id.margin_y;
    /**
     * The two time-shift fields read separate entries, as do modeOffset, modeRatio and modeSize,
     * and the three object_mode fields. Each option in such a group has its own id to compare.
     */
    public static int metadata_time_shift_mode_set = R.id.metadata_time_shift_mode_set;
    public static int metadata_time_shift_mode_shift = R.id.metadata_time_shift_mode_shift;
    public static int modeOffset = R.id.modeOffset;
    public static int modeRatio = R.id.modeRatio;
    public static int modeSize = R.id.modeSize;
    public static int object_mode_image = R.id.object_mode_image;
    public static int object_mode_shape = R.id.object_mode_shape;
    public static int object_mode_text = R.id.object_mode_text;
    public static int object_value = R.id.object_value;
    public static int offsetXSlider = R.id.offsetXSlider;
    public static int offsetYSlider = R.id.offsetYSlider;
    public static int optionCheck = R.id.optionCheck;
    /**
     * The pairFirst and pairSecond layout and text fields are four distinct entries, while
     * singleLayout and singleText below form their own pair.
     */
    public static int pairFirstLayout = R.id.pairFirstLayout;
    public static int pairFirstText = R.id.pairFirstText;
    public static int pairSecondLayout = R.id.pairSecondLayout;
    public static int pairSecondText = R.id.pairSecondText;
    public static int radioAuto = R.id.radioAuto;
    public static int radioBestQuality = R.id.radioBestQuality;
    public static int radioBestResolution = R.id.radioBestResolution;
    public static int ratioHeight = R.id.ratioHeight;
    public static int ratioLayout = R.id.ratioLayout;
    public static int ratioText = R.id.ratioText;
    public static int ratioWidth = R.id.ratioWidth;
    public static int right = R.id.right;
    public static int shape_height = R.id.shape_height;
    public static int shape_keep_aspect_ratio = R.id.shape_keep_aspect_ratio;
    public static int shape_shape = R.id.shape_shape;
    public static int shape_width = R.id.shape_width;
    public static int singleLayout = R.id.singleLayout;
    public static int singleText = R.id.singleText;
    public static int taskList = R.id.taskList;
    public static int text_text = R.id.text_text;
    public static int tooltipTag = R.id.tooltipTag;
    public static int top = R.id.top;
    public static int v_checkbox2 = R.id.v_checkbox2;
    public static int widthInput = R.id.widthInput;
}
