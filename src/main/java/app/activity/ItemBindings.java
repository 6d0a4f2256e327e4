/*
 * Static hooks for save-option items, key handling and shared views, none of which has behavior
 * here: every method returns null or false, or does nothing.
 */
package app.activity;

import android.content.Context;
import android.view.View;

import java.util.List;

import app.exif.Resolution;

public abstract class ItemBindings {
    public static String getItemTitle(SaveOptionsPanel.Host host, String defaultTitle) {
        // Ignores defaultTitle, so callers get null rather than the default.
        return null;
    }

    public static boolean isItemChecked(SaveOptionsPanel.Host host) {
        return false;
    }

    public static void bindItemIcon(SaveOptionsPanel.Host host, Resolution icon) {
    }

    public static void bindItemText(SaveOptionsPanel.Host host, String text, String hint) {
    }

    public static boolean isItemEnabled(SaveOptionsPanel.Host host) {
        return false;
    }

    public static void bindItemOptions(SaveOptionsPanel.Host host, ImageItem item) {
    }

    public static View.OnClickListener getItemClickListener(SaveOptionsPanel.Host host) {
        return null;
    }

    public static boolean isKeyHandled(Context context, int keyCode) {
        return false;
    }

    /**
     * Returns null, not an empty list, so callers must check before iterating.
     */
    public static List getSharedViews(Context context) {
        return null;
    }
}
