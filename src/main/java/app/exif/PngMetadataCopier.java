/*
 * Extracts and replaces metadata in PNG files by walking the chunk sequence, where each chunk is a
 * 4-byte big-endian length, a 4-byte type, the data and a 4-byte CRC, read through
 * JpegSegmentReader. readMetadata fills the instance fields from eXIf, XMP-keyed iTXt, iCCP and
 * pHYs chunks and, when ICC is requested, sRGB, gAMA and cHRM. takeMetadata then hands those
 * values out and clears them, so the two are called in that order. writeMetadata copies a PNG to
 * an output stream, dropping the old chunks it replaces and inserting the supplied ones directly
 * after IHDR.
 */
package app.exif;

import app.fs.StreamUtils;
import logging.Logger;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

class PngMetadataCopier extends BaseBoxParser {
    /**
     * The 8-byte PNG signature; both readMetadata and writeMetadata throw when input does not
     * start with it.
     */
    private static final byte[] signature = {
            (byte) 0x89, 0x50, 0x4e, 0x47, // "\x89PNG"
            0x0d, 0x0a, 0x1a, 0x0a
    };
    private static final byte[] ihdrType = {
            'I', 'H', 'D', 'R' // IHDR
    };
    private static final byte[] idatType = {
            'I', 'D', 'A', 'T' // IDAT
    };
    private static final byte[] iendType = {
            'I', 'E', 'N', 'D' // IEND
    };
    private static final byte[] exifType = {
            'e', 'X', 'I', 'f' // eXIf
    };
    private static final byte[] itxtType = {
            'i', 'T', 'X', 't' // iTXt
    };
    private static final byte[] iccpType = {
            'i', 'C', 'C', 'P' // iCCP
    };
    private static final byte[] srgbType = {
            's', 'R', 'G', 'B' // sRGB
    };
    private static final byte[] gamaType = {
            'g', 'A', 'M', 'A' // gAMA
    };
    private static final byte[] chrmType = {
            'c', 'H', 'R', 'M' // cHRM
    };
    private static final byte[] physType = {
            'p', 'H', 'Y', 's' // pHYs
    };
    /**
     * iTXt keyword marking an XMP packet, including its terminating zero byte, 18 bytes in all, so
     * matching it also consumes the keyword separator.
     */
    private static final byte[] xmpKeyword = {
            'X', 'M', 'L', ':', 'c', 'o', 'm', '.', 'a', 'd', 'o', 'b', 'e', '.', 'x', 'm', 'p', 0
    };
    /**
     * Values gathered by readMetadata and handed out by takeMetadata; each stays null until its
     * chunk is found.
     */
    private byte[] exif;
    private byte[] xmp;
    private byte[] iccName;
    private byte[] iccProfile;
    private byte[] srgbData;
    private byte[] gamaData;
    private byte[] chrmData;
    private Resolution physData;
    
    public PngMetadataCopier() {}
    
    /**
     * Accepts only ASCII letters. The test reads as c below 'A', or between 'Z' and 'a', or above
     * 'z'; bytes from 0x80 up are negative as Java bytes and fail the first part.
     */
    private boolean isValidChunkType(byte[] chunkType) {
        for (int i = 0; i < chunkType.length; i++) {
            byte c = chunkType[i];
            if (c < 'A' || c > 'Z' && c < 'a' || c > 'z')
                return false;
        }
        return true;
    }
    
    /**
     * input is iCCP data: a zero-terminated profile name, a compression-method byte that must be
     * 0, then zlib data. Example: 'a','b','c',0,0,<zlib> finds the zero at 3, stores name bytes 0
     * to 2, checks the method at 4 and inflates from 5. An empty name, a missing terminator or a
     * nonzero method leaves iccProfile unset; iccName is stored before the method check.
     */
    private void parseIccp(byte[] input) {
        int len = input.length;
        if (len < 3)
            return;
        int i = 0;
        for (; i < len; i++) {
            if (input[i] == 0)
                break;
        }
        if (i < 1)
            return;
        ++i;
        if (i >= len)
            return;
        iccName = Arrays.copyOfRange(input, 0, i-1);
        ++i;
        if (input[i-1] != 0)
            return;
        if (i >= len)
            return;
        InputStream in = null;
        ByteArrayOutputStream out = null;
        try {
            in = new InflaterInputStream(new ByteArrayInputStream(input, i, len-i));
            out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read;
            // InflaterInputStream.read returns -1 at the end of the data, which ends the loop.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            iccProfile = out.toByteArray();
        }
        catch (Exception e) {
            // A corrupt zlib stream is logged and iccProfile keeps its previous value.
            Logger.error(e);
        }
        finally {
            if (in != null)
                StreamUtils.closeQuietly(in);
            if (out != null)
                StreamUtils.closeQuietly(out);
        }
    }
    
