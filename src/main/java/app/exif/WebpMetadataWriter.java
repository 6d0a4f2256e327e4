/*
 * Reading and writing share only the exif, xmp and icc fields. readMetadata fills them from the
 * first chunk of each requested kind, and extractMetadata hands them out and clears them, so
 * extractMetadata is meant to follow readMetadata on the same instance. write is independent of
 * those fields. It loads every chunk into memory, copies the image chunks to a buffer while
 * reading the canvas size and alpha from VP8, VP8L and ALPH, then assembles "WEBP", an optional
 * VP8X and ICCP, the image chunks, EXIF and XMP, and finally prefixes the RIFF tag and size.
 */
package app.exif;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import logging.Logger;

/**
 * Reads and writes the EXIF, XMP and ICCP chunks of a WebP (RIFF) file. Writing copies the image
 * chunks and puts the metadata after a VP8X header, which is made from the image size when the
 * source has none.
 */
class WebpMetadataWriter extends BaseBoxParser {
    private static final byte[] riffId = {'R', 'I', 'F', 'F'};
    private static final byte[] webpId = {'W', 'E', 'B', 'P'};
    private static final byte[] vp8xType = {'V', 'P', '8', 'X'};
    private static final byte[] vp8Type = {'V', 'P', '8', ' '};
    private static final byte[] vp8lType = {'V', 'P', '8', 'L'};
    private static final byte[] alphType = {'A', 'L', 'P', 'H'};
    private static final byte[] iccpType = {'I', 'C', 'C', 'P'};
    private static final byte[] exifType = {'E', 'X', 'I', 'F'};
    private static final byte[] xmpType = {'X', 'M', 'P', ' '};
    private static final byte[] exifId = {'E', 'x', 'i', 'f', 0, 0};
    private byte[] exif;
    private byte[] xmp;
    private byte[] icc;

    /** Checks the RIFF header and returns the stream position where the chunks end. */
    private static long readHeader(JpegSegmentReader rdr) throws IOException {
        // RIFF and WebP store every integer little-endian, including the chunk sizes read below.
        rdr.setBigEndian(false);
        if (!bytesEqual(rdr.readBytes(4), riffId))
            throw new IOException("Invalid WebP file");
        // The RIFF size leaves out the 8 bytes of "RIFF" and the size field, so adding 8 gives the
        // end of the file measured from the start of "RIFF".
        long end = rdr.readUInt32() + 8;
        if (!bytesEqual(rdr.readBytes(4), webpId))
            throw new IOException("Invalid WebP file");
        return end;
    }

    @Override
    public void readMetadata(InputStream input, int flags) {
        // Only these three kinds live in WebP chunks here, and the other bits are dropped so that
        // the loop can stop once all requested kinds are found.
        flags &= (EXIF | XMP | ICC);
        try {
            JpegSegmentReader rdr = new JpegSegmentReader(input);
            long end = readHeader(rdr);
            // The loop ends when nothing requested is left or fewer than the 8 bytes of a chunk
            // header remain.
            while (flags != 0 && rdr.getPosition() + 8 <= end) {
                byte[] type = rdr.readBytes(4);
                long size = rdr.readUInt32();
                if ((flags & EXIF) != 0 && bytesEqual(type, exifType)) {
                    exif = rdr.readBytes((int) size);
                    // Some writers keep the JPEG "Exif\0\0" prefix before the TIFF header
                    if (matchesPrefix(exif, exifId, exifId.length))
                        exif = Arrays.copyOfRange(exif, exifId.length, exif.length);
                    // Clearing the bit makes the first EXIF chunk win, and any later ones are
                    // skipped.
                    flags &= ~EXIF;
                } else if ((flags & XMP) != 0 && bytesEqual(type, xmpType)) {
                    xmp = rdr.readBytes((int) size);
                    flags &= ~XMP;
                } else if ((flags & ICC) != 0 && bytesEqual(type, iccpType)) {
                    icc = rdr.readBytes((int) size);
                    flags &= ~ICC;
                } else {
                    rdr.skip(size);
                }
                // Chunks are padded to an even length; the pad byte is skipped only when more
                // chunks will be read.
                if ((size & 1) != 0 && flags != 0) rdr.skip(1);
            }
        } catch (Exception | OutOfMemoryError e) {
            Logger.error(e);
        }
    }

    /** Hands over EXIF and XMP (the IPTC slot stays null) and the ICC profile, then forgets them. */
    public void extractMetadata(byte[][] meta, ColorProfile color) {
        meta[0] = exif;
        meta[1] = xmp;
        meta[2] = null;
        if (color != null) color.setIccProfile(icc);
        // A second call without a new read hands out nulls.
        exif = xmp = icc = null;
    }

