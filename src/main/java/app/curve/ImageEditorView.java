/*
 * Shows a bitmap at a zoom scale around a movable center point and edits one selection on it: a
 * crop rectangle in mode 1, a GraphicShape mask in mode 2, or painted, erased and lasso strokes in
 * mode 3. onTouchEvent sends each action to the down, move, pointer and finish handlers. These
 * turn view pixels into image pixels through scale and imageBounds, then change cropRect, the
 * shape, or the stroke history kept in pathItems and redoItems. drawContent runs from onDraw under
 * drawingLock: it draws the selection as a mask, dims the rest, draws the bitmap through it with
 * SRC_IN, then adds handles, guides and labels. Redraw requests go through scheduleRedraw, which
 * merges them on a 16 ms handler message. setBitmap with firstSetup, clear and initialize call
 * reset, which puts sizes, hardness, flips, shape and history back to defaults.
 */
package app.curve;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;

import app.shape.Brush;
import app.shape.GraphicShape;
import app.shape.SnapGuide;

import app.resources3.ColorIds;
import app.resources3.DimenIds;

import app.stringkeys.ResourceUtils;

import app.storage2.DeviceQuirks;
import app.storage2.FormatUtils;
import app.storage2.WeakHandler;

import lib.image.bitmap.BitmapHolder;
import lib.image.bitmap.BitmapUtils;
import lib.widget.ViewUtils;

import logging.Logger;

import ui.drawable.PatternDrawable;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The MessageListener side receives the delayed redraw message that scheduleRedraw posts on
 * messageHandler; onMessage2 handles it.
 */
