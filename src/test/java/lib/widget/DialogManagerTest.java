package lib.widget;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import app.activity.ToolbarActivity;

@RunWith(RobolectricTestRunner.class)
public class DialogManagerTest {

    public static class HostActivity extends ToolbarActivity {
    }

    @Test
    public void openDialogsGetTheActivitysResultsAndCloseWithIt() {
        ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class).setup();
        HostActivity activity = controller.get();
        final List<String> events = new ArrayList<>();
        AlertDialogController dialog = new AlertDialogController(activity);
        dialog.setMessage("m");
        dialog.setResultListener(new AlertDialogController.OnResultListener() {
            @Override
            public void onResult(int requestCode, int resultCode, Intent data) {
                events.add("result " + requestCode);
            }
        });
        dialog.setShowListener(new AlertDialogController.OnShowListener() {
            @Override
            public void onShow(AlertDialogController controller) {
                events.add("closed");
            }
        });
        dialog.show();
        activity.getTaskLifecycle().onActivityResult(5, 0, null);
        controller.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
        // Once closed the dialog is unregistered, so later results do not reach it
        activity.getTaskLifecycle().onActivityResult(6, 0, null);
        assertEquals("[result 5, closed]", events.toString());
    }
}
