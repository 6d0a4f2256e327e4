/*
 * Names identifiers in two groups: hexadecimal literals fixed in the source, and fields copied
 * from R.xml entries when the class initializes. All are mutable static ints with no lookup logic
 * of their own.
 */
package app.resources3;

import com.example.photoeditor.R;

/**
 * Abstract and field-only, so it acts as a namespace and cannot be instantiated directly.
 */
public abstract class StringIds {

    /**
     * The 21 literals run one apart from stringLowerA to stringLowerU with no gap. A new literal
     * in this block needs a value outside that run to avoid a duplicate.
     */
    public static int stringLowerA = 0x7f140006;
    public static int stringLowerB = 0x7f140007;
    public static int stringLowerC = 0x7f140008;
    public static int stringLowerD = 0x7f140009;
    public static int stringLowerE = 0x7f14000a;
    public static int stringLowerF = 0x7f14000b;
    public static int stringLowerG = 0x7f14000c;
    public static int stringLowerH = 0x7f14000d;
    public static int stringLowerI = 0x7f14000e;
    public static int stringLowerJ = 0x7f14000f;
    public static int stringLowerK = 0x7f140010;
    public static int stringLowerL = 0x7f140011;
    public static int stringLowerM = 0x7f140012;
    public static int stringLowerN = 0x7f140013;
    public static int stringLowerO = 0x7f140014;
    public static int stringLowerP = 0x7f140015;
    public static int stringLowerQ = 0x7f140016;
    public static int stringLowerR = 0x7f140017;
    public static int stringLowerS = 0x7f140018;
    public static int stringLowerT = 0x7f140019;
    public static int stringLowerU = 0x7f14001a;

    /**
     * These read R.xml rather than R.string. Each name maps to its own entry, so numbered variants
     * such as arrow_up and arrow_up2, or wave_horizontal and wave_horizontal2, are separate
     * resources.
     */
    public static int arrow_double = R.xml.arrow_double;
    public static int arrow_down = R.xml.arrow_down;
    public static int arrow_left = R.xml.arrow_left;
    public static int arrow_right = R.xml.arrow_right;
    public static int arrow_right2 = R.xml.arrow_right2;
    public static int arrow_right3 = R.xml.arrow_right3;
    public static int arrow_u_turn_left = R.xml.arrow_u_turn_left;
    public static int arrow_u_turn_right = R.xml.arrow_u_turn_right;
    public static int arrow_up = R.xml.arrow_up;
    public static int arrow_up2 = R.xml.arrow_up2;
    public static int arrow_up_left = R.xml.arrow_up_left;
    public static int arrow_up_left2 = R.xml.arrow_up_left2;
    public static int arrow_up_right = R.xml.arrow_up_right;
    public static int arrow_up_right2 = R.xml.arrow_up_right2;
    public static int arrow_up_slant = R.xml.arrow_up_slant;
    public static int double_bar = R.xml.double_bar;
    public static int magnifier = R.xml.magnifier;
    public static int warning = R.xml.warning;
    public static int wave = R.xml.wave;
    public static int wave_horizontal = R.xml.wave_horizontal;
    public static int wave_horizontal2 = R.xml.wave_horizontal2;
}
