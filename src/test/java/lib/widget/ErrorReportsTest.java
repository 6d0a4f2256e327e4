package lib.widget;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.core.SnackbarController;
import app.core.SnackbarHost;
import app.stringkeys.ResourceUtils;
import lib.exception.LException;

@RunWith(RobolectricTestRunner.class)
public class ErrorReportsTest {
    private final List<String> shown = new ArrayList<>();

    private class Host extends ContextWrapper implements SnackbarHost {
        private final SnackbarController controller = new SnackbarController(null) {
            @Override
            public void show() {
                shown.add("crash");
            }

            @Override
            public void dismiss() {
                shown.add("bug");
            }

            @Override
            public void showError(CharSequence msg, LException ex, boolean critical) {
                shown.add("error " + msg + " " + critical);
            }

            @Override
            public void showWarning(CharSequence msg) {
                shown.add("warning " + msg);
            }

            @Override
            public void showMessage(CharSequence msg) {
                shown.add("message " + msg);
            }
        };

        Host(Context base) {
            super(base);
        }

        @Override
        public CoordinatorLayout getCoordinatorLayout() {
            return null;
        }

        @Override
        public SnackbarController getSnackbarController() {
            return controller;
        }

        @Override
        public View getContentView() {
            return null;
        }

        @Override
        public CoordinatorLayout getRootCoordinatorLayout() {
            return null;
        }

        @Override
        public boolean post2(Runnable r) {
            r.run();
            return true;
        }
    }

    @Test
    public void messagesReachTheSnackbarControllerOfTheContextsHost() {
        Context app = RuntimeEnvironment.getApplication();
        // The host is found through context wrappers
        Context context = new ContextWrapper(new Host(app));
        ErrorReports.showError(context, 18, null, true);
        ErrorReports.showMessage(context, "done");
        ErrorReports.reportBug(context);
        ErrorReports.showMessage(app, "nowhere");
        assertEquals("[error " + ResourceUtils.getString(app, 18) + " true, message done, bug]", shown.toString());
    }
}
