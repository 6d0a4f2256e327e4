/*
 * Saves the bitmap that a SaveListener supplies and reports the outcome back to that listener.
 * configure picks the quality and background for each format. saveBitmap encodes the image into an
 * app files directory, can write a metadata-bearing copy, and records the kept file's path,
 * dimensions, size, modification time and a loaded ExifManager. Completion is posted through a
 * WeakHandler as message 0 or 1, so onMessage2 runs later: it may start an intent, then builds an
 * ImageItem from the recorded state and calls listener.onSaved. Subclasses implement execute, and
 * saveState/restoreState round-trip the configuration and saved-file fields through a Bundle.
 */
package app.activity;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Size;
import android.view.View;

import java.io.File;
import java.util.Map;

import app.curve.ImageInfo;
import errno.Errno;
import app.exif.ColorProfile;
import app.exif.ExifManager;
import app.exif.Resolution;
import app.fs.FileOps;
import lib.exception.LErrnoException;
import lib.exception.LException;
import lib.exception.LExternalStorageAccessException;
import lib.image.bitmap.LBitmapCodec;
import lib.image.bitmap.LBitmapCodec.ImageFormat;
import lib.widget.ErrorReports;
import lib.widget.SnackbarHelper;
import logging.Logger;
import app.storage.StorageUtils;
import app.storage2.FormatUtils;
import app.storage2.TemplateFormatter;
import app.storage2.WeakHandler;
import app.stringkeys.ResourceUtils;

public abstract class BaseImageSaver implements WeakHandler.MessageListener {
    private final Context context;

    private final String label;
    private final String name;
    /**
     * Output settings written by configure or restoreState and read by saveBitmap and the
     * media-store helpers.
     */
    private String fileName;
    private ImageFormat format;
    private int quality;
    private int backgroundColor;
    private int exifMode;
    private long options;
    private int iccProfileId;

    /**
     * Describes the last kept output file; refreshFileInfo derives fileSize and savedModified from
     * savedPath, and they are 0 when there is none.
     */
    private String savedPath;
    private int savedWidth, savedHeight;
    private long fileSize, savedModified;
    /**
     * A single final instance: configure and restoreState update it in place, and saveBitmap
     * passes it to the metadata writer and to onSettingsChanged.
     */
    private final Resolution settings = new Resolution();
    private Map exifData;

    private final int requestCode;
    private SaveListener listener;
    /**
     * Posts completion messages to onMessage2, which acts only on messages from this handler with
     * what 0 or 1.
     */
    private final WeakHandler handler = new WeakHandler(this);
    /**
     * ExifManager loaded from savedPath by refreshFileInfo. It supplies the metadata fields of the
     * next ImageItem and the media-store date taken, and is set to null once a result has been
     * built.
     */
    private ExifManager writer;
    /**
     * URI reported in the next result. launchIntent clears it, showMessage and completeWithUri set
     * it, and onMessage2 resets it after use.
     */
    private Uri pendingUri;
    private String caption;

    /**
     * The label resource is resolved once here. configure then sets defaults: UNKNOWN format falls
     * into the final branch, quality 0, black background, exifMode 1, and cleared resolution
     * settings.
     */
    public BaseImageSaver(Context context, String name, int labelId, int requestCode) {
        this.context = context;
        this.name = name;
        this.label = ResourceUtils.getString(context, labelId);
        this.requestCode = requestCode;
        configure("", ImageFormat.UNKNOWN, 0, Color.BLACK, 1, 0, 0, null);
    }

    public void setExifData(Map exifData) {
        this.exifData = exifData;
    }

