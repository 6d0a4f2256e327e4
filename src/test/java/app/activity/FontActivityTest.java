/*
 * Drives font import from the font dialog to the file on disk. The dialog's import button must
 * start an activity with the action "Import". That intent opens FontActivity, which then gets a
 * picker result holding a text file and a font file. The test polls the main looper until the
 * 3-byte font appears in the font directory, and checks that the text file was not copied.
 */
package app.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import app.shape.FontFace;
import app.stringkeys.ResourceUtils;

@RunWith(RobolectricTestRunner.class)
public class FontActivityTest {
    @Test
    public void theFontDialogImportsThePickedFontsButNoOtherFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // External storage is marked as mounted before the import writes any files.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent data = new Intent();
        // The clip holds two items, notes.txt first and then Sans.ttf; both hold the same three
        // bytes, so only the name tells them apart.
        data.setClipData(ClipData.newRawUri(null, Uri.fromFile(write(context, "notes.txt"))));
        data.getClipData().addItem(new ClipData.Item(Uri.fromFile(write(context, "Sans.ttf"))));

        // The font dialog's import button starts the import screen.
        SettingsActivity host = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Null arguments and an empty callback are given, since only the dialog's import button is
        // used.
        FontManager.showFontDialog(host, null, null, (font, source) -> { });
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Finds the button by the text of its string resource and clicks it.
        StartScreen.findText(dialog, ResourceUtils.getString(host, 73)).performClick();
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals("Import", intent.getAction());
        FontActivity activity = Robolectric.buildActivity(FontActivity.class, intent).setup().get();
        // The system picker (request 7010) returns the chosen files.
        activity.onActivityResult(7010, Activity.RESULT_OK, data);
        File dir = new File(FontFace.getSystemFontName(context));
        // The copy can finish off the main thread, so this polls up to 100 times, 20 ms apart
        // (about two seconds), until the file holds three bytes.
        for (int i = 0; i < 100 && new File(dir, "Sans.ttf").length() < 3; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(3, new File(dir, "Sans.ttf").length());
        assertEquals(false, new File(dir, "notes.txt").exists());
    }

    /**
     * Writes three bytes to a file of the given name in the cache directory and returns it; the
     * length 3 is what the font check compares against.
     */
    private static File write(Context context, String name) throws Exception {
        File file = new File(context.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{1, 2, 3});
        }
        return file;
    }
}
