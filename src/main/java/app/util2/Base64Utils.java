package app.util2;

import android.util.Base64;

public abstract class Base64Utils {
    /**
     * Encodes a byte array with Base64 using the default flags.
     *
     * @param input
     *            byte array data to be encoded
     * @return Base64 encoded string, or null if the input is null
     */
    public static String encodeBase64(byte[] input) {
        if (input == null) {
            return null;
        }
        // Flag 0 is Base64.DEFAULT: padded output, wrapped with line breaks.
        return Base64.encodeToString(input, 0);
    }

}
