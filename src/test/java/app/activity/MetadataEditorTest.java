/*
 * Tests the metadata editor dialog on an in-memory ImageMetadata and on JPEGs written with chosen
 * EXIF tags. find walks the dialog's view tree for a TextView with exact text, so rows and buttons
 * are reached by what they show. openEditor writes the JPEG, loads it into an ExifManager and
 * builds the editor on its XMP mapper, as the save dialog does. The tests check that typed values
 * reach the field on OK, that a changed offset and the sub-seconds survive a save, and how GPS is
 * shown.
 */
package app.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.apache.commons.imaging.common.RationalNumber;
import org.apache.commons.imaging.formats.tiff.constants.ExifTagConstants;
import org.apache.commons.imaging.formats.tiff.constants.GpsTagConstants;
import org.apache.commons.imaging.formats.tiff.constants.TiffDirectoryType;
import org.apache.commons.imaging.formats.tiff.taginfos.TagInfoAscii;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputDirectory;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import app.exif.ExifManager;
import app.exif.ImageMetadata;
import app.exif.MetadataRoundTripTest;
import app.stringkeys.ResourceUtils;

/** The metadata editor: what it shows of a photo's metadata, and what OK and the save keep of it. */
@RunWith(RobolectricTestRunner.class)
public class MetadataEditorTest {
    /**
     * Depth-first search returning the first TextView, in child order, whose text equals the given
     * text; null if none does.
     */
    private static TextView find(View view, CharSequence text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void okCommitsTypedValues() {
        BatchActivity activity = Robolectric.buildActivity(BatchActivity.class).setup().get();
        ImageMetadata metadata = new ImageMetadata();
        // Resets the metadata before one field is set, so only Make holds an edited value.
        metadata.reset();
        metadata.findField("Make").setEditedValue("Cam");
        new MetadataEditor(activity).buildEditor(metadata, new ImageOptionsView.ExportOptions(), true, null);
        shadowOf(Looper.getMainLooper()).idle();
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        find(root, "Cam").setText("Cam2");
        // Clicks the button labelled by string 54, which is expected to copy the typed text into
        // the field's edited value.
        find(root, ResourceUtils.getString(activity, 54)).performClick();
        assertEquals("Cam2", metadata.findField("Make").getEditedValue());
    }

    /** Opens the editor, as the save dialog does, on a JPEG with the given EXIF; returns the dialog's view. */
    private static View openEditor(BatchActivity activity, ExifManager metadata, File file, TiffOutputSet exif) throws Exception {
        // Writes the JPEG, then loads it, before building the editor, so the editor shows the
        // file's tags.
        Files.write(file.toPath(), MetadataRoundTripTest.jpeg(MetadataRoundTripTest.exif(exif)));
        metadata.load(activity, Uri.fromFile(file));
        new MetadataEditor(activity).buildEditor(metadata.getXmpMapper(), new ImageOptionsView.ExportOptions(), true, null);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    @Test
    public void editedOffsetKeepsSubSeconds() throws Exception {
        BatchActivity activity = Robolectric.buildActivity(BatchActivity.class).setup().get();
        TiffOutputSet exif = new TiffOutputSet();
        TiffOutputDirectory dir = exif.getOrCreateExifDirectory();
        dir.add(ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL, "2020:01:02 10:20:30");
        // Declares the offset tag as ASCII with id 0x9011 in the EXIF IFD; its count of 7 fits
        // "+02:00", which is six characters plus the terminator.
        dir.add(new TagInfoAscii("OffsetTimeOriginal", 0x9011, 7, TiffDirectoryType.EXIF_DIRECTORY_EXIF_IFD), "+02:00");
        dir.add(ExifTagConstants.EXIF_TAG_SUB_SEC_TIME_ORIGINAL, "250");
        File src = new File(activity.getCacheDir(), "a.jpg");
        ExifManager metadata = new ExifManager();
        View root = openEditor(activity, metadata, src, exif);
        // The date is shown joined with its sub-seconds: 10:20:30 plus "250" gives 10:20:30.250.
        assertNotNull(find(root, "2020:01:02 10:20:30.250"));
        // The offset row's edit button opens the offset picker
        View offset = (View) find(root, "GMT+02:00").getParent();
        ViewGroup grid = (ViewGroup) offset.getParent();
        ((ViewGroup) grid.getChildAt(grid.indexOfChild(offset) + 1)).getChildAt(1).performClick();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int pick = 0;
        while (!"-05:00".equals(list.getAdapter().getItem(pick).toString())) pick++;
        shadowOf(list).performItemClick(pick);
        // OK is pressed on the editor's root after the picker choice, so the new offset is
        // committed before saving.
        find(root, ResourceUtils.getString(activity, 54)).performClick();

        File dst = new File(activity.getCacheDir(), "b.jpg");
        // The save from a.jpg to b.jpg is expected to return 1, and the file read back must hold
        // the new offset with the sub-second date.
        assertEquals(1, metadata.save(activity, null, src.getPath(), dst.getPath(), 2, 1 | 2, null, false));
        ExifManager saved = new ExifManager();
        saved.load(activity, Uri.fromFile(dst));
        assertEquals("-05:00", saved.getXmpMapper().getValue("OffsetTimeOriginal"));
        assertEquals("2020:01:02 10:20:30.250", saved.getXmpMapper().getValue("DateTimeOriginal"));
    }

    @Test
    public void gpsFieldShowsAltitude() throws Exception {
        BatchActivity activity = Robolectric.buildActivity(BatchActivity.class).setup().get();
        TiffOutputSet exif = new TiffOutputSet();
        // setGPSInDegrees takes longitude first and then latitude; the editor is expected to show
        // latitude, longitude and then the altitude in metres.
        exif.setGPSInDegrees(2.2945, 48.8583);
        exif.getGPSDirectory().add(GpsTagConstants.GPS_TAG_GPS_ALTITUDE, RationalNumber.valueOf(35));
        View root = openEditor(activity, new ExifManager(), new File(activity.getCacheDir(), "g.jpg"), exif);
        assertNotNull(find(root, "48.8583, 2.2945, 35 m"));
    }
}
