/*
 * Builds and restores font choices as entries that hold a display name, a key string and, for
 * built-ins only, a ready Typeface. Six system typefaces are fixed at class load. File fonts come
 * from directory scans for .ttf/.otf files and get either an absolute-path key or a "*" key
 * relative to a cached font directory. fromKey and resolveFilePath turn keys back into entries or
 * paths, and file typefaces are loaded on demand through FontLoader. Sorting uses the display name
 * without case, while equality uses only the key.
 */
package app.shape;

import android.content.Context;
import android.graphics.Typeface;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import logging.Logger;
import app.storage.StorageUtils;
import lib.exception.LException;

/**
 * A font entry: a built-in typeface or a font file, identified by a key string.
 * Handles font discovery, typeface loading, sorting, and label display.
 */
public class FontFace implements Comparable {

    private final String displayName;
    /**
     * This is the identity used by equals and by fromKey. It is the only field that can be used to
     * restore an entry.
     */
    private final String key;
    /**
     * This is null for file fonts, and getTypeface loads them each time it is called.
     */
    private final Typeface typeface;

    /**
     * Index 0 is the default returned by getDefault.
     */
    private static final FontFace[] builtInFonts;

    static {
        // The "System." keys start with none of "/", "*" or "!", so fromKey can only match them
        // through the built-in loop.
        FontFace[] fonts = new FontFace[6];
        fonts[0] = new FontFace("Droid Sans", "System.SansSerif", Typeface.SANS_SERIF);
        fonts[1] = new FontFace("Droid Sans Bold", "System.SansSerif.Bold",
                Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        fonts[2] = new FontFace("Droid Serif", "System.Serif", Typeface.SERIF);
        fonts[3] = new FontFace("Droid Serif Bold", "System.Serif.Bold",
                Typeface.create(Typeface.SERIF, Typeface.BOLD));
        fonts[4] = new FontFace("Droid Serif Italic", "System.Serif.Italic",
                Typeface.create(Typeface.SERIF, Typeface.ITALIC));
        fonts[5] = new FontFace("Droid Sans Mono", "System.Monospace", Typeface.MONOSPACE);
        builtInFonts = fonts;
    }

    // Cached font directory
    private static String systemFontName = null;
    /**
     * Separates "not yet read" from "read and got null". A failed lookup is therefore cached and
     * not retried until resetSystemFontCache runs.
     */
    private static boolean systemFontLoaded = false;

    protected FontFace(String displayName, String key, Typeface typeface) {
        this.displayName = displayName;
        this.key = key;
        this.typeface = typeface;
    }

    /**
     * Returns the cached font directory path, or null.
     */
    public static String getSystemFontName(Context context) {
        if (!systemFontLoaded) {
            try {
                systemFontName = StorageUtils.getFontDir(context);
            } catch (LException e) {
                Logger.error(e);
                systemFontName = null;
            }
            systemFontLoaded = true;
        }
        return systemFontName;
    }

    /**
     * Adds the built-in fonts and the fonts found in the system font directories.
     */
    public static void addAllFonts(ArrayList list) {
        // The built-ins come first, then three fixed directories are scanned outside subdir mode,
        // so file fonts get absolute-path keys. Passing a null fontDirs skips subfolders.
        // Duplicates are kept, and the whole list is then sorted by name.
        Collections.addAll(list, (Object[]) builtInFonts);

        scanFontDir(list, null, "/system/fonts", false, null);
        scanFontDir(list, null, "/system/font", false, null);
        scanFontDir(list, null, "/data/fonts", false, null);
        Collections.sort(list);
    }

    /**
     * Resets the system font cache so next getSystemFontName() call re-reads from StorageUtils.
     */
    public static void resetSystemFontCache() {
        systemFontName = null;
        systemFontLoaded = false;
    }

    /**
     * Reconstructs a FontFace from a serialized key string.
     * Keys are an absolute path ("/..."), a path relative to the font directory ("*...")
     * or "!" followed by a file path, "|" and a name.
     */
    public static FontFace fromKey(String key) {
        if (key == null) {
            return getDefault();
        }
        for (FontFace ff : builtInFonts) {
            if (ff.getKey().equals(key)) {
                return ff;
            }
        }
        String name;
        if (key.startsWith("/")) {
            name = new File(key).getName();
        } else if (key.startsWith("*")) {
            // Drops the marker and any subfolder, so "*a/B.ttf" gives "B.ttf" and later "B".
            name = key.substring(1);
            int slash = name.lastIndexOf('/');
            if (slash >= 0) {
                name = name.substring(slash + 1);
            }
        } else if (key.startsWith("!")) {
            // A "!" key needs a "|". The text after it is the name, and the path between "!" and
            // "|" must exist, otherwise the default is returned.
            int sep = key.indexOf('|');
            if (sep < 0) {
                return getDefault();
            }
            name = key.substring(sep + 1);
            if (!new File(key.substring(1, sep)).exists()) {
                return getDefault();
            }
        } else {
            return getDefault();
        }
        // The check is dot > 0, so a name that starts with a dot keeps it. "Foo.ttf" becomes
        // "Foo".
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            name = name.substring(0, dot);
        }
        return new FontFace(name, key, null);
    }