    private static void writeChunk(OutputStream out, byte[] type, byte[] data) throws IOException {
        out.write(type);
        writeInt(out, data.length, 4);
        out.write(data);
        // The pad byte keeps the next chunk on an even offset; the size field still gives the
        // unpadded length.
        if ((data.length & 1) != 0) out.write(0);
    }

    private static void writeInt(OutputStream out, int value, int bytes) throws IOException {
        // OutputStream.write keeps only the low 8 bits, so bytes come out least significant first,
        // e.g. 0x0102 with 4 bytes gives 02 01 00 00.
        for (int i = 0; i < bytes; i++) out.write(value >>> (8 * i));
    }

    /**
     * Copies a WebP, dropping its EXIF and XMP and writing the given ones. A non-null profile
     * replaces the ICCP chunk (or drops it when it holds no ICC data); null keeps the old one.
     */
    public void write(InputStream input, OutputStream output, byte[] exifData, byte[] xmpData, ColorProfile colorProfile) throws IOException {
        JpegSegmentReader rdr = new JpegSegmentReader(input);
        long end = readHeader(rdr);
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        byte[] vp8x = null;
        byte[] oldIcc = null;
        int width = 0, height = 0, flags = 0;
        while (rdr.getPosition() + 8 <= end) {
            byte[] type = rdr.readBytes(4);
            byte[] data = rdr.readBytes((int) rdr.readUInt32());
            // A final odd-sized chunk with no pad byte before the end is accepted.
            if ((data.length & 1) != 0 && rdr.getPosition() < end) rdr.skip(1);
            // A VP8X shorter than 10 bytes matches none of the branches and is copied with the
            // image chunks.
            if (bytesEqual(type, vp8xType) && data.length >= 10) {
                vp8x = data;
                continue;
            } else if (bytesEqual(type, iccpType)) {
                oldIcc = data;
                continue;
            } else if (bytesEqual(type, exifType) || bytesEqual(type, xmpType)) {
                // Old EXIF and XMP chunks are dropped because the given data replaces them.
                continue;
            } else if (bytesEqual(type, vp8Type) && data.length >= 10) {
                // In a VP8 key frame, bytes 6..9 hold the 14-bit width and height after the frame
                // tag and start code; the top two bits of each are masked off.
                width = ((data[7] & 0x3f) << 8) | (data[6] & 0xff);
                height = ((data[9] & 0x3f) << 8) | (data[8] & 0xff);
            } else if (bytesEqual(type, vp8lType) && data.length >= 5) {
                width = 1 + (((data[2] & 0x3f) << 8) | (data[1] & 0xff));
                // VP8L packs width-1 and height-1 as 14-bit fields after the signature byte. The
                // height takes the top 2 bits of byte 2, all of byte 3 and the low 4 bits of byte
                // 4, and bit 4 of byte 4 is the alpha hint.
                height = 1 + (((data[4] & 0x0f) << 10) | ((data[3] & 0xff) << 2) | ((data[2] & 0xc0) >> 6));
                if ((data[4] & 0x10) != 0) flags |= 0x10;
            } else if (bytesEqual(type, alphType)) {
                // 0x10 is the VP8X alpha flag.
                flags |= 0x10;
            }
            writeChunk(image, type, data);
        }
        byte[] iccData = colorProfile != null ? colorProfile.getIccProfile() : oldIcc;
        // An existing VP8X keeps its flags except ICC (0x20), EXIF (0x08) and XMP (0x04), which
        // are set again below only for what is written.
        if (vp8x != null) flags = vp8x[0] & ~0x2c;
        if (iccData != null) flags |= 0x20;
        if (exifData != null) flags |= 0x08;
        if (xmpData != null) flags |= 0x04;

        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(webpId);
        // A file without VP8X and without metadata to declare stays in the simple format, with no
        // VP8X.
        if (vp8x != null || (flags & 0x2c) != 0) {
            if (vp8x == null) {
                vp8x = new byte[10];
                for (int i = 0; i < 3; i++) {
                    // The canvas width-1 and height-1 go into bytes 4..6 and 7..9 as 24-bit
                    // little-endian values.
                    vp8x[4 + i] = (byte) ((width - 1) >>> (8 * i));
                    vp8x[7 + i] = (byte) ((height - 1) >>> (8 * i));
                }
            }
            vp8x[0] = (byte) flags;
            writeChunk(body, vp8xType, vp8x);
            // ICCP follows VP8X directly and comes before the image chunks.
            if (iccData != null) writeChunk(body, iccpType, iccData);
        }
        image.writeTo(body);
        if (exifData != null) writeChunk(body, exifType, exifData);
        if (xmpData != null) writeChunk(body, xmpType, xmpData);
        output.write(riffId);
        // The RIFF size counts the body, which starts with "WEBP" but leaves out the tag and this
        // field.
        writeInt(output, body.size(), 4);
        body.writeTo(output);
    }
}