    /**
     * The format decides which arguments are kept. JPEG and PDF keep both quality and background.
     * PNG forces quality 100 and a black background. GIF forces quality 100 but keeps the
     * background. WEBP keeps quality and forces black. Any other format is stored as UNKNOWN with
     * black. For example, PNG with quality 80 and white is stored as 100 and BLACK.
     */
    public void configure(String fileName, ImageFormat imageFormat, int quality,
                          int backgroundColor, int exifMode, long options, int iccProfileId,
                          Resolution settings) {
        this.fileName = fileName;
        if (imageFormat == ImageFormat.JPEG) {
            this.format = imageFormat;
            this.quality = quality;
            this.backgroundColor = backgroundColor;
        } else if (imageFormat == ImageFormat.PNG) {
            this.format = imageFormat;
            this.quality = 100;
            this.backgroundColor = Color.BLACK;
        } else if (imageFormat == ImageFormat.GIF) {
            this.format = imageFormat;
            this.quality = 100;
            this.backgroundColor = backgroundColor;
        } else if (imageFormat == ImageFormat.WEBP) {
            this.format = imageFormat;
            this.quality = quality;
            this.backgroundColor = Color.BLACK;
        } else if (imageFormat == ImageFormat.PDF) {
            this.format = imageFormat;
            this.quality = quality;
            this.backgroundColor = backgroundColor;
        } else {
            this.format = ImageFormat.UNKNOWN;
            this.quality = quality;
            this.backgroundColor = Color.BLACK;
        }
        this.exifMode = exifMode;
        this.options = options;
        this.iccProfileId = iccProfileId;
        // A null settings argument resets the owned Resolution; a non-null one goes through
        // copyFrom instead of replacing the final reference.
        if (settings != null) {
            this.settings.copyFrom(settings);
        } else {
            this.settings.clear();
        }
    }

    public void setListener(SaveListener listener) {
        this.listener = listener;
    }

    protected void notifyChosenFileName(String fileName) {
        if (listener != null) listener.onFileNameChosen(getName(), fileName);
    }

    /**
     * Forgets the saved path but records the current bitmap's dimensions, or 0x0 without one.
     * refreshFileInfo then zeroes size and modification time and drops the writer.
     */
    protected final void clearSavedFile() {
        Bitmap bitmap = getBitmap();
        savedPath = null;
        savedWidth = (bitmap != null) ? bitmap.getWidth() : 0;
        savedHeight = (bitmap != null) ? bitmap.getHeight() : 0;
        refreshFileInfo();
    }

    /**
     * listener must already be set, because getClickListener is called on it directly. The
     * snackbar shows action text from resource 372 only when a click listener is returned.
     */
    protected void showMessage(int formatId, Uri uri) {
        View.OnClickListener listener1 = listener.getClickListener();
        if (listener1 != null) {
            SnackbarHelper.showResourceWithAction(context, formatId, -1,
                    ResourceUtils.getString(context, 372), listener1);
        } else {
            SnackbarHelper.showResource(context, formatId, -1);
        }
        // pendingUri is stored before the message is posted, so onMessage2 can place it in the
        // result when it runs.
        pendingUri = uri;
        handler.sendEmptyMessage(0);
    }

