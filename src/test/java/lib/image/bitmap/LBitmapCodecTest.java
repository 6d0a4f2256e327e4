/*
 * Writes bitmaps with LBitmapCodec.saveBitmap and decodes them with BitmapFactory to see how each
 * format treats transparency. JPEG flattens transparent pixels onto the background colour, and
 * calculateJpegSize predicts the file length exactly, with or without a deflated ICC profile. GIF
 * drops pixels under a minimum alpha and flattens the rest onto the background.
 */
package lib.image.bitmap;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.zip.Deflater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LBitmapCodecTest {
    private final File dir = RuntimeEnvironment.getApplication().getCacheDir();

    private static Bitmap image(int w, int h, int color) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    private static void assertNear(int expected, int actual, int tolerance) {
        // Compares each of the four 8-bit channels within the tolerance, and reports the actual
        // colour in hex on failure.
        for (int shift = 0; shift < 32; shift += 8) {
            assertEquals(Integer.toHexString(actual), (expected >> shift) & 255, (actual >> shift) & 255, tolerance);
        }
    }

    @Test
    public void jpegDecodesBackFlattenedAndItsSizeIsEstimated() throws Exception {
        Bitmap src = image(64, 48, 0xff2060c0);
        // A 16x16 fully transparent block in the top-left corner.
        for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) src.setPixel(x, y, 0);
        File f = new File(dir, "a.jpg");
        LBitmapCodec.saveBitmap(src, f.getPath(), LBitmapCodec.ImageFormat.JPEG, 90, Color.WHITE,
                Collections.singletonMap("subsampling", 420));

        byte[] jpeg = Files.readAllBytes(f.toPath());
        Bitmap back = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(64, back.getWidth());
        assertEquals(48, back.getHeight());
        assertNear(0xff2060c0, back.getPixel(40, 30), 6);
        // transparent pixels are flattened onto the background colour
        assertNear(0xffffffff, back.getPixel(4, 4), 6);

        // Without a profile the estimate equals the written file at the same quality 90,
        // subsampling 420 and background.
        assertEquals(f.length(), LBitmapCodec.calculateJpegSize(src, 90, 420, Color.WHITE, null));
        // a deflated ICC profile is inflated and embedded in one APP2 segment (18 bytes of header)
        byte[] profile = new byte[3000], deflated = new byte[4000];
        Deflater deflater = new Deflater();
        deflater.setInput(profile);
        deflater.finish();
        int n = deflater.deflate(deflated);
        assertEquals(f.length() + 3000 + 18, LBitmapCodec.calculateJpegSize(src, 90, 420, Color.WHITE,
                java.util.Arrays.copyOf(deflated, n)));
    }

    @Test
    public void gifDropsPixelsBelowTheMinimumOpacityAndFlattensTheRest() throws Exception {
        Bitmap src = image(10, 10, 0xff00ff00);
        // Alpha 0x60 (96) is under the 128 minimum, so this pixel is written fully transparent.
        src.setPixel(1, 1, 0x60ff0000);
        src.setPixel(2, 2, 0xa0ff0000);
        File f = new File(dir, "b.gif");
        LBitmapCodec.saveBitmap(src, f.getPath(), LBitmapCodec.ImageFormat.GIF, 100, Color.WHITE,
                Collections.singletonMap("minOpaqueAlpha", 128));
        Bitmap back = BitmapFactory.decodeFile(f.getPath());
        assertEquals(0xff00ff00, back.getPixel(5, 5));
        assertEquals(0, Color.alpha(back.getPixel(1, 1)));
        // Alpha 0xa0 (160) is kept and blended onto white. Red stays 255, while green and blue
        // become 255 × (255 − 160) / 255 = 95 = 0x5f.
        assertEquals(0xffff5f5f, back.getPixel(2, 2));
    }
}
