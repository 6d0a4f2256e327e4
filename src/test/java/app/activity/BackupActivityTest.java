/*
 * Round-trips one settings value through BackupActivity. The test exports to a cache file, changes
 * the value, feeds the file back as a picker result and waits for the import to restore the value.
 */
package app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import app.database.SettingsDatabase;

@RunWith(RobolectricTestRunner.class)
public class BackupActivityTest {
    @Test
    public void exportsTheSettingsAndImportsThemBack() throws Exception {
        BackupActivity activity = Robolectric.buildActivity(BackupActivity.class).setup().get();
        SettingsDatabase db = SettingsDatabase.getInstance();
        // The tab inside the value has to come back byte for byte, so the export and import must
        // keep it intact.
        db.putString("Test.Backup", "saved\tvalue");
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "backup.pec");
        // exportConfig must return a non-null result for the file URI.
        assertNotNull(activity.exportConfig(Uri.fromFile(file)));

        db.putString("Test.Backup", "changed");
        // The file comes back from the picker (request 6100) and is read in the background.
        activity.onActivityResult(6100, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // Polls for up to 100 × 20 ms, about 2 s, and idles the main looper each time so that work
        // posted back to it can run.
        for (int i = 0; i < 100 && !"saved\tvalue".equals(db.getString("Test.Backup", "")); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("saved\tvalue", db.getString("Test.Backup", ""));
    }
}
