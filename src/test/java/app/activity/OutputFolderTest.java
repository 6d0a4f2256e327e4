package app.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import app.storage3.PhotoPaths;
import app.stringkeys.ResourceUtils;

/**
 * The editor's save dialog writing into a folder picked with the system folder picker (Android 10
 * and later): Save as, and the gallery location chosen in Settings.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class OutputFolderTest {
    /**
     * This is the directory behind the picked folder; the tests list it to see what was written.
     */
    private File folder;

    @Before
    public void setUp() {
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // Photos maps each URI's last path segment to a file of the same name in the cache
        // directory.
        Robolectric.setupContentProvider(PhotoEditorTest.Photos.class, "test.photos");
        folder = TreeDocuments.install();
    }

    /** The editor with a photo opened from another app. */
    private static PhotoViewActivity editor() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Uri uri = Uri.parse("content://test.photos/photo.png");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri).setClassName(RuntimeEnvironment.getApplication(), PhotoViewActivity.class.getName());
        PhotoViewActivity activity = Robolectric.buildActivity(PhotoViewActivity.class, intent).setup().get();
        // Polls until no dialog is showing, so the loading dialog has closed before the test goes
        // on.
        PhotoEditorTest.settle(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        return activity;
    }

    /** The view with the text (any when null) in the top showing dialog, else in the activity. */
    static <T extends View> T find(Activity activity, Class<T> type, String text) {
        View root = activity.getWindow().getDecorView();
        // Each showing dialog replaces root, so the last showing one in the shown list wins;
        // dialogs that are not showing keep the earlier root.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            root = dialog.isShowing() ? dialog.getWindow().getDecorView() : root;
        }
        T view = PhotoEditorTest.find(root, type, text);
        // The text doubles as the failure message, so a missing view is named.
        assertNotNull(text, view);
        return view;
    }

    static void click(Activity activity, int text) {
        // Idling after the click runs the posted work before the next step looks for views.
        find(activity, View.class, ResourceUtils.getString(activity, text)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Save as: the path button, the system picker, a name and Save; the same name follows the overwrite box. */
    @Test
    public void saveAsWritesTheNamedFileIntoThePickedFolder() throws Exception {
        PhotoViewActivity activity = editor();
        // There are three rounds with the same name: two with the overwrite box off, then one with
        // it on.
        for (boolean overwrite : new boolean[]{false, false, true}) {
            click(activity, 382);
            // The tile of the first page, JPEG.
            ((View) find(activity, View.class, ResourceUtils.getString(activity, 386)).getParent()).performClick();
            // A folder is picked only in the first round, while it is still empty; later rounds
            // reuse it.
            if (folder.list().length == 0) {
                click(activity, 390);
                TreeDocuments.pick(activity);
            }
            find(activity, EditText.class, null).setText("x");
            find(activity, CheckBox.class, ResourceUtils.getString(activity, 398)).setChecked(overwrite);
            if (overwrite) {
                // Emptied, so that the overwrite shows.
                new FileOutputStream(new File(folder, "x.jpg")).close();
            }
            click(activity, 382);
            // Waits for the dialog to close and for x.jpg to hold data; in round three this means
            // the emptied file was refilled.
            PhotoEditorTest.settle(() -> !ShadowDialog.getLatestDialog().isShowing() && new File(folder, "x.jpg").length() > 0);
        }
        String[] names = folder.list();
        Arrays.sort(names);
        // Round one writes x.jpg, round two adds x (1).jpg beside it, and round three overwrites
        // x.jpg. The sort puts "x (1).jpg" first because a space (0x20) sorts before a dot (0x2E).
        assertArrayEquals(new String[]{"x (1).jpg", "x.jpg"}, names);
    }

    /** The gallery location picked in Settings is stored, and the editor's next gallery save lands there. */
    @Test
    public void galleryLocationIsStoredAndTheNextGallerySaveLandsThere() throws Exception {
        // The extra opens Settings directly at its "Save.Gallery" entry.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class).putExtra("SettingsActivity.extra.MENU", "Save.Gallery");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        ((View) find(settings, View.class, ResourceUtils.getString(settings, 394)).getParent()).performClick();
        find(settings, CheckBox.class, PhotoPaths.photoDirectory).performClick();
        click(settings, 390);
        TreeDocuments.pick(settings);
        click(settings, 54);
        // The second element of the stored location must equal the picked tree URI as a string.
        assertEquals(TreeDocuments.TREE.toString(), AppSettings.getGalleryLocation().second);

        PhotoViewActivity activity = editor();
        click(activity, 382);
        ((View) find(activity, View.class, ResourceUtils.getString(activity, 383)).getParent()).performClick();
        // Waits until the folder holds one file with content; only its ".jpg" ending is checked,
        // not its name.
        PhotoEditorTest.settle(() -> folder.list().length == 1 && new File(folder, folder.list()[0]).length() > 0);
        assertTrue(folder.list()[0].endsWith(".jpg"));
    }
}
