/*
 * Typed getters and setters over the SettingsDatabase singleton, one string key per preference,
 * for saving, background, canvas, window and storage options. Each getter passes a default to the
 * database read, and several getters then repair what they read: serial numbers are clamped, some
 * ranges are bounded, numeric codes are mapped to names, and on newer API levels some values are
 * fixed whatever is stored. Most setters store the value as given, so a getter's repair runs again
 * on every read. The serial number helpers keep the counters of all five Save targets within the
 * same non-negative bound.
 */
package app.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import androidx.core.util.Pair;

import app.application.LApplication;
import app.database.SettingsDatabase;
import app.storage.DeviceInfo;
import app.storage.StorageUtils;
import logging.Logger;

/**
 * Every member is static, so the class is used without instances.
 */
public abstract class AppSettings {
    /**
     * These defaults are computed once, when the class is loaded, and are then passed as fallbacks
     * to the matching database reads; later changes to storage do not update them.
     */
    public static final String defaultExternalLocation = StorageUtils.getPublicStorageDir(null);
    public static final String defaultDirectory = StorageUtils.getPhotoEditorDir(null, false);
    /**
     * Because + binds tighter than ?:, only the second branch gets defaultDirectory: on API 29 and
     * above the default is just "3:" with an empty path, and below it the default is "1:" followed
     * by defaultDirectory. getGalleryLocation parses either form.
     */
    public static final String defaultGalleryLocation = Build.VERSION.SDK_INT >= 29 ? "3:" : "1:" + defaultDirectory;
    public static final String defaultFontDirectory = StorageUtils.getExternalStorageRoot();

    /**
     * Clears the sign bit, then caps the result at sixteen nines, so the result is always in
     * 0..9999999999999999. Example: -1 & Long.MAX_VALUE gives Long.MAX_VALUE, which is capped to
     * 9999999999999999; 42 stays 42; 0 stays 0, even though the stored default is 1.
     */
    public static long clampSerialNumber(long j) {
        return Math.min(j & Long.MAX_VALUE, 9999999999999999L);
    }

    public static long getStorageSerialNumber() {
        // Both the read and the write clamp, so a value put under this key by other code still
        // comes back in range. The External, Camera, Gallery and New counters repeat the same
        // pattern with their own keys.
        return clampSerialNumber(SettingsDatabase.getInstance().getLong("Home.Save.Storage.SerialNumber", 1L));
    }

    public static void setStorageSerialNumber(long j) {
        // The value is clamped before storing, so passing a negative number stores a large
        // positive one, as traced in clampSerialNumber.
        SettingsDatabase.getInstance().putLong("Home.Save.Storage.SerialNumber", clampSerialNumber(j));
    }

    public static String getStorageFilename() {
        // The Storage and External targets default to the {#name#} template, while Camera, Gallery
        // and New default to the date and time template.
        return SettingsDatabase.getInstance().getString("Home.Save.Storage.Filename", "{#name#}");
    }

    public static void setStorageFilename(String str) {
        SettingsDatabase.getInstance().putString("Home.Save.Storage.Filename", str);
    }

    public static long getExternalSerialNumber() {
        return clampSerialNumber(SettingsDatabase.getInstance().getLong("Home.Save.ExternalSerialNumber", 1L));
    }

    public static void setExternalSerialNumber(long j) {
        SettingsDatabase.getInstance().putLong("Home.Save.ExternalSerialNumber", clampSerialNumber(j));
    }

    public static String getExternalFilename() {
        return SettingsDatabase.getInstance().getString("Home.Save.ExternalFilename", "{#name#}");
    }

    public static void setExternalFilename(String str) {
        SettingsDatabase.getInstance().putString("Home.Save.ExternalFilename", str);
    }

    public static String getExternalLocation() {
        // The fallback is defaultExternalLocation, which was fixed when the class was loaded.
        return SettingsDatabase.getInstance().getString("Home.Save.ExternalLocation", defaultExternalLocation);
    }

    public static void setExternalLocation(String str) {
        SettingsDatabase.getInstance().putString("Home.Save.ExternalLocation", str);
    }

