/*
 * Extracts Exif and XMP item bytes, nclx or ICC colour data and rotation and mirror flags from
 * HEIF and AVIF files by walking their ISO base media boxes. readMetadata must run first: it
 * checks the ftyp brands, finds a top-level meta box and, through readMetaChildren, readIinf,
 * readIloc and readIprp, stores item extents, colour data and orientation in instance fields.
 * readFromUri or readFromPath then reopens the source, reads those extents in one forward pass,
 * fills outData and returns an orientation value. One JpegSegmentReader with a settable read limit
 * keeps each nested parser inside its own box, and the extent fields are consumed by a single
 * extraction.
 */
package app.exif;

import android.content.Context;
import android.net.Uri;

import app.compat2.UriStreams;
import app.fs.StreamUtils;
import logging.Logger;
import lib.image.bitmap.LBitmapCodec;
import androidx.collection.LongSparseArray;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

class HeifMetaParser extends BaseBoxParser {

    /**
     * One contiguous byte run of an item: offset is absolute in the file, index picks the output
     * buffer (0 for the Exif item, 1 for the XMP item) and position is where the run lands inside
     * that buffer.
     */
    private static class Extent {
        long offset;
        int length;
        int index;
        int position;

        public Extent(long offset, int length) {
            this.offset = offset;
            this.length = length;
            index = 0;
            position = 0;
        }
    }

    /**
     * Raw iloc entry for one item; offsets stay relative until toExtents adds the base offset and,
     * for construction method 1, the start of the idat payload.
     */
    private static class ItemExtents {
        private final int constructionMethod;
        private final long baseOffset;
        private final long[] offsetLengthPairs;

        public ItemExtents(int method, long offset, int count) {
            constructionMethod = method;
            baseOffset = offset;
            offsetLengthPairs = new long[count * 2];
        }

        public void setExtent(int idx, long offset, long length) {
            idx *= 2;  // [offset, length]
            offsetLengthPairs[idx++] = offset;
            offsetLengthPairs[idx] = length;
        }

        /**
         * Turns the stored pairs into absolute Extents, or returns null if any pair fails a check.
         * Example with method 1, idat payload at 200 of length 50 and base 0: a pair (10, 30)
         * gives offset 210 ending at 240, which fits under 250, while (10, 45) ends at 255 and
         * rejects the whole item.
         */
        public Extent[] toExtents(long idatOffset, long idatLength) {
            long endPos;
            // Method 0 means offsets are file positions, so no end bound applies and the idat
            // start is not added.
            if (constructionMethod == 0) {
                endPos = -1L;
                idatOffset = 0L;
            } else if (constructionMethod == 1) {
                // Method 1 refers into the idat box, so an item using it is dropped when no idat
                // box was seen (offset still -1).
                if (idatOffset < 0L) {
                    return null;
                }
                endPos = (idatOffset + idatLength);
            } else {
                return null;
            }
            int count = (offsetLengthPairs.length / 2);
            // An item with zero extents has no data to read.
            if (count <= 0) {
                return null;
            }

            Extent[] extents = new Extent[count];
            long total = 0L;
            for (int i = 0; i < count; ++i) {
                long offset = (baseOffset + idatOffset + offsetLengthPairs[i * 2]);
                long length = offsetLengthPairs[i * 2 + 1];
                // Each length must fit an int because extractMetadata copies into Java arrays.
                if ((offset < 0L) || (length < 0L) || (length > Integer.MAX_VALUE)) {
                    return null;
                }
                total += length;
                // The running sum is bounded as well, since all extents of an item share one
                // buffer of that total size.
                if (total > Integer.MAX_VALUE) {
                    return null;
                }
                // endPos stays -1 for method 0, so only idat-based extents are checked against the
                // idat end.
                if ((endPos > 0L) && ((offset + length) > endPos)) {
                    return null;
                }
                extents[i] = new Extent(offset, (int) length);
            }
            return extents;
        }
    }

