// Stand-in for the Google Mobile Ads SDK's ad overlay base (what its overlay activity delegates to
// for each overlay type), which no registry serves: it holds the activity and shows nothing.
package ads.overlay;

import android.app.Activity;
import android.os.Bundle;

public class PaintState {
    protected final Activity context;
    protected int overlayType;

    public PaintState(Activity activity) {
        context = activity;
    }

    public void onCreate(Bundle savedInstanceState) {
    }
}
