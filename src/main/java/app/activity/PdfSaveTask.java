/*
 * Turns a list of photo entries into one PDF on a background thread. Each entry is decoded, set
 * upright by its EXIF orientation and then its own rotation, re-encoded as JPEG into the temp
 * file, and appended to the PdfWriter. The first item also starts the writer. Indexes passed to
 * publishResult come back in onResult, which builds the progress text for ProgressCallback. A
 * failure is kept in the error fields and published once at the end, and onSuccess or onCancelled
 * reports it through onFinished.
 */
package app.activity;

import android.graphics.Bitmap;
import android.net.Uri;
import android.text.SpannableStringBuilder;

import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import app.compat2.UriStreams;
import app.core.CoreActivity;
import app.exif.ExifHelper;
import app.fs.StreamUtils;
import app.image.BitmapCodecFilter;
import app.image.PdfWriter;
import app.resources.ThemeColors;
import app.storage2.BackgroundTask;
import app.stringkeys.ResourceUtils;
import lib.exception.LException;
import lib.exception.LImageDecodeException;
import lib.image.bitmap.BitmapUtils;
import lib.image.bitmap.LBitmapCodec;
import logging.Logger;

/**
 * Writes the photos into one PDF, a JPEG page each, upright and turned by the item's rotation.
 * An item's group (its index; -1 for none) makes it a bookmark: group 0 at the top level, the
 * others under a bookmark named after the group. Progress is published per item, and -1 means a
 * failure outside any item.
 */
public class PdfSaveTask extends BackgroundTask {
    /**
     * onProgress gets a percentage, or -1 for an error tied to no item, and onFinished gets a null
     * message and code when nothing failed.
     */
    public interface ProgressCallback {
        void onProgress(int percent, CharSequence text);

        void onFinished(String errorMessage, String errorId, boolean cancelled);
    }

    private final CoreActivity context;
    private final ArrayList items;
    private final ArrayList groupNames;
    private final Uri destUri;
    private final int quality;
    private final int backgroundColor;
    private final HashMap options;
    private final boolean firstImageOnly;
    private final int ppi;
    private final String tempPath;
    private final ProgressCallback callback;
    private final int errorColor;
    /**
     * One eighth of the cache budget, used as the memory cap when choosing a sample size for each
     * decode.
     */
    private final long byteLimit;
    /**
     * Stays -1 unless an exception is caught while an item index is current; -1 also covers
     * opening the stream, finishing and closing.
     */
    private int failedIndex = -1;
    private String errorMessage;
    private String errorDetail;

    public PdfSaveTask(CoreActivity context, ArrayList items, ArrayList groupNames, Uri destUri, int quality,
            int backgroundColor, HashMap options, boolean firstImageOnly, int ppi, String tempPath,
            ProgressCallback callback) {
        super("ToolPdfSaveTask");
        this.context = context;
        this.items = items;
        this.groupNames = groupNames;
        this.destUri = destUri;
        this.quality = quality;
        this.backgroundColor = backgroundColor;
        this.options = options;
        this.firstImageOnly = firstImageOnly;
        this.ppi = ppi;
        this.tempPath = tempPath;
        this.callback = callback;
        this.errorColor = ResourceUtils.getColor(context, ThemeColors.errorColor);
        this.byteLimit = CacheBudget.getCacheBudget(context) / 8;
    }

    /**
     * Reads from the uri when the entry has one, otherwise from its path, as ARGB_8888 with the
     * sampling callback below. Each intermediate bitmap is recycled in a finally, even when a
     * transform throws, so only the returned bitmap stays alive.
     */
    private Bitmap decode(FileEntry item) throws LException {
        BitmapUtils.DecodeCallback sampling = new BitmapUtils.DecodeCallback() {
            @Override
            public boolean shouldDecode(LBitmapCodec.ImageFormat format, InputStream stream) {
                return BitmapCodecFilter.isSupported(this, format, stream);
            }

            @Override
            public boolean shouldDecodeSize(LBitmapCodec.ImageFormat format, int width, int height) {
                // Any size is accepted here because memory is held down by computeSampleSize
                // instead.
                return true;
            }

            @Override
            public int computeSampleSize(int width, int height) {
                return BitmapUtils.calculateSampleSizeForMemory(width, height, byteLimit);
            }
        };
        Bitmap bitmap = item.uri != null
                ? BitmapUtils.decodeUriDefaultSample(context, item.uri, Bitmap.Config.ARGB_8888, true, sampling)
                : BitmapUtils.decodePath(item.path, Bitmap.Config.ARGB_8888, true, sampling);
        if (bitmap == null) {
            // A null decode becomes an exception, so doInBackground records this item as failed.
            throw new LImageDecodeException(item.path);
        }
        int orientation = item.uri != null
                ? ExifHelper.getOrientationFromUri(context, item.uri) : ExifHelper.getOrientationFromPath(item.path);
        if (ExifHelper.isTransformed(orientation)) {
            Bitmap source = bitmap;
            try {
                bitmap = BitmapUtils.applyExifOrientation(source, orientation);
            } finally {
                BitmapUtils.recycleBitmap(source);
            }
        }
        // Whole turns such as 0, 360 or -720 skip the extra bitmap copy.
        if (item.state % 360 != 0) {
            Bitmap source = bitmap;
            try {
                bitmap = BitmapUtils.rotateBitmap(source, item.state);
            } finally {
                BitmapUtils.recycleBitmap(source);
            }
        }
        return bitmap;
    }

