/*
 * Static helpers that turn Android URIs and file paths into file information and choose storage
 * directories for app data and caches. Content URIs are resolved through ContentResolver queries,
 * with document-provider ids split and mapped to legacy file paths, while file URIs are read
 * directly through java.io.File. The directory getters check the external storage mount state, can
 * fall back to internal storage, and create their directories with a ".nomedia" marker through
 * ensureNoMediaDir. Hidden-path checks can share one NoMediaCache across calls so each directory
 * is probed on disk once. Scanning, thumbnail and image deletion, and legacy path lookup return
 * early on API 29 and later. Most failures are logged and become null, empty or default values,
 * while the directory getters throw storage exceptions.
 */
package app.storage;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;

import app.core.CoreActivity;
import errno.Errno;
import app.fs.FileOps;
import lib.exception.LErrnoException;
import lib.exception.LException;
import lib.exception.LExternalStorageAccessException;
import lib.exception.LExternalStorageNoneException;
import lib.exception.LExternalStorageReadOnlyException;
import logging.Logger;
import lombok.SneakyThrows;
import app.prefs.EventReporter;
import app.prefs.RemoteConfig;

/**
 * Declared abstract and holding only static members and nested types, so it is used without
 * creating instances.
 */
public abstract class StorageUtils {



    /**
     * Remembers, per parent directory, whether a ".nomedia" marker was found, so that repeated
     * isHiddenPath calls for files in the same directory probe the disk only once until clear() is
     * called.
     */
    public static class NoMediaCache {

        /**
         * Directories whose ancestor chain was found to contain a ".nomedia" file; only the keys
         * are used.
         */
        private final HashMap<String, Boolean> noMediaDirs = new HashMap<>();

        /**
         * Directories already probed and found without a ".nomedia" file, so later files in them
         * return false without touching the disk.
         */
        private final HashMap<String, Boolean> plainDirs = new HashMap<>();

        public synchronized void clear() {
            noMediaDirs.clear();
            plainDirs.clear();
        }

        /**
         * Every file in a directory shares that directory's ancestor chain, so the result for the
         * first file can be reused for all others. Both maps are guarded by this object's lock, so
         * one cache can be shared across threads. A directory present in neither map is probed
         * once and recorded in exactly one of them.
         */
        public synchronized boolean checkNoMedia(String filePath, String dirPath) {

            if (noMediaDirs.containsKey(dirPath)) {
                return true;
            }

            if (!plainDirs.containsKey(dirPath)) {
                boolean b = StorageUtils.hasNoMediaFile(filePath);
                if (b) {
                    noMediaDirs.put(dirPath, Boolean.TRUE);
                    return true;
                } else {
                    plainDirs.put(dirPath, Boolean.TRUE);
                }
            }
            return false;
        }
    }


    public static class FileInfo {

        public Uri uri;

        public String path;

        public String name;

        public long size;

        public long lastModified;

        public FileInfo(Uri uri) {
            this.uri = uri;
            path = "";
            name = "";
            size = 0;
            lastModified = 0;
        }
    }

    public static interface StorageCallback {
    }

