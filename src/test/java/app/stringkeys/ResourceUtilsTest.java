/*
 * Exercises string lookup by id together with the translation table. With no text loaded, an id
 * gives its key name, a "#" form, or the app name. An imported key=value file fills the table, and
 * export writes it back out.
 */
package app.stringkeys;

import static org.junit.Assert.*;

import android.content.Context;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ResourceUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void withoutTextAStringShowsItsKeyAndOneIsTheAppName() {
        // Key ids start at 18 (see StringKeysTest), so id 19 is keys[1], and with no text the key
        // name itself comes back.
        assertEquals(StringKeys.getKeys()[1], ResourceUtils.getString(context, 19));
        // Ids below 18 have no key name and fall back to "#" followed by the number.
        assertEquals("#17", ResourceUtils.getString(context, 17));
        assertEquals(FormatConfigLoader.getDefaultLanguage().appName, ResourceUtils.getString(context, 1));
    }

    @Test
    public void importedTranslationGivesTheTextAndExportWritesItBack() throws Exception {
        File empty = new File(context.getCacheDir(), "empty.txt");
        Files.write(empty.toPath(), new byte[0]);
        // An empty file imports nothing and reports false.
        assertFalse(ResourceUtils.importTranslations(context, Uri.fromFile(empty)));

        File in = new File(context.getCacheDir(), "in.txt");
        // In the value, \n becomes a newline and \\ a single backslash. "#2" addresses id 2 by
        // number. The line "noise" has no "=" and does not make the import fail.
        Files.write(in.toPath(), "error=a\\nb\\\\\n#2=c\nnoise\n".getBytes(StandardCharsets.UTF_8));
        assertTrue(ResourceUtils.importTranslations(context, Uri.fromFile(in)));
        assertEquals("a\nb\\", ResourceUtils.getString(context, 18));
        assertEquals("c", ResourceUtils.getString(context, 2));
        assertTrue(ResourceUtils.isLanguageLoaded());

        Uri uri = Uri.parse("content://test/out");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Robolectric's content resolver shadow captures whatever export writes to this uri.
        Shadows.shadowOf(context.getContentResolver()).registerOutputStream(uri, out);
        assertTrue(ResourceUtils.exportTranslations(context, false, uri));
        String exported = out.toString("UTF-8");
        // Export starts with the numbered ids at #2, writing untranslated ones with an empty
        // value. Keys come later, with escapes written back.
        assertTrue(exported.startsWith("#2=c\n#3=\n"));
        assertTrue(exported.contains("\nerror=a\\nb\\\\\n" + StringKeys.getKeys()[1] + "=\n"));
    }
}
