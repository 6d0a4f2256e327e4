package app.prefs;

import android.Manifest;
import android.os.Build;

import app.core.CoreActivity;
import app.storage.ImageLoader;

/**
 * Asks once for the photo location permission (API 29+), which lets photos be read with their
 * location data; it is only asked for once reading the photos is allowed.
 */
public abstract class FeatureGate {
    public static void showIfAllowed(CoreActivity activity) {
        // Nothing is asked below API 29, while reading photos isn't permitted, or once the
        // permission is granted.
        if (Build.VERSION.SDK_INT < 29 || !ImageLoader.hasPermission(activity, 0)
                || activity.hasPermission(Manifest.permission.ACCESS_MEDIA_LOCATION)) {
            return;
        }
        // The answer is ignored; nothing here depends on a grant or a denial.
        activity.requestPermissionsWithCallback(new String[]{Manifest.permission.ACCESS_MEDIA_LOCATION}, new CoreActivity.PermissionResultCallback() {
            @Override
            public void onPermissionsResult(int[] grantResults) {
            }
        });
    }
}
