package lib.widget;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

import app.core.CoreActivity;
import logging.Logger;

/**
 * The overlays (dialogs and popups) open over one CoreActivity. The activity hands its results to
 * them and closes them when it is destroyed.
 */
public class DialogManager {
    private final ArrayList<OverlayHost> overlays = new ArrayList<>();

    /**
     * Registers the overlay with the activity of the context, once; an exclusive overlay first
     * closes the others. Without a CoreActivity nothing is registered.
     */
    public static void addOverlay(Context context, OverlayHost overlay, boolean exclusive) {
        CoreActivity activity = CoreActivity.getCoreActivity(context);
        if (activity != null) {
            DialogManager manager = activity.getTaskLifecycle();
            if (exclusive) {
                manager.dismissAll();
            }
            if (!manager.overlays.contains(overlay)) {
                manager.overlays.add(overlay);
            }
        }
    }

    public static void removeOverlay(Context context, OverlayHost overlay) {
        CoreActivity activity = CoreActivity.getCoreActivity(context);
        if (activity != null) {
            activity.getTaskLifecycle().overlays.remove(overlay);
        }
    }

    private void dismissAll() {
        for (OverlayHost overlay : new ArrayList<>(overlays)) {
            try {
                overlay.dismiss();
            } catch (Exception e) {
                Logger.error(e);
            }
        }
        overlays.clear();
    }

    // Overlays keep their state while the activity is only started, stopped, paused or resized.
    public void onStart() {
    }

    public void onStop() {
    }

    public void onPause() {
    }

    public void onRefresh() {
    }

    public void onDestroy() {
        dismissAll();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (OverlayHost overlay : new ArrayList<>(overlays)) {
            try {
                overlay.onActivityResult(requestCode, resultCode, data);
            } catch (Exception e) {
                Logger.error(e);
            }
        }
    }
}
