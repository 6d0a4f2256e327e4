// Stand-in for the Google Mobile Ads SDK's close-button fade listener, which no registry serves:
// it reacts to nothing.
package ads.overlay;

import android.animation.AnimatorListenerAdapter;

final class FadeAnimatorListener extends AnimatorListenerAdapter {
    FadeAnimatorListener(OverlayCloseButton button) {
    }
}
