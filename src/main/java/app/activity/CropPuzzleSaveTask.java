/*
 * Cuts a source bitmap into a centered grid of equal cells and saves each cell as its own image
 * file. Files go either straight into a directory or, when the output is a content URI, into a
 * cache file that is then copied into a document URI. doInBackground walks the grid and publishes
 * one SaveResult per saved cell, plus at most one error result at the end. showResult turns each
 * result into a colored progress line for the ProgressListener, counts errors and keeps the first
 * resultPath. onSuccess and onCancelled then pass that state to onStateChanged.
 */
package app.activity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.text.SpannableStringBuilder;

import java.io.File;
import java.util.Map;

import app.core.CoreActivity;
import app.fs.FileOps;
import app.fs.StreamUtils;
import app.filename.FilenameTemplate;
import app.storage.StorageUtils;
import app.storage2.BackgroundTask;
import app.stringkeys.ResourceUtils;
import app.resources3.ColorIds;
import lib.exception.LException;
import lib.image.bitmap.BitmapHolder;
import lib.image.bitmap.BitmapUtils;
import lib.image.bitmap.LBitmapCodec;
import lib.widget.ComplexPickerButton;
import logging.Logger;

public class CropPuzzleSaveTask extends BackgroundTask {
    /**
     * Progress record for one cell. When row and column are -1 the result belongs to no cell, and
     * showResult prints no coordinates for it. completed and total give the percentage.
     */
    public static class SaveResult {
        public SaveResult(int row, int column, int completed, int total, String outputName, String errorMessage, String resultPath) {
            this.row = row;
            this.column = column;
            this.completed = completed;
            this.total = total;
            this.outputName = outputName;
            this.errorMessage = errorMessage;
            this.resultPath = resultPath;
        }

        public int column;

        public int completed;

        public String errorMessage;

        public String outputName;

        public String resultPath;

        public int row;

        public int total;
    }

    /**
     * onProgress receives a percentage and one formatted line per result. onStateChanged is called
     * once, on success or cancel.
     */
    public interface ProgressListener {
        public void onProgress(int progress, CharSequence message);

        public void onStateChanged(boolean errors, String hint, boolean cancelled);
    }

    private final CoreActivity project;

    private final BitmapHolder bitmapSource;

    private final int cellWidth;

    private final int cellHeight;

    private final String inputPaths;

    private final String outputDir;

    private final String filename;

    private final ComplexPickerButton.PickerItem labelFormatter;

    private final boolean overwrite;

    /**
     * Looks up document URIs already created for an output name, so an existing document is reused
     * instead of a new one being created.
     */
    private final StorageFileChecker uriCache;

    private final LBitmapCodec.ImageFormat format;

    private final int quality;

    private final int dpi;

    private final Map metadata;

    private final ProgressListener listener;

    private final int errorColor;

    /**
     * Counted in showResult and read by onSuccess and onCancelled to report whether any error
     * occurred.
     */
    private int errorCount;

    /**
     * Holds the first non-null resultPath seen by showResult and is passed on to onStateChanged.
     */
    private String outputPath;

    public CropPuzzleSaveTask(CoreActivity activity, BitmapHolder bitmapSource, int cellWidth, int cellHeight, String inputPaths, String outputPath, String outputName, ComplexPickerButton.PickerItem labelFormatter, boolean overwrite, StorageFileChecker uriCache, LBitmapCodec.ImageFormat outFormat, int quality, int dpi, Map map, ProgressListener listener) {
        super("ToolCropPuzzleSaveTask");
        project = activity;
        this.bitmapSource = bitmapSource;
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
        this.inputPaths = inputPaths;
        outputDir = outputPath;
        filename = outputName;
        this.labelFormatter = labelFormatter;
        this.overwrite = overwrite;
        this.uriCache = uriCache;
        format = outFormat;
        this.quality = quality;
        this.dpi = dpi;
        metadata = map;
        this.listener = listener;
        errorColor = ResourceUtils.getColor(activity, ColorIds.errorColor);
    }