    /**
     * Four-character box types and brands, compared byte by byte with bytesEqual against header or
     * payload bytes.
     */
    private static final byte[] boxFtyp = new byte[] {'f', 't', 'y', 'p'};
    private static final byte[] brandMif1 = new byte[] {'m', 'i', 'f', '1'};
    private static final byte[] brandMsf1 = new byte[] {'m', 's', 'f', '1'};
    private static final byte[] brandHeic = new byte[] {'h', 'e', 'i', 'c'};
    private static final byte[] brandHevc = new byte[] {'h', 'e', 'v', 'c'};
    private static final byte[] brandAvif = new byte[] {'a', 'v', 'i', 'f'};
    private static final byte[] brandAvis = new byte[] {'a', 'v', 'i', 's'};

    private static final byte[] boxMeta = new byte[] {'m', 'e', 't', 'a'};
    private static final byte[] boxHdlr = new byte[] {'h', 'd', 'l', 'r'};
    private static final byte[] boxIinf = new byte[] {'i', 'i', 'n', 'f'};
    private static final byte[] boxIloc = new byte[] {'i', 'l', 'o', 'c'};
    private static final byte[] boxIdat = new byte[] {'i', 'd', 'a', 't'};
    private static final byte[] boxIprp = new byte[] {'i', 'p', 'r', 'p'};
    private static final byte[] boxPict = new byte[] {'p', 'i', 'c', 't'};
    private static final byte[] boxInfe = new byte[] {'i', 'n', 'f', 'e'};

    /**
     * Item types found in infe entries; typeXmp is the content type a mime item must carry to
     * count as XMP.
     */
    private static final byte[] typeExif = new byte[] {'E', 'x', 'i', 'f'};
    private static final byte[] typeMime = new byte[] {'m', 'i', 'm', 'e'};
    private static final byte[] typeXmp = new byte[] {'a', 'p', 'p', 'l', 'i', 'c', 'a', 't', 'i', 'o', 'n', '/', 'r', 'd', 'f', '+', 'x', 'm', 'l'};

    private static final byte[] boxIpco = new byte[] {'i', 'p', 'c', 'o'};
    private static final byte[] boxColr = new byte[] {'c', 'o', 'l', 'r'};

    private static final byte[] boxIrot = new byte[] {'i', 'r', 'o', 't'};
    private static final byte[] boxImir = new byte[] {'i', 'm', 'i', 'r'};

    private static final byte[] typeNclx = new byte[] {'n', 'c', 'l', 'x'};
    private static final byte[] boxProf = new byte[] {'p', 'r', 'o', 'f'};
    private static final byte[] typeRicc = new byte[] {'r', 'I', 'C', 'C'};

    /**
     * Reader shared by every parsing method; readMetadata creates a new one on each call.
     */
    private JpegSegmentReader reader;
    /**
     * Type of the most recently read box header; each readBoxHeader call overwrites it, so callers
     * test it before descending.
     */
    private final byte[] boxTypeBuf = new byte[4];
    /**
     * Payload bytes after the current header and the absolute end of that box; nested calls
     * overwrite both, which is why parents copy boxEnd into a local before parsing children.
     */
    private long boxRemaining;
    private long boxEnd;
    /**
     * -1 means no irot or imir box has been taken yet; otherwise the masked value from the first
     * one found.
     */
    private int rotation = -1;
    private int mirror = -1;
    /**
     * 0 when no known brand matched, 1 for mif1 or msf1 only, 2 for HEIC, 3 for AVIF;
     * getCodecFormat maps these.
     */
    private int format = 0;

    /**
     * Extents of the Exif item and of the XMP item, set by readMetaChildren and cleared by
     * extractMetadata.
     */
    private Extent[] mainExtents;
    private Extent[] auxExtents;

    /**
     * First prof, rICC and nclx colr payloads found; extractMetadata hands nclx over first, then
     * prof, then rICC.
     */
    private byte[] iccProfile;
    private byte[] riccProfile;
    private byte[] nclxColor;

    public HeifMetaParser() {}