    public static long getCameraSerialNumber() {
        return clampSerialNumber(SettingsDatabase.getInstance().getLong("Home.Save.CameraSerialNumber", 1L));
    }

    public static void setCameraSerialNumber(long j) {
        SettingsDatabase.getInstance().putLong("Home.Save.CameraSerialNumber", clampSerialNumber(j));
    }

    public static String getCameraFilename() {
        return SettingsDatabase.getInstance().getString("Home.Save.CameraFilename", "IMG_{#date#}_{#time#}");
    }

    public static void setCameraFilename(String str) {
        SettingsDatabase.getInstance().putString("Home.Save.CameraFilename", str);
    }

    public static long getGallerySerialNumber() {
        return clampSerialNumber(SettingsDatabase.getInstance().getLong("Home.Save.GallerySerialNumber", 1L));
    }

    public static void setGallerySerialNumber(long j) {
        SettingsDatabase.getInstance().putLong("Home.Save.GallerySerialNumber", clampSerialNumber(j));
    }

    public static String getGalleryFilename() {
        return SettingsDatabase.getInstance().getString("Home.Save.GalleryFilename", "IMG_{#date#}_{#time#}");
    }

    public static void setGalleryFilename(String str) {
        SettingsDatabase.getInstance().putString("Home.Save.GalleryFilename", str);
    }

    /**
     * Parses the "<number>:<path>" pair that setGalleryLocation writes; 58 is the char code of the
     * colon. The pair starts as (1, defaultDirectory) and is returned whole when there is no colon
     * or the colon is the first character. Examples: "3:" gives (3, ""), "2: /x " gives (2, "/x"),
     * and "abc:/x" gives (1, "/x").
     */
    public static Pair<Integer, String> getGalleryLocation() {
        String string = SettingsDatabase.getInstance().getString("Home.Save.GalleryLocation", defaultGalleryLocation);
        String str = defaultDirectory;
        int parseInt = 1;
        // The split is at the first colon, so any later colons stay part of the path.
        int indexOf = string.indexOf(58);
        if (indexOf > 0) {
            try {
                // When the prefix is not a number, the error is logged and the number stays 1, but
                // the path after the colon is still used.
                parseInt = Integer.parseInt(string.substring(0, indexOf));
            } catch (Exception e) {
                Logger.error(e);
            }
            str = string.substring(indexOf + 1).trim();
        }
        return Pair.create(parseInt, str);
    }

    public static void setGalleryLocation(int i, String str) {
        // Only the path is trimmed; the number is written as is. str must not be null, because
        // trim is called on it.
        SettingsDatabase.getInstance().putString("Home.Save.GalleryLocation", i + ":" + str.trim());
    }


    public static long getNewSerialNumber() {
        return clampSerialNumber(SettingsDatabase.getInstance().getLong("Home.Save.NewSerialNumber", 1L));
    }

    public static void setNewSerialNumber(long j) {
        SettingsDatabase.getInstance().putLong("Home.Save.NewSerialNumber", clampSerialNumber(j));
    }

    public static String getNewFilename() {
        return SettingsDatabase.getInstance().getString("Home.Save.NewFilename", "IMG_{#date#}_{#time#}");
    }

    public static void setNewFilename(String str) {
        SettingsDatabase.getInstance().putString("Home.Save.NewFilename", str);
    }

    /**
     * Both helpers clamp their input first, then step within the range: 0 stays 0 instead of going
     * negative, and in nextSerialNumber the cap 9999999999999999 stays there. For example,
     * previousSerialNumber(-1) clamps to 9999999999999999 and returns 9999999999999998.
     */
    public static long previousSerialNumber(long j) {
        long clampSerialNumber = clampSerialNumber(j);
        return clampSerialNumber > 0 ? clampSerialNumber - 1 : clampSerialNumber;
    }

    public static long nextSerialNumber(long j) {
        long clampSerialNumber = clampSerialNumber(j);
        return clampSerialNumber < 9999999999999999L ? clampSerialNumber + 1 : clampSerialNumber;
    }

    public static int getQualityMin() {
        // Bounded to 1..30 on both read and write, so a stored 0 reads as 1 and a stored 50 reads
        // as 30.
        return Math.max(Math.min(SettingsDatabase.getInstance().getInt("Home.Save.Quality.Min", 30), 30), 1);
    }

