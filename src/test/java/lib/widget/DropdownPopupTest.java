/*
 * Shows a DropdownPopup under a button in a live activity. It checks that the disabled item's text
 * view is disabled, and that clicking an item reports its id and dismisses the popup. Item views
 * are found by their text through a depth-first walk of the popup's view tree.
 */
package lib.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DropdownPopupTest {

    /**
     * Returns the first TextView, depth first, whose text equals the given string, or null if
     * there is none.
     */
    private static TextView findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void showsItsItemsAndReportsTheClickedOne() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Button anchor = new Button(activity);
        activity.setContentView(anchor);
        // Idles so the anchor is attached and laid out before the popup is shown against it.
        ShadowLooper.idleMainLooper();
        final int[] clicked = {-1};
        DropdownPopup popup = new DropdownPopup(activity);
        // Items with ids 4 and 7 surround one built with no arguments, which the test never looks
        // up.
        DropdownPopup.PopupItem[] items = {new DropdownPopup.PopupItem(4, "four"), new DropdownPopup.PopupItem(), new DropdownPopup.PopupItem(7, "seven")};
        // Disables by item id 4, not by position in the array.
        DropdownPopup.setItemEnabled(items, 4, false);
        popup.setItems(items, new DropdownPopup.OnItemClickListener() {
            @Override
            public void onItemClick(DropdownPopup entry, int itemId) {
                clicked[0] = itemId;
            }
        });
        popup.showDropDown(anchor);
        ShadowLooper.idleMainLooper();
        // contentView is the popup's root, and being attached to a window shows the popup is on
        // screen.
        assertTrue(popup.contentView.isAttachedToWindow());
        assertFalse(findText(popup.contentView, "four").isEnabled());

        findText(popup.contentView, "seven").performClick();
        assertEquals(7, clicked[0]);
        ShadowLooper.idleMainLooper();
        // After the click and a looper pass, the content view is detached, so the popup closed
        // itself.
        assertFalse(popup.contentView.isAttachedToWindow());
    }
}
