/*
 * Keeps a single shared cache of decoded bitmaps with reference counts, keyed by URI string, pixel
 * limit and, for adjusted images, the serialized adjustment and filter settings. loadBitmap
 * decodes an image from a URI and stores it under the plain key. getFilteredBitmap builds an
 * adjusted copy only from a plain entry that is already loaded, and stores it under an extended
 * key. Each successful get adds one reference. release must be called with the same key arguments
 * and the same Bitmap instance to give a reference back, and the bitmap is recycled and dropped
 * when its count reaches zero. Every public instance method is synchronized on the cache.
 */
package app.shape;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import app.image.BitmapCodecFilter;
import logging.Logger;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import lib.exception.LException;
import lib.image.bitmap.BitmapUtils;
import lib.image.bitmap.LBitmapCodec;

public class BitmapCache2 {
    /**
     * Created lazily by getInstance on first use.
     */
    private static BitmapCache2 instance;

    /**
     * Raw map from the string built by buildKey to a BitmapEntry.
     */
    private final HashMap entries = new HashMap();

    protected BitmapCache2() {
    }

    public static BitmapCache2 getInstance() {
        if (instance == null) {
            instance = new BitmapCache2();
        }
        return instance;
    }

    private String buildKey(String uriKey, long maxPixels, ColorAdjustment adjustment, FilterData filterOptions) {
        String key = uriKey + "|" + maxPixels;
        if (adjustment == null) {
            return key;
        }
        String filterKey = (filterOptions == null || !filterOptions.isValid()) ? "0" : "1";
        if (adjustment.isDefault() && filterKey.equals("0")) {
            return key;
        }
        if (filterKey.equals("0")) {
            return key + "|" + adjustment.serialize(false);
        }
        return key + "|" + adjustment.serialize(false) + "|" + filterOptions.serialize();
    }

    private synchronized void notifyChange() {
    }

    /**
     * On a hit, the cached bitmap is returned and its count is raised. On a miss, the image is
     * decoded and cached with a count of 1, which belongs to this caller. A failed decode returns
     * null and caches nothing, so the next call tries again.
     */
    public synchronized Bitmap loadBitmap(Context context, Uri uri, long maxPixels) {
        if (uri == null) {
            notifyChange();
            return null;
        }
        String key2 = buildKey(uri.toString(), maxPixels, null, null);
        BitmapEntry b2 = (BitmapEntry) this.entries.get(key2);
        if (b2 == null) {
            long singleLimit = GraphicSettings.getMaxPixels();
            // A maxPixels of zero or less falls back to the global limit for decoding. The key
            // still uses the value that was passed in, so 0 and an explicit limit are separate
            // entries.
            long decodeLimit = maxPixels > 0 ? maxPixels : singleLimit;
            Bitmap bitmap;
            try {
                // Decodes as ARGB_8888. The callback lets BitmapCodecFilter reject formats,
                // accepts every size, and picks a sample size that keeps the result within
                // decodeLimit.
                bitmap = BitmapUtils.decodeUriDefaultSample(context, uri, Bitmap.Config.ARGB_8888, true, new BitmapUtils.DecodeCallback() {
                @Override
                public boolean shouldDecode(LBitmapCodec.ImageFormat format, InputStream is) {
                    return BitmapCodecFilter.isSupported(this, format, is);
                }

                @Override
                public boolean shouldDecodeSize(LBitmapCodec.ImageFormat format, int width, int height) {
                    return true;
                }

                @Override
                public int computeSampleSize(int width, int height) {
                    return BitmapUtils.calculateSampleSizeForMemory(width, height, decodeLimit);
                }
            });
            } catch (LException e) {
                // A codec failure is logged and handled the same way as a null decode.
                Logger.error(e);
                bitmap = null;
            }
            if (bitmap != null) {
                BitmapEntry b = new BitmapEntry(bitmap);
                this.entries.put(key2, b);
            }
            if (bitmap != null) {
                Logger.debug(this, "allocBitmap: width=" + bitmap.getWidth() + ",height=" + bitmap.getHeight() + ",uri=" + uri);
            } else {
                Logger.debug(this, "allocBitmap: bitmap=null,uri=" + uri);
            }
            notifyChange();
            return bitmap;
        }
        b2.refCount++;
        notifyChange();
        return b2.bitmap;
    }

