/*
 * Opens a PDF from a content Uri and renders one page at a time into a bitmap kept by a
 * BitmapHolder, with the size taken from a dpi and a pixel cap. open records the Uri and a display
 * name, closes any earlier renderer and starts a background load. The load checks the PDF
 * signature and opens a PdfRenderer on the Uri's descriptor, or on a temporary cache copy when
 * that fails, then draws page 0. renderPage draws later pages in the background, and results reach
 * the RenderListener from a BaseDialog dismiss callback. One lock guards the renderer and the
 * bitmap handoff, and an atomic flag lets only one load or render run at a time.
 */
package lib.image.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import app.compat2.UriStreams;

import errno.Errno;

import app.fs.FileOps;
import app.fs.StreamUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import lib.exception.LErrnoException;
import lib.exception.LException;
import lib.exception.LFileFormatException;
import lib.widget.BaseDialog;

import logging.Logger;

import app.prefs.EventReporter;

import app.storage.StorageUtils;

/**
 * Renders the pages of a PDF document into bitmaps with PdfRenderer.
 * Loading and page rendering run in the background and report to a RenderListener.
 */
public class PdfPageRenderer implements AutoCloseable {
    /**
     * onLoaded gets null on success or the load error; onPageRendered gets the page's measured
     * size and dpi, with null or the draw error.
     */
    public interface RenderListener {
        public void onLoaded(Throwable th);

        public void onPageRendered(PdfPageRenderer.PageInfo pageInfo, LException lException);
    }

    /**
     * Filled by drawPage with the page size in PDF points and the dpi actually used after the
     * pixel cap is applied.
     */
    public static class PageInfo {
        public int pageIndex;
        public int width;
        public int height;
        public int renderDpi;

        /**
         * Zeroes the sizes, so a draw that fails before opening the page reports 0 for width,
         * height and dpi.
         */
        public void reset(int pageIndex) {
            this.pageIndex = pageIndex;
            this.width = 0;
            this.height = 0;
            this.renderDpi = 0;
        }
    }

    private final Context context;
    /**
     * Maximum pixels for one rendered bitmap; zero or less turns the cap off in computePixelSize.
     */
    private final long mLimitPixels;
    private final PdfPageRenderer.RenderListener listener;
    private Uri uri;
    private String displayName;
    /**
     * Read and swapped only under lock, so drawPage can tell whether a close happened while it was
     * rendering.
     */
    private PdfRenderer renderer;
    /**
     * Descriptor the renderer reads from; _closeRenderer closes it after the renderer.
     */
    private ParcelFileDescriptor fileDescriptor;
    private int pageCount;
    /**
     * Index last passed to drawPage; it is set before drawing, so it changes even when that draw
     * fails.
     */
    private int currentPage;
    private int dpi;
    private final Object lock = new Object();
    /**
     * True while a load or page render is running; renderPage refuses new work while it is set.
     */
    private final AtomicBoolean rendering = new AtomicBoolean(false);
    /**
     * Static, so every instance shares it; recordFailure raises it, and logRestart and
     * exitOnFailure act on it.
     */
    static int failureCount = 0;

    public PdfPageRenderer(Context context, long limitPixels, PdfPageRenderer.RenderListener listener) {
        this.dpi = 72; // PDF's coordinations are based on 1/72 inch.
        this.context = context;
        this.mLimitPixels = limitPixels;
        this.listener = listener;
    }

    /**
     * Counts only IOExceptions whose message contains the text matched for API below 26 or for API
     * 26 to 28; null, other error types and API 29 and above are ignored.
     */
    private void recordFailure(Throwable th) {
        if ((th instanceof IOException)) {
            if (Build.VERSION.SDK_INT < 26) {
                String message = th.getMessage();
                if (message != null && message.contains("create document.")) {
                    failureCount++;
                }
            } else if (Build.VERSION.SDK_INT < 29) {
                String message2 = th.getMessage();
                if (message2 != null && message2.contains("file not in PDF format or corrupted")) {
                    failureCount++;
                }
            }
        }
    }