    public static void setQualityMin(int i) {
        // The same bounds are applied before storing, so the stored value is already in range.
        SettingsDatabase.getInstance().putInt("Home.Save.Quality.Min", Math.max(Math.min(i, 30), 1));
    }

    public static int getDefaultBackgroundColor() {
        return SettingsDatabase.getInstance().getInt("Home.Save.DefaultBackgroundColor", -16777216);
    }

    public static void setDefaultBackgroundColor(int i) {
        SettingsDatabase.getInstance().putInt("Home.Save.DefaultBackgroundColor", i);
    }

    public static int getPdfBackgroundColor() {
        return SettingsDatabase.getInstance().getInt("Home.Save.Pdf.BackgroundColor", -16777216);
    }

    public static void setPdfBackgroundColor(int i) {
        SettingsDatabase.getInstance().putInt("Home.Save.Pdf.BackgroundColor", i);
    }

    public static int getPdfSubsampling() {
        return SettingsDatabase.getInstance().getInt("Home.Save.Pdf.Subsampling", 444);
    }

    public static void setPdfSubsampling(int i) {
        SettingsDatabase.getInstance().putInt("Home.Save.Pdf.Subsampling", i);
    }

    public static int getJpegSubsampling() {
        return SettingsDatabase.getInstance().getInt("Home.Save.Jpeg.Subsampling", 444);
    }

    public static void setJpegSubsampling(int i) {
        SettingsDatabase.getInstance().putInt("Home.Save.Jpeg.Subsampling", i);
    }

    public static int getGifBackgroundColor() {
        return SettingsDatabase.getInstance().getInt("Home.Save.Gif.BackgroundColor", -16777216);
    }

    public static void setGifBackgroundColor(int i) {
        SettingsDatabase.getInstance().putInt("Home.Save.Gif.BackgroundColor", i);
    }

    public static String getGifColorMode() {
        return SettingsDatabase.getInstance().getString("Home.Save.Gif.ColorMode", "");
    }

    public static void setGifColorMode(String str) {
        SettingsDatabase.getInstance().putString("Home.Save.Gif.ColorMode", str);
    }

    public static int getWebpCompressionType() {
        return SettingsDatabase.getInstance().getInt("Home.Save.Webp.CompressionType", 0);
    }

    public static void setWebpCompressionType(int i) {
        SettingsDatabase.getInstance().putInt("Home.Save.Webp.CompressionType", i);
    }


    public static String getCheckerboardColor() {
        return SettingsDatabase.getInstance().getString("Home.Background.Checkerboard.Color", "");
    }

    public static void setCheckerboardColor(String str) {
        SettingsDatabase.getInstance().putString("Home.Background.Checkerboard.Color", str);
    }

    public static int getCheckerboardSize() {
        return SettingsDatabase.getInstance().getInt("Home.Background.Checkerboard.Size", 100);
    }

    public static void setCheckerboardSize(int i) {
        SettingsDatabase.getInstance().putInt("Home.Background.Checkerboard.Size", i);
    }

    public static String getGridColor() {
        return SettingsDatabase.getInstance().getString("Home.Background.Grid.Color", "");
    }

    public static void setGridColor(String str) {
        SettingsDatabase.getInstance().putString("Home.Background.Grid.Color", str);
    }

    public static String getGridSize() {
        return SettingsDatabase.getInstance().getString("Home.Background.Grid.Size", "");
    }

    public static void setGridSize(String str) {
        SettingsDatabase.getInstance().putString("Home.Background.Grid.Size", str);
    }

    public static String getGridPosition() {
        return SettingsDatabase.getInstance().getString("Home.Background.Grid.Position", "");
    }

    public static void setGridPosition(String str) {
        SettingsDatabase.getInstance().putString("Home.Background.Grid.Position", str);
    }

    public static String getBackgroundMode() {
        String string = SettingsDatabase.getInstance().getString("Home.Background.Mode", "");
        // The stored codes "1", "2" and "3" read as "box", "checkerboard" and "grid"; any other
        // stored text is returned unchanged. setBackgroundMode stores whatever it is given, names
        // or codes.
        return "1".equals(string) ? "box" : "2".equals(string) ? "checkerboard" : "3".equals(string) ? "grid" : string;
    }

