/*
 * Checks the object panel's apply path on a new blank 400x300 image. One circle is added as an
 * object, and saveToFile is called as the apply button would. The test then expects the object
 * list empty, one backup named after the image, and that backup restorable by its index. The
 * rename swap wraps the whole test, and finally puts the earlier OS object back so later tests see
 * the usual rename.
 */
package app.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import libcore.io.ForwardingOs;
import libcore.io.Libcore;
import libcore.io.Os;

import app.curve.ColorMode;
import app.shape.BaseShape;
import app.shape.CircleShape;
import app.shape.EmbedCache;
import app.shape.GraphicSettings;

/** Applying the object panel draws the layers into the photo and keeps them in the backup list. */
@RunWith(RobolectricTestRunner.class)
public class LayerBackupTest {

    @Test
    public void applyingTheObjectsWritesABackupThatCanBeRestored() throws Exception {
        // Robolectric leaves the platform's rename undone; this does it on the JVM.
        Os os = Libcore.os;
        // compareAndSetOs swaps only if the current OS object is still the one saved in os.
        Libcore.compareAndSetOs(os, new ForwardingOs(os) {
            @Override
            public void rename(String oldPath, String newPath) {
                new File(oldPath).renameTo(new File(newPath));
            }
        });
        try {
            ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            // Graphic settings are set up from the activity before any view or shape is built.
            GraphicSettings.init(activity);
            ColorMode view = new ColorMode(activity);
            // Creates a blank 400 by 300 image named "photo", to match the backup name checked
            // below.
            view.createFromUri(ColorMode.createImageUri("new", "image", "photo", 400, 300, -1, null, null));
            // Switches to the object panel, whose state the save is expected to apply.
            view.setActivePanel("Object", 128, null);
            // One circle is added, bounded by the whole image rect.
            view.getObjectManager().addObjects(new ArrayList<BaseShape>(Arrays.asList(new CircleShape(activity))), new Rect(0, 0, 400, 300));
            // What the object panel's apply button runs.
            view.saveToFile(null);
            // After the save, the object list is expected empty and the layers kept as one backup.
            assertEquals(0, view.getObjectManager().getObjectCount());
            ArrayList backups = view.getObjectManager().getBackups(activity);
            assertEquals(1, backups.size());
            EmbedCache.LayerInfo backup = (EmbedCache.LayerInfo) backups.get(0);
            assertEquals("photo", backup.getName());
            // Restoring the backup by its index is expected to return 1.
            assertEquals(1, view.restoreBackup(activity, backup.getIndex()));
        } finally {
            // Compares against the current Libcore.os, the wrapper installed above, and puts the
            // saved object back.
            Libcore.compareAndSetOs(Libcore.os, os);
        }
    }
}