    private void logRestart() {
        if (failureCount >= 1) {
            EventReporter.track(this.context, "tool-pdf-capture-restart");
        }
    }

    /**
     * Returns null when the signature appears within the first 1024 bytes read, otherwise the read
     * error or a format error naming the Uri. A '%' starts a match of the next four bytes; on a
     * mismatch c keeps the failing byte, and the inner loop tests it again, so a '%' that breaks
     * one match can start the next.
     */
    private Throwable checkFormat() {
        InputStream inputStream = null;
        Throwable error = null;
        try {
            inputStream = UriStreams.openInputStream2(this.context, this.uri);
            if (inputStream == null) {
                throw new IOException("openInputStream() failed");
            }
            // Search the first 1024 bytes for the "%PDF-" signature.
            int readbytes = 0;
            do {
                int c = inputStream.read();
                readbytes++;
                while (c == 37 && readbytes < 1024) {
                    int readbytes2;
                    c = inputStream.read();
                    readbytes2 = readbytes + 1;
                    if (c == 80) {
                        c = inputStream.read();
                        readbytes2 = readbytes + 2;
                        if (c == 68) {
                            c = inputStream.read();
                            readbytes2 = readbytes + 3;
                            if (c == 70) {
                                c = inputStream.read();
                                readbytes2 = readbytes + 4;
                                if (c == 45) {
                                    // Offset is the index of the '%'. For input "%%PDF-", the
                                    // second byte breaks the first match, but it is '%' itself, so
                                    // it matches and the logged offset is 1.
                                    Logger.debug(this.context, "checkFormat: PDF: offset=" + (readbytes - 1));
                                    return null;
                                }
                            }
                        }
                    }
                    readbytes = readbytes2;
                }
            } while (readbytes < 1024);
        } catch (Throwable t1) {
            error = t1;
            Logger.error(error);
        } finally {
            if (inputStream != null) {
                StreamUtils.closeQuietly(inputStream);
            }
        }
        Logger.debug(this.context, "checkFormat: NO PDF");
        return error != null ? error : new LFileFormatException(LBitmapCodec.formatName(LBitmapCodec.ImageFormat.PDF), this.uri.toString());
    }

