/*
 * Scans a GIF stream for XMP and ICC application extensions and skips everything else.
 * readMetadata walks the header, the optional global color table and then each block by its
 * separator byte, storing any XMP packet or ICC profile it finds in fields. The scan stops at the
 * trailer, at an unknown separator, or once every requested kind has been read. extractMetadata
 * then passes the XMP bytes out in slot 1 and the ICC profile to the given view, and clears both
 * fields, so results are extracted once per read. Errors are logged, not thrown.
 */
package app.exif;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import logging.Logger;

/**
 * Reads various metadata objects stored in a GIF based input stream.
 *
 */
public class GifXmpReader extends BaseBoxParser {
    private static final byte[] gifHeader = {'G', 'I', 'F'};
    /**
     * Each id is an application identifier plus an authentication code, matched against the 11
     * bytes that follow an application extension block size of 11.
     */
    private static final byte[] xmpAppId =
            {'X', 'M', 'P', ' ', 'D', 'a', 't', 'a', 'X', 'M', 'P'};
    private static final byte[] iccAppId =
            {'I', 'C', 'C', 'R', 'G', 'B', 'G', '1', '0', '1', '2'};

    /**
     * Shared scratch buffer for all block reads. Its 256 bytes fit one length byte plus the
     * largest sub-block of 255 bytes.
     */
    private final byte[] blockBuffer = new byte[256];
    /**
     * Filled by readMetadata and cleared by extractMetadata.
     */
    private byte[] xmpData;
    private byte[] iccData;