    /**
     * input is iTXt data after the XMP keyword and its zero: compression flag 0 or 1, compression
     * method that must be 0 when compressed, a zero-terminated language tag and translated
     * keyword, then the text. Example: 0,0,0,0,<xml> advances to index 4 and copies the rest
     * unchanged. Any other flag, a nonzero method when compressed, or a missing terminator leaves
     * xmp unset.
     */
    private void parseXmp(byte[] input) {
        int len = input.length;
        if (len < 4)
            return;
        byte flag1 = input[0];
        if (flag1 < 0 || flag1 > 1)
            return;
        boolean compressed = (flag1 == 1);
        byte flag2 = input[1];
        if (compressed && flag2 != 0)
            return;
        int i = 2;
        for (; i < len; i++) {
            if (input[i] == 0) // Language tag
                break;
        }
        // Steps past the language-tag terminator; when none was found i reaches len and the method
        // returns.
        ++i;
        if (i >= len)
            return;
        for (; i < len; i++) {
            if (input[i] == 0) // Translated keyword
                break;
        }
        ++i;
        if (i >= len)
            return;
        if (compressed) {
            InputStream in = null;
            ByteArrayOutputStream out = null;
            try {
                in = new InflaterInputStream(new ByteArrayInputStream(input, i, len-i));
                out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
                xmp = out.toByteArray();
            }
            catch (Exception e) {
                Logger.error(e);
            }
            finally {
                if (in != null)
                    StreamUtils.closeQuietly(in);
                if (out != null)
                    StreamUtils.closeQuietly(out);
            }
        }
        else xmp = Arrays.copyOfRange(input, i, len);
    }
    
    // Writes one chunk: length, type, data and CRC
    private static void writeChunk(OutputStream output, byte[] chunkType, byte[] chunkData, byte[] chunkData2) throws IOException {
        // The length field counts only the data of both parts, while the CRC covers the type plus
        // the data; chunkData2 lets a caller append a second buffer without concatenating the two
        // first.
        int len = chunkData.length;
        if (chunkData2 != null) len += chunkData2.length;
        writeInt(output, len); // Chunk length
        output.write(chunkType);
        output.write(chunkData);
        if (chunkData2 != null)
            output.write(chunkData2);
        CRC32 crc = new CRC32();
        crc.update(chunkType);
        crc.update(chunkData);
        if (chunkData2 != null)
            crc.update(chunkData2);
        writeInt(output, crc.getValue());
    }
    
    /**
     * Writes the low 32 bits of value most significant byte first; for example 0x0102 becomes 00
     * 00 01 02.
     */
    private static void writeInt(OutputStream output, long value) throws IOException {
        output.write((int) (value >>> 24 & 0xff));
        output.write((int) (value >>> 16 & 0xff));
        output.write((int) (value >>> 8 & 0xff));
        output.write((int) (value & 0xff));
    }
    
    /**
     * dst needs at least three slots: Exif, XMP and a third that is always set to null. A null
     * out-parameter is skipped. The byte-array fields are cleared afterwards, so dst gets nulls on
     * a second call without a new readMetadata.
     */
    public void takeMetadata(byte[][] dst, ColorProfile iccProfileOut, final Resolution densityOut) {
        dst[0] = exif;
        dst[1] = xmp;
        dst[2] = null;
        if (iccProfileOut != null)
            iccProfileOut.setProfiles(iccName, iccProfile, srgbData, gamaData, chrmData);
        if (densityOut != null)
            densityOut.copyFrom(physData);
        exif = null;
        xmp = null;
        iccName = null;
        iccProfile = null;
        srgbData = null;
        gamaData = null;
        chrmData = null;
    }
    
