/*
 * Opens the settings screen with an extra that names one section, checks that the screen opened
 * scrolled down rather than at the top, then picks an entry in one setting's choice dialog and
 * checks the stored value.
 */
package app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ScrollView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.stringkeys.ResourceUtils;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    @Test
    public void opensAtTheNamedSectionAndStoresAChoice() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)
                .putExtra("SettingsActivity.extra.MENU", "Billing");
        // setup() creates, starts and resumes the activity. Idling the main looper afterwards runs
        // work the activity posted, such as the scroll to the named section, before the scroll
        // position is checked.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        // The check asks only for a scroll offset above zero: the view has moved off the top, with
        // no claim about which row is shown.
        assertTrue(StartScreen.find(root, ScrollView.class).getScrollY() > 0);

        // The number of recent photos kept: 0, 5, 10 or 20.
        ((View) StartScreen.findText(root, ResourceUtils.getString(activity, 750)).getParent()).performClick();
        // Clicking the row holding the label opens the choice dialog, read back as the latest
        // dialog shown.
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView choices = StartScreen.find(dialog.getWindow().getDecorView(), RecyclerView.class);
        // A RecyclerView creates view holders only once it is laid out, so without this 300x400
        // layout the lookup below would return null.
        choices.layout(0, 0, 300, 400);
        // Adapter positions count from 0, so position 2 is the third choice, which is 10 in the
        // order listed above.
        choices.findViewHolderForAdapterPosition(2).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(10, AppSettings.getRecentMax());
    }
}