    /**
     * Joins the payloads of consecutive sub-blocks, each preceded by a length byte, until a zero
     * length. The length bytes themselves are dropped.
     */
    private byte[] readSubBlocks(JpegSegmentReader jr) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        while (true) {
            short subBlkLen = jr.readUnsignedByte();
            if (subBlkLen <= 0) break;
            jr.readFully(blockBuffer, 0, subBlkLen);
            baos.write(blockBuffer, 0, subBlkLen);
        }
        return baos.toByteArray();
    }

    /**
     * Unlike readSubBlocks, this keeps each length byte in the output, because in XMP those bytes
     * belong to the packet text. A sub-block of length 5 adds 6 bytes: the length byte, then its 5
     * data bytes.
     */
    private byte[] readDataBlocks(JpegSegmentReader jr) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        while (true) {
            byte b = jr.readByte();
            if (b == 0) break;
            // Masks the signed byte to 0..255, so a byte of 0xC8 reads as 200, not -56.
            int size = b & 0xff;
            blockBuffer[0] = b;
            jr.readFully(blockBuffer, 1, size);
            baos.write(blockBuffer, 0, size + 1);
        }
        return baos.toByteArray();
    }

    /**
     * Consumes a sub-block chain, including its zero terminator, without keeping any data.
     */
    private void skipSubBlocks(JpegSegmentReader jr) throws IOException {
        while (true) {
            short size = jr.readUnsignedByte();
            if (size <= 0) break;
            jr.skip(size);
        }
    }

    public void extractMetadata(byte[][] metaDat, ColorProfile view) {
        // Slots 0 and 2 are always set to null, since this reader fills only slot 1.
        metaDat[0] = null;
        metaDat[1] = xmpData;
        metaDat[2] = null;
        // With no view, the ICC profile is discarded when the fields are cleared below.
        if (view != null) {
            view.setIccProfile(iccData);
        }
        xmpData = iccData = null;
    }

    @Override
    public void readMetadata(InputStream input, int needMeta) {
        // Only the XMP and ICC bits matter. If neither was requested, the stream is not read at
        // all.
        needMeta &= (XMP | ICC);
        if (needMeta == 0) return;
        JpegSegmentReader jr = new JpegSegmentReader(input);
        jr.setBigEndian(false);  // Intel byte order

        try {
            if (!bytesEqual(jr.readBytes(gifHeader.length), gifHeader)) {
                throw new IOException("Invalid GIF file");
            }
            // skip version
            jr.readBytes(3);

            jr.readUInt16();  // width
            jr.readUInt16();  // height

            short packed = jr.readUnsignedByte();
            boolean hasColorMap = (packed & 0x80) != 0;
            // The low three bits give the table size as a power of two. For example, packed 0x87
            // gives 2 << 7 = 256 entries, so 768 bytes of RGB are skipped.
            int colorNum = 2 << (packed & 7);

            // skipped background(1), pixelAspectRatio(1)
            jr.readUnsignedByte();
            jr.readUnsignedByte();
            if (hasColorMap) jr.readBytes(colorNum * 3);

            // Each block starts with a one-byte separator that decides how the rest of the block
            // is consumed.
            while (true) {
                short separation = jr.readUnsignedByte();
                // Image trailer (end-of-gif).
                if (separation == 0x3B) {
                    break;
                }
                if (separation == 0x2C) {  // Image Descriptor
                    // skipped imLeft(2), imTop(2), imWidth(2), imHeight(2)
                    jr.readUInt16();
                    jr.readUInt16();
                    jr.readUInt16();
                    jr.readUInt16();
                    // A local color table uses the same size rule as the global one.
                    packed = jr.readUnsignedByte();
                    hasColorMap = (packed & 0x80) != 0;
                    colorNum = 2 << (packed & 7);
                    if (hasColorMap) jr.readBytes(colorNum * 3);
                    // skipped first byte of an image data
                    jr.readUnsignedByte();
                    // Unsupported, skip sub-blocks
                    skipSubBlocks(jr);
                } else if (separation == 0x21) {  // Extension
                    short label00 = jr.readUnsignedByte();
                    // Graphic Control Label for GIF89
                    if (label00 == 0xF9) {
                        skipSubBlocks(jr);
                    }
                    // Comment Label
                    else if (label00 == 0xFE) {
                        skipSubBlocks(jr);
                    }
                    // Plain Text Label
                    else if (label00 == 0x01) {
                        skipSubBlocks(jr);
                    }
                    // Application Extension (XMP, ICC)
                    else if (label00 == 0xFF) {
                        // An application extension identifies itself in an 11-byte block. A block
                        // of any other size is skipped whole, along with its data.
                        short blkSize = jr.readUnsignedByte();
                        if (blkSize != 11) {
                            Logger.warn(this, "Application Extension: invalid blockSize=" + blkSize);
                            jr.skip(blkSize);
                            skipSubBlocks(jr);
                        } else {
                            byte[] appId = jr.readBytes(11);
                            if (((XMP & needMeta) != 0)
                                    && bytesEqual(appId, xmpAppId)) {
                                byte[] xmpBuf = readDataBlocks(jr);
                                // drop the trailing 257 bytes that follow the XMP packet
                                if (xmpBuf.length > 257) {
                                    xmpData = Arrays.copyOfRange(
                                            xmpBuf, 0, xmpBuf.length - 257);
                                } else {
                                    Logger.warn(this, "Application Extension: XMp size(" +
                                            xmpBuf.length + ") <= 257");
                                }
                                // Clearing the bit keeps a later XMP extension from replacing the
                                // first one.
                                needMeta &= ~XMP;

                            } else if (((ICC & needMeta) != 0)
                                    && bytesEqual(appId, iccAppId)) {
                                iccData = readSubBlocks(jr);
                                needMeta &= ~ICC;

                            } else {
                                skipSubBlocks(jr);
                            }
                            // Stops early once every requested kind has been found, leaving the
                            // rest of the stream unread.
                            if (needMeta == 0) break;
                        }
                    } else {
                        Logger.warn(this, "Unknown Extension: code=" +
                                Integer.toHexString(label00));
                        skipSubBlocks(jr);
                    }
                } else {
                    Logger.warn(this, "Unknown separator=" +
                            Integer.toHexString(separation));
                    // After an unrecognised separator the block layout can no longer be followed,
                    // so the scan ends with whatever it has already found.
                    break;
                }
            }
        } catch (Exception | OutOfMemoryError e) {
            // Data stored before the failure stays in the fields and is still returned by
            // extractMetadata.
            Logger.error(e);
        }
    }
}
