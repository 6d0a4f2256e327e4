/*
 * Exercises the recent-photos screen under Robolectric: it writes two small PNG files into
 * storage, records stores through RecentPhotos while a screen object is registered, then builds
 * RecentPhotosActivity and waits for its list. It checks the entry count and first row text, that
 * a click starts PhotoViewActivity with a "recent" URI, and that deleting a selected entry leaves
 * one fewer. Polling loops idle the main looper by hand so posted results are delivered.
 */
package app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.Checkable;

import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.FileOutputStream;

import app.curve.RecentPhotos;
import app.storage.StorageUtils;
import app.stringkeys.ResourceUtils;

@RunWith(RobolectricTestRunner.class)
public class RecentPhotosActivityTest {
    @Test
    public void listsTheLatestStatesOpensOneAndDeletesOne() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Set before any file is written, so storage code that checks the state sees it mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (String id : new String[]{"0", "3"}) {
            // The ids 0 and 3 match the second argument of the onStore calls below.
            try (FileOutputStream out = new FileOutputStream(StorageUtils.getDataDir(context, "store", id) + ".b")) {
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        // Six images, the last with a later state too: the latest state of the five newest is kept.
        Object screen = new Object();
        // Stores are recorded between register and unregister with the same screen object.
        RecentPhotos.getInstance().register(screen);
        for (int i = 0; i < 6; i++) {
            RecentPhotos.getInstance().onStore(context, 0, 10 + i, 20, false);
            Thread.sleep(2);
        }
        // This newest store, 30 by 40, is the one expected in the first row.
        RecentPhotos.getInstance().onStore(context, 3, 30, 40, false);
        RecentPhotos.getInstance().unregister(screen);

        RecentPhotosActivity activity = Robolectric.buildActivity(RecentPhotosActivity.class).setup().get();
        RecyclerView list = StartScreen.find(activity.getWindow().getDecorView(), RecyclerView.class);
        // The list is read in the background, behind a progress dialog.
        for (int i = 0; i < 100 && list.getAdapter() == null; i++) {
            // At most 100 passes of 20 ms, about two seconds; each idle runs whatever the
            // background read has posted.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Six stores with id 0 and one with id 3 give five kept entries.
        assertEquals(5, list.getAdapter().getItemCount());
        // Laying out the list creates its child rows; without it getChildAt and
        // findViewHolderForAdapterPosition find nothing.
        list.layout(0, 0, 320, 400);
        assertNotNull(StartScreen.findText(list.getChildAt(0), "30 \u00d7 40"));
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("recent", started.getData().getScheme());

        // A long press selects the entry; the bar's delete, confirmed, removes it.
        RecyclerView.Adapter adapter = list.getAdapter();
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        row.performLongClick();
        assertTrue(((Checkable) row).isChecked());
        StartScreen.find(activity.getWindow().getDecorView(), ActionMenuItemView.class).performClick();
        PhotoEditorTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Button.class, ResourceUtils.getString(activity, 270)).performClick();
        // Compares by identity, so the loop waits until a new adapter replaces the old one.
        for (int i = 0; i < 100 && list.getAdapter() == adapter; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One fewer than the five shown before.
        assertEquals(4, list.getAdapter().getItemCount());
    }
}
