/*
 * Picks filters by key from the three numbered FilterFactory sets and from FilterLibrary, sets
 * parameters, and checks pixels or returned values. The apply helper sizes, prepares and then
 * applies each filter. Other tests drive overlays, buttons and presets directly.
 */
package filter;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.database.SettingsDatabase.PresetEntry;
import app.filterbase.IntParam;
import app.shape.CenterGuide;
import filters.FilterLibrary;
import lib.image.filter.ColorOption;

/** Filters of each kind, taken from the lists the screens use, applied to small bitmaps. */
@RunWith(RobolectricTestRunner.class)
public class FilterListsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Linear search by key. A missing key fails the test with the key as the message rather than
     * returning null.
     */
    private static ImageFilter find(ImageFilter[] filters, String key) {
        for (ImageFilter f : filters) {
            if (f.getKey().equals(key)) return f;
        }
        throw new AssertionError(key);
    }

    private static Bitmap bitmap(int w, int h, int color) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    /**
     * The destination starts fully transparent at the source's size. The filter is sized and
     * prepared before apply, the same order NativeSmokeTest uses.
     */
    private static Bitmap apply(ImageFilter filter, Bitmap src) throws Exception {
        Bitmap dst = bitmap(src.getWidth(), src.getHeight(), 0);
        filter.setSize(src.getWidth(), src.getHeight());
        filter.prepare();
        filter.apply(src, dst, false);
        return dst;
    }

    @Test
    public void brightnessDarkensThroughItsTable() throws Exception {
        ImageFilter f = find(FilterFactory.createSet(context, 0), "BrightnessFilter");
        ((IntParam) f.getParam(0)).setValue(-100);
        // At -100 the grey level 128 comes out as 64 in each colour channel, and alpha stays 255.
        assertEquals(Color.argb(255, 64, 64, 64), apply(f, bitmap(2, 2, Color.rgb(128, 128, 128))).getPixel(1, 1));
    }

    @Test
    public void trimAlphaReturnsTheVisibleBounds() throws Exception {
        ImageFilter f = find(FilterFactory.createSet(context, 1), "TrimAlphaFilter");
        Bitmap src = bitmap(6, 6, 0);
        src.setPixel(1, 1, Color.RED);
        src.setPixel(2, 3, Color.RED);
        Bitmap dst = bitmap(6, 6, 0);
        // Visible pixels at (1,1) and (2,3) give left 1 and top 1, with exclusive right 2+1=3 and
        // bottom 3+1=4.
        assertEquals(new Rect(1, 1, 3, 4), f.apply(src, dst, false));
        // Here apply runs without setSize or prepare, and the visible pixels are still copied into
        // dst.
        assertEquals(Color.RED, dst.getPixel(2, 3));
    }

    @Test
    public void colorFrameBordersTheImage() throws Exception {
        ImageFilter f = find(FilterFactory.createSet(context, 2), "ColorFilter");
        ((IntParam) f.getParam(0)).setValue(2000);
        Bitmap dst = apply(f, bitmap(10, 10, Color.RED));
        // With the parameter at 2000, the corner of the 10x10 image is covered in white while the
        // centre keeps the source red.
        assertEquals(Color.WHITE, dst.getPixel(0, 0));
        assertEquals(Color.RED, dst.getPixel(5, 5));
    }

    @Test
    public void draggedFishEyeGuideMovesTheCentre() {
        ImageFilter f = find(FilterFactory.createSet(context, 1), "FishEyeFilter");
        // The size is set first so the guide's position can be turned into parameters for a
        // 200x100 image.
        f.setSize(200, 100);
        ((CenterGuide) f.createOverlay(context)).setCenter(0.25f, 0.75f);
        // Returns 2, matching the two centre parameters (1 and 2) it updates. These hold the guide
        // position as fractions of the size, not pixels.
        assertEquals(2, f.syncParams(200, 100));
        assertEquals(0.25f, ((FloatParam) f.getParam(1)).getValue(), 0);
        assertEquals(0.75f, ((FloatParam) f.getParam(2)).getValue(), 0);
    }

    @Test
    public void bucketFillFillsTheTappedAreaAndUndoes() throws Exception {
        ImageFilter f = find(FilterFactory.createSet(context, 0), "BucketFillFilter");
        // reset is called first so no fill from earlier use of the filter is replayed.
        f.reset();
        ((ColorOption) f.getParam(0)).setColor(Color.RED);
        Bitmap src = bitmap(4, 4, Color.WHITE);
        // The tap at (1,1) falls in the all-white image, so the fill reaches the far corner (3,3).
        f.setSelection(new int[]{1, 1});
        assertEquals(Color.RED, apply(f, src).getPixel(3, 3));
        // Button 2 returns 1 here. Button 0 below returns 2 and removes the replayed fill, after
        // which button 1 is enabled.
        assertEquals(1, f.onButtonClick(2));
        // The committed fill is replayed without a new tap until it is undone.
        assertEquals(Color.RED, apply(f, src).getPixel(0, 0));
        assertEquals(2, f.onButtonClick(0));
        assertEquals(Color.WHITE, apply(f, src).getPixel(0, 0));
        assertTrue(f.isButtonEnabled(1));
    }

    @Test
    public void correctionListRemovesRedEye() throws Exception {
        ImageFilter f = find(FilterLibrary.getAll(context), "RedEyeFilter");
        // Red 200 with green and blue at 40 is brought down to 40, level with the other channels.
        assertEquals(Color.rgb(40, 40, 40), apply(f, bitmap(2, 2, Color.rgb(200, 40, 40))).getPixel(0, 0));
    }

    @Test
    public void presetRestoresTheParameters() {
        ImageFilter[] filters = FilterFactory.createSet(context, 0);
        ImageFilter mirror = find(FilterFactory.createSet(context, 1), "MirrorXFilter");
        ((ChoiceParam) mirror.getParam(1)).setSelectedIndex(2);
        ImageFilter blend = find(filters, "BlendColorFilter");
        ((ColorOption) blend.getParam(0)).setColor(Color.GREEN);
        ((IntParam) blend.getParam(1)).setValue(500);
        PresetEntry preset = new PresetEntry();
        for (FilterParameter p : blend.getParameters()) EntryUtils.writeParameter(preset, p);
        EntryUtils.writeParameter(preset, mirror.getParam(1));
        PresetEntry read = new PresetEntry();
        // Serialising and parsing again means the reading side sees only what the stored data
        // carries.
        read.parseData(preset.serializeData());
        ImageFilter blend2 = find(FilterFactory.createSet(context, 0), "BlendColorFilter");
        ImageFilter mirror2 = find(FilterFactory.createSet(context, 1), "MirrorXFilter");
        // Each parameter of a freshly built BlendColorFilter is found in the preset and reads back
        // true.
        for (FilterParameter p : blend2.getParameters()) assertTrue(EntryUtils.readParameter(read, p));
        EntryUtils.readParameter(read, mirror2.getParam(1));
        assertEquals(Color.GREEN, ((ColorOption) blend2.getParam(0)).getColor());
        // Values are clamped to the parameter's range (1..100).
        assertEquals(100, ((IntParam) blend2.getParam(1)).getValue());
        assertEquals(2, ((ChoiceParam) mirror2.getParam(1)).getSelectedIndex());
        // The mirror's parameter 0 was never written, so reading it reports false.
        assertFalse(EntryUtils.readParameter(read, mirror2.getParam(0)));
    }
}
