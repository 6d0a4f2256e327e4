package app.curve;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** The photo view's cutout, whose fill is LNativeFilter.applyCutout. */
@RunWith(RobolectricTestRunner.class)
public class CutoutTest {
    @Test
    public void aTapClearsTheConnectedAreaOfItsColourWithASoftEdgeAndApplyTrims() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ColorMode view = new ColorMode(RuntimeEnvironment.getApplication());
        view.createFromUri(ColorMode.createImageUri("test", "test", "a", 8, 6, Color.RED, null, null));
        // A blue column at x = 5 parts the red into two areas.
        for (int y = 0; y < 6; y++) view.getBitmap().setPixel(5, y, Color.BLUE);
        view.setActivePanel("Cutout", 64, null);
        view.setCutoutMode(1);
        view.cutoutAt(1, 1);
        view.endCutout();

        Bitmap b = view.getBitmap();
        assertEquals(3, b.getWidth());
        assertEquals(6, b.getHeight());
        // Antialias (on by default) halves the alpha along the cut; the red beyond the column stays.
        assertEquals(127, Color.alpha(b.getPixel(0, 3)));
        assertEquals(255, Color.blue(b.getPixel(0, 3)));
        assertEquals(Color.RED, b.getPixel(2, 5));
    }
}
