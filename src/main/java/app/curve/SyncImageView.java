/*
 * Displays a bitmap that the user can pan with one finger and zoom with a pinch, and can be paired
 * with a second instance so that either view's gestures are mirrored in the other. Touch events go
 * from onTouchEvent to drag or pinch handlers, which change scale and center through clampCenter,
 * schedule a redraw and pass the new transform on through pushSyncToLinked and the partner's
 * applySyncZoom. When sync is off, each side keeps a relative scale and offset that applySyncZoom
 * later applies to the partner's transform. onDraw runs a deferred fit after a new bitmap,
 * recomputes the on-screen bounds, and draws either its own bitmap or the partner's, then the
 * optional caption, the size and zoom label, and the border box. Redraw requests are merged
 * through a weak handler message posted 16 ms ahead.
 */
package app.curve;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Message;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import app.exif.ExifHelper;
import logging.Logger;
import app.resources3.ColorIds;
import app.resources3.DimenIds;
import app.storage2.DeviceQuirks;
import app.storage2.FormatUtils;
import app.storage2.WeakHandler;
import app.storage2.WeakHandler.MessageListener;
import app.stringkeys.ResourceUtils;
import lib.image.bitmap.BitmapHolder;
import lib.image.bitmap.BitmapUtils;
import lib.widget.ViewUtils;

public class SyncImageView extends View implements MessageListener {
    /**
     * onMessage2 removes queued copies of this message before invalidating, so many
     * invalidateDelayed calls in one frame lead to a single redraw.
     */
    private static final int MSG_INVALIDATE = 100;
    // Scale limits
    private float minScale = 1f;
    /**
     * minScale is recomputed by getMinimumValueOfScale when a bitmap is set and on layout changes;
     * maxScale stays at 8 (800 %).
     */
    private float maxScale = 8f;

    // State
    private float scale;
    /**
     * Image-space point that updateViewport places at the middle of the view.
     */
    private final PointF center = new PointF();
    /**
     * Copy of imageBounds taken at the end of each updateViewport; only drawBorders reads it.
     */
    private final RectF viewport = new RectF();
    /**
     * Image origin and extent in canvas units before the canvas is scaled by scale, so multiplying
     * by scale gives view pixels.
     */
    private final RectF imageBounds = new RectF(); // dimensions on screen
    /**
     * Always starts at 0,0; width and height are swapped when the orientation is rotated by 90
     * degrees.
     */
    private final Rect imageRect = new Rect(); // source dimensions

    // Rendering mode
    private int backgroundMode = 0;

    // Touch and interaction
    private boolean touching = false;
    private boolean syncEnabled = true;
    /**
     * Mode 2 is entered only when the two fingers are farther apart than minPinchDistance. Lifting
     * one of two fingers returns to mode 1, and endGesture resets it to 0.
     */
    private int touchMode = 0; // 0 = none, 1 = drag, 2 = pinch
    private final PointF downPoint = new PointF(); // starting point of the current gesture
    private final PointF currentPoint = new PointF(); // current point of the current gesture
    private final PointF pinchFocusStart = new PointF(); // image-space focal point at pinch start
    private final PointF pinchFocusCurrent = new PointF(); // screen-space focal point used for anchor calc
    private final PointF dragStartPoint = new PointF(); // image-space point at drag start
    /**
     * pinchZoom divides the current finger spacing by this value. It is always set above
     * minPinchDistance before mode 2 starts, so the division is never by zero during a pinch.
     */
    private float pinchDistance = 1;


    /**
     * Pinch scale is startScale times the spacing ratio, so zoom is measured from the start of the
     * gesture rather than compounding on every move event.
     */
    private float startScale = 0;
    /**
     * Center at the start of the pinch; pinchZoom computes the new center from it and the focus
     * point.
     */
    private final PointF pinchCenterStart = new PointF();

    /**
     * Holds the displayed bitmap; setBitmapWithRotation and syncLock recycle its contents.
     */
    private final BitmapHolder imageHolder;

    // Other stuff
    private int rotation = 0;
    /**
     * User rotation added by rotateBy and reset by updateImage; rotation holds the orientation
     * code passed to ExifHelper.
     */
    private int rotationDegrees = 0;
    private String text;
    private boolean textVisibleInFastModeOnly = false;
    /**
     * Cached middle-ellipsized caption, valid for the view width in ellipsizedWidth. A width of -1
     * forces a rebuild on the next draw.
     */
    private String ellipsizedText = null;
    private int ellipsizedWidth = -1;
    private final Rect textBounds = new Rect();

