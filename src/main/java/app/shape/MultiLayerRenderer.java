/*
 * Draws a list of fitted text items side by side onto a target canvas, either as opaque tiles or
 * as coloured, blurred silhouettes. It uses one shared renderer holding two 256×256 scratch
 * bitmaps and one shared Paint. Each item is first rendered into a scratch bitmap at 256×256 and
 * then drawn onto the target at the requested width and height. `drawTiles` uses the ARGB bitmap,
 * and `drawLayers` uses the alpha-only bitmap through one of two blur strategies. The scratch
 * bitmaps are created on the first draw and freed by `release`, which lets the next draw create
 * them again.
 */
package app.shape;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;

import logging.Logger;
import lib.exception.LException;
import lib.image.bitmap.BitmapUtils;

public class MultiLayerRenderer {
    /**
     * Lazily created shared renderer, reached through `getInstance`.
     */
    private static MultiLayerRenderer instance;
    /**
     * Shared by every draw; each per-item setting is put back to its constructor value after the
     * item is drawn, so the next item and the next call start from the same state.
     */
    private final Paint paint = new Paint();
    /**
     * Whole-bitmap source rectangle, matching the fixed 256×256 scratch size.
     */
    private final Rect srcRect;
    private final RectF dstRect;
    private Bitmap bitmap;
    private Canvas bitmapCanvas;
    private Bitmap alphaBitmap;
    private Canvas alphaCanvas;
    /**
     * Set before the bitmaps are created, so a failed creation is not retried on every draw. The
     * draw methods then return early until `freeBitmaps` clears this flag.
     */
    private boolean initialized;

    protected MultiLayerRenderer() {
        paint.setAntiAlias(true);
        paint.setDither(false);
        paint.setFilterBitmap(true);
        paint.setTextSize(256);
        paint.setColor(0xFFFFFFFF);
        paint.setStyle(Paint.Style.FILL);
        srcRect = new Rect(0, 0, 256, 256);
        dstRect = new RectF();
    }

    private void createBitmaps() {
        Logger.debug(this, "createBitmap");
        try {
            bitmap = BitmapUtils.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
            bitmapCanvas = new Canvas(bitmap);
            alphaBitmap = BitmapUtils.createBitmap(256, 256, Bitmap.Config.ALPHA_8);
            alphaCanvas = new Canvas(alphaBitmap);
        } catch (LException e) {
            Logger.error(e);
        }
    }

    /**
     * Blur path used when `PaintCompat.hasBlurBug` is set: the blur is baked into the alpha bitmap
     * while each item is drawn into it. The item is shrunk and inset so the blur has room inside
     * the 256 bitmap. With padding 25.6, padScale is 256 / 307.2 ≈ 0.833, and at `blurPercent` 50
     * the blur radius is 12.8.
     */
    private void drawBlurLayers(Canvas canvas, RecentList sourceInfo, float offsetX, float offsetY, float width, float height, float gap,
                         BlendModeSetting blendModeSetting, boolean fastBitmapDrawing, int blurPercent, int color,
                                BlurMaskCache blurMaskCache) {
        if (!initialized) {
            initialized = true;
            createBitmaps();
        }
        if (bitmap == null || bitmapCanvas == null) {
            return;
        }
        if (alphaBitmap == null || alphaCanvas == null) {
            return;
        }

        float scale = width / 256f;

        float totalX = 0;

        canvas.save();
        canvas.translate(offsetX, offsetY);
        canvas.scale(scale, height / 256f);
        // margin around each item so the blur is not clipped by the bitmap edges
        float padding = 0.1f * Math.min(256, 256);

        float padScale = 256f / (256 + 2 * padding);
        float uniPadScale = Math.min(padScale, padScale);

        BlurMaskFilter blurMaskFilter = blurMaskCache.getBlurFilter(Math.max(padding * blurPercent / 100, 0));
        float lastTotalX = 0;
        // After each item the canvas moves right by width + gap in screen pixels. The offset is
        // divided by `scale` because the canvas is already scaled. With width 128 and gap 16,
        // scale is 0.5, so the first step is 288 canvas units, which is 144 px.
        for (FittedText sourceItem : sourceInfo.getItems()) {
            alphaCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            paint.setMaskFilter(blurMaskFilter);
            alphaCanvas.save();
            alphaCanvas.scale(uniPadScale, uniPadScale);
            alphaCanvas.translate(padding, padding);
            sourceItem.drawFitted(alphaCanvas, 256, 256, null, paint);
            alphaCanvas.restore();
            paint.setMaskFilter(null);
            paint.setColor(color);
            BlendModeSetting.applyBlendModulate(blendModeSetting, paint, false);
            canvas.save();
            // Undoes the inset and shrink applied on the alpha canvas, so the unblurred glyphs
            // line up with the item's slot and the blur spills outside it.
            canvas.translate(-padding, -padding);
            canvas.scale(1f / uniPadScale, 1f / uniPadScale);
            BitmapUtils.drawBitmapAntiAlias(canvas, alphaBitmap, 0, 0, paint,
                    fastBitmapDrawing);
            canvas.restore();
            BlendModeSetting.applyBlend(null, paint);
            paint.setColor(0xFFFFFFFF);

            totalX += width + gap;

            float x = totalX / scale;
            canvas.translate(x - lastTotalX, 0);
            lastTotalX = x;
        }
        canvas.restore();
    }


