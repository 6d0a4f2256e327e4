/*
 * Keeps a disk-backed store of JPEG thumbnails in a ThumbnailDatabase, keyed by the source URI
 * string, with access serialized on one static lock. init chooses the cache directory and opens
 * the database; getThumbnail looks up an entry and revalidates it against the source's
 * modification time and size when it is stale. On a miss it loads, downscales, orients, compresses
 * and stores a new thumbnail, then decodes it at the requested size. Failures are saved as
 * zero-size entries so they are not retried at once, markAccess forces later revalidation, and
 * trimIfNeeded evicts the oldest entries past a size cap.
 */
package app.image2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;

import app.exif.ExifHelper;
import app.fs.StreamUtils;
import app.image.BitmapCodecFilter;
import app.storage.StorageUtils;

import lib.exception.LException;
import lib.image.bitmap.BitmapUtils;
import lib.image.bitmap.LBitmapCodec;

import logging.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicLong;

public abstract class ThumbnailCache {
    /**
     * Ten minutes in milliseconds; entries with data that were checked longer ago are revalidated
     * against the source file.
     */
    private final static long ENTRY_CHECKED_DELAY = 10 * 60000L;
    /**
     * Thirty seconds; a failure entry suppresses new load attempts for this long after it was
     * recorded.
     */
    private final static long NO_IMAGE_RETRY_DELAY = 30000L;
    /**
     * 20 MiB, or 20,971,520 bytes, is the total stored size above which trimming evicts entries.
     */
    private final static long THUMB_CACHE_DB_SIZE = 20 * 1024 * 1024L;

    /**
     * Trimming is checked on each successful save but only runs when 60 seconds have passed since
     * the last trim or on the tenth call.
     */
    private final static long TRIM_SIZE_DELTA = 60000L;
    private final static long TRIM_SIZE_COUNT = 10;

    /**
     * markAccess updates this outside the lock, so it is atomic; entries checked before it are
     * treated as stale.
     */
    private final static AtomicLong lastResetTime = new AtomicLong(0);

    /**
     * Guards every mutable static below; init and getThumbnail hold it, and openDatabase and
     * trimIfNeeded are only called from within them.
     */
    private final static Object lock = new Object();

    private static String cacheDir = null;
    private static ThumbnailDatabase database = null;
    private static File databaseFile = null;

    private static long lastTrimTime = 0L;
    private static int trimCount = 0;

    private static void trimIfNeeded() {
        long time = System.currentTimeMillis();
        trimCount++;
        // Math.abs also lets a clock that moved backwards by less than a minute count as recent.
        // After openDatabase sets lastTrimTime to 0, the first save trims.
        if (Math.abs(time - lastTrimTime) < TRIM_SIZE_DELTA && trimCount < TRIM_SIZE_COUNT) {
            return;
        }

        lastTrimTime = time;
        trimCount = 0;

        long cacheSize = database.getTotalSize();
        if (cacheSize > THUMB_CACHE_DB_SIZE) {
            // For example, a total of 26,214,400 bytes asks the database to evict the oldest
            // entries for 5,242,880 bytes.
            long trimSize = cacheSize - THUMB_CACHE_DB_SIZE;

            // This local trimCount shadows the static counter and holds the number of removed
            // entries, so the static value stays at the 0 set above.
            int trimCount = database.evictOldest(trimSize);
            long newSize = database.getTotalSize();
            Logger.debug(ThumbnailCache.class, "adjustSize: " + trimCount + " entries removed: size=" + newSize);
        }
    }

    private static Bitmap scaleBitmap(Bitmap bitmap, float ratio) throws LException {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Bitmap.Config config = Bitmap.Config.RGB_565;
        // Each dimension is at least one pixel: 3 by 2000 at ratio 0.1 gives 1 by 200. The output
        // is always RGB_565.
        Bitmap scaledBitmap = BitmapUtils.createBitmap((int) Math.max(width * ratio, 1.0f), (int) Math.max(height * ratio, 1.0f), config);
        Canvas canvas = new Canvas(scaledBitmap);
        // The scaled canvas draws the source at the origin, so it fills the smaller bitmap.
        canvas.scale(ratio, ratio);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(false);
        paint.setFilterBitmap(true);

        BitmapUtils.drawBitmapAntiAlias(canvas, bitmap, 0, 0, paint, true);
        BitmapUtils.releaseCanvas(canvas);

        return scaledBitmap;
    }

