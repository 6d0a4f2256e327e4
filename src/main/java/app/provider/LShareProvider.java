/*
 * Serves the app's files to other apps through content URIs of four path segments. buildUri makes
 * them, and query, getType and openFile resolve them in the same way. An all-digit time segment
 * under volume "d" is looked up in the share database, and volumes "e" and "i" map to a file in a
 * slot folder. The provider offers no writes: insert, delete and update do nothing.
 */
package app.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

import app.storage.StorageUtils;
import logging.Logger;

/**
 * Hands the app's own files to other apps (share, camera output, clipboard, wallpaper) as
 * content://AUTHORITY/volume/slot/time/name. Volume "e" is the external files folder and "i" the
 * internal one, each with the slot as subfolder; volume "d" is a row of ShareDatabaseHelper whose
 * id is the time part.
 */
public class LShareProvider extends ContentProvider {
    public static final String AUTHORITY = "com.example.photoeditor.provider";

    /**
     * appendPath encodes each part, so a name with spaces or slashes becomes a single segment of
     * the URI.
     */
    public static Uri buildUri(String volume, String slot, long time, String name) {
        return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(volume).appendPath(slot)
                .appendPath(Long.toString(time)).appendPath(name).build();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * The file a volume "e" or "i" URI names, or null; names can't leave the slot folder.
     */
    private File getFile(Uri uri) {
        List<String> segments = uri.getPathSegments();
        // Any other number of segments is rejected, so extra or missing levels resolve to nothing.
        if (segments.size() != 4) {
            return null;
        }
        String volume = segments.get(0);
        String slot = segments.get(1);
        String name = segments.get(3);
        // getPathSegments returns decoded segments, so an encoded slash is caught here too. A
        // leading dot rules out "." and ".." as well as hidden names.
        if (slot.contains("/") || slot.startsWith(".") || name.contains("/") || name.startsWith(".")) {
            return null;
        }
        try {
            // The time segment is not used for these volumes; only the slot and the name locate
            // the file.
            if ("e".equals(volume)) {
                return new File(StorageUtils.getExternalFilesDirectory(getContext(), slot, name, false));
            }
            if ("i".equals(volume)) {
                return new File(StorageUtils.getInternalFilesDirectory(getContext(), slot, name, false));
            }
        } catch (Exception e) {
            Logger.error(e);
        }
        return null;
    }

    /**
     * Returns -1 for anything that is not a "d" URI with a non-negative numeric third segment.
     * Callers treat any value of 0 or more as a database id.
     */
    private static long getShareId(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() != 4 || !"d".equals(segments.get(0))) {
            return -1;
        }
        try {
            return Long.parseLong(segments.get(2));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Database rows answer the whole query themselves, including the caller's selection.
        long id = getShareId(uri);
        if (id >= 0) {
            return ShareDatabaseHelper.getInstance().queryShares(id, projection, selection, selectionArgs);
        }
        File file = getFile(uri);
        if (file == null) {
            return null;
        }
        // Without a projection, the cursor reports the display name and size that openable
        // documents are expected to offer.
        if (projection == null) {
            projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        }
        // Columns other than name and size stay null in the single row.
        MatrixCursor cursor = new MatrixCursor(projection, 1);
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) {
                row[i] = file.getName();
            } else if (OpenableColumns.SIZE.equals(projection[i])) {
                row[i] = file.length();
            }
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        long id = getShareId(uri);
        if (id >= 0) {
            Cursor cursor = ShareDatabaseHelper.getInstance().queryById(id);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        // When no row matches, the code falls through, closes the cursor and
                        // returns null.
                        return cursor.getString(cursor.getColumnIndexOrThrow("mime_type"));
                    }
                } finally {
                    cursor.close();
                }
            }
            return null;
        }
        File file = getFile(uri);
        // The file type is derived from the file's own URI, so it follows the same lookup as other
        // local files.
        return file != null ? StorageUtils.getMimeType(getContext(), Uri.fromFile(file)) : null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = null;
        long id = getShareId(uri);
        if (id >= 0) {
            Cursor cursor = ShareDatabaseHelper.getInstance().queryById(id);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        // The path comes from the row's _data column and is opened as stored.
                        file = new File(cursor.getString(cursor.getColumnIndexOrThrow("_data")));
                    }
                } finally {
                    cursor.close();
                }
            }
        } else {
            file = getFile(uri);
        }
        // An unknown id, an unusable name or a wrong volume all end here as FileNotFoundException.
        if (file == null) {
            throw new FileNotFoundException(uri.toString());
        }
        // The caller's mode string, such as "r" or "w", sets the access rights of the descriptor.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * Insert returns null.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
