/*
 * Holds decoded bitmaps in an in-memory LRU cache keyed by string id, with a byte budget derived
 * from screen size and density. display shows a cached bitmap directly, or on a miss hands this
 * cache, the id and the view to a ThumbnailLoader; put adds bitmaps, and subclasses supply decode.
 * checkSize empties the cache, cancels the loader's work and records in a one-shot flag whether
 * anything was cancelled, which consumeSizeChanged reads and clears.
 */
package app.image2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.LruCache;
import android.widget.ImageView;

import app.storage.DeviceInfo;

import logging.Logger;

public abstract class ImageMemoryCache {
    private final float density;
    private final ImageLoader loader;
    private final LruCache<String, Bitmap> cache;
    private boolean sizeChanged = false;


    public ImageMemoryCache(Context context, float density) {

        this.density = density;
        this.loader = new ThumbnailLoader();

        int cacheSize = calculateCacheSize(context);
        Logger.debug(this, "cacheSize=" + cacheSize);

        // The limit is in bytes because sizeOf counts each bitmap's byte count, not its entries.
        this.cache = new LruCache<String, Bitmap>(cacheSize) {


            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
            }
        };
    }

    private int calculateCacheSize(Context context) {
        int screenWidth = DeviceInfo.getScreenWidthPx(context);
        int screenHeight = DeviceInfo.getScreenHeightPx(context);

        int frameSize = screenWidth * screenHeight;
        // For example, 1080 by 1920 pixels at density 3.0 gives 2,073,600 times 2 times 3, which
        // is a 12,441,600-byte budget.
        int bitmapSize = (int) (frameSize * 2 * density);

        // The result is never below 1024 bytes, even for a zero screen size or zero density.
        bitmapSize = Math.max(bitmapSize, 1024);

        return bitmapSize;
    }

    public void onSizeChanged(int width, int height) {

    }

    /**
     * Any exception from the cache is logged and treated as a miss, so display then asks the
     * loader to load.
     */
    private Bitmap get(String key) {
        try {
            return cache.get(key);
        } catch (Exception e) {
            Logger.error(e);
            return null;
        }
    }

    public final void put(String key, Bitmap value) {
        try {
            // LruCache rejects null values, so they are skipped here; a null key still throws, and
            // the exception is logged.
            if (value != null) {
                cache.put(key, value);
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    public void adjustCacheSize(Context context) {
        int oldCacheSize = cache.maxSize();
        int newCacheSize = calculateCacheSize(context);

        // Resizing only when the budget differs avoids a needless trim; a smaller budget makes
        // LruCache evict entries down to it.
        if (oldCacheSize != newCacheSize) {
            cache.resize(newCacheSize);
            Logger.debug(this, "adjustCacheSize: " + oldCacheSize + " -> " + newCacheSize);
        }
    }

    public final void evictAll() {
        try {
            cache.evictAll();
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    public abstract Bitmap decode(String path);

    public void onCleared() {
    }

    /**
     * Returns the flag that checkSize set and clears it, so each change is reported once.
     */
    public final boolean consumeSizeChanged() {
        boolean result = sizeChanged;
        sizeChanged = false;
        return result;
    }

    public final void display(String id, ImageView imageView) {
        // For a null or empty id, the loader is told with an empty uri and the view is cleared
        // instead of showing a stale image.
        if (id == null || id.isEmpty()) {
            loader.loadFromCache("", imageView);
            imageView.setImageBitmap(null);
            return;
        }

        Bitmap bitmap = get(id);

        if (bitmap == null) {
            loader.loadImage(this, id, imageView);
        } else {
            // The loader is notified before the cached bitmap is set on the view.
            loader.loadFromCache(id, imageView);
            imageView.setImageBitmap(bitmap);
        }
    }

    public final void clearMemory() {
        evictAll();
    }

    public final void onRecycle() {
        onCleared();
    }

    public final void checkSize() {
        // Cached bitmaps are dropped before the flag is set from the number of loads the loader cancelled.
        evictAll();
        int size = loader.cancelAllLoads();
        sizeChanged = size > 0;
    }

    /**
     * Loader work is cleared first, then the subclass hook runs, and cached bitmaps are dropped
     * last.
     */
    public final void onDestroy() {
        loader.clear();
        onCleared();
        evictAll();
    }

    public final void displayDrawable(ImageView iv, Drawable drawable) {
        // The same empty-uri notice as for a missing id comes before the drawable is set.
        loader.loadFromCache("", iv);
        iv.setImageDrawable(drawable);
    }

}