    private final Paint bitmapPaint;
    private final Paint borderPaint;
    private final TextPaint textPaint;
    private final TextPaint labelPaint;

    /**
     * Margin applied on every side of the view in clampCenter and fitToView, so each dimension
     * loses twice this value.
     */
    private final int doubleMargin;
    private final int minPinchDistance;
    private final int borderColorOuter;
    private final int borderColorInner;
    private final int textPadding;
    private final int smallPadding;
    private final int labelBackgroundColor;
    private final int labelTextColor;

    /**
     * Delivers MSG_INVALIDATE back to onMessage2.
     */
    private final WeakHandler handler = new WeakHandler(this);

    /**
     * Reads sizes and colors, then builds four paints: bitmapPaint with filtering toggled per
     * draw, borderPaint as a hairline stroke, textPaint for the caption, and labelPaint at a fixed
     * 14 dp for the size label.
     */
    public SyncImageView(Context context) {
        super(context);
        doubleMargin = ResourceUtils.getDimensionPixelSize(context, DimenIds.viewMargin);
        minPinchDistance = ResourceUtils.getDimensionPixelSize(context, DimenIds.pinchMinDistance);
        borderColorOuter = ResourceUtils.getColor(context, ColorIds.borderOuter);
        borderColorInner = ResourceUtils.getColor(context, ColorIds.borderInner);
        textPadding = ResourceUtils.dpToPx(context, 8);
        smallPadding = ResourceUtils.dpToPx(context, 4);
        labelBackgroundColor = ResourceUtils.getColor(context, ColorIds.labelBackground);
        labelTextColor = ResourceUtils.getColor(context, ColorIds.labelText);

        imageHolder = new BitmapHolder(context);

        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setDither(false);
        bitmapPaint.setFilterBitmap(true);

        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setDither(false);
        borderPaint.setFilterBitmap(false);
        borderPaint.setStyle(Paint.Style.STROKE);
        // Android draws a stroke width of 0 as a one-pixel hairline whatever the canvas scale.
        borderPaint.setStrokeWidth(0);

        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setDither(false);
        textPaint.setFilterBitmap(true);
        textPaint.setColor(labelTextColor);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(ResourceUtils.getTextSize(context));

        labelPaint = new TextPaint();
        labelPaint.setAntiAlias(true);
        labelPaint.setDither(false);
        labelPaint.setFilterBitmap(true);
        labelPaint.setColor(labelTextColor);
        labelPaint.setStyle(Paint.Style.FILL);
        labelPaint.setTextSize(ResourceUtils.dpToPx(context, 14));

    }

    // Sync transform relative to the linked view
    private float syncScale = 1;
    /**
     * Difference between this view's center offset, scaled into the partner's units, and the
     * partner's center offset.
     */
    private float syncOffsetX = 0;
    private float syncOffsetY = 0;

    /**
     * Identity transform: applySyncZoom then copies the partner's scale and center offset
     * unchanged.
     */
    private void resetSyncTransform() {
        syncScale = 1;
        syncOffsetX = 0;
        syncOffsetY = 0;
    }

    /**
     * Clamps center to drag bounds, updates center.
     * Returns true if center changed.
     */
    private boolean clampCenter(float newCenterX, float newCenterY) {
        // The half-viewport in image pixels is halfW / scale, and the center may move only far
        // enough to keep the image edge at the margin. Example: width 1000 and doubleMargin 10
        // give halfW 490; at scale 2 that is 245, so a 2000-pixel-wide image allows center.x from
        // 245 to 1755. A 400-wide image at scale 1 gives min 490 and max -90, so it locks to 200.
        final int w = viewWidthEven();
        final int h = viewHeightEven();
        if (w > 0 && h > 0) {
            final float gap = doubleMargin * 2;
            final float halfW = (w - gap) / 2f;
            final float halfH = (h - gap) / 2f;
            final float minCenterX = imageRect.left + (halfW / scale);
            final float maxCenterX = imageRect.right - (halfW / scale);
            final float minCenterY = imageRect.top + (halfH / scale);
            final float maxCenterY = imageRect.bottom - (halfH / scale);

            // If the image fits in the viewport, lock to its center
            if (minCenterX >= maxCenterX) {
                newCenterX = (imageRect.left + imageRect.right) * 0.5f;
            } else {
                newCenterX = Math.min(Math.max(newCenterX, minCenterX), maxCenterX);
            }

            // If the image fits in the viewport, lock to its center
            if (minCenterY >= maxCenterY) {
                newCenterY = (imageRect.top + imageRect.bottom) * 0.5f;
            } else {
                newCenterY = Math.min(Math.max(newCenterY, minCenterY), maxCenterY);
            }
        } else {
            // No viewport, snap to image center
            newCenterX = (imageRect.left + imageRect.right) * 0.5f;
            newCenterY = (imageRect.top + imageRect.bottom) * 0.5f;
        }

        // The boolean lets dragTo skip the refit, redraw and sync when the clamp left the center
        // unchanged.
        if ((newCenterX != center.x) || (newCenterY != center.y)) {
            center.x = newCenterX;
            center.y = newCenterY;
            return true;
        }
        return false;
    }

