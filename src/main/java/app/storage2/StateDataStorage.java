package app.storage2;

import android.content.Context;
import android.os.Bundle;

import app.fs.FileOps;
import app.fs.StreamUtils;
import app.storage.StorageUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.UUID;

import lib.exception.LErrnoException;
import lib.exception.LException;
import lib.exception.LExternalStorageAccessException;
import lib.exception.LExternalStorageNoneException;
import lib.exception.LExternalStorageReadOnlyException;
import logging.Logger;

/**
 * Container for storing state data in a file, on external storage if available or on internal storage otherwise.
 */
public class StateDataStorage {
    private final Context context;
    private final String filePrefix;
    private boolean cleanedUp;
    private String fileName;
    private boolean internalStorage;
    private String directory;

    /**
     * Creates state data storage.
     *
     * @param filePrefix The file prefix to separate temporary files for different states.
     */
    public StateDataStorage(final Context context, final String filePrefix) {
        this.context = context;
        // The dash separates the prefix from the UUID so the prefix filter in deleteOldFiles
        // matches only this state's files.
        this.filePrefix = filePrefix + "-";
    }

    private void ensureDirectory()
            throws LErrnoException, LExternalStorageAccessException, LExternalStorageNoneException,
            LExternalStorageReadOnlyException {
        // A restored file name keeps its storage side so the same file is found again; only a new
        // name tries external first.
        if (this.directory == null) {
            if (this.fileName == null) {
                this.fileName = this.filePrefix + UUID.randomUUID().toString();
                this.internalStorage = false;
                // If external fails, internal is used and remembered so later calls and restored
                // state use the same place.
                try {
                    // Get external first.
                    this.directory = StorageUtils.getExternalFilesDirectory(this.context, "states", null, true);
                } catch (LException e) {
                    // External storage is not available, try using internal.
                    this.internalStorage = true;
                    this.directory = StorageUtils.getInternalFilesDirectory(this.context, "states", null, true);
                }
            } else if (this.internalStorage) {
                this.directory = StorageUtils.getInternalFilesDirectory(this.context, "states", null, true);
            } else {
                this.directory = StorageUtils.getExternalFilesDirectory(this.context, "states", null, true);
            }
        }
    }

    private void deleteOldFiles() {
        File[] files = null;
        try {
            // Lists every file with this prefix, including one a restored name points to.
            files = new File(this.directory).listFiles(new FilenameFilter() {
                @Override
                public boolean accept(final File dir, final String name) {
                    return name.startsWith(StateDataStorage.this.filePrefix);
                }
            });
        } catch (Exception ignore) {
            // ignore (assume no files)
        }

        if (files != null) {
            Arrays.sort(files, new Comparator() {
                private int compareFiles(final File lhs, final File rhs) {
                    // Newest first; the comparator avoids casting a long difference to int.
                    final long diff = rhs.lastModified() - lhs.lastModified(); // from newest to oldest
                    return diff == 0L ? 0 : diff > 0L ? 1 : -1;
                }

                @Override
                public int compare(final Object lhs, final Object rhs) {
                    return compareFiles((File) lhs, (File) rhs);
                }
            });
            // Keep the 3 newest files if they are less than a day old.
            final long dropFilesBeforeTimestamp = System.currentTimeMillis() - 24 * 60 * 60 * 1000L;
            for (int i = 0; i < files.length; ++i) {
                final File file = files[i];
                // The current file is always kept, whatever its age or rank.
                if ((i < 3 && file.lastModified() >= dropFilesBeforeTimestamp)
                        || file.getName().equals(this.fileName)) {
                    continue;
                }
                FileOps.deleteFileQuietly(file);
            }
        }
    }

    /**
     * Closes the state storage file.
     *
     * @param file The {@link StateFile} instance returned by a successful call to {@link #openFile()} (null allowed).
     */
    public void closeFile(final StateFile file) {
        if (file != null && file.file != null) {
            StreamUtils.closeQuietly(file.file);
            file.file = null;
        }
    }