    /**
     * Returns the path of the file that was kept: the plain encode, or the metadata copy when the
     * metadata write returns a positive result.
     */
    protected String saveBitmap(String suffix) throws LException {
        Bitmap bitmap = getBitmap();
        if (bitmap != null) {
            Logger.debug(name, "saveBitmap: format=" + format + ",quality=" + quality +
                    ",width=" + bitmap.getWidth() + ",height=" + bitmap.getHeight() +
                    ",config=" + bitmap.getConfig());
        } else {
            Logger.debug(name, "saveBitmap: format=" + format + ",quality=" + quality +
                    ",bitmap=null");
        }
        // Names the outputs from the suffix: "a" gives "/image_a.dat" and "/image_a_exif.dat", and
        // null gives "/image.dat" and "/image_exif.dat".
        String data = "/image" + ((suffix != null) ? ("_" + suffix) : "") + ".dat";
        String exif = "/image" + ((suffix != null) ? ("_" + suffix) : "") + "_exif" +
                ".dat";
        String dir, path;
        // The external "save" directory is tried first. If it is not writable, or the encode there
        // throws an LException, the encode is repeated in the internal directory, and an
        // LException from that second attempt propagates to the caller.
        try {
            path = dir = StorageUtils.getExternalFilesDirectory(getContext(), "save",
                    null, true);
            File file = new File(path);
            if (!file.canWrite()) {
                throw new LErrnoException(Errno.EPERM, "not writable path: " + path);
            }
            path = dir + data;
            LBitmapCodec.saveBitmap(bitmap, path, format, quality, backgroundColor, exifData);
        } catch (LException ignored) {
            path = dir = StorageUtils.getInternalFilesDirectory(getContext(), "save",
                    null, true);
            path = dir + data;
            LBitmapCodec.saveBitmap(bitmap, path, format, quality, backgroundColor, exifData);
        }
        int resample = 1;
        // For formats that ExifManager does not support, the plain encode is kept and no metadata
        // is written.
        if (!ExifManager.isSupportedFormat(format)) {
            applySavedFile(bitmap, path);
            return path;
        }
        // copy EXIF
        ExifManager metadata = getImageOptions().getMetadata();
        metadata.setDimensions(bitmap.getWidth(), bitmap.getHeight(), resample);
        metadata.setColorSpace(1);
        metadata.setResolution(settings);
        String path2 = dir + exif;
        // Reads the plain file at path and writes the copy to path2. A result of zero or below
        // keeps path, and path2 is not returned.
        int result = metadata.save(context, null, path, path2, exifMode, options,
                ColorProfile.createFor(iccProfileId, format), false);
        if (result < 0) {
            applySavedFile(bitmap, path);
            return path;
        }
        if (result == 0) {
            applySavedFile(bitmap, path);
            return path;
        }
        // After a positive result the copy is recorded before the plain file is deleted. Only JPEG
        // and PNG saves also push the settings to the listener.
        applySavedFile(bitmap, path2);
        if (ExifManager.isJpegOrPng(format)) {
            dispatchSettings();
        }
        FileOps.deletePathQuietly(path);
        return path2;
    }

    /**
     * Catches and logs anything the listener throws, so a failing callback cannot interrupt
     * saveBitmap.
     */
    private void dispatchSettings() {
        if (listener != null) {
            try {
                listener.onSettingsChanged(settings);
            } catch (Throwable e) {
                Logger.error(e);
            }
        }
    }

    private void applySavedFile(Bitmap bitmap, String path) {
        savedPath = path;
        savedWidth = (bitmap != null) ? bitmap.getWidth() : 0;
        savedHeight = (bitmap != null) ? bitmap.getHeight() : 0;
        refreshFileInfo();
    }

    /**
     * File.length and lastModified return 0 for a missing file. The ExifManager is rebuilt from a
     * file URI each time a path is present.
     */
    private void refreshFileInfo() {
        if (savedPath != null) {
            File file = new File(savedPath);
            fileSize = file.length();
            savedModified = file.lastModified();
            writer = new ExifManager();
            writer.load(getContext(), Uri.fromFile(new File(savedPath)));
        } else {
            fileSize = savedModified = 0;
            writer = null;
        }
    }

    /**
     * Clears pendingUri so the result built after the intent starts has empty URI fields, and
     * keeps the caption for that result's label text.
     */
    protected void launchIntent(Intent intent, String caption) {
        pendingUri = null;
        this.caption = caption;
        handler.sendMessage(handler.obtainMessage(1, intent));
    }

    protected void completeWithUri(Uri outputUri) {
        pendingUri = outputUri;
        handler.sendEmptyMessage(0);
    }

    public abstract void execute();

