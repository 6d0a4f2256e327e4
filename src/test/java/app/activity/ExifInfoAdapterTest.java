package app.activity;

import static org.junit.Assert.*;

import android.content.Context;
import android.net.Uri;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import app.curve.ImageInfo;
import app.exif.MetadataRoundTripTest;
import lib.widget.GpsInfoRow;

/** The image-info screen: rows of a JPEG's file data, GPS, EXIF, IPTC and XMP. */
@RunWith(RobolectricTestRunner.class)
public class ExifInfoAdapterTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void showsGpsExifIptcAndXmpRows() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        File f = tmp.newFile("a.jpg");
        Files.write(f.toPath(), MetadataRoundTripTest.jpeg());
        ImageInfo info = new ImageInfo();
        info.loadFile(ctx, Uri.fromFile(f), 1, 1);
        ImageItem item = ImageItem.fromMediaItem(ctx, info);
        ExifInfoAdapter.InfoModel model = new ExifInfoAdapter.InfoModel(ctx, item, null, 1);
        model.loadRows(ctx);
        ExifInfoAdapter adapter = new ExifInfoAdapter(ctx, model);

        assertEquals(-48.8583, item.metadata.getLatitude(), 1e-4);
        String text = adapter.getText();
        assertTrue(text, text.contains(item.metadata.toDmsString()));
        assertTrue(text, text.contains("Make: 'Cam'"));
        assertTrue(text, text.contains("Zürich \u4e1c\u4eac"));
        assertTrue(text, text.contains("[dc]") && text.contains("Tower"));

        RecyclerView list = new RecyclerView(ctx);
        adapter.setupGrid(list);
        adapter.refresh();
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 20000);
        boolean gpsRow = false;
        for (int i = 0; i < list.getChildCount(); i++) gpsRow |= list.getChildAt(i) instanceof GpsInfoRow;
        assertTrue(gpsRow);
    }
}
