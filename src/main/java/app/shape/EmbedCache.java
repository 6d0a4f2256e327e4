/*
 * Copies images and font files into a private "embed" data directory and tracks them in
 * cachedPaths, one map shared through a single process-wide instance. Saving runs
 * packElementFonts, then exportSession. An EmbedSession gives each referenced file an entry name,
 * element params are rewritten to "@name" or "!path" references, and the named files are written
 * into a zip. Loading goes the other way: extractEntry or restoreBackupLayers fill cachedPaths,
 * then remapElementFonts rewrites each reference to point at a cached file. A second group of
 * methods keeps numbered backup slots of saved layer data under an "embed-backup" directory.
 */
package app.shape;

import android.content.Context;
import android.net.Uri;

import app.compat2.UriStreams;
import app.fs.FileOps;
import app.fs.StreamUtils;
import logging.Logger;
import app.storage.StorageUtils;
import errno.Errno;
import lib.exception.LErrnoException;
import lib.exception.LException;
import util.zip.ZipWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class EmbedCache {

    private static EmbedCache instance = null;
    private int sessionCounter = 0;

    private int fileCounter = 0;

    /**
     * Regenerated on each reset, so cache file names made before a reset cannot collide with later
     * ones even though fileCounter restarts at 0.
     */
    private String filePrefix;

    /**
     * Keys are one of three forms: a source Uri string; a zip Uri string plus "#" and an entry
     * name (see makeKey); or "%backup%" plus a file name. Values are absolute paths in the embed
     * directory, except for existing ".pE_" references, which map to the referenced path itself.
     */
    private final HashMap cachedPaths;

    protected EmbedCache() {
        cachedPaths = new HashMap();
        filePrefix = UUID.randomUUID().toString() + "-";
    }

    /**
     * Describes one backup location: index -1 is the backup root and 0 upward are numbered slots.
     * modified is the timestamp of its layers.ini.
     */
    public static class LayerInfo implements Comparable {
        private final int index;
        private final long modified;
        private final String name;
        private final int count;

        public LayerInfo(int index, long modified, String name, int count) {
            this.index = index;
            this.modified = modified;
            this.name = name;
            this.count = count;
        }

        /**
         * Orders newer first: a larger timestamp sorts earlier, so Collections.sort in listLayers
         * puts the most recent slots at the front.
         */
        public int compareByModified(LayerInfo other) {
            if (this.modified > other.modified) {
                return -1;
            }
            if (this.modified < other.modified) {
                return 1;
            }
            return 0;
        }

        public String getName() {
            return this.name;
        }

        public int getIndex() {
            return this.index;
        }

        @Override
        public int compareTo(Object other) {
            return compareByModified((LayerInfo) other);
        }

        public long getLastModified() {
            return this.modified;
        }

        public int getCount() {
            return this.count;
        }
    }

    /**
     * Naming state for one save. uriNames maps each source Uri to the zip entry name it will be
     * written under, and filePaths collects paths that stay referenced rather than embedded.
     */
    public static class EmbedSession {
        public final HashMap uriNames = new HashMap();
        public final HashSet filePaths = new HashSet();
        private final String prefix;
        private int fileCount;
        private int idCounter;

        public EmbedSession(String prefix) {
            this.prefix = prefix;
            this.fileCount = 0;
            this.idCounter = 1;
        }

        public void clear() {
            this.uriNames.clear();
            this.filePaths.clear();
        }

        public int nextId() {
            int i = this.idCounter;
            this.idCounter = i + 1;
            return i;
        }

        /**
         * Repeated calls for the same Uri return the first name, so a file used by several
         * elements is written only once. Example: with prefix "P3-" the first two distinct Uris
         * get "P3-0.img" and "P3-1.fnt".
         */
        public String nameFor(Uri uri, String suffix) {
            String existing = (String) this.uriNames.get(uri);
            if (existing != null) {
                return existing;
            }
            int counter = this.fileCount;
            this.fileCount = counter + 1;
            String name = this.prefix + counter + suffix;
            this.uriNames.put(uri, name);
            return name;
        }

        /**
         * Replaces the contents of out with this session's referenced paths; a null out is
         * ignored.
         */
        public void copyPathsTo(HashSet out) {
            if (out != null) {
                out.clear();
                out.addAll(this.filePaths);
            }
        }
    }

    private String makeKey(String path, String filename) {
        if (filename == null || filename.isEmpty()) {
            return path;
        }
        return path + "#" + filename;
    }

    /**
     * An empty result becomes "unknown.ttf", and a leading dot becomes an underscore, e.g.
     * ".x.ttf" gives "_x.ttf".
     */
    private String sanitizeName(String filename) {
        String name = StorageUtils.sanitizeFileName(filename.trim());
        if (name.isEmpty()) {
            return "unknown.ttf";
        }
        return name.startsWith(".") ? "_" + name.substring(1) : name;
    }

    /**
     * Copies in, 1 KB at a time, to a new ".pE_" file in the embed directory without closing in,
     * which the caller owns; with a ZipInputStream this reads only the current entry. The key is
     * registered only after the output closes, so a failed copy leaves no entry. On failure the
     * partial file is deleted, and the exception is rethrown wrapped, with the byte count
     * attached.
     */
    private Uri createCacheFile(Context context, String path, String filename, InputStream in) throws LException {
        int bufSize = 1024;
        FileOutputStream out = null;
        long totalBytes = 0;
        String fileName = this.filePrefix + this.fileCounter + ".pE_";
        // Incremented before writing, so a failed copy still uses up its number and the next file
        // gets a fresh name.
        this.fileCounter++;
        String destPath = StorageUtils.getDataDir(context, "embed", null) + "/" + fileName;
        try {
            out = new FileOutputStream(destPath);
            byte[] data = new byte[bufSize];
            while (true) {
                int count = in.read(data, 0, bufSize);
                if (count == -1) {
                    break;
                }
                out.write(data, 0, count);
                totalBytes += (long) count;
            }
            out.close();
            out = null;
            this.cachedPaths.put(makeKey(path, filename), destPath);
            return Uri.fromFile(new File(destPath));
        } catch (Exception e) {
            Logger.error(e);
            FileOps.deletePathQuietly(destPath);
            LException e2 = LException.wrap(e);
            e2.appendDetail("path=" + path + ",filename=" + filename + ",totalBytes=" + totalBytes);
            throw e2;
        } finally {
            if (out != null) {
                StreamUtils.closeQuietly(out);
            }
            Logger.debug(this, "createCacheFileFromInputStream: path=" + path + ",filename=" + filename + ",totalBytes=" + totalBytes);
        }
    }

    /**
     * Caches the whole content of uri under its own string key and closes the stream it opened.
     * Any failure, including running out of memory, is rethrown as an LException.
     */
    private Uri cacheUri(Context context, Uri uri) throws LException {
        InputStream inputStream = null;
        try {
            inputStream = UriStreams.openInputStream2(context, uri);
            return createCacheFile(context, uri.toString(), null, inputStream);
        } catch (Exception | OutOfMemoryError e) {
            Logger.error(e);
            throw LException.wrap(e);
        } finally {
            if (inputStream != null) {
                StreamUtils.closeQuietly(inputStream);
            }
        }
    }

    /**
     * "!" marks a ".pE_" file reference: in version 2 it resolves only through a "%backup%" key
     * already registered by restoreBackupLayers; otherwise an existing file is registered under its own
     * Uri. "@" looks up an entry already extracted from basePath. Plain file/content Uris are
     * cached on first use. Anything unresolved becomes "".
     */
    private String resolveUri(Context context, int version, String uri, String basePath) {
        String key = null;
        if (uri.startsWith("!")) {
            uri = uri.substring(1);
            if (uri.startsWith("file://") && uri.endsWith(".pE_")) {
                try {
                    String path = Uri.parse(uri).getPath();
                    File file = new File(path);
                    // Version 2 references point at files that saveLayers moved into a backup
                    // slot. So only the file name is matched, against what restoreBackupLayers
                    // copied back.
                    if (version == 2) {
                        key = "%backup%" + file.getName();
                        if (this.cachedPaths.get(key) == null) {
                            key = null;
                        }
                    } else if (file.exists()) {
                        key = makeKey(uri, null);
                        if (this.cachedPaths.get(key) == null) {
                            // The referenced file is used in place, without copying, by mapping
                            // its Uri key to its own path.
                            this.cachedPaths.put(key, path);
                        }
                    }
                } catch (Exception e) {
                    Logger.error(e);
                }
            }
        } else if (uri.startsWith("@")) {
            // basePath must be the same Uri string that extractEntry was given for the zip, or the
            // key will not match.
            key = makeKey(basePath, uri.substring(1));
        } else if (uri.startsWith("file://") || uri.startsWith("content://")) {
            key = makeKey(uri, null);
            if (this.cachedPaths.get(key) == null) {
                try {
                    // A failure only logs; the lookup below then finds nothing and the result is
                    // "".
                    cacheUri(context, Uri.parse(uri));
                } catch (Exception e2) {
                    Logger.error(e2);
                }
            }
        }
        if (key == null) {
            return "";
        }
        String path2 = (String) this.cachedPaths.get(key);
        if (path2 == null) {
            return "";
        }
        return Uri.fromFile(new File(path2)).toString();
    }

    private String restoreFontRef(Context context, int version, String fontRef, String basePath) {
        String key = null;
        String fontFile = null;
        if (fontRef.startsWith("!")) {
            String[] parts = fontRef.split("\\|");
            if (parts.length >= 2) {
                String path = parts[0].substring(1);
                if (path.startsWith("/")) {
                    File file = new File(path);
                    if (version == 2) {
                        String backupKey = "%backup%" + file.getName();
                        if (this.cachedPaths.get(backupKey) != null) {
                            fontFile = parts[1];
                            key = backupKey;
                        }
                    } else if (file.exists()) {
                        key = makeKey(Uri.fromFile(file).toString(), null);
                        fontFile = parts[1];
                        if (this.cachedPaths.get(key) == null) {
                            this.cachedPaths.put(key, path);
                        }
                    }
                }
            }
        } else if (fontRef.startsWith("@")) {
            String[] parts2 = fontRef.split("\\|");
            if (parts2.length >= 2) {
                key = makeKey(basePath, parts2[0].substring(1));
                fontFile = parts2[1];
            }
        } else {
            return fontRef;
        }
        if (key == null) {
            return "";
        }
        String cachePath = (String) this.cachedPaths.get(key);
        if (cachePath == null) {
            return "";
        }
        return "!" + cachePath + "|" + sanitizeName(fontFile);
    }

    /**
     * Only file Uris can be packed; any other scheme, or a file Uri with no path, yields "", which
     * drops the reference.
     */
    private String packUri(EmbedSession session, Uri uri, long options) {
        if ("file".equals(uri.getScheme())) {
            String path = uri.getPath();
            if (path == null) {
                return "";
            }
            // flag 4: keep a reference to the file instead of embedding it
            if ((options & 4) != 0) {
                session.filePaths.add(path);
                return "!" + uri.toString();
            }
            // Otherwise the file is queued in the session under a ".img" entry name and referred
            // to as "@name".
            return "@" + session.nameFor(uri, ".img");
        }
        return "";
    }

    /**
     * Flag 1 allows "/" paths and "*" refs to be embedded; without it they are returned unchanged,
     * as is any other form. A "!" ref without flag 4 is embedded again from the file it names and
     * keeps its stored display name.
     */
    private String packFontRef(Context context, EmbedSession session, String fontRef, long options) {
        File fontFile = null;
        String originalName = null;
        if (fontRef.startsWith("!")) {
            // flag 4: keep a reference to the file instead of embedding it
            if ((options & 4) != 0) {
                String[] parts = fontRef.split("\\|");
                if (parts.length >= 2) {
                    session.filePaths.add(parts[0].substring(1));
                }
                return fontRef;
            }
            String[] parts2 = fontRef.split("\\|");
            if (parts2.length < 2) {
                return "";
            }
            String path = parts2[0].substring(1);
            fontFile = new File(path);
            originalName = parts2[1];
        } else if (fontRef.startsWith("/")) {
            // flag 1: embed fonts given by a local path
            if ((options & 1) != 0) {
                fontFile = new File(fontRef);
                originalName = fontFile.getName();
            }
        } else if (fontRef.startsWith("*") && (options & 1) != 0) {
            String path3 = FontFace.resolveFilePath(context, fontRef);
            if (path3 != null) {
                fontFile = new File(path3);
                originalName = fontFile.getName();
            }
        }
        if (fontFile != null) {
            // Example: "/fonts/A.ttf" with flag 1 becomes "@", then an assigned name ending in
            // ".fnt", then "|A.ttf".
            return "@" + session.nameFor(Uri.fromFile(fontFile), ".fnt") + "|" + sanitizeName(originalName);
        }
        return fontRef;
    }

    /**
     * Deletes only regular files and keeps .nomedia, so subdirectories such as the numbered slots
     * inside the backup root survive.
     */
    private void clearDirectory(File dir) {
        File[] children = null;
        try {
            children = dir.listFiles();
        } catch (Exception exception) {
            // an unreadable directory is treated as empty
        }
        if (children != null) {
            for (File child : children) {
                if (child.isFile() && !child.getName().equals(".nomedia")) {
                    FileOps.deleteFileQuietly(child);
                }
            }
        }
    }

    /**
     * Moves rather than copies: each file is renamed into dstDir, so srcDir loses it. A file that
     * fails to move is logged and left behind.
     */
    private void copyFiles(String srcDir, String dstDir) {
        File[] children = null;
        try {
            children = new File(srcDir).listFiles();
        } catch (Exception exception) {
            // an unreadable directory is treated as empty
        }
        if (children != null) {
            for (File child : children) {
                String name = child.getName();
                if (child.isFile() && !name.equals(".nomedia")) {
                    try {
                        FileOps.renamePath(child.getAbsolutePath(), dstDir + "/" + name);
                    } catch (LException e) {
                        Logger.error(e);
                    }
                }
            }
        }
    }

    /**
     * Returns dir emptied of files, creating it if needed. EEXIST is tolerated for the case where
     * the directory appears between the exists check and the creation.
     */
    private String prepareDirectory(String dir) throws LErrnoException {
        File path = new File(dir);
        if (path.exists()) {
            clearDirectory(path);
            return dir;
        }
        try {
            FileOps.makeDir(dir);
            return dir;
        } catch (LException e) {
            if (Errno.getErrnoOf(e) != Errno.EEXIST) {
                throw e;
            }
            return dir;
        }
    }

    /**
     * A directory counts as a saved slot only if layers.ini exists and is non-empty, and
     * saveLayers writes that file last. The name and count come from "key=value" lines in
     * info.ini; a missing or unreadable info.ini leaves name null and count 0.
     */
    private void readLayerInfo(ArrayList out, String dir, int index) {
        File file = new File(dir + "/layers.ini");
        if (file.exists() && file.length() > 0) {
            String name = null;
            String prop;
            InputStream in = null;
            try {
                in = UriStreams.openFileInput(dir + "/info.ini");
                prop = StreamUtils.readStreamToString(in);
            } catch (Exception | OutOfMemoryError e) {
                Logger.error(e);
                prop = null;
            } finally {
                if (in != null) {
                    StreamUtils.closeQuietly(in);
                }
            }
            int parseCount = 0;
            if (prop != null) {
                String[] lines = prop.split("\n");
                int length = lines.length;
                for (int i = 0; i < length; i++) {
                    String line = lines[i].trim();
                    if (!line.isEmpty()) {
                        int pos = line.indexOf("=");
                        if (pos > 0) {
                            String key = line.substring(0, pos).trim();
                            String value = line.substring(pos + 1).trim();
                            if ("name".equals(key)) {
                                name = value;
                            } else if ("count".equals(key)) {
                                try {
                                    parseCount = Integer.parseInt(value, 10);
                                } catch (Exception e2) {
                                    Logger.error(e2);
                                }
                            }
                        }
                    }
                }
            }
            out.add(new LayerInfo(index, file.lastModified(), name, parseCount));
        }
    }

    /**
     * Scans the root (index -1) plus slots 0 to maxCount - 1 and returns them newest first.
     */
    private ArrayList listLayers(int maxCount, String backupRoot) {
        ArrayList out = new ArrayList();
        readLayerInfo(out, backupRoot, -1);
        for (int i = 0; i < maxCount; i++) {
            readLayerInfo(out, backupRoot + "/" + i, i);
        }
        Collections.sort(out);
        return out;
    }

    /**
     * Picks the first slot with no valid layers.ini; otherwise it picks the slot whose layers.ini
     * is oldest, with ties going to the lower index. The chosen slot is then cleared. Example:
     * maxCount 3 with timestamps 50, 20, 30 picks slot 1.
     */
    private String selectLayerDir(String backupRoot, int maxCount) throws LErrnoException {
        long[] times = new long[maxCount];
        int selected = 0;
        int best = 0;
        while (best < maxCount) {
            File info = new File(backupRoot + "/" + best + "/layers.ini");
            if (!info.exists() || info.length() <= 0) {
                return prepareDirectory(backupRoot + "/" + best);
            }
            times[best] = info.lastModified();
            best++;
        }
        for (int best2 = 1; best2 < maxCount; best2++) {
            if (times[best2] < times[selected]) {
                selected = best2;
            }
        }
        return prepareDirectory(backupRoot + "/" + selected);
    }

    /**
     * Streams one source into the zip under name and closes the input; every failure comes out as
     * an LException.
     */
    private static void writeZipEntry(Context context, Uri uri, String name, Date timestamp, ZipWriter zip) throws LException {
        InputStream in = null;
        try {
            in = UriStreams.openInputStream2(context, uri);
            zip.addEntry(in, name, timestamp, 0);
        } catch (Exception | OutOfMemoryError e) {
            throw LException.wrap(e);
        } finally {
            if (in != null) {
                StreamUtils.closeQuietly(in);
            }
        }
    }

    /**
     * Created lazily on the first call; every caller shares the one instance and its cache map.
     */
    public static EmbedCache getInstance() {
        if (instance == null) {
            instance = new EmbedCache();
        }
        return instance;
    }

    /**
     * Forgets every key without deleting any files. It also switches to a fresh prefix, so file
     * and session numbering can restart at 0 without reusing old names.
     */
    public synchronized void reset() {
        this.cachedPaths.clear();
        this.filePrefix = UUID.randomUUID().toString() + "-";
        this.fileCounter = 0;
        this.sessionCounter = 0;
    }

    /**
     * Each session's prefix adds a session number to the file prefix, so names from different
     * sessions since the last reset never match.
     */
    public synchronized EmbedSession openSession() {
        String prefix = this.filePrefix + this.sessionCounter + "-";
        this.sessionCounter++;
        return new EmbedSession(prefix);
    }

    /**
     * Deletes every file in the embed cache except .nomedia and paths in keepPaths; a null
     * keepPaths deletes them all. Keys in cachedPaths pointing at deleted files are dropped.
     */
    public void purgeUnused(Context context, HashSet keepPaths) {
        File[] children;
        try {
            String cacheDir = StorageUtils.getDataDir(context, "embed", null);
            File[] fileArr = null;
            try {
                fileArr = new File(cacheDir).listFiles();
            } catch (Exception exception) {
                // an unreadable directory is treated as empty
            }
            children = fileArr;
        } catch (Exception e) {
            Logger.error(e);
            return;
        }
        if (children != null) {
            try {
                for (File child : children) {
                    if (child.isFile() && !child.getName().equals(".nomedia")) {
                        String path = child.getAbsolutePath();
                        // keepPaths is compared against absolute paths.
                        if (keepPaths == null || !keepPaths.contains(path)) {
                            FileOps.deletePathQuietly(path);
                            this.cachedPaths.values().removeAll(Collections.singleton(path));
                            // Also drops any typeface that FontLoader holds for the deleted file.
                            FontLoader.getInstance().removeTypeface(path);
                        }
                    }
                }
            } catch (Exception e) {
                Logger.error(e);
            }
        }
    }

    /**
     * Saves layerData as the newest backup in a numbered slot, with info.ini holding the name and
     * count, and moves stateFiles into that same slot.
     */
    public void saveLayers(Context context, int maxCount, byte[] layerData, HashSet stateFiles, String name, int count) throws LException {
        String backupRoot = StorageUtils.getDataDir(context, "embed-backup", null);
        // A save left in the backup root is first moved into a slot, so it is kept as history
        // rather than overwritten.
        if (new File(backupRoot + "/layers.ini").exists()) {
            copyFiles(backupRoot, selectLayerDir(backupRoot, maxCount));
        }
        if (layerData != null && layerData.length > 0) {
            // Called again after that move, so it skips the slot just filled and picks another
            // empty slot or the oldest one.
            String targetDir = selectLayerDir(backupRoot, maxCount);
            StreamUtils.writeBytesToFile(targetDir + "/_layers.ini", layerData);
            // Line breaks are stripped from the name so it stays on its single "name=" line when
            // readLayerInfo parses it.
            StreamUtils.writeStringToFile(targetDir + "/info.ini", "name=" + (name != null ? name.replace("\r", "").replace("\n", "") : "") + "\ncount=" + count + "\n");
            Iterator it = stateFiles.iterator();
            while (it.hasNext()) {
                String sourcePath = (String) it.next();
                String fileName = null;
                // 47 is '/'. A path with no slash, or whose only slash is at position 0, is
                // skipped.
                int separator = sourcePath.lastIndexOf(47);
                if (separator > 0) {
                    fileName = sourcePath.substring(separator + 1);
                }
                if (fileName != null) {
                    try {
                        // The state files leave the embed directory here, which is why version 2
                        // references resolve through %backup% keys after restoreBackupLayers.
                        FileOps.renamePath(sourcePath, targetDir + "/" + fileName);
                    } catch (LException e) {
                        Logger.error(e);
                    }
                }
            }
            // The rename to layers.ini comes last, so readers treat the slot as valid only once
            // everything else is in place.
            FileOps.renamePath(targetDir + "/_layers.ini", targetDir + "/layers.ini");
        }
    }

    /**
     * layerIndex -1 restores from the backup root and 0 to maxCount - 1 from a slot; any other
     * value throws EINVAL. Each non-ini file is copied, not moved, into the embed directory under
     * its own name and registered as "%backup%" plus that name, unless that key is already
     * present. Returns the path of the layers.ini to load.
     */
    public String restoreBackupLayers(Context context, int maxCount, int layerIndex) throws LException {
        String backupDir = StorageUtils.getDataDir(context, "embed-backup", null);
        String cacheDir = StorageUtils.getDataDir(context, "embed", null);
        if (layerIndex != -1) {
            if (layerIndex < 0 || layerIndex >= maxCount) {
                throw new LErrnoException(Errno.EINVAL);
            }
            backupDir = backupDir + "/" + layerIndex;
        }
        File[] children = null;
        try {
            children = new File(backupDir).listFiles();
        } catch (Exception exception) {
            // an unreadable directory is treated as empty
        }
        if (children != null) {
            for (File child : children) {
                String name = child.getName();
                if (child.isFile() && !name.equals(".nomedia")) {
                    if (!"layers.ini".equals(name) && !"_layers.ini".equals(name) && !"info.ini".equals(name)) {
                        String key = "%backup%" + name;
                        if (this.cachedPaths.get(key) == null) {
                            String path = cacheDir + "/" + name;
                            StreamUtils.copyFile(child.getAbsolutePath(), path);
                            this.cachedPaths.put(key, path);
                        }
                    }
                }
            }
        }
        return backupDir + "/layers.ini";
    }

    /**
     * Folds slots maxCount to sourceCount - 1 into the first maxCount slots. Each non-empty extra
     * slot goes into the first empty slot in range; failing that, it replaces the oldest slot if
     * it is newer, and otherwise it is cleared. Example: maxCount 2, sourceCount 3, timestamps 10,
     * 30, 20: slot 2 (20) replaces slot 0 (10).
     */
    public ArrayList compactLayers(Context context, int maxCount, int sourceCount) {
        String backupRoot = StorageUtils.getDataDir(context, "embed-backup", null);
        long[] times = new long[sourceCount];
        for (int i = 0; i < sourceCount; i++) {
            File info = new File(backupRoot + "/" + i + "/layers.ini");
            if (!info.exists() || info.length() <= 0) {
                times[i] = 0;
            } else {
                times[i] = info.lastModified();
            }
        }
        for (int src = maxCount; src < sourceCount; src++) {
            if (times[src] > 0) {
                int dst = -1;
                int firstEmpty = 0;
                while (true) {
                    if (firstEmpty >= maxCount) {
                        break;
                    } else if (times[firstEmpty] <= 0) {
                        dst = firstEmpty;
                        break;
                    } else {
                        firstEmpty++;
                    }
                }
                if (dst < 0) {
                    int oldest = 0;
                    for (int k = 1; k < maxCount; k++) {
                        if (times[k] < times[oldest]) {
                            oldest = k;
                        }
                    }
                    if (times[oldest] < times[src]) {
                        dst = oldest;
                    }
                }
                if (dst >= 0) {
                    String srcDir = backupRoot + "/" + src;
                    String dstDir = backupRoot + "/" + dst;
                    clearDirectory(new File(dstDir));
                    copyFiles(srcDir, dstDir);
                    // Updating times lets later extra slots compare against the slot just moved
                    // in.
                    times[dst] = times[src];
                } else {
                    clearDirectory(new File(backupRoot + "/" + src));
                }
                times[src] = 0;
            }
        }
        return listLayers(maxCount, backupRoot);
    }

    /**
     * -1 clears only the files in the root; the numbered slots remain.
     */
    public void clearBackup(Context context, int maxCount, int layerIndex) throws LErrnoException {
        String backupDir = StorageUtils.getDataDir(context, "embed-backup", null);
        if (layerIndex != -1) {
            if (layerIndex < 0 || layerIndex >= maxCount) {
                throw new LErrnoException(Errno.EINVAL);
            }
            backupDir = backupDir + "/" + layerIndex;
        }
        clearDirectory(new File(backupDir));
    }

    public void releaseSession(EmbedSession session) {
        session.clear();
    }

    /**
     * Rewrites the references in params for saving. Text elements have their textFont passed
     * through packFontRef and bitmap elements their uri through packUri. For masks whose source is
     * text or shape, the textFont inside the nested, serialized sourceState is packed. Params of
     * other element types are left unchanged.
     */
    public synchronized void packElementFonts(Context context, EmbedSession session, BaseShape element, ParamStore params, long options) {
        if (!(element instanceof GraphicTextObject) && !(element instanceof ShapeText)) {
            if (element instanceof GraphicBitmapObject) {
                Uri pic = params.getUri("uri", null);
                if (pic != null) {
                    params.putString("uri", packUri(session, pic, options));
                }
            } else if (element instanceof MaskObject) {
                String sourceType = params.getString("sourceType", null);
                String sourceState = params.getString("sourceState", null);
                if (sourceType != null && sourceState != null) {
                    ParamStore sourceStore = new ParamStore();
                    sourceStore.parse(sourceState);
                    if ("text".equals(sourceType) || "shape".equals(sourceType)) {
                        String ref = sourceStore.getString("textFont", null);
                        if (ref != null && !ref.isEmpty()) {
                            sourceStore.putString("textFont", packFontRef(context, session, ref, options));
                            // sourceState is rewritten only when it holds a non-empty textFont.
                            params.putString("sourceState", sourceStore.serialize());
                        }
                    }
                }
            }
        } else {
            String ref = params.getString("textFont", null);
            if (ref != null && !ref.isEmpty()) {
                params.putString("textFont", packFontRef(context, session, ref, options));
            }
        }
    }

    public boolean hasLayers(Context context, int maxCount) {
        String backupDir = StorageUtils.getDataDir(context, "embed-backup", null);
        File root = new File(backupDir + "/layers.ini");
        if (root.exists() && root.length() > 0) {
            return true;
        }
        for (int i = 0; i < maxCount; i++) {
            File layerInfo = new File(backupDir + "/" + i + "/layers.ini");
            if (layerInfo.exists() && layerInfo.length() > 0) {
                return true;
            }
        }
        return false;
    }

    // Caches the zip entry named path, or, when path is null, every entry except excludeName.
    public void extractEntry(Context context, Uri zipUri, String path, String excludeName) throws LException {
        // When both path and excludeName are null, nothing is read. Entries already cached under
        // zipUri + "#" + name are skipped, and when path is given the scan stops after caching
        // that entry.
        if (path != null || excludeName != null) {
            InputStream in = null;
            ZipInputStream stream = null;
            try {
                in = UriStreams.openInputStream2(context, zipUri);
                stream = new ZipInputStream(in);
                while (true) {
                    ZipEntry entry = stream.getNextEntry();
                    if (entry == null) {
                        break;
                    }
                    String name = entry.getName();
                    if (name != null
                            && (path != null ? path.equals(name) : excludeName != null && !excludeName.equals(name))
                            && this.cachedPaths.get(makeKey(zipUri.toString(), name)) == null) {
                        // createCacheFile reads from the zip stream only up to the end of the
                        // current entry.
                        createCacheFile(context, zipUri.toString(), name, stream);
                        if (path != null) {
                            break;
                        }
                    }
                    stream.closeEntry();
                }
            } catch (Exception | OutOfMemoryError e) {
                Logger.error(e);
                throw LException.wrap(e);
            } finally {
                if (stream != null) {
                    StreamUtils.closeQuietly(stream);
                }
                if (in != null) {
                    StreamUtils.closeQuietly(in);
                }
            }
        }
    }

    /**
     * Writes each session file into the zip under its assigned name. errors gets one element per
     * file, in the map's iteration order: null on success, or the user message on failure. The
     * session is cleared afterwards whether or not writes failed.
     */
    public void exportSession(Context context, EmbedSession session, Date timestamp, ZipWriter zip, ArrayList errors) {
        errors.clear();
        if (session.uriNames.size() > 0) {
            Iterator it = session.uriNames.entrySet().iterator();
            while (it.hasNext()) {
                String err;
                Map.Entry entry = (Map.Entry) it.next();
                try {
                    writeZipEntry(context, (Uri) entry.getKey(), (String) entry.getValue(), timestamp, zip);
                    err = null;
                } catch (LException e) {
                    err = e.getUserMessage(context);
                    Logger.error(e);
                }
                errors.add(err);
            }
        }
        session.clear();
    }

    public ArrayList listBackupLayers(Context context, int maxCount) {
        return listLayers(maxCount, StorageUtils.getDataDir(context, "embed-backup", null));
    }

    /**
     * A null source gives null. A source already cached returns its cached file; otherwise it is
     * copied now.
     */
    public Uri getCachedUri(Context context, Uri source) throws LException {
        if (source == null) {
            return null;
        }
        String key = makeKey(source.toString(), null);
        String path = (String) this.cachedPaths.get(key);
        if (path != null) {
            return Uri.fromFile(new File(path));
        }
        return cacheUri(context, source);
    }

    /**
     * Reverses packElementFonts on load, using the same dispatch by element type. It turns "@" and
     * "!" references, and for bitmaps plain file or content Uris, into references to cached files.
     * basePath is the zip Uri string that was given to extractEntry.
     */
    public synchronized void remapElementFonts(Context context, int version, BaseShape element, ParamStore params, String basePath) {
        if (!(element instanceof GraphicTextObject) && !(element instanceof ShapeText)) {
            if (element instanceof GraphicBitmapObject) {
                String uri = params.getString("uri", null);
                if (uri != null && !uri.isEmpty()) {
                    params.putString("uri", resolveUri(context, version, uri, basePath));
                }
            } else if (element instanceof MaskObject) {
                String sourceType = params.getString("sourceType", null);
                String sourceState = params.getString("sourceState", null);
                if (sourceType != null && sourceState != null) {
                    ParamStore sourceStore = new ParamStore();
                    sourceStore.parse(sourceState);
                    if ("text".equals(sourceType) || "shape".equals(sourceType)) {
                        String fontRef = sourceStore.getString("textFont", null);
                        if (fontRef != null && !fontRef.isEmpty()) {
                            sourceStore.putString("textFont", restoreFontRef(context, version, fontRef, basePath));
                            params.putString("sourceState", sourceStore.serialize());
                        }
                    }
                }
            }
        } else {
            String fontRef2 = params.getString("textFont", null);
            if (fontRef2 != null && !fontRef2.isEmpty()) {
                params.putString("textFont", restoreFontRef(context, version, fontRef2, basePath));
            }
        }
    }

}