    @Override
    public void readMetadata(InputStream input, final int mask) {
        // Only the Exif, XMP, ICC and JFIF bits are honored; each bit is cleared once its chunk is
        // handled, and scanning stops as soon as nothing is left to find.
        int mask2 = mask & (EXIF | XMP | ICC | JFIF);
        if (mask2 == 0)
            return;
        try {
            JpegSegmentReader rdr = new JpegSegmentReader(input);
            byte[] sigBuf = rdr.readBytes(signature.length);
            if (!bytesEqual(sigBuf, signature))
                throw new IOException("Invalid PNG file");
            boolean checkAuxTypes = (mask & ICC) != 0;
            // 3 | 4 is 7, one bit per extra color chunk: 1 for sRGB, 2 for gAMA, 4 for cHRM; they
            // are gathered only when ICC is requested.
            int auxFlags = checkAuxTypes ? 3 | 4 : 0;
            byte[] ctypeBuf = new byte[4];
            boolean first = true;
            while (true) {
                long len = rdr.readUInt32();
                rdr.readFully(ctypeBuf, 0, ctypeBuf.length);
                if (!isValidChunkType(ctypeBuf))
                    throw new IOException("Encountered invalid chunk");
                // Position 16 means this is the first chunk: 8 signature bytes plus the 4-byte
                // length and 4-byte type just read.
                if (rdr.getPosition() == 16 && !bytesEqual(ctypeBuf, ihdrType))
                    throw new IOException("Encountered invalid PNG file--IHDR chunk should appear as the first chunk");
                // Lengths above Integer.MAX_VALUE end the scan, because the branches below cast
                // len to int.
                if (bytesEqual(ctypeBuf, iendType) || len > Integer.MAX_VALUE)
                    break;
                // segmentEnd lets each branch read as much or as little of the chunk as it needs;
                // the skip at the bottom of the loop moves to the next chunk from wherever the
                // branch stopped.
                long segmentEnd = rdr.getPosition() + len + 4; // Includes 4-byte CRC
                if ((mask2 & EXIF) != 0 && bytesEqual(ctypeBuf, exifType)) {
                    byte[] buf = rdr.readBytes((int) len);
                    // The recorded CRC covers the chunk type and data, so it is recomputed over
                    // both; a mismatch throws, the catch below logs it and the scan ends.
                    long crcRecorded = rdr.readUInt32();
                    CRC32 crc = new CRC32();
                    crc.update(ctypeBuf);
                    crc.update(buf);
                    if (crc.getValue() != crcRecorded)
                        throw new IOException("Encountered invalid CRC value for PNG-EXIF chunk: recorded CRC value: " + crcRecorded + ", calculated CRC value: " + crc.getValue());
                    exif = buf;
                    mask2 &= ~EXIF;
                    if (mask2 == 0 && auxFlags == 0)
                        break;
                }
                else if ((mask2 & XMP) != 0 && bytesEqual(ctypeBuf, itxtType) && len > xmpKeyword.length && bytesEqual(rdr.readBytes(xmpKeyword.length), xmpKeyword)) {
                    // The condition already consumed the 18 keyword bytes, so the rest of the data
                    // is len minus that; the int cast binds to len before the subtraction. When
                    // the keyword does not match, those bytes stay consumed and the bottom skip
                    // covers the remainder.
                    parseXmp(rdr.readBytes((int) len-xmpKeyword.length));
                    mask2 &= ~XMP;
                    if (mask2 == 0 && auxFlags == 0)
                        break;
                }
                else if ((mask2 & ICC) != 0 && bytesEqual(ctypeBuf, iccpType)) {
                    byte[] buf = rdr.readBytes((int) len);
                    parseIccp(buf);
                    mask2 &= ~ICC;
                    if (mask2 == 0 && auxFlags == 0)
                        break;
                }
                else if ((mask2 & JFIF) != 0 && bytesEqual(ctypeBuf, physType)) {
                    // pHYs data is 9 bytes: X and Y pixels per unit as 4-byte integers, then a
                    // unit byte; a shorter chunk is ignored but still clears the JFIF bit.
                    if (len >= 9) {
                        int x = (int) rdr.readUInt32();
                        int y = (int) rdr.readUInt32();
                        byte unit = rdr.readByte();
                        physData = new Resolution();
                        physData.setFromDensity(unit, x, y);
                    }
                    mask2 &= ~JFIF;
                    if (mask2 == 0 && auxFlags == 0)
                        break;
                }
                else if ((auxFlags & 1) != 0 && bytesEqual(ctypeBuf, srgbType)) {
                    srgbData = rdr.readBytes((int) len);
                    auxFlags &= ~1;
                    if (mask2 == 0 && auxFlags == 0)
                        break;
                }
                else if ((auxFlags & 2) != 0 && bytesEqual(ctypeBuf, gamaType)) {
                    gamaData = rdr.readBytes((int) len);
                    auxFlags &= ~2;
                    if (mask2 == 0 && auxFlags == 0)
                        break;
                }
                else if ((auxFlags & 4) != 0 && bytesEqual(ctypeBuf, chrmType)) {
                    chrmData = rdr.readBytes((int) len);
                    auxFlags &= ~4;
                    if (mask2 == 0 && auxFlags == 0)
                        break;
                }
                else if (bytesEqual(ctypeBuf, idatType)) {
                    // The first IDAT ends the search for iCCP, pHYs and the extra color chunks,
                    // since PNG places those before image data; Exif and XMP are still sought
                    // after it, and if nothing else was requested the scan stops here.
                    if (first) {
                        mask2 &= ~(ICC | JFIF);
                        if (mask2 == 0)
                            break;
                        auxFlags = 0;
                    }
                    first = false;
                }
                // Skips whatever the branch left unread, including the CRC; after the eXIf branch,
                // which read its CRC, this is zero.
                long bytesLeft = segmentEnd - rdr.getPosition();
                if (bytesLeft > 0)
                    rdr.skip(bytesLeft);
            }
        }
        catch (Exception | OutOfMemoryError e) {
            // Any failure, including OutOfMemoryError from a huge chunk, is logged and not
            // rethrown; fields filled before the failure stay set.
            Logger.error(e);
        }
    }
    
