/*
 * Loads typefaces from resolved font file paths and remembers them in a 128-entry LRU cache keyed
 * by path. A failed load is cached as a sentinel, so later calls for that path return null at once
 * without touching the file. Cache access is synchronized on the instance, but getInstance creates
 * the shared instance without locking.
 */
package app.shape;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.util.LruCache;

import logging.Logger;

public class FontLoader {
    // Cached for paths that failed to load.
    private static final Typeface defaultTypeface = Typeface.DEFAULT;
    static FontLoader instance;

    /**
     * Every entry weighs 1, so the limit of 128 counts typefaces, not bytes.
     */
    private final LruCache cache = new LruCache(128) {
        protected int sizeOfEntry(String str, Typeface typeface) {
            return 1;
        }

        @Override // android.util.LruCache
        protected int sizeOf(Object obj, Object obj2) {
            return sizeOfEntry((String) obj, (Typeface) obj2);
        }
    };

    protected FontLoader() {
    }

    public static FontLoader getInstance() {
        if (instance == null) {
            instance = new FontLoader();
        }
        return instance;
    }

    public synchronized void clearCache() {
        cache.evictAll();
        // Explicit collection is requested only on API levels below 34.
        if (Build.VERSION.SDK_INT < 34) {
            System.gc();
        }
    }

    public synchronized void removeTypeface(String path) {
        // Dropping an entry, including a failure sentinel, makes the next load retry the file.
        cache.remove(path);
    }

    public synchronized Typeface loadTypeface(Context context, String path) {
        if (path == null) {
            return null;
        }
        Typeface typeface = (Typeface) cache.get(path);
        if (typeface != null) {
            // The sentinel is matched by identity and turned into null for the caller.
            if (typeface != defaultTypeface) {
                return typeface;
            }
            return null;
        }
        Typeface loaded = null;
        try {
            String filePath = FontFace.resolveFilePath(context, path);
            if (filePath != null) {
                loaded = Typeface.createFromFile(filePath);
            }
        } catch (Throwable e) {
            Logger.debug(this, "Typeface.createFromFile() error: path=" + path);
            Logger.error(e);
        }
        Typeface entry = loaded;
        if (loaded == null) {
            entry = defaultTypeface;
        }
        // Both successes and failures are stored; the caller still gets null on failure.
        cache.put(path, entry);
        return loaded;
    }
}