public class ImageEditorView
		extends View
		implements WeakHandler.MessageListener {
    /**
     * Called with the number of entries in the undo list after undo, redo or a finished brush,
     * eraser or lasso gesture. notifyHistoryChanged logs any exception thrown here and does not
     * pass it on.
     */
    public interface HistoryListener {
        public abstract void onHistoryChanged(int brushHistoryCount);
    }

    /**
     * When false, drawContent skips the image and draws only the value label and the background
     * pattern; it is written under drawingLock.
     */
    boolean drawEnabled = true;
    /**
     * Monitor shared by onDraw, setBitmap, clear, setOnDrawEnabled and isReady;
     * setDrawingLockObject can replace it so other code locks the same object.
     */
    private Object drawingLock = new Object();
    private final WeakHandler messageHandler = new WeakHandler(this);

    /**
     * Holds the image being edited; its width and height define image coordinates, and isReady
     * checks whether it holds a bitmap.
     */
    private BitmapHolder bitmapBuffer;
    private Paint bitmapPaint;
    private Paint eraserPaint;
    private Paint textPaint;
    private Paint strokePaint;

    private Drawable backgroundDrawable;

    /**
     * 1 edits the crop rectangle, 2 edits the shape object, 3 paints with the tool picked by
     * brushMode; onTouchDown returns false for any other value.
     */
    private int mode = 1;
    /**
     * Alpha from 0 to 255 for the drawn bitmap; it also scales the dim overlay. reset sets it to
     * 255.
     */
    private int bitmapAlpha;
    private boolean flipX;
    private boolean flipY;

    /**
     * Image rectangle in view pixels divided by scale, so an image point is imageX = screenX /
     * scale - left. updateImageRect rebuilds it from center and scale.
     */
    private final RectF imageBounds = new RectF();
    /**
     * Full image extent, from 0,0 to the bitmap width and height, set by reset.
     */
    private final Rect imageRectInt = new Rect();
    /**
     * Image point shown at the middle of the view; only clampCenter writes it, which keeps it
     * inside the range the current scale allows.
     */
    private final PointF center = new PointF();
    private final Rect tempRect = new Rect();
    /**
     * Crop selection in image pixels; getRect returns this live object, and setRect copies into it
     * without a redraw.
     */
    private final Rect cropRect = new Rect();
    /**
     * Area the crop rectangle is dragged within; reset sets it to the whole image.
     */
    private final Rect allowedRect = new Rect();

    /**
     * Copy of cropRect that moveCropRect refreshes on every move; the whole-rectangle drag then
     * reads its size and left/top.
     */
    private final Rect tempCropRect = new Rect();
    /**
     * Crop frame in view pixels, recomputed on each crop-mode draw.
     */
    private final RectF handleRect = new RectF();
    private final RectF imageRect = new RectF();
    /**
     * View pixels per image pixel; fitImage, zoomByPinch and onLayout keep it between minScale and
     * maxScale.
     */
    private float scale;
    private float minScale = 1.0f;
    private float maxScale = 5.0f;

    /**
     * cropRect mirrored for the flipped canvas before the crop mask is filled.
     */
    private final Rect renderRect = new Rect();

    private boolean inverted = false;
    /**
     * Shape edited in mode 2; setShapeObjectWithFit and reset clear its custom properties when it
     * is replaced or dropped.
     */
    private GraphicShape shapeObject = null;
    /**
     * Mask filter applied while the shape fill is drawn; setShapeHardness rebuilds it, and reset
     * and clear drop it.
     */
    private MaskFilter shapeBlurMask = null;
    private int shapeHardness;

    /**
     * 1 paints, 3 erases (Brush.start with type 1 and the eraser size), 2 draws a lasso with
     * curveTool, 4 pans and pinch-zooms.
     */
    private int brushMode = 1;
    private int brushSize;
    private int brushHardness;

    private int eraserSize;
    private int eraserHardness;

    private int lassoHardness;

    /**
     * Undo list of committed strokes and lassos, replayed in order by drawContent. redoItems holds
     * entries removed by undo, and each new commit empties it.
     */
    private final ArrayList pathItems = new ArrayList();
    private final ArrayList redoItems = new ArrayList();

    /**
     * Stroke in progress: started on touch down, extended on moves, copied into pathItems on
     * release and then cleared.
     */
    private Brush pathItemBrush;

    private CurveTool curveTool;
    private BrushHandle brushHandle;

    /**
     * Passed to parseHandles on the current shape and on each shape attached later.
     */
    private String shapeDisabledHandles = "";
    private RectTool rectTool;
    private ValueLabel valueLabel;

    // 0: no touch, 1: single pointer, 2: pinch
    private int touchState = 0;
    // 1/2/4/8: left/top/right/bottom crop edge, 0x10: crop grid line, 0x20: inside the allowed area
    private int hitFlags = 0;
    /**
     * Image point where the current single-pointer gesture started or restarted; panImage measures
     * the drag from it.
     */
    private final PointF touchStartPoint = new PointF();
    private final PointF touchStartScreen = new PointF();
    /**
     * Image point under the pinch midpoint when the pinch started.
     */
    private final PointF pinchCenter = new PointF();
    /**
     * Last image point that moved past the drag slop in brush mode; strokes curve through it and
     * finishTouch ends the stroke on it.
     */
    private final PointF lastTouchPoint = new PointF();
    /**
     * Distance between the two pointers when the pinch started; the zoom ratio is the current
     * distance divided by this.
     */
    private float pinchDistance = 1.0f;
    private float startScale = 0.0f;
    /**
     * After computeHitFlags, the crop edges minus the touch point, so moveCropRect keeps each
     * grabbed edge at the same offset from the finger.
     */
    private final RectF touchRect = new RectF();
    /**
     * Center recorded at gesture start; zoomByPinch computes the new center from it.
     */
    private final PointF startOffset = new PointF();
    /**
     * Crop left/top recorded at gesture start, the anchor for dragging the whole rectangle.
     */
    private final Point startRectPoint = new Point();

    private HistoryListener eventListener;

    /**
     * Set by reset so the next draw fits the image, once the view has a real size.
     */
    private boolean needsCenter;
    /**
     * Set when a shape is attached with fit; the next shape-mode draw passes the visible image
     * area to the shape once.
     */
    private boolean needsFit;
    /**
     * True from touch down until up or cancel, or between beginTouch and endTouch; it is part of
     * the input to the bitmap filtering choice.
     */
    private boolean touching = false;

    /**
     * Touch tolerance in view pixels; also the margin kept on each side when fitting the image or
     * crop.
     */
    private int handleSize;
    private int dragSlop;
    private int minPinchDistance;
    private int crossArmLength;
    private int outlineColor;
    private int normalHandleColor;
    private int activeHandleColor;
    private int outlineWidth;
    private int handleStrokeWidth;
    private int labelTextColor;
    private int labelBackgroundColor;

    /**
     * Visible view size in image pixels, written by updateImageRect.
     */
    private float visibleWidth;
    private float visibleHeight;
    
    private Loupe magnifier;

    /**
     * ViewUtils is asked for a software layer under hardware acceleration; drawContent composes
     * with CLEAR, SRC_IN, SRC_OUT and DST_OVER on what this view has already drawn.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        ViewUtils.setSoftwareLayerIfAccelerated(this);
    }
    
    public ImageEditorView(Context context) {
        super(context);
        initialize(context);
    }
    
    public Rect getRect() {
        return this.cropRect;
    }
    
    public void setRect(Rect rect) {
        this.cropRect.set(rect);
    }
    
    public float getScale() {
        return this.scale;
    }
    
    /**
     * The handle is resized only while brushMode is 1. The size is in view pixels and is divided
     * by scale when a stroke starts, so 40 at scale 2 paints 20 image pixels wide.
     */
    public void setBrushSize(int size) {
        this.brushSize = size;
        if (this.brushMode == 1) {
            this.brushHandle.setSize(size);
        }
    }
    
    /**
     * Clamped to 0..100, so -5 becomes 0 and 130 becomes 100.
     */
    public void setBrushHardness(int hardness) {
        this.brushHardness = Math.min(Math.max(0, hardness), 100);
    }
    
    public void setLassoHardness(int hardness) {
        this.lassoHardness = Math.min(Math.max(0, hardness), 100);
    }
    
    /**
     * The handle follows this size only while brushMode is 3.
     */
    public void setEraserSize(int size) {
        this.eraserSize = size;
        if (this.brushMode == 3) {
            this.brushHandle.setSize(size);
        }
    }
    
    public void setEraserHardness(int hardness) {
        this.eraserHardness = Math.min(Math.max(0, hardness), 100);
    }
    
    public void setBitmapAlpha(int alpha) {
        this.bitmapAlpha = alpha;
    }
    
    public void setFlipX(boolean flip) {
        this.flipX = flip;
    }
    
    public void setFlipY(boolean flip) {
        this.flipY = flip;
    }
    
    public int getMode() {
        return this.mode;
    }
    
    public int getBrushMode() {
        return this.brushMode;
    }
    
    public int getShapeHardness() {
        return this.shapeHardness;
    }

    /**
     * Clamps to 0..100, then rebuilds the blur mask from the base brush size and the new hardness.
     */
    public void setShapeHardness(int hardness) {
        this.shapeHardness = Math.min(Math.max(0, hardness), 100);
        this.shapeBlurMask = Brush.createBlurFor(getContext(), Brush.baseSizeFor(getContext()),
                this.shapeHardness);
    }
    
    /**
     * Choosing the current tool again resets it: an unfinished lasso is dropped, or the handle
     * gets back the brush or eraser size. Switching tools resets the lasso and recenters or
     * resizes the handle as needed, then redraws.
     */
    public void setBrushMode(int mode) {
        int oldMode = this.brushMode;
        if (mode == oldMode) {
            if (oldMode == 2) {
                this.curveTool.reset();
                postInvalidate();
            } else if (oldMode == 1) {
                this.brushHandle.setSize(this.brushSize);
                postInvalidate();
            } else if (oldMode == 3) {
                this.brushHandle.setSize(this.eraserSize);
                postInvalidate();
            }
        } else {
            // Leaving the lasso discards it, except between lasso (2) and pan (4), so a lasso in
            // progress survives panning in the middle of drawing.
            if ((oldMode == 2 && mode != 4) || (oldMode == 4 && mode != 2)) {
                this.curveTool.reset();
            }
            int previous = this.brushMode;
            this.brushMode = mode;
            if (mode == 1 || mode == 3) {
                // Entering brush or eraser from a tool without a handle places the handle at the
                // view center; switching between brush and eraser keeps its position.
                if (previous != 1 && previous != 3) {
                    this.brushHandle.setPosition(this.center.x, this.center.y);
                }
                int currentMode = this.brushMode;
                if (currentMode == 1) {
                    this.brushHandle.setSize(this.brushSize);
                } else if (currentMode == 3) {
                    this.brushHandle.setSize(this.eraserSize);
                }
            }
            postInvalidate();
        }
    }
    
    /**
     * Entering mode 3 from another mode recenters the brush handle. Each call in mode 3 resizes
     * the handle to the brush or eraser size; no redraw is posted.
     */
    public void setMode(int mode) {
        int oldMode = this.mode;
        this.mode = mode;
        if (mode == 3) {
            if (oldMode != 3) {
                this.brushHandle.setPosition(this.center.x, this.center.y);
            }
            int currentMode = this.brushMode;
            if (currentMode == 1) {
                this.brushHandle.setSize(this.brushSize);
            } else if (currentMode == 3) {
                this.brushHandle.setSize(this.eraserSize);
            }
        }
    }
    
    public void setEventListener(HistoryListener listener) {
        this.eventListener = listener;
    }
    
    /**
     * Returns the live undo list, not a copy.
     */
    public ArrayList<Brush> getPathItemList() {
        return this.pathItems;
    }
    
    /**
     * Appends copies made by the Brush copy constructor and keeps the existing entries, then
     * empties redo; no history notification is sent.
     */
    public void setPathItemList(ArrayList<Brush> items) {
        Iterator<Brush> iterator = items.iterator();
        while (iterator.hasNext()) {
            this.pathItems.add(new Brush(iterator.next()));
        }
        this.redoItems.clear();
    }
    
    /**
     * Swaps the bitmap under drawingLock. With firstSetup, reset also clears history, shape and
     * settings; without it, the old scale, center and cropRect remain.
     */
    public void setBitmap(Bitmap bitmap, boolean firstSetup) {
        synchronized (this.drawingLock) {
            this.bitmapBuffer.releaseBitmap();
            this.bitmapBuffer.setBitmap(bitmap);
            if (firstSetup) {
                reset();
            }
        }
    }
    
    /**
     * Releases the bitmap under the lock and resets. isReady then reports false, so drawing shows
     * only the label and background.
     */
    public void clear() {
        synchronized (this.drawingLock) {
            this.bitmapBuffer.releaseBitmap();
            this.shapeBlurMask = null;
            reset();
        }
    }
    
    /**
     * A null argument is ignored. The swap is not synchronized, so code already inside a
     * synchronized block keeps holding the previous object.
     */
    public void setDrawingLockObject(Object lockObject) {
        if (lockObject != null) {
           this.drawingLock = lockObject;
        }
    }
    
    public void setOnDrawEnabled(boolean enabled) {
        synchronized (this.drawingLock) {
            this.drawEnabled = enabled;
        }
    }
    
    public BrushHandle getBrushHandle() {
        return this.brushHandle;
    }
    
    public int getBrushSize() {
        return this.brushSize;
    }
    
    public int getBrushHardness() {
        return this.brushHardness;
    }
    
    public int getEraserSize() {
        return this.eraserSize;
    }
    
    public int getEraserHardness() {
        return this.eraserHardness;
    }
    
    public int getBitmapAlpha() {
        return this.bitmapAlpha;
    }
    
    public boolean getFlipX() {
        return this.flipX;
    }
    
    public boolean getFlipY() {
        return this.flipY;
    }
    
    public int getLassoHardness() {
        return this.lassoHardness;
    }

    public Loupe getMagnifier() {
        return this.magnifier;
    }
    
    public GraphicShape getShapeObject() {
        return this.shapeObject;
    }
    
    public boolean getInverted() {
        return this.inverted;
    }
    
    /**
     * Posts a redraw only when the value actually changes.
     */
    public void setInverted(boolean inverted) {
        if (this.inverted != inverted) {
            this.inverted = inverted;
            postInvalidate();
        }
    }
    
    /**
     * Replacing the shape clears the old one's custom properties, prepares the new one and records
     * whether the next draw should fit it. Passing the same shape only redraws.
     */
    public void setShapeObjectWithFit(GraphicShape shapeObject, boolean withFit) {
        GraphicShape old = this.shapeObject;
        if (old != shapeObject) {
            if (old != null) {
                this.shapeObject.clearCustomProperties();
                this.shapeObject = null;
            }
            this.shapeObject = shapeObject;
            GraphicShape newShape = this.shapeObject;
            if (newShape != null) {
                // The shape gets the image size, the RectTool as its handler (whose guides
                // drawContent draws), and the current disabled-handle string.
                newShape.setOffset(this.imageRectInt.width(), this.imageRectInt.height());
                this.shapeObject.setHandler(this.rectTool);
                this.shapeObject.parseHandles(this.shapeDisabledHandles);
                this.needsFit = withFit;
            }
            postInvalidate();
            return;
        }
        postInvalidate();
    }
    
    public String getShapeDisabledHandles() {
        return this.shapeDisabledHandles;
    }
    
    public void setShapeDisabledHandles(String value) {
        this.shapeDisabledHandles = value;
        GraphicShape graphicShape = this.shapeObject;
        if (graphicShape != null) {
            graphicShape.parseHandles(value);
        }
        postInvalidate();
    }
    
    public void setShapeAlignGuide(String value) {
        this.rectTool.parseSettings(value);
    }
    
    public String getShapeAlignGuide() {
        return this.rectTool.serializeGuides();
    }
    
    /**
     * Zooms so the crop rectangle fills the view less handle margins, then centers on it. For
     * example, a 500x250 crop in a 1040x1040 inner area gives min(2.08, 4.16) = 2.08, within
     * minScale and maxScale 5.
     */
    public void fitToCrop() {
        this.scale = computeFitScale(this.cropRect);
        clampCenter(this.cropRect.centerX(), this.cropRect.centerY());
        scheduleRedraw();
    }

    public void toggleInverted() {
        this.inverted = !this.inverted;
        postInvalidate();
    }

    
    public int getBrushUndoCount() {
        return this.pathItems.size();
    }
    
    public int getBrushRedoCount() {
        return this.redoItems.size();
    }
    
    /**
     * Moves the newest redo entry back to the end of the undo list; it returns the undo count
     * whether or not anything moved.
     */
    public int redo() {
        if (this.redoItems.size() > 0) {
            ArrayList arrayList = this.pathItems;
            ArrayList arrayList2 = this.redoItems;
            arrayList.add((Brush) arrayList2.remove(arrayList2.size() - 1));
            postInvalidate();
            notifyHistoryChanged();
        }
        return this.pathItems.size();
    }
    
    /**
     * Moves the newest stroke to redo; the count returned is the undo size after the move, so 3
     * strokes become 2.
     */
    public int undo() {
        if (this.pathItems.size() > 0) {
           ArrayList arrayList = this.redoItems;
           ArrayList arrayList2 = this.pathItems;
           arrayList.add((Brush) arrayList2.remove(arrayList2.size() - 1));
           postInvalidate();
           notifyHistoryChanged();
        }
        return this.pathItems.size();
    }
    
    /**
     * Picks the magnifier source for the mode: raw in crop mode, with the brush or eraser size
     * over scale in paint mode (40 at scale 2 gives 20), and size 0 for the lasso. It then samples
     * at the given image point.
     */
    private void showMagnifier(float eventX, float eventY) {
        this.magnifier.setVisible(null);
        int currentMode = this.mode;
        if (currentMode == 1) {
            this.magnifier.setSourceRaw(this.bitmapBuffer, false);
            // While a crop edge is grabbed, the sample point snaps onto that edge so the magnifier
            // shows the edge itself, not the finger.
            if (hasHitFlag(1)) {
                eventX = this.cropRect.left;
            } else if (hasHitFlag(4)) {
                eventX = this.cropRect.right;
            }
            if (hasHitFlag(2)) {
                eventY = this.cropRect.top;
            } else if (hasHitFlag(8)) {
                eventY = this.cropRect.bottom;
            }
        } else if (currentMode == 3) {
            int brush = this.brushMode;
            if (brush == 1) {
                this.magnifier.setSource(this.bitmapBuffer, this.brushSize / this.scale);
            } else if (brush == 2) {
                this.magnifier.setSource(this.bitmapBuffer, 0.0f);
            } else if (brush == 3) {
                this.magnifier.setSource(this.bitmapBuffer, this.eraserSize / this.scale);
            }
        } else {
           this.magnifier.setSourceRaw(this.bitmapBuffer, true);
        }
        this.magnifier.setFlip(this.flipX, this.flipY);
        Loupe magnifierView = this.magnifier;
        float currentScale = this.scale;
        magnifierView.updateSample(eventX, eventY, currentScale, currentScale);
    }
    
    /**
     * Samples again at the new point with the same edge snapping as showMagnifier; the source is
     * not changed.
     */
    private void moveMagnifier(float eventX, float eventY) {
        if (this.mode == 1) {
            if (hasHitFlag(1)) {
                eventX = this.cropRect.left;
            } else if (hasHitFlag(4)) {
                eventX = this.cropRect.right;
            }
            if (hasHitFlag(2)) {
                eventY = this.cropRect.top;
            } else if (hasHitFlag(8)) {
                eventY = this.cropRect.bottom;
            }
        }
        this.magnifier.setFlip(this.flipX, this.flipY);
        Loupe magnifierView = this.magnifier;
        float currentScale = this.scale;
        magnifierView.updateSample(eventX, eventY, currentScale, currentScale);
    }
    
    private void resetMagnifier(float x, float y) {
        this.magnifier.hide();
    }
    
    /**
     * Reports the current undo count to the listener, if one is set.
     */
    private void notifyHistoryChanged() {
        HistoryListener historyListener = this.eventListener;
        if (historyListener != null) {
            try {
                historyListener.onHistoryChanged(this.pathItems.size());
            } catch (Exception exception) {
               Logger.error(exception);
            }
        }
    }
    
    /**
     * Restores defaults from the current bitmap size. It must run after initialize has created
     * curveTool, brushHandle, rectTool and magnifier, which it calls.
     */
    private void reset() {
        int width = this.bitmapBuffer.getWidth();
        int height = this.bitmapBuffer.getHeight();
        this.scale = 1.0f;
        this.touching = false;
        this.imageBounds.set(0.0f, 0.0f, (float) width, (float) height);
        this.imageRectInt.set(0, 0, width, height);
        this.allowedRect.set(this.imageRectInt);
        // If the view has no size yet this gives 1; onLayout recomputes it once the view is laid
        // out.
        this.minScale = getMinimumValueOfScale();
        // Fitting is left to the next draw, because the view may not have a size yet.
        this.needsCenter = true;
        this.cropRect.set(this.imageRectInt);
        this.bitmapAlpha = 255;
        this.flipX = false;
        this.flipY = false;
        this.inverted = false;
        GraphicShape graphicShape = this.shapeObject;
        if (graphicShape != null) {
            graphicShape.clearCustomProperties();
        }
        this.shapeObject = null;
        this.shapeHardness = 100;
        this.shapeBlurMask = null;
        this.brushSize = 8;
        this.brushHardness = 100;
        this.lassoHardness = 100;
        this.eraserSize = 8;
        this.eraserHardness = 100;
        this.curveTool.reset();
        BrushHandle brushHandle = this.brushHandle;
        // The handle is set to level 5 and placed at the current center.
        brushHandle.setLevel(5);
        BrushHandle brushHandle2 = this.brushHandle;
        PointF pointF = this.center;
        brushHandle2.setPosition(pointF.x, pointF.y);
        this.pathItems.clear();
        this.redoItems.clear();
        this.rectTool.setImageSize(width, height);
        this.magnifier.hide();
    }
    
    /**
     * Moves center to the requested point, limited so the view, less the handle margins, stays
     * over the image. Returns whether center changed.
     */
    private boolean clampCenter(float cx, float cy) {
        float targetX;
        float targetY;
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        if (viewWidth > 0 && viewHeight > 0) {
            // For a 1000-wide image, a view 800 wide and handleSize 20, the inner width is 760; at
            // scale 2 half of it covers 190 image pixels, so cx is limited to 190..810.
            int innerWidth = viewWidth - (this.handleSize * 2);
            int innerHeight = viewHeight - (this.handleSize * 2);
            float minCx = this.imageRectInt.left + (((float) innerWidth) / 2.0f / this.scale);
            Rect rect = this.imageRectInt;
            float maxCx = rect.right - ((((float) innerWidth) / 2.0f) / this.scale);
            float minCy = rect.top + ((((float) innerHeight) / 2.0f) / this.scale);
            float maxCy = this.imageRectInt.bottom - ((((float) innerHeight) / 2.0f) / this.scale);
            // When the view shows more than the image width, for example inner width 760 at scale
            // 0.5 against a 1000-wide image (minCx 760 > maxCx 240), the image is centered on that
            // axis.
            if (minCx >= maxCx) {
                targetX = (((float) rect.left) + ((float) rect.right)) * 0.5f;
            } else {
                targetX = Math.min(Math.max(cx, minCx), maxCx);
            }
            if (minCy >= maxCy) {
                targetY = (((float) this.imageRectInt.top) + ((float) this.imageRectInt.bottom)) * 0.5f;
            } else {
                targetY = Math.min(Math.max(cy, minCy), maxCy);
            }
        } else {
            // With no view size there is nothing to limit against, so the image center is used.
            Rect rect2 = this.imageRectInt;
            targetX = (((float) rect2.left) + ((float) rect2.right)) * 0.5f;
            Rect rect3 = this.imageRectInt;
            targetY = (((float) rect3.top) + ((float) rect3.bottom)) * 0.5f;
        }
        PointF pointF = this.center;
        if (targetX == pointF.x && targetY == pointF.y) {
            return false;
        }
        pointF.x = targetX;
        pointF.y = targetY;
        return true;
    }
    
    /**
     * Sets scale to fit the image inside the view less handle margins and centers it. Without
     * allowUpscale a small image stays at 1:1. Returns false when the view or image has no size.
     */
    private boolean fitImage(boolean allowUpscale) {
        int viewWidth = getWidth() - (this.handleSize * 2);
        int viewHeight = getHeight() - (this.handleSize * 2);
        int imageWidth = this.imageRectInt.width();
        int imageHeight = this.imageRectInt.height();
        if (viewWidth > 0 && viewHeight > 0 && imageWidth > 0 && imageHeight > 0) {
            // A 4000x3000 image in a 1032x1872 inner area gives min(0.258, 0.624) = 0.258.
            float fittedScale = Math.min(((float) viewWidth) / ((float) imageWidth),
                    ((float) viewHeight) / ((float) imageHeight));
            if (!allowUpscale && fittedScale > 1.0f) {
                fittedScale = 1.0f;
            }
            this.scale = Math.min(Math.max(fittedScale, this.minScale),
                    this.maxScale);
            clampCenter(this.imageRectInt.centerX(), this.imageRectInt.centerY());
            return true;
        }
        this.scale = 1.0f;
        clampCenter(this.imageRectInt.centerX(), this.imageRectInt.centerY());
        return false;
    }
    
    /**
     * Midpoint of the first two pointers, in image coordinates.
     */
    private void computeMidpoint(PointF point, MotionEvent event) {
        point.set((event.getX(0) + event.getX(1)) / 2.0f,
                (event.getY(0) + event.getY(1)) / 2.0f);
        point.x = (point.x / this.scale) - this.imageBounds.left;
        point.y = (point.y / this.scale) - this.imageBounds.top;
    }
    
    /**
     * True only when every bit of flag is set in hitFlags.
     */
    private boolean hasHitFlag(int flag) {
        return (this.hitFlags & flag) == flag;
    }
    
    /**
     * Rebuilds hitFlags for a touch in image pixels: edge bits 1/2/4/8, the 0x10 grid-line bit and
     * the 0x20 allowed-area bit. Tolerance is handleSize in view pixels.
     */
    private void computeHitFlags(float imageTouchX, float imageTouchY) {
        this.hitFlags = 0;
        // handleSize 30 at scale 2 gives a 15 image pixel tolerance.
        float threshold = this.handleSize / this.scale;
        this.touchRect.set(this.cropRect.left - imageTouchX, this.cropRect.top - imageTouchY,
                this.cropRect.right - imageTouchX,
                this.cropRect.bottom - imageTouchY);
        // A crop left edge at 100 touched at x 110 gives touchRect.left = -10, inside 15. The
        // touch must also fall within the edge's length plus the tolerance at both ends.
        if (Math.abs(this.touchRect.left) < threshold) {
            RectF diff = this.touchRect;
            if (diff.top < threshold && diff.bottom > -threshold
                    ) {
               this.hitFlags = this.hitFlags | 1;
            }
        }
        if (Math.abs(this.touchRect.top) < threshold) {
            RectF diff2 = this.touchRect;
            if (diff2.left < threshold && diff2.right > -threshold
                    ) {
               this.hitFlags = this.hitFlags | 2;
            }
        }
        if (Math.abs(this.touchRect.right) < threshold) {
            RectF diff3 = this.touchRect;
            if (diff3.top < threshold && diff3.bottom > -threshold) {
               this.hitFlags = this.hitFlags | 4;
            }
        }
        if (Math.abs(this.touchRect.bottom) < threshold) {
            RectF diff4 = this.touchRect;
            if (diff4.left < threshold && diff4.right > -threshold) {
               this.hitFlags = this.hitFlags | 8;
            }
        }
        // Whether the touch lies within the crop's horizontal or vertical extent, widened by the
        // tolerance.
        RectF diff5 = this.touchRect;
        boolean inHorizontalBand = (diff5.left < threshold) && (diff5.right > -threshold);
        RectF diff6 = this.touchRect;
        boolean inVerticalBand = (diff6.top < threshold) && (diff6.bottom > -threshold);
        // The grid lines sit one third in from each side, for example at 100 and 200 for a crop
        // 0..300 wide.
        float thirdWidth = this.cropRect.width() / 3.0f;
        float thirdHeight = this.cropRect.height() / 3.0f;
        boolean vCenterHit = (Math.abs(this.cropRect.left + thirdWidth - imageTouchX) < threshold)
                || (Math.abs(this.cropRect.right - thirdWidth - imageTouchX) < threshold);
        boolean hCenterHit = (Math.abs(this.cropRect.top + thirdHeight - imageTouchY) < threshold)
                || (Math.abs(this.cropRect.bottom - thirdHeight - imageTouchY) < threshold);
        if ((vCenterHit && inVerticalBand) || (hCenterHit && inHorizontalBand)) {
            this.hitFlags |= 0x10;
        }
        // Coordinates are cut to int before the test, so 12.9 is tested as 12.
        if (this.allowedRect.contains((int) imageTouchX, (int) imageTouchY)) {
            this.hitFlags |= 0x20;
        }
    }
    
    /**
     * Ends a gesture for both up and cancel. A single-pointer gesture finishes the shape drag,
     * commits a stroke or lasso unless cancelled, and hides the magnifier. Any active gesture then
     * clears guide segments and touch state.
     */
    private boolean finishTouch(MotionEvent event, boolean cancelled) {
        if (!isReady()) {
            return true;
        }
        float x = event.getX();
        float y = event.getY();
        float scaledX = x / this.scale;
        RectF bounds = this.imageBounds;
        x = scaledX - bounds.left;
        y = (y / this.scale) - bounds.top;
        int state = this.touchState;
        // With no active gesture there is nothing to finish.
        if (state != 0) {
            if (state == 1) {
                int currentMode = this.mode;
                if (currentMode != 1) {
                    if (currentMode == 2) {
                        if (this.shapeObject != null) {
                            this.shapeObject.handleUp(this.scale, x, y);
                        }
                    } else if (currentMode == 3) {
                        int currentBrushMode = this.brushMode;
                        boolean didEdit = true;
                        if (currentBrushMode == 1 || currentBrushMode == 3) {
                            // A cancelled gesture records nothing. An eraser stroke made while the
                            // undo list is empty records nothing either, since there is nothing to
                            // erase.
                            if (cancelled || (currentBrushMode == 3 && this.pathItems.size() <= 0)) {
                               didEdit = false;
                            }
                            // A handle result of 1 means a stroke was being drawn; it ends at the
                            // last accepted point, which fills in the half segment left by the
                            // midpoint smoothing in onTouchMove.
                            if (didEdit && this.brushHandle.onUp(x, y, this.scale) == 1) {
                                float endX = this.brushHandle.mapX(this.lastTouchPoint.x);
                                float endY = this.brushHandle.mapY(this.lastTouchPoint.y);
                                this.pathItemBrush.extendTo(endX, endY);
                                this.pathItems.add(new Brush(this.pathItemBrush));
                                this.redoItems.clear();
                            }
                            // The live stroke is emptied whether or not it was committed, so it
                            // stops drawing as a preview.
                            this.pathItemBrush.clear();
                            if (didEdit) {
                                notifyHistoryChanged();
                            }
                        } else if (currentBrushMode == 2) {
                            // When the lasso tool reports a finished shape, its path is copied
                            // before curveTool.reset and stored with its record as a style-0 Brush
                            // using lassoHardness.
                            if (this.curveTool.onUp(this.scale, cancelled)) {
                                Path lassoPath = new Path();
                                CurveTool curveTool = this.curveTool;
                                Path path = curveTool.getPath();
                                lassoPath.addPath(path);
                                String record = this.curveTool.getRecord();
                                this.curveTool.reset();
                                Brush brush = new Brush(getContext(), lassoPath, record, -1, 0.0f, this.lassoHardness);
                                brush.setStyle(0);
                                this.pathItems.add(brush);
                                this.redoItems.clear();
                                this.pathItemBrush.clear();
                                notifyHistoryChanged();
                            }
                        }
                    }
                }
                // Reached only for a single-pointer gesture; pinch gestures do not use the
                // magnifier.
                resetMagnifier(x, y);
            }
            this.rectTool.clearSegments();
            scheduleRedraw();
            this.touchState = 0;
            this.hitFlags = 0;
            return true;
        }
        return true;
    }
    
    /**
     * Moves center by the image distance between the start point and the finger, which keeps the
     * grabbed image point under the finger.
     */
    private boolean panImage(float eventX, float eventY) {
        PointF pointF = this.touchStartPoint;
        float dx = pointF.x - eventX;
        float dy = pointF.y - eventY;
        PointF current = this.center;
        // imageBounds is refreshed at once, because the next move event maps the finger through
        // the new center.
        if (clampCenter(current.x + dx, current.y + dy)) {
            refreshImage();
            scheduleRedraw();
        }
        return true;
    }
    
    /**
     * Draws the frame: clears the view, fits on first use, draws the mode's mask, dim and bitmap
     * in image space, then overlays drawn in view pixels, the value label and the background
     * pattern.
     */
    private void drawContent(Canvas canvas) {
        float scaleX;
        // Without a bitmap, or with drawing disabled, only the label and background appear.
        if (!this.drawEnabled || !isReady()) {
           canvas.drawColor(0, PorterDuff.Mode.CLEAR);
           this.valueLabel.drawLabel(canvas, getWidth(), getHeight(), this.bitmapAlpha);
           this.backgroundDrawable.setBounds(0, 0, getWidth(), getHeight());
           this.backgroundDrawable.draw(canvas);
        } else {
           canvas.drawColor(0, PorterDuff.Mode.CLEAR);
           if (this.needsCenter) {
               this.needsCenter = false;
               fitImage(false);
           }
           // The shape gets the visible part of the image once after it is attached with fit, so
           // it can place itself there.
           if (this.mode == 2 && this.needsFit) {
               this.needsFit = false;
               if (this.shapeObject != null) {
                   computeVisibleRect(this.tempRect);
                   GraphicShape graphicShape = this.shapeObject;
                   Rect rect = this.tempRect;
                   graphicShape.onBoundsChanged(rect.left, rect.top, rect.right, rect.bottom);
               }
           }
           canvas.save();
           int width = getWidth();
           int height = getHeight();
           // black with reduced alpha, dims the area that is not selected
           int dimColor = ((this.bitmapAlpha * 96) / 255) << 24;
           int currentMode = this.mode;
           if (currentMode == 1) {
               // Crop mode: fill the crop area, dim everything, then draw the bitmap with SRC_IN
               // so it shows fully inside the crop and at the dim alpha outside.
               updateImageRect(width, height);
               // Filtering is chosen by DeviceQuirks from whether scale is at most 2 and no touch
               // is in progress.
               this.bitmapPaint.setFilterBitmap(
                       DeviceQuirks.isFilterBitmapBroken(this.scale <= 2.0f && !this.touching));
               canvas.save();
               float currentScale = this.scale;
               // Scale first and then translate, so an image point p lands at (p +
               // imageBounds.left) * scale on screen, the inverse of the touch mapping.
               canvas.scale(currentScale, currentScale, 0.0f, 0.0f);
               RectF bounds = this.imageBounds;
               canvas.translate(bounds.left, bounds.top);
               boolean flipHorizontal = this.flipX;
               // Flips mirror around the image center, so the image stays in place.
               if (flipHorizontal || this.flipY) {
                   float scaleY = 1.0f;
                   if (flipHorizontal) {
                       scaleX = -1.0f;
                   } else {
                       scaleX = 1.0f;
                   }
                   if (this.flipY) {
                       scaleY = -1.0f;
                   }
                   canvas.scale(scaleX, scaleY, this.imageBounds.width() / 2.0f,
                           this.imageBounds.height() / 2.0f);
               }
               canvas.clipRect(0.0f, 0.0f, this.imageBounds.width(), this.imageBounds.height());
               // The canvas is mirrored, so the crop is mirrored too. With width 1000 and crop x
               // 100..400 under flipX, the rectangle drawn is 600..900, which lands on screen at
               // 100..400.
               this.renderRect.set(this.cropRect);
               if (this.flipX) {
                   this.renderRect.left = this.imageRectInt.width() - this.cropRect.right;
                   Rect renderRect = this.renderRect;
                   renderRect.right = this.imageRectInt.width() - this.cropRect.left;
               }
               if (this.flipY) {
                   this.renderRect.top = this.imageRectInt.height() - this.cropRect.bottom;
                   Rect renderRect2 = this.renderRect;
                   renderRect2.bottom = this.imageRectInt.height() - this.cropRect.top;
               }
               this.bitmapPaint.setStyle(Paint.Style.FILL);
               Rect renderRect3 = this.renderRect;
               canvas.drawRect((float) renderRect3.left, (float) renderRect3.top, (float) renderRect3.right,
                       (float) renderRect3.bottom, this.bitmapPaint);
               // SRC_OVER with the translucent black adds alpha everywhere in the clip, giving the
               // area outside the crop a partial alpha for the next step.
               canvas.drawColor(dimColor, PorterDuff.Mode.SRC_OVER);
               this.bitmapPaint.setAlpha(this.bitmapAlpha);
               // SRC_IN keeps the destination alpha, so the bitmap takes the mask's coverage.
               this.bitmapPaint.setXfermode(this.srcInXfermode);
               BitmapUtils.drawBitmapAntiAlias(canvas, this.bitmapBuffer.getBitmap(), 0.0f, 0.0f, this.bitmapPaint, true);
               this.bitmapPaint.setXfermode(null);
               this.bitmapPaint.setAlpha(255);
               canvas.restore();
               RectF frame = this.handleRect;
               RectF imageBounds = this.imageBounds;
               // The frame is computed in view pixels so its lines keep their stroke width at any
               // zoom.
               frame.left = (imageBounds.left + this.cropRect.left) * this.scale;
               frame.top = (imageBounds.top + this.cropRect.top) * this.scale;
               frame.right = (imageBounds.left + this.cropRect.right) * this.scale;
               frame.bottom = (imageBounds.top + this.cropRect.bottom) * this.scale;
               float thirdWidth = frame.width() / 3.0f;
               float thirdHeight = frame.height() / 3.0f;
               int pass;
               // 31 covers the four edge bits and the grid bit; the allowed-area bit 0x20 alone
               // does not highlight the frame.
               if ((this.hitFlags & 31) != 0) {
                   this.strokePaint.setColor(this.activeHandleColor);
                   pass = 0;
               } else {
                   pass = 0;
                   this.strokePaint.setColor(this.normalHandleColor);
               }
               this.strokePaint.setStrokeWidth((float) this.handleStrokeWidth);
               // Pass 0 draws the frame and grid in the handle color and width, and the center
               // cross in the normal color. Pass 1 draws everything again in the outline color and
               // outline width.
               while (pass < 2) {
                   canvas.drawRect(frame, this.strokePaint);
                   canvas.drawLine(frame.left, frame.top + thirdHeight, frame.right, frame.top + thirdHeight, this.strokePaint);
                   canvas.drawLine(frame.left, frame.bottom - thirdHeight, frame.right, frame.bottom - thirdHeight,
                           this.strokePaint);
                   canvas.drawLine(frame.left + thirdWidth, frame.top, frame.left + thirdWidth, frame.bottom, this.strokePaint);
                   canvas.drawLine(frame.right - thirdWidth, frame.top, frame.right - thirdWidth, frame.bottom, this.strokePaint);
                   if (pass == 0) {
                       this.strokePaint.setColor(this.normalHandleColor);
                   }
                   canvas.drawLine(frame.centerX() - ((float) this.crossArmLength), frame.centerY(),
                           frame.centerX() + ((float) this.crossArmLength), frame.centerY(), this.strokePaint);
                   canvas.drawLine(frame.centerX(), frame.centerY() - ((float) this.crossArmLength),
                           frame.centerX(), frame.centerY() + ((float) this.crossArmLength), this.strokePaint);
                   this.strokePaint.setColor(this.outlineColor);
                   this.strokePaint.setStrokeWidth((float) this.outlineWidth);
                   pass++;
               }
               Rect rect2 = this.cropRect;
               // Crop position and size shown in a box at the top center of the view.
               String formatRect = FormatUtils.formatRect(rect2.left, rect2.top, rect2.width(), this.cropRect.height());
               float labelWidth = this.textPaint.measureText(formatRect);
               float ascent = this.textPaint.ascent();
               float textHeight = this.textPaint.descent() - ascent;
               // With a text height of 40, padding is 8, the box is 56 high and the baseline is at
               // 8 minus ascent.
               float padding = textHeight * 0.2f;
               labelWidth += padding * 2.0f;
               float labelLeft = (((float) width) - labelWidth) / 2.0f;
               this.textPaint.setColor(this.labelBackgroundColor);
               canvas.drawRect(labelLeft, 0.0f, labelLeft + labelWidth, textHeight + (padding * 2.0f), this.textPaint);
               this.textPaint.setColor(this.labelTextColor);
               canvas.drawText(formatRect, (labelLeft + padding), (padding - ascent), this.textPaint);
           } else {
               // Shape and paint modes share the transform; crop mode sets its own.
               updateImageRect(width, height);
               this.bitmapPaint.setFilterBitmap(
                       DeviceQuirks.isFilterBitmapBroken(this.scale <= 2.0f && !this.touching));
               canvas.save();
               float currentScale = this.scale;
               canvas.scale(currentScale, currentScale, 0.0f, 0.0f);
               RectF bounds = this.imageBounds;
               canvas.translate(bounds.left, bounds.top);
               currentMode = this.mode;
               if (currentMode == 2) {
                   if (this.shapeObject != null) {
                       canvas.save();
                       canvas.clipRect(0.0f, 0.0f, this.imageBounds.width(),
                               this.imageBounds.height());
                       // The shape may supply a full-canvas shader; otherwise its path is filled.
                       Shader createLineShader = this.shapeObject.createLineShader(255, !this.inverted);
                       if (createLineShader != null) {
                           this.bitmapPaint.setShader(createLineShader);
                           this.bitmapPaint.setStyle(Paint.Style.FILL);
                           this.bitmapPaint.setMaskFilter(this.shapeBlurMask);
                           canvas.drawPaint(this.bitmapPaint);
                           this.bitmapPaint.setMaskFilter(null);
                           this.bitmapPaint.setShader(null);
                       } else {
                           this.bitmapPaint.setStyle(Paint.Style.FILL);
                           this.bitmapPaint.setMaskFilter(this.shapeBlurMask);
                           canvas.drawPath(this.shapeObject.buildMatrixPath(true), this.bitmapPaint);
                           this.bitmapPaint.setMaskFilter(null);
                           // SRC_OUT with a full-canvas paint fills where nothing was drawn and
                           // clears the path area, which inverts the mask.
                           if (this.inverted) {
                               this.bitmapPaint.setXfermode(this.srcOutXfermode);
                               canvas.drawPaint(this.bitmapPaint);
                           }
                       }
                       canvas.drawColor(dimColor, PorterDuff.Mode.SRC_OVER);
                       this.bitmapPaint.setAlpha(this.bitmapAlpha);
                       // The flip is applied after the mask is drawn, so the mask stays in
                       // unflipped image coordinates while the bitmap is mirrored.
                       if (this.flipX || this.flipY) {
                           float scaleY = 1.0f;
                           if (this.flipX) {
                               scaleX = -1.0f;
                           } else {
                               scaleX = 1.0f;
                           }
                           if (this.flipY) {
                               scaleY = -1.0f;
                           }
                           canvas.scale(scaleX, scaleY, this.imageBounds.width() / 2.0f,
                                   this.imageBounds.height() / 2.0f);
                       }
                       this.bitmapPaint.setXfermode(this.srcInXfermode);
                       BitmapUtils.drawBitmapAntiAlias(canvas, this.bitmapBuffer.getBitmap(), 0.0f, 0.0f, this.bitmapPaint, true);
                       this.bitmapPaint.setXfermode(null);
                       this.bitmapPaint.setAlpha(255);
                       canvas.restore();
                   }
               } else if (currentMode == 3) {
                   canvas.save();
                   canvas.clipRect(0.0f, 0.0f, this.imageBounds.width(),
                           this.imageBounds.height());
                   // Every committed stroke is replayed in order, and eraser entries use
                   // eraserPaint. The live stroke follows unless the lasso tool is active.
                   Iterator<Brush> iterator = this.pathItems.iterator();
                   while (iterator.hasNext()) {
                       iterator.next().draw(canvas, this.bitmapPaint, this.eraserPaint, true);
                   }
                   if (this.brushMode != 2) {
                       this.pathItemBrush.draw(canvas, this.bitmapPaint, this.eraserPaint, true);
                   }
                   if (this.inverted) {
                       this.bitmapPaint.setXfermode(this.srcOutXfermode);
                       canvas.drawPaint(this.bitmapPaint);
                   }
                   canvas.drawColor(dimColor, PorterDuff.Mode.SRC_OVER);
                   this.bitmapPaint.setAlpha(this.bitmapAlpha);
                   if (this.flipX || this.flipY) {
                       float scaleY = 1.0f;
                       if (this.flipX) {
                           scaleX = -1.0f;
                       } else {
                           scaleX = 1.0f;
                       }
                       if (this.flipY) {
                           scaleY = -1.0f;
                       }
                       canvas.scale(scaleX, scaleY, this.imageBounds.width() / 2.0f,
                               this.imageBounds.height() / 2.0f);
                   }
                   this.bitmapPaint.setXfermode(this.srcInXfermode);
                   BitmapUtils.drawBitmapAntiAlias(canvas, this.bitmapBuffer.getBitmap(), 0.0f, 0.0f, this.bitmapPaint, true);
                   this.bitmapPaint.setXfermode(null);
                   this.bitmapPaint.setAlpha(255);
                   canvas.restore();
                   // The lasso outline is drawn after the clip is removed but still in image
                   // space, so it draws over the dimmed result.
                   if (this.brushMode == 2) {
                       this.curveTool.draw(canvas, this.scale);
                   }
               }
               // Back to view pixels for the handle, shape controls and guides.
               canvas.restore();
               if (this.mode == 3) {
                   int currentBrushMode = this.brushMode;
                   if (currentBrushMode == 1 || currentBrushMode == 3) {
                       BrushHandle brushHandle = this.brushHandle;
                       RectF handleBounds = this.imageBounds;
                       // The last argument is true while a stroke is being drawn.
                       brushHandle.draw(canvas, handleBounds.left, handleBounds.top, this.scale, this.pathItemBrush.isEmpty() ^ true);
                   }
               }
               if (this.mode == 2) {
                   GraphicShape graphicShape2 = this.shapeObject;
                   if (graphicShape2 != null) {
                       float overlayScale = this.scale;
                       RectF overlayBounds = this.imageBounds;
                       // The shape draws in view pixels, and its offset is imageBounds times
                       // scale.
                       graphicShape2.drawShape(canvas, overlayScale, overlayBounds.left * overlayScale,
                               overlayBounds.top * overlayScale, false);
                       SnapGuide snapGuide = this.rectTool;
                       float guideScale = this.scale;
                       RectF guideBounds = this.imageBounds;
                       snapGuide.draw(canvas, guideScale, guideBounds.left, guideBounds.top);
                   }
               }
           }
           canvas.restore();
           // The background pattern uses DST_OVER, so it is drawn last but shows behind all
           // content.
           this.valueLabel.drawLabel(canvas, width, height, this.bitmapAlpha);
           this.backgroundDrawable.setBounds(0, 0, width, height);
           this.backgroundDrawable.draw(canvas);
        }
    }
    
    /**
     * Lowest zoom: the image shrinks to half the view on its tighter axis, limited to 0.01..1. A
     * 4000x3000 image in a 1080x1920 view gives min(540/4000, 960/3000) = 0.135. Returns 1 when
     * view or image has no size.
     */
    private float getMinimumValueOfScale() {
        float halfWidth = getWidth() / 2.0f;
        float halfHeight = getHeight() / 2.0f;
        float imageWidth = this.imageRectInt.width();
        float imageHeight = this.imageRectInt.height();
        if (halfWidth <= 0.0f || halfHeight <= 0.0f || imageWidth <= 0.0f || imageHeight <= 0.0f) {
           return 1.0f;
        }
        return Math.min(Math.max(Math.min(halfWidth / imageWidth, halfHeight / imageHeight),
                0.01f), 1.0f);
    }
    
    /**
     * Finishes the gesture as cancelled, so no stroke or lasso is committed.
     */
    private boolean onTouchCancel(MotionEvent event) {
        finishTouch(event, true);
        return true;
    }
    
    /**
     * Records the start of a single-pointer gesture and starts the action for the mode. It returns
     * false when there is no bitmap or the mode is unknown, so the event goes on to View.
     */
    private boolean onTouchDown(MotionEvent event) {
        int handleResult;
        float brushX;
        float brushY;
        if (!isReady()) {
            return false;
        }
        float eventX = event.getX();
        float eventY = event.getY();
        float scaledX = eventX / this.scale;
        RectF rectF = this.imageBounds;
        float imageX = scaledX - rectF.left;
        float imageY = (eventY / this.scale) - rectF.top;
        saveTouchState(imageX, imageY, eventX, eventY);
        int currentMode = this.mode;
        if (currentMode == 1) {
            // A grabbed edge shows the magnifier. A grid-line hit keeps only 0x10, so the gesture
            // moves the whole rectangle. Any other touch clears the flags and pans.
            computeHitFlags(imageX, imageY);
            if (hasHitFlag(1) || hasHitFlag(2) || hasHitFlag(4) || hasHitFlag(8)) {
               showMagnifier(imageX, imageY);
               scheduleRedraw();
            } else if (hasHitFlag(16)) {
               this.hitFlags = 16;
               scheduleRedraw();
            } else {
               this.hitFlags = 0;
            }
            return true;
        } else if (currentMode == 2) {
            // The shape decides whether the touch grabs it; if not, onTouchMove pans the image.
            if (this.shapeObject != null && this.shapeObject.beginDrag(this.scale, imageX, imageY, eventX, eventY)) {
                invalidate();
            }
            return true;
        } else if (currentMode != 3) {
            return false;
        } else {
            int currentBrushMode = this.brushMode;
            if (currentBrushMode == 1) {
                // From the handle's answer, 1 starts a stroke at the mapped point with the size
                // converted to image pixels, and 0 only shows the magnifier.
                handleResult = this.brushHandle.onDown(imageX, imageY, this.scale);
                if (handleResult == 1) {
                    brushX = this.brushHandle.mapX(imageX);
                    brushY = this.brushHandle.mapY(imageY);
                    this.pathItemBrush.start(0, brushX, brushY, -1, ((float) this.brushSize) / this.scale, this.brushHardness);
                    showMagnifier(brushX, brushY);
                } else if (handleResult == 0) {
                    showMagnifier(this.brushHandle.mapX(imageX), this.brushHandle.mapY(imageY));
                }
            } else if (currentBrushMode == 2) {
                // The magnifier follows the lasso point shifted by the tool's offset.
                if (this.curveTool.onDown(imageX, imageY, this.scale)) {
                    showMagnifier(imageX + this.curveTool.getOffsetX(),
                            imageY + this.curveTool.getOffsetY());
                }
            } else if (currentBrushMode == 3) {
                handleResult = this.brushHandle.onDown(imageX, imageY, this.scale);
                if (handleResult == 1) {
                    brushX = this.brushHandle.mapX(imageX);
                    brushY = this.brushHandle.mapY(imageY);
                    // Type 1 starts an eraser stroke with the eraser size and hardness.
                    this.pathItemBrush.start(1, brushX, brushY, -1,
                            ((float) this.eraserSize) / this.scale, this.eraserHardness);
                    showMagnifier(brushX, brushY);
                } else if (handleResult == 0) {
                    showMagnifier(this.brushHandle.mapX(imageX), this.brushHandle.mapY(imageY));
                }
            }
            return true;
        }
    }
    
    /**
     * Handles a move for the active gesture: crop edge or rectangle drag, shape drag or pan,
     * brush, eraser and lasso strokes, or pinch zoom.
     */
    private boolean onTouchMove(MotionEvent event) {
        if (!isReady()) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        float scaledX = x / this.scale;
        RectF bounds = this.imageBounds;
        x = scaledX - bounds.left;
        y = (y / this.scale) - bounds.top;
        int state = this.touchState;
        if (state == 1) {
            int currentMode = this.mode;
            if (currentMode == 1) {
                // moveCropRect returns true when an edge was grabbed.
                if (moveCropRect(x, y)) {
                    moveMagnifier(x, y);
                } else if (hasHitFlag(16)) {
                    Point point = this.startRectPoint;
                    float rectMovedX = point.x + (x - this.touchStartPoint.x);
                    float rectMovedY = point.y + (y - this.touchStartPoint.y);
                    // The rectangle's left/top follow the finger from their start point, limited
                    // so it stays inside allowedRect. For a 300-wide crop in 0..1000, left is
                    // limited to 0..700.
                    float clampedX = Math.min(Math.max(rectMovedX, this.allowedRect.left),
                            this.allowedRect.right - this.tempCropRect.width());
                    float clampedY = Math.min(Math.max(rectMovedY, this.allowedRect.top),
                            this.allowedRect.bottom - this.tempCropRect.height());
                    int deltaX = (int) clampedX - this.tempCropRect.left;
                    int deltaY = (int) clampedY - this.tempCropRect.top;
                    // An unchanged integer position causes no redraw.
                    if (!(deltaX == 0 && deltaY == 0)) {
                        this.cropRect.offset(deltaX, deltaY);
                        scheduleRedraw();
                    }
                } else {
                    panImage(x, y);
                }
            } else if (currentMode == 2) {
                // If the shape consumes the drag it redraws; otherwise the drag pans the image.
                if (this.shapeObject != null && this.shapeObject.handleDrag(this.scale, x, y)) {
                    scheduleRedraw();
                    return true;
                }
                panImage(x, y);
            } else if (currentMode == 3) {
                int currentBrushMode = this.brushMode;
                if (currentBrushMode == 1 || currentBrushMode == 2 || currentBrushMode == 3) {
                   float diffX = Math.abs(x - this.lastTouchPoint.x);
                   float diffY = Math.abs(y - this.lastTouchPoint.y);
                   // dragSlop 12 at scale 3 gives 4 image pixels. Moves smaller on both axes are
                   // ignored, and lastTouchPoint stays put so small steps add up.
                   float dragSlop = this.dragSlop / this.scale;
                   boolean moved = true;
                   if (diffX < dragSlop && diffY < dragSlop) {
                      moved = false;
                   }
                   if (moved) {
                      if (this.brushMode == 2) {
                         this.curveTool.onMove(x, y, this.scale);
                         moveMagnifier(x + this.curveTool.getOffsetX(), y + this.curveTool.getOffsetY());
                      } else {
                         int handleResult = this.brushHandle.onMove(x, y, this.scale);
                         if (handleResult == 1) {
                             float prevX = this.brushHandle.mapX(this.lastTouchPoint.x);
                             float prevY = this.brushHandle.mapY(this.lastTouchPoint.y);
                             float newX = this.brushHandle.mapX(x);
                             float newY = this.brushHandle.mapY(y);
                             // A quadratic segment with its control point at the previous point
                             // and its end at the midpoint smooths the stroke.
                             this.pathItemBrush.quadTo(prevX, prevY, (prevX + newX) / 2.0f, (prevY + newY) / 2.0f);
                             moveMagnifier(newX, newY);
                         } else if (handleResult == 0) {
                             moveMagnifier(this.brushHandle.mapX(x), this.brushHandle.mapY(y));
                         }
                      }
                      this.lastTouchPoint.x = x;
                      this.lastTouchPoint.y = y;
                      scheduleRedraw();
                   }
                } else if (currentBrushMode == 4) {
                   panImage(x, y);
                }
            }
            return true;
        }
        // Pinch zoom works in crop mode, shape mode and with the pan tool.
        if (state == 2) {
            int currentMode = this.mode;
            if (currentMode == 1 || currentMode == 2 || (currentMode == 3 && this.brushMode == 4)) {
                zoomByPinch(event);
            }
            return true;
        }
        return false;
    }
    
    /**
     * A second pointer ends a shape interaction. In modes that zoom, it starts a pinch when the
     * pointers are farther apart than minPinchDistance; otherwise the single-pointer state stays.
     */
    private boolean onPointerDown(MotionEvent event) {
        if (!isReady()) {
            return false;
        }
        if (this.mode == 2) {
            if (this.shapeObject != null) {
                this.shapeObject.finishInteraction();
            }
        }
        // A further pointer during a pinch is not handled here.
        if (this.touchState == 2) {
            return false;
        }
        int currentMode = this.mode;
        if (currentMode == 1 || currentMode == 2 || (currentMode == 3 && this.brushMode == 4)) {
            this.pinchDistance = spanBetweenPointers(event);
            if (this.pinchDistance > this.minPinchDistance) {
                computeMidpoint(this.pinchCenter, event);
                PointF pointF = this.startOffset;
                PointF pointF2 = this.center;
                pointF.set(pointF2.x, pointF2.y);
                this.startRectPoint.set(this.cropRect.left, this.cropRect.top);
                this.touchState = 2;
            }
            return true;
        }
        return false;
    }
    
    /**
     * When one of two pointers lifts, the gesture restarts as a single-pointer gesture from the
     * remaining pointer, so panning continues without a jump.
     */
    private boolean onPointerUp(MotionEvent event) {
        // continue with a pointer that is still down
        int remainingIndex;
        // The upper byte of the action holds the index of the lifted pointer; if index 0 lifted,
        // the other pointer is index 1.
        if (((event.getAction() & 0xff00) >> 8) == 0) {
           remainingIndex = 1;
        } else {
           remainingIndex = 0;
        }
        float eventX = event.getX(remainingIndex);
        float eventY = event.getY(remainingIndex);
        float scaledX = eventX / this.scale;
        RectF bounds = this.imageBounds;
        float imageX = scaledX - bounds.left;
        float imageY = (eventY / this.scale) - bounds.top;
        saveTouchState(imageX, imageY, eventX, eventY);
        this.hitFlags = 0;
        invalidate();
        return true;
    }
    
    private boolean onTouchUp(MotionEvent event) {
        finishTouch(event, false);
        return true;
    }
    
    /**
     * Moves the grabbed crop edges to the finger, keeping a minimum size and staying inside
     * allowedRect. Returns true if any edge was grabbed, even when it did not move.
     */
    private boolean moveCropRect(float eventX, float eventY) {
        // Minimum crop size is twice handleSize in view pixels, so handleSize 30 at scale 1.5
        // gives 40 image pixels.
        float dragSlop = (this.handleSize * 2.0f) / this.scale;
        this.tempCropRect.set(this.cropRect);
        boolean hit = false;
        // Left is checked before right and top before bottom, so on a crop narrow enough to hit
        // both edges, left and top win.
        if (hasHitFlag(1)) {
            this.tempCropRect.left = (int) Math.max(
                    Math.min(eventX + this.touchRect.left,
                            this.tempCropRect.right - dragSlop), this.allowedRect.left);
            hit = true;
        } else if (hasHitFlag(4)) {
            this.tempCropRect.right = (int) Math.min(
                    Math.max(eventX + this.touchRect.right,
                            this.tempCropRect.left + dragSlop), this.allowedRect.right);
            hit = true;
        }
        if (hasHitFlag(2)) {
            this.tempCropRect.top = (int) Math.max(
                    Math.min(eventY + this.touchRect.top,
                            this.tempCropRect.bottom - dragSlop), this.allowedRect.top);
            hit = true;
        } else if (hasHitFlag(8)) {
            this.tempCropRect.bottom = (int) Math.min(
                    Math.max(eventY + this.touchRect.bottom,
                            this.tempCropRect.top + dragSlop), this.allowedRect.bottom);
            hit = true;
        }
        if (!this.tempCropRect.equals(this.cropRect)) {
            this.cropRect.set(this.tempCropRect);
            scheduleRedraw();
        }
        return hit;
    }
    
    /**
     * Distance between the first two pointers; MotionEvent throws IllegalArgumentException for a
     * bad pointer index, and 0 is returned then, which callers treat as too close to pinch.
     */
    private float spanBetweenPointers(MotionEvent event) {
        try {
            float dx = event.getX(0) - event.getX(1);
            float dy = event.getY(0) - event.getY(1);
            return (float) Math.sqrt((dx * dx) + (dy * dy));
        } catch (IllegalArgumentException e) {
            Logger.error(e);
            return 0.0f;
        }
    }
    
    /**
     * Starts a single-pointer gesture: records start points, scale, center and crop corner, and
     * sets touchState to 1.
     */
    private void saveTouchState(float imageX, float imageY, float screenX, float screenY) {
        this.touchStartPoint.set(imageX, imageY);
        this.touchStartScreen.set(screenX, screenY);
        this.lastTouchPoint.set(this.touchStartPoint);
        this.startScale = this.scale;
        this.startOffset.set(this.center.x, this.center.y);
        this.startRectPoint.set(this.cropRect.left, this.cropRect.top);
        this.touchState = 1;
    }

    /**
     * Rebuilds imageBounds only when the view has a size.
     */
    private void refreshImage() {
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        if (viewWidth > 0 && viewHeight > 0) {
            updateImageRect(viewWidth, viewHeight);
        }
    }

    /**
     * View 1000 wide at scale 2 shows 500 image pixels; with center.x 300, left = 250 - 300 = -50,
     * so screen x 400 maps to 400/2 + 50 = 250.
     */
    private void updateImageRect(int viewWidth, int viewHeight) {
        float currentScale = this.scale;
        float visibleW = this.visibleWidth = viewWidth / currentScale;
        float visibleH = this.visibleHeight = viewHeight / currentScale;
        RectF rect = this.imageRect;
        PointF pointF = this.center;
        rect.left = visibleW / 2.0f - pointF.x;
        rect.top = visibleH / 2.0f - pointF.y;
        rect.right = rect.left + this.imageRectInt.width();
        rect.bottom = rect.top + this.imageRectInt.height();
        RectF bounds = this.imageBounds;
        if (rect.left != bounds.left || rect.top != bounds.top || rect.right != bounds.right
                || rect.bottom != bounds.bottom) {
            bounds.set(rect);
        }
    }
    
    /**
     * Zooms by the ratio of current to starting pointer distance, keeping the image point under
     * the first pinch midpoint where it was.
     */
    private boolean zoomByPinch(MotionEvent event) {
        float span = spanBetweenPointers(event);
        if (span > this.minPinchDistance) {
            float ratio = span / this.pinchDistance;
            // Simplifies to pinchCenter - (pinchCenter - startOffset) / ratio; with start 500,
            // pinch 700 and ratio 2 the center becomes 600.
            float cx = this.startOffset.x - ((this.pinchCenter.x - this.startOffset.x) / ratio
                    + this.startOffset.x - this.pinchCenter.x);
            float cy = this.startOffset.y - ((this.pinchCenter.y - this.startOffset.y) / ratio
                    + this.startOffset.y - this.pinchCenter.y);
            float newScale = Math.min(Math.max(this.startScale * ratio, this.minScale),
                    this.maxScale);
            // An unchanged scale, for example one already at a limit, leaves the center alone.
            if (newScale != this.scale) {
                this.scale = newScale;
                clampCenter(cx, cy);
                scheduleRedraw();
            }
        }
        return true;
    }
    
    /**
     * Writes the part of the image visible in the view, less handle margins. When the view has no
     * size or shows no image, it writes a 1x1 rectangle at the center.
     */
    private void computeVisibleRect(Rect rect) {
        int viewWidth = getWidth() - (this.handleSize * 2);
        int viewHeight = getHeight() - (this.handleSize * 2);
        float left;
        float top;
        float right;
        float bottom;
        if (viewWidth <= 0 || viewHeight <= 0) {
            left = this.center.x;
            top = this.center.y;
            rect.set((int) left, (int) top, ((int) left) + 1, ((int) top) + 1);
            return;
        }
        // At scale 2 an inner width of 760 shows 380 image pixels, 190 on each side of center.
        float visibleHalfWidth = viewWidth / this.scale / 2.0f;
        float visibleHalfHeight = viewHeight / this.scale / 2.0f;
        left = this.center.x - visibleHalfWidth;
        top = this.center.y - visibleHalfHeight;
        right = left + (visibleHalfWidth * 2.0f);
        bottom = top + (visibleHalfHeight * 2.0f);
        if (left >= this.imageRectInt.right
                || this.imageRectInt.left >= right
                || top >= this.imageRectInt.bottom
                || this.imageRectInt.top >= bottom) {
            left = this.center.x;
            top = this.center.y;
            right = left + 1.0f;
            bottom = top + 1.0f;
        } else {
            left = Math.max(left, this.imageRectInt.left);
            top = Math.max(top, this.imageRectInt.top);
            right = Math.min(right, this.imageRectInt.right);
            bottom = Math.min(bottom, this.imageRectInt.bottom);
        }
        rect.set((int) left, (int) top, (int) right, (int) bottom);
    }
    
    /**
     * Scale that fits rect into the view less margins, limited to minScale..maxScale. Empty sides
     * count as 1 pixel, so a zero-width rect does not divide by zero.
     */
    private float computeFitScale(Rect rect) {
        int viewWidth = getWidth() - (this.handleSize * 2);
        int viewHeight = getHeight() - (this.handleSize * 2);
        if (viewWidth <= 0 || viewHeight <= 0) {
            return 1.0f;
        }
        return Math.min(Math.max(Math.min((float) viewWidth / Math.max(rect.width(), 1),
                        (float) viewHeight / Math.max(rect.height(), 1)), this.minScale),
                this.maxScale);
    }

    /**
     * Loads sizes and colors, then builds paints, tools and the background. reset runs last
     * because it uses the tools built here.
     */
    private void initialize(Context context) {
        setBackgroundColor(Color.BLACK);
        this.handleSize = ResourceUtils.getDimensionPixelSize(context, DimenIds.handleSize);
        this.dragSlop = ResourceUtils.getDimensionPixelSize(context, DimenIds.dragSlop);
        this.minPinchDistance = ResourceUtils.getDimensionPixelSize(context, DimenIds.minPinchDistance);
        this.crossArmLength = ResourceUtils.dpToPx(context, 5);

        this.outlineColor = ResourceUtils.getColor(context, ColorIds.outline);
        this.normalHandleColor = ResourceUtils.getColor(context, ColorIds.handleNormal);
        this.activeHandleColor = ResourceUtils.getColor(context, ColorIds.handleActive);
        this.outlineWidth = ResourceUtils.getOuterStrokeWidth(context);
        this.handleStrokeWidth = ResourceUtils.getStrokeWidth(context);
        this.labelBackgroundColor = ResourceUtils.getColor(context, ColorIds.labelBackground);
        this.labelTextColor = ResourceUtils.getColor(context, ColorIds.labelText);

        this.bitmapBuffer = new BitmapHolder(context);
        this.magnifier = new Loupe(context);

        // DST_OVER draws the pattern behind what the view has already drawn.
        this.backgroundDrawable = PatternDrawable.createWithXfermode(
                context,
                1,
                new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));

        // White fill or stroke used to draw masks; drawContent switches its style, shader, mask
        // filter and xfermode and puts them back.
        Paint bmpPaint = new Paint();
        bmpPaint.setAntiAlias(true);
        bmpPaint.setDither(false);
        bmpPaint.setFilterBitmap(true);
        bmpPaint.setColor(0xffffffff);
        bmpPaint.setStyle(Paint.Style.STROKE);
        bmpPaint.setStrokeJoin(Paint.Join.ROUND);
        bmpPaint.setStrokeCap(Paint.Cap.ROUND);
        bmpPaint.setStrokeWidth(0.0f);
        this.bitmapPaint = bmpPaint;

        // Paint with the CLEAR mode passed to Brush.draw for eraser entries.
        Paint eraPaint = new Paint();
        eraPaint.setAntiAlias(true);
        eraPaint.setDither(false);
        eraPaint.setFilterBitmap(true);
        eraPaint.setColor(0xffffffff);
        eraPaint.setStyle(Paint.Style.STROKE);
        eraPaint.setStrokeJoin(Paint.Join.ROUND);
        eraPaint.setStrokeCap(Paint.Cap.ROUND);
        eraPaint.setStrokeWidth(0.0f);
        // clearXfermode is set here even though it is declared below, because field initializers
        // run before the constructor body.
        eraPaint.setXfermode(this.clearXfermode);
        this.eraserPaint = eraPaint;

        Paint strPaint = new Paint();
        strPaint.setAntiAlias(true);
        strPaint.setDither(false);
        strPaint.setFilterBitmap(true);
        strPaint.setStyle(Paint.Style.STROKE);
        this.strokePaint = strPaint;

        Paint txtPaint = new Paint();
        txtPaint.setAntiAlias(true);
        txtPaint.setDither(false);
        txtPaint.setFilterBitmap(true);
        txtPaint.setColor(this.labelTextColor);
        txtPaint.setStyle(Paint.Style.FILL);
        txtPaint.setTextSize(ResourceUtils.dpToPx(context, 14));
        this.textPaint = txtPaint;

        // The live stroke records its points so committed copies carry them.
        this.pathItemBrush = new Brush(context, -1, 0.0f, 0);
        this.pathItemBrush.setRecording(true);

        this.curveTool = new CurveTool(context);
        this.curveTool.setRecording(true);

        this.brushHandle = new BrushHandle(context);
        this.rectTool = new RectTool(context);
        this.valueLabel = new ValueLabel(context);

        reset();
    }

    private final PorterDuffXfermode clearXfermode = new PorterDuffXfermode(
            PorterDuff.Mode.CLEAR);
    private final PorterDuffXfermode dstAtopXfermode = new PorterDuffXfermode(
            PorterDuff.Mode.DST_ATOP);
    private final PorterDuffXfermode srcInXfermode = new PorterDuffXfermode(
            PorterDuff.Mode.SRC_IN);
    private final PorterDuffXfermode srcOutXfermode = new PorterDuffXfermode(
            PorterDuff.Mode.SRC_OUT);

    /**
     * Action codes are MotionEvent's: 0 down, 1 up, 2 move, 3 cancel, 5 pointer down, 6 pointer
     * up. Down sets touching; up and cancel clear it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action != 0) {
            if (action != 1) {
                if (action != 2) {
                    if (action != 3) {
                        if (action != 5) {
                            if (action == 6) {
                                if (onPointerUp(event)) {
                                    return true;
                                }
                            }
                        } else if (onPointerDown(event)) {
                            return true;
                        }
                    } else {
                        this.touching = false;
                        if (onTouchCancel(event)) {
                            return true;
                        }
                    }
                } else if (onTouchMove(event)) {
                    return true;
                }
            } else {
                this.touching = false;
                if (onTouchUp(event)) {
                    return true;
                }
            }
        } else {
            this.touching = true;
            if (onTouchDown(event)) {
                return true;
            }
        }
        // Events the handlers decline go on to View's own handling.
        return super.onTouchEvent(event);
    }

    /**
     * On a size change, minScale is recomputed for the new size, and scale and center are limited
     * to match.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            float minimumValueOfScale = getMinimumValueOfScale();
            this.minScale = minimumValueOfScale;
            this.scale = Math.min(Math.max(this.scale, minimumValueOfScale), this.maxScale);
            clampCenter(this.center.x, this.center.y);
        }
    }

    /**
     * Drawing runs under drawingLock, so a bitmap swap in setBitmap or clear cannot happen in the
     * middle of a frame.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (this.drawingLock) {
            drawContent(canvas);
        }
    }

    private boolean isReady() {
        synchronized (this.drawingLock) {
           return this.bitmapBuffer.hasBitmap();
        }
    }

    /**
     * Message 100 is the redraw request. Other queued 100 messages are removed first, so a burst
     * of requests leads to one invalidate.
     */
    @Override
    public void onMessage2(WeakHandler weakHandler, Message message) {
        if (weakHandler == this.messageHandler) {
            int what = message.what;
            if (what == 100) {
                weakHandler.removeMessages(what);
                invalidate();
            }
        }
    }

    /**
     * Asks for a redraw about 16 ms later through messageHandler.
     */
    public void scheduleRedraw() {
        this.messageHandler.sendEmptyMessageDelayed(100, 16L);
    }

    /**
     * Marks a touch in progress and redraws, which changes the input to the filtering choice;
     * repeated calls do nothing.
     */
    public void beginTouch() {
        if (!this.touching) {
            this.touching = true;
            scheduleRedraw();
        }
    }

    /**
     * Ends the touching state and redraws.
     */
    public void endTouch() {
        if (this.touching) {
            this.touching = false;
            scheduleRedraw();
        }
    }
}
