/*
 * Reads the orientation code from an image's metadata, opened from either a content Uri or a file
 * path, and offers helpers that turn that code into a rotation, a mirror flag or a table lookup.
 * Both public entry points wrap the input in a buffered stream and pass it to readOrientation,
 * which picks a parser from the detected format. JPEG and TIFF streams are walked directly through
 * their segments and IFD entries. PNG and WebP yield an Exif block that is scanned in memory, and
 * BMFF goes to its own parser. Errors caught by the entry points, and formats with no orientation
 * found, yield 0.
 */
package app.exif;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.IOException;

import app.compat2.UriStreams;
import app.fs.StreamUtils;
import lib.image.bitmap.LBitmapCodec;
import logging.Logger;

public abstract class ExifHelper {

    // rows: flag -1 (any other value), 0, 1; columns: orientation index 0..3
    private static final int[][] orientationMatrix = {
            {1, 8, 3, 6},
            {4, 5, 2, 7},
            {2, 7, 4, 5}
    };

    /**
     * Dispatches on the format detected at the start of the stream. The context and uri, or the
     * path, are used only for BMFF, which reads through readFromUri or readFromPath. Returns 0 for
     * unrecognised formats and for PNG or WebP data whose Exif block is absent or 8 bytes or
     * shorter.
     */
    private static int readOrientation(BufferedInputStream stream,
                                       Context context, Uri uri, String path) throws IOException {
        LBitmapCodec.ImageFormat format = LBitmapCodec.detectFormat(stream);
        if (format == LBitmapCodec.ImageFormat.JPEG) {
            final var buffered = new JpegSegmentReader(stream);
            return readJpegOrientation(buffered);
        } else if (format == LBitmapCodec.ImageFormat.TIFF) {
            final var buffered = new JpegSegmentReader(stream);
            return readTiffOrientation(buffered);
        } else if (format == LBitmapCodec.ImageFormat.PNG) {
            final var pngReader = new PngMetadataCopier();
            pngReader.readMetadata(stream, BaseBoxParser.SNIFF_LIMIT);
            // takeMetadata fills the three slots, and only slot 0 is read as the Exif block.
            var trio = new byte[][]{null, null, null};
            pngReader.takeMetadata(trio, null, null);
            var exif = trio[0];
            if (exif != null && exif.length > 8) {
                return readPngOrientation(exif);
            }
        } else if (format == LBitmapCodec.ImageFormat.WEBP) {
            final var webpReader = new WebpMetadataWriter();
            webpReader.readMetadata(stream, BaseBoxParser.SNIFF_LIMIT);
            byte[][] trio = {null, null, null};
            webpReader.extractMetadata(trio, null);
            byte[] exif = trio[0];
            if (exif != null && exif.length > 8) {
                // WebP Exif is scanned by the same in-memory TIFF reader as PNG.
                return readPngOrientation(exif);
            }
        } else if (format == LBitmapCodec.ImageFormat.BMFF) {
            final var heifReader = new HeifMetaParser();
            heifReader.readMetadata(stream, BaseBoxParser.PARSE_LIMIT);
            var trio = new byte[][]{null, null, null};
            // Context and uri take priority over the path; with neither, the method falls through
            // to 0.
            if (context != null && uri != null) {
                return heifReader.readFromUri(context, uri, trio, null);
            } else if (path != null) {
                return heifReader.readFromPath(path, trio, null);
            }
        }
        return 0;
    }

    /**
     * An index outside 0..3 is treated as 0. A flag of 0 or 1 selects row 1 or 2, and any other
     * flag selects row 0. For example, index 3 with flag 1 reads row 2, column 3, which is 5.
     */
    public static int lookupOrientation(int orientation, int transpose) {
        if (orientation < 0 || orientation > 3) {
            orientation = 0;
        }
        if (transpose == 0 || transpose == 1) transpose += 1;
        else transpose = 0;
        return orientationMatrix[transpose][orientation];
    }

