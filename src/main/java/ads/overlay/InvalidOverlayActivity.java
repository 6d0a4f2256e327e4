/*
 * Overlay state used when the overlay data is missing or invalid. On creation it logs, marks the
 * overlay type as 4 and finishes the host activity.
 */
package ads.overlay;

import android.app.Activity;
import android.os.Bundle;

import diagnostics.AdLog;

public final class InvalidOverlayActivity extends PaintState {

    public InvalidOverlayActivity(Activity activity) {
        super(activity);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        AdLog.error("AdOverlayParcel is null or does not contain valid overlay type.");
        overlayType = 4;
        context.finish();
    }
}