    @Override
    protected void doInBackground() {
        Bitmap bitmap = null;
        Canvas tempCanvas = null;

        String uriTemp = null;
        // Content URIs are written through a temporary file first.
        if (StorageHelper.isContentUri(outputDir)) {
            try {
                uriTemp = StorageUtils.getCacheDirectory(project,
                        null, "tool-crop-puzzle.tmp", true);
            } catch (LException e) {
                Logger.error(e);
                // A cache file failure is reported as a single error with completed and total both
                // 1, so the progress shows 100 percent, and no cell is saved.
                publishResult(new SaveResult(-1, -1, 1, 1, null,
                        ResourceUtils.getString(project, 45) + " : " + e.getUserMessage(project), e.getCode()));
                return;
            }
        }
        String[] nameParts;
        nameParts = StorageUtils.splitExtension(StorageUtils.getFileNameOnly(inputPaths));
        FilenameTemplate fnameTemp = new FilenameTemplate(filename);
        int left;
        int top;
        int width = bitmapSource.getWidth();
        int height = bitmapSource.getHeight();
        // cellWidth and cellHeight must be positive. Integer division drops partial cells, and the
        // leftover pixels are split on both sides. For example, width 1000 with cellWidth 300
        // gives 3 columns and 100 spare pixels, so left is 50.
        int numRows = height / cellHeight;
        int numCols = width / cellWidth;
        int total = numRows * numCols;
        left = (width - (numCols * cellWidth)) / 2;
        top = (height - (numRows * cellHeight)) / 2;
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(false);
        paint.setFilterBitmap(true);
        // SRC replaces the cell bitmap's pixels and alpha outright, so a reused cell bitmap keeps
        // nothing from the previous cell.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        // These hold the current cell's row, column, count and name, so an LException thrown
        // mid-loop is reported against that cell.
        int column = -1, row = -1;
        int completed = 1;
        String outName = null;
        SaveResult errorResult = null;
        try {
            // One cell bitmap and canvas are reused for every cell and released in the finally
            // block.
            bitmap = BitmapUtils.createBitmap(cellWidth, cellHeight,
                    Bitmap.Config.ARGB_8888);
            tempCanvas = new Canvas(bitmap);
            Rect rect = new Rect();
            Rect rect2 = new Rect(0, 0, cellWidth, cellHeight);
            for (int y = 0; y < numRows; y++) {
                for (int x = 0; x < numCols; x++) {
                    row = y;
                    column = x;
                    int left2 = left + (column * cellWidth);
                    int top2 = top + (y * cellHeight);
                    rect.set(left2, top2, cellWidth + left2, cellHeight + top2);
                    Bitmap srcBitmap = bitmapSource.getBitmap();
                    BitmapUtils.drawBitmapRect(tempCanvas, srcBitmap, rect, rect2, paint, false);
                    // The name is built from three parts: the template resolved with the input
                    // file's base name (extension removed) and sanitized, then the label
                    // formatter's text for the 1-based counter, then the format's file extension.
                    outName = StorageUtils.sanitizeFileName(fnameTemp.resolve(nameParts[0], 0, 0, 0, null), 10) +
                            labelFormatter.formatValue(completed) + LBitmapCodec.fileExtension(format);
                    // Content URI path: the cell is encoded into the cache file, the document URI
                    // is looked up or created and cached, and then the bytes are copied into it.
                    if (uriTemp != null) {
                        LBitmapCodec.saveBitmap(bitmap, uriTemp, format, quality, dpi, metadata);
                        Uri outUri = uriCache.getCachedUri(outName);
                        if (outUri == null) {
                            outUri = StorageHelper.createDocumentUri(project, outputDir, LBitmapCodec.mimeType(format), outName);
                            uriCache.addToCache(project, outUri);
                        }
                        // The reported name is the provider's display name, which may differ from
                        // the requested outName.
                        outName = StorageUtils.getDisplayName(project, outUri);
                        StreamUtils.copyFileToUri(project, uriTemp, outUri);
                    } else {
                        String filePath = outputDir + "/" + outName;
                        boolean exists = new File(filePath).exists();
                        // An existing file is only replaced when overwrite is set, and its old
                        // thumbnail is then deleted before the media scan. Otherwise the exception
                        // ends the whole grid, not just this cell.
                        if (overwrite || !exists) {
                            LBitmapCodec.saveBitmap(bitmap, filePath, format, quality, dpi, metadata);
                            if (exists) {
                                StorageUtils.deleteThumbnail(project, filePath);
                            }
                            StorageUtils.scanFile(project, filePath, null);
                        } else {
                            throw new LException(ResourceUtils.getString(project, 259));
                        }
                    }
                    // Cancellation is checked after the cell is saved but before it is published,
                    // so the last cell saved on cancel is never reported. The outer check then
                    // stops the row loop.
                    if (isCancelled()) {
                        break;
                    }
                    publishResult(new SaveResult(y, x, completed, total, outName, null, null));
                    // completed counts saved cells from 1, so the last cell gives completed equal
                    // to total, which is 100 percent.
                    completed++;
                }
                if (isCancelled()) {
                    break;
                }
            }
        } catch (LException e3) {
            Logger.error(e3);
            // Any LException stops the loop. The error result is published only after the bitmap
            // and canvas are released.
            errorResult = new SaveResult(row, column, completed, total, outName,
                    e3.getUserMessage(project), e3.getCode());
        } finally {
            if (tempCanvas != null) {
                BitmapUtils.releaseCanvas(tempCanvas);
            }
            BitmapUtils.recycleBitmap(bitmap);
        }
        if (errorResult != null) {
            publishResult(errorResult);
        }
        if (uriTemp != null) {
            // The cache file is removed after the loop, including when an error ended it.
            FileOps.deletePathQuietly(uriTemp);
        }
    }

    @Override
    protected final void onCancelled() {
        super.onCancelled();
        listener.onStateChanged(errorCount > 0, outputPath, true);
    }

    @Override
    protected final void onSuccess() {
        super.onSuccess();
        listener.onStateChanged(errorCount > 0, outputPath, false);
    }

    @Override
    protected void onResult(Object obj) {
        SaveResult info = (SaveResult) obj;
        showResult(info);
    }

    /**
     * Builds a line such as "(row,column) ➔ name : error", with the error text in errorColor,
     * followed by a blank line. The percentage is completed*100/total, so 3 of 12 gives 25.
     */
    protected final void showResult(SaveResult info) {
        // Calls the base onResult directly, since onResult in this class forwards here.
        super.onResult(info);
        SpannableStringBuilder appender = new SpannableStringBuilder();
        if (info.row >= 0 && info.column >= 0) {
            appender.append("(" + info.row + "," + info.column + ")");
            if (info.outputName != null) {
                appender.append(" \u2794 ");
                appender.append(info.outputName);
            }
        }
        if (info.errorMessage != null) {
            if (appender.length() > 0) {
                appender.append(" : ");
            }
            appender.append(ResourceUtils.colorText(info.errorMessage, errorColor));
        }
        appender.append("\n\n");
        listener.onProgress((info.completed * 100) / info.total, appender);
        if (info.errorMessage != null) {
            errorCount++;
        }
        if (info.resultPath != null && outputPath == null) {
            outputPath = info.resultPath;
        }
    }
}