    /**
     * Groups the codes by the rotation they imply: 6 and 5 give 90, and 1, 2 or any value outside
     * 1..8 give 0.
     */
    public static int getRotationDegrees(int orientation) {
        return switch (orientation) {
            case 8, 7 -> 270;
            case 3, 4 -> 180;
            case 5, 6 -> 90;
            default -> 0;
        };
    }

    /**
     * Codes 5 and 7 combine the flip with a quarter turn, as getRotationDegrees shows.
     */
    public static boolean isMirrored(int orientation) {
        return orientation == 2 || orientation == 4 ||
                orientation == 5 || orientation == 7;
    }

    /**
     * True for exactly the four codes that getRotationDegrees maps to 90 or 270.
     */
    public static boolean isRotatedBy90(int orientation) {
        return orientation >= 5 && orientation <= 8;
    }

    /**
     * Code 1 and any value outside 2..8 count as untransformed.
     */
    public static boolean isTransformed(int orientation) {
        return orientation >= 2 && orientation <= 8;
    }

    // reads count bytes as an unsigned value; littleEndian reads them in reverse order
    private static int readUnsigned(byte[] arr, int pos, int count, boolean littleEndian) {
        // For example, the bytes 0x12, 0x34 give 0x1234 big-endian and 0x3412 little-endian.
        var val = 0;
        var end = littleEndian ? pos + count - 1 : pos;
        var dir = littleEndian ? -1 : 1;
        for (var i = count; i > 0; --i) {
            val = val << 8 | (arr[end] & 0xFF);
            end += dir;
        }
        return val;
    }

    /**
     * Walks the JPEG marker segments after SOI until it reaches an APP1 segment that starts with
     * the Exif header, then parses the rest of that segment as TIFF data. Returns 0 on a missing
     * SOI, a byte that is not a marker prefix, a length below 2, or reaching SOS or EOI first.
     */
    private static int readJpegOrientation(JpegSegmentReader buffered) throws IOException {
        int result = 0;
        final var buf = new byte[8];
        buffered.readFully(buf, 0, 2);
        if ((buf[0] & 0xFF) != 0xFF || (buf[1] & 0xFF) != 0xD8) return 0;
        int readed;
        while (true) {
            buffered.readFully(buf, 0, 2);
            if ((buf[0] & 0xFF) != 0xFF) return 0;

            final var marker = buf[1] & 0xFF;

            // These markers carry no length field, so the loop reads the next two bytes as a new
            // marker.
            if (marker == 0xFF || marker == 0xD8 || marker == 0x01) continue;

            // end of image or start of scan
            if (marker == 0xD9 || marker == 0xDA) return 0;

            // The big-endian length counts its own two bytes, hence the subtraction below; for
            // example, 0x0010 leaves 14 payload bytes.
            buffered.readFully(buf, 0, 2);
            readed = readUnsigned(buf, 0, 2, false);
            if (readed < 2) {
                Logger.warn(ExifHelper.class, "Invalid length");
                return 0;
            }
            readed -= 2;
            // An APP1 payload shorter than the 6-byte header is skipped like any other segment.
            if (marker == 0xE1 && readed >= 6) {
                buffered.readFully(buf, 0, 6);
                readed -= 6;
                final var id = readUnsigned(buf, 0, 4, false);
                final var marker2 = readUnsigned(buf, 4, 2, false);
                if (id == 0x45786966 && marker2 == 0) break; // "Exif\0\0"

            }
            // Skipping the unread payload keeps the stream aligned on the next marker.
            if (readed > 0) buffered.skip(readed);
        }
        // After the break, readed holds the APP1 bytes that follow the Exif header; 8 or fewer
        // leave nothing beyond the TIFF header.
        if (readed > 8) {
            // Sets the reader's limit at the end of the APP1 payload before the TIFF walk.
            buffered.setLimit(buffered.getPosition() + readed);
            result = readTiffOrientation(buffered);
        }
        return result;
    }

