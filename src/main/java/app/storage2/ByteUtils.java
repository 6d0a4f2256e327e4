/*
 * Byte-array helpers: a Knuth–Morris–Pratt search for the first occurrence of a byte pattern, and
 * uppercase hex formatting of a byte range, two digits per byte.
 */
package app.storage2;

import java.util.Locale;

public abstract class ByteUtils
{
    private static int[] buildFailureTable(byte[] pattern)
    {
        // Entry i holds the length of the longest proper prefix of the pattern that is also a
        // suffix of pattern[0..i]; for the pattern A B A B the table is 0 0 1 2.
        final int[] failureTable = new int[pattern.length];
        int k = 0;

        for (int i = 1; i < pattern.length; i++) {
            while (k > 0 && pattern[k] != pattern[i]) {
                k = failureTable[k - 1];
            }
            if (pattern[k] == pattern[i]) {
                k++;
            }
            failureTable[i] = k;
        }

        return failureTable;
    }

    public static int indexOf(byte[] data, byte[] pattern)
    {
        final int[] failureTable = buildFailureTable(pattern);

        int k = 0;
        for (int i = 0; i < data.length; i++) {
            // On a mismatch, k falls back through the table instead of rescanning data, so each
            // data byte is visited once in the outer loop.
            while (k > 0 && pattern[k] != data[i]) {
                k = failureTable[k - 1];
            }
            if (pattern[k] == data[i]) {
                ++k;
            }
            if (k == pattern.length) {
                // k reaches the pattern length on the last matched byte, so the match starts
                // pattern.length - 1 bytes before i.
                return i - pattern.length + 1;
            }
        }

        return -1;
    }

    public static String toHex(byte[] bytes, int offset, int count)
    {
        StringBuilder x = new StringBuilder(count * 2);
        for (int i = 0; i < count; i++) {
            byte ch = bytes[offset + i];
            // Formatting a negative byte with %X yields its unsigned form, so byte -1 gives FF.
            x.append(String.format(Locale.US, "%02X", ch));
        }
        return x.toString();
    }
}
