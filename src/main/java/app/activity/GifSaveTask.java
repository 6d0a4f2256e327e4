package app.activity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.text.SpannableStringBuilder;

import java.io.InputStream;
import java.util.ArrayList;

import app.resources.ThemeColors;
import app.core.CoreActivity;
import app.exif.ExifHelper;
import app.image.BitmapCodecFilter;
import lib.exception.LException;
import lib.image.bitmap.BitmapUtils;
import lib.image.bitmap.LBitmapCodec;
import logging.Logger;
import app.storage.DeviceInfo;
import app.storage2.BackgroundTask;
import app.stringkeys.ResourceUtils;

/**
 * Decodes each frame, fits it into an output canvas, draws the overlay on top and appends it to a
 * GIF file. Progress is published per frame index, and -1 means a failure before any frame.
 */
public class GifSaveTask extends BackgroundTask {
    private final ArrayList frames;
    private final String path;
    private final CoreActivity context;
    private final int outWidth;
    private final int outHeight;
    private final int offsetX;
    private final int offsetY;
    private final int frameMode;
    private final int scaleMode;
    private final OverlayObject progressSink;
    private final GifSaveCallback callback;
    private final int errorColor;
    private final long byteLimit;
    private int failedFrame;
    private String errorMessage;
    private String errorDetail;

    public interface GifSaveCallback {
        void setProgress(int percent, CharSequence text);

        void setResult(String errorMessage, String errorDetail, boolean cancelled);
    }

    public GifSaveTask(CoreActivity context, ArrayList frames, String path,
                int outWidth, int outHeight, int offsetX, int offsetY,
                int frameMode, int scaleMode, OverlayObject progressSink, GifSaveCallback callback) {
        super("ToolGifSaveTask");
        this.context = context;
        int width = DeviceInfo.getScreenWidthPx(context);
        int height = DeviceInfo.getScreenHeightPx(context);
        // The cache budget is taken after reserving two screen-sized buffers, then divided by 8
        // and capped at 30,000,000 bytes. This value bounds the decode sample size for each frame.
        long budget = CacheBudget.getBudgetAfter(context,
            (long) width * (long) height * 2L) / 8L;
        if (budget > 30000000L) {
            budget = 30000000L;
        }
        this.byteLimit = budget;
        this.frames = frames;
        this.path = path;
        this.outWidth = outWidth;
        this.outHeight = outHeight;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.frameMode = frameMode;
        this.scaleMode = scaleMode;
        this.progressSink = progressSink;
        this.callback = callback;
        this.failedFrame = -1;
        this.errorColor = ResourceUtils.getColor(context, ThemeColors.errorColor);
    }

    private Bitmap decodeFrame(FileEntry frame, final long budget) {
        try {
            BitmapUtils.DecodeCallback callback = new BitmapUtils.DecodeCallback() {
                @Override
                public boolean shouldDecode(LBitmapCodec.ImageFormat format, InputStream stream) {
                    return BitmapCodecFilter.isSupported(this, format, stream);
                }

                @Override
                public boolean shouldDecodeSize(LBitmapCodec.ImageFormat format, int width, int height) {
                    return true;
                }

                @Override
                public int computeSampleSize(int width, int height) {
                    return BitmapUtils.calculateSampleSizeForMemory(width, height, budget);
                }
            };
            Uri uri = frame.uri;
            if (uri != null) {
                return BitmapUtils.decodeUriDefaultSample(
                    this.context, uri, Bitmap.Config.ARGB_8888, true, callback);
            } else {
                return BitmapUtils.decodePath(
                    frame.path, Bitmap.Config.ARGB_8888, true, callback);
            }
        } catch (LException e) {
            Logger.error(e);
            this.errorMessage = e.getUserMessage(this.context);
            this.errorDetail = e.getCode();
            return null;
        }
    }

    private Bitmap decodeOriented(FileEntry frame, long budget, int state) {
        int exifOrientation;
        if (frame.uri != null) {
            exifOrientation = ExifHelper.getOrientationFromUri(this.context, frame.uri);
        } else {
            exifOrientation = ExifHelper.getOrientationFromPath(frame.path);
        }
        Bitmap image = decodeFrame(frame, budget);
        if (image == null) {
            return null;
        }
        if (ExifHelper.isTransformed(exifOrientation)) {
            Bitmap corrected;
            try {
                corrected = BitmapUtils.applyExifOrientation(image, exifOrientation);
            } catch (LException e) {
                Logger.error(e);
                this.errorMessage = e.getUserMessage(this.context);
                this.errorDetail = e.getCode();
                return null;
            } finally {
                BitmapUtils.recycleBitmap(image);
            }
            image = corrected;
        }
        // Any multiple of 360 skips rotation and returns the EXIF-corrected bitmap as is.
        int angle = state % 360;
        if (angle != 0) {
            try {
                return BitmapUtils.rotateBitmap(image, state);
            } catch (LException e) {
                Logger.error(e);
                this.errorMessage = e.getUserMessage(this.context);
                this.errorDetail = e.getCode();
                return null;
            } finally {
                // The input bitmap is recycled whether rotation succeeds or fails; only the
                // rotated copy is returned.
                BitmapUtils.recycleBitmap(image);
            }
        }
        return image;
    }