    /**
     * Returns the total byte size of the accepted font files, or 0 if the folder is missing or
     * cannot be listed. It reads one level only and never recurses.
     */
    private static long scanFontDir(ArrayList fonts, ArrayList fontDirs, String rootPath, boolean hasSubdir, String subDir) {
        File dir;
        if (hasSubdir) {
            if (subDir != null && !subDir.isEmpty()) {
                dir = new File(rootPath + "/" + subDir);
            } else {
                dir = new File(rootPath);
            }
        } else {
            dir = new File(rootPath);
        }

        if (!dir.exists()) {
            return 0;
        }
        File[] files = dir.listFiles();
        if (files == null) {
            return 0;
        }
        long totalSize = 0;
        for (File f : files) {
            if (f.isDirectory()) {
                // Subfolders are collected only when fontDirs is given, when the name does not
                // start with a dot, and at the root level rather than inside a subDir.
                if (fontDirs != null && !f.getName().startsWith(".") &&
                        (!hasSubdir || (subDir == null || subDir.isEmpty()))) {
                    fontDirs.add(f);
                }
            } else if (f.isFile()) {
                String fileName = f.getName();
                if (fileName.startsWith(".")) continue;
                // The extension test ignores case, so "X.TTF" is accepted.
                String lower = fileName.toLowerCase(Locale.US);
                if (!lower.endsWith(".ttf") && !lower.endsWith(".otf")) continue;
                int dot = fileName.lastIndexOf('.');
                String base = dot > 0 ? fileName.substring(0, dot) : fileName;
                if (hasSubdir) {
                    String key;
                    if (subDir != null && !subDir.isEmpty()) {
                        // Subdir mode stores a relative key. For example, subDir "a" and file
                        // "b.otf" give "*a/b.otf", which resolveFilePath later prefixes with the
                        // font directory.
                        key = "*" + subDir + "/" + fileName;
                    } else {
                        key = "*" + fileName;
                    }
                    fonts.add(new FontFace(base, key, null));
                } else {
                    fonts.add(new FontFace(base, f.getAbsolutePath(), null));
                }
                totalSize += f.length();
            }
        }
        return totalSize;
    }

    public static long scanFonts(String rootPath, ArrayList fonts, ArrayList fontDirs, boolean hasSubdir, String subDir) {
        long result = scanFontDir(fonts, fontDirs, rootPath, hasSubdir, subDir);
        Collections.sort(fonts);
        // fontDirs is sorted as well, so callers pass a list here and not null.
        Collections.sort(fontDirs, new FileNameComparator());
        return result;
    }

    private static class FileNameComparator implements Comparator {
        public int compareFileNames(File a, File b) {
            // Orders folders by name without case.
            return a.getName().compareToIgnoreCase(b.getName());
        }

        public int compare(Object a, Object b) {
            return compareFileNames((File) a, (File) b);
        }
    }

    public static FontFace getDefault() {
        return builtInFonts[0];
    }

    /**
     * Resolves a serialized font key to an absolute file path.
     */
    public static String resolveFilePath(Context context, String key) {
        if (key == null) {
            return null;
        }
        if (key.startsWith("/")) {
            return key;
        }
        if (key.startsWith("*")) {
            String dir = getSystemFontName(context);
            if (dir == null) {
                return null;
            }
            return dir + "/" + key.substring(1);
        }
        if (key.startsWith("!")) {
            int sep = key.indexOf('|');
            if (sep >= 0) {
                return key.substring(1, sep);
            }
        }
        return null;
    }

    /**
     * Returns the Typeface, loading from file if needed.
     */
    public Typeface getTypeface(Context context) {
        // Only built-ins carry a Typeface. File keys go to the FontLoader instance on every call.
        if (typeface != null) {
            return typeface;
        }
        return FontLoader.getInstance().loadTypeface(context, key);
    }

    /** Case-insensitive comparison by display name for sorting. */
    public int compareDisplayName(FontFace other) {
        return displayName.compareToIgnoreCase(other.displayName);
    }

    /** Comparable interface implementation. */
    @Override
    public int compareTo(Object obj) {
        // Comparing with anything other than a FontFace throws ClassCastException from the cast.
        return compareDisplayName((FontFace) obj);
    }

    /** Equals comparison by key. */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;
        if (!(obj instanceof FontFace)) {
            return false;
        }
        // Two entries with the same key are equal even if their display names differ.
        return this.key.equals(((FontFace) obj).key);
    }

    /** Returns display label, prefixed with '?' if typeface fails to load. */
    public String getLabel(Context context) {
        // Building a label may load the font file. A null result is shown with the "? " prefix.
        Typeface t = getTypeface(context);
        if (t == null) {
            return "? " + displayName;
        }
        return displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getKey() {
        return key;
    }

    public String getFilePath() {
        // "!" keys give an empty string. Every other key, including "*" and "System." keys, is
        // returned unchanged, not resolved.
        return key.startsWith("!") ? "" : key;
    }
}
