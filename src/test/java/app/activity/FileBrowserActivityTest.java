/*
 * Opens FileBrowserActivity as a GET_CONTENT image picker on a prepared cache folder and checks
 * that it returns the clicked photo. The folder path is stored in settings under
 * "FileBrowser.Test.Folder", and the intent names the config "Test". The folder holds a subfolder,
 * a JPEG and a text file, so the list must show only the subfolder and the photo.
 */
package app.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;

import app.database.SettingsDatabase;

@RunWith(RobolectricTestRunner.class)
public class FileBrowserActivityTest {
    private static ListView findList(android.view.View view) {
        // Depth-first search that returns the first ListView under the view, or null when there is
        // none.
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void returnsThePickedPhotoOfTheFolder() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photos");
        // mkdirs creates both the photo folder and its subfolder in one call.
        new File(dir, "sub").mkdirs();
        File photo = new File(dir, "a.jpg");
        // An empty file is enough, since the check uses only its name and its place in the list.
        photo.createNewFile();
        new File(dir, "notes.txt").createNewFile();
        SettingsDatabase.getInstance().putString("FileBrowser.Test.Folder", dir.getAbsolutePath());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileBrowserActivity.class);
        intent.setAction(Intent.ACTION_GET_CONTENT).setType("image/*").putExtra("FileBrowserActivity.extra.CONFIG", "Test");
        Activity activity = Robolectric.buildActivity(FileBrowserActivity.class, intent).setup().get();
        ListView list = findList(activity.getWindow().getDecorView());
        // The folder, then the photo; the text file is not of the type.
        assertEquals(2, list.getAdapter().getCount());
        // Position 1 is the photo, because the subfolder row comes first.
        list.performItemClick(null, 1, 1);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The picked photo comes back as the first entry of an EXTRA_STREAM list in the result
        // intent.
        ArrayList<Uri> uris = shadowOf(activity).getResultIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(Uri.fromFile(photo), uris.get(0));
    }
}