    /**
     * Set by updateImage and consumed in onDraw, so the fit runs once a bitmap is ready and the
     * view is being drawn.
     */
    private boolean needsFit;

    /**
     * Example: a 980x580 viewport and a 1960x870 image give min(0.5, 0.667) = 0.5. A 490x290 image
     * gives 2.0, which becomes 1 unless allowUpscale is true. onDraw passes false. Without a size
     * or an image, scale falls back to 1 and false is returned.
     */
    private boolean fitToView(boolean allowUpscale) {
        final int viewportWidth = viewWidthEven() - (doubleMargin * 2);
        final int viewportHeight = viewHeightEven() - (doubleMargin * 2);
        final int srcWidth = imageRect.width();
        final int srcHeight = imageRect.height();
        if (viewportWidth > 0 && viewportHeight > 0 && srcWidth > 0 && srcHeight > 0) {
            // Scale to fit both width and height (fits whole image within viewport)
            float fitToViewport = Math.min((float) viewportWidth / (float) srcWidth, (float) viewportHeight / (float) srcHeight);
            // If not up scaling images and fit to view is larger than 100%, set to 100%
            float newScale = allowUpscale || (fitToViewport <= 1f) ? fitToViewport : 1f;
            scale = Math.min(Math.max(newScale, minScale), maxScale);
            clampCenter(imageRect.centerX(), imageRect.centerY()); // center image
            pushSyncToLinked();
            return true;
        }
        scale = 1;
        clampCenter(imageRect.centerX(), imageRect.centerY());
        pushSyncToLinked();
        return false;
    }

    /**
     * With sync on, it sends scale and the center's offset from the image middle, which the
     * partner adopts. With sync off, both sides recompute their stored relative transform, each
     * according to its own syncEnabled flag. Nothing happens until the partner has a bitmap.
     */
    private void pushSyncToLinked() {
        if (linkedView == null || !linkedView.imageHolder.hasBitmap()) {
            return;
        }

        if (syncEnabled) {
            float dx = center.x - imageRect.centerX();
            float dy = center.y - imageRect.centerY();
            linkedView.applySyncZoom(scale, dx, dy);
        } else {
            computeSyncTransform();
            linkedView.computeSyncTransform();
        }
    }

    /**
     * Resets to identity when there is no usable partner or this view is synced, so syncing views
     * apply the partner's transform unchanged.
     */
    private void computeSyncTransform() {
        if (linkedView == null || !linkedView.imageHolder.hasBitmap() || syncEnabled || linkedView.scale <= 0) {
            resetSyncTransform();
            return;
        }
        syncScale = scale / linkedView.scale;
        syncOffsetX = (center.x - imageRect.centerX()) * syncScale - (linkedView.center.x - linkedView.imageRect.centerX());
        syncOffsetY = (center.y - imageRect.centerY()) * syncScale - (linkedView.center.y - linkedView.imageRect.centerY());
    }

    /**
     * Applies zoom and offset synced.
     */
    private void applySyncZoom(float linkedScale, float linkedOffsetX, float linkedOffsetY) {
        // Inverts computeSyncTransform. Example: own scale 2, partner scale 1, own offset +50 and
        // partner offset +30 give syncScale 2 and syncOffsetX 70. A later call with offset 30
        // yields (30 + 70) / 2 = 50 and scale 1 × 2 = 2, which restores the recorded relation.
        float selfOffsetX = (linkedOffsetX + syncOffsetX) / syncScale;
        float selfOffsetY = (linkedOffsetY + syncOffsetY) / syncScale;
        // Own limits still apply, so at an extreme this view can stop short of the partner's zoom.
        scale = Math.max(minScale, Math.min(linkedScale * syncScale, maxScale));
        clampCenter(imageRect.centerX() + selfOffsetX, imageRect.centerY() + selfOffsetY);
        // This view does not push back to its partner, so updates do not bounce between the two
        // views.
        invalidateDelayed();
    }

