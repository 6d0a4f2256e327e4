/*
 * Turns an APP13 payload into its resource frames plus the IPTC records decoded from each special
 * frame, and back again. decodeRecords reads the 5-byte dataset headers and tracks the character
 * set as it goes. encodeRecords builds a record body in the same layout, with writeRecord
 * producing each header. encode only reassembles frames, so records reach the output only through
 * a frame's body.
 */
package ndef;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.ImageWriteException;
import org.apache.commons.imaging.ImagingParameters;
import org.apache.commons.imaging.formats.jpeg.iptc.IptcBlock;
import org.apache.commons.imaging.formats.jpeg.iptc.IptcParser;
import org.apache.commons.imaging.formats.jpeg.iptc.PhotoshopApp13Data;

/**
 * Parses and writes the Photoshop APP13 block. Resource blocks go through the library; the IPTC
 * records are kept as raw bytes, UTF-8 when the envelope's coded character set says so.
 */
public class MessageCodec extends IptcParser {
    private static final byte[] UTF8_ESCAPE = {0x1B, 0x25, 0x47};

    public ListPair decode(byte[] data) throws ImageReadException, IOException {
        return decodeWithOptions(data, null);
    }

    public ListPair decodeWithOptions(byte[] data, ImagingParameters params) throws ImageReadException, IOException {
        List<Record> records = new ArrayList<>();
        List<Frame> frames = new ArrayList<>();
        // Strict parsing is used only when params is given and asks for it.
        for (IptcBlock block : parseAllBlocks(data, params != null && params.isStrict())) {
            Frame frame = new Frame(block.getBlockType(), block.getBlockNameBytes(), block.getBlockData());
            frames.add(frame);
            if (frame.isSpecial()) {
                records.addAll(decodeRecords(frame.body));
            }
        }
        return new ListPair(records, frames);
    }

    private List<Record> decodeRecords(byte[] b) {
        List<Record> list = new ArrayList<>();
        boolean utf8 = false;
        int i = 0;
        // Each dataset needs a full 5-byte header (the 0x1C marker, record number, type and a
        // big-endian size), so fewer than 5 remaining bytes or a different marker ends the scan.
        while (i + 4 < b.length && (b[i] & 0xFF) == 0x1C) {
            int recordNumber = b[i + 1] & 0xFF;
            int type = b[i + 2] & 0xFF;
            // Example: bytes 1C 02 05 00 03 give record 2, type 5 and a 3-byte value.
            int size = ((b[i + 3] & 0xFF) << 8) | (b[i + 4] & 0xFF);
            i += 5;
            // Extended datasets and truncated records end the block
            if ((size & 0x8000) != 0 || i + size > b.length) {
                break;
            }
            byte[] value = new byte[size];
            System.arraycopy(b, i, value, 0, size);
            i += size;
            // Record 1 type 90 is the coded character set; the flag applies only to records read
            // after it, so its position matters.
            if (recordNumber == 1 && type == 90) {
                utf8 = Arrays.equals(value, UTF8_ESCAPE);
            } else if (recordNumber == 2 && type != KnownType.RECORD_VERSION.type) {
                Record r = new Record(TypeRegistry.fromId(type), value);
                r.setUtf8(utf8);
                list.add(r);
            }
        }
        return list;
    }

    /**
     * An empty record list goes to the library, so the output holds exactly the given blocks, in
     * frame order.
     */
    public byte[] encode(ListPair data) throws ImageWriteException, IOException {
        List<IptcBlock> blocks = new ArrayList<>();
        for (Object o : data.getFrames()) {
            Frame f = (Frame) o;
            blocks.add(new IptcBlock(f.code, f.header, f.body));
        }
        return writePhotoshopApp13Segment(new PhotoshopApp13Data(Collections.emptyList(), blocks));
    }

    /** Writes the record version, the UTF-8 character set when a record needs it, then the records sorted by type. */
    public byte[] encodeRecords(List<Record> records) throws ImageWriteException, IOException {
        List<Record> sorted = new ArrayList<>(records);
        Collections.sort(sorted, Record.BY_TYPE);
        // One UTF-8 record makes the whole set UTF-8, because the character set is declared once
        // for all records.
        boolean utf8 = false;
        for (Record r : sorted) {
            utf8 |= r.isUtf8();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (utf8) {
            writeRecord(out, 1, 90, UTF8_ESCAPE);
        }
        // The version is always written here, so any version record in the list is skipped below
        // to avoid writing it twice.
        writeRecord(out, 2, KnownType.RECORD_VERSION.type, new byte[]{0, 2});
        for (Record r : sorted) {
            if (r.type.getType() != KnownType.RECORD_VERSION.type) {
                writeRecord(out, 2, r.type.getType(), r.getBytes2(utf8));
            }
        }
        return out.toByteArray();
    }

    private static void writeRecord(ByteArrayOutputStream out, int recordNumber, int type, byte[] value) throws ImageWriteException {
        // Sizes with the top bit set would read as extended datasets, which decodeRecords stops
        // at.
        if (type < 0 || type > 0xFF || value.length > 0x7FFF) {
            throw new ImageWriteException("Invalid IPTC record " + type);
        }
        out.write(0x1C);
        out.write(recordNumber);
        out.write(type);
        // write(int) keeps only the low 8 bits, so these two calls emit the size big-endian:
        // length 300 (0x012C) becomes 01 2C.
        out.write(value.length >> 8);
        out.write(value.length);
        out.write(value, 0, value.length);
    }
}