    /**
     * Uses state left by readMetadata: sets the colour profile, computes orientation, then reopens
     * the source and copies the Exif bytes into outData[0] and the XMP bytes into outData[1].
     * Returns the orientation whether or not any item data could be read.
     */
    private int extractMetadata(Context ctx, Uri uri, String path, byte[][] outData, ColorProfile color) {
        outData[0] = null;
        outData[1] = null;
        outData[2] = null;
        if (color != null) {
            if (nclxColor != null) {
                color.setNclxData(nclxColor);
            } else if (iccProfile != null) {
                color.setIccProfile(iccProfile);
            } else if (riccProfile != null) {
                color.setIccProfile(riccProfile);
            }
        }

        // Image rotation
        int orientation = ExifHelper.lookupOrientation(rotation, mirror);

        // Fields are cleared here, so a second call without a new readMetadata finds no extents
        // and returns right after the colour and orientation steps.
        Extent[] extents = (mainExtents != null) && (mainExtents.length > 0) ? mainExtents : null;
        Extent[] auxExtents2 = (auxExtents != null) && (auxExtents.length > 0) ? auxExtents : null;
        mainExtents = null;
        auxExtents = null;

        if ((extents == null) && (auxExtents2 == null)) {
            return orientation;
        }

        byte[][] buffers = new byte[][] {null, null};
        int[] totals = new int[] {0, 0};
        boolean[] skips = new boolean[] {false, false};
        // Sorted by absolute offset so extents of both items are read in ascending file order
        // using only forward skips; keys must be unique, hence the duplicate checks.
        Map<Long, Extent> breader = new TreeMap<Long, Extent>();

        if (extents != null) {
            int idatLength = 0;
            for (int i = 0; i < extents.length; ++i) {
                idatLength += extents[i].length;
            }
            buffers[0] = new byte[idatLength];
            idatLength = 0;
            for (int i = 0; i < extents.length; ++i) {
                Extent ext = extents[i];
                ext.index = 0;
                ext.position = idatLength;
                idatLength += ext.length;
                // A repeated offset stops registering the rest of this item's extents; those left
                // out are never read, so totals stays below the buffer size.
                if (breader.containsKey(ext.offset)) {
                    Logger.debug(this, "bad extent: duplicated offset=" + ext.offset +
                        ",length=" + ext.length + ",idx=" + ext.index);
                    break;
                }
                breader.put(ext.offset, ext);
            }
        }
        if (auxExtents2 != null) {
            int auxLength = 0;
            for (int i = 0; i < auxExtents2.length; ++i) {
                auxLength += auxExtents2[i].length;
            }
            buffers[1] = new byte[auxLength];
            auxLength = 0;
            for (int i = 0; i < auxExtents2.length; ++i) {
                Extent ext = auxExtents2[i];
                // Checked against the offsets of both items, since the map is shared.
                if (breader.containsKey(ext.offset)) {
                    Logger.debug(this, "bad extent: duplicated offset=" + ext.offset +
                        ",length=" + ext.length + ",idx=" + ext.index);
                    break;
                }
                ext.index = 1;
                ext.position = auxLength;
                auxLength += ext.length;
                breader.put(ext.offset, ext);
            }
        }

        InputStream srcFile = null;
        JpegSegmentReader reader2;
        try {
            long readPos;
            // A Context with a Uri takes precedence over the path; with neither there is nothing
            // to read.
            if ((ctx != null) && (uri != null)) {
                srcFile = UriStreams.openInputStream2(ctx, uri);
            } else if (path != null) {
                srcFile = UriStreams.openFileInput(path);
            } else {
                return orientation;
            }
            reader2 = new JpegSegmentReader(srcFile);

            for (Map.Entry<Long, Extent> entry : breader.entrySet()) {
                Extent ext = entry.getValue();
                // Once one extent of an item is rejected, its remaining extents are passed over as
                // well.
                if (skips[ext.index]) {
                    Logger.debug(this, "skip extent: offset=" + ext.offset + ",length=" +
                        ext.length + ",idx=" + ext.index + ",pos=" + ext.position);
                    continue;
                }
                // Skip to chunk
                readPos = reader2.getPosition();
                // An offset behind the current position overlaps data already read, e.g. an extent
                // at 100 of length 50 leaves the reader at 150, so one at 120 is rejected along
                // with its item.
                if (ext.offset < readPos) {
                    skips[ext.index] = true;
                    Logger.debug(this, "bad extent: offset=" + ext.offset + "(< " + readPos +
                        "),length=" + ext.length + ",idx=" + ext.index + ",pos=" + ext.position);
                    continue;
                }
                if (ext.offset > readPos) {
                    reader2.skip(ext.offset - readPos);
                }
                // Read extent data
                reader2.readFully(buffers[ext.index], ext.position, ext.length);
                // Counts bytes actually read per item, bounding the copies below when reading
                // stopped early.
                totals[ext.index] += ext.length;
            }
        } catch (Exception e) {
            Logger.error(e);
        } finally {
            if (srcFile != null) {
                StreamUtils.closeQuietly(srcFile);
            }
        }

        // Exif item starts with the offset to the TIFF header
        if (extents != null) {
            byte[] data = buffers[0];
            int length = totals[0];
            // More than the four offset bytes are needed for any TIFF data to follow.
            if (length > 4) {
                // Big-endian offset from the first four bytes: bytes 00 00 00 06 give 6, plus 4
                // makes 10, so with 100 bytes read outData[0] holds bytes 10 to 99.
                long offset = 0L;
                offset = ((long) data[0] & 0xFF) << 24L;
                offset |= ((long) data[1] & 0xFF) << 16L;
                offset |= ((long) data[2] & 0xFF) << 8L;
                offset |= ((long) data[3] & 0xFF);

                offset += 4L;  // plus the offset field itself
                if (offset < length) {
                    outData[0] = Arrays.copyOfRange(data, (int) offset, length);
                } else {
                    Logger.debug(this, "bad header offset=" + offset + " >= " + length);
                }
            } else {
                Logger.debug(this, "insufficient extent data: len=" + length);
            }
        }
        if (auxExtents2 != null) {
            byte[] data = buffers[1];
            int length = totals[1];
            // Zero bytes read leaves outData[1] null.
            if (length > 0) {
                // Trim to the bytes actually read
                if (length < data.length) {
                    outData[1] = Arrays.copyOf(data, length);
                } else {
                    outData[1] = data;
                }
            }
        }
        return orientation;
    }