    /**
     * Uses pointer indices 0 and 1 only; any further fingers are ignored.
     */
    private void midpoint(final PointF pointF, final MotionEvent e) {
        final float x = (e.getX(0) + e.getX(1)) / 2f;
        final float y = (e.getY(0) + e.getY(1)) / 2f;
        pointF.set(x, y);
    }

    /**
     * Reading index 1 throws IllegalArgumentException when only one pointer is present. The 0
     * returned then fails the callers' greater-than-threshold tests for any non-negative
     * minPinchDistance.
     */
    private float pointerSpacing(final MotionEvent e) {
        try {
            final float x = e.getX(0) - e.getX(1);
            final float y = e.getY(0) - e.getY(1);
            return (float) Math.sqrt(x * x + y * y);
        } catch (IllegalArgumentException exc) {
            Logger.error(exc);
            return 0;
        }
    }

    /**
     * Records the anchor in image space and snapshots scale and center, so a later pinch or drag
     * starts from the current state.
     */
    private void startDrag(float imageX, float imageY, float currentX, float currentY) {
        downPoint.set(imageX, imageY);
        currentPoint.set(currentX, currentY);
        dragStartPoint.set(downPoint);
        startScale = scale;
        pinchCenterStart.set(center);
        touchMode = 1;
    }

    /**
     * Recomputes imageBounds right after a drag moves the center. The next move event then
     * converts screen to image coordinates with the new bounds, which keeps the grabbed point
     * under the finger.
     */
    private void refitPosition() {
        final int w = viewWidthEven();
        final int h = viewHeightEven();
        if (w > 0 && h > 0) {
            updateViewport(w, h);
        }
    }

    /**
     * Example: width 1000, scale 2 and center.x 600 give scaledWidth 500 and left 250 − 600 =
     * −350. Image x 600 then lands at (−350 + 600) × 2 = 500, the view middle. syncBounds is built
     * first so imageBounds and zoomPercent change only when the bounds actually differ.
     */
    private void updateViewport(int w, int h) {
        float scaledWidth = w / scale;
        float scaledHeight = h / scale;
        syncBounds.left = (scaledWidth / 2f) - center.x;
        syncBounds.top = (scaledHeight / 2f) - center.y;
        syncBounds.right = syncBounds.left + imageRect.width();
        syncBounds.bottom = syncBounds.top + imageRect.height();
        if (syncBounds.left != imageBounds.left ||
            syncBounds.top != imageBounds.top ||
            syncBounds.right != imageBounds.right ||
            syncBounds.bottom != imageBounds.bottom) {
            imageBounds.set(syncBounds);
            // Rounded percentage, for example scale 1.234 gives 123.
            final int z = Math.round(scale * 100);
            if (z != zoomPercent) {
                zoomPercent = z;
            }
        }
        viewport.set(imageBounds);
    }

    /**
     * The center formula reduces to fx − (fx − mx) / pinchScale, which keeps the image point under
     * the fingers fixed. Example: center 500, focus 600 and ratio 2 give 550. Spacings at or below
     * minPinchDistance are ignored, and true is always returned so the event counts as consumed.
     */
    private boolean pinchZoom(MotionEvent event) {
        float distance = pointerSpacing(event);
        if (distance > minPinchDistance) {
            float pinchScale = distance / pinchDistance;
            float mx = pinchCenterStart.x, my = pinchCenterStart.y;
            float fx = pinchFocusStart.x, fy = pinchFocusStart.y;
            float newImageCenterX = mx - (((fx - mx) / pinchScale) + mx - fx);
            float newImageCenterY = my - (((fy - my) / pinchScale) + my - fy);
            float newScale = Math.min(Math.max(startScale * pinchScale, minScale), maxScale);
            // Only update if scale has actually changed
            if (newScale != scale) {
                scale = newScale;
                clampCenter(newImageCenterX, newImageCenterY);
                invalidateDelayed();
                pushSyncToLinked();
            }
        }
        return true;
    }

    /**
     * An odd size is rounded down, for example 1081 becomes 1080, so halving gives whole pixels.
     */
    private int viewHeightEven() {
        int h = getHeight();
        return (h % 2 == 1) ? h - 1 : h;
    }

    private int viewWidthEven() {
        int w = getWidth();
        return (w % 2 == 1) ? w - 1 : w;
    }

    private boolean isImageReady() {
        return imageHolder.hasBitmap();
    }

