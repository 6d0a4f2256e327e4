/*
 * Robolectric tests of batch tasks on three 40×20 red JPEGs named a, b and c in the cache. Rename
 * drives BatchTaskController directly. The other tests open BatchActivity as a share target, pick
 * a task in the setup dialog, pick an output folder and start the run, then check the files
 * written there. Helpers sleep and idle the main looper until the outputs appear.
 */
package app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Locale;

import app.database.SettingsDatabase;
import app.filename.ImageFormatView;
import libcore.io.ForwardingOs;
import libcore.io.Libcore;
import app.resources3.ViewIds;
import app.stringkeys.ResourceUtils;

@RunWith(RobolectricTestRunner.class)
public class BatchTest {
    private BatchActivity activity;
    private BatchTaskController controller;
    /**
     * The three entries built in setUp, in a, b, c order; open shares them to the activity in that
     * same order.
     */
    private final ArrayList<FileEntry> photos = new ArrayList<>();
    private File out;

    @Before
    public void setUp() throws Exception {
        // Robolectric leaves the platform's rename undone; this does it on the JVM.
        Libcore.compareAndSetOs(Libcore.os, new ForwardingOs(Libcore.os) {
            @Override
            public void rename(String oldPath, String newPath) {
                new File(oldPath).renameTo(new File(newPath));
            }
        });
        activity = Robolectric.buildActivity(BatchActivity.class).setup().get();
        controller = new BatchTaskController(activity);
        File dir = new File(activity.getCacheDir(), "photos");
        dir.mkdirs();
        for (String name : new String[]{"a", "b", "c"}) {
            File file = new File(dir, name + ".jpg");
            // The 40×20 size is what the dimension checks start from: a quarter turn then halving
            // gives 10×20, and halving alone gives 20×10.
            Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.RED);
            try (FileOutputStream stream = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
            }
            FileEntry entry = new FileEntry(file.getPath(), null, 0);
            // Reads each file's details with a fixed US locale before the entry is used.
            entry.loadInfo(activity, Locale.US);
            photos.add(entry);
        }
        out = new File(activity.getCacheDir(), "out");
        out.mkdirs();
    }

    /**
     * Runs the task as the setup dialog's start button does once it has checked the task, until
     * the last output is there.
     */
    private void run(BatchTask task, File last) throws Exception {
        assertNull(task.getTitle(controller));
        OutputSettings settings = new OutputSettings(new SettingsDatabase.PresetEntry());
        settings.directory = out.getPath();
        // The history key is "Batch.TaskHistory." plus the task name, and a fresh empty preset is
        // passed alongside.
        controller.startBatch(photos, settings, "Batch.TaskHistory." + task.getTaskName(), new SettingsDatabase.PresetEntry());
        // Waits up to 500 × 20 ms, about 10 s, for the last expected output, then waits 100 ms
        // more so the remaining posted work finishes before the asserts.
        for (int i = 0; i < 500 && !last.exists(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(last.exists());
    }

    private static EditText findEditText(View view) {
        // Depth-first search that returns the first EditText in view order, or null when there is
        // none.
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void everyListedTaskIsMadeByReflection() {
        for (BatchTaskInfo info : BatchTaskInfo.filterTasks(false)) {
            // Every listed task except Share must be instantiable from its name.
            if (!"Share".equals(info.getName())) {
                assertNotNull(info.getName(), info.createTask(activity));
            }
        }
    }

    /** The item of the latest dialog's list at position, or with the text. */
    private static void choose(int position, String text) {
        RecyclerView list = StartScreen.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), RecyclerView.class);
        // Lays the list out 300×2000 so that view holders exist for the rows being looked up.
        list.layout(0, 0, 300, 2000);
        // With text given, the scan moves position to the first row containing that text. If row 0
        // already matches, the passed position is kept, which is why callers with text pass 0.
        for (int i = 0; text != null && StartScreen.findText(list.findViewHolderForAdapterPosition(i).itemView, text) == null; i++) {
            position = i + 1;
        }
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The batch screen with the three photos shared by another app, and the setup dialog of the task. */
    private BatchActivity open(int task) throws Exception {
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE).setClassName(activity, BatchActivity.class.getName())
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, ToolsTest.share(new File(photos.get(0).path), new File(photos.get(1).path), new File(photos.get(2).path)));
        BatchActivity batch = Robolectric.buildActivity(BatchActivity.class, intent).setup().get();
        View batchButton = (View) ToolsTest.field(batch, "batchButton");
        // The batch button is pressed only after it reports enabled.
        PhotoEditorTest.settle(batchButton::isEnabled);
        batchButton.performClick();
        // The task is chosen by its label, string key task, in the dialog's list.
        choose(0, ResourceUtils.getString(batch, task));
        return batch;
    }

    /** The output folder picked with the system picker, then Start and its confirmation, until the run is over. */
    private static File start(BatchActivity batch) throws Exception {
        // Installs the test tree-documents provider and returns the folder that the run writes
        // into.
        File folder = TreeDocuments.install();
        OutputFolderTest.click(batch, 390);
        TreeDocuments.pick(batch);
        // The first click starts the run and the second answers its confirmation.
        OutputFolderTest.click(batch, 61);
        OutputFolderTest.click(batch, 61);
        // The run counts as finished once the view labelled with string key 49, which later closes
        // the log, becomes enabled.
        PhotoEditorTest.settle(() -> OutputFolderTest.find(batch, View.class, ResourceUtils.getString(batch, 49)).isEnabled());
        return folder;
    }

    @Test
    public void chainTurnsAndHalvesThreePhotos() throws Exception {
        BatchActivity batch = open(255);
        // The rows as a picked preset gives them: turn a quarter, then half the size.
        SettingsDatabase.PresetEntry preset = new SettingsDatabase.PresetEntry();
        // Preset layout: N is the row count, each index key holds a task name, and options are
        // prefixed by their row index.
        preset.putInt("N", 2);
        preset.putString("0", "Rotation");
        preset.putInt("0.RotateAngle", 90);
        preset.putString("1", "Resize");
        preset.putString("1.ResizeMode", "Ratio");
        preset.putInt("1.ResizeRatio", 50);
        LinearLayout rows = OutputFolderTest.find(batch, View.class, null).getRootView().findViewById(ViewIds.taskList);
        ((MultiTask) BatchTaskInfo.createTaskByName(batch, "MultiTask")).restoreRows(batch, rows, preset);
        assertEquals(2, rows.getChildCount());

        File folder = start(batch);
        for (String name : new String[]{"a.jpg", "b.jpg", "c.jpg"}) {
            Bitmap output = BitmapFactory.decodeFile(new File(folder, name).getPath());
            // A quarter turn makes 40×20 into 20×40, and halving that gives 10×20.
            assertEquals(name, 10, output.getWidth());
            assertEquals(name, 20, output.getHeight());
        }
    }

    /** Correction offers the filters flagged for batches; backlight with a saved preset lifts the red photos' shadows
     * and keeps a grey ramp's order. */
    @Test
    public void correctionBacklightBrightensThreePhotos() throws Exception {
        SettingsDatabase.PresetEntry preset = new SettingsDatabase.PresetEntry();
        preset.name = "strong";
        preset.uid = "backlight-test";
        preset.putInt("Amount", 100);
        // Saved under the backlight filter's key so that the filter's preset list offers it.
        SettingsDatabase.getInstance().insertPreset("Filter.Correction.BacklightFilter", preset);
        // c: a grey ramp in bands of 8 px, 0 64 128 192 and 230.
        int[] ramp = {0, 64, 128, 192, 230};
        Bitmap grays = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 40; x++) {
            // x / 8 maps x from 0 to 39 onto bands 0 to 4, so each band is 8 px wide.
            for (int y = 0; y < 20; y++) grays.setPixel(x, y, Color.rgb(ramp[x / 8], ramp[x / 8], ramp[x / 8]));
        }
        try (FileOutputStream stream = new FileOutputStream(photos.get(2).path)) {
            // Quality 100 keeps the ramp's levels close to their set values through JPEG.
            grays.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        }
        BatchActivity batch = open(590);
        // The filter row shows the first of them, backlight; its list holds it and lens.
        OutputFolderTest.click(batch, 592);
        RecyclerView list = StartScreen.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), RecyclerView.class);
        list.layout(0, 0, 300, 2000);
        // The filter list must hold exactly two entries, one of them labelled with string key 593.
        assertEquals(2, list.getAdapter().getItemCount());
        assertNotNull(StartScreen.findText(list, ResourceUtils.getString(batch, 593)));
        choose(0, null);
        // Opens the list behind button key 263 and takes its first entry.
        OutputFolderTest.click(batch, 263);
        choose(0, null);

        File folder = start(batch);
        for (String name : new String[]{"a.jpg", "b.jpg"}) {
            // Pure red has a green channel near 0, so green above 30 at the centre means the
            // shadows were lifted.
            assertTrue(name, Color.green(BitmapFactory.decodeFile(new File(folder, name).getPath()).getPixel(20, 10)) > 30);
        }
        // The ramp keeps its order; black brightens most and the highlight keeps.
        Bitmap output = BitmapFactory.decodeFile(new File(folder, "c.jpg").getPath());
        for (int i = 1; i < ramp.length; i++) {
            // Compares the middles of neighbouring bands: for i = 1 that is x = 4 in the black
            // band against x = 12 in the 64 band.
            assertTrue(i + "", Color.green(output.getPixel(i * 8 - 4, 10)) < Color.green(output.getPixel(i * 8 + 4, 10)));
        }
        assertTrue(Color.green(output.getPixel(4, 10)) > 60);
        // The 230 band has to stay within ±3 of its input.
        assertEquals(230, Color.green(output.getPixel(36, 10)), 3);
    }

    @Test
    public void resizeWritesThreeHalfSizePngs() throws Exception {
        BatchActivity batch = open(706);
        // The mode button's list: Ratio.
        OutputFolderTest.find(batch, ImageButton.class, null).performClick();
        choose(6, null);
        // A ratio of 50 halves 40×20 to 20×10.
        OutputFolderTest.find(batch, View.class, null).getRootView().<EditText>findViewById(ViewIds.ratioText).setText("50");
        OutputFolderTest.find(batch, ImageFormatView.class, null).performClick();
        // Item 1 of the format list is the one that makes the outputs .png files, as the names
        // checked below show.
        choose(1, null);

        File folder = start(batch);
        for (String name : new String[]{"a.png", "b.png", "c.png"}) {
            Bitmap output = BitmapFactory.decodeFile(new File(folder, name).getPath());
            assertEquals(name, 20, output.getWidth());
            assertEquals(name, 10, output.getHeight());
        }
        // Closing the log; the next setup of the task shows the folder and the ratio of this run.
        OutputFolderTest.click(batch, 49);
        BatchActivity again = open(706);
        // The new setup must show the tree folder picked in the last run as its display path.
        OutputFolderTest.find(again, View.class, StorageHelper.getDisplayPath(again, TreeDocuments.TREE.toString()));
        assertEquals("50", OutputFolderTest.find(again, View.class, null).getRootView().<EditText>findViewById(ViewIds.ratioText).getText().toString());
    }

    @Test
    public void renameGivesEachPhotoTheTemplateName() throws Exception {
        BatchTask task = BatchTaskInfo.createTaskByName(activity, "Rename");
        controller.showSetupDialog(task, photos);
        // As the checks show, the template numbers the photos from 1 with two digits, so c becomes
        // c_03.
        findEditText(controller.createView(0)).setText("{#name#}_{#number2#}");
        File dir = new File(photos.get(0).path).getParentFile();

        // The run waits on c_03, the last file to be renamed.
        run(task, new File(dir, "c_03.jpg"));
        assertTrue(new File(dir, "b_02.jpg").exists());
        assertTrue(new File(dir, "c_03.jpg").exists());
        // The rename happens in place, so the original a.jpg must be gone.
        assertFalse(new File(dir, "a.jpg").exists());
    }
}
