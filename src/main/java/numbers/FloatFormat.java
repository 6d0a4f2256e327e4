package numbers;

import android.content.Context;

import java.math.BigDecimal;
import java.math.RoundingMode;

import app.stringkeys.ResourceUtils;
import app.stringkeys.StringKeys;
import app.storage2.FormatUtils;

/**
 * Lengths in the size units 0 px, 1 in, 2 ft, 3 mm, 4 cm and 5 m, and densities in pixels per
 * one of the length units: conversion, rounding to the precision shown for each unit, and text.
 */
public final class FloatFormat {
    /** Inches in one of each unit; pixels have none. */
    private static final double[] INCHES = {0, 1, 12, 1 / 25.4, 1 / 2.54, 1 / 0.0254};
    /**
     * Decimals shown per unit index: px 0, in 2, ft 3, mm 1, cm 2, m 4.
     */
    private static final int[] DECIMALS = {0, 2, 3, 1, 2, 4};
    private static final int[] DENSITY_DECIMALS = {0, 0, 0, 3, 2, 0};

    private FloatFormat() {
    }

    /**
     * An index out of range falls back to pixels.
     */
    private static int unitIndex(int unit) {
        return unit >= 0 && unit < INCHES.length ? unit : 0;
    }

    public static String unitLabel(Context context, int unit) {
        // Assumes the label keys follow unit_px in unit order.
        return ResourceUtils.getString(context, StringKeys.indexOf("unit_px") + unitIndex(unit));
    }

    /** value in fromUnit to toUnit; density is pixels per densityUnit. */
    public static float convert(float value, int fromUnit, float density, int densityUnit, int toUnit) {
        // A pixel density unit has 0 inches, so Math.max(1, …) reads it as inches instead of
        // dividing by zero.
        double pxPerInch = density / INCHES[Math.max(1, unitIndex(densityUnit))];
        double px = unitIndex(fromUnit) == 0 ? value : value * INCHES[unitIndex(fromUnit)] * pxPerInch;
        // For example, 2 in at 300 px/in to cm gives 600 px, then 2 in, then 5.08 cm.
        return (float) (unitIndex(toUnit) == 0 ? px : px / pxPerInch / INCHES[unitIndex(toUnit)]);
    }

    /** A density in pixels per fromUnit as pixels per toUnit. */
    public static float convertDensity(float density, int fromUnit, int toUnit) {
        // For example, 300 px/in to cm gives 300 × (1/2.54) ≈ 118.11.
        return (float) (density / INCHES[Math.max(1, unitIndex(fromUnit))] * INCHES[Math.max(1, unitIndex(toUnit))]);
    }

    private static float scaleTo(float value, int decimals, RoundingMode mode) {
        // BigDecimal cannot hold NaN or infinity, so both become 0.
        if (Float.isNaN(value) || Float.isInfinite(value)) return 0;
        // Float.toString keeps 0.1f as 0.1 rather than its exact binary expansion.
        return new BigDecimal(Float.toString(value)).setScale(decimals, mode).floatValue();
    }

    /** Rounds to the precision shown for the unit. */
    public static float round(float value, int unit) {
        return scaleTo(value, DECIMALS[unitIndex(unit)], RoundingMode.HALF_UP);
    }

    /** Rounds down to the precision shown for the unit. */
    public static float floor(float value, int unit) {
        return scaleTo(value, DECIMALS[unitIndex(unit)], RoundingMode.FLOOR);
    }

    public static float roundDensity(float density, int unit) {
        return scaleTo(density, DENSITY_DECIMALS[unitIndex(unit)], RoundingMode.HALF_UP);
    }

    private static String plain(float value, int decimals) {
        // toPlainString keeps 100 from becoming "1E+2" after stripTrailingZeros.
        return new BigDecimal(value).setScale(decimals, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    /** The value with the decimals of the unit, without trailing zeros. */
    public static String format(float value, int unit) {
        return plain(value, DECIMALS[unitIndex(unit)]);
    }

    public static String formatDensity(float density, int unit) {
        return plain(density, DENSITY_DECIMALS[unitIndex(unit)]);
    }

    /** "w × h unit"; step is the size of one pixel in the unit and sets how many decimals show. */
    public static String formatSize(Context context, float stepWidth, float stepHeight, float width, float height, int unit) {
        // A step of 0.01 gives 2 decimals and 0.003 gives 3. Steps of 0 or at least 1 use the
        // unit's decimals.
        int decimals = Math.max(DECIMALS[unitIndex(unit)], stepWidth > 0 && stepWidth < 1 ? (int) Math.ceil(-Math.log10(stepWidth)) : 0);
        return FormatUtils.formatSizeTrimmed(Float.parseFloat(plain(width, decimals)), Float.parseFloat(plain(height, decimals)))
                + " " + unitLabel(context, unit);
    }

    /** The unit as written in "unit:value" settings; parseUnit reads it back. */
    public static String unitKey(int unit) {
        return String.valueOf(unit);
    }

    public static int parseUnit(String text, int fallback) {
        try {
            // Null or non-numeric text gives the fallback. No range check is made; unitIndex
            // treats out-of-range units as px.
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return fallback;
        }
    }
}
