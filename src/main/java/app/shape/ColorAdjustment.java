/*
 * Holds eight integer image-adjustment settings (exposure, brightness, contrast, saturation,
 * temperature, green tint, hue and alpha) and turns them into one Android color filter. Each
 * setting owns a 4x5 color matrix, and that matrix is rebuilt only when its value changes.
 * rebuildFilter chains all eight matrices in index order into one combined matrix, or drops the
 * filter when every value is at its default. Settings travel as an '&'-joined name=value string
 * through parse and serialize, and setValue also rebuilds the filter and notifies an optional
 * listener.
 */
package app.shape;

import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import logging.Logger;

public class ColorAdjustment
{
    /**
     * Called by setValue after the filter has been rebuilt; name is the PARAM_NAMES entry for the
     * changed index.
     */
    public static interface OnValueChangeListener
    {
        void onValueChanged(String name, int value);
    } //interface OnValueChangeListener

    /**
     * Index order here fixes each setting's slot in every per-index array, its key in parse and
     * serialize, and the order in which the matrices are chained; index 7 (alpha) is the one entry
     * that parse and serialize can skip.
     */
    private static final String[] PARAM_NAMES = { "exposure", "brightness", "contrast", "saturation", "temperature", "tintGreen", "hue", "alpha" };
    /**
     * The bounds are read only through getMinValue and getMaxValue.
     */
    private final static int[] MIN_VALUES = { -127, -127, -127, 0, 3000, -100, -180, 0 };
    private final static int[] MAX_VALUES = { 127, 127, 127, 200, 17000, 100, 180, 255 };
    /**
     * Each default makes its builder yield the identity matrix (saturation 100 gives val 1 and inv
     * 0), which is why reset2 can simply reset the matrices to identity.
     */
    private final static int[] DEFAULT_VALUES = { 0, 0, 0, 100, 6500, 0, 0, 255 };

    private final int[] values = new int[8];
    private final ColorMatrix combinedMatrix = new ColorMatrix();
    /**
     * Each matrix starts as the identity, which matches its default value.
     */
    private final ColorMatrix[] matrices = new ColorMatrix[8];
    private ColorMatrixColorFilter filter;
    private OnValueChangeListener listener;

    public ColorAdjustment()
    {
        for (int index = 0; index < 8; index++)
        {
            values[index] = DEFAULT_VALUES[index];
            matrices[index] = new ColorMatrix();
        } //for
    } //ColorAdjustment

    /**
     * Scales only the alpha row by value/255, so 255 leaves alpha as it is and 128 multiplies it
     * by about 0.502.
     */
    private void buildAlphaMatrix(int value)
    {
        float alp = value / 255f;
        float[] mat = new float[] {1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, alp, 0};
        matrices[7].set(mat);
    } //buildAlphaMatrix

    /**
     * val falls in [-0.5, 0.5]; a negative val scales channels toward black with no offset, and a
     * positive val blends them toward white. For 127, val is 0.5, so each channel becomes 0.5*c +
     * 127.5 (black goes to 127.5, white stays 255); for -127, white drops to 127.5 and black stays
     * 0.
     */
    private void buildBrightnessMatrix(int value)
    {
        float val = value / 127f / 2f;
        float add1, mult1;
        if (val < 0)
        {
            add1 = 0;
            mult1 = 1 + val;
        } //if
        else
        {
            add1 = 255f * val;
            mult1 = 1 - val;
        } //else
        float[] mat = new float[] {mult1, 0, 0, 0, add1, 0, mult1, 0, 0, add1, 0, 0, mult1, 0, add1, 0, 0, 0, 1, 0};
        matrices[1].set(mat);
    } //buildBrightnessMatrix

    /**
     * Stretches channels around 128, since the output is c + m*(c - 128) with m = value/127. For
     * 127, 200 becomes 272 and 128 stays put; for -127, mult1 is 0 and every channel becomes 128.
     */
    private void buildContrastMatrix(int value)
    {
        float mult = value / 127f;
        float add1 = -128f * mult;
        float mult1 = 1 + mult;
        float[] mat = new float[] {mult1, 0, 0, 0, add1, 0, mult1, 0, 0, add1, 0, 0, mult1, 0, add1, 0, 0, 0, 1, 0};
        matrices[2].set(mat);
    } //buildContrastMatrix

