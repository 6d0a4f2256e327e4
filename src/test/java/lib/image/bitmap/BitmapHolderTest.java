/*
 * Round-trips bitmaps through the holder's numbered store. save writes a bitmap under an id, load
 * reads it back into a new holder, and decodeScaled or scale give smaller copies. One test checks
 * every pixel is kept for an ARGB image. Another uses a lossy path whose alpha still comes back
 * exact. A third checks an RGB_565 image.
 */
package lib.image.bitmap;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;

import app.storage.StorageUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BitmapHolderTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Opaque colours, a transparent corner and a half-transparent red row. */
    private static Bitmap image() {
        Bitmap b = Bitmap.createBitmap(48, 32, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 32; y++) for (int x = 0; x < 48; x++) {
            // Row 20 is red at alpha 0x80, the 8x8 top-left corner is fully transparent, and every
            // other pixel is opaque, with red and green rising along x and y.
            b.setPixel(x, y, y == 20 ? 0x80ff0000 : x < 8 && y < 8 ? 0 : Color.rgb(x * 5, y * 7, 200));
        }
        return b;
    }

    private static int[] pixels(Bitmap b) {
        int[] p = new int[b.getWidth() * b.getHeight()];
        b.getPixels(p, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return p;
    }

    @Test
    public void lz4StoreRestoresEveryPixelAndReadsScaled() throws Exception {
        BitmapHolder holder = new BitmapHolder(context);
        Bitmap src = image();
        holder.setBitmap(src);
        // save must report true before a second holder can load the same id 7.
        assertTrue(holder.save(7, false, 2, null));

        BitmapHolder back = new BitmapHolder(context);
        assertTrue(back.load(7, Bitmap.Config.ARGB_8888, false, null));
        // Every pixel matches, alpha included, so this store loses nothing.
        assertArrayEquals(pixels(src), pixels(back.getBitmap()));

        // The stored file sits at the data path for id 7 plus ".b". decodeScaled halves it to
        // 24x16, and both the transparent corner and blue 200 survive.
        Bitmap half = BitmapHolder.decodeScaled(StorageUtils.getDataDir(context, "store", "7") + ".b", 24, 16);
        assertEquals(24, half.getWidth());
        assertEquals(16, half.getHeight());
        assertEquals(0, Color.alpha(half.getPixel(1, 1)));
        assertEquals(200, Color.blue(half.getPixel(20, 5)));
    }

    @Test
    public void jpegStoreKeepsTheAlphaPlaneBesideIt() throws Exception {
        BitmapHolder holder = new BitmapHolder(context);
        Bitmap src = image();
        holder.setBitmap(src);
        // With true, colour goes through a lossy path and is compared within 8, but every alpha
        // value must match exactly.
        assertTrue(holder.save(8, true, 1, null));

        BitmapHolder back = new BitmapHolder(context);
        assertTrue(back.load(8, Bitmap.Config.ARGB_8888, true, null));
        int[] a = pixels(src), b = pixels(back.getBitmap());
        for (int i = 0; i < a.length; i++) {
            assertEquals(Color.alpha(a[i]), Color.alpha(b[i]));
        }
        assertEquals(Color.blue(src.getPixel(30, 10)), Color.blue(back.getBitmap().getPixel(30, 10)), 8);
    }

    @Test
    public void rgb565StoreRoundTripsAndSmoothScaleAverages() throws Exception {
        Bitmap src = Bitmap.createBitmap(8, 2, Bitmap.Config.RGB_565);
        // Black and white columns alternate, so averaging neighbours gives mid grey.
        for (int x = 0; x < 8; x++) for (int y = 0; y < 2; y++) src.setPixel(x, y, x % 2 == 0 ? Color.BLACK : Color.WHITE);
        BitmapHolder holder = new BitmapHolder(context);
        holder.setBitmap(src);
        assertTrue(holder.save(9, false, 2, null));
        BitmapHolder back = new BitmapHolder(context);
        assertTrue(back.load(9, Bitmap.Config.RGB_565, false, null));
        assertArrayEquals(pixels(src), pixels(back.getBitmap()));

        // scale(4, 1, 1) on the 8x2 image mixes black and white, so the checked pixel is near 128
        // with red equal to blue.
        int grey = back.scale(4, 1, 1).getPixel(1, 0);
        assertEquals(128, Color.red(grey), 6);
        assertEquals(Color.red(grey), Color.blue(grey));
    }
}