    /**
     * Reads an unsigned field of the width declared in iloc; any other width, including 0 for an
     * absent field, consumes nothing and returns 0.
     */
    private long readUnsigned(int size) throws IOException {
        switch (size) {
        case 1:
            return reader.readUnsignedByte();
        case 2:
            return reader.readUInt16();
        case 4:
            return reader.readUInt32();
        case 8:
            return reader.readUInt64();
        default:
            break;
        }
        return 0L;
    }

    /**
     * Reads a 32-bit size and a type, leaving boxRemaining as the payload size and boxEnd as the
     * absolute end. Size 1 means a 64-bit size follows, so 16 header bytes are subtracted; size 24
     * in the 32-bit form leaves 16 payload bytes. Size 0 throws EOFException. Returns false when
     * the size is smaller than its header or the reader reports it cannot reach boxEnd, which ends
     * the caller's scan.
     */
    private boolean readBoxHeader(int depth) throws IOException {
        boxRemaining = reader.readUInt32();
        reader.readFully(boxTypeBuf, 0, 4);

        if (boxRemaining == 1L) {
            boxRemaining = reader.readUInt64() - 16L;
        } else if (boxRemaining == 0L) {
            throw new EOFException("Box size is zero!");
        } else {
            boxRemaining -= 8L;
        }
        if (boxRemaining < 0L) {
            return false;
        }
        boxEnd = reader.getPosition() + boxRemaining;
        return reader.canReadTo(boxEnd);
    }