    /**
     * Scans an in-memory TIFF block for tag 0x0112 in its first IFD. offset is the IFD position
     * plus 2, which is where the first entry starts; for example, an IFD offset of 8 gives 10, and
     * the entry count is read from bytes 8 and 9. The IFD offset must be at least 8, and the count
     * must fit inside the array.
     */
    private static int readPngOrientation(byte[] exif) {
        final int size = exif.length;
        if (size <= 8) return 0;
        final Boolean littleEndian = exif[0] == (byte) 'I' && exif[1] == (byte) 'I' ? /*II*/ Boolean.TRUE :
                exif[0] == (byte) 'M' && exif[1] == (byte) 'M' ? /*MM*/ Boolean.FALSE : null;
        if (littleEndian == null) {
            Logger.warn(ExifHelper.class, "Invalid byte order");
            return 0;
        }
        final int offset = readUnsigned(exif, 4, 4, littleEndian) + 2;
        if (offset < 10 || offset > size) {
            Logger.warn(ExifHelper.class, "Invalid offset");
            return 0;
        }
        int remaining = size - offset;
        int i = offset - 2;
        int entry = readUnsigned(exif, i, 2, littleEndian);
        i += 2;
        // remaining counts the bytes after the count field, so the loop stops at the end of the
        // block even if the count claims more entries. The value is the first two bytes of the
        // entry's value field.
        while (entry-- > 0 && remaining >= 12) {
            int tag = readUnsigned(exif, i, 2, littleEndian);
            if (tag == 0x0112) {
                return readUnsigned(exif, i + 8, 2, littleEndian);
            }
            i += 12;
            remaining -= 12;
        }
        return 0;
    }

    /**
     * Reads the byte order mark and two unchecked bytes, then the IFD offset. By then 8 bytes are
     * consumed, so only offset minus 8 is skipped; smaller offsets would point back into the
     * header and are rejected. Each 12-byte entry is read in turn until tag 0x0112, whose short
     * value sits at bytes 8 and 9.
     */
    private static int readTiffOrientation(JpegSegmentReader buffered) throws IOException {
        final var buf = new byte[12]; // 12 = IFD entry size
        buffered.readFully(buf, 0, 4);
        final Boolean littleEndian = buf[0] == (byte) 'I' && buf[1] == (byte) 'I' ? /*II*/ Boolean.TRUE :
                buf[0] == (byte) 'M' && buf[1] == (byte) 'M' ? /*MM*/ Boolean.FALSE : null;
        if (littleEndian == null) {
            Logger.warn(ExifHelper.class, "Invalid byte order");
            return 0;
        }
        buffered.readFully(buf, 0, 4);
        final int offset = readUnsigned(buf, 0, 4, littleEndian);
        if (offset < 8) {
            Logger.warn(ExifHelper.class, "Invalid offset");
            return 0;
        }
        if (offset > 8) buffered.skip(offset - 8);
        buffered.readFully(buf, 0, 2);
        var entry = readUnsigned(buf, 0, 2, littleEndian);
        while (entry-- > 0) {
            buffered.readFully(buf, 0, 12);
            var tag = readUnsigned(buf, 0, 2, littleEndian);
            if (tag == 0x0112)
                return readUnsigned(buf, 8, 2, littleEndian);
        }
        return 0;
    }

    /**
     * Any exception or OutOfMemoryError from opening or parsing is logged and reported as 0. The
     * finally block closes the stream on every path.
     */
    public static int getOrientationFromUri(Context context, Uri uri) {
        BufferedInputStream stream = null;
        try {
            stream = new BufferedInputStream(UriStreams.openInputStream2(context, uri), 1024);
            return readOrientation(stream, context, uri, null);
        } catch (Exception | OutOfMemoryError ex) {
            Logger.error(ex);
            return 0;
        } finally {
            if (stream != null) StreamUtils.closeQuietly(stream);
        }
    }

    /**
     * Works like getOrientationFromUri, but readOrientation passes the path on to the BMFF parser.
     */
    public static int getOrientationFromPath(String path) {
        BufferedInputStream stream = null;
        try {
            stream = new BufferedInputStream(UriStreams.openFileInput(path), 1024);
            return readOrientation(stream, null, null, path);
        } catch (Exception | OutOfMemoryError ex) {
            Logger.error(ex);
            return 0;
        } finally {
            if (stream != null) StreamUtils.closeQuietly(stream);
        }
    }
}