    private static void openDatabase(Context context) {
        Logger.debug(ThumbnailCache.class, "create thumbnail database store");

        // Any previous database is closed first; a failure there is only logged so that a new one
        // can still be opened.
        if (database != null) {
            try {
                database.close();
            } catch (Throwable e) {
                Logger.error(e);
            }
            database = null;
        }

        String databaseName = cacheDir + "/thumbnail.db";
        database = new ThumbnailDatabase(context, databaseName);
        try {
            // getThumbnail uses this file to notice that the database was deleted; null turns that
            // check off.
            databaseFile = context.getDatabasePath(database.getDatabaseName());
        } catch (Exception e) {
            Logger.error(e);
            databaseFile = null;
        }
        // With lastTrimTime at 0, the next trim check sees more than a minute elapsed and trims
        // the new database.
        lastTrimTime = 0L;
        trimCount = 0;
    }

    /**
     * Only plain files directly inside the folder are deleted; removing the folder itself succeeds
     * only if it is then empty.
     */
    private static void cleanupOldFolder(String oldFolderPath) {
        File oldDir = new File(oldFolderPath);
        if (oldDir.exists()) {
            Logger.debug(ThumbnailCache.class, "Cleanup old thumbnail folder: " + oldFolderPath);

            long startTime = System.currentTimeMillis();

            long numFiles = 0;
            File[] files = null;
            try {
                // listFiles returns null on an I/O error or for a non-directory; exceptions are
                // swallowed, and files stays null.
                files = oldDir.listFiles();
            } catch (Exception e) {
            }
            if (files != null) {
                for (File file : files) {
                    if (file.isFile()) {
                        file.delete();
                        numFiles++;
                    }
                }
            }
            oldDir.delete();

            long endTime = System.currentTimeMillis();
            long deltaTime = endTime - startTime;

            Logger.debug(ThumbnailCache.class, "Cleanup old thumbnail folder: count=" + numFiles + ",elapsed=" + deltaTime + "ms");
        }
    }


    public static void init(Context context) {
        synchronized (lock) {
            String newCacheDir = null;
            try {
                newCacheDir = StorageUtils.getCacheDirectory(context, null,
                        null, true);
            } catch (LException ignored) {
            }

            // With no cache directory the store is disabled, and getThumbnail returns null while
            // database is null.
            if (newCacheDir == null) {
                cacheDir = null;
                database = null;
                databaseFile = null;
                lastTrimTime = 0L;
                trimCount = 0;
            } else if (!newCacheDir.equals(cacheDir)) {
                cacheDir = newCacheDir;
                cleanupOldFolder(cacheDir + "/thumbnails");
                openDatabase(context);
            }
        }
    }


