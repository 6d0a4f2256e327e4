/*
 * Displays an image from a Uri inside a shape's bounds, with cropping, percentage padding, a
 * gradient background with optional rounded corners, bitmap flips, an outer shadow, and three
 * masking modes: a crop rectangle (0), a vector shape (1) or recorded brush strokes (2). Bitmaps
 * come from the BitmapCache2 singleton: an unfiltered source plus a filtered copy that is drawn.
 * renderBitmap bakes an ALPHA_8 mask that the shadow renderer and drawContent use. onScale may
 * prepare a downscaled commit bitmap, which createShader prefers. writeState and readState
 * round-trip everything through ParamStore, and isStateChanged compares against a saved store.
 * Bitmap swaps lock on the instance, as drawContent does.
 */
package app.shape;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.ComposeShader;
import android.graphics.MaskFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.net.Uri;

import java.util.ArrayList;

import app.compat2.CanvasCompat;
import logging.Logger;
import lib.exception.LException;
import lib.exception.LFileNotFoundException;
import lib.exception.LImageDecodeException;
import lib.image.bitmap.BitmapHolder;
import lib.image.bitmap.BitmapUtils;

/**
 * Every drawing coordinate is based on baseWidth and baseHeight, which are the crop size enlarged
 * by padding. drawContent scales this base space onto the current bounds, and aspect-ratio locking
 * also keeps to the base proportions.
 */
public class GraphicBitmapObject extends BaseShape {

    /**
     * Serves as the log tag and as the name given to the shadow BitmapCache.
     */
    private static final String TAG = "LGraphicBitmapObject";

    private final Paint bitmapPaint;
    private final Paint shapePaint;
    private final Paint brushPaint;
    private final Paint eraserPaint;
    private final Paint backgroundPaint;
    /**
     * Supplies blur mask filters by radius for fallback shadows, which are drawn when the shadow
     * renderer does not draw one itself.
     */
    private final BlurMaskCache shadowMask;
    /**
     * In modes 1 and 2 the image is composited over the mask with SRC_IN, keeping only the covered
     * pixels, or with SRC_OUT when inverted, keeping only the uncovered pixels.
     */
    private final PorterDuffXfermode srcInMode;
    private final PorterDuffXfermode srcOutMode;
    /**
     * Built around the maskBitmap holder, so it reads the same mask that renderBitmap draws, and
     * the mask and this renderer are cleared together.
     */
    private final BitmapCache shadowRenderer;
    /**
     * Holds the decoded, unfiltered source. It is released to BitmapCache2 under the key (uri,
     * maxPixels, null, null).
     */
    private final BitmapHolder sourceBitmap;
    /**
     * Holds the filtered image that is drawn. Its cache key also includes colorFilter and filter,
     * so those must not change before this holder is released.
     */
    private final BitmapHolder bitmap;
    /**
     * Holds the ALPHA_8 coverage mask. Its size is the crop size in mode 0 and the full bitmap
     * size in modes 1 and 2.
     */
    private final BitmapHolder maskBitmap;
    /**
     * Holds a downscaled copy of bitmap made in onScale. onDragStart, onScale and
     * clearCustomProperties recycle it.
     */
    private final BitmapHolder commitBitmap;

    /**
     * clipPath and roundRect are created lazily by drawContent and only when the background has
     * rounded corners.
     */
    private Path clipPath;
    private RectF roundRect;

    /**
     * Padding is a percentage of the crop size that is added around the image. readState clamps it
     * to 0..100.
     */
    private int paddingX = 0;
    private int paddingY = 0;
    private final ShapeGradient backgroundFill = new ShapeGradient(0xffffff, 0xffffff);
    private int backgroundRound = 0;
    private int backgroundRoundCorners = 15;
    /**
     * These bitmap-level flips are separate from the base shape's isFlippedX and isFlippedY.
     * readState moves the base flips into these fields when the saved state has no flipBitmapX
     * key.
     */
    private boolean flipX = false;
    private boolean flipY = false;
    private final Matrix transformMatrix = new Matrix();
    private final Rect drawRect = new Rect();
    private boolean inverted = false;
    private boolean keepAspectRatio = true;
    /**
     * The pending anchor and its mode are read once by the next onBoundsChanged and then reset to
     * null and 0.
     */
    private Alignment pendingAnchor = null;
    private int pendingAnchorMode = 0;
    /**
     * Full-bitmap size divided by commitBitmap size on each axis. createShader scales the small
     * shader back up by these values, so it covers the same coordinates as the full bitmap.
     */
    private float commitScaleX;
    private float commitScaleY;
    /**
     * Only 0, 1 and 2 are handled. readState turns any other value into 0.
     */
    private int cropMode = 0;
    /**
     * Measured in pixels of the filtered bitmap. Changes should go through setCropBounds so that
     * the base size stays in step.
     */
    private final Rect cropRect = new Rect();
    private int baseWidth;
    private int baseHeight;
    private GraphicShape shape;
    /**
     * A blur filter derived from the shape's fill hardness in setShape. It softens the shape edge
     * in the mask and in live drawing.
     */
    private MaskFilter shapeMaskFilter = null;
    /**
     * An untyped list of Brush objects, cast to Brush at each use. It is empty in crop mode 0
     * because setBrushStrokes only adds strokes when cropMode is nonzero.
     */
    private final ArrayList brushStrokes = new ArrayList();

    /**
     * Together with sourceUri, this forms the BitmapCache2 key for both bitmaps. isSourceChanged
     * treats a new value as a new source.
     */
    private long maxPixels;
    private Uri sourceUri;

    private final ColorAdjustment colorFilter = new ColorAdjustment();
    private final FilterData filter = new FilterData();

    public GraphicBitmapObject(Context context) {
        super(context);

        this.shadowMask = new BlurMaskCache("LGraphicBitmapObject.Shadow");
        this.srcOutMode = new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT);
        this.srcInMode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
        this.sourceBitmap = new BitmapHolder(context);
        this.bitmap = new BitmapHolder(context);
        this.maskBitmap = new BitmapHolder(context);
        this.commitBitmap = new BitmapHolder(context);

        // The shadow cache shares the maskBitmap holder, which is why releaseBitmaps recycles the
        // mask and clears the renderer in one locked block.
        this.shadowRenderer = new BitmapCache(context, TAG, maskBitmap);

        this.bitmapPaint = new Paint();
        this.bitmapPaint.setAntiAlias(true);
        this.bitmapPaint.setDither(false);
        this.bitmapPaint.setFilterBitmap(true);
        this.bitmapPaint.setColor(0xffffffff);
        this.bitmapPaint.setStyle(Paint.Style.STROKE);
        this.bitmapPaint.setStrokeJoin(Paint.Join.ROUND);
        this.bitmapPaint.setStrokeCap(Paint.Cap.ROUND);
        this.bitmapPaint.setStrokeWidth(0);
        this.bitmapPaint.setStyle(Paint.Style.FILL);

        this.shapePaint = new Paint();
        this.shapePaint.setAntiAlias(true);
        this.shapePaint.setDither(false);
        this.shapePaint.setFilterBitmap(true);
        this.shapePaint.setColor(0xffffffff);
        this.shapePaint.setStyle(Paint.Style.STROKE);
        this.shapePaint.setStrokeJoin(Paint.Join.ROUND);
        this.shapePaint.setStrokeCap(Paint.Cap.ROUND);
        this.shapePaint.setStrokeWidth(0);
        this.shapePaint.setStyle(Paint.Style.FILL);

        this.brushPaint = new Paint();
        this.brushPaint.setAntiAlias(true);
        this.brushPaint.setDither(false);
        this.brushPaint.setFilterBitmap(true);
        this.brushPaint.setColor(0xffffffff);
        this.brushPaint.setStyle(Paint.Style.STROKE);
        this.brushPaint.setStrokeJoin(Paint.Join.ROUND);
        this.brushPaint.setStrokeCap(Paint.Cap.ROUND);
        this.brushPaint.setStrokeWidth(0);