    /**
     * Message 1 first starts the attached intent. If starting it fails, error 45 is shown and the
     * method returns without notifying the listener. Message 0 goes straight to building the
     * result.
     */
    @Override
    public void onMessage2(WeakHandler target, Message msg) {
        if (target != handler) return;
        if (msg.what != 0 && msg.what != 1) return;
        if (msg.what == 1) {
            Intent intent = (Intent) msg.obj;
            if (intent != null) {
                try {
                    getContext().startActivity(intent);
                } catch (Exception e) {
                    ErrorReports.showError(getContext(), 45, LException.wrap(e), true);
                    return;
                }
            }
        }
        if (listener == null) return;
        // When shouldBuildResult is false, onSaved receives null and none of the pending state is
        // cleared.
        ImageItem result = listener.shouldBuildResult() ? new ImageItem() : null;
        if (result != null) {
            if (pendingUri != null) {
                result.uri = pendingUri.toString();
                result.title = StorageUtils.getPathFromUri(context, pendingUri);
                result.album = StorageUtils.getDisplayName(context, pendingUri);
            } else {
                // Without a URI, the uri, title and album fields are set to empty strings, not
                // left null.
                result.uri = result.title = result.album = "";
            }
            result.path = getMimeType();
            result.dateTaken = savedModified;
            result.fileSize = fileSize;
            result.width = savedWidth;
            result.height = savedHeight;
            // The metadata fields are filled only when a saved file was loaded, that is after
            // saveBitmap or restoreState found a path.
            if (writer != null) {
                result.metadata = writer.getGpsInfo();
                result.gpsRedacted = writer.canHaveDng();
                result.formatDescription = ImageItem.describeFormat(context,
                        writer.getFormat(), writer);
                result.summary = writer.getIccName(context);
                result.isEditable = writer.isWritable();
                result.attributes = writer.getTagSections2(context);
                result.thumbnail = writer.getIptcInfo(context);
                result.extras = writer.getTagSections(context);
            }
            result.errorMessage = label + ((caption != null) ? (" - " + caption) : "");
            // Resets the per-save state so the next completion does not reuse this writer, URI or
            // caption.
            writer = null;
            pendingUri = null;
            caption = null;
            Logger.debug(name, "size=" + result.fileSize);
        }
        // Exceptions thrown by onSaved are swallowed, so the handler continues normally.
        try {
            listener.onSaved(result);
        } catch (Exception ignored) {
        }
    }

    /**
     * The check applies only when the format reports both maximum dimensions above zero. Exceeding
     * either one shows an error from template 402 and returns false; for example, a 120x80 bitmap
     * against a 100x100 limit fails on width.
     */
    @SuppressWarnings("ConstantConditions")
    public final boolean isWithinSizeLimit() {
        Size limit = LBitmapCodec.maxSize(format);
        int maxWidth = limit.getWidth();
        int maxHeight = limit.getHeight();
        if (maxWidth > 0 && maxHeight > 0) {
            Size size = getBitmapSize();
            int width = size.getWidth();
            int height = size.getHeight();
            if (width > maxWidth || height > maxHeight) {
                TemplateFormatter template = new TemplateFormatter(
                        ResourceUtils.getString(context, 402));
                template.set("format", LBitmapCodec.formatName(format));
                template.set("maxSize",
                        FormatUtils.formatSizeInt(maxWidth, maxHeight));
                ErrorReports.showError(context, template.format());
                return false;
            }
        }
        return true;
    }

