/*
 * Tests three filters that run on 40x40 bitmaps under Robolectric. Each test builds a source image
 * and a zero-filled destination, sets up the filter, calls apply(src, dst, false) and then checks
 * chosen destination pixels against values worked out from the source layout.
 */
package app.filter;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import app.filterbase.IntParam;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Filters whose pixel work is done by the native library (LNativeFilter). */
@RunWith(RobolectricTestRunner.class)
public class NativeFiltersTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Gives a 40x40 ARGB_8888 bitmap of one colour; image(0) is all zero pixels, so any
     * destination pixel that apply does not write stays 0.
     */
    private static Bitmap image(int color) {
        Bitmap b = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    @Test
    public void blurSpreadsAPointAndKeepsTheRestOpaque() throws Exception {
        Bitmap src = image(Color.BLACK), dst = image(0);
        src.setPixel(20, 20, Color.WHITE);
        BlurFilter blur = new BlurFilter(context, "Blur", "Blur");
        ((IntParam) blur.getParam(0)).setValue(4);
        blur.apply(src, dst, false);

        // The single white pixel is mixed with black neighbours, so the centre must fall strictly
        // between 0 and 255, and (22,21), two columns and one row away, must be lit but no
        // brighter.
        int centre = Color.red(dst.getPixel(20, 20)), near = Color.red(dst.getPixel(22, 21));
        assertTrue(centre > 0 && centre < 255);
        assertTrue(near > 0 && near <= centre);
        // (35,35) is 15 pixels from the point in each axis, so it stays pure black.
        assertEquals(Color.BLACK, dst.getPixel(35, 35));
        assertEquals(255, Color.alpha(dst.getPixel(20, 20)));
    }

    @Test
    public void levelsStretchEachChannelFromItsOwnHistogramAndKeepASingleLevel() throws Exception {
        Bitmap src = image(Color.rgb(50, 200, 90)), dst = image(0);
        // Rows 0 to 19 become (150,100,30) and the rest stay (50,200,90), so each channel has
        // exactly two levels; stretching maps the lower to 0 and the higher to 255, giving
        // (255,0,0) on top and (0,255,255) below.
        for (int y = 0; y < 20; y++) for (int x = 0; x < 40; x++) src.setPixel(x, y, Color.rgb(150, 100, 30));
        new LevelsRgbFilter(context, "Levels", "Levels").apply(src, dst, false);

        assertEquals(Color.rgb(255, 0, 0), dst.getPixel(5, 5));
        assertEquals(Color.rgb(0, 255, 255), dst.getPixel(5, 30));

        // A single level has nothing to stretch: it is kept, in each channel and in luminance.
        src = image(Color.rgb(50, 200, 90));
        new LevelsRgbFilter(context, "Levels", "Levels").apply(src, dst, false);
        assertEquals(Color.rgb(50, 200, 90), dst.getPixel(5, 5));
        src = image(Color.GRAY);
        new LevelsYFilter(context, "Levels", "Levels").apply(src, dst, false);
        assertEquals(Color.GRAY, dst.getPixel(5, 5));
    }

    @Test
    public void floodFillPaintsOnlyTheConnectedAreaOfTheTappedColour() throws Exception {
        Bitmap src = image(Color.BLACK), dst = image(0);
        // A blue column at x=20 splits the black image into left and right areas, and (30,30) puts
        // a dark grey pixel in the right one.
        for (int y = 0; y < 40; y++) src.setPixel(20, y, Color.BLUE);
        src.setPixel(30, 30, Color.rgb(60, 60, 60));
        FloodFillFilter fill = new FloodFillFilter(context, "FloodFill", "FloodFill");
        fill.reset();
        // (35,5) lies in the black area right of the blue column.
        fill.setSelection(new int[] {35, 5});
        fill.apply(src, dst, false);

        assertEquals(Color.WHITE, dst.getPixel(39, 39));
        // The test expects the grey pixel inside the filled area to be white as well.
        assertEquals(Color.WHITE, dst.getPixel(30, 30));
        assertEquals(Color.BLUE, dst.getPixel(20, 7));
        // The left black area is cut off by the blue column, and the source itself is left
        // unchanged.
        assertEquals(Color.BLACK, dst.getPixel(5, 5));
        assertEquals(Color.BLACK, src.getPixel(35, 5));
    }
}