    /**
     * On API 29 and later this returns null at once. Otherwise any error while resolving the URI
     * is logged and also gives null, so callers must handle null as "no file path".
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if (Build.VERSION.SDK_INT >= 29) {
            return null;
        }
        try {
            return getPathFromDocumentUri(context, uri);
        } catch (Throwable ex) {
            Logger.error(ex);
        }
        return null;
    }

    /**
     * Content URIs ask the resolver for the provider's MIME type. Every other scheme derives it
     * from the file extension in the URI string, looked up in lower case. A resolver failure is
     * logged and gives null, as does an unknown extension.
     */
    public static String getMimeType(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        String mime = null;
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            try {
                ContentResolver cr = context.getContentResolver();
                mime = cr.getType(uri);
            } catch (Exception ex) {
                Logger.error(ex);
            }
        } else {
            String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
            // If the platform map has no entry for "webp", the type is set by hand. The comparison
            // uses the extension as it appeared, so only a lower-case "webp" gets this fallback.
            if (mime == null && extension.equals("webp")) {
                mime = "image/webp";
            }
        }
        return mime;
    }

    /**
     * Never returns null, so name fields filled from it are always strings, possibly empty.
     */
    private static String getLastSegment(Uri uri) {
        String p = uri.getLastPathSegment();
        if (p == null) {
            p = "";
        }
        return p;
    }

    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    /**
     * @param uri
     *         The Uri to check.
     *
     * @return Whether the Uri authority is Google Photos.
     */
    public static boolean isGooglePhotosUri(Uri uri) {
        return "com.google.android.apps.photos.content".equals(uri.getAuthority());
    }

    /** A document id "type:rest" as {type, rest}; without a colon rest is "". */
    public static String[] splitDocumentId(String documentId) {
        // The split is at the first colon, so "primary:DCIM/a:b" gives {"primary", "DCIM/a:b"}.
        int i = documentId.indexOf(':');
        return i < 0 ? new String[]{documentId, ""} : new String[]{documentId.substring(0, i), documentId.substring(i + 1)};
    }

    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    public static boolean isHiddenPath(String filePath) {
        // Without a cache, every call walks the path's parent directories on disk.
        return isHiddenPath(filePath, null);
    }

    // Returns true if any segment of the path begins with a period (".") character,
    // or if one of its parent directories holds a ".nomedia" file.
    public static boolean isHiddenPath(String filePath, NoMediaCache cache) {
        if (filePath == null) {
            return false;
        }
        // Runs of slashes are collapsed first, so "/a//.b" is treated like "/a/.b" and the cache
        // is keyed by a single spelling of each directory.
        filePath = filePath.replaceAll("/+", "/");
        // Any "/." sequence counts, so a segment starting with a period anywhere in the path makes
        // the result true before any disk check.
        if (filePath.indexOf("/.") >= 0) {
            return true;
        }

        int p = filePath.lastIndexOf('/');
        // A path with no slash, or whose only slash is the first character, has no parent
        // directory to probe, so it returns false.
        if (p <= 0) {
            return false;
        }
        if (cache != null) {
            String dirPath = filePath.substring(0, p);
            return cache.checkNoMedia(filePath, dirPath);
        } else {
            return hasNoMediaFile(filePath);
        }
    }

    /**
     * Rejects control characters 0 to 31, DEL and the characters * / : ? \ |. Every other
     * character, including quotes and angle brackets, is kept.
     */
    private static boolean isValidFileNameChar(char ch) {
        if (ch >= '\0' && ch <= '\u001F') {
            return false;
        }
        switch (ch) {
        case '*':
        case '/':
        case ':':
        case '?':
        case '\\':
        case '|':
        case '\u007F':
            return false;
        default:
            return true;
        }
    }

    public static String sanitizeFileName(String filename) {
        return sanitizeFileName(filename, 0);
    }

    /**
     * reserve lowers the 255-byte name limit so the caller can append a suffix later; with reserve
     * 10 the sanitized name is at most 245 UTF-8 bytes. Null or empty input gives "" instead of
     * the "_invalid_" placeholder, and surrounding whitespace is trimmed after replacement.
     */
    public static String sanitizeFileName(String filename, int reserve) {
        if (filename == null || filename.length() == 0) {
            return "";
        }
        return replaceInvalidChars(filename, reserve).trim();
    }

    /**
     * Only the last segment is sanitized; the parent part is kept exactly as given. A trailing
     * slash leaves the name empty, so "a/b/" returns "a/b". Unlike sanitizeFileName, the result is
     * not trimmed.
     */
    public static String sanitizePath(String path) {
        String[] pp = splitParentAndName(path);
        if (TextUtils.isEmpty(pp[1]))
            return pp[0];
        // splitParentAndName returns an empty parent both for "a" and for "/a". This check tells
        // them apart, so "/a:b" becomes "/a_b" while "a:b" becomes "a_b" with no leading slash.
        if (path.indexOf('/') < 0)
            return replaceInvalidChars(pp[1], 0);
        return pp[0] + "/" + replaceInvalidChars(pp[1], 0);
    }

    // reqAttrs bits: 1 = path, 2 = name, 4 = size, 8 = last modified
    public static FileInfo getFileInfo(Context context, Uri uri, long reqAttrs) {

        // FileInfo starts with empty strings and zeros, so attributes that were not requested, or
        // could not be read, keep those defaults. URIs with schemes other than content and file
        // return them unchanged.
        FileInfo result = new FileInfo(uri);
        if (uri == null) {
            return result;

        }
        String scheme = uri.getScheme();
        if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            Cursor c = null;
            try {
                ContentResolver cr = context.getContentResolver();
                // A null projection returns all columns, because the columns wanted depend on
                // which reqAttrs bits are set and on what the provider offers. Only the first row
                // is read.
                c = cr.query(uri, null, null, null, null);
                if (c != null && c.moveToFirst()) {

                    // Each attribute is read in its own try block, so a bad column only loses that
                    // attribute and the remaining ones are still filled.
                    if ((reqAttrs & 1L) != 0) {
                        int columnIndex = c.getColumnIndex(MediaStore.MediaColumns.DATA);
                        if (columnIndex >= 0 && !c.isNull(columnIndex)) {
                            try {
                                result.path = c.getString(columnIndex);
                            } catch (Throwable ex) {
                                Logger.error(ex);
                            }
                        }
                    }
                    if ((reqAttrs & 2L) != 0) {
                        int columnIndex = c.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                        if (columnIndex >= 0 && !c.isNull(columnIndex)) {
                            try {
                                result.name = c.getString(columnIndex);
                            } catch (Throwable ex) {
                                Logger.error(ex);
                            }
                        }
                        // A provider without a usable display name falls back to the URI's last
                        // path segment, so a requested name is empty only when that segment is
                        // empty too.
                        if (result.name == null || result.name.length() <= 0) {
                            result.name = getLastSegment(uri);
                        }
                    }
                    if ((reqAttrs & 4L) != 0) {
                        int columnIndex = c.getColumnIndex(MediaStore.MediaColumns.SIZE);
                        if (columnIndex >= 0 && !c.isNull(columnIndex)) {
                            try {
                                // The size is read as a string and parsed. A value that cannot be
                                // parsed is logged and leaves size at 0.
                                String s = c.getString(columnIndex);
                                result.size = Long.parseLong(s);
                            } catch (Throwable ex) {
                                Logger.error(ex);
                            }
                        }
                    }

                    if ((reqAttrs & 8L) != 0) {
                        int columnIndex = c.getColumnIndex(DocumentsContract.Document.COLUMN_LAST_MODIFIED);
                        if (columnIndex >= 0 && !c.isNull(columnIndex)) {
                            try {
                                result.lastModified = c.getLong(columnIndex);
                            } catch (Throwable ex) {
                                Logger.error(ex);
                            }
                        }
                        // A missing or non-positive document timestamp falls back to the media
                        // column. For example, a stored value of 1234 seconds becomes 1234000
                        // milliseconds, the same unit File.lastModified uses in the file branch.
                        if (result.lastModified <= 0) {
                            // date_modified is in seconds
                            int dateIndex = c.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED);
                            if (dateIndex >= 0 && !c.isNull(dateIndex)) {
                                try {
                                    result.lastModified = c.getLong(dateIndex) * 1000;
                                } catch (Throwable ex) {
                                    Logger.error(ex);
                                }
                            }
                        }
                    }
                }

            } catch (Throwable ex) {
                Logger.error(ex);
            } finally {
                if (c != null) {
                    // The cursor is closed on every path, including when a query or a read throws.
                    c.close();
                }
            }
        } else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            // For file URIs the values come straight from java.io.File; a file that does not exist
            // reports size 0 and lastModified 0.
            String path = uri.getPath();
            if (path != null) {
                File file = new File(path);
                if ((reqAttrs & 1L) != 0) {
                    result.path = file.getAbsolutePath();
                }
                if ((reqAttrs & 2L) != 0) {
                    result.name = file.getName();
                }
                if ((reqAttrs & 4L) != 0) {
                    result.size = file.length();
                }
                if ((reqAttrs & 8L) != 0) {
                    result.lastModified = file.lastModified();
                }
            }
        }
        // Normalized so that callers never see null, even if a column or File accessor returned
        // null.
        if (result.path == null) {
            result.path = "";
        }
        if (result.name == null) {
            result.name = "";
        }

        return result;
    }

    public static void deleteThumbnail(Context context, String path) {
        // Deletes the mini thumbnail and then asks the platform to build it again.
        deleteThumbnail(context, path, true);
    }

    /**
     * On API 29 and later, or for a null context or a relative path, this returns without
     * scanning. The path is canonicalized first, matching the form deleteImageFromMediaStore and
     * deleteThumbnail use in their _data lookups. The completion listener only logs the path and
     * the URI the scan produced.
     */
    public static void scanFile(Context context, String path, StorageCallback callback) {
        if (Build.VERSION.SDK_INT >= 29) {
            return;
        }
        if (context == null || path == null || !path.startsWith("/")) {
            return;
        }
        String[] paths = new String[] {
                canonicalPath(path)
        };
        MediaScannerConnection.OnScanCompletedListener listener = new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
                // Runs when the platform finishes the scan and only writes a debug log entry.
                Logger.debug("LStorage","MediaScannerConnection.scanFile.onScanCompleted: path=" + path + ",uri=" + uri);
            }
        };
        try {
            // The application context is passed to the scanner instead of the caller's context, so
            // the scan does not hold on to an Activity.
            Context ac = context.getApplicationContext();
            MediaScannerConnection.scanFile(ac, paths, null, listener);
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * A null URI is ignored. The broadcast asks the media scanner to process the given URI; a
     * failure to send it is logged and not rethrown.
     */
    public static void sendMediaScanBroadcast(Context context, Uri uri) {
        if (uri != null) {
            Logger.debug("LStorage","runMediaScanByBroadcast: uri=" + uri);
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(uri);
            try {
                context.sendBroadcast(intent);
            } catch (Throwable ex) {
                Logger.error(ex);
            }
        }
    }

    public static String[] splitFileName(String pathName) {
        // The search for a colon starts at index 1, so a leading colon never splits: ":abc" gives
        // {":abc", ""} while "home:docs/a" gives {"home", "docs/a"}.
        int p = pathName.indexOf(':', 1);
        if (p > 0) {
            return new String[]{
                    pathName.substring(0, p),
                    pathName.substring(p + 1)
            };
        } else {
            return new String[]{pathName, ""};
        }
    }

    public static String[] splitExtension(String pathName) {
        // The dot stays with the extension: "photo.jpg" gives {"photo", ".jpg"}, and "README"
        // gives {"README", ""}.
        int p = pathName.lastIndexOf('.');
        if (p < 0) {
            return new String[]{pathName, ""};
        } else {
            return new String[]{
                    pathName.substring(0, p),
                    pathName.substring(p)
            };
        }
    }

    public static String[] splitParentAndName(String pathName) {
        // Splits at the last slash: "/a/b.jpg" gives {"/a", "b.jpg"}, "/a" gives {"", "a"} and "a"
        // gives {"", "a"}.
        int p = pathName.lastIndexOf('/');
        if (p < 0) {
            return new String[]{
                    "",
                    pathName
            };
        } else {
            return new String[]{
                    pathName.substring(0, p),
                    pathName.substring(p + 1)
            };
        }
    }

    /**
     * Shortens the name in place so it fits in limit UTF-8 bytes. It removes characters from the
     * middle until the bytes fit in limit - 3, then inserts "...", keeping both the start and the
     * extension. With limit 255 and a 300-byte ASCII name, 48 characters are removed to reach 252
     * bytes and the marker brings the total to 255. Multi-byte characters count by their encoded
     * length.
     */
    private static void truncateUtf8(StringBuilder s, int limit) {
        byte[] ba = s.toString().getBytes(StandardCharsets.UTF_8);
        if (ba.length <= limit) return;
        int sep = limit - 3;
        while (ba.length > sep) {
            s.deleteCharAt(s.length() / 2);
            ba = s.toString().getBytes(StandardCharsets.UTF_8);
        }
        s.insert(s.length() / 2, "...");
    }

    /**
     * Returns normally only when storage is mounted read-write. If reading the state throws, state
     * stays null and the "none" exception is raised with a null state. Each failure is reported as
     * an event before the exception is thrown.
     */
    private static void checkExternalStorageMounted(Context context) throws LExternalStorageNoneException, LExternalStorageReadOnlyException {
        String state = null;
        try {
            state = Environment.getExternalStorageState();
        } catch (Exception ignored) {
        }
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return;
        }
        if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            EventReporter.trackEvent(context, "storage-mount-readonly", true);
            throw new LExternalStorageReadOnlyException();
        }
        EventReporter.trackEvent(context, "storage-mount-none", true);
        throw new LExternalStorageNoneException(state);
    }

    /**
     * Returns null when the platform has no external files directory; callers treat that as
     * unavailable. Creation is attempted if the directory is missing, and the outcome is only
     * reported as an event, so the directory returned may still not exist.
     */
    private static File ensureExternalFilesDir(Context context) throws LExternalStorageAccessException {
        File dir = null;
        try {
            dir = context.getExternalFilesDir(null);
        } catch (Exception ex) {
            throw new LExternalStorageAccessException();
        }
        if (dir == null) {
            return dir;
        }
        if (!dir.exists()) {
            try {
                FileOps.makeDir(dir.getAbsolutePath());
            } catch (LException ex) {
                Logger.error(ex);
            }
            if (!dir.exists()) {
                EventReporter.trackEvent(context, "storage-ext-files-mkdir-failure", true);
            } else {
                EventReporter.trackEvent(context, "storage-ext-files-mkdir-success", true);
            }
        }
        return dir;
    }

    /**
     * Maps document, content and file URIs to legacy file paths and returns null for every case it
     * cannot map. Its only caller, getPathFromUri, uses it on API levels below 29.
     */
    private static String getPathFromDocumentUri(Context context, Uri uri) {
        if (DocumentsContract.isDocumentUri(context, uri)) {
            if (isExternalStorageDocument(uri)) {
                String docId = DocumentsContract.getDocumentId(uri);
                String[] split = StorageUtils.splitFileName(docId);
                String type = split[0];

                // The "primary" volume maps to the external storage root, so "primary:DCIM/a.jpg"
                // becomes the root + "/DCIM/a.jpg".
                if ("primary".equalsIgnoreCase(type)) {
                    if (split[1].length() <= 0) {
                        return Environment.getExternalStorageDirectory().getAbsolutePath();
                    } else {
                        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + split[1];
                    }
                } else {
                    // Other volume ids are tried as "/storage/<id>" only below API 26 and only if
                    // that directory exists; otherwise the branch ends and null is returned.
                    if (Build.VERSION.SDK_INT < 26) {
                        String storagePath = "/storage/" + type;
                        File dirInfo = new java.io.File(storagePath);
                        if (dirInfo.exists() && dirInfo.isDirectory()) {
                            if (split[1].length() <= 0) {
                                return storagePath;
                            } else {
                                return storagePath + "/" + split[1];
                            }

                        }
                    }
                }

            } else if (isDownloadsDocument(uri)) {
                String id = DocumentsContract.getDocumentId(uri);
                // A "raw:" id already holds the file path, so "raw:/sdcard/Download/a.pdf" gives
                // "/sdcard/Download/a.pdf".
                if (id != null && id.startsWith("raw:")) {
                    return id.substring(4);
                }
                long id2;
                try {
                    // Any id that is not numeric, including null, cannot be appended to a content
                    // URI, so it returns null.
                    id2 = Long.parseLong(id);
                } catch (Throwable ex) {
                    return null;
                }
                String[] contentUriPrefixesToTry = new String[]{
                        "content://downloads/public_downloads",
                        "content://downloads/my_downloads",
                        "content://downloads/all_downloads"
                };
                // The same numeric id is tried against each downloads URI in turn, and the first
                // one that yields a data path wins. If none does, the method returns null.
                for (String contentUriPrefix : contentUriPrefixesToTry) {
                    Uri contentUri = ContentUris.withAppendedId(Uri.parse(contentUriPrefix), id2);
                    String path = getDataColumn(context, contentUri, null, null);
                    if (path != null)
                        return path;
                }
            } else if (isMediaDocument(uri)) {
                String docId = DocumentsContract.getDocumentId(uri);
                String[] split = StorageUtils.splitFileName(docId);
                String type = split[0];
                Uri contentUri = null;
                if ("image".equals(type)) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                } else {
                    // Only image, video and audio documents are mapped; any other media type
                    // returns null.
                    return null;
                }

                String selection = "_id = ?";
                // The part after the colon is the row id in the matching media table, so
                // "image:42" is looked up as _id 42 in the images table.
                String[] selectionArgs = new String[]{ split[1] };

                return getDataColumn(context, contentUri, selection, selectionArgs);
            }
        } else if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme())) {
            if (isGooglePhotosUri(uri)) {
                // For URIs with the authority checked by isGooglePhotosUri, the last path segment
                // is returned as the path without a query.
                return uri.getLastPathSegment();
            }
            return getDataColumn(context, uri, null, null);
        } else if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return null;
    }

    // Looks for a ".nomedia" file in each parent directory of the path.
    private static boolean hasNoMediaFile(String filePath) {
        // Starting at 1 skips the leading slash, so the root directory itself is never checked.
        // For "/sdcard/DCIM/a.jpg" it checks "/sdcard/.nomedia" and then "/sdcard/DCIM/.nomedia",
        // and stops when no slash remains, so the file's own name is never treated as a directory.
        int p = 1;
        while (p >= 0) {
            int next = filePath.indexOf('/', p);
            // A slash right after another slash means an empty segment from a double slash, which is skipped.
            if (next >= p && filePath.charAt(next - 1) != '/') {
                next++;
                String partPath = filePath.substring(0, next) + ".nomedia";
                if (new File(partPath).exists()) {
                    return true;
                }
            } else if (next == p) {
                // next equals p only when p points at a slash, which is the second slash of a
                // double slash. Stepping past it keeps the loop moving instead of finding the same
                // index again.
                next++;
            }
            p = next;
        }
        return false;
    }

    private static String replaceInvalidChars(String sp, int reserve) {
        // Empty names and the "." and ".." directory entries cannot be used as file names, so they
        // become "_invalid_" instead of being emptied or kept.
        if (TextUtils.isEmpty(sp) || ".".equals(sp) || "..".equals(sp)) {
            return "_invalid_";
        }
        final int spLen = sp.length();
        StringBuilder buf = new StringBuilder(spLen);
        for (int k = 0; k < spLen; k++) {
            char ch = sp.charAt(k);
            if (StorageUtils.isValidFileNameChar(ch))
                buf.append(ch);
            else
                buf.append('_');
        }
        // File name is limited to 255 bytes on Linux but UTF8
        final int limit = 255 - reserve;
        StorageUtils.truncateUtf8(buf, limit);
        return buf.toString();
    }

    /**
     * After this returns, dirPath is a directory that already existed or was just created, and any
     * other makeDir error has been rethrown. The marker file is created only if missing; failing
     * to create it is logged and not thrown.
     */
    public static void ensureNoMediaDir(String dirPath) throws LErrnoException {

        // Only report failure when the dir does NOT exist
        try {
            FileOps.makeDir(dirPath);
        } catch (LException ex) {
            if (Errno.getErrnoOf(ex) != Errno.EEXIST) {
                throw ex;
            }
        }

        File noMedia = new File(dirPath, ".nomedia");
        if (!noMedia.exists()) {
            try {
                noMedia.createNewFile();
            } catch (Exception ex) {
                Logger.error(ex);
            }
        }
    }

    /**
     * Only regular files directly inside dirPath are deleted. Subdirectories and the ".nomedia"
     * marker are kept, and a directory that cannot be listed is left untouched.
     */
    public static void deleteFilesInDirectory(String dirPath) {
        File[] files = null;
        try {
            files = new java.io.File(dirPath).listFiles();
        } catch (Exception ex) { }
        if (files != null) {
            for (File f : files) {
                if (f.isFile() && !f.getName().equals(".nomedia")) {
                    FileOps.deleteFileQuietly(f);
                }
            }
        }
    }

    /**
     * On API 29 and later, or for a null context or a relative path, nothing is done. The path is
     * canonicalized so it matches the form scanFile used.
     */
    public static void deleteImageFromMediaStore(Context context, String path) {
        if (Build.VERSION.SDK_INT >= 29) {
            return;
        }
        if (context == null || path == null || !path.startsWith("/")) {
            return;
        }
        path = canonicalPath(path);
        String where = "_data = ?";
        String[] selectionArgs = new String[] { path };
        // The thumbnail is removed first because deleteThumbnail finds it through this image's
        // _ID, which the row delete below removes. It is not regenerated, since the image itself
        // is being deleted.
        deleteThumbnail(context, path, false);
        int result = 0;
        try {
            // result is the number of rows removed and is only logged; a failed delete is logged
            // and leaves it at 0.
            result = context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, where, selectionArgs);
        } catch (Exception ex) {
            Logger.error(ex);
        }
        Logger.debug("LStorage","deleteImageFromMediaStore: path=" + path + "," + result);
    }

    /**
     * Looks up the image's _ID by canonical path, then its mini thumbnail, and deletes the
     * thumbnail file. With regenerate set, the platform is asked to build a new one, and any error
     * from that is ignored. No matching image row means nothing is done.
     */
    public static void deleteThumbnail(Context context, String path, boolean regenerate) {
        if (Build.VERSION.SDK_INT >= 29) {
            return;
        }
        if (path == null || !path.startsWith("/")) {
            return;
        }

        path = canonicalPath(path);

        // For delete thumbnail resource only. Returns nothing.
        String[] projection = new String[]{
                MediaStore.Images.Media._ID // _ID=ImageId
        };
        String where = "_data = ?";
        String[] whereArgs = new String[]{ path };

        Cursor cursor = null;
        try {
            cursor = context
                    .getContentResolver()
                    .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, where, whereArgs, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int columnIndex;
                    columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
                    String imageId = cursor.getString(columnIndex);
                    // The first cursor is closed and cleared before the variable is reused, so the
                    // finally block closes only the thumbnail cursor and neither cursor stays
                    // open.
                    cursor.close();
                    cursor = null;

                    // A non-numeric id throws here and is caught below, skipping the thumbnail
                    // step.
                    long id = Long.parseLong(imageId);
                    cursor = MediaStore.Images.Thumbnails.queryMiniThumbnail(context.getContentResolver(), id, MediaStore.Images.Thumbnails.MINI_KIND,
                            null);
                    if (cursor != null && cursor.moveToFirst()) {
                        columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Thumbnails.DATA);
                        String thumbPath = cursor.getString(columnIndex);
                        Logger.debug("LStorage","deleteThumbnail: path=" + path + ",id=" + imageId + ",thumbnailPath=" + thumbPath);
                        try {
                            FileOps.deletePath(thumbPath);
                        } catch (LException ex) {
                            Logger.error(ex);
                        }
                        if (regenerate) {
                            try {
                                MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), id, MediaStore.Images.Thumbnails.MINI_KIND, null);
                            } catch (Throwable ex) {
                            }
                        }
                    }
                }
            }

        } catch (Exception ex) {
            Logger.error(ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Only absolute paths are resolved, following symlinks and "." or ".." segments, so
     * "/sdcard/a/../b.jpg" becomes "/sdcard/b.jpg" before any link is followed. Relative or null
     * input, or a failure to resolve, returns the input unchanged.
     */
    public static String canonicalPath(String path) {
        if (path != null && path.startsWith("/")) {
            try {
                path = new File(path).getCanonicalPath();
            } catch (Throwable ex) {
                Logger.error(ex);
            }
        }
        return path;
    }

    // dirName: optional subdirectory inside the "PhotoEditor" directory.
    // Returned path is under the public external storage root.
    public static String getPhotoEditorDir(String dirName, boolean makeDir) {
        // On API 29 and later the public base is empty, so the result is just "/" + dirName, or ""
        // when dirName is null.
        String dirPath = getPublicStorageDir("PhotoEditor");
        if (makeDir) {
            try {
                // A failure to create the directory is ignored, so the path is returned either
                // way.
                FileOps.makeDir(dirPath);
            } catch (LException ex) {
            }
        }
        if (dirName != null)
            return dirPath + "/" + dirName;
        else
            return dirPath;
    }

    /**
     * External storage is tried first. Any LException from it, whether not mounted, read-only, not
     * writable or a failed ".nomedia" setup, switches to the internal cache, whose failure is
     * thrown to the caller.
     */
    public static String getCacheDirectory(Context context, String path, String name, boolean ensureNoMedia) throws LException {
        try {
            return getExternalCacheDirectory(context, path, name, ensureNoMedia);
        } catch (LException ex) {
            // If External Storage is not available, use internal storage.
            Logger.debug("LStorage","getCacheDir: trying internal memory...");
        }
        return getInternalCacheDirectory(context, path, name, ensureNoMedia);
    }

    /**
     * Returns the data column of the first matching row, or null if there is no cursor, no row, no
     * such column or a query error.
     */
    public static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        final String column = MediaStore.Images.Media.DATA;
        final String[] projection = { column };
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                final int column_index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(column_index);
            }
        } catch (Exception ex) {
            Logger.error(ex);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    @SneakyThrows
    public static String getDataDir(Context context, String relPath, String filename) {

        String root = null;

        CoreActivity appActivity = CoreActivity.getCoreActivity(context);
        // Try to keep path. The stored value is prefixed with "E" (external) or "I" (internal).
        String dataPath = (appActivity != null) ? appActivity.getExtraString("dataPath", null) : null;
        // When the remote flag is set and a path was stored earlier, the first character is the
        // storage tag and the rest is the root, so "E/x/files" gives root "/x/files". Only
        // internal roots skip the mount check.
        if (RemoteConfig.getBoolean("storage_keep_data_path") && dataPath != null && dataPath.length() >= 1) {
            root = dataPath.substring(1);
            if (!dataPath.startsWith("I")) {
                checkExternalStorageMounted(context);
            }
        } else {
            // Even the internal fallback below is reached only after this check passes, so
            // unmounted or read-only external storage always throws on this branch.
            checkExternalStorageMounted(context);

            File s = ensureExternalFilesDir(context);
            if (s != null) {
                root = s.getAbsolutePath();
                if (appActivity != null) {
                    // The chosen root is remembered with its tag so that later calls can keep
                    // using it when the remote flag is enabled.
                    appActivity.putExtra("dataPath", "E" + root);
                }
            } else {
                File f = context.getFilesDir();
                if (f == null) {
                    throw new LExternalStorageAccessException();
                }
                root = f.getAbsolutePath();
                if (appActivity != null) {
                    appActivity.putExtra("dataPath", "I" + root);
                }
                EventReporter.trackEvent(context, "storage-data-path-to-internal", true);
            }
        }
        String dataDir = root + "/" + relPath;

        // The data directory is created if needed and given a ".nomedia" marker before any path
        // inside it is returned.
        ensureNoMediaDir(dataDir);

        if (filename != null)
            return dataDir + "/" + filename;
        else
            return dataDir;
    }

    /**
     * For content URIs the provider's display name is used when it is present and non-empty.
     * Otherwise, and for any other scheme or a query error, the URI's last path segment is
     * returned, possibly "".
     */
    public static String getDisplayName(Context context, Uri uri) {
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, new String[]{
                                OpenableColumns.DISPLAY_NAME
                        }, null, null, null
                );
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (index >= 0) {
                        if (!cursor.isNull(index)) {
                            String name = cursor.getString(index);
                            if (name != null && name.length() > 0) {
                                return name;
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                Logger.error(ex);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return getLastSegment(uri);
    }

    /**
     * Requires mounted, writable external storage and a writable cache directory; any failure,
     * including one from ensureNoMediaDir, becomes an access exception. The subdirectory is added
     * only for a non-empty path, and name is appended without being created.
     */
    public static String getExternalCacheDirectory(Context context, String path, String name, boolean ensureNoMedia) throws LExternalStorageAccessException, LExternalStorageNoneException, LExternalStorageReadOnlyException {

        checkExternalStorageMounted(context);

        try {
            File externalCacheDir = context.getExternalCacheDir();
            if (externalCacheDir != null && externalCacheDir.canWrite()) {
                String s = externalCacheDir.getAbsolutePath();
                if (path != null && !path.isEmpty()) {
                    s += "/" + path;
                    if (ensureNoMedia) {
                        ensureNoMediaDir(s);
                    }
                }
                if (name != null) {
                    s += "/" + name;
                }
                return s;
            }
        } catch (Exception ex) {
            Logger.error(ex);
        }

        throw new LExternalStorageAccessException();
    }

    /**
     * Unlike the cache variant, path is always appended and a failure to set up the ".nomedia"
     * directory is thrown as an errno exception instead of being converted. Without ensureNoMedia
     * the directory is not created.
     */
    public static String getExternalFilesDirectory(Context context, String path, String name, boolean ensureNoMedia) throws LErrnoException, LExternalStorageAccessException, LExternalStorageNoneException, LExternalStorageReadOnlyException {

        checkExternalStorageMounted(context);

        File parentDir = ensureExternalFilesDir(context);

        if (parentDir == null)
            throw new LExternalStorageAccessException();

        path = parentDir.getAbsolutePath() + "/" + path;
        if (ensureNoMedia) {
            ensureNoMediaDir(path);
        }

        if (name != null) {
            path += "/" + name;
        }
        return path;
    }

    /**
     * Above API 29 the root is empty; up to and including API 29 it is the external storage
     * directory.
     */
    public static String getExternalStorageRoot() {
        if (Build.VERSION.SDK_INT > 29) {
            return "";
        } else {
            return Environment.getExternalStorageDirectory().getAbsolutePath();
        }
    }

    /**
     * Returns "" on API 29 and later, so callers must not treat the result as an absolute path
     * there.
     */
    public static String getPublicStorageDir(String dirName) {
        if (Build.VERSION.SDK_INT >= 29) {
            return "";
        }
        String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        if (dirName != null)
            return rootPath + "/" + dirName;
        else
            return rootPath;
    }

    public static String getExtension(String pathName) {
        // The directory part is removed first, so a dot in a directory name is not taken as an
        // extension; "/a.b/c" gives "" and "/a/c.png" gives ".png".
        int p = pathName.lastIndexOf('/');
        if (p >= 0) {
            pathName = pathName.substring(p + 1);
        }
        p = pathName.lastIndexOf('.');
        if (p < 0) {
            return "";
        } else {
            return pathName.substring(p);
        }
    }

    public static String removeExtension(String pathName) {
        // Searches the whole string, so the last dot may lie in a directory name; "photo.jpg"
        // gives "photo".
        int p = pathName.lastIndexOf('.');
        if (p < 0) {
            return pathName;
        } else {
            return pathName.substring(0, p);
        }
    }

    public static String getFileNameOnly(String pathName) {
        int p = pathName.lastIndexOf('/');
        if (p >= 0) {
            pathName = pathName.substring(p + 1);
        }
        return pathName;
    }

    /**
     * A missing external files directory makes getExternalFilesDir return null and throw here;
     * that, like a failed ".nomedia" setup, is turned into an access exception. Mount state is not
     * checked.
     */
    public static String getFontDir(Context context) throws LExternalStorageAccessException {
        try {
            String rootDir = context.getExternalFilesDir(null).getAbsolutePath();
            String dir = rootDir + "/font";
            ensureNoMediaDir(dir);
            return dir;
        } catch (Exception ex) {
            throw new LExternalStorageAccessException();
        }
    }

    @SneakyThrows
    public static String getInternalCacheDirectory(Context context, String path, String name, boolean ensureNoMedia) {
        try {
            File cacheDir = context.getCacheDir();
            if (cacheDir != null) {
                String s = cacheDir.getAbsolutePath();
                if (path != null && !path.isEmpty()) {
                    s += "/" + path;
                    if (ensureNoMedia) {
                        ensureNoMediaDir(s);
                    }
                }
                if (name != null) {
                    s += "/" + name;
                }
                return s;
            }
        } catch (Exception ex) {
            Logger.error(ex);
        }

        throw new LExternalStorageAccessException();
    }

    /**
     * No mount check is made because the internal files directory does not depend on external
     * storage. A null directory throws the access exception, and ensureNoMediaDir failures
     * propagate as errno exceptions.
     */
    public static String getInternalFilesDirectory(Context context, String path, String name, boolean ensureNoMedia) throws LErrnoException, LExternalStorageAccessException {

        File parentDir = context.getFilesDir();
        if (parentDir == null) {
            throw new LExternalStorageAccessException();
        }

        path = parentDir.getAbsolutePath() + "/" + path;
        if (ensureNoMedia) {
            ensureNoMediaDir(path);
        }

        if (name != null) {
            path += "/" + name;
        }
        return path;
    }

}
