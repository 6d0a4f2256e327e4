/*
 * Extracts the frames of an image source into a cleared "gif-frames" cache directory and streams
 * each decoded frame back as an ExtractResult. doInBackground resolves the source to a URI and
 * hands FrameDecoder a callback that names each frame's output file, checks cancellation and
 * publishes one result per frame. Each published result reaches onResult and then publishFrame,
 * which forwards it to listener.onFrameReady. Cancellation and success both end with
 * listener.onStateChanged, passing true when cancelled and false on success. A decode failure is
 * published as one extra result whose path and name fields carry the user message and error code.
 */
package app.activity;

import android.net.Uri;

import java.io.File;
import java.util.Locale;

import app.core.CoreActivity;
import app.storage.StorageUtils;
import app.storage2.BackgroundTask;
import lib.exception.LException;
import lib.image.bitmap.FrameDecoder;
import logging.Logger;

public class GifFrameExtractTask extends BackgroundTask {
    private final CoreActivity host;
    private final FileEntry source;
    private final ExtractListener listener;
    /**
     * Set from the dirPath of published results; only the error result fills it, with the
     * user-facing message, and it is reported in onStateChanged.
     */
    private String framesPath;
    /**
     * Holds the first non-null dirName published, which is the error code when decoding failed;
     * later values never replace it.
     */
    private String framesName;

    public interface ExtractListener {
        void onStateChanged(String framesPath, String framesName, boolean newState);
        void onFrameReady(int index, FileEntry fileEntry);
    }

    public static class ExtractResult {
        public int index;
        public FileEntry source;
        public String dirPath;
        public String dirName;

        public ExtractResult(int index, FileEntry source, String dirPath, String dirName) {
            this.index = index;
            this.source = source;
            this.dirPath = dirPath;
            this.dirName = dirName;
        }
    }

    public GifFrameExtractTask(CoreActivity host, FileEntry source, ExtractListener listener) {
        super("ToolGifFrameExtractTask");
        this.host = host;
        this.source = source;
        this.listener = listener;
    }

    @Override
    protected void doInBackground() {
        CoreActivity context = this.host;
        try {
            // Old frames are deleted before decoding so indices from an earlier run cannot mix
            // with this one.
            String cacheDir = StorageUtils.getCacheDirectory(context, "gif-frames", null, true);
            StorageUtils.deleteFilesInDirectory(cacheDir);

            Uri sourceUri = source.uri;
            // A missing URI is rebuilt only from an absolute path; a relative path with no URI
            // leaves sourceUri null, so nothing is decoded and no result is published.
            if (sourceUri == null && source.path.startsWith("/")) {
                sourceUri = Uri.fromFile(new File(source.path));
            }

            if (sourceUri != null) {
                FrameDecoder saver = new FrameDecoder();
                FrameDecoder.FrameCallback callback = new FrameDecoder.FrameCallback() {
                    @Override
                    public void onFrame(int index, String dirName, int delay) {
                        // Frame results leave dirPath and dirName null so publishFrame does not
                        // touch framesPath or framesName for normal frames.
                        FileEntry entry = new FileEntry(dirName, null, 0);
                        entry.selected = true;
                        publishResult(new ExtractResult(index, entry, null, null));
                    }

                    @Override
                    public boolean shouldStop() {
                        // Lets the decoder loop stop early once the task is cancelled.
                        return isCancelled();
                    }

                    @Override
                    public String framePath(int index) {
                        // Each frame is written to a file named by its decimal index in the cache
                        // directory, e.g. index 3 gives cacheDir + "/3"; Locale.US keeps the
                        // digits ASCII.
                        return cacheDir + "/" + String.format(Locale.US, "%d", index);
                    }
                };
                saver.decode(context, sourceUri, callback);
            }
        } catch (LException e) {
            Logger.error(e);
            // The error travels as a result with index 0 and a null entry, so the listener still
            // receives onFrameReady(0, null) before the message and code are stored.
            publishResult(new ExtractResult(0, null, e.getUserMessage(host), e.getCode()));
        }
    }

    @Override
    protected final void onCancelled() {
        super.onCancelled();
        // The flag is true here and false in onSuccess, which tells the listener whether
        // extraction was cut short.
        listener.onStateChanged(framesPath, framesName, true);
    }

    @Override
    protected final void onSuccess() {
        super.onSuccess();
        listener.onStateChanged(framesPath, framesName, false);
    }

    @Override
    protected void onResult(Object result) {
        publishFrame((ExtractResult) result);
    }

    protected final void publishFrame(ExtractResult result) {
        super.onResult(result);
        listener.onFrameReady(result.index, result.source);
        if (result.dirPath != null) {
            framesPath = result.dirPath;
        }
        // The path takes the latest non-null value, but the name keeps only the first one.
        if (result.dirName != null && framesName == null) {
            framesName = result.dirName;
        }
    }
}
