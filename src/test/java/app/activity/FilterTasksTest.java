/*
 * Checks that image filters reach the pixels through each way the app runs them: the parameter
 * editor row, the effect, cropping-effect, denoise and levels batch tasks, and an object filter
 * replayed from saved data. Most tests build a task by name and hand it a settings entry through
 * onSettingRemoved. Each then runs processBitmap on a small bitmap and reads one pixel. The
 * uniform photo() bitmap and NEGATIVE form a pair, so an inverting filter can be checked on a
 * single pixel.
 */
package app.activity;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.database.SettingsDatabase;
import app.database.SettingsDatabase.PresetEntry;
import app.shape.BitmapEffect;
import app.shape.ColorAdjustment;
import app.shape.FilterData;
import filter.FilterFactory;
import filter.ImageFilter;
import filters.FilterLibrary;

/** Filters run by the batch tasks and on image objects. */
@RunWith(RobolectricTestRunner.class)
public class FilterTasksTest {
    /**
     * Application context for the tests that need no activity of their own.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The inverse of photo()'s colour: each channel subtracted from 255 gives 255-200=55,
     * 255-100=155 and 255-50=205.
     */
    private static final int NEGATIVE = Color.rgb(55, 155, 205);

    /**
     * Returns a new 3x3 bitmap filled with one opaque colour, so any pixel, such as (1,1), stands
     * for the whole result.
     */
    private static Bitmap photo() {
        Bitmap b = Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.rgb(200, 100, 50));
        return b;
    }

    /** Each parameter of each listed filter shows in exactly one of the row's eight editors. */
    @Test
    public void everyListedParameterHasAnEditorInTheParameterRow() {
        // The row is given a real activity with an AppCompat theme, built through the full
        // Robolectric lifecycle.
        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ImageButtonRow row = new ImageButtonRow(activity, null);
        // Child 0 of the row is read as the group of editors; child 1 is the control clicked below
        // to move on.
        ViewGroup editors = (ViewGroup) row.getChildAt(0);
        // The pool of filters is the library's list plus the factory's sets 0, 1 and 2.
        ArrayList<ImageFilter> all = new ArrayList<>(Arrays.asList(FilterLibrary.getAll(activity)));
        for (int set = 0; set < 3; set++) all.addAll(Arrays.asList(FilterFactory.createSet(activity, set)));
        for (ImageFilter f : all) {
            // After binding, the loop expects one visible editor for each parameter index in turn,
            // starting from index 0.
            row.bindItems("Filter.Effect", f, true);
            for (int i = 0; i < f.parameterCount(); i++) {
                // Counts every visible editor; none or more than one fails, with the filter and
                // parameter keys in the message.
                int shown = 0;
                for (int k = 0; k < editors.getChildCount(); k++) {
                    if (editors.getChildAt(k).getVisibility() == View.VISIBLE) shown++;
                }
                assertEquals(f.getKey() + " " + f.getParam(i).getKey(), 1, shown);
                // Clicking the row's second child steps to the next parameter before the next
                // count.
                row.getChildAt(1).performClick();
            }
        }
    }

    @Test
    public void effectBatchRunsTheRestoredFilter() {
        // The settings entry names the filter by its key, and onSettingRemoved hands that entry to
        // the task before it runs.
        BatchTask task = BatchTaskInfo.createTaskByName(context, "Filter.Effect");
        PresetEntry settings = new PresetEntry();
        settings.putString("FilterName", "InvertFilter");
        task.onSettingRemoved(settings);
        assertEquals(NEGATIVE, task.processBitmap(context, new EffectResult(), photo()).getPixel(1, 1));
    }

    @Test
    public void effect2BatchCropsToTheRectTheFilterReturns() {
        // With red only at (1,1) and (2,3) on a transparent 6x6 bitmap, the opaque bounds run from
        // x 1 to 2 and from y 1 to 3. The crop is therefore 2 wide and 3 high. Width is read from
        // the bitmap and height from the result object.
        BatchTask task = BatchTaskInfo.createTaskByName(context, "Filter.Effect2");
        PresetEntry settings = new PresetEntry();
        settings.putString("FilterName", "TrimAlphaFilter");
        task.onSettingRemoved(settings);
        Bitmap src = Bitmap.createBitmap(6, 6, Bitmap.Config.ARGB_8888);
        src.setPixel(1, 1, Color.RED);
        src.setPixel(2, 3, Color.RED);
        EffectResult result = new EffectResult();
        Bitmap out = task.processBitmap(context, result, src);
        assertEquals(2, out.getWidth());
        assertEquals(3, result.height);
    }

    @Test
    public void denoiseBatchRemovesALonePixel() {
        // A lone white pixel in a black 5x5 field must come out black after denoising.
        Bitmap src = Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888);
        src.eraseColor(Color.BLACK);
        src.setPixel(2, 2, Color.WHITE);
        BatchTask task = BatchTaskInfo.createTaskByName(context, "Denoise");
        assertEquals(Color.BLACK, task.processBitmap(context, new EffectResult(), src).getPixel(2, 2));
    }

    @Test
    public void levelsBatchAppliesThePickedPreset() {
        // The preset is stored under the levels key in the database and then picked by its uid
        // through the task's settings entry.
        PresetEntry levels = new PresetEntry();
        levels.name = "negative";
        levels.uid = "levels-test";
        levels.putString("rgb", "1,0,255,255,0");
        SettingsDatabase.getInstance().insertPreset("Filter.Color.Level.Values", levels);
        BatchTask task = BatchTaskInfo.createTaskByName(context, "Filter.Color.Level");
        PresetEntry settings = new PresetEntry();
        settings.putString("PresetId", "levels-test");
        task.onSettingRemoved(settings);
        // The picked preset is expected to give the same negative colour as the invert filter.
        assertEquals(NEGATIVE, task.processBitmap(context, new EffectResult(), photo()).getPixel(1, 1));
    }

    @Test
    public void objectFilterIsReplayedFromItsSavedData() throws Exception {
        // Configuring the InvertFilter option writes its choice into data. A fresh provider then
        // processes with only that data, so the result comes from what configure stored.
        BitmapEffect list = new FilterListProvider(context);
        FilterData data = new FilterData();
        for (ImageFilter f : list.getOptionsList()) {
            if (f.getKey().equals("InvertFilter")) list.configure(f, data);
        }
        Bitmap out = new FilterListProvider(context).process(photo(), new ColorAdjustment(), data);
        assertEquals(NEGATIVE, out.getPixel(1, 1));
    }
}
