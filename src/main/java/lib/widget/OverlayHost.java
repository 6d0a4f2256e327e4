package lib.widget;

import android.content.Intent;

public interface OverlayHost {
    // Handle activity result callback
    void onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * Returns true if the back press was consumed.
     */
    boolean handleBack();

    // Close the content overlay
    void dismiss();
}
