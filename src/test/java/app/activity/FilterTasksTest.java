package app.activity;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.database.SettingsDatabase;
import app.database.SettingsDatabase.PresetEntry;
import app.shape.BitmapEffect;
import app.shape.ColorAdjustment;
import app.shape.FilterData;
import filter.ImageFilter;

/** Filters run by the batch tasks and on image objects. */
@RunWith(RobolectricTestRunner.class)
public class FilterTasksTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private static final int NEGATIVE = Color.rgb(55, 155, 205);

    private static Bitmap photo() {
        Bitmap b = Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.rgb(200, 100, 50));
        return b;
    }

    @Test
    public void effectBatchRunsTheRestoredFilter() {
        BatchTask task = BatchTaskInfo.createTaskByName(context, "Filter.Effect");
        PresetEntry settings = new PresetEntry();
        settings.putString("FilterName", "InvertFilter");
        task.onSettingRemoved(settings);
        assertEquals(NEGATIVE, task.processBitmap(context, new EffectResult(), photo()).getPixel(1, 1));
    }

    @Test
    public void denoiseBatchRemovesALonePixel() {
        Bitmap src = Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888);
        src.eraseColor(Color.BLACK);
        src.setPixel(2, 2, Color.WHITE);
        BatchTask task = BatchTaskInfo.createTaskByName(context, "Denoise");
        assertEquals(Color.BLACK, task.processBitmap(context, new EffectResult(), src).getPixel(2, 2));
    }

    @Test
    public void levelsBatchAppliesThePickedPreset() {
        PresetEntry levels = new PresetEntry();
        levels.name = "negative";
        levels.uid = "levels-test";
        levels.putString("rgb", "1,0,255,255,0");
        SettingsDatabase.getInstance().insertPreset("Filter.Color.Level.Values", levels);
        BatchTask task = BatchTaskInfo.createTaskByName(context, "Filter.Color.Level");
        PresetEntry settings = new PresetEntry();
        settings.putString("PresetId", "levels-test");
        task.onSettingRemoved(settings);
        assertEquals(NEGATIVE, task.processBitmap(context, new EffectResult(), photo()).getPixel(1, 1));
    }

    @Test
    public void objectFilterIsReplayedFromItsSavedData() throws Exception {
        BitmapEffect list = new FilterListProvider(context);
        FilterData data = new FilterData();
        for (ImageFilter f : list.getOptionsList()) {
            if (f.getKey().equals("InvertFilter")) list.configure(f, data);
        }
        Bitmap out = new FilterListProvider(context).process(photo(), new ColorAdjustment(), data);
        assertEquals(NEGATIVE, out.getPixel(1, 1));
    }
}