    public static Bitmap getThumbnail(Context context, String uriString, int width, int height) {
        synchronized (lock) {
            if (database == null) return null;

            // If the database file has disappeared from disk, it is reopened as an empty store
            // before the lookup.
            if (databaseFile != null && !databaseFile.exists()) openDatabase(context);

            StorageUtils.FileInfo newRecord = null;

            ThumbnailEntry thumbnailEntry = database.findByUri(uriString);
            if (thumbnailEntry != null) {
                // A positive size means the entry holds thumbnail data; zero marks a recorded
                // failure.
                if (thumbnailEntry.size > 0) {
                    // Stored data is used directly until the entry is older than the last reset or the check delay.
                    long curTime = System.currentTimeMillis();
                    long resetTime = lastResetTime.get();
                    // For example, an entry checked 11 minutes ago, or before the latest
                    // markAccess, is revalidated even if its data is intact.
                    if (thumbnailEntry.checkedTime < resetTime || (curTime - thumbnailEntry.checkedTime) > ENTRY_CHECKED_DELAY) {
                        newRecord = createRecord(context, uriString);
                        // On a mismatch the entry is removed and the code falls through to rebuild
                        // it; newRecord is kept so it is not fetched a second time further down.
                        if (newRecord.lastModified != thumbnailEntry.modifiedTime || newRecord.size != thumbnailEntry.fileSize) {
                            database.remove(thumbnailEntry);
                        } else {
                            database.updateCheckedTime(thumbnailEntry, curTime);
                            return BitmapUtils.decodeByteArray(database.getData(thumbnailEntry), width, height);
                        }
                    } else {
                        return BitmapUtils.decodeByteArray(database.getData(thumbnailEntry), width, height);
                    }

                } else {
                    // An entry without data marks a failed load; it is retried only after a delay.
                    long curTime = System.currentTimeMillis();
                    long resetTime = lastResetTime.get();
                    // For example, a failure recorded 20 seconds ago returns null, while one 40
                    // seconds old, or older than markAccess, is retried.
                    if (thumbnailEntry.checkedTime >= resetTime && (curTime - thumbnailEntry.checkedTime) <= NO_IMAGE_RETRY_DELAY) {
                        return null;
                    }
                }
            }

            Uri uri = null;

            // Only content URIs and absolute paths are handled; any other string returns null
            // without saving an entry.
            if (uriString.startsWith("content://")) {
                try {
                    uri = Uri.parse(uriString);
                } catch (Throwable ignored) {
                    // Both branches yield null; the save records the failure so that retries wait
                    // for the delay.
                    return database.save(new ThumbnailEntry(uriString, null, 0, System.currentTimeMillis(), 0, 0)) < 0
                            ? null
                            : null;
                }
            } else if (uriString.startsWith("/")) {
                uri = Uri.fromFile(new File(uriString));
            } else return null;

            Bitmap bitmap = loadSource(context, uri);
            if (bitmap == null) {
                return database.save(new ThumbnailEntry(uriString, null, 0, System.currentTimeMillis(), 0, 0)) < 0
                        ? null
                        : null;
            }

            float thumbWidth = bitmap.getWidth();
            float thumbHeight = bitmap.getHeight();
            float thumbSize = thumbWidth * thumbHeight;

            // The area cap is 196,608 pixels; 4000 by 3000 gives ratio sqrt(196,608 / 12,000,000)
            // = 0.128, which is 512 by 384.
            float maxThumbSize = 512 * 384;
            float ratio = 1.0f;
            if (thumbSize > maxThumbSize) {
                ratio = (float) Math.sqrt(maxThumbSize / thumbSize);
                thumbWidth *= ratio;
                thumbHeight *= ratio;
            }

            // This second clamp handles extreme aspect ratios: 10000 by 20 first gets 9914.8 wide,
            // then ratio 0.1024, which is 1024 by 2. Only one side is clamped.
            float maxThumbWidth = 1024;
            float maxThumbHeight = 768;
            if (thumbWidth > maxThumbWidth) {
                ratio *= (maxThumbWidth / thumbWidth);
            } else if (thumbHeight > maxThumbHeight) {
                ratio *= (maxThumbHeight / thumbHeight);
            }

            // Scaling also runs at ratio 1 to convert any other pixel config to RGB_565.
            if (ratio != 1.0f || bitmap.getConfig() != Bitmap.Config.RGB_565) {
                Bitmap oldBitmap = bitmap;
                try {
                    bitmap = scaleBitmap(bitmap, ratio);
                } catch (LException e) {
                    Logger.error(e);
                    return database.save(new ThumbnailEntry(uriString, null, 0, System.currentTimeMillis(), 0, 0)) < 0
                            ? null
                            : null;
                } finally {
                    // The source is recycled whether scaling succeeded or failed.
                    BitmapUtils.recycleBitmap(oldBitmap);
                }
            }

            Bitmap oldBitmap = bitmap;
            // EXIF orientation is applied here only below API 29; the rotated bitmap becomes the
            // one recycled after compression.
            if (Build.VERSION.SDK_INT < 29) {
                int orientation = ExifHelper.getOrientationFromUri(context, uri);
                if (ExifHelper.isTransformed(orientation)) {
                    try {
                        bitmap = BitmapUtils.applyExifOrientation(bitmap, orientation);
                    } catch (LException e) {
                        Logger.error(e);
                        return database.save(new ThumbnailEntry(uriString, null, 0, System.currentTimeMillis(), 0, 0)) < 0
                                ? null
                                : null;
                    } finally {
                        BitmapUtils.recycleBitmap(oldBitmap);
                    }
                    oldBitmap = bitmap;
                }
            }

            ByteArrayOutputStream out = null;
            byte[] imageData;
            try {
                out = new ByteArrayOutputStream();
                Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
                // The thumbnail is stored as JPEG at quality 85; only the bytes are kept, so the
                // bitmap is recycled in the finally.
                int jpegQuality = 85;
                LBitmapCodec.compressBitmap(bitmap, format, jpegQuality, out);
                imageData = out.toByteArray();
            } catch (Exception e) {
                Logger.error(e);
                return database.save(new ThumbnailEntry(uriString, null, 0, System.currentTimeMillis(), 0, 0)) < 0
                        ? null
                        : null;
            } finally {
                if (out != null) {
                    StreamUtils.closeQuietly(out);
                }
                BitmapUtils.recycleBitmap(oldBitmap);
            }

            // The file record is fetched only if revalidation didn't already fetch it.
            if (newRecord == null) {
                newRecord = createRecord(context, uriString);
            }
            // The source's modification time and size are stored with the data so later
            // revalidation can compare them.
            thumbnailEntry = new ThumbnailEntry(uriString, imageData, imageData.length, System.currentTimeMillis(), newRecord.lastModified, newRecord.size);
            long rowId = database.save(thumbnailEntry);
            // A negative row id counts as a failed save, so nothing is returned and no trim is
            // attempted.
            if (rowId < 0) {
                return null;
            }
            trimIfNeeded();
            // The result is decoded from the stored bytes at the requested size, because the
            // working bitmap has already been recycled.
            return BitmapUtils.decodeByteArray(imageData, width, height);
        }
    }