    /**
     * Scales points to pixels by dpi/72 and, over the cap, shrinks both sides and the dpi by the
     * square root of limit/pixels. Example: 612x792 at 144 dpi gives 1224x1584 (1,938,816 px);
     * with a 1,000,000 cap the factor is about 0.718, giving 879x1137 at 103 dpi. out is filled
     * either way, with each side at least 1; the return value only says whether the page size was
     * positive.
     */
    public boolean computePixelSize(int pageWidth, int pageHeight, int dpi, int[] out) {
        float scale = ((float) dpi) / 72.0f;
        int pxWidth = Math.round(((float) pageWidth) * scale);
        int pxHeight = Math.round(((float) pageHeight) * scale);
        long pixels = ((long) pxWidth) * ((long) pxHeight);
        if (this.mLimitPixels > 0 && pixels > this.mLimitPixels) {
            double scale2 = Math.sqrt(((double) this.mLimitPixels) / pixels);
            pxWidth = (int) (((double) pxWidth) * scale2);
            pxHeight = (int) (((double) pxHeight) * scale2);
            // The dpi shrinks by the same factor, so the reported renderDpi matches the reduced
            // bitmap.
            dpi = (int) Math.round(((double) dpi) * scale2);
        }
        out[0] = Math.max(pxWidth, 1);
        out[1] = Math.max(pxHeight, 1);
        out[2] = dpi;
        return pageWidth > 0 && pageHeight > 0;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public int getCurrentPage() {
        return this.currentPage;
    }

    public int getPageCount() {
        return this.pageCount;
    }

    public boolean isOpen() {
        boolean openLocked;
        synchronized (this.lock) {
            // Requires at least one page, so an open but empty document counts as not open.
            openLocked = this.renderer != null && this.pageCount > 0;
        }
        return openLocked;
    }

    public boolean isValidPage(int pageIndex) {
        return pageIndex >= 0 && pageIndex < this.pageCount;
    }

    public void open(Uri uri, BitmapHolder bitmapHolder) {
        Logger.debug(this.context, "open: " + uri);
        this.uri = uri;
        this.displayName = null;
        try {
            this.displayName = StorageUtils.removeExtension(StorageUtils.getDisplayName(this.context, uri));
        } catch (Exception ex) {
            Logger.error(ex);
        }
        if (this.displayName == null || this.displayName.isEmpty()) {
            // Fallback name from today's date; Locale.US keeps the digits ASCII whatever the
            // device locale.
            this.displayName = "pdf-" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        }
        // Releases the previous document before the new load stores its renderer and descriptor in
        // the same fields.
        _closeRenderer();
        startLoad(bitmapHolder);
    }

    @Override
    public void close() {
        _closeRenderer();
    }

    /**
     * Does nothing, apart from logging, when there is no document, the index is out of range, or
     * another render or load is still running. beforeRender runs only when a render is actually
     * started, and before it starts.
     */
    public void renderPage(int pageIndex, BitmapHolder bitmapHolder, Runnable beforeRender) {
        synchronized (this.lock) {
            if (this.renderer == null) {
                Logger.debug(this.context, "renderPage: pageIndex=" + pageIndex + ": mPdfRenderer == null");
                return;
            }
        }
        if (pageIndex < 0 || pageIndex >= this.pageCount) {
            Logger.debug(this.context, "renderPage: pageIndex=" + pageIndex + ": invalid pageIndex");
        } else if (!this.rendering.compareAndSet(false, true)) {
            Logger.debug(this.context, "renderPage: pageIndex=" + pageIndex + ": the previous rendering is still in progress...");
        } else {
            Logger.debug(this.context, "renderPage: pageIndex=" + pageIndex);
            if (beforeRender != null) {
                beforeRender.run();
            }
            final PageInfo pageInfo = new PageInfo();
            pageInfo.reset(pageIndex);
            final BaseDialog dlg = new BaseDialog(this.context);
            // One-element array lets the background runnable hand its result to the dismiss
            // callback.
            final LException error[] = { null };
            dlg.setDismissCallback(new BaseDialog.DismissCallback() {
                @Override
                public void onDismiss(BaseDialog dialog) {
                    // The flag is cleared only here, so it stays set until the dismiss callback
                    // runs.
                    rendering.set(false);
                    if (listener != null) {
                        listener.onPageRendered(pageInfo, error[0]);
                    }
                }
            });
            dlg.runInBackground(new Runnable() {
                @Override
                public void run() {
                    error[0] = drawPage(pageInfo, bitmapHolder);
                }
            });
        }
    }

    /**
     * Retries once through a cache copy when the direct open fails with IOException or
     * IllegalArgumentException; other errors are not retried. On failure the first attempt's error
     * is returned, with FileNotFoundException turned into an LException naming the Uri; success of
     * the copy returns null.
     */
    private Throwable loadDocument() {
        Throwable error = null;

        // Check the file format.
        error = checkFormat();
        if (error != null) {
            return error;
        }

        error = openRenderer();
        recordFailure(error);

        // Result of the last attempt; the error of the first attempt is the one reported.
        Throwable lastError = error;
        if (error != null) {
            if ((error instanceof IOException) || (error instanceof IllegalArgumentException)) {
                // Clears any half-opened renderer or descriptor before the copy stores new ones in
                // the same fields.
                _closeRenderer();
                lastError = createTempCopy();
                recordFailure(lastError);

                if (lastError == null) {
                    EventReporter.track(this.context, "tool-pdf-capture-tmp");
                }
            }
        }

        // Runs after both attempts, so a counted failure from either attempt is reported.
        logRestart();

        if (lastError != null) {
            _closeRenderer();
            if (error instanceof FileNotFoundException) {
                error = LException.fromFileNotFound((FileNotFoundException) error, this.uri.toString());
            }
            return error;
        }

        return null;
    }

    /**
     * Marks rendering busy for the whole load, so renderPage calls are refused until the dismiss
     * callback runs. onLoaded is always called, with null on success, and onPageRendered follows
     * only on success.
     */
    private void startLoad(BitmapHolder bitmapHolder) {
        // If an earlier load counted a failure, the process exits here before any state is
        // changed.
        exitOnFailure();
        this.currentPage = 0;
        this.pageCount = 0;
        // Set before the background work starts, so renderPage calls are refused during the whole
        // load.
        this.rendering.set(true);
        final Throwable error[] = { null };
        final LException pe[] = { null };
        final PageInfo pageInfo = new PageInfo();
        pageInfo.reset(this.currentPage);

        final BaseDialog dlg = new BaseDialog(this.context);
        dlg.setDismissCallback(new BaseDialog.DismissCallback() {
            @Override
            public void onDismiss(BaseDialog dialog) {
                rendering.set(false);
                if (listener != null) {
                    listener.onLoaded(error[0]);
                    if (error[0] == null) {
                        listener.onPageRendered(pageInfo, pe[0]);
                    }
                }
            }
        });

        dlg.runInBackground(new Runnable() {
            @Override
            public void run() {
                error[0] = loadDocument();
                // Page 0 is drawn only when the document has at least one page.
                if (error[0] == null && currentPage < pageCount) {
                    pe[0] = drawPage(pageInfo, bitmapHolder);
                }
            }
        });
    }

    /**
     * Stores the descriptor and renderer in fields so _closeRenderer can release them; if the
     * PdfRenderer constructor throws, the descriptor stays in the field until the next close.
     */
    private Throwable openRenderer() {
        Throwable error = null;

        try {
            this.fileDescriptor = this.context.getContentResolver().openFileDescriptor(this.uri, "r");
            if (this.fileDescriptor == null) {
                throw new IOException("openFileDescriptor() failed");
            }
            PdfRenderer renderer = new PdfRenderer(this.fileDescriptor);
            synchronized (this.lock) {
                this.renderer = renderer;
            }
            this.pageCount = renderer.getPageCount();
        } catch (Throwable t1) {
            error = t1;
            Logger.error(error);
        }

        return error;
    }

    /**
     * Copies the Uri's bytes to a fixed cache file name and opens the renderer on that file.
     */
    private Throwable createTempCopy() {
        InputStream in = null;
        String tmppath = null;
        File tmpfile = null;
        Throwable error = null;

        Logger.debug(this.context, "create temporary file...");
        try {
            in = UriStreams.openInputStream2(this.context, this.uri);
            if (in == null) {
                throw new IOException("openInputStream() failed");
            }
            tmppath = StorageUtils.getCacheDirectory(this.context, null, "pdf-capture.pdf", true);
            tmpfile = new File(tmppath);

            copyToFile(in, tmpfile);

            this.fileDescriptor = ParcelFileDescriptor.open(tmpfile, ParcelFileDescriptor.MODE_READ_ONLY);
            if (this.fileDescriptor == null) {
                throw new IOException("ParcelFileDescriptor.open() failed");
            }
            PdfRenderer renderer = new PdfRenderer(this.fileDescriptor);
            synchronized (this.lock) {
                this.renderer = renderer;
            }
            this.pageCount = renderer.getPageCount();
        } catch (Throwable t1) {
            error = t1;
            Logger.error(error);
        } finally {
            if (tmppath != null) {
                // The path is removed whether or not opening worked; the descriptor already opened
                // keeps reading the file's data.
                FileOps.deletePathQuietly(tmppath);
            }
            if (in != null) {
                StreamUtils.closeQuietly(in);
            }
        }

        return error;
    }

    /**
     * Takes the renderer out under the lock and closes it outside, so a drawPage holding the old
     * reference sees the mismatch when it checks; calling it with nothing open does nothing.
     */
    private void _closeRenderer() {
        PdfRenderer renderer = null;
        synchronized (this.lock) {
            renderer = this.renderer;
            this.renderer = null;
        }
        if (renderer != null) {
            try {
                StreamUtils.closeQuietly(renderer);
            } catch (Exception ex) {
                Logger.error(ex);
            }
        }
        if (this.fileDescriptor != null) {
            StreamUtils.closeQuietly(this.fileDescriptor);
            this.fileDescriptor = null;
        }
    }

    /**
     * Throws EFBIG once more than 100 MiB have been written; the partial file is left for the
     * caller, which deletes the path.
     */
    private void copyToFile(InputStream in, File file) throws IOException, LErrnoException {
        FileOutputStream out = null;

        try {
            out = new FileOutputStream(file);

            int filesize = 0;
            byte[] b = new byte[1024];
            while (true) {
                int size = in.read(b, 0, b.length);
                if (size == -1) {
                    break;
                }

                out.write(b, 0, size);

                filesize += size;
                if (filesize > 100 * 1024 * 1024) {
                    throw new LErrnoException(Errno.EFBIG);
                }
            }
            // Closed here so a write-flush failure surfaces as an IOException before the size is
            // logged; the finally closes again only quietly.
            out.close();

            Logger.debug(this.context, "created: " + filesize + " bytes");
        } finally {
            if (out != null) {
                StreamUtils.closeQuietly(out);
            }
        }
    }

    private void exitOnFailure() {
        if (failureCount >= 1) {
            // The count is reset before exiting.
            failureCount = 0;
            System.exit(0);
        }
    }

    /**
     * Returns null on success or the wrapped error; any failure, including a null renderer,
     * recycles the bitmap taken from the holder.
     */
    public LException drawPage(PageInfo pageInfo, BitmapHolder bitmapHolder) {
        this.currentPage = pageInfo.pageIndex;

        PdfRenderer renderer = null;
        PdfRenderer.Page page = null;
        Bitmap bitmap = null;

        synchronized (this.lock) {
            renderer = this.renderer;
            // The bitmap is taken from the holder under the same lock that guards the renderer.
            bitmap = bitmapHolder.releaseBitmap();
        }

        try {
            page = renderer.openPage(pageInfo.pageIndex);

            pageInfo.width = page.getWidth();
            pageInfo.height = page.getHeight();

            int[] pxs = { 0, 0, 0 };
            computePixelSize(pageInfo.width, pageInfo.height, this.dpi, pxs);
            int pxWidth = pxs[0];
            int pxHeight = pxs[1];
            pageInfo.renderDpi = pxs[2];

            // An existing bitmap is reused only when it has exactly the new pixel size and is not
            // recycled.
            if (bitmap == null || bitmap.isRecycled() || bitmap.getWidth() != pxWidth || bitmap.getHeight() != pxHeight) {
                Logger.debug(this.context, "re-create bitmap: " + pxWidth + "x" + pxHeight);
                bitmap = BitmapUtils.recycleBitmap(bitmap);
                bitmap = BitmapUtils.createBitmap(pxWidth, pxHeight, Bitmap.Config.ARGB_8888);
            }

            Canvas canvas = new Canvas(bitmap);
            // Fills with opaque white using SRC, replacing old pixels and transparency before the
            // page is drawn.
            canvas.drawColor(0xffffffff, PorterDuff.Mode.SRC);
            BitmapUtils.releaseCanvas(canvas);

            // Display the page.
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

            synchronized (this.lock) {
                // If _closeRenderer replaced the renderer while drawing, this throws, so the
                // bitmap is recycled instead of handed to the holder.
                if (renderer != this.renderer) {
                    throw new RuntimeException("_closeRenderer() is called while rendering");
                }
                bitmapHolder.setBitmap(bitmap);
            }
        } catch (Throwable error2) {
            BitmapUtils.recycleBitmap(bitmap);
            Logger.error(error2);
            return LException.wrap(error2);
        } finally {
            if (page != null) {
                try {
                    page.close();
                } catch (Throwable ex) {
                    Logger.error(ex);
                }
            }
        }

        return null;
    }

    public void setDpi(int dpi) {
        // Values below 72 become 72, so the page is never rendered below one pixel per point.
        this.dpi = Math.max(dpi, 72);
    }

}
