package app.activity;

import android.graphics.Color;

import java.util.HashMap;
import java.util.Map;

import app.database.SettingsDatabase;
import app.exif.ExifManager;
import app.exif.ImageMetadata;
import lib.image.bitmap.LBitmapCodec;
import app.storage.StorageUtils;

/**
 * Output preferences for a preset, read with defaults in the constructor and written back by
 * saveSettings under the same keys.
 */
public class OutputSettings extends ImageOptionsView.ExportOptions {
    /**
     * The overwrite flag uses a different key when StorageFileChecker.SUPPORTED is true, so the
     * two modes do not share a stored value.
     */
    private static final String OVERWRITE_NAME = StorageFileChecker.SUPPORTED ? "Overwrite2" : "Overwrite";
    public final ImageMetadata exifWriter;
    public String directory;
    public String filename;
    public long serialNumber;
    public boolean overwrite;
    public LBitmapCodec.ImageFormat format2;
    public int quality;
    public int backgroundColor;
    public StorageFileChecker existingFileChecker;
    public Map extraTags;
    public String workDirectory;
    public boolean skipExisting;

    public OutputSettings(SettingsDatabase.PresetEntry prefs) {
        this.extraTags = new HashMap();
        this.existingFileChecker = new StorageFileChecker();
        this.directory = prefs.getString("Directory", StorageUtils.getPublicStorageDir("output"));
        this.filename = prefs.getString("Filename", "{#name#}");
        // The serial number starts at 1 when nothing has been stored.
        this.serialNumber = prefs.getLong("SerialNumber", 1L);
        this.overwrite = prefs.getBoolean(OVERWRITE_NAME, false);
        this.format2 = LBitmapCodec.formatFromName(
            prefs.getString("Format", LBitmapCodec.formatLabel(LBitmapCodec.ImageFormat.JPEG)));
        this.quality = prefs.getInt("Quality", 95);
        this.backgroundColor = Color.BLACK;
        this.exifWriter = new ImageMetadata();
        this.exifWriter.reset();
        this.format = ExifManager.parseWriteMode(
            prefs.getString("ExifMode", ExifManager.formatWriteMode(1, true)), true);
        parseOptions(prefs.getString("ExifOptions", ""));
    }

    public void saveSettings(SettingsDatabase.PresetEntry prefs) {
        prefs.putString("Directory", this.directory);
        prefs.putString("Filename", this.filename);
        prefs.putLong("SerialNumber", this.serialNumber);
        prefs.putBoolean(OVERWRITE_NAME, this.overwrite);
        prefs.putString("Format", LBitmapCodec.formatLabel(this.format2));
        // Quality is stored only for formats that use it, so the last stored value is kept when
        // switching to one that does not.
        if (LBitmapCodec.supportsQuality(this.format2)) {
            prefs.putInt("Quality", this.quality);
        }
        prefs.putString("ExifMode", ExifManager.formatWriteMode(this.format, true));
        prefs.putString("ExifOptions", toQueryString());
    }
}
