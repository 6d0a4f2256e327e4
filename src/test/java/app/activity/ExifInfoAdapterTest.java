/*
 * Robolectric tests of ExifInfoAdapter over JPEGs built by MetadataRoundTripTest. Each test writes
 * the bytes to a temp file, loads them into ImageInfo and an ImageItem, fills an InfoModel's rows
 * and checks the adapter's plain-text dump. The first test covers full GPS, EXIF, IPTC and XMP
 * data, the GPS row view and a bare XMP property. The second covers a zeroed GPS directory that
 * must be flagged as redacted.
 */
package app.activity;

import static org.junit.Assert.*;

import android.content.Context;
import android.net.Uri;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.adobe.xmp.XMPMeta;
import com.adobe.xmp.XMPMetaFactory;

import org.apache.commons.imaging.common.RationalNumber;
import org.apache.commons.imaging.formats.tiff.constants.GpsTagConstants;
import org.apache.commons.imaging.formats.tiff.fieldtypes.FieldType;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputDirectory;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputField;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.curve.ImageInfo;
import app.exif.MetadataRoundTripTest;
import lib.widget.GpsInfoRow;

/** The image-info screen: rows of a JPEG's file data, GPS, EXIF, IPTC and XMP. */
@RunWith(RobolectricTestRunner.class)
public class ExifInfoAdapterTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Replaced by every adapterFor call, so checks on it refer to the most recently loaded file.
     */
    private ImageItem item;

    private ExifInfoAdapter adapterFor(byte[] jpeg) throws Exception {
        File f = tmp.newFile();
        Files.write(f.toPath(), jpeg);
        ImageInfo info = new ImageInfo();
        info.loadFile(ctx, Uri.fromFile(f), 1, 1);
        item = ImageItem.fromMediaItem(ctx, info);
        ExifInfoAdapter.InfoModel model = new ExifInfoAdapter.InfoModel(ctx, item, null, 1);
        // Rows must be loaded before the adapter is built over the model.
        model.loadRows(ctx);
        return new ExifInfoAdapter(ctx, model);
    }

    @Test
    public void showsGpsExifIptcAndXmpRows() throws Exception {
        ExifInfoAdapter adapter = adapterFor(MetadataRoundTripTest.jpeg());
        // The fixture's latitude, compared within 1e-4.
        assertEquals(-48.8583, item.metadata.getLatitude(), 1e-4);
        assertFalse(item.gpsRedacted);
        String text = adapter.getText();
        assertTrue(text, text.contains(item.metadata.toDmsString()));
        assertTrue(text, text.contains("Make: 'Cam'"));
        // Text with characters beyond ASCII must appear unchanged in the dump.
        assertTrue(text, text.contains("Zürich \u4e1c\u4eac"));
        assertTrue(text, text.contains("[dc]") && text.contains("Tower"));

        RecyclerView list = new RecyclerView(ctx);
        adapter.setupGrid(list);
        adapter.refresh();
        // An exact 1000×20000 measure and layout is tall enough for every row to get a child view.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 20000);
        boolean gpsRow = false;
        // At least one laid-out child has to be the GPS row view.
        for (int i = 0; i < list.getChildCount(); i++) gpsRow |= list.getChildAt(i) instanceof GpsInfoRow;
        assertTrue(gpsRow);
        // A plain dc:type is read as a list whose own node has no value; its item still shows.
        XMPMeta meta = XMPMetaFactory.create();
        meta.setProperty("http://purl.org/dc/elements/1.1/", "type", "Zebra");
        String xmpText = adapterFor(MetadataRoundTripTest.jpegWithXmp(
                XMPMetaFactory.serializeToString(meta, null).getBytes(StandardCharsets.UTF_8))).getText();
        assertTrue(xmpText, xmpText.contains("Zebra"));
    }

    /** Android's GPS redaction zeroes the values and keeps the GPS directory: blank references, 0/0 rationals. */
    @Test
    public void redactedGpsGetsAWarningRow() throws Exception {
        TiffOutputSet set = new TiffOutputSet();
        TiffOutputDirectory gps = set.getOrCreateGPSDirectory();
        // Both numerator and denominator are 0, as in the redacted values described above.
        RationalNumber zero = new RationalNumber(0, 0);
        // Two zero bytes make an ASCII reference field with no letter in it.
        gps.add(new TiffOutputField(GpsTagConstants.GPS_TAG_GPS_LATITUDE_REF, FieldType.ASCII, 2, new byte[2]));
        gps.add(GpsTagConstants.GPS_TAG_GPS_LATITUDE, zero, zero, zero);
        gps.add(new TiffOutputField(GpsTagConstants.GPS_TAG_GPS_LONGITUDE_REF, FieldType.ASCII, 2, new byte[2]));
        gps.add(GpsTagConstants.GPS_TAG_GPS_LONGITUDE, zero, zero, zero);
        String text = adapterFor(MetadataRoundTripTest.jpeg(MetadataRoundTripTest.exif(set))).getText();
        // The item must carry the redaction flag, and the dump must include the warning text.
        assertTrue(item.gpsRedacted);
        assertTrue(text, text.contains("Redacted (EXIF)"));
    }
}