    /**
     * Fits the image into half the view on each axis, kept between 0.01 and 1. Example: a 1000x600
     * view and a 4000x3000 image give 500/4000 = 0.125 and 300/3000 = 0.1, so the minimum is 0.1.
     * A small image gives 1, which disables zooming out below 100 %.
     */
    private float getMinimumValueOfScale() {
        float viewWidth = viewWidthEven() / 2f;
        float viewHeight = viewHeightEven() / 2f;
        float imageWidth = imageRect.width();
        float imageHeight = imageRect.height();

        if (viewWidth <= 0 || viewHeight <= 0 || imageWidth <= 0 || imageHeight <= 0) {
            return 1f;
        }

        float fitToViewport = Math.min(viewWidth / imageWidth, viewHeight / imageHeight);
        float result = Math.min(Math.max(fitToViewport, 0.01f), 1f);

        return result;
    }

    /**
     * Returns text version of background mode.
     */
    public static String backgroundModeToString(int backgroundMode) {
        String result = "";
        if ((backgroundMode & 1) != 0) {
            result += "box,";
        }
        return result;
    }

    /**
     * Returns background mode from text version.
     */
    public static int backgroundModeFromString(String backgroundMode) {
        if (backgroundMode == null) {
            backgroundMode = "";
        }
        if (backgroundMode.contains("box")) {
            return 1;
        }
        return 0;
    }

    /**
     * Application of EXIF and user rotations.
     */
    private void applyRotation(Canvas canvas, RectF bounds, Rect rect, int orientation, int rotation) {
        if (ExifHelper.isTransformed(orientation)) {
            float dx = rect.width() * 0.5f;
            float dy = rect.height() * 0.5f;
            canvas.translate(bounds.centerX(), bounds.centerY());
            // Apply user rotation
            canvas.rotate(rotation);
            if (ExifHelper.isMirrored(orientation)) {
                canvas.scale(-1, 1);
            }
            // Apply EXIF rotations
            canvas.rotate(ExifHelper.getRotationDegrees(orientation));
            if (ExifHelper.isRotatedBy90(orientation)) {
                // rect already has swapped sides, so the bitmap's own half-width is dy. Example: a
                // 400x300 bitmap gives a 300x400 rect, dx 150 and dy 200, and translating by
                // (−200, −150) centers the bitmap.
                canvas.translate(-dy, -dx);
            } else {
                canvas.translate(-dx, -dy);
            }
        } else {
            // Just apply the user rotation
            canvas.rotate(rotation, bounds.centerX(), bounds.centerY());
            canvas.translate(bounds.left, bounds.top);
        }
    }


    /**
     * Updates boundaries for image.
     */
    private synchronized void updateImage() {
        final int imgWidth = imageHolder.getWidth();
        final int imgHeight = imageHolder.getHeight();
        scale = 1f;
        zoomPercent = 0;
        touching = false;

        if (ExifHelper.isRotatedBy90(rotation)) {
            // Rotate by 90 or 270 degrees swaps width and height
            imageBounds.set(0, 0, imgHeight, imgWidth);
            imageRect.set(0, 0, imgHeight, imgWidth);
        } else {
            imageBounds.set(0, 0, imgWidth, imgHeight);
            imageRect.set(0, 0, imgWidth, imgHeight);
        }

        // Depends on the freshly set imageRect, so it must run after the bounds above.
        minScale = getMinimumValueOfScale();
        needsFit = true;
        rotationDegrees = 0;

        // Reset sync transform
        resetSyncTransform();
    }

    private int zoomPercent;
    private SyncImageView linkedView;
    private boolean syncOverlayEnabled;
    private boolean pendingTouch;

    /**
     * Sets background mode. Returns previous value.
     */
    public synchronized int setBackgroundMode(int mode) {
        int previousMode = backgroundMode;
        if (mode != previousMode) {
            backgroundMode = mode;
        }
        return previousMode;
    }

    /**
     * Sets background bitmap.
     */
    public synchronized void setBitmapWithRotation(Bitmap source, int imageRotation) {
        imageHolder.recycle();
        imageHolder.setBitmap(source);
        // Note EXIF orientation
        this.rotation = imageRotation;
        // Update info related to image
        updateImage();

        // Follow the linked view's zoom and offset.
        if (linkedView != null && linkedView.imageHolder.hasBitmap() && !linkedView.needsFit) {
            // Clearing needsFit keeps onDraw from replacing the adopted transform with a fresh
            // fit.
            needsFit = false; // force image to have a center and scale
            scale = Math.max(minScale, Math.min(linkedView.scale, maxScale));
            float linkedOffsetX = linkedView.center.x - linkedView.imageRect.centerX();
            float linkedOffsetY = linkedView.center.y - linkedView.imageRect.centerY();
            // Note that in this case the offset will not be adjusted by syncOffset.
            clampCenter(imageRect.centerX() + linkedOffsetX, imageRect.centerY() + linkedOffsetY);
        }

        invalidateDelayed();
    }

