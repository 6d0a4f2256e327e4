/*
 * Drives LShareProvider through the application's content resolver. One test shares a cache file
 * through a row from ShareDatabaseHelper and reads back its type, display name, size and first
 * byte. The other opens a file in the internal camera folder by a built URI and expects ".." as
 * the name to be refused.
 */
package app.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class LShareProviderTest {
    @Test
    public void servesTheSharedFileAndItsRow() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{1, 2, 3});
        }
        // insertFile records the path with the display name and MIME type to report, and returns a
        // URI under the provider's authority.
        Uri uri = ShareDatabaseHelper.getInstance().insertFile(file.getPath(), "shared.jpg", "image/jpeg");
        assertEquals(LShareProvider.AUTHORITY, uri.getAuthority());

        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        assertEquals("image/jpeg", resolver.getType(uri));
        try (Cursor cursor = resolver.query(uri, new String[]{"_display_name", "_size"}, null, null, null)) {
            assertNotNull(cursor);
            assertTrue(cursor.moveToFirst());
            assertEquals("shared.jpg", cursor.getString(0));
            // _size is the length of the file on disk, three bytes, while _display_name comes from
            // the inserted row rather than the file name.
            assertEquals(3, cursor.getLong(1));
        }
        try (InputStream in = resolver.openInputStream(uri)) {
            assertEquals(1, in.read());
        }
    }

    @Test
    public void servesAFileOfTheInternalFolderButNoOtherPath() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "camera");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "a.jpg"))) {
            out.write(7);
        }
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The file was written to filesDir/camera/a.jpg, so this URI must resolve there and return
        // its single byte, 7.
        try (InputStream in = resolver.openInputStream(LShareProvider.buildUri("i", "camera", 1L, "a.jpg"))) {
            assertEquals(7, in.read());
        }
        try {
            // ".." as the file name must make openInputStream throw FileNotFoundException. close
            // and the AssertionError are reached only if the open succeeds.
            resolver.openInputStream(LShareProvider.buildUri("i", "camera", 1L, "..")).close();
            throw new AssertionError("opened a path outside the slot");
        } catch (java.io.FileNotFoundException expected) {
        }
    }
}
