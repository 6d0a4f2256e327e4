/*
 * Wraps a parsed SVG together with the size and view box read from it, and draws it onto a
 * caller's bitmap, scaled to fit and centred. open checks the stream's format before parsing;
 * getSizeWithin picks a bitmap size under a pixel cap, and drawOnto then fills that bitmap.
 */
package lib.image.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.net.Uri;
import android.util.Size;

import app.compat2.UriStreams;

import app.fs.StreamUtils;

import java.io.BufferedInputStream;

import lib.exception.LException;
import lib.exception.LFileFormatException;

import logging.Logger;

import com.caverock.androidsvg.SVG;

/**
 * Container for SVG.
 */
public class SvgSource {
    private final Uri uri;
    private final SVG decoder;
    private final float svgWidth;
    private final float svgHeight;
    private final RectF viewBox;

    /**
     * A failed read leaves width or height at -1 and the view box null, which getSizeWithin and
     * drawOnto treat as unknown.
     */
    protected SvgSource(Uri uri, SVG decoder) {
        this.uri = uri;
        this.decoder = decoder;

        float width = -1, height = -1;
        try {
            width = this.decoder.getDocumentWidth();
        } catch (Exception ex) {
            Logger.error(ex);
        }
        this.svgWidth = width;
        try {
            height = this.decoder.getDocumentHeight();
        } catch (Exception ex) {
            Logger.error(ex);
        }
        this.svgHeight = height;

        RectF rect = null;
        try {
            rect = this.decoder.getDocumentViewBox();
        } catch (Exception ex) {
            Logger.error(ex);
        }
        this.viewBox = rect;
    }

    /**
     * Every failure, including the format error thrown below and OutOfMemoryError, is wrapped by
     * LException.wrap and tagged with the Uri.
     */
    public static SvgSource open(Context context, Uri uri) throws LException {
        Logger.debug(SvgSource.class, "create: uri=" + uri);

        BufferedInputStream input = null;
        try {
            input = new BufferedInputStream(UriStreams.openInputStream2(context, uri), 1024);

            LBitmapCodec.ImageFormat format = LBitmapCodec.detectFormat(input);
            if (format == LBitmapCodec.ImageFormat.SVG) {
                SVG decoder = SVG.getFromInputStream(input);
                return new SvgSource(uri, decoder);
            }

            String name = LBitmapCodec.formatName(LBitmapCodec.ImageFormat.SVG);

            LException error = new LFileFormatException(name, uri.toString());
            error.setCode("svg");
            throw error;
        } catch (Exception | OutOfMemoryError error) {
            Logger.error(error);

            LException pe = LException.wrap(error);
            pe.addExtra("uri", uri.toString());

            throw pe;
        } finally {
            if (input != null) {
                StreamUtils.closeQuietly(input);
            }
        }
    }

    /**
     * Uses the document size, then the view box, then 200x200. Over the limit, both sides shrink
     * by the square root of limit over area: 4000x3000 with a limit of 1,000,000 gives about
     * 0.2887, so 1154x866. A limit of 0 or less gives 1x1.
     */
    public Size getSizeWithin(long limit) {
        int width = (int)this.svgWidth;
        int height = (int)this.svgHeight;
        if (width <= 0 || height <= 0) {
            if (this.viewBox != null) {
                width = (int)this.viewBox.width();
                height = (int)this.viewBox.height();
            }
            if (width <= 0 || height <= 0) {
                width = height = 200;
            }
        }
        if (((long)width * (long)height) > limit) {
            float scale = (float)Math.sqrt(((float)limit) / ((float)width * (float)height));
            width = (int)Math.max(width * scale, 1f);
            height = (int)Math.max(height * scale, 1f);
        }
        return new Size(width, height);
    }

    public Uri getUri() {
        return this.uri;
    }

    /**
     * Fills with bgColor using SRC, then fits the document preserving aspect ratio: a 400x200
     * bitmap and a 100x100 document give scale 2 and a shift of 100 on x. With unknown size it
     * draws unscaled at the origin; exceptions are caught and not rethrown.
     */
    public void drawOnto(Bitmap bitmap, int bgColor) {
        Canvas canvas = null;
        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();

            canvas = new Canvas(bitmap);
            canvas.drawColor(bgColor, PorterDuff.Mode.SRC);
            if (this.svgWidth > 0 && this.svgHeight > 0) {
                float scale = Math.min(
                    ((float)width) / this.svgWidth,
                    ((float)height) / this.svgHeight);
                canvas.translate(
                    (width - scale * this.svgWidth) / 2f,
                    (height - scale * this.svgHeight) / 2f);
                canvas.scale(scale, scale);
            }

            this.decoder.renderToCanvas(canvas);
        } catch (Exception ex) {
            if (canvas != null) {
                BitmapUtils.releaseCanvas(canvas);
            }
        }
    }

}