    /**
     * Scans sibling boxes for meta, skipping all others, and parses its children under a limit set
     * to the meta box end.
     */
    private void findMetaBox(int flags, int depth) throws IOException {
        while (readBoxHeader(depth)) {
            if (bytesEqual(boxTypeBuf, boxMeta)) {
                long start = boxEnd;
                // setLimit returns the previous limit, which is restored once a child parse stops
                // early.
                long skipEnd = reader.setLimit(start);
                try {
                    // Skip version and flags
                    reader.readUnsignedByte();
                    reader.readBytes(3);
                    readMetaChildren(flags, depth + 1);
                    // The first meta box whose parse completes ends the scan.
                    break;
                } catch (EOFException e) {}
                reader.setLimit(skipEnd);
                long length = start - reader.getPosition();
                if (length > 0L) {
                    reader.skip(length);
                }
            } else {
                reader.skip(boxRemaining);
            }
        }
    }

    private void readColr(int flags, int depth) throws IOException {
        int len;
        // A payload of four bytes or less holds only the colour type, with no data.
        if (boxRemaining <= 4L) {
            return;
        }
        byte[] type = reader.readBytes(4);
        len = (int) (boxRemaining - 4L);

        // Each colour kind is kept only when ICC data was requested and none of that kind was
        // stored yet; later colr boxes are skipped.
        if (bytesEqual(type, typeNclx) && ((flags & ICC) != 0) && (nclxColor == null)) {
            // Only the first seven nclx payload bytes are stored; a shorter payload stores
            // nothing, and any extra bytes are skipped.
            if (len >= 7) {
                nclxColor = reader.readBytes(7);
                len -= 7;
            }
            if (len > 0) {
                reader.skip(len);
            }
        } else if (bytesEqual(type, boxProf) && ((flags & ICC) != 0) && (iccProfile == null)) {
            // prof and rICC keep the whole remaining payload.
            iccProfile = reader.readBytes(len);
        } else if (bytesEqual(type, typeRicc) && ((flags & ICC) != 0) && (riccProfile == null)) {
            riccProfile = reader.readBytes(len);
        } else {
            reader.skip(len);
        }
    }

    // items[0] = Exif item ID
    // items[1] = XMP item ID
    private void readIinf(long[] items, int flags, int depth) throws IOException {
        // Full-box version 0 uses a 16-bit entry count, any other version a 32-bit count.
        int version = reader.readUnsignedByte();
        reader.readBytes(3);

        long infeCount;
        if (version == 0) {
            infeCount = reader.readUInt16();
        } else {
            infeCount = reader.readUInt32();
        }
        // Stops after infeCount entries or when no further valid header fits in the limit set by
        // the caller.
        for (long i = 1L; (i <= infeCount) && readBoxHeader(depth); ++i) {
            if (bytesEqual(boxTypeBuf, boxInfe)) {
                long start = boxEnd;
                long skipEnd = reader.setLimit(start);
                long itemId = 0L;
                long nextPos = 0L;

                int infe = reader.readUnsignedByte();
                reader.readBytes(3);

                // infe versions below 2 carry no item type and are skipped; version 2 has 16-bit
                // IDs, version 3 32-bit, and higher versions leave itemId at 0, which
                // readMetaChildren never looks up.
                if (infe >= 2) {
                    if (infe == 2) {
                        itemId = reader.readUInt16();
                    } else if (infe == 3) {
                        itemId = reader.readUInt32();
                    }
                    // Protection index
                    reader.readUInt16();

                    byte[] type = reader.readBytes(4);
                    // Bytes left in this infe box; the item name is skipped up to and including
                    // its zero terminator, and nextPos then counts what remains for the content
                    // type.
                    nextPos = reader.getLimit() - reader.getPosition();
                    while (nextPos > 0L) {
                        --nextPos;
                        if (reader.readByte() == 0) {
                            break;
                        }
                    }
                    if (bytesEqual(type, typeExif)) {
                        // Use first item
                        if (((flags & EXIF) != 0) && (items[0] < 0L)) {
                            items[0] = itemId;
                        }
                    } else if (bytesEqual(type, typeMime)) {
                        if (((flags & XMP) != 0) && (items[1] < 0L)) {
                            int i2 = 0;
                            // The content type is read only when enough bytes remain to hold the
                            // whole XMP string.
                            if (nextPos >= typeXmp.length) {
                                for (i2 = 0; i2 < typeXmp.length; ++i2) {
                                    --nextPos;
                                    if (reader.readByte() != typeXmp[i2]) {
                                        break;
                                    }
                                }
                                // A match needs the full string followed by a zero byte or the end
                                // of the box, so a longer type with the same prefix is rejected.
                                if ((i2 == typeXmp.length) && (nextPos <= 0L || ((reader.readByte() == 0)))) {
                                    items[1] = itemId;
                                }
                            }
                        }
                    }
                }

                // Restore previous limit
                reader.setLimit(skipEnd);
                // Skip box remaining
                long length = start - reader.getPosition();
                if (length > 0L) {
                    reader.skip(length);
                }
            } else {
                reader.skip(boxRemaining);
            }
        }
    }