    /**
     * Scaled-blur path: the item is drawn sharp into the alpha bitmap, and the blur mask filter is
     * applied only when that bitmap is drawn onto the target. The radius is 10% of 256 times
     * `blurPercent`, so 50% gives 12.8.
     */
    private void drawScaledLayers(Canvas canvas, RecentList sourceInfo, float offsetX, float offsetY, float width, float height, float gap,
                         BlendModeSetting blendModeSetting, boolean fastBitmapDrawing, int blurPercent, int color,
                                  BlurMaskCache blurMaskCache) {
        if (!initialized) {
            initialized = true;
            createBitmaps();
        }
        if (bitmap == null || bitmapCanvas == null) {
            return;
        }
        if (alphaBitmap == null || alphaCanvas == null) {
            return;
        }

        float scale = width / 256f;

        float totalX = 0;

        canvas.save();
        canvas.translate(offsetX, offsetY);
        canvas.scale(scale, height / 256f);
        float sizePercent = blurPercent;
        float radius = Math.min(256, 256) * 10f / 100;
        float finalRadius = Math.max(sizePercent * radius / 100, 0);
        float lastTotalX = 0;
        for (FittedText sourceItem : sourceInfo.getItems()) {
            alphaCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            sourceItem.drawFitted(alphaCanvas, 256, 256, null, paint);
            paint.setMaskFilter(blurMaskCache.getBlurFilter(finalRadius));
            paint.setColor(color);
            BlendModeSetting.applyBlendModulate(blendModeSetting, paint, false);
            BitmapUtils.drawBitmapAntiAlias(canvas, alphaBitmap, 0, 0, paint,
                    fastBitmapDrawing);
            BlendModeSetting.applyBlend(null, paint);
            paint.setColor(0xFFFFFFFF);
            paint.setMaskFilter(null);
            totalX += width + gap;

            float x = totalX / scale;

            canvas.translate(x - lastTotalX, 0);
            lastTotalX = x;
        }
        canvas.restore();
    }

    /**
     * Resets `initialized`, so the next draw call builds fresh bitmaps.
     */
    private synchronized void freeBitmaps() {
        Logger.debug(this, "freeBitmap");
        if (bitmapCanvas != null) {
            bitmapCanvas = BitmapUtils.releaseCanvas(bitmapCanvas);
        }
        bitmap = BitmapUtils.recycleBitmap(bitmap);
        if (alphaCanvas != null) {
            alphaCanvas = BitmapUtils.releaseCanvas(alphaCanvas);
        }
        alphaBitmap = BitmapUtils.recycleBitmap(alphaBitmap);
        initialized = false;
    }

    public static MultiLayerRenderer getInstance() {
        if (instance == null) {
            instance = new MultiLayerRenderer();
        }
        return instance;
    }

    public void release() {
        freeBitmaps();
    }

    /**
     * Each item is drawn into the ARGB bitmap with `colorFilter`, then stretched into a width ×
     * height slot. The slots start at `offsetX` and are spaced width + pad apart. `alpha` and
     * `filter` apply to this blit only.
     */
    public synchronized void drawTiles(Canvas canvas, RecentList info, float offsetX, float offsetY, float width, float height, float pad,
                          int alpha, ColorFilter colorFilter, BlendModeSetting blendModeSetting, boolean fastBitmapDrawing, boolean filter) {
        if (!initialized) {
            initialized = true;
            createBitmaps();
        }
        if (bitmap == null || bitmapCanvas == null) {
            return;
        }

        float itemLeft = offsetX;

        for (FittedText item : info.getItems()) {
            bitmapCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            item.drawFitted(bitmapCanvas, 256, 256, colorFilter, paint);
            paint.setAlpha(alpha);
            BlendModeSetting.applyBlendModulate(blendModeSetting, paint, false);
            paint.setFilterBitmap(filter);
            dstRect.set(itemLeft, offsetY, itemLeft + width, offsetY + height);
            BitmapUtils.drawBitmapRectF(canvas, bitmap, srcRect, dstRect, paint, fastBitmapDrawing);
            paint.setFilterBitmap(true);
            BlendModeSetting.applyBlend(null, paint);
            paint.setAlpha(0xFF);
            itemLeft += width + pad;
        }
    }

    /**
     * Both paths take the same arguments and lay items out the same way; they differ only in where
     * the blur is applied.
     */
    public synchronized void drawLayers(Canvas canvas, RecentList info, float offsetX, float offsetY, float width, float height, float pad,
                             BlendModeSetting blendModeSetting, boolean fastBitmapDrawing, int blurPercent, int color,
                                        BlurMaskCache blurMaskCache) {
        if (PaintCompat.hasBlurBug) {
            drawBlurLayers(canvas, info, offsetX, offsetY, width, height, pad, blendModeSetting, fastBitmapDrawing, blurPercent,
                    color, blurMaskCache);
        } else {
            drawScaledLayers(canvas, info, offsetX, offsetY, width, height, pad, blendModeSetting, fastBitmapDrawing, blurPercent,
                    color, blurMaskCache);
        }
    }

}