    public static void setBackgroundMode(String str) {
        SettingsDatabase.getInstance().putString("Home.Background.Mode", str);
    }



    public static String getThumbnailScaleMode() {
        return SettingsDatabase.getInstance().getString("Home.Thumbnail.ScaleMode", "");
    }

    public static void setThumbnailScaleMode(String str) {
        SettingsDatabase.getInstance().putString("Home.Thumbnail.ScaleMode", str);
    }

    public static int getMaxResolutionRatio() {
        // Bounded to 50..100 only on read, because setMaxResolutionRatio stores the raw value. A
        // stored 200 therefore reads back as 100, and a stored 10 reads as 50.
        return Math.min(Math.max(SettingsDatabase.getInstance().getInt("Home.MaxResolutionRatio", 100), 50), 100);
    }

    public static void setMaxResolutionRatio(int i) {
        SettingsDatabase.getInstance().putInt("Home.MaxResolutionRatio", i);
    }

    public static int getBrightness() {
        return SettingsDatabase.getInstance().getInt("Home.Brightness", -1);
    }

    public static void setBrightness(int i) {
        SettingsDatabase.getInstance().putInt("Home.Brightness", i);
    }

    public static int getFolderPicker() {
        // From API 29 on, the stored choice is ignored and 0 is returned, although setFolderPicker
        // still writes it.
        if (Build.VERSION.SDK_INT >= 29) {
            return 0;
        }
        return SettingsDatabase.getInstance().getInt("Home.FolderPicker", 0);
    }

    public static void setFolderPicker(int i) {
        SettingsDatabase.getInstance().putInt("Home.FolderPicker", i);
    }

    /**
     * z selects the multi-window key, whose default is 2, instead of the normal key, whose default
     * is 0. Any stored value other than 0, 1 or 2 reads as 0 under both keys, not as that key's
     * default; for example, a stored 7 under the multi-window key gives 0.
     */
    public static int getPanelPosition(boolean z) {
        int i;
        if (z) {
            i = SettingsDatabase.getInstance().getInt("Home.PanelPosition.MultiWindow", 2);
        } else {
            i = SettingsDatabase.getInstance().getInt("Home.PanelPosition", 0);
        }
        if (i == 0 || i == 1 || i == 2) {
            return i;
        }
        return 0;
    }

    public static void setPanelPosition(boolean z, int i) {
        // Any int is stored; out-of-range values are only repaired when getPanelPosition reads
        // them.
        SettingsDatabase.getInstance().putInt(z ? "Home.PanelPosition.MultiWindow" : "Home.PanelPosition", i);
    }

    public static String getMagnifierList() {
        return SettingsDatabase.getInstance().getString("Home.Magnifier.List", "");
    }

    public static void setMagnifierList(String str) {
        SettingsDatabase.getInstance().putString("Home.Magnifier.List", str);
    }

    public static boolean magnifierListContains(String str) {
        // This is a plain substring test on the whole stored list, so a short id can also match
        // inside a longer entry: "ab" is found in "xabc". A null list gives false.
        String magnifierList = getMagnifierList();
        if (magnifierList != null) {
            return magnifierList.contains(str);
        }
        return false;
    }

    public static int getMagnifierSize() {
        int i = SettingsDatabase.getInstance().getInt("Home.Magnifier.Size", 80);
        // Values below 30 fall back to 80 instead of being raised to 30. The setter stores any
        // value, so a stored 20 reads as 80.
        if (i >= 30) {
            return i;
        }
        return 80;
    }

    public static void setMagnifierSize(int i) {
        SettingsDatabase.getInstance().putInt("Home.Magnifier.Size", i);
    }

    public static String getMenuOrder() {
        return SettingsDatabase.getInstance().getString("Home.MenuOrder", "");
    }

    public static void setMenuOrder(String str) {
        SettingsDatabase.getInstance().putString("Home.MenuOrder", str);
    }

    public static int getCanvasBackgroundColor() {
        return SettingsDatabase.getInstance().getInt("Home.Canvas.BackgroundColor", -16777216);
    }

