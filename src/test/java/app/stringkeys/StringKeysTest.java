/*
 * Checks that a key's id is 18 plus its position in the key list, so the last key gets 17 plus the
 * list length, and that unknown or null keys give -1.
 */
package app.stringkeys;

import static org.junit.Assert.*;

import org.junit.Test;

public class StringKeysTest {
    @Test
    public void idIsEighteenPlusPositionAndUnknownIsMinusOne() {
        assertEquals(18, StringKeys.indexOf("error"));
        assertEquals(19, StringKeys.indexOf("error_no_camera"));
        String[] keys = StringKeys.getKeys();
        assertEquals(17 + keys.length, StringKeys.indexOf(keys[keys.length - 1]));
        assertEquals(-1, StringKeys.indexOf("no_such_key"));
        assertEquals(-1, StringKeys.indexOf(null));
    }
}
