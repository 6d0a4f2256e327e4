/*
 * Builds lookup tables from curve and level presets and checks chosen entries by their computed
 * values. It then writes curves to a file, reads them back through a file URI, and checks that a
 * file in another format is refused.
 */
package app.curve;

import static org.junit.Assert.*;

import android.content.Context;
import android.net.Uri;

import app.database.SettingsDatabase;
import lib.exception.LFileFormatException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class CurveTablesTest {

    @Test
    public void curvePresetBuildsItsTables() {
        SettingsDatabase.PresetEntry preset = new SettingsDatabase.PresetEntry();
        // Every channel starts as the straight line "0:1,1:0". With y pointing down, input 0 maps
        // to output 0 and input 1 maps to output 1, so channels not overwritten below give each
        // input back unchanged.
        for (String channel : CurveUtils.CHANNEL_NAMES) preset.putString(channel, "0:1,1:0");
        // Points are stored with y pointing down: the middle point raised to 3/4.
        preset.putString("rgb", "0:1,0.5:0.25,1:0");
        // Green is a hard step: two points share x = 0.5.
        preset.putString("green", "0:1,0.5:1,0.5:0,1:0");
        int[][] tables = CurveUtils.buildCurveTables(preset);
        assertEquals(128, tables[0][128]);
        assertEquals(0, tables[1][0]);
        assertEquals(255, tables[1][255]);
        assertEquals(0, tables[3][0]);
        assertEquals(255, tables[3][255]);
        // 191 is 0.75 × 255 = 191.25 truncated, and the delta of 2 allows for interpolation
        // between the three points.
        assertEquals(191, tables[3][128], 2);
    }

    @Test
    public void levelPresetBuildsItsTables() {
        SettingsDatabase.PresetEntry preset = new SettingsDatabase.PresetEntry();
        // Each channel defaults to gamma 1 with input 0..255 and output 0..255, an identity. That
        // is why table 1 gives 100 for input 100.
        for (String channel : CurveUtils.CHANNEL_NAMES) preset.putString(channel, "1,0,255,0,255");
        // Inputs 64..192 spread over 0..255, with gamma 2 brightening the middle.
        preset.putString("rgb", "2,64,192,0,255");
        int[][] tables = CurveUtils.buildLevelTables(preset);
        assertEquals(100, tables[1][100]);
        assertEquals(0, tables[3][40]);
        assertEquals(255, tables[3][200]);
        // Input 128 lies halfway through 64..192, which is 0.5. Then 0.5^(1/2) ≈ 0.7071, and
        // 0.7071 × 255 ≈ 180.3, which truncates to 180. Inputs below 64 clip to 0 and inputs above
        // 192 clip to 255.
        assertEquals(180, tables[3][128]);
    }

    @Test
    public void curveFileReadsBackWhatWasWrittenAndOtherFilesAreRefused() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SettingsDatabase.PresetEntry preset = new SettingsDatabase.PresetEntry();
        for (String channel : CurveUtils.CHANNEL_NAMES) preset.putString(channel, "0:1,1:0");
        // The middle green point is x 0.2, y 0.4, which means output 0.6 because y points down.
        // Input 51 (0.2 × 255) should therefore give 0.6 × 255 = 153.
        preset.putString("green", "0:1,0.2:0.4,1:0");
        CurveUtils.CurvePoints[] curves = new CurveUtils.CurvePoints[4];
        CurveUtils.loadCurvesFromConfig(curves, preset);
        File file = new File(context.getCacheDir(), "curve.acv");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(CurveUtils.encodeCurves(curves));
        }
        CurveUtils.CurvePoints[] loaded = new CurveUtils.CurvePoints[4];
        CurveUtils.loadCurves(loaded, context, Uri.fromFile(file));
        // The loaded table matches the original within 1, which allows for rounding of point
        // values when encoded.
        assertEquals(curves[1].getLookupTable()[51], loaded[1].getLookupTable()[51], 1);
        assertEquals(153, loaded[1].getLookupTable()[51], 1);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A short byte array that encodeCurves did not produce, used to check that loadCurves
            // rejects it.
            out.write(new byte[] {0, 4, 0, 4, 0, 1, 0, 0});
        }
        try {
            CurveUtils.loadCurves(loaded, context, Uri.fromFile(file));
            fail();
        } catch (LFileFormatException expected) {
        }
    }
}