    public static void setCanvasBackgroundColor(int i) {
        SettingsDatabase.getInstance().putInt("Home.Canvas.BackgroundColor", i);
    }

    public static String getForceBitmapInterpolation() {
        String string = SettingsDatabase.getInstance().getString("Home.Canvas.ForceBitmapInterpolation", "");
        // A stored "0" becomes the empty string and "1" becomes "on"; any other stored text passes
        // through unchanged.
        return !"0".equals(string) ? "1".equals(string) ? "on" : string : "";
    }

    public static void setForceBitmapInterpolation(String str) {
        SettingsDatabase.getInstance().putString("Home.Canvas.ForceBitmapInterpolation", str);
    }

    public static String getTheme() {
        return SettingsDatabase.getInstance().getString("Theme", "");
    }

    public static void setTheme(String str) {
        SettingsDatabase.getInstance().putString("Theme", str);
    }

    public static boolean isShowStatusBar(Context context) {
        // The fallback passed to the read comes from DeviceInfo.isChromebook, which is why this
        // getter needs a context.
        return SettingsDatabase.getInstance().getBoolean("Window.ShowStatusBar", DeviceInfo.isChromebook(context));
    }

    public static void setShowStatusBar(boolean z) {
        SettingsDatabase.getInstance().putBoolean("Window.ShowStatusBar", z);
    }

    public static boolean isHardwareAcceleration() {
        return SettingsDatabase.getInstance().getBoolean("Window.HardwareAcceleration", true);
    }

    public static void setHardwareAcceleration(boolean z) {
        SettingsDatabase.getInstance().putBoolean("Window.HardwareAcceleration", z);
    }

    public static int getUndoEnabled() {
        return SettingsDatabase.getInstance().getInt("Home.Undo.Enabled", 1);
    }

    public static void setUndoEnabled(int i) {
        SettingsDatabase.getInstance().putInt("Home.Undo.Enabled", i);
    }

    public static int getRecentMax() {
        return SettingsDatabase.getInstance().getInt("Home.Recent.Max", 5);
    }

    public static void setRecentMax(int i) {
        SettingsDatabase.getInstance().putInt("Home.Recent.Max", i);
    }

    public static String getSamplingMode() {
        return SettingsDatabase.getInstance().getString("Home.SamplingMode", "Ask");
    }

    public static void setSamplingMode(String str) {
        SettingsDatabase.getInstance().putString("Home.SamplingMode", str);
    }

    public static boolean isSafEnabled() {
        // From API 29 on, this returns true and the stored flag is ignored; setSafEnabled still
        // writes the flag, and it is read only below API 29.
        if (Build.VERSION.SDK_INT >= 29) {
            return true;
        }
        return SettingsDatabase.getInstance().getBoolean("Home.Saf.Enabled", true);
    }

    public static void setSafEnabled(boolean z) {
        SettingsDatabase.getInstance().putBoolean("Home.Saf.Enabled", z);
    }

    public static String getFontDirectory() {
        return SettingsDatabase.getInstance().getString("Object.FontDirectory", defaultFontDirectory);
    }

    public static void setFontDirectory(String str) {
        SettingsDatabase.getInstance().putString("Object.FontDirectory", str);
    }

    /**
     * Whether paths outside the app's own folders can be written: only with the legacy storage
     * permission, below API 30.
     */
    public static boolean hasStorageAccess() {
        // The permission check uses the application context from LApplication, so callers pass no
        // context.
        return Build.VERSION.SDK_INT < 30 && ContextCompat.checkSelfPermission(LApplication.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Opens the system settings page of this app, where its permissions are granted.
     */
    public static void open(Context context, boolean newTask) {
        // The package Uri is built from this app's package name, which tells the details-settings
        // action which app's page to open.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.getPackageName(), null));
        if (newTask) {
            // When context is not an Activity, Android only starts an activity from it as a new
            // task, so callers outside an activity pass true.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            // A missing settings activity or any other failure is logged, not thrown, so callers
            // get no sign that the page did not open.
            context.startActivity(intent);
        } catch (Exception e) {
            Logger.error(e);
        }
    }
}