    /**
     * adjustment must be non-null because isDefault is called on it directly. If nothing would
     * change the image, this behaves like getCachedBitmap with the plain key. Otherwise it never
     * decodes: it returns null unless loadBitmap has already cached the source at the same
     * maxPixels.
     */
    public synchronized Bitmap getFilteredBitmap(Uri uri, long maxPixels, ColorAdjustment adjustment, FilterData filterOptions, BitmapEffect effect) throws LException {
        if (uri == null) {
            notifyChange();
            return null;
        }
        boolean noAdjust = adjustment.isDefault() && (filterOptions == null || !filterOptions.isValid());
        if (noAdjust) {
            return getCachedBitmap(uri, maxPixels, null, null);
        }
        String uriKey = uri.toString();
        String originalKey = buildKey(uriKey, maxPixels, null, null);
        String key = buildKey(uriKey, maxPixels, adjustment, filterOptions);
        BitmapEntry b = (BitmapEntry) this.entries.get(key);
        if (b != null) {
            b.refCount++;
            notifyChange();
            return b.bitmap;
        }
        BitmapEntry bo = (BitmapEntry) this.entries.get(originalKey);
        if (bo == null) {
            return null;
        }
        // The source entry's count is not changed, and the processed bitmap starts its own entry
        // with a count of 1. A null result from the effect is returned without caching anything.
        Bitmap bitmap = effect.process(bo.bitmap, adjustment, filterOptions);
        if (bitmap != null) {
            b = new BitmapEntry(bitmap);
            this.entries.put(key, b);
            Logger.debug(this, "allocFilterBitmap: width=" + bitmap.getWidth() + ",height=" + bitmap.getHeight() + ",uri=" + uri);
            notifyChange();
        }
        return bitmap;
    }

    /**
     * Lookup only: it never decodes, and it adds a reference only on a hit.
     */
    public synchronized Bitmap getCachedBitmap(Uri uri, long maxPixels, ColorAdjustment adjustment, FilterData filterOptions) {
        if (uri == null) {
            notifyChange();
            return null;
        }
        String uriKey = uri.toString();
        String key = buildKey(uriKey, maxPixels, adjustment, filterOptions);
        BitmapEntry b = (BitmapEntry) this.entries.get(key);
        if (b == null) {
            notifyChange();
            return null;
        }
        b.refCount++;
        notifyChange();
        return b.bitmap;
    }

    /**
     * Returns null once a cached reference has been consumed. A bitmap that is not the instance
     * stored under this key is passed straight to BitmapUtils.recycleBitmap, and that call's
     * result is returned. This covers a null uri, a missing entry, or a different instance.
     */
    public synchronized Bitmap release(Uri uri, long maxPixels, ColorAdjustment adjustment, FilterData filterOptions, Bitmap bitmap) {
        if (uri == null) {
            notifyChange();
            return BitmapUtils.recycleBitmap(bitmap);
        }
        String uriKey = uri.toString();
        String key = buildKey(uriKey, maxPixels, adjustment, filterOptions);
        BitmapEntry b = (BitmapEntry) this.entries.get(key);
        if (b == null) {
            notifyChange();
            return BitmapUtils.recycleBitmap(bitmap);
        }
        // The comparison is by identity, so a bitmap cached under another key cannot lower this
        // entry's count.
        if (b.bitmap != bitmap) {
            notifyChange();
            return BitmapUtils.recycleBitmap(bitmap);
        }
        b.refCount--;
        // When the count reaches zero, the bitmap is recycled and the entry is removed, so the
        // next loadBitmap decodes it again.
        if (b.refCount <= 0) {
            b.bitmap = BitmapUtils.recycleBitmap(b.bitmap);
            this.entries.remove(key);
        }
        notifyChange();
        return null;
    }

    /**
     * Recycles every entry whatever its count, including bitmaps that callers still hold.
     */
    public synchronized void clear() {
        Iterator<Map.Entry> it = this.entries.entrySet().iterator();
        while (it.hasNext()) {
            BitmapEntry o = (BitmapEntry) it.next().getValue();
            o.bitmap = BitmapUtils.recycleBitmap(o.bitmap);
        }
        this.entries.clear();
    }

    private static class BitmapEntry {
        public Bitmap bitmap;

        /**
         * The count starts at 1 for the caller that created the entry.
         */
        public int refCount = 1;

        public BitmapEntry(Bitmap bitmap) {
            this.bitmap = bitmap;
        }
    }
}