    /**
     * Links both views to each other; linking a view to itself is ignored.
     */
    public void linkTo(SyncImageView viewB) {
        if (viewB != this) {
            linkedView = viewB;
            viewB.linkedView = this;
        }
    }

    /**
     * Message handler.
     */
    @Override
    public void onMessage2(WeakHandler sender, Message msg) {
        // Messages from any other handler are ignored.
        if (sender == handler) {
            switch(msg.what) {
                case MSG_INVALIDATE:
                    sender.removeMessages(msg.what);
                    this.invalidate();
                    break;
            }
        }
    }

    /**
     * Returns the current mode.
     */
    public synchronized int getBackgroundMode() {
        return backgroundMode;
    }

    public boolean getSyncEnabled() {
        return syncEnabled;
    }

    /**
     * Returns the current zoom as an integer rounded percentage.
     */
    public int getZoom() {
        // Updated by updateViewport while drawing and reset to 0 by updateImage.
        return zoomPercent;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        ViewUtils.setSoftwareLayerIfAccelerated(this);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!isImageReady()) { return; }
        if (needsFit) {
            needsFit = false;
            fitToView(false);
        }

        canvas.save();

        final int w = viewWidthEven();
        final int h = viewHeightEven();
        // Refreshes imageBounds and viewport from the current scale and center before anything is
        // drawn.
        updateViewport(w, h);

        // Pan/zoom image, using the linked view's image and transform when the overlay is enabled.
        canvas.save();
        if (linkedView != null && syncOverlayEnabled && linkedView.imageHolder.hasBitmap()) {
            final float s = linkedView.scale;
            canvas.scale(s, s, 0, 0);
            bitmapPaint.setFilterBitmap(DeviceQuirks.isFilterBitmapBroken(linkedView.scale <= 2 && !touching));
            applyRotation(canvas, linkedView.imageBounds, linkedView.imageRect, linkedView.rotation, linkedView.rotationDegrees);
            BitmapUtils.drawBitmapAntiAlias(canvas, linkedView.imageHolder.getBitmap(), 0, 0, bitmapPaint, true);
        } else {
            final float s = scale;
            canvas.scale(s, s, 0f, 0f);
            bitmapPaint.setFilterBitmap(DeviceQuirks.isFilterBitmapBroken(scale <= 2 && !touching));
            applyRotation(canvas, imageBounds, imageRect, rotation, rotationDegrees);
            BitmapUtils.drawBitmapAntiAlias(canvas, imageHolder.getBitmap(), 0, 0, bitmapPaint, true);
        }
        bitmapPaint.setFilterBitmap(true);
        canvas.restore();

        // Text label
        if (text != null && !text.isEmpty() && !(textVisibleInFastModeOnly && !touching)) {
            // Ellipsizing to half the view width is costly, so it is redone only when the text or
            // the width changes.
            if ((ellipsizedText == null) || (w != ellipsizedWidth)) {
                ellipsizedWidth = w;
                ellipsizedText = TextUtils.ellipsize(text, textPaint, w * 0.5f, TextUtils.TruncateAt.MIDDLE).toString();
                textPaint.getTextBounds(ellipsizedText, 0, ellipsizedText.length(), textBounds);
            }

            final float lw = textBounds.width();
            final float lh = textBounds.height();
            float lx = (w / 2f) - (lw / 2f);
            // The rounded background extends textPadding past the text, so its bottom edge ends
            // smallPadding above the view's bottom.
            float ly = h - smallPadding - textPadding - lh;
            textPaint.setColor(labelBackgroundColor);
            canvas.drawRoundRect(lx - textPadding, ly - textPadding, lx + lw + textPadding, ly + lh + textPadding, textPadding, textPadding, textPaint);
            textPaint.setColor(labelTextColor);
            // textBounds is measured from the baseline with a negative top, so subtracting left
            // and top puts the glyphs inside the box.
            canvas.drawText(ellipsizedText, lx - textBounds.left, ly - textBounds.top, textPaint);
        }

