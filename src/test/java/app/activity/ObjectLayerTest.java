/*
 * Runs the object layer under Robolectric through a ColorMode view and its LayerManager. The first
 * test registers a listener for the Object panel's events and records each selection count that
 * the main looper delivers. It adds two circles, toggles the selection, aligns the selection and
 * compares the circles' bounds. The second test swaps Libcore.os for a forwarding Os whose remove
 * deletes the file on the JVM, then counts the ".pE_" files in the embed directory after each
 * saveChanges. The original Os is put back in a finally block, so the swap does not reach other
 * tests.
 */
package app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import libcore.io.ForwardingOs;
import libcore.io.Libcore;
import libcore.io.Os;

import app.curve.ColorMode;
import app.shape.BaseShape;
import app.shape.CircleShape;
import app.shape.GraphicBitmapObject;
import app.shape.GraphicSettings;
import app.shape.LayerManager;
import app.storage.StorageUtils;

/** The photo view's object layer joined to the object panel: its events, the align menu, the clean-up of the embed cache. */
@RunWith(RobolectricTestRunner.class)
public class ObjectLayerTest {
    /**
     * Robolectric's application context; both tests use it for settings, the cache directory and
     * the embed data directory.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startUp() {
        // External storage reports mounted, and GraphicSettings is initialised before every test.
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        GraphicSettings.init(context);
    }

    @Test
    public void layerChangesReachTheObjectPanelAndAlignMovesTheSelection() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ColorMode view = new ColorMode(activity);
        activity.setContentView(view);
        // Each reported count is appended here; the assertions read only the last entry.
        ArrayList<Integer> selected = new ArrayList<>();
        // As ObjectToolPanel registers: event 17 with argInt 0 carries the selected count.
        view.addEventListener("Object", 128, 17, e -> { if (e.argInt == 0) selected.add((Integer) e.argObject); });
        view.setActivePanel("Object", 128, null);
        LayerManager layers = view.getObjectManager();
        // The canvas size matches the 400x300 rect passed to addObjects.
        layers.setCanvasSize(400, 300);
        CircleShape a = new CircleShape(activity), b = new CircleShape(activity);
        layers.addObjects(new ArrayList<BaseShape>(Arrays.asList(a, b)), new Rect(0, 0, 400, 300));
        // The panel's events arrive through the main looper, so it is idled before the list is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // The last count is 2, so both added circles end up selected.
        assertEquals(2, (int) selected.get(selected.size() - 1));
        // The layer panel's select button: with a selection it clears it.
        layers.getInvalidator().toggleSelectAll();
        // The looper is idled again so the cleared count (0) is delivered.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, (int) selected.get(selected.size() - 1));

        // b is moved while nothing is selected; the next toggle then selects both circles again.
        b.translate(100, 40);
        layers.getInvalidator().toggleSelectAll();
        // A draw pass into a throwaway 400x300 bitmap runs before aligning; its output is
        // discarded.
        layers.drawAll(new Canvas(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)), false, false, null, 1, new RectF(0, 0, 400, 300));
        // LayerView's align menu, item "left".
        view.alignSelection('L');
        // After aligning to the left, only the horizontal position may change.
        RectF ra = new RectF(), rb = new RectF();
        a.getRotatedBounds(ra);
        b.getRotatedBounds(rb);
        assertEquals(ra.left, rb.left, 0.01f);
        // If a's top is T, b's top must still be T + 40, the vertical offset from the translate,
        // within 0.01.
        assertEquals(ra.top + 40, rb.top, 0.01f);
    }

    @Test
    public void leavingTheObjectPanelKeepsOnlyTheCachedFilesTheLayersUse() throws Exception {
        // Robolectric leaves the platform's remove undone; this does it on the JVM.
        Os os = Libcore.os;
        // compareAndSetOs only swaps if Libcore.os is still the saved os. The forwarding instance
        // passes every call except remove on to that saved os.
        Libcore.compareAndSetOs(os, new ForwardingOs(os) {
            @Override
            public void remove(String path) {
                // The result of File.delete is ignored, so removing a missing file does nothing.
                new File(path).delete();
            }
        });
        // The finally block restores the Os even when an assertion fails.
        try {
            ColorMode view = new ColorMode(context);
            view.setAutoSaveInstanceId(null);
            File picture = new File(context.getCacheDir(), "picture.png");
            try (FileOutputStream out = new FileOutputStream(picture)) {
                // A 40x30 PNG in the cache directory is the picture that each image object is
                // given.
                Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // stale.pE_ sits in the embed directory, and no layer refers to it.
            File embed = new File(StorageUtils.getDataDir(context, "embed", null)), stale = new File(embed, "stale.pE_");
            try (FileOutputStream out = new FileOutputStream(stale)) {
                out.write(1);
            }
            // The image object keeps its own copy in the embed cache.
            GraphicBitmapObject image = new GraphicBitmapObject(context);
            image.setImage(Uri.fromFile(picture), 1000000);
            view.getObjectManager().setCanvasSize(400, 300);
            view.getObjectManager().addObjects(new ArrayList<BaseShape>(Arrays.asList(image)), new Rect(0, 0, 400, 300));
            // What ObjectToolPanel.goHome runs.
            view.saveChanges();
            // The first saveChanges removes the unused file and leaves exactly one ".pE_" file,
            // the image's copy.
            assertFalse(stale.exists());
            assertEquals(1, embed.list((dir, name) -> name.endsWith(".pE_")).length);
            // The image is deleted and the panel left again: its copy goes, and the same picture
            // added anew is copied in again.
            view.getObjectManager().addObjects(new ArrayList<BaseShape>(Arrays.asList(new CircleShape(context))), new Rect(0, 0, 400, 300));
            // The image becomes the only selection, so deleteSelectedObjects removes it alone.
            view.getObjectManager().selectOnly(image, false);
            view.deleteSelectedObjects();
            view.saveChanges();
            // With no image layer left, saveChanges leaves no ".pE_" file at all.
            assertEquals(0, embed.list((dir, name) -> name.endsWith(".pE_")).length);
            new GraphicBitmapObject(context).setImage(Uri.fromFile(picture), 1000000);
            // A fresh object made from the same picture brings the count back to one.
            assertEquals(1, embed.list((dir, name) -> name.endsWith(".pE_")).length);
        } finally {
            // Passing the current Libcore.os as the expected value puts the saved os back,
            // whatever was installed.
            Libcore.compareAndSetOs(Libcore.os, os);
        }
    }
}