    @Override
    protected void doInBackground() {
        OutputStream out = null;
        int index = -1;
        try {
            // Output goes through a 128 KiB buffer; the stream is opened before the writer, so
            // failing to open it is reported with index -1.
            out = new BufferedOutputStream(UriStreams.openOutputStream2(context, destUri), 131072);
            PdfWriter writer = new PdfWriter();
            writer.setOutlineTitles(groupNames);
            // The options are read once; values that are not Integers are ignored further down.
            Object scaleMode = options.get("ScaleMode");
            Object paperWidth = options.get("PaperWidth");
            Object paperHeight = options.get("PaperHeight");
            // Cancellation is checked before each item, so a cancel stops after the current page
            // and the writer is never finished.
            for (index = 0; index < items.size() && !isCancelled(); index++) {
                FileEntry item = (FileEntry) items.get(index);
                Bitmap bitmap = decode(item);
                // The size is read before the bitmap is recycled in the finally below.
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                try {
                    // The same temp file is rewritten for every item and passed to addImage right
                    // afterwards.
                    LBitmapCodec.saveBitmap(bitmap, tempPath, LBitmapCodec.ImageFormat.JPEG, quality, backgroundColor, options);
                } finally {
                    BitmapUtils.recycleBitmap(bitmap);
                }
                // Every page has the size of the first one: the first photo at ppi, or the paper.
                if (index == 0) {
                    if (firstImageOnly || !(paperWidth instanceof Integer) || !(paperHeight instanceof Integer)) {
                        // PDF units are 72 per inch, so a 3000 by 2000 pixel photo at 300 ppi
                        // gives a 720 by 480 page; Math.max keeps tiny images from getting a
                        // zero-sized page.
                        writer.begin(out, Math.max(1, width * 72 / ppi), Math.max(1, height * 72 / ppi));
                    } else {
                        writer.begin(out, (Integer) paperWidth, (Integer) paperHeight);
                    }
                }
                // A missing or non-Integer ScaleMode means mode 0.
                writer.addImage(tempPath, width, height, scaleMode instanceof Integer ? (Integer) scaleMode : 0,
                        item.index, item.name);
                // Hands the finished item's index to onResult for the progress text.
                publishResult(index);
            }
            // Reset so that a failure in finish or close is reported without blaming the last
            // item.
            index = -1;
            if (!isCancelled()) {
                writer.finish();
            }
            out.close();
            // Cleared so the finally block does not close the stream a second time.
            out = null;
        } catch (Exception | OutOfMemoryError e) {
            Logger.error(e);
            LException error = LException.wrap(e);
            errorMessage = error.getUserMessage(context);
            errorDetail = error.getCode();
            failedIndex = index;
        } finally {
            if (out != null) {
                StreamUtils.closeQuietly(out);
            }
        }
        if (errorMessage != null) {
            // A last publish carries the error: with an item index it appears after that item's
            // name, with -1 on its own.
            publishResult(failedIndex);
        }
    }

    @Override
    protected final void onCancelled() {
        super.onCancelled();
        // Passes on any recorded error along with the cancelled flag.
        callback.onFinished(errorMessage, errorDetail, true);
    }

    @Override
    protected final void onSuccess() {
        super.onSuccess();
        // A recorded error is still passed here, because the method returns normally even when an
        // item failed.
        callback.onFinished(errorMessage, errorDetail, false);
    }

    /**
     * A negative index shows only the error text; otherwise the item's name, with the error when
     * it failed, and the share of items done.
     */
    @Override
    protected void onResult(Object result) {
        int index = (Integer) result;
        SpannableStringBuilder text = new SpannableStringBuilder();
        if (index >= 0) {
            text.append(((FileEntry) items.get(index)).name);
            // The separator appears only on the line of the failed item, before the error text is
            // appended.
            if (index == failedIndex) {
                text.append(" : ");
            }
        }
        if (index < 0 || index == failedIndex) {
            text.append(ResourceUtils.colorText(errorMessage, errorColor));
        }
        text.append("\n\n");
        // Integer share of items done, e.g. index 2 of 5 items gives (2 + 1) * 100 / 5 = 60.
        callback.onProgress(index < 0 ? -1 : (index + 1) * 100 / items.size(), text);
    }
}
