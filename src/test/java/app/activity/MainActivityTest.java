/*
 * Tests the home screen opened by the start intent: its tiles, its drawer menu and the update
 * notice. Tiles are found by walking the view tree for clickable views tagged with an Integer id.
 * A tile click is checked by the activity it starts, or by a new dialog for the two dialog tiles.
 * Menu entries are run through handleDrawerBack and checked the same way. findInDialogs searches
 * only dialogs still showing; it is used for the menu entry that opens a dialog and for the update
 * notice.
 */
package app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import app.stringkeys.ResourceUtils;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Depth-first walk, root included, that collects every view tagged with an Integer that also
     * has a click listener.
     */
    private static void findTiles(View view, ArrayList<View> tiles) {
        if (view.getTag() instanceof Integer && view.hasOnClickListeners()) {
            tiles.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                findTiles(((ViewGroup) view).getChildAt(i), tiles);
            }
        }
    }

    /**
     * Returns the first collected tile whose tag equals id, or null if none does. The cast is safe
     * because findTiles keeps only Integer tags.
     */
    private static View findTile(Activity activity, int id) {
        ArrayList<View> tiles = new ArrayList<>();
        findTiles(activity.getWindow().getDecorView(), tiles);
        for (View tile : tiles) {
            if (((Integer) tile.getTag()) == id) {
                return tile;
            }
        }
        return null;
    }

    @Test
    public void theStartCommandShowsTheHomeScreen() throws Exception {
        Activity activity = StartScreen.start(StartScreen.createIntent(null, null, null));
        assertTrue(activity instanceof MainActivity);
        ArrayList<View> tiles = new ArrayList<>();
        findTiles(activity.getWindow().getDecorView(), tiles);
        // API 29+: gallery, photo picker, camera, new, recent, batch, tools, rate/share
        assertTrue(tiles.size() >= 9);
        assertNotNull(findTile(activity, 0));
        // No interstitial is loaded, so Back leaves at once.
        ((MainActivity) activity).getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void eachTileOpensItsScreen() throws Exception {
        // The notice was seen, so that no dialog of it comes in between.
        RuntimeEnvironment.getApplication().getSharedPreferences("notice", 0).edit().putLong("LastVersion", Long.MAX_VALUE).commit();
        Activity activity = StartScreen.start(StartScreen.createIntent(null, null, null));
        ShadowActivity shadow = shadowOf(activity);
        // Each pair is a tile's tag and the expected class name, for explicit intents, or action,
        // for implicit ones.
        Object[][] expected = {
                {0, Intent.ACTION_OPEN_DOCUMENT},
                {5, BatchActivity.class.getName()},
                {6, RecentPhotosActivity.class.getName()},
                {7, ToolActivity.class.getName()},
                {2, "android.media.action.IMAGE_CAPTURE"},
                {8, Intent.ACTION_VIEW},
                {9, Intent.ACTION_CHOOSER},
        };
        for (Object[] entry : expected) {
            findTile(activity, (Integer) entry[0]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadow.getNextStartedActivity();
            assertNotNull("tile " + entry[0], started);
            // Explicit intents are compared by component class name and implicit ones by action.
            String name = started.getComponent() != null ? started.getComponent().getClassName() : started.getAction();
            assertEquals("tile " + entry[0], entry[1], name);
        }
        // The photo-picker sheet and the new-image dialog.
        for (int id : new int[]{1, 4}) {
            // Counts the shown dialogs before the click, so each tile must add exactly one.
            int shown = ShadowDialog.getShownDialogs().size();
            findTile(activity, id).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("tile " + id, shown + 1, ShadowDialog.getShownDialogs().size());
        }
    }

    @Test
    public void eachMenuEntryOpensItsScreen() throws Exception {
        MainActivity activity = (MainActivity) StartScreen.start(StartScreen.createIntent(null, null, null));
        ShadowActivity shadow = shadowOf(activity);
        Object[][] expected = {
                {100, SettingsActivity.class.getName()},
                {104, AboutDetailActivity.class.getName()},
                {105, RestartActivity.class.getName()},
                {106, BackupActivity.class.getName()},
                {107, AboutActivity.class.getName()},
        };
        // The drawer's entries go through handleDrawerBack(), which runs them once it is closed.
        assertTrue(activity.hasDrawerLayout());
        for (Object[] entry : expected) {
            // Calls handleDrawerBack directly with the entry's id, as a drawer tap would.
            activity.handleDrawerBack((Integer) entry[0]);
            Intent started = shadow.getNextStartedActivity();
            assertNotNull("menu " + entry[0], started);
            assertEquals("menu " + entry[0], entry[1], started.getComponent().getClassName());
        }
        // Entry 103 opens a dialog rather than an activity; it is found by the text of string 786.
        activity.handleDrawerBack(103);
        assertNotNull(findInDialogs(ResourceUtils.getString(activity, 786)));
    }

    /**
     * Returns a match only from a dialog that is still showing, so dismissed dialogs are passed
     * over; returns null otherwise.
     */
    private static View findInDialogs(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            View found = StartScreen.findText(dialog.getWindow().getDecorView(), text);
            if (found != null && dialog.isShowing()) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void showsTheNoticeOnceAfterAnUpdate() throws Exception {
        StartScreen.start(StartScreen.createIntent(null, null, null));
        // The first time, it comes after a short wait behind a progress dialog.
        for (int i = 0; i < 200 && findInDialogs("v9.7.1") == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(findInDialogs("v9.7.1"));
        // reset drops the recorded dialogs, so only dialogs from the second start are searched.
        ShadowDialog.reset();
        StartScreen.start(StartScreen.createIntent(null, null, null));
        assertNull(findInDialogs("v9.7.1"));
    }
}