    public static void markAccess() {
        long curTime = System.currentTimeMillis();
        lastResetTime.set(curTime);
    }

    // Android 10+ content URIs use the platform thumbnail loader; everything else is decoded here.
    private static Bitmap loadSource(Context context, Uri uri) {
        // Decoding here covers file URIs and all URIs below API 29; content URIs on API 29+ go to
        // ContentResolver.loadThumbnail at 512 by 384.
        if (Build.VERSION.SDK_INT < 29 || "file".equals(uri.getScheme())) {
            try {
                return BitmapUtils.decodeUriDefaultSample(context, uri,
                        Bitmap.Config.RGB_565, true, new BitmapUtils.DecodeCallback() {

                            @Override
                            public boolean shouldDecodeSize(LBitmapCodec.ImageFormat imgType,
                                                            int width, int height) {
                                return true;
                            }

                            @Override
                            public boolean shouldDecode(LBitmapCodec.ImageFormat format,
                                                        InputStream stream) {
                                return BitmapCodecFilter.isSupported(this, format, stream);

                            }

                            @Override
                            public int computeSampleSize(int width, int height) {
                                // The sample size targets 512 by 384 pixels, matching the area cap
                                // applied after loading.
                                long minMemSize = 512 * 384;
                                return BitmapUtils.calculateSampleSizeForMemory(width, height,
                                        minMemSize);
                            }
                        });
            } catch (LException e) {
                Logger.error(e);
                return null;
            }
        } else {
            try {
                return context.getContentResolver().loadThumbnail(uri, new android.util.Size(512, 384), null);
            } catch (Throwable e) {
                Logger.error(e);
                return null;
            }
        }
    }

    private static StorageUtils.FileInfo createRecord(Context context, String uriString) {
        Uri uri = null;
        // The URI is built the same way as in getThumbnail, and stays null for other strings or
        // when parsing fails.
        if (uriString.startsWith("content://")) {
            try {
                uri = Uri.parse(uriString);
            } catch (Exception e) {
                Logger.error(e);
            }
        } else if (uriString.startsWith("/")) {
            uri = Uri.fromFile(new File(uriString));
        }

        StorageUtils.FileInfo newRecord = StorageUtils.getFileInfo(context, uri, 12L);
        return newRecord;
    }

}
