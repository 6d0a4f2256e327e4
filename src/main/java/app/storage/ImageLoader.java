package app.storage;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import app.core.CoreActivity;
import logging.Logger;

/**
 * Read access to photos and files by kind: 0 images, 1 videos, 9 other files. Before picked or
 * restored URIs are read, load() asks for the permission their kind needs.
 */
public abstract class ImageLoader {
    public interface ImageLoadCallback {
        void onLoaded(boolean success);
    }

    /**
     * From API 33, images and videos need their own media permissions. Other kinds and older
     * versions use READ_EXTERNAL_STORAGE.
     */
    private static String[] getPermissions(int type) {
        if (Build.VERSION.SDK_INT >= 33 && type == 0) {
            return new String[]{Manifest.permission.READ_MEDIA_IMAGES};
        }
        if (Build.VERSION.SDK_INT >= 33 && type == 1) {
            return new String[]{Manifest.permission.READ_MEDIA_VIDEO};
        }
        return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
    }

    public static String getPermissionName(int type) {
        // Every branch returns exactly one entry, so index 0 is always present.
        return getPermissions(type)[0];
    }

    public static boolean hasPermission(Context context, int type) {
        for (String permission : getPermissions(type)) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Asks for the permission of the kind; without an activity to ask from, answers with the
     * current state.
     */
    public static void requestPermission(Context context, int type, final ImageLoadCallback callback) {
        CoreActivity activity = CoreActivity.getCoreActivity(context);
        // In this branch the callback runs before the method returns.
        if (activity == null || hasPermission(context, type)) {
            callback.onLoaded(hasPermission(context, type));
            return;
        }
        activity.requestPermissionsWithCallback(getPermissions(type), new CoreActivity.PermissionResultCallback() {
            @Override
            public void onPermissionsResult(int[] grantResults) {
                // An empty result, as when the request is interrupted, counts as denied.
                boolean granted = grantResults.length > 0;
                for (int result : grantResults) {
                    granted &= (result == PackageManager.PERMISSION_GRANTED);
                }
                callback.onLoaded(granted);
            }
        });
    }

    /**
     * Whether media of the kind can be read with its original data, location included (API 29+).
     */
    public static boolean isEnabled(Context context, int type) {
        return Build.VERSION.SDK_INT >= 29 && hasPermission(context, type)
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_MEDIA_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Whether the URI is a media store entry of the kind.
     */
    public static boolean isSupported(Uri uri, int type) {
        if (uri == null || !"content".equals(uri.getScheme()) || !isInternalUri(uri)) {
            return false;
        }
        String path = uri.getPath();
        if (path == null) {
            return false;
        }
        // Only kinds 0 and 1 can match, so kind 9 is never a media store entry.
        return (type == 0 && path.contains("/images/")) || (type == 1 && path.contains("/video/"));
    }

    /**
     * Whether the URI belongs to the device's media store.
     */
    public static boolean isInternalUri(Uri uri) {
        // uri must not be null.
        return "media".equals(uri.getAuthority());
    }

    public static void load(Context context, int type, Uri uri, boolean ask, boolean persistable, ImageLoadCallback callback) {
        ArrayList uris = new ArrayList();
        uris.add(uri);
        load(context, type, uris, ask, persistable, callback);
    }

    /**
     * Keeps the grants of persistable document URIs, and when ask is set (URIs that may have lost
     * their grant, as restored or shared ones) asks for the kind's permission if a file or media
     * URI needs it. Calls back with whether they can be read.
     */
    public static void load(Context context, int type, ArrayList uris, boolean ask, boolean persistable, ImageLoadCallback callback) {
        boolean needsPermission = false;
        for (Object object : uris) {
            Uri uri = (Uri) object;
            if (uri == null) {
                continue;
            }
            // Media store URIs are excluded here, because the kind's permission covers them
            // instead.
            if (persistable && "content".equals(uri.getScheme()) && !isInternalUri(uri)) {
                try {
                    context.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } catch (Exception e) {
                    // Only URIs granted with the persistable flag can be kept.
                    Logger.debug("ImageLoader", "not persistable: " + uri);
                }
            }
            if (ask && ("file".equals(uri.getScheme()) || isSupported(uri, type))) {
                needsPermission = true;
            }
        }
        // The callback may come later, after the user answers, or at once.
        if (needsPermission && !hasPermission(context, type)) {
            requestPermission(context, type, callback);
        } else {
            // When ask is false, success is reported without checking any permission.
            callback.onLoaded(true);
        }
    }
}