    /**
     * The parent is everything before the last '/': "/a/b/c.jpg" gives "/a/b". A path with no
     * slash returns null and creates nothing. EEXIST from makeDirs is tolerated, and any other
     * errno is rethrown.
     */
    protected String ensureParentDir(Context context, String dstPath) throws LException {
        String parent = null;
        int separator = dstPath.lastIndexOf('/');
        if (separator >= 0) {
            parent = dstPath.substring(0, separator);
            try {
                FileOps.makeDirs(new File(parent));
            } catch (LException error) {
                if (Errno.getErrnoOf(error) != Errno.EEXIST) {
                    throw error;
                }
            }
        }
        return parent;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    protected Bitmap getBitmap() {
        return listener != null ? listener.getBitmap() : null;
    }

    public Map getExifData() {
        return exifData;
    }

    /**
     * Returns a 0x0 size when there is no listener or no bitmap, so isWithinSizeLimit passes in
     * that case.
     */
    protected Size getBitmapSize() {
        Bitmap bitmap = listener != null ? listener.getBitmap() : null;
        return bitmap != null ? new Size(bitmap.getWidth(), bitmap.getHeight())
                : new Size(0, 0);
    }

    protected Context getContext() {
        return context;
    }

    public String getFormatName() {
        return LBitmapCodec.fileExtension(format);
    }

    /**
     * Substitutes "unknown" when no file name has been set.
     */
    public String getFileName() {
        return (this.fileName == null ? "unknown" : this.fileName);
    }

    public ImageFormat getFormat() {
        return format;
    }

    public final int getRequestCode() {
        return requestCode;
    }

    /**
     * Falls back to a fresh ImageInfo so saveBitmap can still get metadata without a listener.
     */
    protected ImageInfo getImageOptions() {
        return (listener != null) ? listener.getImageOptions() : new ImageInfo();
    }

    public String getMimeType() {
        return LBitmapCodec.mimeType(format);
    }

    public final String getName() {
        return name;
    }

    public int getQuality() {
        return quality;
    }

    protected String getSavePath() {
        return listener != null ? this.listener.getSavePath(getName()) : null;
    }

    public final String getLabel() {
        return label;
    }

    /**
     * Returns null on API 29 and above, and for paths that StorageUtils treats as hidden.
     * Otherwise it inserts a row into the external Files collection. An insert failure is logged
     * and yields null, and the optional scan still runs.
     */
    protected Uri insertFileIntoMediaStore(String path, boolean checkNoMedia) {
        if (Build.VERSION.SDK_INT >= 29) return null;
        String dstPath = StorageUtils.canonicalPath(path);
        if (StorageUtils.isHiddenPath(dstPath)) {
            Logger.error(name, "insertFileIntoMediaStore: NoMediaPath: path=" + dstPath);
            return null;
        }
        File file = new File(dstPath);
        String displayName = file.getName();
        String title = StorageUtils.removeExtension(displayName);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Files.FileColumns.TITLE, title);
        values.put(MediaStore.Files.FileColumns.DISPLAY_NAME, displayName);
        values.put(MediaStore.Files.FileColumns.MIME_TYPE, getMimeType());
        values.put(MediaStore.Files.FileColumns.DATA, dstPath);
        values.put(MediaStore.Files.FileColumns.SIZE, file.length());
        Uri uri1 = null;
        try {
            ContentResolver contentResolver = getContext().getContentResolver();
            Uri url = MediaStore.Files.getContentUri("external");
            uri1 = contentResolver.insert(url, values);
        } catch (Throwable e) {
            Logger.error(name, "insertFileIntoMediaStore: error=" + e);
        }
        Logger.debug(name, "insertFileIntoMediaStore: uri=" + uri1);
        if (checkNoMedia) scanMediaFile(dstPath);
        return uri1;
    }

