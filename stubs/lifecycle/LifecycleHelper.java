// Stand-in for the Google User Messaging Platform consent flow that the home screen drives, which
// no registry serves: no consent form is ever required, so nothing is shown.
package lifecycle;

import android.app.Activity;

public class LifecycleHelper {
    public LifecycleHelper(Activity activity) {
    }

    public void init() {
    }

    public void start(Runnable onDone) {
    }

    public void resume() {
    }

    public void pause() {
    }

    public void dismiss() {
    }

    public void destroy() {
    }
}
