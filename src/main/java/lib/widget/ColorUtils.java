/*
 * Classifies colors as light or dark and parses hex color strings into packed ARGB ints. The HSV
 * check converts to RGB first and then reuses the RGB brightness test.
 */
package lib.widget;

import android.graphics.Color;

public abstract class ColorUtils {
    /**
     * Weighted brightness test on 0–255 channels: pure green gives 255 × 0.587 ≈ 149.7, above 128,
     * so it counts as light; pure blue gives about 29.1, so it counts as dark.
     */
    public static boolean isLight(int red, int green, int blue) {
        return ((double) red * 0.299D + (double) green * 0.587D + (double) blue * 0.114D) > 128.0D;
    }

    public static boolean isLightHsv(float[] hsv) {
        int rgb = Color.HSVToColor(hsv);
        int red = rgb >> 16 & 255;
        int green = rgb >> 8 & 255;
        int blue = rgb & 255;
        return isLight(red, green, blue);
    }

    public static boolean isLightHue(int hue) {
        // Only hue is checked, so any saturation or value with a hue from 21 to 200 inclusive
        // counts as light.
        return hue >= 21 && hue <= 200;
    }

    public static int parseColor(String colorString) {
        // An empty string fails the length check and throws. Digits that are not hex make
        // Long.parseLong throw a NumberFormatException.
        if (colorString.length() > 0 && colorString.charAt(0) == '#') {
            String hexS = colorString.substring(1);
            int length = hexS.length();
            // Expand the short forms #RGB and #ARGB by doubling each digit
            if (length == 3 || length == 4) {
                char[] dest = new char[length * 2];
                int i = 0;

                for (int count = length; i < count; ++i) {
                    char c = hexS.charAt(i);
                    dest[i * 2] = c;
                    dest[i * 2 + 1] = c;
                }

                hexS = String.valueOf(dest);
                length = hexS.length();
            }

            if (length != 6 && length != 8) {
                throw new IllegalArgumentException("Unknown color");
            } else {
                long hex = Long.parseLong(hexS, 16);
                if (length == 6) {
                    // Six-digit strings get the top (alpha) byte set: "#F0A" expands to "FF00AA"
                    // and returns the opaque 0xFFFF00AA.
                    hex |= 4278190080L;
                }

                return (int) hex;
            }
        } else {
            throw new IllegalArgumentException("Unknown color");
        }
    }
}