    /**
     * Multiplies RGB by 2^(value/127), so 127 doubles each channel, -127 halves it and 0 gives the
     * identity.
     */
    private void buildExposureMatrix(int value)
    {
        float brightness = value / 127f;
        float mult = (float)Math.pow(2, brightness);
        float[] mat = new float[] {mult, 0, 0, 0, 0, 0, mult, 0, 0, 0, 0, 0, mult, 0, 0, 0, 0, 0, 1, 0};
        matrices[0].set(mat);
    } //buildExposureMatrix

    /**
     * Rotates hue by value degrees around the gray axis, using the luminance weights with cosine
     * and sine factors. Each row's coefficients sum to 1 at any angle, so neutral grays keep their
     * value; at 0 degrees the matrix is the identity.
     */
    private void buildHueMatrix(int value)
    {
        float hueRad = (float)(value * Math.PI / 180.0);
        final float r = (float)Math.cos(hueRad), g = (float)Math.sin(hueRad);
        float[] mat = new float[20];
        final float lumR = 0.2126f, lumG = 0.7152f, lumB = 0.0722f;
        mat[0] = lumR + r * (1 - lumR) + g * (-lumR);
        mat[1] = lumG + r * (-lumG) + g * (-lumG);
        mat[2] = lumB + r * (-lumB) + g * (1 - lumB);
        mat[3] = mat[4] = 0;
        mat[5] = lumR + r * (-lumR) + g * (0.143f);
        mat[6] = lumG + r * (1 - lumG) + g * (0.140f);
        mat[7] = lumB + r * (-lumB) + g * (-0.283f);
        mat[8] = mat[9] = 0;
        mat[10] = lumR + r * (-lumR) + g * (-(1 - lumR));
        mat[11] = lumG + r * (-lumG) + g * (lumG);
        mat[12] = lumB + r * (1 - lumB) + g * (lumB);
        mat[13] = mat[14] = mat[15] = mat[16] = mat[17] = 0;
        mat[18] = 1;
        mat[19] = 0;
        matrices[6].set(mat);
    } //buildHueMatrix

    /**
     * Blends each channel between luminance and itself: at 0 every row equals the luminance
     * weights, which gives grayscale; at 100 the matrix is the identity; at 200 colors move twice
     * as far from gray.
     */
    private void buildSaturationMatrix(int value)
    {
        float val = value / 100f, inv = 1 - val;
        float lR = inv * 0.2126f, lG = inv * 0.7152f, lB = inv * 0.0722f;
        float[] mat = new float[] {lR + val, lG, lB, 0, 0, lR, lG + val, lB, 0, 0, lR, lG, lB + val, 0, 0, 0, 0, 0, 1, 0};
        matrices[3].set(mat);
    } //buildSaturationMatrix

    private void buildTemperatureMatrix(int value)
    {
        // A value within 10 of 6500 is forced to white, so the default gives red = green = blue =
        // 1, dif 0 and mult 1, which is the identity.
        int color = Math.abs(value - 6500) < 10 ? 0xffffffff : kelvinToRgb(value), r = Color.red(color), g = Color.green(color), b = Color.blue(color);
        float red = r / 255f, green = g / 255f, blue = b / 255f, dif, mdif;
        if (red > green)
        {
            dif = red / green - 1;
            mdif = .213f;
        } //if
        else
        {
            dif = blue / green - 1;
            mdif = .072f;
        } //else
        // Lowers every gain as the stronger of red or blue rises above green, weighted by rounded
        // forms of the same luminance weights used by the hue matrix.
        float mult = 1f - dif * mdif / .715f;
        float[] mat = new float[] {red / green * mult, 0, 0, 0, 0, 0, mult, 0, 0, 0, 0, 0, blue / green * mult, 0, 0, 0, 0, 0, 1, 0};
        matrices[4].set(mat);
    } //buildTemperatureMatrix

