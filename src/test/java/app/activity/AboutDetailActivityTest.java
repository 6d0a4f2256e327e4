package app.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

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
        Files.write(file.toPath(), "#2=tool\n".getBytes(StandardCharsets.UTF_8));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AboutDetailActivity.class).setAction("translation-tool");
        AboutDetailActivity activity = Robolectric.buildActivity(AboutDetailActivity.class, intent).setup().get();
        // The system picker (request 6150) returns the file.
        activity.onActivityResult(6150, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertEquals("tool", ResourceUtils.getString(activity, 2));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
