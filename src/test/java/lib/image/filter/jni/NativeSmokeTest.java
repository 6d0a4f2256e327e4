/*
 * Gathers the three FilterFactory sets, app.filters.FilterFactory's list and FilterLibrary into
 * one list, and runs each filter once on a 24x16 gradient. Only the horizontal flip has its output
 * checked. A second test checks the alpha threshold of the transparency scan.
 */
package lib.image.filter.jni;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import filter.ImageFilter;
import lib.image.bitmap.BitmapUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every native the filters call is linked: each filter of the screens' lists runs on a small bitmap. */
@RunWith(RobolectricTestRunner.class)
public class NativeSmokeTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static Bitmap gradient() {
        Bitmap b = Bitmap.createBitmap(24, 16, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 16; y++) for (int x = 0; x < 24; x++) b.setPixel(x, y, Color.rgb(x * 10, y * 15, 128));
        return b;
    }

    @Test
    public void everyListedFilterRuns() throws Exception {
        List<ImageFilter> all = new ArrayList<>();
        for (int set = 0; set < 3; set++) all.addAll(Arrays.asList(filter.FilterFactory.createSet(context, set)));
        all.addAll(Arrays.asList(app.filters.FilterFactory.createFilters(context)));
        all.addAll(Arrays.asList(filters.FilterLibrary.getAll(context)));
        for (ImageFilter f : all) {
            Bitmap src = gradient(), dst = Bitmap.createBitmap(24, 16, Bitmap.Config.ARGB_8888);
            // Each filter is reset, sized, prepared and given a selection at (5,5) before apply,
            // so filters that work from a tap point also run.
            f.reset();
            f.setSize(24, 16);
            f.prepare();
            f.setSelection(new int[] {5, 5});
            f.apply(src, dst, false);
            // On a width of 24, x 5 mirrors to 24 − 1 − 5 = 18.
            if (f.getKey().equals("FlipXFilter")) assertEquals(src.getPixel(18, 5), dst.getPixel(5, 5));
        }
    }

    @Test
    public void transparencyIsFoundOnlyWhereAPixelIsNotOpaque() {
        Bitmap b = gradient();
        // Every gradient pixel has alpha 255, above the threshold 254.
        assertFalse(BitmapUtils.hasTransparentPixels(b, 254));
        // A single pixel at alpha 254 is enough to count as transparent at threshold 254.
        b.setPixel(23, 15, 0xfe000000);
        assertTrue(BitmapUtils.hasTransparentPixels(b, 254));
    }
}
