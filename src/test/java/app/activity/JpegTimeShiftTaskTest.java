/*
 * Runs the MetaDataTime batch task end to end on a small JPEG. The file entry is loaded, the setup
 * dialog shown, a preset of one day and two hours loaded into the task, and the batch started into
 * an output folder. The test then polls until the output file exists and reads its metadata back.
 * The before-hook swaps the OS layer's rename for a JVM rename, so renames done while writing
 * output take effect.
 */
package app.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Locale;

import app.database.SettingsDatabase;
import app.exif.ExifManager;
import app.exif.MetadataRoundTripTest;
import libcore.io.ForwardingOs;
import libcore.io.Libcore;

/** The batch "MetaDataTime" task shifts a JPEG's capture dates without re-encoding it. */
@RunWith(RobolectricTestRunner.class)
public class JpegTimeShiftTaskTest {
    /** Robolectric leaves the platform's rename undone; this does it on the JVM. */
    @Before
    public void renameOnTheJvm() {
        // compareAndSetOs replaces the OS object only if it is still Libcore.os. The forwarding
        // wrapper passes every other call through unchanged.
        Libcore.compareAndSetOs(Libcore.os, new ForwardingOs(Libcore.os) {
            @Override
            public void rename(String oldPath, String newPath) {
                new File(oldPath).renameTo(new File(newPath));
            }
        });
    }

    @Test
    public void shiftMovesTheOriginalDate() throws Exception {
        BatchActivity activity = Robolectric.buildActivity(BatchActivity.class).setup().get();
        BatchTaskController controller = new BatchTaskController(activity);
        File src = new File(activity.getCacheDir(), "a.jpg");
        Files.write(src.toPath(), MetadataRoundTripTest.jpeg());
        FileEntry entry = new FileEntry(src.getPath(), null, 0);
        // The entry's info is loaded with the US locale before the setup dialog receives it.
        entry.loadInfo(activity, Locale.US);
        ArrayList<FileEntry> photos = new ArrayList<>();
        photos.add(entry);
        BatchTask task = BatchTaskInfo.createTaskByName(activity, "MetaDataTime");
        // The setup dialog is shown before the preset is loaded, and the title is checked after
        // it.
        controller.showSetupDialog(task, photos);
        SettingsDatabase.PresetEntry preset = new SettingsDatabase.PresetEntry();
        preset.putInt("MetadataTimeShiftDay", 1);
        preset.putInt("MetadataTimeShiftHour", 2);
        task.onSettingLoaded(preset);
        assertNull(task.getTitle(controller));

        File out = new File(activity.getCacheDir(), "out");
        out.mkdirs();
        OutputSettings settings = new OutputSettings(new SettingsDatabase.PresetEntry());
        settings.directory = out.getPath();
        // The same preset object is handed to the batch, together with the history key for this
        // task.
        controller.startBatch(photos, settings, "Batch.TaskHistory.MetaDataTime", preset);
        File result = new File(out, "a.jpg");
        // Waits up to 500 polls of 20 ms (about ten seconds) for the output file. A further 100 ms
        // and an idle then let writing finish before the file is read.
        for (int i = 0; i < 500 && !result.exists(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        ExifManager m = new ExifManager();
        m.load(activity, Uri.fromFile(result));
        // The expected date is the source date moved by one day and two hours; for example,
        // 2020:01:02 10:20:30 becomes this value. The unchanged Make shows that the other fields
        // are kept.
        assertEquals("2020:01:03 12:20:30", m.getXmpMapper().getValue("DateTimeOriginal"));
        assertEquals("Cam", m.getMake());
    }
}