    /**
     * Output mirrors input chunk by chunk, except that old eXIf and pHYs chunks, XMP-keyed iTXt
     * chunks and, when iccProfileData is given, iCCP, sRGB, gAMA and cHRM chunks are dropped, and
     * the replacements follow IHDR. Copying stops at IEND, which is rewritten, so bytes after it
     * are not copied. Unlike readMetadata, errors reach the caller.
     */
    public void writeMetadata(InputStream input, OutputStream output, byte[] exifData, byte[] xmpData, ColorProfile iccProfileData, final Resolution densityData) throws IOException {
        boolean isPalTrans = iccProfileData != null;
        JpegSegmentReader rdr = new JpegSegmentReader(input);
        byte[] sigBuf = rdr.readBytes(signature.length);
        if (!bytesEqual(sigBuf, signature))
            throw new IOException("Invalid PNG file");
        output.write(sigBuf);
        byte[] ctypeBuf = new byte[4];
        while (true) {
            long len = rdr.readUInt32();
            rdr.readFully(ctypeBuf, 0, ctypeBuf.length);
            if (!isValidChunkType(ctypeBuf))
                throw new IOException("Encountered invalid chunk");
            if (rdr.getPosition() == 16 && !bytesEqual(ctypeBuf, ihdrType))
                throw new IOException("Encountered invalid PNG file--IHDR chunk should appear as the first chunk");
            // Lengths above Integer.MAX_VALUE are rejected rather than copied.
            if (len > Integer.MAX_VALUE)
                throw new IOException("Bad length");
            long segmentEnd = rdr.getPosition() + len + 4; // Includes 4-byte CRC
            if (bytesEqual(ctypeBuf, ihdrType) && rdr.getPosition() == 16) { // First chunk must be IHDR chunk
                writeInt(output, len);
                output.write(ctypeBuf);
                // Copies IHDR's data and CRC unchanged, so position reaches segmentEnd and the
                // copy at the bottom of the loop does nothing.
                rdr.copyBytes(output, segmentEnd-rdr.getPosition());
                // pHYs is written with the same pixels-per-meter value for both axes.
                if (densityData != null && densityData.isSet()) {
                    int ppm = densityData.getPixelsPerMeter();
                    int unitSpecifier = densityData.hasUnit(); // 1: Unit of length is the meter; 0: no Unit available (pixel aspect ratio)
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    writeInt(out, ppm); // Pixels per unit, X axis: 4 bytes (number)
                    writeInt(out, ppm); // Pixels per unit, Y axis: 4 bytes (number)
                    out.write(unitSpecifier); // Unit specifier: 1 byte (number)
                    writeChunk(output, physType, out.toByteArray(), null);
                }
                if (isPalTrans) {
                    byte[] profile = iccProfileData.getIccProfile();
                    byte[] srgb = iccProfileData.getSrgbIntent();
                    byte[] gama = iccProfileData.getLinearTrc();
                    byte[] chrm = iccProfileData.getPrimaryMatrix();
                    // An embedded profile takes precedence: sRGB is written only when there is no
                    // profile, while gAMA and cHRM go out either way.
                    if (profile != null) {
                        byte[] name = iccProfileData.getSignature();
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        // iCCP names are limited to 79 bytes; the two zeros that follow are the
                        // name terminator and compression method 0.
                        out.write(name, 0, Math.min(name.length, 79));
                        out.write(0);
                        out.write(0);
                        DeflaterOutputStream deflater = null;
                        try {
                            deflater = new DeflaterOutputStream(out);
                            deflater.write(profile);
                        }
                        catch (Exception e) {
                            Logger.error(e);
                            // Rethrowing means no partial iCCP chunk is written.
                            throw e;
                        }
                        finally {
                            // out is read only after this block hands the deflater to
                            // closeQuietly, since a DeflaterOutputStream holds compressed data
                            // back until it is finished or closed.
                            if (deflater != null)
                                StreamUtils.closeQuietly(deflater);
                        }
                        writeChunk(output, iccpType, out.toByteArray(), null);
                    }
                    else if (srgb != null)
                        writeChunk(output, srgbType, srgb, null);
                    if (gama != null)
                        writeChunk(output, gamaType, gama, null);
                    if (chrm != null)
                        writeChunk(output, chrmType, chrm, null);
                }
                if (exifData != null && exifData.length > 0) {
                    // Chunk length (int): 4 bytes
                    // Chunk type (byte sequence): 4 bytes
                    // Chunk data (variable): Length as given by <Length> field
                    // CRC (int): 4 bytes
                    writeChunk(output, exifType, exifData, null);
                }
                if (xmpData != null && xmpData.length > 0) {
                    // iTXt data
                    // Keyword (Latin-1): 1-79 bytes
                    // Keyword separator (byte value: 0): 1 byte
                    // Compression flag (byte value: 0 or 1): 1 byte
                    // Compression method (byte value: 0): 1 byte; only used if flag is set to 1
                    // Language tag (Latin-1): 0+ bytes + 1-byte separator (byte value: 0)
                    // Translated keyword (UTF-8): 0+ bytes + 1-byte separator (byte value: 0)
                    // Text (UTF-8): 0+ bytes
                    byte[] xbuf = new byte[xmpKeyword.length+4];
                    // xbuf is the 18 keyword bytes, separator included, plus four zero bytes, so
                    // the chunk length is 22 plus the XMP size; the packet itself goes in
                    // uncompressed as chunkData2.
                    System.arraycopy(xmpKeyword, 0, xbuf, 0, xmpKeyword.length);
                    xbuf[xmpKeyword.length] = 0; // No compression
                    xbuf[xmpKeyword.length+1] = 0; // Null compression method
                    xbuf[xmpKeyword.length+2] = 0; // Null language tag
                    xbuf[xmpKeyword.length+3] = 0; // Null translated keyword
                    writeChunk(output, itxtType, xbuf, xmpData);
                }
            }
            else if (bytesEqual(ctypeBuf, iendType)) {
                // IEND has no data, so its CRC is the fixed value over the type alone; the break
                // leaves any bytes after IEND uncopied.
                writeInt(output, 0); // Chunk length
                output.write(iendType);
                writeInt(output, 0xae426082); // Chunk final CRC
                break;
            }
            else if (bytesEqual(ctypeBuf, exifType) || bytesEqual(ctypeBuf, physType))
                rdr.skip(segmentEnd-rdr.getPosition());
            else if (isPalTrans && (bytesEqual(ctypeBuf, iccpType) || bytesEqual(ctypeBuf, srgbType) || bytesEqual(ctypeBuf, gamaType) || bytesEqual(ctypeBuf, chrmType)))
                rdr.skip(segmentEnd-rdr.getPosition());
            else if (bytesEqual(ctypeBuf, itxtType) && len > xmpKeyword.length) {
                // Reading the first 18 bytes decides whether this iTXt holds XMP; if not, the
                // header and those bytes are written back and the bottom copy moves the rest. iTXt
                // chunks no longer than the keyword take the plain copy below.
                byte[] buf = rdr.readBytes(xmpKeyword.length);
                if (bytesEqual(buf, xmpKeyword))
                    rdr.skip(segmentEnd-rdr.getPosition());
                else {
                    writeInt(output, len);
                    output.write(ctypeBuf);
                    output.write(buf);
                }
            }
            else {
                // Any other chunk passes through: its header is rewritten here and its data and
                // CRC are copied at the bottom unchanged, so the CRC still matches.
                writeInt(output, len);
                output.write(ctypeBuf);
            }
            // Dropped chunks were already skipped to segmentEnd, so this copies only for chunks
            // that pass through.
            long bytesLeft = segmentEnd - rdr.getPosition();
            if (bytesLeft > 0)
                rdr.copyBytes(output, bytesLeft);
        }
    }
    
}
