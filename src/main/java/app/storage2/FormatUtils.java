package app.storage2;

import android.os.Build;

import app.stringkeys.FormatConfigLoader;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Formatting numbers, sizes and percentages.
 */
public abstract class FormatUtils {
    /**
     * Bytes unit: x1000.
     */
    public static int UNIT_SI = 0;
    /**
     * Bytes unit: x1024.
     */
    public static int UNIT_IEC = 1;
    /**
     * KB = x1024.
     */
    public static int UNIT_LEGACY = 2;
    private static NumberFormat groupedPercentFormat;
    private static NumberFormat plainPercentFormat;
    private static NumberFormat groupedNumberFormat;
    private static NumberFormat plainNumberFormat;
    /**
     * Unit steps.
     */
    private static final long[][] byteUnitSteps = new long[][]{
            // SI: x1000
            new long[]{1000L, 1000_000L, 1000_000_000L, 1000_000_000_000L},
            // IEC: x1024
            new long[]{1024L, 1024 * 1024L, 1024 * 1024 * 1024L, 1024L * 1024 * 1024 * 1024},
            // LEGACY: x1024
            new long[]{1024L, 1024 * 1024L, 1024 * 1024 * 1024L, 1024L * 1024 * 1024 * 1024},
    };
    /**
     * Unit suffixes.
     */
    private static final String[][] byteUnitSuffixes = new String[][]{
            // SI: x1000
            new String[]{" kB", " MB", " GB", " TB"},
            // IEC: x1024
            new String[]{" KiB", " MiB", " GiB", " TiB"},
            // LEGACY: x1024
            new String[]{" KB", " MB", " GB", " TB"},
    };
    private static char percentSign;
    private static String percentPattern;
    private static char decimalSeparator;
    private static char groupingSeparator;
    private static char minusSign;
    private static String decimalPattern;
    /**
     * API 26+: default bytes unit is {@link #UNIT_SI}.
     */
    private static final boolean isOreoOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;

    /**
     * Format number to string (with group separator, e.g.: 1,234).
     */
    public static String formatCount(final long v) {
        // Throws NullPointerException until configure() has run, as do all the format methods.
        return groupedNumberFormat.format(v);
    }

    /**
     * Format bytes to string.
     *
     * @param bytes The bytes to format.
     * @param unit  The unit ({@link #UNIT_SI}, {@link #UNIT_IEC} or {@link #UNIT_LEGACY}).
     * @return The formatted bytes string.
     */
    public static String formatBytes(final long bytes, final int unit) {
        long[] steps;
        String[] sfx;
        // Any unit value other than LEGACY or IEC falls back to SI.
        if (unit == UNIT_LEGACY) {
            // LEGACY: x1024
            steps = byteUnitSteps[2];
            sfx = byteUnitSuffixes[2];
        } else if (unit == UNIT_IEC) {
            // IEC: x1024
            steps = byteUnitSteps[1];
            sfx = byteUnitSuffixes[1];
        } else {
            // SI: x1000
            steps = byteUnitSteps[0];
            sfx = byteUnitSuffixes[0];
        }
        String size;
        // Each branch divides by the step below the next threshold, e.g. SI 1,500,000 bytes gives
        // 1.5 MB, IEC 1,572,864 gives 1.5 MiB.
        if (bytes < steps[0]) {
            size = groupedNumberFormat.format(bytes) + " B";
        } else if (bytes < steps[1]) {
            size = groupedNumberFormat.format(bytes / (double) steps[0]) + sfx[0];
        } else if (bytes < steps[2]) {
            size = groupedNumberFormat.format(bytes / (double) steps[1]) + sfx[1];
        } else if (bytes < steps[3]) {
            size = groupedNumberFormat.format(bytes / (double) steps[2]) + sfx[2];
        } else {
            // Values of a terabyte step and above stay in TB, so very large sizes give large TB
            // numbers rather than a bigger unit.
            size = groupedNumberFormat.format(bytes / (double) steps[3]) + sfx[3];
        }
        // The isolate keeps the number and suffix in order inside right-to-left text.
        return wrapIsolate(size);
    }

    /**
     * Format number to string (with group separator, e.g.: 1,234).
     */
    public static String formatNumber(final long v) {
        return formatCount(v);
    }

    /**
     * Format bytes to string ({@link #UNIT_SI} on API 26+, {@link #UNIT_LEGACY} otherwise).
     *
     * @param bytes The bytes to format.
     * @return The formatted bytes string.
     */
    public static String formatBytesDefault(final long bytes) {
        return isOreoOrLater ? formatBytes(bytes, UNIT_SI) : formatBytes(bytes, UNIT_LEGACY);
    }

    /**
     * Format image megapixels (e.g.: "5 MP").
     *
     * @param w Image width.
     * @param h Image height.
     * @return Megapixels formatted string.
     */
    public static String formatImageMegapixels(int w, int h) {
        // Cast to long before multiplying so large width and height do not overflow int; 2592 x
        // 1944 gives 5.04 MP.
        return wrapIsolate(groupedNumberFormat.format((long) w * h / 1_000_000d) + " MP");
    }

    /**
     * Format megapixel count (e.g.: "5 MP").
     *
     * @param count Pixel count.
     * @return Megapixel count formatted string.
     */
    public static String formatMegapixelCount(long count) {
        return wrapIsolate(groupedNumberFormat.format(count / 1_000_000d) + " MP");
    }

    /**
     * Format number to string (no group separator, e.g.: 1234).
     */
    public static String formatPlainCount(final long v) {
        return plainNumberFormat.format(v);
    }