    @Override
    protected void doInBackground() {
        int i = -1;
        Canvas canvas;
        Bitmap result;
        Bitmap scratch;
        try {
            result = BitmapUtils.createBitmap(
                this.outWidth, this.outHeight, Bitmap.Config.ARGB_8888);
        } catch (LException e) {
            Logger.error(e);
            this.errorMessage = e.getUserMessage(this.context);
            this.errorDetail = e.getCode();
            publishResult(this.failedFrame);
            return;
        }
        String[] renderResult = this.progressSink.render(this.context, this.outWidth, this.outHeight);
        if (renderResult != null) {
            this.errorMessage = renderResult[0];
            this.errorDetail = renderResult[1];
            publishResult(this.failedFrame);
            return;
        }
        canvas = new Canvas(result);
        Paint scratchPaint = new Paint();
        PorterDuffXfermode clearMode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
        scratch = null;
        try {
            LBitmapCodec.openGif(this.path, this.outWidth, this.outHeight);
            int total = this.frames.size();
            int frameIndex = 0;
            // Stops at the first frame that fails to decode. failedFrame then marks the entry that
            // shows the error text.
            while (frameIndex < total) {
                FileEntry frame = (FileEntry) this.frames.get(frameIndex);
                Bitmap decoded = decodeOriented(frame, this.byteLimit, frame.state);
                if (decoded == null) {
                    this.failedFrame = frameIndex;
                    break;
                }
                canvas.save();
                int swidth = decoded.getWidth();
                int sheight = decoded.getHeight();
                float sx = ((float) this.outWidth) / ((float) swidth);
                float sy = ((float) this.outHeight) / ((float) sheight);
                // Mode 0 fits the whole frame inside the output, mode 2 stretches each axis on its
                // own, and any other value fills the output and crops the overflow.
                if (this.scaleMode == 0) {
                    float s = Math.min(sx, sy);
                    sx = s;
                    sy = s;
                } else if (this.scaleMode != 2) {
                    float s = Math.max(sx, sy);
                    sx = s;
                    sy = s;
                }
                canvas.scale(sx, sy);
                // The offsets are in scaled units and center the frame. For example, with a 200 px
                // output, 100 px source and scale 1, the offset is (200-100)/2 = 50.
                float px = ((float) this.outWidth / sx - (float) swidth) / 2.0f;
                float py = ((float) this.outHeight / sy - (float) sheight) / 2.0f;
                scratchPaint.setXfermode(clearMode);
                // The canvas is cleared first so that transparent areas do not keep pixels from
                // the previous frame.
                canvas.drawPaint(scratchPaint);
                scratchPaint.setXfermode(null);
                BitmapUtils.drawBitmapAntiAlias(canvas, decoded, px, py, scratchPaint, false);
                canvas.restore();
                scratch = BitmapUtils.recycleBitmap(decoded);
                this.progressSink.draw(canvas);
                try {
                    LBitmapCodec.addGifFrame(result, frame.index, this.offsetX, this.offsetY, this.frameMode);
                } catch (LException e) {
                    // Records the frame whose encoding failed so that the outer handler reports it
                    // as failedFrame.
                    i = frameIndex;
                    throw e;
                }
                if (!isCancelled()) {
                    publishResult(frameIndex);
                    frameIndex++;
                } else {
                    break;
                }
            }
            try {
                LBitmapCodec.closeGif();
            } catch (LException e) {
                // A failed close is only reported when no earlier error was recorded
                if (this.errorMessage == null) {
                    throw e;
                }
            }
        } catch (LException e) {
            Logger.error(e);
            this.errorMessage = e.getUserMessage(this.context);
            this.errorDetail = e.getCode();
            this.failedFrame = i;
            try {
                // Tries to close the GIF after an error; a second failure is only logged so that
                // the first error stays the one reported.
                LBitmapCodec.closeGif();
            } catch (Exception e2) {
                Logger.error(e2);
            }
        } finally {
            BitmapUtils.releaseCanvas(canvas);
            if (result != null) BitmapUtils.recycleBitmap(result);
            if (scratch != null) BitmapUtils.recycleBitmap(scratch);
            this.progressSink.releaseImage();
        }
        if (this.errorMessage != null) {
            publishResult(this.failedFrame);
        }
    }

    @Override
    protected final void onCancelled() {
        super.onCancelled();
        this.callback.setResult(this.errorMessage, this.errorDetail, true);
    }

    @Override
    protected final void onSuccess() {
        super.onSuccess();
        this.callback.setResult(this.errorMessage, this.errorDetail, false);
    }

    @Override
    protected void onResult(Object obj) {
        reportProgress((Integer) obj);
    }

    protected final void reportProgress(Integer item) {
        super.onResult(item);
        int index = item;
        // A negative index shows only the error text, with progress -1.
        if (index < 0) {
            SpannableStringBuilder msg = new SpannableStringBuilder();
            msg.append(ResourceUtils.colorText(this.errorMessage, this.errorColor));
            msg.append("\n\n");
            this.callback.setProgress(-1, msg);
            return;
        }
        SpannableStringBuilder msg = new SpannableStringBuilder();
        msg.append(((FileEntry) this.frames.get(index)).name);
        if (index == this.failedFrame) {
            msg.append(" : ");
            msg.append(ResourceUtils.colorText(this.errorMessage, this.errorColor));
        }
        msg.append("\n\n");
        // Progress is a whole percent of frames done. For example, after frame index 2 of 4,
        // (2+1)*100/4 = 75.
        this.callback.setProgress((index + 1) * 100 / this.frames.size(), msg);
    }
}