    /**
     * Parses the iloc table into itable, keyed by item ID, with one ItemExtents per item.
     */
    private void readIloc(LongSparseArray itable, int depth) throws IOException {
        int version = reader.readUnsignedByte();
        reader.readBytes(3);

        int sizeField = reader.readUnsignedByte();
        // Field widths come from nibbles: a byte 0x44 gives 4-byte offsets and 4-byte lengths.
        int sizeOffset = (sizeField & 0xF0) >> 4;
        int sizeLength = (sizeField & 0x0F);

        sizeField = reader.readUnsignedByte();
        int sizeBaseOffset = (sizeField & 0xF0) >> 4;
        int sizeIndex = 0;
        // index_size only exists in versions 1 and 2; in version 0 that nibble is ignored.
        if ((version == 1) || (version == 2)) {
            sizeIndex = (sizeField & 0x0F);
        }

        long itemCount;
        // Versions above 2 read no items at all.
        if (version < 2) {
            itemCount = reader.readUInt16();
        } else if (version == 2) {
            itemCount = reader.readUInt32();
        } else {
            itemCount = 0L;
        }

        for (int i = 0; i < itemCount; ++i) {
            long itemId;
            if (version < 2) {
                itemId = reader.readUInt16();
            } else if (version == 2) {
                itemId = reader.readUInt32();
            } else {
                itemId = 0L;
            }

            // Get construction_method
            int constructionMethod = 0;
            if ((version == 1) || (version == 2)) {
                // construction_method sits in the low four bits of a 16-bit field.
                constructionMethod = (reader.readUInt16() & 0x0F);
            }

            // Get data_reference_index
            reader.readUInt16();
            // data_reference_index is discarded, so every item is read from the same file.
            long baseOffset = readUnsigned(sizeBaseOffset);
            int extentCount = reader.readUInt16();
            ItemExtents extents = new ItemExtents(constructionMethod, baseOffset, extentCount);

            for (int ei = 0; ei < extentCount; ++ei) {
                // The extent index is read and discarded; with a zero index size readUnsigned
                // consumes nothing.
                if ((version == 1) || ((version == 2) && (sizeIndex > 0))) {
                    readUnsigned(sizeIndex);
                }
                long offset = readUnsigned(sizeOffset);
                long length = readUnsigned(sizeLength);
                extents.setExtent(ei, offset, length);
            }
            // A repeated item ID replaces the earlier entry.
            itable.put(itemId, extents);
        }
    }

    /**
     * Walks the iprp children; only ipco is parsed, under its own limit, and a truncated ipco is
     * skipped to its end.
     */
    private void readIprp(int flags, int depth) throws IOException {
        while (readBoxHeader(depth)) {
            if (bytesEqual(boxTypeBuf, boxIpco)) {
                long start = boxEnd;
                long skipEnd = reader.setLimit(start);
                try {
                    readIpco(flags, depth + 1);
                } catch (EOFException e) {}
                reader.setLimit(skipEnd);
                long length = start - reader.getPosition();
                if (length > 0L) {
                    reader.skip(length);
                }
            } else {
                reader.skip(boxRemaining);
            }
        }
    }