    /**
     * For 100, mult is 25: green gains 25, while red and blue each lose 25*0.7152/0.2848/2, about
     * 31.4.
     */
    private void buildTintMatrix(int value)
    {
        //green is shifted by the tint, red and blue the opposite way
        float mult = value / 4.0f;
        float redBlueOffset = -mult * 0.7152f / 0.2848f / 2f;
        float[] mat = new float[] {1, 0, 0, 0, redBlueOffset, 0, 1, 0, 0, mult, 0, 0, 1, 0, redBlueOffset, 0, 0, 0, 1, 0};
        matrices[5].set(mat);
    } //buildTintMatrix

    /**
     * When isBuild is false, as in parse, only this slot's matrix is rebuilt, so a batch of values
     * costs one rebuild at the end. An out-of-range index or an unchanged value returns before
     * anything changes, so repeating a value never reaches the listener.
     */
    private void setValueInternal(int index, int value, boolean isBuild)
    {
        if (index < 0 || index >= 8 || value == values[index]) return;
        values[index] = value;
        switch (index)
        {
            case 0:
                buildExposureMatrix(value);
                break;
            case 1:
                buildBrightnessMatrix(value);
                break;
            case 2:
                buildContrastMatrix(value);
                break;
            case 3:
                buildSaturationMatrix(value);
                break;
            case 4:
                buildTemperatureMatrix(value);
                break;
            case 5:
                buildTintMatrix(value);
                break;
            case 6:
                buildHueMatrix(value);
                break;
            case 7:
                buildAlphaMatrix(value);
                break;
            default:
                return;
        } //switch

        if (isBuild)
        {
            rebuildFilter();
            if (listener != null)
            {
                // A listener that throws is only logged; the new value and filter stay in place.
                try
                {
                    listener.onValueChanged(PARAM_NAMES[index], value);
                } //try
                catch (Exception ex) { Logger.error(ex); }
            } //if
        } //if
    } //setValueInternal

    /**
     * For an out-of-range index, each of these static lookups returns 0.
     */
    public static int getDefaultValue(int index)
    {
        if (index < 0 || index >= 8) return(0);
        return(DEFAULT_VALUES[index]);
    } //getDefaultValue

    public static int getMaxValue(int index)
    {
        if (index < 0 || index >= 8) return(0);
        return(MAX_VALUES[index]);
    } //getMaxValue

    public static int getMinValue(int index)
    {
        if (index < 0 || index >= 8) return(0);
        return(MIN_VALUES[index]);
    } //getMinValue

    /**
     * Clamps to 1000..40000 K, works in hundreds of kelvin and clamps each channel to 0..255. For
     * 3000 K, temperature is 30: red is 255, green is int(99.47*ln 30 - 161.12) = 177, and blue is
     * int(138.52*ln 20 - 305.04) = 109.
     */
    private int kelvinToRgb(int kelvin)
    {
        //approximate color of a light source with the given color temperature
        if (kelvin < 1000) kelvin = 1000;
        if (kelvin > 40000) kelvin = 40000;
        float temperature = kelvin / 100f;
        int red, green, blue;
        if (temperature <= 66) red = 255;
        else
        {
            red = Math.min(Math.max((int)(329.698727446 * Math.pow((temperature - 60), -0.1332047592)), 0), 255);
        } //else

        if (temperature <= 66)
        {
            green = Math.min(Math.max((int)(99.4708025861 * Math.log(temperature) - 161.1195681661), 0), 255);
        } //if
        else
        {
            green = Math.min(Math.max((int)(288.1221695283 * Math.pow((temperature - 60), -0.0755148492)), 0), 255);
        } //else


        if (temperature >= 66) blue = 255;
        else if (temperature <= 19) blue = 0;
        else
        {
            blue = Math.min(Math.max((int)(138.5177312231 * Math.log(temperature - 10) - 305.0447927307), 0), 255);
        } //else

        return (Color.argb(255, red, green, blue));
    } //kelvinToRgb

