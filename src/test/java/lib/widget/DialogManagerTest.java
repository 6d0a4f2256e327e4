/*
 * Shows an AlertDialogController on a live activity. It checks that the dialog receives the
 * activity's results while open and closes when the activity is destroyed. Events are recorded in
 * order, so the final list proves one result, then the close, and nothing after it.
 */
package lib.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import app.activity.AboutActivity;

@RunWith(RobolectricTestRunner.class)
public class DialogManagerTest {

    @Test
    public void openDialogsGetTheActivitysResultsAndCloseWithIt() {
        // setup() takes the activity through create, start and resume, so the dialog can be shown
        // on it.
        ActivityController<AboutActivity> controller = Robolectric.buildActivity(AboutActivity.class).setup();
        AboutActivity activity = controller.get();
        final List<String> events = new ArrayList<>();
        AlertDialogController dialog = new AlertDialogController(activity);
        dialog.setMessage("m");
        dialog.setResultListener(new AlertDialogController.OnResultListener() {
            @Override
            public void onResult(int requestCode, int resultCode, Intent data) {
                events.add("result " + requestCode);
            }
        });
        dialog.setCloseListener(new AlertDialogController.OnCloseListener() {
            @Override
            public void onClose(AlertDialogController controller) {
                events.add("closed");
            }
        });
        dialog.show();
        // The answer of a picker the activity started comes back through the activity.
        activity.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT), 5);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, null);
        // Destroying the activity closes the dialog. Idling the main looper runs anything the
        // teardown queued before the next result arrives.
        controller.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
        // Once closed the dialog is unregistered, so later results do not reach it
        activity.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT), 6);
        // The result for request 6 arrives after the close, and the expected list shows it never
        // reached the listener.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, null);
        assertEquals("[result 5, closed]", events.toString());
    }
}
