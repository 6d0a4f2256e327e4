package app.curve;

import static org.junit.Assert.*;

import app.database.SettingsDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CurveTablesTest {

    @Test
    public void curvePresetBuildsItsTables() {
        SettingsDatabase.PresetEntry preset = new SettingsDatabase.PresetEntry();
        for (String channel : CurveUtils.CHANNEL_NAMES) preset.putString(channel, "0:1,1:0");
        // Points are stored with y pointing down: the middle point raised to 3/4.
        preset.putString("rgb", "0:1,0.5:0.25,1:0");
        int[][] tables = CurveUtils.buildCurveTables(preset);
        assertEquals(128, tables[0][128]);
        assertEquals(0, tables[3][0]);
        assertEquals(255, tables[3][255]);
        assertEquals(191, tables[3][128], 2);
    }

    @Test
    public void levelPresetBuildsItsTables() {
        SettingsDatabase.PresetEntry preset = new SettingsDatabase.PresetEntry();
        for (String channel : CurveUtils.CHANNEL_NAMES) preset.putString(channel, "1,0,255,0,255");
        // Inputs 64..192 spread over 0..255, with gamma 2 brightening the middle.
        preset.putString("rgb", "2,64,192,0,255");
        int[][] tables = CurveUtils.buildLevelTables(preset);
        assertEquals(100, tables[1][100]);
        assertEquals(0, tables[3][40]);
        assertEquals(255, tables[3][200]);
        assertEquals(180, tables[3][128]);
    }
}
