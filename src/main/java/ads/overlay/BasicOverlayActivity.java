/*
 * Overlay state that keeps all PaintState behaviour unchanged, adding nothing.
 */
package ads.overlay;

import android.app.Activity;

public final class BasicOverlayActivity extends PaintState {

    public BasicOverlayActivity(Activity activity) {
        super(activity);
    }
}
