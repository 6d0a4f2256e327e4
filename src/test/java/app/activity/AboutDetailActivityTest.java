/*
 * Robolectric tests of the about-detail screen's two actions. The translation tool takes a picked
 * strings file, applies it and restarts the main activity. The translators list must draw at least
 * one row.
 */
package app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.stringkeys.ResourceUtils;

@RunWith(RobolectricTestRunner.class)
public class AboutDetailActivityTest {
    @Test
    public void theTranslationToolImportsThePickedFileAndRestartsHome() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "strings.txt");
        // A one-line strings file; the assertion below expects it to make string key 2 read
        // "tool".
        Files.write(file.toPath(), "#2=tool\n".getBytes(StandardCharsets.UTF_8));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AboutDetailActivity.class).setAction("translation-tool");
        // The action string picks the translation tool mode, and setup runs the full
        // create-to-resume lifecycle.
        AboutDetailActivity activity = Robolectric.buildActivity(AboutDetailActivity.class, intent).setup().get();
        // The system picker (request 6150) returns the file.
        activity.onActivityResult(6150, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertEquals("tool", ResourceUtils.getString(activity, 2));
        // After the import, the next activity started must be MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theTranslatorsListIsDrawn() throws Exception {
        Activity activity = StartScreen.start(new Intent(RuntimeEnvironment.getApplication(), AboutDetailActivity.class).setAction("translators"));
        View root = activity.getWindow().getDecorView();
        // Draws the whole window once into an offscreen bitmap of its own size, then expects the
        // list to hold at least one child row.
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        assertTrue(StartScreen.find(root, RecyclerView.class).getChildCount() > 0);
    }
}