    /**
     * postConcat in index order applies exposure to a color first and alpha last, so reordering
     * the loop changes the result. A null filter means every value is at its default.
     */
    private void rebuildFilter()
    {
        combinedMatrix.reset();
        boolean isNoOp = true;
        for (int index = 0; index < 8; index++)
        {
            if (values[index] != DEFAULT_VALUES[index])
                isNoOp = false;
            combinedMatrix.postConcat(matrices[index]);
        } //for
        if (isNoOp) this.filter = null;
        else this.filter = new ColorMatrixColorFilter(combinedMatrix);
    } //rebuildFilter

    /**
     * Copies values and matrices into this instance's own matrices but shares the source's filter
     * object; the listener is not copied.
     */
    public void copyFrom(ColorAdjustment source)
    {
        for (int index = 0; index < 8; index++)
        {
            this.values[index] = source.values[index];
            this.matrices[index].set(source.matrices[index]);
        } //for
        this.combinedMatrix.set(source.combinedMatrix);
        this.filter = source.filter;
    } //copyFrom

    public ColorMatrixColorFilter getColorFilter() { return(filter); }

    public int getValue(int index)
    {
        if (index < 0 || index >= 8) return(0);
        return(values[index]);
    } //getValue

    public boolean differsFrom(ColorAdjustment dif)
    {
        for (int index = 0; index < 8; index++)
        {
            if (values[index] != dif.values[index]) return(true);
        } //for
        return(false);
    } //differsFrom

    /**
     * With includeAlpha false the parsed alpha stays 255, so a non-default alpha on this instance
     * still counts as a difference.
     */
    public boolean differsFromString(String value, boolean includeAlpha)
    {
        ColorAdjustment def = new ColorAdjustment();
        def.parse(value, includeAlpha);
        return(differsFrom(def));
    } //differsFromString

    public boolean isDefault()
    {
        for (int index = 0; index < 8; index++)
        {
            if (values[index] != DEFAULT_VALUES[index]) return(false);
        } //for
        return(true);
    } //isDefault

    /**
     * Sets the defaults without calling the builders or the listener, relying on each default
     * matching the identity matrix.
     */
    public void reset2()
    {
        for (int index = 0; index < 8; index++)
        {
            values[index] = DEFAULT_VALUES[index];
            matrices[index].reset();
        } //for
        combinedMatrix.reset();
        this.filter = null;
    } //reset2

    /**
     * Starts from the defaults, so settings that are absent end up at their defaults. Chunks such
     * as 'hue=-30' set the matching slot, and a later duplicate wins. Unknown names, chunks with
     * nothing before '=', and numbers that fail to parse are ignored.
     */
    public void parse(String value, boolean includeAlpha)
    {
        reset2();
        if (value == null || value.isEmpty()) return;
        String[] split = value.split("\\&");
        String param, small;
        for (String chunk : split)
        {
            chunk = chunk.trim();
            if (chunk.length() == 0) continue;
            int ind = chunk.indexOf("=");
            if (ind > 0)
            {
                param = chunk.substring(0, ind).trim();
                small = chunk.substring(ind + 1).trim();
                for (int index = 0; index < 8; index++)
                {
                    if (!PARAM_NAMES[index].equals(param)) continue;
                    // A skipped alpha keeps its default of 255.
                    if (index == 7 && !includeAlpha) continue;
                    try { setValueInternal(index, Integer.parseInt(small), false); }
                    catch (Exception ex) { }
                    break;
                } //for
            } //if
        } //for

        rebuildFilter();
    } //parse

    /**
     * Writes every setting in PARAM_NAMES order, defaults included, for example
     * 'exposure=0&brightness=0&contrast=0&saturation=100&temperature=6500&tintGreen=0&hue=0', with
     * '&alpha=255' appended when includeAlpha is true.
     */
    public String serialize(boolean includeAlpha)
    {
        StringBuilder sb = new StringBuilder();
        for (int index = 0; index < 8; index++)
        {
            if (index == 7 && !includeAlpha) continue;
            if (sb.length() > 0) sb.append('&');
            sb.append(PARAM_NAMES[index]);
            sb.append('=');
            sb.append(values[index]);
        } //for
        return(sb.toString());
    } //serialize

    public void setListener(OnValueChangeListener listener) { this.listener = listener; }

    public void setValue(int index, int value)
    {
        setValueInternal(index, value, true);
    } //setValue
} //class ColorAdjustment
