/*
 * A background job that writes a list of file entries into a ZIP archive at a content URI and
 * reports progress per entry. doInBackground opens the output and adds each entry from its URI or
 * its file path, publishing the entry's index after each one. onResult turns each index into a
 * percentage and a line of text for the listener. On failure, the message, code and failing index
 * are stored in fields, which reportProgress and the final setRunning callbacks read later.
 */
package app.activity;

import android.net.Uri;
import android.text.SpannableStringBuilder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;

import app.resources3.ColorIds;
import app.compat2.UriStreams;
import app.core.CoreActivity;
import app.fs.StreamUtils;
import lib.exception.LException;
import logging.Logger;
import app.stringkeys.ResourceUtils;
import app.storage.StorageUtils;
import app.storage2.BackgroundTask;
import util.zip.ZipWriter;

public class ZipSaveTask extends BackgroundTask {
    public interface ZipSaveListener {
        void setRunning(String message, String title, boolean finished);
        void onProgress(int percent, CharSequence message);
    }

    private final CoreActivity context;
    /**
     * Elements are FileEntry objects. Each is read from its uri when that is set, otherwise from
     * its path.
     */
    private final ArrayList entries;
    private final Uri outputUri;
    private final int compressionLevel;
    private final String comment;
    private final String charsetName;
    private final ZipSaveListener listener;
    private final int themeColor;

    private String errorDetail;
    private String errorMessage;
    /**
     * Index of the entry that was being written when an error occurred, or -1 if the failure was
     * not tied to an entry.
     */
    private int failedIndex;

    public ZipSaveTask(CoreActivity context, ArrayList entries, Uri output, int compressionLevel, String comment, String charsetName, ZipSaveListener listener) {
        super("ToolZipSaveTask");
        this.context = context;
        this.entries = entries;
        this.outputUri = output;
        this.compressionLevel = compressionLevel;
        this.comment = comment;
        this.charsetName = charsetName;
        this.listener = listener;
        this.failedIndex = -1;
        this.themeColor = ResourceUtils.getColor(context, ColorIds.ACCENT);
    }

    @Override
    protected void doInBackground() {
        BufferedOutputStream bos = null;
        ZipWriter zw = null;
        // Index of the entry being written, -1 when no entry is to blame.
        int loop = -1;
        try {
            // 128 KiB buffer over the URI's output stream.
            bos = new BufferedOutputStream(UriStreams.openOutputStream2(this.context, this.outputUri), 131072);
            zw = new ZipWriter(bos);
            zw.setComment(this.comment, this.charsetName);
            // The writer owns the output stream from here on.
            bos = null;
            int loop2 = 0;
            while (loop2 < this.entries.size()) {
                int loop3 = loop2;
                loop = loop3;
                FileEntry entry = (FileEntry) this.entries.get(loop3);
                if (entry.uri != null) {
                    InputStream is = null;
                    try {
                        is = UriStreams.openInputStream2(this.context, entry.uri);
                        // The last-modified time becomes the entry date; zero or a negative value
                        // falls back to the current time.
                        long modified = StorageUtils.getFileInfo(this.context, entry.uri, 8L).lastModified;
                        zw.addEntry(is, entry.name, modified > 0 ? new Date(modified) : new Date(), this.compressionLevel);
                    } finally {
                        if (is != null) {
                            StreamUtils.closeQuietly(is);
                        }
                    }
                } else {
                    zw.addFile(new File(entry.path), this.compressionLevel);
                }
                // Progress is published only while not cancelled. On cancellation the loop stops,
                // but the archive is still finished and closed.
                if (!isCancelled()) {
                    publishResult(loop3);
                    loop2 = loop3 + 1;
                } else {
                    break;
                }
            }
            // Failures while finishing or closing are not blamed on any entry.
            loop = -1;
            zw.finish();
            zw.close();
            zw = null;
        } catch (Exception | OutOfMemoryError e) {
            // Any exception or out-of-memory error becomes a user message and a code, and the loop
            // index records which entry failed.
            Logger.error(e);
            LException le = LException.wrap(e);
            this.errorMessage = le.getUserMessage(this.context);
            this.errorDetail = le.getCode();
            this.failedIndex = loop;
        } finally {
            // zw is null only after a successful close, so this closes the writer on error paths.
            // bos is non-null only if the failure came before the writer took it over.
            if (zw != null) {
                StreamUtils.closeQuietly(zw);
            }
            if (bos != null) {
                StreamUtils.closeQuietly(bos);
            }
        }
        // One extra result reports the error. Index -1 shows only the message; any other index
        // shows that entry's name followed by the message.
        if (this.errorMessage != null) {
            publishResult(this.failedIndex);
        }
    }

    @Override
    protected final void onCancelled() {
        super.onCancelled();
        // Both endings pass the stored message and code, which stay null when nothing failed; only
        // the final flag differs.
        this.listener.setRunning(this.errorMessage, this.errorDetail, true);
    }

    @Override
    protected final void onSuccess() {
        super.onSuccess();
        this.listener.setRunning(this.errorMessage, this.errorDetail, false);
    }

    @Override
    protected void onResult(Object obj) {
        reportProgress((Integer) obj);
    }

    protected final void reportProgress(Integer progress) {
        int p = progress.intValue();
        super.onResult(Integer.valueOf(p));
        // A negative value means an error not tied to an entry, sent with percent -1.
        if (p < 0) {
            SpannableStringBuilder ssb = new SpannableStringBuilder();
            ssb.append(ResourceUtils.colorText(this.errorMessage, this.themeColor));
            ssb.append("\n\n");
            this.listener.onProgress(-1, ssb);
            return;
        }
        SpannableStringBuilder ssb2 = new SpannableStringBuilder();
        FileEntry entry = (FileEntry) this.entries.get(p);
        ssb2.append(entry.name);
        if (p == this.failedIndex) {
            ssb2.append(" : ");
            ssb2.append(ResourceUtils.colorText(this.errorMessage, this.themeColor));
        }
        ssb2.append("\n\n");
        // Percent counts entries done: index 2 of 5 gives (3 * 100) / 5 = 60. A failed entry
        // reports the same percent it would have had on success.
        this.listener.onProgress(((p + 1) * 100) / this.entries.size(), ssb2);
    }
}