    /**
     * Collects colr, irot and imir properties from ipco; each orientation box counts only when
     * orientation was requested and is the first of its kind.
     */
    private void readIpco(int flags, int depth) throws IOException {
        while (readBoxHeader(depth)) {
            if (bytesEqual(boxTypeBuf, boxColr)) {
                long start = boxEnd;
                long skipEnd = reader.setLimit(start);
                try {
                    readColr(flags, depth + 1);
                } catch (EOFException e) {}
                reader.setLimit(skipEnd);
                long length = start - reader.getPosition();
                if (length > 0L) {
                    reader.skip(length);
                }
            } else if (bytesEqual(boxTypeBuf, boxIrot) && ((flags & ORIENTATION) != 0) && (rotation < 0)) {
                // Keeps the low two bits of the first payload byte, then skips the rest of the
                // box.
                rotation = (reader.readUnsignedByte() & 0x03);
                long length = boxEnd - reader.getPosition();
                if (length > 0L) {
                    reader.skip(length);
                }
            } else if (bytesEqual(boxTypeBuf, boxImir) && ((flags & ORIENTATION) != 0) && (mirror < 0)) {
                // Keeps the low bit of the first payload byte.
                mirror = (reader.readUnsignedByte() & 0x01);
                long length = boxEnd - reader.getPosition();
                if (length > 0L) {
                    reader.skip(length);
                }
            } else {
                reader.skip(boxRemaining);
            }
        }
    }

    // Read all child boxes in meta header
    private void readMetaChildren(int flags, int depth) throws IOException {
        // Exif and XMP item IDs, -1 until readIinf finds them.
        long[] items = new long[] {-1L, -1L};
        long metaEnd = boxEnd;
        LongSparseArray itable = null;
        long idatOffset = -1L;
        long idatLength = 0L;

        boolean hasIinf = false;
        boolean hasIloc = false;
        boolean hasIdat = false;
        boolean hasIprp = false;

        // Stops at the meta box end or at the first header that does not fit.
        while (reader.getPosition() < metaEnd && readBoxHeader(depth)) {
            // Only the first iinf, iloc, idat and iprp are used; repeats fall through to the skip
            // branch.
            if (!hasIinf && bytesEqual(boxTypeBuf, boxIinf)) {
                long start = boxEnd;
                long skipEnd = reader.setLimit(start);
                try {
                    readIinf(items, flags, depth + 1);
                } catch (EOFException e) {}
                reader.setLimit(skipEnd);
                long length = start - reader.getPosition();
                if (length > 0L) {
                    reader.skip(length);
                }
                hasIinf = true;
            } else if (!hasIloc && bytesEqual(boxTypeBuf, boxIloc)) {
                itable = new LongSparseArray();
                long start = boxEnd;
                long skipEnd = reader.setLimit(start);
                try {
                    readIloc(itable, depth + 1);
                } catch (EOFException e) {}
                reader.setLimit(skipEnd);
                long length = start - reader.getPosition();
                if (length > 0L) {
                    reader.skip(length);
                }
                hasIloc = true;
            } else if (!hasIdat && bytesEqual(boxTypeBuf, boxIdat)) {
                // The idat payload is only recorded, not read; method 1 extents are resolved
                // against this position and length.
                idatOffset = reader.getPosition();
                idatLength = boxRemaining;
                reader.skip(boxRemaining);
                hasIdat = true;
            } else if (!hasIprp && bytesEqual(boxTypeBuf, boxIprp)) {
                long start = boxEnd;
                long skipEnd = reader.setLimit(start);
                try {
                    readIprp(flags, depth + 1);
                } catch (EOFException e) {}
                reader.setLimit(skipEnd);
                long length = start - reader.getPosition();
                if (length > 0L) {
                    reader.skip(length);
                }
                hasIprp = true;
            } else {
                reader.skip(boxRemaining);
            }
        }
        // Items resolve only when both iinf and iloc were seen; idat may be missing, since only
        // method 1 needs it.
        if (hasIinf && hasIloc) {
            long itemID = items[0];
            // Item ID 0 is never looked up, which also drops entries from infe versions that leave
            // itemId at 0.
            if (itemID > 0L) {
                ItemExtents ext = (ItemExtents) itable.get(itemID);
                if (ext != null) {
                    mainExtents = ext.toExtents(idatOffset, idatLength);
                }
            }
            itemID = items[1];
            if (itemID > 0L) {
                ItemExtents ext = (ItemExtents) itable.get(itemID);
                if (ext != null) {
                    auxExtents = ext.toExtents(idatOffset, idatLength);
                }
            }
        }
        if (itable != null) {
            itable.clear();
        }
    }

