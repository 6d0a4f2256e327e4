/*
 * Checks that language lookup by code accepts only the exact, case-sensitive code, returns null
 * for other casings, regional variants or null, and that the default language is the very entry
 * found for "en".
 */
package app.stringkeys;

import static org.junit.Assert.*;

import org.junit.Test;

public class FormatConfigLoaderTest {
    @Test
    public void findByCodeIsExactAndCaseSensitive() {
        assertEquals("en", FormatConfigLoader.findByCode("en").code);
        assertTrue(FormatConfigLoader.findByCode("ar").rtl);
        assertNull(FormatConfigLoader.findByCode("EN"));
        assertNull(FormatConfigLoader.findByCode("en-US"));
        assertNull(FormatConfigLoader.findByCode(null));
        assertSame(FormatConfigLoader.getDefaultLanguage(), FormatConfigLoader.findByCode("en"));
    }
}