        this.eraserPaint = new Paint();
        this.eraserPaint.setAntiAlias(true);
        this.eraserPaint.setDither(false);
        this.eraserPaint.setFilterBitmap(true);
        this.eraserPaint.setColor(0xffffffff);
        this.eraserPaint.setStyle(Paint.Style.STROKE);
        this.eraserPaint.setStrokeJoin(Paint.Join.ROUND);
        this.eraserPaint.setStrokeCap(Paint.Cap.ROUND);
        this.eraserPaint.setStrokeWidth(0);
        // CLEAR mode makes eraser strokes remove coverage from whatever they are drawn into,
        // whether the mask canvas or a saved layer.
        this.eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        this.backgroundPaint = new Paint();
        this.backgroundPaint.setAntiAlias(true);
        this.backgroundPaint.setDither(false);
        this.backgroundPaint.setFilterBitmap(true);
        this.backgroundPaint.setColor(0xffffffff);
        this.backgroundPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * The commit bitmap wins whenever one exists. The matrix flips about the shader bitmap's own
     * centre and then, for the commit copy, scales up by commitScale. For example, a
     * 4000-pixel-wide bitmap with a 1000-pixel commit copy has commitScaleX 4, so commit pixel 250
     * lands at 1000. Returns null when the chosen holder yields no shader.
     */
    private Shader createShader() {
        Shader shader;
        if (commitBitmap.hasBitmap()) {
            shader = commitBitmap.getShader();
            if (shader != null) {
                transformMatrix.reset();
                transformMatrix.setScale((flipX ? -1 : 1), (flipY ? -1 : 1), commitBitmap.getWidth() / 2f, commitBitmap.getHeight() / 2f);
                transformMatrix.postScale(commitScaleX, commitScaleY);
                shader.setLocalMatrix(transformMatrix);
            }
            return shader;
        }
        shader = bitmap.getShader();
        if (shader != null) {
            transformMatrix.reset();
            transformMatrix.setScale((flipX ? -1 : 1), (flipY ? -1 : 1), bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
            shader.setLocalMatrix(transformMatrix);
        }
        return shader;
    }

    /**
     * Starts with clearSource so that entries held under the old key are given back. It then
     * copies the source key and filters and fetches bitmaps for those same keys from BitmapCache2
     * instead of decoding again.
     */
    private void copyCache(GraphicBitmapObject src) {
        clearSource();

        this.sourceUri = src.sourceUri;
        this.maxPixels = src.maxPixels;
        this.colorFilter.copyFrom(src.colorFilter);
        this.filter.copyFrom(src.filter);

        synchronized (this) {
            this.sourceBitmap.setBitmap(BitmapCache2.getInstance().getCachedBitmap(sourceUri, maxPixels, null, null));
            this.bitmap.setBitmap(BitmapCache2.getInstance().getCachedBitmap(sourceUri, maxPixels, colorFilter, filter));
        }
    }

    /**
     * Compares the Uri in a null-safe way and also compares maxPixels. For example, null against
     * null with an equal maxPixels is unchanged, while the same Uri with a different maxPixels
     * counts as changed.
     */
    private boolean isSourceChanged(Uri uri, long maxPixels) {
        return ((sourceUri == null) ? uri != null : !sourceUri.equals(uri)) || this.maxPixels != maxPixels;
    }

    // Falls back to the unfiltered bitmap when filtering fails; the failure is still passed on to the caller.
    private void loadBitmap() {
        // The error is held until after the holder is filled. If filtering throws or yields null,
        // the filters are reset and the unfiltered cached bitmap is used, so that the stored
        // filter state matches what is shown.
        Bitmap bmp = null;
        LException exception = null;
        try {
            bmp = BitmapCache2.getInstance().getFilteredBitmap(sourceUri, maxPixels, colorFilter, filter, getStyle());
        } catch (LException e) {
            exception = e;
        }
        if (bmp == null) {
            this.colorFilter.reset2();
            this.filter.clear();
            bmp = BitmapCache2.getInstance().getCachedBitmap(sourceUri, maxPixels, null, null);
        }
        synchronized (this) {
            this.bitmap.setBitmap(bmp);
        }
        if (exception != null) {
            // rethrowUnchecked never returns. The throw keyword only satisfies flow analysis, and
            // the LException reaches the caller even though this method declares none.
            throw rethrowUnchecked(exception);
        }
    }

    /**
     * Has three outcomes. A new source is decoded and then filtered. An unchanged source only has
     * its filters re-applied. With no source at all, the filters are just reset. If the new Uri is
     * null, the object ends up with no source.
     */
    private void setSource(Uri sourceUri, final long maxPixels, String colorFilter, String filter) throws LFileNotFoundException, LImageDecodeException {
        if (isSourceChanged(sourceUri, maxPixels)) {
            clearSource();
            if (sourceUri != null) {
                this.sourceUri = sourceUri;
                this.maxPixels = maxPixels;
                this.colorFilter.parse(colorFilter, false);
                this.filter.parse(filter);

                // Decoding runs outside the lock, and only the holder assignment is synchronized,
                // so the synchronized drawContent is not blocked while a file decodes.
                final Bitmap tmp = BitmapCache2.getInstance().loadBitmap(getContext(), this.sourceUri, this.maxPixels);
                synchronized (GraphicBitmapObject.this) {
                    sourceBitmap.setBitmap(tmp);
                }
                loadBitmap();
            }
        } else if (this.sourceUri != null) {
            applyFilters(colorFilter, filter);
        } else {
            this.colorFilter.reset2();
            this.filter.clear();
        }
    }

    /**
     * Every crop change goes through here so that baseWidth and baseHeight always follow cropRect
     * and the padding.
     */
    private void setCropBounds(int left, int top, int right, int bottom) {
        this.cropRect.set(left, top, right, bottom);
        computeBaseSize();
    }

    private void setCropRect(Rect rect) {
        setCropBounds(rect.left, rect.top, rect.right, rect.bottom);
    }

    /**
     * The order matters here. Both bitmaps are released under the keys they were fetched with, so
     * sourceUri, maxPixels and the filters are cleared only afterwards.
     */
    private void clearSource() {
        releaseBitmaps();
        synchronized (this) {
            BitmapCache2.getInstance().release(sourceUri, maxPixels, null, null, sourceBitmap.releaseBitmap());
            BitmapCache2.getInstance().release(sourceUri, maxPixels, colorFilter, filter, bitmap.releaseBitmap());
        }
        this.sourceUri = null;
        this.maxPixels = 0;
        this.colorFilter.reset2();
        this.filter.clear();
    }

    /**
     * Decides whether a mask is needed. Modes 1 and 2 always need one, at full bitmap size. Mode 0
     * needs one only for an outer shadow, sized to the crop. Otherwise the mask is dropped. When
     * no mask exists yet and createOnDemand is false, it returns without drawing anything.
     */
    private void renderBitmap(boolean createOnDemand) {
        if (!bitmap.hasBitmap()) {
            releaseBitmaps();
            return;
        }
        boolean doRender;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        switch (this.cropMode) {
            case 1:
            case 2:
                doRender = true;
                break;
            default:
                if (hasOuterShadow()) {
                    doRender = true;
                    width = this.cropRect.width();
                    height = this.cropRect.height();
                } else {
                    doRender = false;
                    break;
                }
        }
        if (doRender) {
            synchronized (this) {
                if (!this.maskBitmap.hasBitmap()) {
                    if (createOnDemand) {
                        try {
                            // Allocation can fail for large images. In that case the error is
                            // logged, the renderer is prepared without the outer-shadow flag and
                            // cleared, and drawing falls back to live paths in drawContent.
                            this.maskBitmap.setBitmap(BitmapUtils.createBitmap(width, height, Bitmap.Config.ALPHA_8));
                        } catch (LException e) {
                            Logger.error(e);
                            shadowRenderer.prepare(width, height, false);
                            shadowRenderer.clear();
                            return;
                        }
                    } else {
                        return;
                    }
                }
                shadowRenderer.prepare(width, height, hasOuterShadow());
            }
            Bitmap maskBitmap = this.maskBitmap.getBitmap();
            Canvas c = new Canvas(maskBitmap);
            // Clears the reused mask first, because the holder may still hold coverage from an
            // earlier render.
            c.drawColor(0x0, PorterDuff.Mode.CLEAR);
            switch (this.cropMode) {
                default:
                    this.bitmapPaint.setAlpha(255);
                    this.bitmapPaint.setShader(createShader());
                    BlendModeSetting.applyBlend(null, this.bitmapPaint);
                    // Shifting by the crop origin puts the crop's top-left at the mask origin.
                    // Only alpha survives in the ALPHA_8 target, so this mask holds the image's
                    // own transparency.
                    c.translate(-this.cropRect.left, -this.cropRect.top);
                    c.drawRect(this.cropRect, this.bitmapPaint);
                    this.bitmapPaint.setShader(null);
                    this.bitmapPaint.setColor(0xffffffff);
                    break;
                case 1:
                    // Mode 1 first lays down the shape's coverage, either from its line shader or
                    // from its path softened by shapeMaskFilter. It then paints the image with
                    // SRC_IN or SRC_OUT, so only image alpha inside or outside the shape remains.
                    if (this.shape != null) {
                        Shader shader = this.shape.createLineShader(255, true);
                        if (shader != null) {
                            this.shapePaint.setShader(shader);
                            this.shapePaint.setMaskFilter(this.shapeMaskFilter);
                            BlendModeSetting.applyBlend(null, this.shapePaint);
                            c.drawPaint(this.shapePaint);
                            this.shapePaint.setMaskFilter(null);
                            this.shapePaint.setShader(null);
                        } else {
                            this.shapePaint.setMaskFilter(this.shapeMaskFilter);
                            BlendModeSetting.applyBlend(null, this.shapePaint);
                            c.drawPath(this.shape.buildMatrixPath(true), this.shapePaint);
                            this.shapePaint.setMaskFilter(null);
                        }
                    }
                    this.shapePaint.setAlpha(255);
                    this.shapePaint.setShader(createShader());
                    BlendModeSetting.applyBlend(null, this.shapePaint);
                    if (inverted) {
                        this.shapePaint.setXfermode(srcOutMode);
                    } else {
                        this.shapePaint.setXfermode(srcInMode);
                    }
                    c.drawPaint(this.shapePaint);
                    this.shapePaint.setXfermode(null);
                    this.shapePaint.setShader(null);
                    this.shapePaint.setColor(0xffffffff);
                    break;
                case 2:
                    // Mode 2 replays every stroke, and eraser strokes clear coverage. The image is
                    // then composited over the result in the same way as in mode 1.
                    BlendModeSetting.applyBlend(null, this.brushPaint);
                    Brush brush;
                    for (Object stroke : brushStrokes) {
                        brush = (Brush) stroke;
                        brush.draw(c, this.brushPaint, this.eraserPaint, true);
                    }
                    this.brushPaint.setStyle(Paint.Style.FILL);
                    this.brushPaint.setShader(createShader());
                    this.brushPaint.setAlpha(255);
                    if (inverted) {
                        this.brushPaint.setXfermode(srcOutMode);
                    } else {
                        this.brushPaint.setXfermode(srcInMode);
                    }
                    c.drawPaint(this.brushPaint);
                    this.brushPaint.setXfermode(null);
                    this.brushPaint.setColor(0xffffffff);
                    this.brushPaint.setShader(null);
                    this.eraserPaint.setColor(0xffffffff);
                    break;
            }
            BitmapUtils.releaseCanvas(c);
            // The renderer is updated only after the mask has its final content, so the shadow is
            // built from the finished coverage.
            this.shadowRenderer.update(getShadowBlur());

        } else {
            releaseBitmaps();
        }
    }

    /**
     * Truncates to an int. For example, a 400x300 crop with paddingX 25 and paddingY 0 gives a
     * base of 500x300.
     */
    private void computeBaseSize() {
        this.baseWidth = (int) (this.cropRect.width() * (1 + this.paddingX / 100f));
        this.baseHeight = (int) (this.cropRect.height() * (1 + this.paddingY / 100f));
    }

    /**
     * Fits the base proportions inside the current bounds, using the tighter axis. For example,
     * bounds of 300x300 and a base of 600x400 give ratioX 0.5 and ratioY 0.75, so the width limits
     * the result and the size becomes 300x200. It does nothing when any size is zero or negative.
     */
    private void adjustSizeToRatio() {
        float baseWidth = this.baseWidth;
        float baseHeight = this.baseHeight;
        float boundsWidth = getWidth();
        float boundsHeight = getBoundsHeight();
        if (!(baseWidth <= 0 || baseHeight <= 0 || boundsWidth <= 0 || boundsHeight <= 0)) {
            if (keepAspectRatio) {
                float ratioX = boundsWidth / baseWidth;
                float ratioY = boundsHeight / baseHeight;
                if (ratioX < ratioY) {
                    resizeAround(boundsWidth, boundsWidth * baseHeight / baseWidth);
                } else {
                    resizeAround(boundsHeight * baseWidth / baseHeight, boundsHeight);
                }
            }
        }
    }

    /**
     * Drops the mask and the shadow cache but keeps the source and filtered bitmaps. A later
     * renderBitmap(true) rebuilds both.
     */
    private void releaseBitmaps() {
        synchronized (this) {
            this.maskBitmap.recycle();
            this.shadowRenderer.clear();
        }
    }

    public ShapeGradient getBackgroundFill() {
        return backgroundFill;
    }

    @Override
    public boolean isResizable() {
        return getAlpha() < 0xff;
    }

    public int getBackgroundRound() {
        return backgroundRound;
    }

    public int getBackgroundRoundCorners() {
        return backgroundRoundCorners;
    }

    /**
     * Returns the filtered bitmap. This can be null when no source is loaded.
     */
    public Bitmap getBitmap() {
        return bitmap.getBitmap();
    }

    public ColorAdjustment getColorFilter() {
        return colorFilter;
    }

    public int getCropMode() {
        return cropMode;
    }

    /**
     * Returns the live rectangle. Writing to it directly skips computeBaseSize.
     */
    public Rect getCropRect() {
        return cropRect;
    }

    public FilterData getFilter() {
        return filter;
    }

    public boolean isFlipX() {
        return flipX;
    }

    public boolean isFlipY() {
        return flipY;
    }

    public boolean isInverted() {
        return inverted;
    }

    public long getMaxPixels() {
        return maxPixels;
    }

    public int getPaddingX() {
        return paddingX;
    }

    public int getPaddingY() {
        return paddingY;
    }

    /**
     * Returns the live list, so changes to it are seen by the next render and by writeState.
     */
    public ArrayList getBrushStrokes() {
        return brushStrokes;
    }

    @Override
    public void resetLockRatio(boolean lockRatio) {
        super.resetLockRatio(lockRatio);
        if (lockRatio != keepAspectRatio) {
            keepAspectRatio = lockRatio;
            if (keepAspectRatio) {
                adjustSizeToRatio();
            }
        }
    }

    public GraphicShape getShape() {
        return shape;
    }

    public boolean hasBitmap() {
        return bitmap.hasBitmap();
    }

    public void setImage(Uri uri, long maxPixels) throws LException {
        // The Uri is first mapped through EmbedCache. Decode and file-not-found errors are logged
        // and replaced with an LImageDecodeException without a message. After loading, the crop
        // covers the whole bitmap, any shape or strokes are dropped, and onReset refits the
        // bounds.
        uri  = EmbedCache.getInstance().getCachedUri(getContext(), uri);
        try {
            setSource(uri, maxPixels, null, null);
        } catch (LFileNotFoundException | LImageDecodeException e) {
            Logger.error(e);
            throw new LImageDecodeException(null);
        }
        setCropBounds(0, 0, this.bitmap.getWidth(), this.bitmap.getHeight());
        this.shape = null;
        this.shapeMaskFilter = null;
        this.brushStrokes.clear();
        onReset();
    }

    public void resetCache() {
        // Rebuilds the mask and shadow from the current settings after they have been dropped.
        releaseBitmaps();
        render();
    }

    @Override
    public void onDragStart() {
        // Dropping the commit copy makes drawing during a drag use the full-resolution bitmap.
        commitBitmap.recycle();
    }

    public void reloadImage(long maxPixels) throws LImageDecodeException {
        // Reuses the current Uri. With a different maxPixels the image is decoded again. With the
        // same maxPixels, setSource only applies null filters, which clears any colour filter or
        // filter. Crop, shape and strokes are reset afterwards in either case.
        final Uri uri = this.sourceUri;
        try {
            setSource(uri, maxPixels, null, null);
        } catch (LFileNotFoundException | LImageDecodeException e) {
            Logger.error(e);
            throw new LImageDecodeException(null);
        }
        setCropBounds(0, 0, this.bitmap.getWidth(), this.bitmap.getHeight());
        this.shape = null;
        this.shapeMaskFilter = null;
        this.brushStrokes.clear();
        onReset();
    }

    @Override
    public void onScale(float scale) {
        // A shape tagged NoBitmapResizeOnCommit never gets a commit copy.
        if (hasTag("NoBitmapResizeOnCommit")) {
            Logger.debug(this, "NoBitmapResizeOnCommit");
            return;
        }
        if (cropRect.width() > 0 && cropRect.height() > 0) {
            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();
            if (bitmapWidth > 0 && bitmapHeight > 0) {
                // Finds the bitmap size that matches the displayed pixels. For example, a
                // 4000x3000 bitmap with a full crop shown at 500x375 and scale 1 gives 500x375.
                // Since 500*375*4 = 750000 is less than 12,000,000, a copy is made, with
                // commitScaleX 8 and commitScaleY 8.
                int newWidth = Math.max(Math.round(getWidth() * scale * (float) bitmapWidth / (float) cropRect.width()),
                        1);
                int newHeight = Math.max(Math.round(getBoundsHeight() * scale * (float) bitmapHeight / (float) cropRect.height()),
                        1);
                commitBitmap.recycle();
                // A copy is kept only when it has fewer than a quarter of the original's pixels.
                // The long arithmetic keeps large sizes from overflowing int.
                if ((long) newWidth * newHeight * 4 < (long) bitmapWidth * bitmapHeight) {
                    try {
                        final Bitmap bmp = bitmap.scale(newWidth, newHeight, 1);
                        commitBitmap.setBitmap(bmp);
                        commitScaleX = (float) bitmapWidth / newWidth;
                        commitScaleY = (float) bitmapHeight / newHeight;
                    } catch (LException e) {
                        Logger.error(e);
                    }
                    Logger.debug(this, "resize for commit: " + bitmapWidth + "x" + bitmapHeight + " -> " + newWidth + "x" + newHeight +
                            ",result=" + ((commitBitmap.hasBitmap()) ? "OK" : "FAILED"));
                } else {
                    Logger.debug(this, "resize for commit: NO");
                }
            }
        }
    }

    public void setBackgroundFill(ShapeGradient gradient) {
        this.backgroundFill.copyFrom(gradient);
    }

    @Override
    protected synchronized void drawContent(Canvas canvas, boolean filterBitmap, boolean previewMode, int compensateRotation,
                                            float scaleFactor) {
        super.drawContent(canvas, filterBitmap, previewMode, compensateRotation, scaleFactor);
        if (!this.bitmap.hasBitmap()) {
            return;
        }
        float width = getWidth();
        float height = getBoundsHeight();
        int doubleAlpha, compositeWidth, compositeHeight;
        compositeWidth = this.bitmap.getWidth();
        compositeHeight = this.bitmap.getHeight();
        float bitmapLeft = this.cropRect.left;
        float bitmapTop = this.cropRect.top;
        float bitmapWidth = this.cropRect.width();
        float bitmapHeight = this.cropRect.height();
        if (bitmapWidth <= 0 || bitmapHeight <= 0) {
            return;
        }
        doubleAlpha = getScaledAlpha(compensateRotation, scaleFactor);
        final boolean doubleBuffer = isRotated();
        BlendModeSetting blendMode = getBlendModeFor(compensateRotation);

        // Maps base space onto the bounds. For example, bounds of 250x150 with a base of 500x300
        // scale both axes by 0.5.
        canvas.scale(width / baseWidth, height / baseHeight);
        int flipXScale, flipYScale;
        flipXScale = isFlippedX() ? -1 : 1;
        flipYScale = isFlippedY() ? -1 : 1;
        if (flipXScale != 1 || flipYScale != 1) {
            canvas.scale(flipXScale, flipYScale, (float) baseWidth / 2, (float) baseHeight / 2);
        }
        if (!backgroundFill.isTransparent()) {
            BlendModeSetting.applyBlend(blendMode, backgroundPaint);
            backgroundPaint.setShader(this.backgroundFill.getShader(0, 0, baseWidth, baseHeight, backgroundFill.getAngle()));
            // A positive backgroundRound draws a rounded path, with backgroundRoundCorners passed
            // through unchanged to CornerPath.
            if (backgroundRound <= 0) {
                canvas.drawRect(0, 0, baseWidth, baseHeight, backgroundPaint);
            } else {
                if (roundRect == null) {
                    roundRect = new RectF();
                }
                roundRect.set(0, 0, baseWidth, baseHeight);
                if (clipPath == null) {
                    clipPath = new Path();
                }
                clipPath.reset();
                CornerPath.addRoundRectCorners(clipPath, roundRect, backgroundRound, backgroundRoundCorners);
                canvas.drawPath(clipPath, backgroundPaint);
            }
            backgroundPaint.setShader(null);
        }
        // Centres the crop inside the padded base. For example, a base width of 500 and a crop
        // width of 400 shift the image right by 50.
        canvas.translate((baseWidth - bitmapWidth) / 2, (baseHeight - bitmapHeight) / 2);

        boolean drawShadow;
        float shadowLeft, shadowTop;
        drawShadow = !previewMode && hasOuterShadow();
        if (drawShadow) {
            // The shadow offset is a percentage of 20% of the crop diagonal. For example, a
            // 300x400 crop has a diagonal of 500, and distance 50 gives 50 pixels. Undoing the
            // rotation, mirroring and flipping of the canvas keeps the shadow direction fixed on
            // screen.
            float diagonal = (float) Math.sqrt(bitmapWidth * bitmapWidth + bitmapHeight * bitmapHeight);
            float distance = diagonal * 0.2f * (float) getShadowDistance() / 100;
            float radians = getShadowRadians();
            shadowLeft = (float) (distance * Math.cos(radians));
            shadowTop = (float) (distance * Math.sin(radians));
            if (getRotation() != 0) {
                float rad = (float) (Math.PI * -getRotation() / 180.0);
                double sin = Math.sin(rad);
                double cos = Math.cos(rad);
                distance = shadowLeft * (float) cos - shadowTop * (float) sin;
                shadowTop = shadowLeft * (float) sin + shadowTop * (float) cos;
                shadowLeft = distance;
            }
            if (isMirroredX()) {
                shadowLeft = -shadowLeft;
            }
            if (isMirroredY()) {
                shadowTop = -shadowTop;
            }
            if (isFlippedX()) {
                shadowLeft = -shadowLeft;
            }
            if (isFlippedY()) {
                shadowTop = -shadowTop;
            }
        } else {
            shadowLeft = shadowTop = 0;
        }
        int shadowAlpha;
        switch (this.cropMode) {
            default:
                if (drawShadow) {
                    // When the renderer does not draw the shadow, a blurred rectangle the size of
                    // the crop, in the shadow colour, is drawn as the shadow instead.
                    if (!shadowRenderer.draw(canvas, getShadowBlur(), shadowLeft, shadowTop, getShadowedColor(doubleAlpha), blendMode, doubleBuffer)) {
                        bitmapPaint.setMaskFilter(shadowMask.getBlurFilter(shadowRenderer.getBlurRadius(getShadowBlur())));
                        bitmapPaint.setColor(getShadowedColor(doubleAlpha));
                        BlendModeSetting.applyBlend(blendMode, bitmapPaint);
                        canvas.drawRect(shadowLeft, shadowTop, shadowLeft + bitmapWidth, shadowTop + bitmapHeight, bitmapPaint);
                        bitmapPaint.setColor(0xffffffff);
                        bitmapPaint.setMaskFilter(null);
                    }
                }
                // Returns to bitmap pixel coordinates and clips to the crop, so only the cropped
                // region shows.
                canvas.translate(-bitmapLeft, -bitmapTop);
                canvas.clipRect(bitmapLeft, bitmapTop, bitmapLeft + bitmapWidth, bitmapTop + bitmapHeight);
                bitmapPaint.setAlpha(doubleAlpha);
                BlendModeSetting.applyBlend(blendMode, bitmapPaint);
                bitmapPaint.setFilterBitmap(filterBitmap);
                // The commit copy is drawn through the scaled shader over cropRect. Anti-aliasing
                // follows doubleBuffer for this draw and is switched back on afterwards.
                if (commitBitmap.hasBitmap()) {
                    Logger.debug(this, "onDraw: mCommitScaleX=" + commitScaleX + ",mCommitScaleY=" + commitScaleY);
                    bitmapPaint.setAntiAlias(doubleBuffer);
                    bitmapPaint.setShader(createShader());
                    canvas.drawRect(cropRect, bitmapPaint);
                    bitmapPaint.setShader(null);
                    bitmapPaint.setAntiAlias(true);
                } else {
                    // The crop is read in flipped-image coordinates. For example, with a bitmap
                    // 1000 wide, flipX and a crop of 100..400, drawRect becomes 600..900. Once the
                    // canvas is mirrored about x=500, those pixels land on screen at 100..400.
                    drawRect.set(cropRect);
                    if (flipX || flipY) {
                        canvas.scale((flipX ? -1 : 1), (flipY ? -1 : 1), (float) bitmap.getWidth() / 2,
                                (float) bitmap.getHeight() / 2);
                        if (flipX) {
                            drawRect.left = this.bitmap.getWidth() - cropRect.right;
                            drawRect.right = this.bitmap.getWidth() - cropRect.left;
                        }
                        if (flipY) {
                            drawRect.top = this.bitmap.getHeight() - cropRect.bottom;
                            drawRect.bottom = this.bitmap.getHeight() - cropRect.top;
                        }
                    }
                    BitmapUtils.drawBitmapRect(canvas, bitmap.getBitmap(), drawRect, drawRect, bitmapPaint, doubleBuffer);
                }
                bitmapPaint.setFilterBitmap(true);
                bitmapPaint.setColor(0xffffffff);
                break;
            case 1:
                // Mode 1 draws nothing when there is no shape.
                if (shape != null) {
                    if (drawShadow) {
                        if (!shadowRenderer.draw(canvas, getShadowBlur(), shadowLeft, shadowTop, getShadowedColor(doubleAlpha), blendMode, doubleBuffer)) {
                            // This fallback shadow is drawn only for shapes without a line shader,
                            // by using the shape path with a blur.
                            Shader shader = shape.createLineShader(doubleAlpha, true);
                            if (shader == null) {
                                canvas.save();
                                canvas.translate(shadowLeft, shadowTop);
                                canvas.clipRect(0, 0, bitmapWidth, bitmapHeight);
                                shapePaint.setMaskFilter(shadowMask.getBlurFilter(shadowRenderer.getBlurRadius(getShadowBlur())));
                                shapePaint.setColor(getShadowedColor(doubleAlpha));
                                BlendModeSetting.applyBlend(blendMode, shapePaint);
                                canvas.drawPath(shape.buildMatrixPath(true), shapePaint);
                                shapePaint.setColor(0xffffffff);
                                shapePaint.setMaskFilter(null);
                                canvas.restore();
                            }
                        }
                    }
                    // A prebuilt ALPHA_8 mask drawn with the image shader paints the image
                    // wherever the mask has alpha, as Android does for alpha-only bitmaps. Without
                    // a mask, the shape is combined with the image on the fly.
                    if (maskBitmap.hasBitmap()) {
                        shapePaint.setAlpha(doubleAlpha);
                        BlendModeSetting.applyBlend(blendMode, shapePaint);
                        shapePaint.setShader(createShader());
                        shapePaint.setFilterBitmap(filterBitmap);
                        BitmapUtils.drawBitmapAntiAlias(canvas, maskBitmap.getBitmap(), 0, 0, shapePaint, doubleBuffer);
                        shapePaint.setFilterBitmap(true);
                        shapePaint.setShader(null);
                        shapePaint.setColor(0xffffffff);
                    } else {
                        canvas.clipRect(0, 0, bitmapWidth, bitmapHeight);
                        shapePaint.setFilterBitmap(filterBitmap);
                        Shader shader = shape.createLineShader(doubleAlpha, true);
                        if (shader != null) {
                            // SRC_IN keeps the image only where the shape shader has alpha. In
                            // preview mode shapeMaskFilter is left off.
                            shapePaint.setShader(new ComposeShader(shader, createShader(), PorterDuff.Mode.SRC_IN));
                            if (!previewMode) {
                                shapePaint.setMaskFilter(shapeMaskFilter);
                            }
                            BlendModeSetting.applyBlend(blendMode, shapePaint);
                            canvas.drawPaint(shapePaint);
                            shapePaint.setMaskFilter(null);
                            shapePaint.setShader(null);
                        } else {
                            shapePaint.setAlpha(doubleAlpha);
                            shapePaint.setShader(createShader());
                            if (!previewMode) {
                                shapePaint.setMaskFilter(shapeMaskFilter);
                            }
                            BlendModeSetting.applyBlend(blendMode, shapePaint);
                            canvas.drawPath(shape.buildMatrixPath(true), shapePaint);
                            shapePaint.setMaskFilter(null);
                            shapePaint.setShader(null);
                            shapePaint.setColor(0xffffffff);
                        }
                        shapePaint.setFilterBitmap(true);
                    }
                }
                break;
            case 2:
                if (drawShadow) {
                    if (!shadowRenderer.draw(canvas, getShadowBlur(), shadowLeft, shadowTop, getShadowedColor(doubleAlpha), blendMode, doubleBuffer)) {
                        brushPaint.setAlpha(doubleAlpha);
                        BlendModeSetting.applyBlend(blendMode, brushPaint);
                        // Draws the stroke shadow in its own layer with the shadow alpha and blend
                        // applied once, so eraser strokes clear only that layer. Each brush's
                        // colour and mask filter are swapped for the shadow values and then
                        // restored. shadowAlpha holds the save count that is restored afterwards.
                        shadowAlpha = CanvasCompat.saveLayerCompat(canvas, shadowLeft, shadowTop, shadowLeft + compositeWidth,
                                shadowTop + compositeHeight, brushPaint);
                        brushPaint.setColor(0xffffffff);
                        canvas.translate(shadowLeft, shadowTop);
                        BlurMaskFilter blurFilter = shadowMask.getBlurFilter(shadowRenderer.getBlurRadius(getShadowBlur()));
                        int shadowColor = getShadowedColor(0xff);
                        BlendModeSetting.applyBlend(null, brushPaint);
                        int color;
                        for (Object stroke : brushStrokes) {
                            Brush brush = (Brush) stroke;
                            color = brush.getColor();
                            brush.setOverrideMask(blurFilter);
                            brush.setColor(shadowColor);
                            brush.draw(canvas, brushPaint, eraserPaint, true);
                            brush.setOverrideMask(null);
                            brush.setColor(color);
                        }
                        brushPaint.setColor(0xffffffff);
                        eraserPaint.setColor(0xffffffff);
                        canvas.restoreToCount(shadowAlpha);
                    }
                }
                if (maskBitmap.hasBitmap()) {
                    brushPaint.setStyle(Paint.Style.FILL);
                    brushPaint.setAlpha(doubleAlpha);
                    BlendModeSetting.applyBlend(blendMode, brushPaint);
                    brushPaint.setShader(createShader());
                    brushPaint.setFilterBitmap(filterBitmap);
                    // The mask already contains the strokes composited with the image, so one
                    // alpha-bitmap draw with the image shader is enough.
                    BitmapUtils.drawBitmapAntiAlias(canvas, maskBitmap.getBitmap(), 0, 0, brushPaint, doubleBuffer);
                    brushPaint.setFilterBitmap(true);
                    brushPaint.setShader(null);
                    BlendModeSetting.applyBlend(null, brushPaint);
                    brushPaint.setColor(0xffffffff);
                } else {
                    canvas.clipRect(0, 0, bitmapWidth, bitmapHeight);
                    brushPaint.setAlpha(doubleAlpha);
                    BlendModeSetting.applyBlend(blendMode, brushPaint);
                    // Without a mask, the strokes are drawn live with the image shader inside a
                    // saved layer. The layer carries the alpha and blend mode, so each stroke
                    // inside it uses no blend.
                    shadowAlpha = CanvasCompat.saveLayerCompat(canvas, 0, 0, compositeWidth, compositeHeight, brushPaint);
                    brushPaint.setColor(0xffffffff);
                    brushPaint.setShader(createShader());
                    BlendModeSetting.applyBlend(null, brushPaint);
                    brushPaint.setFilterBitmap(filterBitmap);
                    for (Object stroke : brushStrokes) {
                        Brush brush = (Brush) stroke;
                        brush.draw(canvas, brushPaint, eraserPaint, true);
                    }
                    brushPaint.setFilterBitmap(true);
                    brushPaint.setShader(null);
                    brushPaint.setColor(0xffffffff);
                    eraserPaint.setColor(0xffffffff);
                    canvas.restoreToCount(shadowAlpha);
                }
                break;
        }
    }

    public void setBackgroundRound(int backgroundRound) {
        this.backgroundRound = backgroundRound;
    }

    public void setBackgroundRoundCorners(int corners) {
        this.backgroundRoundCorners = corners;
    }

    @Override
    protected boolean isStateChanged(ParamStore state) {
        if (super.isStateChanged(state)) {
            return true;
        } else {
            // This returns true when any field differs from the saved state; a
            // missing key falls back to the current value and so counts as equal.
            return paddingX != state.getInt("paddingX", paddingX) || paddingY != state.getInt("paddingY", paddingY) ||
                    !backgroundFill.toSpecString().equals(state.getString("backgroundColor", backgroundFill.toSpecString())) ||
                    backgroundRound != state.getInt("backgroundRound", backgroundRound) ||
                    backgroundRoundCorners != state.getInt("backgroundRoundCorners", backgroundRoundCorners) ||
                    flipX != state.getBoolean("flipBitmapX", flipX) ||
                    flipY != state.getBoolean("flipBitmapY", flipY) ||
                    keepAspectRatio != state.getBoolean("keepAspectRatio", keepAspectRatio) ||
                    cropMode != state.getInt("cropMode", cropMode) ||
                    !cropRect.equals(state.getRect("cropRect", null)) ||
                    inverted != state.getBoolean("inverted", inverted) ||
                    ((shape != null) ? (state.getString("shapeState", "").isEmpty() ||
                            !shape.createState().serialize().equals(state.getString("shapeState", ""))) :
                            !state.getString("shapeState", "").isEmpty()) ||
                    bitmaps(brushStrokes, state.getString("brushStrokeList", ""), state);
        }
    }

    /**
     * Returns true on the first difference. The saved list is split on '|', and trailing empty
     * entries are dropped so that an empty string, which splits to one empty element, matches zero
     * strokes. Counts are compared first, then each stroke's serialized settings in order, and
     * finally the source key and both filters.
     */
    private boolean bitmaps(ArrayList brushStrokes, String brushList, ParamStore state) {
        String[] savedStrokeList = brushList.split("\\|");
        int len = brushStrokes.size();
        int savedLen = savedStrokeList.length;
        while (savedLen > 0 && savedStrokeList[savedLen - 1].length() <= 0) {
            savedLen--;
        }
        if (len != savedLen) {
            return true;
        }
        Brush brush;
        for (int i = 0; i < len; ++i) {
            brush = (Brush) brushStrokes.get(i);
            if (!brush.toSettings().serialize().equals(savedStrokeList[i])) {
                return true;
            }
        }
        return isSourceChanged(state.getUri("uri", null), state.getLong("maxPixels", 0)) ||
                colorFilter.differsFromString(state.getString("colorFilter", null), false) ||
                filter.differsFromString(state.getString("filter", null));
    }

    public void setColorFilter(ColorAdjustment colorFilter) throws LException {
        // The filtered bitmap is released under the old filter key before the new filter is copied
        // in, because the cache key includes the filter. Nothing happens when the two filters are
        // equal.
        if (this.colorFilter.differsFrom(colorFilter)) {
            synchronized (this) {
                BitmapCache2.getInstance().release(sourceUri, maxPixels, this.colorFilter, this.filter, this.bitmap.releaseBitmap());
            }
            this.colorFilter.copyFrom(colorFilter);
            loadBitmap();
        }
    }

    @Override
    protected boolean isChangedFromExtra(ParamStore paramStore) {
        // A changed source counts as a change only when the store names a Uri. Otherwise the
        // colour filter and the filter strings decide.
        final Uri uri = paramStore.getUri("uri", null);
        if (isSourceChanged(uri, paramStore.getLong("maxPixels", 0))) {
            return (uri != null);
        } else if (colorFilter.differsFromString(paramStore.getString("colorFilter", null), false)) {
            return true;
        } else if (filter.differsFromString(paramStore.getString("filter", null))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Follows the same release, update and reload order as setColorFilter. Here both filters are
     * parsed from strings, and either one differing triggers the reload.
     */
    public void applyFilters(String colorFilter, String filter) {
        FilterData loupe = new FilterData(filter);
        if (this.colorFilter.differsFromString(colorFilter, false) ||
                this.filter.differsFrom(loupe)) {
            synchronized (this) {
                BitmapCache2.getInstance().release(sourceUri, maxPixels, this.colorFilter, this.filter, this.bitmap.releaseBitmap());
            }
            this.colorFilter.parse(colorFilter, false);
            this.filter.copyFrom(loupe);
            loadBitmap();
        }
    }

    @Override
    public void onBoundsChanged(int left, int top, int right, int bottom) {
        super.onBoundsChanged(left, top, right, bottom);
        float ratio, width, height;
        // Clamping to at least 1 keeps the ratios below free of division by zero before any image
        // is loaded.
        width = Math.max(1, this.baseWidth);
        height = Math.max(1, this.baseHeight);
        final Alignment anchor = this.pendingAnchor;
        final int mode = this.pendingAnchorMode;
        this.pendingAnchor = null;
        this.pendingAnchorMode = 0;
        // The pending mode chooses the size. Mode 1 fits the base ratio inside the offset area, or
        // fills it exactly when the ratio is unlocked. Mode 2 keeps the base size. Any other mode
        // scales the size to between 50% and 80% of the new bounds.
        switch (mode) {
            case 1:
                int offsetX = getOffsetX();
                int offsetY = getOffsetY();
                if (keepAspectRatio) {
                    // For example, offsets of 800x600 and a base of 400x400 give 320000 < 240000,
                    // which is false, so the height limits the size and it becomes 600x600.
                    if (offsetX * height < offsetY * width) {
                        height = offsetX * height / width;
                        width = offsetX;
                    } else {
                        width = offsetY * width / height;
                        height = offsetY;
                    }
                } else {
                    setBoundsRounded(0, 0, offsetX, offsetY);
                    return;
                }
                break;
            case 2:
                // keep the current size
                break;
            default:
                int w = right - left;
                int h = bottom - top;
                // For example, bounds of 1000x1000 and a base of 2000x1000 exceed 80%, so ratio =
                // min(800/2000, 800/1000) = 0.4 and the size becomes 800x400. A base under half
                // the bounds is scaled up to 50% in the same way.
                if (width > w * 0.8f || height > h * 0.8f) {
                    ratio = Math.min(w * 0.8f / width, h * 0.8f / height);
                    width *= ratio;
                    height *= ratio;
                } else if (width < w * .5f || height < h * .5f) {
                    ratio = Math.min(w * .5f / width, h * .5f / height);
                    width *= ratio;
                    height *= ratio;
                }
                break;
        }
        // Centres the size in the new bounds. A pending anchor, when one was set, then moves the
        // position.
        float x = (left + right - width) / 2;
        float y = (top + bottom - height) / 2;
        if (anchor != null) {
            PointF offset = anchor.computeOffset(getOffsetX(), getOffsetY(), x, y, width, height);
            x = offset.x;
            y = offset.y;
            setBoundsRounded(x, y, width + x, height + y);
        } else {
            setBoundsRounded(x, y, width + x, height + y);
        }
    }

    public void setCropMode(int cropMode) {
        // Changing mode starts over: the crop becomes the whole bitmap, and the shape and strokes
        // are dropped.
        this.cropMode = cropMode;
        setCropBounds(0, 0, this.bitmap.getWidth(), this.bitmap.getHeight());
        this.shape = null;
        this.shapeMaskFilter = null;
        this.brushStrokes.clear();
        onReset();
    }

    public void applyCropRect(Rect cropRect) {
        // Only mode 0 uses a crop rectangle. The other modes keep the full bitmap, and their masks
        // do the cropping.
        if (cropMode == 0) {
            setCropRect(cropRect);
        } else {
            setCropBounds(0, 0, this.bitmap.getWidth(), this.bitmap.getHeight());
        }
        onReset();
    }

    public void setFilter(String filter) throws LException {
        // Leaves the colour filter alone. Otherwise it follows the same order as setColorFilter.
        FilterData loupe = new FilterData(filter);
        if (this.filter.differsFrom(loupe)) {
            synchronized (this) {
                BitmapCache2.getInstance().release(sourceUri, maxPixels, this.colorFilter,
                        this.filter, this.bitmap.releaseBitmap());
            }
            this.filter.copyFrom(loupe);
            loadBitmap();
        }
    }

    @Override
    protected void readState(ParamStore paramStore) {
        super.readState(paramStore);

        // Padding is clamped to 0..100 here, although the setters do not clamp it.
        this.paddingX = Math.min(Math.max(paramStore.getInt("paddingX", this.paddingX), 0), 100);
        this.paddingY = Math.min(Math.max(paramStore.getInt("paddingY", this.paddingY), 0), 100);
        this.backgroundFill.parseSpec(paramStore.getString("backgroundColor", this.backgroundFill.toSpecString()));
        String tmp = paramStore.getString("backgroundGradientAngle", "");
        if (tmp != null && !tmp.isEmpty()) {
            this.backgroundFill.setAngle(paramStore.getInt("backgroundGradientAngle", this.backgroundFill.getAngle()));
        }
        this.backgroundRound = paramStore.getInt("backgroundRound", this.backgroundRound);
        this.backgroundRoundCorners = paramStore.getInt("backgroundRoundCorners", this.backgroundRoundCorners);
        // State saved without flipBitmapX keeps its flips on the base shape. Those flips are moved
        // into the bitmap flags and the base flips are cleared, so the image is not flipped twice.
        tmp = paramStore.getString("flipBitmapX", "");
        if (tmp != null && !tmp.isEmpty()) {
            this.flipX = paramStore.getBoolean("flipBitmapX", this.flipX);
            this.flipY = paramStore.getBoolean("flipBitmapY", this.flipY);
        } else {
            this.flipX = isFlippedX();
            this.flipY = isFlippedY();
            setFlipX(false);
            setFlipY(false);
        }
        this.keepAspectRatio = paramStore.getBoolean("keepAspectRatio", this.keepAspectRatio);
        this.cropMode = paramStore.getInt("cropMode", this.cropMode);
        if (this.cropMode != 0 && this.cropMode != 1 && this.cropMode != 2) {
            this.cropMode = 0;
        }
        Rect cropRect = paramStore.getRect("cropRect", null);
        if (cropRect != null) {
            this.setCropRect(cropRect);
        }
        ParamStore shapeState;
        GraphicShape shape;
        shapeState = new ParamStore();
        shapeState.parse(paramStore.getString("shapeState", ""));
        // The shape is rebuilt from a nested ParamStore by its shapeType. An unknown or empty type
        // leaves no shape and no mask filter.
        shape = ShapeFactory.getInstance(getContext()).createShape(getContext(), shapeState.getString("shapeType", ""), null, true);
        if (shape != null) {
            shape.loadState(shapeState);
            setShape(shape);
        } else {
            this.shape = null;
            this.shapeMaskFilter = null;
        }
        this.brushStrokes.clear();
        Context context;
        context = getContext();
        String[] strokeList = paramStore.getString("brushStrokeList", "").split("\\|");
        int len = strokeList.length;
        while (len > 0 && strokeList[len - 1].length() <= 0) {
            len--;
        }
        ParamStore brushSettings = new ParamStore();
        Brush brush;
        for (int i = 0; i < len; ++i) {
            brushSettings.parse(strokeList[i]);
            // Each stroke starts from default settings, which the saved settings then overwrite.
            brush = new Brush(context, 0xffffffff, 1f, 100);
            brush.setRecording(true);
            brush.load(context, brushSettings);
            this.brushStrokes.add(brush);
        }
        this.setInverted(paramStore.getBoolean("inverted", this.inverted));
        try {
            // A source that fails to load is only logged, so the rest of the state is still
            // applied.
            setSource(paramStore.getUri("uri", null), paramStore.getLong("maxPixels", 0), paramStore.getString("colorFilter", null),
                    paramStore.getString("filter", null));
        } catch (LException e) {
            Logger.error(e);
        }
        if (bitmap.hasBitmap()) {
            final int compositeWidth = bitmap.getWidth();
            final int compositeHeight = bitmap.getHeight();
            final int prevWidth = paramStore.getInt("imageWidth", 0);
            final int prevHeight = paramStore.getInt("imageHeight", 0);
            // When the decoded size differs from the saved imageWidth and imageHeight, for example
            // after a different maxPixels, the crop, shape and strokes are scaled by the smaller
            // ratio. For example, 4000x3000 decoded again at 2000x1500 gives 0.5.
            if (prevWidth > 0 && prevHeight > 0 && (prevWidth != compositeWidth || prevHeight != compositeHeight)) {
                float scaleFactor = Math.min((float) compositeWidth / Math.max(prevWidth, 1),
                        (float) compositeHeight / Math.max(prevHeight, 1));
                Logger.debug(this, "scale=" + scaleFactor);
                setCropBounds((int) (this.cropRect.left * scaleFactor), (int) (this.cropRect.top * scaleFactor),
                        (int) (this.cropRect.right * scaleFactor), (int) (this.cropRect.bottom * scaleFactor));
                if (this.shape != null) {
                    this.shape.scale(scaleFactor);
                }
                for (Object stroke : brushStrokes) {
                    Brush tmpBrush = (Brush) stroke;
                    tmpBrush.scale(scaleFactor);
                }
            }
            // Clamps the crop into the bitmap. For example, a 1000x800 bitmap with a crop of (-10,
            // 50, 1200, 900) becomes (0, 50, 1000, 800). Right and bottom are never less than left
            // and top.
            int left = Math.min(Math.max(this.cropRect.left, 0), compositeWidth);
            int top = Math.min(Math.max(this.cropRect.top, 0), compositeHeight);
            setCropBounds(left, top, Math.min(Math.max(this.cropRect.right, left), compositeWidth),
                    Math.min(Math.max(this.cropRect.bottom, top), compositeHeight));
        }
        // Always allocates the mask when one is needed, so a restored object draws from a baked
        // mask.
        renderBitmap(true);
    }

    public void setFlipX2(boolean flipX) {
        boolean oldFlipX = this.flipX;
        this.flipX = flipX;
        if (oldFlipX != flipX) {
            // Passes false so that an existing mask is redrawn but no new mask is allocated.
            renderBitmap(false);
        }
    }

    @Override
    public void setShadowBlur(int blur) {
        boolean oldState = hasOuterShadow();
        int old = getShadowBlur();
        super.setShadowBlur(blur);
        // Switching the shadow on or off rebuilds the mask, which mode 0 needs only for a shadow.
        // A blur change alone just updates the renderer.
        if (hasOuterShadow() != oldState) {
            if ((cropMode == 0) || shadowRenderer.isEnabled()) {
                renderBitmap(true);
            }
        } else if (hasOuterShadow()) {
            if (shadowRenderer.isEnabled()) {
                if (old != getShadowBlur()) {
                    shadowRenderer.update(getShadowBlur());
                }
            }
        }
    }

    public void setFlipY2(boolean flipY) {
        boolean oldFlipY = this.flipY;
        this.flipY = flipY;
        if (oldFlipY != flipY) {
            renderBitmap(false);
        }
    }

    @Override
    protected void writeState(ParamStore paramStore) {
        super.writeState(paramStore);
        paramStore.putInt("paddingX", paddingX);
        paramStore.putInt("paddingY", paddingY);
        paramStore.putString("backgroundColor", backgroundFill.toSpecString());
        paramStore.putInt("backgroundRound", backgroundRound);
        paramStore.putInt("backgroundRoundCorners", backgroundRoundCorners);
        paramStore.putBoolean("flipBitmapX", flipX);
        paramStore.putBoolean("flipBitmapY", flipY);
        paramStore.putBoolean("keepAspectRatio", keepAspectRatio);
        paramStore.putString("colorFilter", colorFilter.serialize(false));
        paramStore.putInt("cropMode", cropMode);
        paramStore.putRect("cropRect", cropRect);
        // The shapeState and brushStrokeList keys are left out when there is no shape or there are
        // no strokes. The empty-string defaults in readState and isStateChanged treat the missing
        // keys as none.
        if (shape != null) {
            paramStore.putString("shapeState", shape.createState().serialize());
        }
        if (brushStrokes.size() > 0) {
            StringBuilder builder = new StringBuilder();
            for (Object stroke : brushStrokes) {
                Brush brush = (Brush) stroke;
                if (builder.length() > 0) {
                    builder.append('|');
                }
                builder.append(brush.toSettings().serialize());
            }
            paramStore.putString("brushStrokeList", builder.toString());
        }

        paramStore.putBoolean("inverted", inverted);

        paramStore.putUri("uri", sourceUri);
        paramStore.putLong("maxPixels", maxPixels);

        paramStore.putString("filter", filter.serialize());

        // Recording the decoded size lets readState rescale the crop, shape and strokes when the
        // image later decodes at a different size.
        paramStore.putInt("imageWidth", this.bitmap.getWidth());
        paramStore.putInt("imageHeight", this.bitmap.getHeight());
    }

    public void setPendingAnchor(Alignment anchor, int modeFlag) {
        this.pendingAnchor = anchor;
        this.pendingAnchorMode = modeFlag;
    }

    @Override
    public boolean isKeepAspectRatio() {
        return keepAspectRatio;
    }

    @Override
    protected void writeStateInternal(ParamStore paramStore) {
        super.writeStateInternal(paramStore);
    }

    @Override
    public void setShadowDistance(int distance) {
        boolean oldState = hasOuterShadow();
        super.setShadowDistance(distance);
        if (hasOuterShadow() != oldState && ((cropMode == 0) || shadowRenderer.isEnabled())) {
            renderBitmap(true);
        }
    }

    public void setInverted(boolean inverted) {
        this.inverted = inverted;
    }

    @Override
    public float getAspectScale(float size, boolean vertical) {
        // Gives the other side for a given side under the base ratio. For example, a base of
        // 400x300 with size 200 and vertical true gives 150. An empty base returns the size
        // unchanged.
        if (keepAspectRatio) {
            float baseWidth = this.baseWidth;
            float baseHeight = this.baseHeight;
            if (!(baseWidth <= 0 || baseHeight <= 0)) {
                if (vertical) {
                    return size * baseHeight / baseWidth;
                } else {
                    return size * baseWidth / baseHeight;
                }
            } else {
                return size;
            }
        } else {
            return super.getAspectScale(size, vertical);
        }
    }

    public void setPaddingX(int padding) {
        // Padding is not clamped here, and the base size is recomputed at once.
        this.paddingX = padding;
        computeBaseSize();
    }

    public void setPaddingY(int padding) {
        this.paddingY = padding;
        computeBaseSize();
    }

    public void setBrushStrokes(ArrayList strokes) {
        // Stores copies of each brush, so later changes to the caller's brushes do not affect this
        // object. In mode 0 the list stays empty.
        this.brushStrokes.clear();
        if (cropMode != 0) {
            for (Object stroke : strokes) {
                this.brushStrokes.add(new Brush((Brush) stroke));
            }
        }
    }

    @Override
    public BaseShape createInstance(Context context) {
        // Copies the state and then renders, so the new instance has its mask ready before it is
        // first drawn.
        GraphicBitmapObject instance = new GraphicBitmapObject(context);
        instance.copyFrom(this);
        instance.render();
        return instance;
    }

    public void setShape(GraphicShape shape) {
        // The shape must not be null, since its hardness is read straight away. The hardness is
        // clamped to 0..100 before the blur is built.
        this.shape = shape;
        int hardness = Math.min(Math.max(0, shape.getFillHardness()), 100);
        this.shapeMaskFilter = Brush.createBlurFor(getContext(), Brush.baseSizeFor(getContext()), hardness);
    }

    public void scaleBy(float proportion) {
        // Scales the base size, not the current bounds, and then reapplies the ratio lock.
        resizeAround(baseWidth * proportion, baseHeight * proportion);
        applyLockRatio();
    }

    @Override
    public void onReset() {
        super.onReset();
        float baseWidth = this.baseWidth;
        float baseHeight = this.baseHeight;
        float boundsWidth = getWidth();
        float boundsHeight = getBoundsHeight();
        // Resizes to the base proportions while keeping the bounds diagonal. For example, a base
        // of 300x400 (diagonal 500) in bounds of 100x100 (diagonal about 141.4) scales by about
        // 0.283, giving roughly 85x113.
        if (!(baseWidth <= 0 || baseHeight <= 0) && !(boundsWidth <= 0 || boundsHeight <= 0) && keepAspectRatio) {
            float baseDiag = (float) Math.sqrt(baseWidth * baseWidth + baseHeight * baseHeight);
            float boundsDiag = (float) Math.sqrt(boundsWidth * boundsWidth + boundsHeight * boundsHeight);
            float scale = boundsDiag / baseDiag;
            baseWidth *= scale;
            baseHeight *= scale;
            resizeAround(baseWidth, baseHeight);
        }
    }

    public void render() {
        renderBitmap(true);
    }

    @Override
    public void clearCustomProperties() {
        super.clearCustomProperties();
        // Releases the cached bitmaps and drops the shape, its mask filter and the commit copy.
        clearSource();
        this.shape = null;
        this.shapeMaskFilter = null;
        this.commitBitmap.recycle();
    }

    @Override
    protected void applyConstraints(RectF before, RectF after, int changedEdges, boolean onCommit) {
        // With the ratio locked, edge drags follow the base proportions, and nothing is changed
        // while the base size is empty.
        if (keepAspectRatio) {
            float baseWidth = this.baseWidth;
            float baseHeight = this.baseHeight;
            if (baseWidth <= 0 || baseHeight <= 0) {
                return;
            }
            applyAspectRatio(before, after, changedEdges, baseWidth, baseHeight);
        } else {
            super.applyConstraints(before, after, changedEdges, onCommit);
        }
    }

    public boolean hasSource() {
        return sourceUri != null;
    }

    public void copyFrom(GraphicBitmapObject src) {
        super.copyFrom(src);

        this.paddingX = src.paddingX;
        this.paddingY = src.paddingY;
        this.backgroundFill.copyFrom(src.backgroundFill);
        this.backgroundRound = src.backgroundRound;
        this.backgroundRoundCorners = src.backgroundRoundCorners;
        this.flipX = src.flipX;
        this.flipY = src.flipY;
        this.keepAspectRatio = src.keepAspectRatio;
        this.cropMode = src.cropMode;
        this.cropRect.set(src.cropRect);
        computeBaseSize();
        if (src.shape != null) {
            // The shape is cloned, but shapeMaskFilter is shared with the source object, and each
            // brush is copied. copyCache runs last because it clears this object's own source
            // first. No mask is rendered here, and createInstance does that.
            this.shape = (GraphicShape) src.shape.createInstance(getContext());
        } else {
            this.shape = null;
        }
        this.shapeMaskFilter = src.shapeMaskFilter;
        this.brushStrokes.clear();
        for (Object stroke : src.brushStrokes) {
            this.brushStrokes.add(new Brush((Brush) stroke));
        }
        this.inverted = src.inverted;
        copyCache(src);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // Type erasure turns the cast into a no-op. With T inferred as RuntimeException at the
        // call site, a checked exception propagates without being declared.
        throw (T) thrown;
    }
}