    /**
     * Like insertFileIntoMediaStore, but writes to the Images collection and also stores date
     * taken and orientation 0.
     */
    protected Uri insertImageIntoMediaStore(String path, boolean checkNoMedia) {
        if (Build.VERSION.SDK_INT >= 29) return null;
        String dstPath = StorageUtils.canonicalPath(path);
        if (StorageUtils.isHiddenPath(dstPath)) {
            Logger.error(name, "insertImageIntoMediaStore: NoMediaPath: path=" + dstPath);
            return null;
        }
        File file = new File(dstPath);
        String displayName = file.getName();
        String title = StorageUtils.removeExtension(displayName);
        // The date comes from the loaded writer. Without a writer, or with a parsed value of 0 or
        // below, the current time is used.
        long dateTaken = (writer != null ? writer.parseDateMillis(true, null) : 0);
        if (dateTaken <= 0) dateTaken = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, title);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, displayName);
        values.put(MediaStore.Images.Media.DATE_TAKEN, dateTaken);
        values.put(MediaStore.Images.Media.MIME_TYPE, getMimeType());
        values.put(MediaStore.Images.Media.ORIENTATION, 0);
        values.put(MediaStore.Images.Media.DATA, dstPath);
        values.put(MediaStore.Images.Media.SIZE, file.length());
        Uri uri1 = null;
        try {
            ContentResolver contentResolver = getContext().getContentResolver();
            Uri url = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            uri1 = contentResolver.insert(url, values);
        } catch (Throwable e) {
            Logger.error(name, "insertImageIntoMediaStore: error=" + e);
        }
        Logger.debug(name, "insertImageIntoMediaStore: uri=" + uri1);
        if (checkNoMedia) scanMediaFile(dstPath);
        return uri1;
    }

    /**
     * PDF and UNKNOWN are excluded.
     */
    public boolean isCommonImageFormat() {
        return format == ImageFormat.JPEG || format == ImageFormat.PNG
                || format == ImageFormat.GIF || format == ImageFormat.WEBP;
    }

    /**
     * Builds an event such as "<name>.<format name>.32" for an ARGB_8888 bitmap, or ".16" for
     * RGB_565 and ".X" for any other config. An unknown format contributes "X", and the bitmap
     * part is omitted when there is no listener or no bitmap.
     */
    public void logBitmapInfo() {
        String message = name + ".";
        if (format != ImageFormat.UNKNOWN) {
            message += LBitmapCodec.formatName(format);
        } else {
            message += "X";
        }
        if (listener != null) {
            Bitmap bitmap = listener.getBitmap();
            if (bitmap != null) {
                Bitmap.Config config = bitmap.getConfig();
                if (config == Bitmap.Config.ARGB_8888) {
                    message += ".32";
                } else if (config == Bitmap.Config.RGB_565) {
                    message += ".16";
                } else {
                    message += ".X";
                }
            }
        }
        Logger.logEvent(context, message);
    }

    /**
     * Reads the keys that saveState writes, then calls refreshFileInfo so that size, modification
     * time and the writer are re-derived from the restored path. exifData, listener, caption and
     * pendingUri are not part of the saved state.
     */
    public void restoreState(Bundle inState) {
        fileName = inState.getString("filename");
        format = LBitmapCodec.formatFromName(inState.getString("format"));
        quality = inState.getInt("quality");
        backgroundColor = inState.getInt("backgroundColor");
        exifMode = inState.getInt("exifMode");
        options = inState.getLong("options");
        iccProfileId = inState.getInt("iccProfileId");
        settings.parse(inState.getString("density"));
        savedPath = inState.getString("savedPath");
        savedWidth = inState.getInt("savedWidth");
        savedHeight = inState.getInt("savedHeight");
        refreshFileInfo();
    }

    /**
     * Deletes the file and forgets its path, but leaves the dimensions, size, timestamp and writer
     * untouched.
     */
    protected final void deleteSavedFile() {
        if (savedPath != null) {
            FileOps.deletePathQuietly(savedPath);
            savedPath = null;
        }
    }

    /**
     * The format is written with formatLabel and read back with formatFromName, so those two must
     * map to each other. Settings are stored as their serialized string and read back with parse.
     */
    public Bundle saveState() {
        Bundle outState = new Bundle();
        outState.putString("filename", fileName);
        outState.putString("format", LBitmapCodec.formatLabel(format));
        outState.putInt("quality", quality);
        outState.putInt("backgroundColor", backgroundColor);
        outState.putInt("exifMode", exifMode);
        outState.putLong("options", options);
        outState.putInt("iccProfileId", iccProfileId);
        outState.putString("density", settings.serialize());
        outState.putString("savedPath", savedPath);
        outState.putInt("savedWidth", savedWidth);
        outState.putInt("savedHeight", savedHeight);
        return outState;
    }

    /**
     * Calls release on the listener and ignores any exception it throws.
     */
    protected final void notifyCompleted() {
        if (listener != null) {
            try {
                listener.release();
            } catch (Exception ignored) {
            }
        }
    }

    protected void scanMediaFile(String fullPath) {
        StorageUtils.scanFile(getContext(), fullPath, null);
    }

    /**
     * Supplies the bitmap, image options, save paths and action listener, and receives the
     * file-name, settings, completion and release callbacks.
     */
    public interface SaveListener {
        ImageInfo getImageOptions();

        View.OnClickListener getClickListener();

        String getSavePath(String name);

        void onSaved(ImageItem result);

        void onSettingsChanged(Resolution result);

        boolean shouldBuildResult();

        Bitmap getBitmap();

        void onFileNameChosen(String name, String fileName);

        void release();
    }
}
