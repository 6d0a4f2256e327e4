/*
 * Collects resource IDs that the code holds as plain numbers, from named constants and from every
 * public field of three ID classes. It checks that each one's type byte names the same resource
 * type the runtime reports.
 */
package app.resources3;

import static org.junit.Assert.*;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NumericIdsTest {
    @Test
    public void numericIdsTheCodeReadsResolveToTheirType() throws Exception {
        // getInt(null) reads static fields, so every public field of those classes must be a
        // static int or the test throws.
        List<Integer> ids = new ArrayList<>(Arrays.asList(ColorIds.colorLowerA, ColorIds.colorLowerB, ColorIds.colorLowerC,
                ColorIds.colorLowerG, ColorIds.colorLowerR, ColorIds.colorLowerV, DimenIds.dimenLowerK, DimenIds.dimenLowerN,
                DimenIds.dimenLowerO, DimenIds.dimenLowerW, DimenIds.dialogPadding, DimenIds.itemPadding));
        for (Class<?> c : new Class<?>[] {AttrIds.class, MenuIds.class, StringIds.class}) {
            for (Field f : c.getFields()) {
                ids.add(f.getInt(null));
            }
        }
        Map<Integer, String> types = new HashMap<>();
        types.put(0x03, "array");
        types.put(0x06, "color");
        types.put(0x07, "dimen");
        types.put(0x0e, "mipmap");
        types.put(0x14, "xml");
        Resources res = RuntimeEnvironment.getApplication().getResources();
        for (int id : ids) {
            // Bits 16 to 23 of a resource ID are its type index. For example 0x7f060001 >> 16 &
            // 0xff is 0x06, which the map expects to be "color". An index missing from the map
            // gives null and fails. The message is the ID in hex.
            assertEquals(Integer.toHexString(id), types.get(id >> 16 & 0xff), res.getResourceTypeName(id));
        }
    }
}