        // Size (while touching)
        if (touching) {
            // Shows the possibly swapped image size and zoomPercent at the top while the user is
            // touching.
            drawLabel(canvas, w, FormatUtils.formatSizeInt(imageRect.width(), imageRect.height()) + " - " + FormatUtils.formatPercentLong(zoomPercent));
        }

        // Draw borders
        drawBorders(canvas);
        canvas.restore();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            minScale = getMinimumValueOfScale();
            scale = Math.min(Math.max(scale, minScale), maxScale);
            clampCenter(center.x, center.y);
            pushSyncToLinked();
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent e) {
        switch(e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Do not start if other view has a pendingTouch (sync)
                if (pendingTouch) {
                    // pendingTouch is only ever set by a partner through its linkedView reference.
                    if (linkedView.pendingTouch) {
                        pendingTouch = false;
                    } else {
                        return false;
                    }
                }
                // Start of touch interaction
                touching = true;
                if (linkedView != null) {
                    linkedView.touching = true;
                }
                if (handleActionDown(e)) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Do not start if other view has a pendingTouch (sync)
                if (pendingTouch) {
                    return false;
                }
                // Start of multitouch/pinch interaction
                if (handlePointerDown(e)) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // End of multitouch/pinch interaction
                if (handlePointerUp(e)) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Do not start if other view has a pendingTouch (sync)
                if (pendingTouch) {
                    return false;
                }
                // Drag or pinch
                if (handleActionMove(e)) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                // End of touch interaction
                touching = false;
                if (linkedView != null) {
                    linkedView.touching = false;
                }
                if (handleActionUp(e)) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // End of touch interaction
                touching = false;
                if (linkedView != null) {
                    linkedView.touching = false;
                }
                if (handleCancelUp(e)) {
                    return true;
                }
                break;
        }

        // Events that were not handled, or whose handler returned false, fall through to View.
        return super.onTouchEvent(e);
    }

    /**
     * Screen to image conversion: x / scale − imageBounds.left. Example: x 500, scale 2 and left
     * −350 give 250 + 350 = 600, the current center.
     */
    private boolean handleActionDown(final MotionEvent e) {
        if (!isImageReady()) {
            return false;
        }
        float imageX = e.getX() / scale - imageBounds.left;
        float imageY = e.getY() / scale - imageBounds.top;
        startDrag(imageX, imageY, e.getX(), e.getY());
        if (linkedView != null) {
            linkedView.pendingTouch = true;
        }
        return true;
    }

    private boolean handleActionMove(final MotionEvent e) {
        if (!isImageReady()) {
            return false;
        }
        float imageX = e.getX() / scale - imageBounds.left;
        float imageY = e.getY() / scale - imageBounds.top;
        if (touchMode == 1) {
            return dragTo(imageX, imageY);
        } else if (touchMode == 2) {
            return pinchZoom(e);
        }
        return false;
    }

    /**
     * A finger added during a pinch is ignored. If the two fingers are too close, the view stays
     * in drag mode but still consumes the event.
     */
    private boolean handlePointerDown(final MotionEvent e) {
        if (!isImageReady()) {
            return false;
        }
        if (touchMode == 2) {
            return false;
        }
        pinchDistance = pointerSpacing(e);
        if (pinchDistance > minPinchDistance) {
            midpoint(pinchFocusCurrent, e);
            pinchFocusStart.x = pinchFocusCurrent.x / scale - imageBounds.left;
            pinchFocusStart.y = pinchFocusCurrent.y / scale - imageBounds.top;
            pinchCenterStart.set(center);
            touchMode = 2;
        }
        return true;
    }

    private boolean handlePointerUp(final MotionEvent e) {
        // The index of the lifting pointer comes from the action bits; the other of indices 0 and
        // 1 becomes the new drag anchor so the image does not jump.
        int removedPointer = (e.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        int stayingPointer = (removedPointer == 0) ? 1 : 0;
        float imageX = e.getX(stayingPointer) / scale - imageBounds.left;
        float imageY = e.getY(stayingPointer) / scale - imageBounds.top;
        startDrag(imageX, imageY, e.getX(stayingPointer), e.getY(stayingPointer));
        invalidateDelayed();
        return true;
    }

    private boolean handleActionUp(final MotionEvent e) {
        return endGesture(e, false);
    }

    private boolean handleCancelUp(final MotionEvent e) {
        return endGesture(e, true);
    }

    /**
     * Always reports the event as handled, and releases the partner's pendingTouch so it can
     * accept gestures again.
     */
    private boolean endGesture(final MotionEvent e, boolean result) {
        touchMode = 0;
        invalidateDelayed();
        // Need to clear the associated view's pending touch
        if (linkedView != null) {
            linkedView.pendingTouch = false;
            linkedView.invalidateDelayed();
        }
        return true;
    }

    /**
     * Drags center.
     */
    private boolean dragTo(final float imageX, final float imageY) {
        float dx = downPoint.x - imageX;
        float dy = downPoint.y - imageY;
        if (clampCenter(center.x + dx, center.y + dy)) {
            refitPosition();
            invalidateDelayed();
            pushSyncToLinked();
        }
        return true;
    }

    /**
     * Scratch rectangle that updateViewport fills and compares with imageBounds before copying.
     */
    private final RectF syncBounds = new RectF();

    /**
     * Sets the bitmap.
     */
    public void setBitmap(final Bitmap source) {
        setBitmapWithRotation(source, 0);
    }

    /**
     * Sets whether to sync zoom and pan with linked view.
     */
    public void setSyncEnabled(boolean syncEnabled) {
        this.syncEnabled = syncEnabled;
        if (syncEnabled) {
            resetSyncTransform();
            pushSyncToLinked();
        } else {
            computeSyncTransform();
        }
    }

    /**
     * Sets whether to show the linked sync view.
     */
    public void setSyncOverlayEnabled(boolean syncOverlayEnabled) {
        if (this.syncOverlayEnabled != syncOverlayEnabled) {
            this.syncOverlayEnabled = syncOverlayEnabled;
            invalidateDelayed();
        }
    }

    /**
     * Sets text overlay. Null or empty length text means no overlay is drawn.
     */
    public synchronized void setText(final String newText) {
        text = newText;
        ellipsizedText = null;
        ellipsizedWidth = -1;
    }

    /**
     * Sets whether to draw text overlay only while touching.
     */
    public void setTextVisibleInFastModeOnly(boolean textVisibleInFastModeOnly) {
        this.textVisibleInFastModeOnly = textVisibleInFastModeOnly;
    }

    /**
     * Sets zoom as a percentage.
     */
    public void setZoom(final int zoom) {
        scale = Math.min(Math.max(zoom / 100f, minScale), maxScale);
        clampCenter(center.x, center.y);
        pushSyncToLinked();
        invalidateDelayed();
    }

    /**
     * Rotation handler.
     */
    public synchronized void rotateBy(final int rotationChange) {
        rotationDegrees = (rotationDegrees + rotationChange) % 360;
        invalidateDelayed();
    }

    /**
     * Clears source bitmaps.
     */
    public void syncLock() {
        synchronized(this) {
            imageHolder.recycle();
        }
    }

    /**
     * Fast invalidate.
     */
    public void invalidateDelayed() {
        handler.sendEmptyMessageDelayed(MSG_INVALIDATE, 16L);
    }

    /**
     * Draws size label.
     */
    private void drawLabel(Canvas canvas, int width, String text) {
        float labelWidth = labelPaint.measureText(text);
        float labelAscent = labelPaint.ascent();
        float labelHeight = labelPaint.descent() - labelAscent;
        float margin = labelHeight * 0.2f;
        float labelBoxWidth = labelWidth + margin * 2;
        float labelBoxX = (width - labelBoxWidth) / 2f;

        labelPaint.setColor(labelBackgroundColor);
        canvas.drawRect(labelBoxX, 0, labelBoxX + labelBoxWidth, labelHeight + margin * 2,
            labelPaint);

        labelPaint.setColor(labelTextColor);
        canvas.drawText(text, labelBoxX + margin, margin - labelAscent, labelPaint);
    }

    /**
     * Draws borders around resize box.
     */
    private void drawBorders(Canvas canvas) {
        boolean drawBox = (backgroundMode & 1) != 0;
        if (drawBox) {
            // Draw border around the bitmap with inner and outer colors
            float left = viewport.left;
            float top = viewport.top * scale;
            float right = viewport.right * scale;
            float bottom = viewport.bottom * scale;

            borderPaint.setStyle(Paint.Style.STROKE);

            // Inner border
            borderPaint.setColor(borderColorInner);
            canvas.drawRect((int) (left * scale), (int) top, (int) right, (int) bottom, borderPaint);

            // Outer border
            borderPaint.setColor(borderColorOuter);
            canvas.drawRect((int) (left * scale) - 1, (int) top - 1, (int) right + 1, (int) bottom + 1, borderPaint);
        }
    }
}
