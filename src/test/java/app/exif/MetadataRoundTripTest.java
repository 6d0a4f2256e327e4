/*
 * Builds minimal JPEG, PNG and WebP files in memory. Each carries EXIF made with Commons Imaging,
 * an XMP title and, for JPEG, IPTC records. The files are loaded with ExifManager. editAndReload
 * is the shared check: it asserts the fields read, edits Make and the original date, clears GPS,
 * saves to a new temp file and asserts the reloaded values. The last test checks the
 * DateTimeParser conversions between EXIF, XMP/ISO and IPTC date forms on their own.
 */
package app.exif;

import static org.junit.Assert.*;

import android.content.Context;
import android.net.Uri;

import com.adobe.xmp.XMPMeta;
import com.adobe.xmp.XMPMetaFactory;

import org.apache.commons.imaging.formats.tiff.constants.ExifTagConstants;
import org.apache.commons.imaging.formats.tiff.constants.TiffTagConstants;
import org.apache.commons.imaging.formats.tiff.write.TiffImageWriterLossy;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.CRC32;

import ndef.Frame;
import ndef.KnownType;
import ndef.ListPair;
import ndef.MessageCodec;
import ndef.Record;

/** Reads EXIF, IPTC and XMP of small files made here, edits a field and the date, strips GPS and reads the result back. */
@RunWith(RobolectricTestRunner.class)
public class MetadataRoundTripTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Context ctx = RuntimeEnvironment.getApplication();
    // ImageOptionsView flag bits: Exif, Exif.Keep, Xmp, Iptc, Iptc.Keep
    private static final long OPTIONS = 1 | 2 | 4 | 0x2000 | 0x4000;

    private static byte[] exif() throws Exception {
        TiffOutputSet set = new TiffOutputSet();
        set.getOrCreateRootDirectory().add(TiffTagConstants.TIFF_TAG_MAKE, "Cam");
        set.getOrCreateExifDirectory().add(ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL, "2020:01:02 10:20:30");
        // Commons Imaging takes longitude first and latitude second, so the latitude read back is
        // -48.8583.
        set.setGPSInDegrees(2.2945, -48.8583);
        return exif(set);
    }

    public static byte[] exif(TiffOutputSet set) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The TIFF structure is written in the set's own byte order. These bytes become the EXIF
        // payload placed in each container.
        new TiffImageWriterLossy(set.byteOrder).write(out, set);
        return out.toByteArray();
    }

    private static byte[] xmp() throws Exception {
        XMPMeta meta = XMPMetaFactory.create();
        // dc:title is set in the x-default language, which the mapper reads back as "Title".
        meta.setLocalizedText("http://purl.org/dc/elements/1.1/", "title", null, "x-default", "Tower");
        return XMPMetaFactory.serializeToString(meta, null).getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }

    private static byte[] jpegSegment(int marker, byte[] body) {
        // The big-endian length counts its own two bytes plus the body. A 100-byte body gives 102,
        // written as 0x00 then 0x66. Only the low 16 bits are kept.
        return cat(new byte[]{(byte) 0xFF, (byte) marker, (byte) ((body.length + 2) >> 8), (byte) (body.length + 2)}, body);
    }

    private static byte[] pngChunk(String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        // ByteBuffer defaults to big-endian, as PNG requires. The CRC covers the type and data but
        // not the length.
        return cat(ByteBuffer.allocate(4).putInt(data.length).array(), t, data, ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    private static byte[] riffChunk(String type, byte[] data) {
        // RIFF chunks are padded to an even size while the size field keeps the real length. A
        // 5-byte VP8L body is written with size 5 followed by 6 bytes.
        byte[] padded = Arrays.copyOf(data, data.length + (data.length & 1));
        return cat(type.getBytes(StandardCharsets.US_ASCII), ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(data.length).array(), padded);
    }

    private File file(byte[] data) throws Exception {
        File f = tmp.newFile();
        Files.write(f.toPath(), data);
        return f;
    }

    private ExifManager load(File f) {
        ExifManager m = new ExifManager();
        m.load(ctx, Uri.fromFile(f));
        return m;
    }

    /** Checks what was read, changes Make and the original date, clears GPS, saves in modify mode and loads the output. */
    private ExifManager editAndReload(File src) throws Exception {
        ExifManager m = load(src);
        ImageMetadata fields = m.getXmpMapper();
        assertEquals("Cam", m.getMake());
        assertEquals("2020:01:02 10:20:30", fields.getValue("DateTimeOriginal"));
        assertEquals(-48.8583, m.getGpsInfo().getLatitude(), 1e-4);
        assertEquals("Tower", fields.getValue("Title"));
        fields.findField("Make").setEditedValue("Cam2");
        fields.findField("DateTimeOriginal").setEditedValue("2021:03:04 05:06:07.250");
        // An empty edited value for "Gps" removes the location, which is why the reload expects
        // getGpsInfo to return null.
        fields.findField("Gps").setEditedValue("");
        File dst = tmp.newFile();
        assertEquals(1, m.save(ctx, null, src.getPath(), dst.getPath(), 2, OPTIONS, null, false));
        ExifManager out = load(dst);
        assertEquals("Cam2", out.getMake());
        // The fraction of a second in the edited date is expected to survive the save unchanged.
        assertEquals("2021:03:04 05:06:07.250", out.getXmpMapper().getValue("DateTimeOriginal"));
        assertNull(out.getGpsInfo());
        assertEquals("Tower", out.getXmpMapper().getValue("Title"));
        return out;
    }

    /** A JPEG with EXIF (Make, original date, GPS), XMP (title) and IPTC (keyword, UTF-8 city). */
    public static byte[] jpeg() throws Exception {
        return jpeg(exif());
    }

    public static byte[] jpeg(byte[] exif) throws Exception {
        return jpeg(exif, xmp());
    }

    /** The same JPEG with the given XMP packet. */
    public static byte[] jpegWithXmp(byte[] xmp) throws Exception {
        return jpeg(exif(), xmp);
    }

    private static byte[] jpeg(byte[] exif, byte[] xmp) throws Exception {
        Record keyword = new Record(KnownType.KEYWORDS, "alpha");
        // Non-ASCII Latin and CJK characters check that the IPTC text keeps its UTF-8 encoding
        // through reading and mapping.
        Record city = new Record(KnownType.CITY, "Zürich \u4e1c\u4eac");
        byte[] block = new MessageCodec().encodeRecords(Arrays.asList(keyword, city));
        byte[] app13 = new MessageCodec().encode(new ListPair(Collections.emptyList(),
                Collections.singletonList(new Frame(1028, new byte[0], block))));
        // The parts are SOI, an APP1 with the "Exif\0\0" header, an APP1 with the XMP namespace
        // header, and the APP13 block. Last come a scan header with length 2, three stub scan
        // bytes and EOI, so that image data follows the metadata.
        return cat(new byte[]{(byte) 0xFF, (byte) 0xD8},
                jpegSegment(0xE1, cat("Exif\0\0".getBytes(StandardCharsets.US_ASCII), exif)),
                jpegSegment(0xE1, cat("http://ns.adobe.com/xap/1.0/\0".getBytes(StandardCharsets.US_ASCII), xmp)),
                jpegSegment(0xED, app13),
                new byte[]{(byte) 0xFF, (byte) 0xDA, 0, 2, 1, 2, 3, (byte) 0xFF, (byte) 0xD9});
    }

    @Test
    public void jpegExifIptcXmpRoundTrip() throws Exception {
        byte[] jpeg = jpeg();
        ExifManager in = load(file(jpeg));
        IptcTags iptc = in.getIptcInfo(ctx);
        assertTrue(iptc.keys.contains(KnownType.KEYWORDS.label));
        assertTrue(iptc.values.contains("Zürich \u4e1c\u4eac"));

        ExifManager out = editAndReload(file(jpeg));
        assertEquals("alpha", out.getXmpMapper().getValue("Keywords"));
        assertEquals("Zürich \u4e1c\u4eac", out.getXmpMapper().getValue("City"));
        // IPTC date created follows the edited original date
        assertTrue(out.getIptcInfo(ctx).values.contains("20210304"));
    }

    @Test
    public void pngRoundTrip() throws Exception {
        // IHDR gives width 1 and height 1 as big-endian ints, then bit depth 8 and color type 2
        // (truecolor), with zero compression, filter and interlace bytes.
        byte[] ihdr = {0, 0, 0, 1, 0, 0, 0, 1, 8, 2, 0, 0, 0};
        // After the keyword's terminator come the compression flag, the method, and the empty
        // language and translated-keyword fields with their terminators, five zero bytes in all.
        byte[] itxt = cat("XML:com.adobe.xmp\0\0\0\0\0".getBytes(StandardCharsets.US_ASCII), xmp());
        byte[] png = cat(new byte[]{(byte) 0x89, 'P', 'N', 'G', 0x0d, 0x0a, 0x1a, 0x0a}, pngChunk("IHDR", ihdr),
                pngChunk("eXIf", exif()), pngChunk("iTXt", itxt), pngChunk("IDAT", new byte[]{1, 2, 3}), pngChunk("IEND", new byte[0]));
        editAndReload(file(png));
    }

    @Test
    public void webpRoundTripAddsExtendedHeader() throws Exception {
        // A simple-format WebP: no VP8X chunk, just the image chunk followed by EXIF and the
        // four-character "XMP " chunk.
        byte[] chunks = cat("WEBP".getBytes(StandardCharsets.US_ASCII), riffChunk("VP8L", new byte[]{0x2f, 0, 0, 0, 0}),
                riffChunk("EXIF", exif()), riffChunk("XMP ", xmp()));
        // The RIFF size counts everything after the size field, including the "WEBP" tag.
        byte[] webp = cat("RIFF".getBytes(StandardCharsets.US_ASCII),
                ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(chunks.length).array(), chunks);
        File src = file(webp);
        editAndReload(src);
        File dst = tmp.newFile();
        // This is a second save from the unedited source, so the raw output bytes can be
        // inspected.
        assertEquals(1, load(src).save(ctx, null, src.getPath(), dst.getPath(), 2, OPTIONS, null, false));
        byte[] out = Files.readAllBytes(dst.toPath());
        // Bytes 12 to 15 follow "RIFF", the size and "WEBP", so they hold the first chunk's type,
        // which must now be VP8X.
        assertEquals("VP8X", new String(out, 12, 4, StandardCharsets.US_ASCII));
        // Byte 20 is the first VP8X payload byte (12 + 4 type + 4 size). Its EXIF (0x08) and XMP
        // (0x04) flags must both be set.
        assertEquals(0x08 | 0x04, out[20] & 0xff);
        // The header size must be rewritten to cover the added chunk: file length minus the 8
        // bytes of "RIFF" and the size field.
        assertEquals(out.length - 8, ByteBuffer.wrap(out, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
    }

    @Test
    public void dateTextsConvertBetweenExifXmpAndIptc() {
        assertArrayEquals(new String[]{"2021:03:04 05:06:07.5", "+01:00"}, DateTimeParser.splitDateTime("2021-03-04T05:06:07.5+01:00"));
        // "Z" becomes "+00:00", and missing seconds are filled with ":00".
        assertArrayEquals(new String[]{"2021:03:04 00:00:00", "+00:00"}, DateTimeParser.splitDateTime("2021-03-04T00:00Z"));
        assertEquals("2021-03-04T05:06:07.5-08:00", DateTimeParser.applyOffset("2021:03:04 05:06:07.5", "-08:00"));
        String[] iptc = DateTimeParser.formatIptcDateTime("2021:03:04 05:06:07", "-08:00");
        assertArrayEquals(new String[]{"20210304", "050607-0800"}, iptc);
        assertArrayEquals(new String[]{"2021:03:04 05:06:07", "-08:00"}, DateTimeParser.parseIptcDateTime(iptc[0], iptc[1]));
        // 05:06:07.25 at -08:00 is 13:06:07.25 UTC. 2021-03-04 starts at 1614816000 s; adding
        // 47167 s gives 1614863167 s, then 250 ms.
        assertEquals(1614863167250L, DateTimeParser.parseDate("2021:03:04 05:06:07.25", "-08:00").getTime());
        // Month 13 yields null rather than an exception.
        assertNull(DateTimeParser.parseDate("2021:13:04 05:06:07", null));
        // A single-digit hour makes the offset invalid.
        assertFalse(DateTimeParser.isValidOffset("+1:00"));
    }
}