    /**
     * Format percentage given in hundredths (with group separator).
     */
    public static String formatPercent(long v) {
        // Input is in hundredths, e.g. 12345 becomes 123.45 and the pattern's % scales it by 100,
        // giving "12,345%".
        return groupedPercentFormat.format(v / 100d);
    }

    /**
     * Get the percent sign of the configured format.
     *
     * @return The percent sign string.
     */
    public static String getPercentSign() {
        return String.valueOf(percentSign);
    }

    /**
     * Format percentage given in hundredths (no group separator).
     */
    public static String formatPercentPlain(final double v) {
        // Dividing by 100 cancels the percent pattern's x100, so 50 prints as "50%".
        return plainPercentFormat.format(v / 100);
    }

    /**
     * Format percentage given in hundredths (no group separator).
     */
    public static String formatPercentLong(final long v) {
        return plainPercentFormat.format(v / 100d);
    }

    /**
     * Format a rectangle as "x,y - w x h".
     */
    public static String formatRect(final int x, final int y, final int w, final int h) {
        return x + "," + y + " - " + w + " \u00D7 " + h;
    }

    /**
     * Format a ratio (e.g. 4 : 3).
     */
    public static String formatRatio(final float xRatio, final float yRatio) {
        return xRatio + " : " + yRatio;
    }

    /**
     * Format a ratio (e.g. 4 : 3).
     */
    public static String formatRatioInt(final int xRatio, final int yRatio) {
        return xRatio + " : " + yRatio;
    }

    /**
     * Format a size (e.g., 8x8).
     */
    public static String formatSize(final float w, final float h) {
        return w + " \u00D7 " + h;
    }

    /**
     * Format a size (e.g., 8x8).
     */
    public static String formatSizeInt(final int w, final int h) {
        return w + " \u00D7 " + h;
    }

    /**
     * Format a size with decimal point removed if possible (e.g., 8 instead of 8.0).
     */
    public static String formatSizeTrimmed(final float w, final float h) {
        final int ww = (int) w;
        // Whole floats print without ".0", e.g. 8.0 gives "8" but 8.5 stays "8.5".
        String sz = w == ww ? "" + ww : "" + w;
        sz += " \u00D7 ";
        final int hh = (int) h;
        sz += h == hh ? "" + hh : "" + h;
        return sz;
    }

    /**
     * Format a size (e.g., 1024x768 - 5 MP).
     */
    public static String formatSizeWithMegapixels(final int w, final int h) {
        // Only the megapixel part is isolated; the dimensions stay as plain text.
        return w + " \u00D7 " + h + " - " + wrapIsolate(groupedNumberFormat.format((long) w * h / 1_000_000d) + " MP");
    }

    /**
     * Configures formats for {@link DecimalFormat} to use for short or long form of percents or numbers.
     *
     * @param code Key of the format configuration to use (defaults are used if not found).
     */
    public static void configure(final String code) {
        // A null entry selects US-style defaults below.
        final FormatConfigLoader.FormatConfigEntry entry = FormatConfigLoader.findByCode(code);
        if (entry != null) {
            percentSign = entry.symbols.percentSign;
            percentPattern = entry.symbols.percentPattern;
            decimalSeparator = entry.symbols.decimalSeparator;
            groupingSeparator = entry.symbols.groupingSeparator;
            minusSign = entry.symbols.minusSign;
            decimalPattern = entry.symbols.decimalPattern;
        } else {
            percentSign = '%';
            percentPattern = "#,##0.##%";
            decimalSeparator = '.';
            groupingSeparator = ',';
            minusSign = '-';
            decimalPattern = "#,##0.##";
        }
        // Starts from US symbols so only the four set below vary with the configuration.
        final DecimalFormatSymbols s = DecimalFormatSymbols.getInstance(Locale.US);
        // Configure limited set of symbols.
        s.setPercent(percentSign);
        s.setDecimalSeparator(decimalSeparator);
        s.setGroupingSeparator(groupingSeparator);
        s.setMinusSign(minusSign);
        // Configure percentage format.
        DecimalFormat formatter;
        formatter = new DecimalFormat(percentPattern, s);
        // Fraction digits are set after the pattern, overriding whatever the pattern gives, so all
        // four formats show zero to two decimals.
        formatter.setDecimalSeparatorAlwaysShown(false);
        formatter.setMinimumFractionDigits(0);
        formatter.setMaximumFractionDigits(2);
        // The grouped and plain pairs differ only in grouping.
        formatter.setGroupingUsed(true);
        groupedPercentFormat = formatter;
        formatter = new DecimalFormat(percentPattern, s);
        formatter.setDecimalSeparatorAlwaysShown(false);
        formatter.setMinimumFractionDigits(0);
        formatter.setMaximumFractionDigits(2);
        formatter.setGroupingUsed(false);
        plainPercentFormat = formatter;
        // Configure grouped number format.
        formatter = new DecimalFormat(decimalPattern, s);
        formatter.setDecimalSeparatorAlwaysShown(false);
        formatter.setMinimumFractionDigits(0);
        formatter.setMaximumFractionDigits(2);
        formatter.setGroupingUsed(true);
        groupedNumberFormat = formatter;
        // Configure plain number format.
        formatter = new DecimalFormat(decimalPattern, s);
        formatter.setDecimalSeparatorAlwaysShown(false);
        formatter.setMinimumFractionDigits(0);
        formatter.setMaximumFractionDigits(2);
        formatter.setGroupingUsed(false);
        plainNumberFormat = formatter;
    }

    /**
     * Wrap string in isolate (LRI U+2066 and PDI U+2069).
     */
    private static String wrapIsolate(final String text) {
        return "\u2066" + text + "\u2069";
    }

    // US-style formats until the app configures its language, so format calls never meet null.
    static {
        configure(null);
    }
}