    /**
     * Returns the orientation from extractMetadata, or 0 after logging any exception or
     * out-of-memory error.
     */
    public int readFromUri(Context ctx, Uri uri, byte[][] outData, ColorProfile color) {
        try {
            return extractMetadata(ctx, uri, null, outData, color);
        } catch (Exception | OutOfMemoryError e) {
            Logger.error(e);
            return 0;
        }
    }

    /**
     * Same as readFromUri but opens a file path.
     */
    public int readFromPath(String path, byte[][] outData, ColorProfile color) {
        try {
            return extractMetadata(null, null, path, outData, color);
        } catch (Exception | OutOfMemoryError e) {
            Logger.error(e);
            return 0;
        }
    }

    /**
     * Any value other than 1, 2 or 3, including 0 before a successful readMetadata, maps to BMFF.
     */
    public LBitmapCodec.ImageFormat getCodecFormat() {
        if (format == 1) {
            return LBitmapCodec.ImageFormat.HEIF;
        }
        if (format == 2) {
            return LBitmapCodec.ImageFormat.HEIC;
        }
        if (format == 3) {
            return LBitmapCodec.ImageFormat.AVIF;
        }
        return LBitmapCodec.ImageFormat.BMFF;
    }

    /**
     * Resets all parse state, checks the ftyp box and brands, then scans for the meta box; the
     * data found is read later by readFromUri or readFromPath.
     */
    @Override
    public void readMetadata(InputStream stream, int flags) {
        boxRemaining = 0L;
        boxEnd = 0L;
        mainExtents = null;
        auxExtents = null;
        rotation = -1;
        mirror = -1;
        iccProfile = null;
        riccProfile = null;
        nclxColor = null;

        reader = new JpegSegmentReader(stream);
        format = 0;
        // Unknown flag bits are dropped; with none of the four requested nothing is parsed.
        flags &= (EXIF | XMP | ICC | ORIENTATION);
        if (flags == 0) {
            return;
        }

        try {
            if (!readBoxHeader(0)) {
                return;
            }
            if (!bytesEqual(boxTypeBuf, boxFtyp)) {
                return;
            }
            long ftypEnd = boxEnd;

            // At least 8 bytes are needed for the major brand and the minor version.
            if (boxRemaining < 8L) {
                return;
            }
            // Brands, with the minor version at index 1
            byte[] brand = new byte[4];
            boolean isHeif1 = false;
            // Slot 0 is the major brand, slot 1 the minor version (skipped), the rest compatible
            // brands; heic or avif stops the loop, while mif1 only sets a flag, so brands mif1,
            // then heic give format 2.
            long versions = ((long) boxRemaining / 4L);
            for (long i = 0L; i < versions; ++i) {
                if (i == 1L) {
                    reader.readUInt32();
                    continue;
                }
                reader.readFully(brand, 0, 4);
                if (bytesEqual(brand, brandMif1) || bytesEqual(brand, brandMsf1)) {
                    isHeif1 = true;
                } else if (bytesEqual(brand, brandHeic) || bytesEqual(brand, brandHevc)) {
                    format = 2;
                    break;
                } else if (bytesEqual(brand, brandAvif) || bytesEqual(brand, brandAvis)) {
                    format = 3;
                    break;
                }
            }
            if ((format == 0) && isHeif1) {
                format = 1;
            }
            if (format == 0) {
                return;
            }

            // Skip ftyp box
            long pos = (ftypEnd - reader.getPosition());
            if (pos > 0L) {
                reader.skip(pos);
            }
            reader.setLimit(-1L);
            findMetaBox(flags, 0);
        } catch (Exception e) {
            Logger.error(e);
        } catch (OutOfMemoryError e) {
            Logger.error(e);
        }
    }
}
