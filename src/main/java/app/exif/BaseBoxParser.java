package app.exif;

import java.io.InputStream;
import java.util.Arrays;

/**
 * Base of the container metadata readers: which kinds of metadata to read, and the byte
 * comparisons they share.
 */
abstract class BaseBoxParser {
    /**
     * These are bit flags, to be combined with |.
     */
    static final int EXIF = 1;
    static final int XMP = 2;
    static final int ICC = 4;
    static final int PHOTOSHOP = 8;
    /** Density: the JFIF APP0 of a JPEG, the pHYs chunk of a PNG */
    static final int JFIF = 16;
    static final int ORIENTATION = 32;
    static final int READ_ALL = EXIF | XMP | ICC | PHOTOSHOP | JFIF | ORIENTATION;
    /** What an orientation sniff reads from a PNG or WebP */
    static final int SNIFF_LIMIT = EXIF;
    /** What an orientation sniff reads from a HEIF/AVIF container */
    static final int PARSE_LIMIT = EXIF | ORIENTATION;

    /** Reads the kinds of metadata selected by flags; failures are logged, not thrown. */
    public abstract void readMetadata(InputStream input, int flags);

    /**
     * True only when both arrays have the same length and contents, or both are null.
     */
    static boolean bytesEqual(byte[] a, byte[] b) {
        return Arrays.equals(a, b);
    }

    /**
     * Compares the first length bytes only. It is false when either array is shorter, so a short
     * read never matches, and true for a length of 0.
     */
    static boolean matchesPrefix(byte[] data, byte[] prefix, int length) {
        if (data.length < length || prefix.length < length) return false;
        for (int i = 0; i < length; i++) {
            if (data[i] != prefix[i]) return false;
        }
        return true;
    }
}