    /**
     * Reads previously saved record from the state storage file.
     *
     * @param file    State storage file.
     * @param address Record address as returned by a prior call to {@link #writeRecord(StateFile, byte[])} or
     *                {@link #writeString(StateFile, String)} (2 and above).
     * @return The bytes that was previously written.
     */
    public byte[] readRecord(final StateFile file, final int address) {
        if (file == null || address < 2) {
            return null;
        }
        // Addresses are data offset + 2, so 0 can mean failure and the record's length prefix sits
        // two bytes before the data.
        final long position = address - 2;
        byte[] bytes;
        try {
            file.file.seek(position);
            // Big-endian unsigned 16-bit length, so a record holds at most 65535 bytes.
            final int length = ((file.file.read() << 8) & 0xFF00) | (file.file.read() & 0xFF);
            bytes = new byte[length];
            file.file.readFully(bytes); // EOFException if not enough bytes
            return bytes;
        } catch (Exception e) {
            Logger.error(e);
        }
        return null;
    }

    /**
     * Reads previously saved string from the state storage file.
     *
     * @param file    State storage file.
     * @param address Record address as returned by a prior call to {@link #writeRecord(StateFile, byte[])} or
     *                {@link #writeString(StateFile, String)} (2 and above).
     * @return The UTF-8 string that was previously written.
     */
    public String readString(final StateFile file, final int address) {
        try {
            final byte[] bytes = readRecord(file, address);
            return bytes != null ? new String(bytes, StandardCharsets.UTF_8) : null;
        } catch (Exception e) {
            Logger.error(e);
        }
        return null;
    }

    /**
     * Restores state storage activation state from the given bundle.
     */
    public void restoreState(final Bundle savedInstanceState) {
        // The name is sanitised since it comes from the bundle and is joined onto a path.
        String fileName = savedInstanceState.getString("LStateDataStorage.Filename");
        if (fileName != null) {
            fileName = StorageUtils.sanitizeFileName(fileName);
        }
        this.fileName = fileName;
        this.internalStorage = savedInstanceState.getBoolean("LStateDataStorage.InternalStorage");
        // Cleared so ensureDirectory recomputes it from the restored storage side.
        this.directory = null;
    }

    /**
     * Saves state storage activation state to the given bundle.
     */
    public void saveState(final Bundle outState) {
        outState.putString("LStateDataStorage.Filename", this.fileName);
        outState.putBoolean("LStateDataStorage.InternalStorage", this.internalStorage);
    }

    /**
     * Opens state storage file.
     *
     * @return The file used to store state data, or null on error.
     */
    public StateFile openFile() {
        RandomAccessFile file = null;
        try {
            this.ensureDirectory();

            // Cleanup runs once per instance, on the first open.
            if (!this.cleanedUp) {
                this.cleanedUp = true;
                this.deleteOldFiles();
            }

            // "rw" creates the file if absent and keeps earlier records.
            file = new RandomAccessFile(this.directory + "/" + this.fileName, "rw");

            final StateFile sf = new StateFile();
            sf.file = file;
            return sf;
        } catch (Exception e) {
            Logger.error(e);
        }
        // Only non-null if the open succeeded and a later step threw.
        if (file != null) {
            StreamUtils.closeQuietly(file);
        }
        return null;
    }

    /**
     * Writes bytes to the state storage.
     *
     * @param file The file used to store state data.
     * @param b    The bytes to store.
     * @return The address of the stored bytes.
     */
    public int writeRecord(final StateFile file, final byte[] b) {
        if (file == null || b == null) {
            return 0;
        }
        try {
            // Records are only appended; earlier addresses stay valid.
            file.file.seek(file.file.length());
            // The int cast limits addresses to files under 2 GB.
            final int position = (int) (file.file.getFilePointer() + 2);
            final int length = b.length;
            // The length is stored in 16 bits, so a longer array is not written.
            if (length > 0xFFFF) {
                return 0;
            }
            file.file.write((length >>> 8) & 0xFF);
            file.file.write(length & 0xFF);
            file.file.write(b);
            return position;
        } catch (Exception e) {
            Logger.error(e);
        }
        return 0;
    }

    /**
     * Writes string to the state storage.
     *
     * @param file The file used to store state data.
     * @param s    The string to store.
     * @return The address of the stored string.
     */
    public int writeString(final StateFile file, final String s) {
        if (file == null || s == null) {
            return 0;
        }
        try {
            return writeRecord(file, s.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            Logger.error(e);
        }
        return 0;
    }

    /**
     * State file.
     */
    public static final class StateFile {
        private RandomAccessFile file;
    }
}
