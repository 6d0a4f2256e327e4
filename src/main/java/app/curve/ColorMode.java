/*
 * Keeps the current image in a BitmapHolder, and every edit follows one path. setActivePanel makes
 * a panel active and enterTool prepares its state, including a working copy for the painting
 * tools. Touches and setters change that state, then saveToFile renders the result and commit
 * stores it in the pool as a new undo step. The painting tools keep their own short undo stack of
 * bitmap copies, which leaveTool throws away; it is separate from the image history. Events are
 * delivered on the main thread and filtered by type, panel id bits and panel name. The object
 * layers live in a LayerManager, are drawn over the image while the active id has bit 1 or 128,
 * and are auto-saved through AutoFileSaver.
 */
package app.curve;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.UUID;

import app.compat2.UriStreams;
import app.core.ActivityResult;
import app.exif.Resolution;
import app.image.BitmapSession;
import app.shape.BaseShape;
import app.shape.BlendModeSetting;
import app.shape.Brush;
import app.shape.ColorAdjustment;
import app.shape.GraphicShape;
import app.shape.LayerManager;
import app.shape.ShapeGradient;
import app.storage2.AutoFileSaver;
import filter.ImageFilter;
import lib.exception.LException;
import lib.image.bitmap.BitmapHolder;
import lib.image.bitmap.BitmapUtils;
import lib.image.bitmap.LBitmapCodec;
import lib.image.bitmap.SvgSource;
import lib.image.filter.jni.LNativeFilter;
import logging.Logger;

/**
 * The photo view of the editor. It shows the image with zoom and pan, keeps the undo history in a
 * BitmapPool, runs the tool of the active panel (its id is the panel id: 2 colour, 4 filter,
 * 8 drawing, 16 pixel, 32 clone, 64 cutout, 128 objects, 256 rotation, 512 crop, 1024 resize), and
 * tells the panels through EditEvent types (see EditEvent.TYPE_NAMES).
 */
public class ColorMode extends View implements AutoFileSaver.DataProvider {

    public interface EditListener {
        void onEvent(EditEvent event);
    }

    public interface ErrorListener {
        void onError(LException e);
    }

    /** What prepareRestore read from a saved state; restore and finishRestore act on it. */
    public static class RestoreResult {
        /**
         * The pool part read by prepareRestore; restore applies it and decodes its active step
         * into the holder.
         */
        private BitmapPool.PoolSnapshot pool;
        private ImageInfo.ImageInfoState info;
        private boolean modified;
        /**
         * Copies the read-only flag found in the bundle.
         */
        public boolean needsReload;

        /**
         * False when the pool snapshot or the info state is null.
         */
        public boolean isComplete() {
            return pool != null && info != null;
        }
    }

    /**
     * One registration from addEventListener. The list keeps duplicates, so a target registered
     * twice hears each event twice.
     */
    private static class Listener {
        final String name;
        final int id, type;
        final EditListener target;

        Listener(String name, int id, int type, EditListener target) {
            this.name = name;
            this.id = id;
            this.type = type;
            this.target = target;
        }
    }

    // image, history and file
    private final BitmapHolder holder;
    /**
     * Holds the image that compare mode shows beside the current one; it is freed whenever compare
     * mode is off or the image changes.
     */
    private final BitmapHolder compareHolder;
    private final BitmapPool pool = new BitmapPool();
    private final ImageInfo imageInfo = new ImageInfo();
    private final AutoFileSaver autoSaver;
    private final LayerManager objects;
    private final ColorAdjustment colorTuner = new ColorAdjustment();
    private final ArrayList<Listener> listeners = new ArrayList<>();
    private ErrorListener errorListener;
    private LoadBitmapInfo pendingLoad;
    /**
     * 256 MiB by default. It also bounds loads, because inspectUri passes it to LoadBitmapInfo.
     */
    private long maxMemorySize = 256L << 20;
    /**
     * With keepAutoSave on, saveChanges writes the layers' auto-save file; with it off,
     * saveChanges deletes that file.
     */
    private boolean modified, readOnly, keepAutoSave = true;
    private String autoSaveId;

    // view state
    private final Matrix matrix = new Matrix();
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * offsetX and offsetY are the screen position of the image's top left corner. A scale of 0
     * means not yet fitted, and updateFit replaces it with the fit scale. minScale is recomputed
     * on every fit.
     */
    private float scale = 0, minScale = 1, maxScale = 3, offsetX, offsetY;
    /**
     * While fitRequested is true, every updateFit (on a size change or a new image) fits the image
     * again. Any pan or zoom clears it.
     */
    private boolean fitRequested = true, previewing, showOriginal;
    /**
     * viewMode 2 is compare. compareMode 2 (split) is the default way to compare.
     */
    private int viewMode = 1, compareMode = 2;
    private final Loupe loupe;

    // background
    private int backgroundMode = 1, checkerScale = 100, canvasColor = Color.BLACK;
    /**
     * ARGB pairs; the string setters and getters read and write them as two hex words.
     */
    private final int[] checkerColors = {0xFFFFFFFF, 0xFFCCCCCC};
    private final int[] gridColors = {0x80000000, 0x80FFFFFF};
    /**
     * The grid cell size is in image pixels. The align values choose where the first line falls:
     * below 0 at the edge, 0 centred, above 0 at the far end.
     */
    private int gridWidth = 32, gridHeight = 32, gridAlignX, gridAlignY;
    private String interpolationMode = "";

    // active panel and its tool
    private String activeName;
    private int activeId;
    /**
     * The curve or level tool gets the first say over every press.
     */
    private BaseTool overlayController;
    private BaseShape overlayObject;
    private boolean overlayEnabled = true;
    private String overlayGuide, overlayHandles = "";
    /**
     * pickLoupe decides whether a colour pick shows the loupe as a magnifier.
     */
    private boolean pickActive, pickLoupe;
    /** Working copy of the image for the painting tools, and the image as the tool found it. */
    private Bitmap edit, base;
    /**
     * Each list holds at most 10 bitmap copies of the tool target and owns them; pushToolStep,
     * stepTool and clearToolHistory recycle what they drop.
     */
    private final ArrayList<Bitmap> toolUndo = new ArrayList<>(), toolRedo = new ArrayList<>();

    public ColorMode(Context context) {
        this(context, null);
    }

    public ColorMode(Context context, AttributeSet attrs) {
        super(context, attrs);
        holder = new BitmapHolder(context);
        compareHolder = new BitmapHolder(context);
        objects = new LayerManager(context);
        objects.setTextTool(imageInfo.getDisplay());
        // The layer panel, the layers' history and loading tell the object panel through event 17.
        objects.setLayerListener(new LayerManager.LayerListener() {
            @Override
            public void onSelectionChanged() {
                objectsChanged();
            }

            @Override
            public void onEditStarted() {
            }

            @Override
            public void onLoaded(int mode, boolean added) {
                objectsChanged();
            }

            @Override
            public void onHistoryChanged(int undoCount, int redoCount) {
                objectsChanged();
            }

            @Override
            public void onEditFinished() {
            }

            @Override
            public void onSizeChanged(int width, int height) {
            }

            @Override
            public void onContentChanged() {
                objectsChanged();
            }
        });
        // Assigned here although the field is declared among the filter fields; final fields
        // without an initializer have to be set in the constructor.
        brushHandle = new BrushHandle(context);
        shapeGuide = new RectTool(context);
        loupe = new Loupe(context);
        autoSaver = new AutoFileSaver(context, this);
        linePaint.setStyle(Paint.Style.STROKE);
        // Each change to a colour adjustment becomes event 6, with the new value as argInt and the
        // adjustment's name as argObject.
        colorTuner.setListener(new ColorAdjustment.OnValueChangeListener() {
            @Override
            public void onValueChanged(String name, int value) {
                fire(6, 0, 0, value, 0, name);
                postInvalidate();
            }
        });
    }

    // ---------------------------------------------------------------- events

    /**
     * A listener gets events of its type while the active panel's id shares a bit with id, so
     * 65535 listens whatever panel is active.
     */
    public void addEventListener(String name, int id, int type, EditListener listener) {
        listeners.add(new Listener(name, id, type, listener));
    }

    public void setErrorListener(ErrorListener listener) {
        errorListener = listener;
    }

    /**
     * The event takes the panel name and id at the moment fire is called, not when it is
     * delivered. A posted event therefore still goes to the panel that caused it, even if another
     * panel became active in between.
     */
    private void fire(final int type, int w, int h, int argInt, float argFloat, Object argObject) {
        final EditEvent event = new EditEvent(type, activeName, w, h, argInt, argFloat, argObject);
        final String name = activeName;
        final int id = activeId;
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // Iterates over a copy, so a listener can add listeners while the event is
                // delivered. An exception in one listener is logged and the others still run.
                for (Listener l : new ArrayList<>(listeners)) {
                    // A named listener hears only its own panel; a null name hears every panel of its ids.
                    if (l.type == type && (l.id & id) != 0 && (l.name == null || l.name.equals(name))) {
                        try {
                            l.target.onEvent(event);
                        } catch (Exception e) {
                            Logger.error(e);
                        }
                    }
                }
            }
        };
        // Runs at once on the main thread; from any other thread it is posted to the view's queue.
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else post(r);
    }

    /**
     * Stamps the event with the image size as read at this moment.
     */
    private void fireSize(int type, int argInt, Object argObject) {
        fire(type, getBitmapWidth(), getBitmapHeight(), argInt, 0, argObject);
    }

    // ---------------------------------------------------------------- image and info

    public Bitmap getBitmap() {
        return holder.getBitmap();
    }

    public Bitmap.Config getBitmapConfig() {
        return holder.getConfig();
    }

    public int getBitmapWidth() {
        return holder.getWidth();
    }

    public int getBitmapHeight() {
        return holder.getHeight();
    }

    public String getBitmapId() {
        return imageInfo.getPath();
    }

    public ImageInfo getImageInfo() {
        return imageInfo;
    }

    public boolean isLoaded() {
        return holder.hasBitmap();
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    public void setCurrentDensityHolder(Resolution density) {
        imageInfo.getMetadata().getOutputDensity().copyFrom(density);
    }

    public long getMaxMemorySize() {
        return maxMemorySize;
    }

    public void setMaxMemorySize(long size) {
        maxMemorySize = size;
    }

    /** The largest pixel count an edit may produce: the image and one copy in ARGB_8888. */
    public long getMaxResizePixels() {
        // With the default of 268,435,456 bytes this gives 33,554,432 pixels, for example 8192 ×
        // 4096.
        return maxMemorySize / 8;
    }

    public void setMaxRecent(int max) {
        RecentPhotos.getInstance().applyRecentMax(max);
    }

    public void setUndoEnabled(int storeType) {
        pool.setMode(storeType);
    }

    public void setUndoStoreEngineLosslessThreshold(long pixels) {
        pool.setMaxPixels(pixels);
    }

    // ---------------------------------------------------------------- loading

    /** Reads the format and size of an image without decoding it. */
    public LoadBitmapInfo inspectUri(Uri uri) throws LException {
        Context context = getContext();
        LBitmapCodec.ImageFormat format;
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        try (InputStream in = new BufferedInputStream(UriStreams.openInputStream2(context, uri))) {
            // The mark holds 64 KiB. If detectFormat reads further than that, reset throws and the
            // error is rethrown as LException.
            in.mark(1 << 16);
            format = LBitmapCodec.detectFormat((BufferedInputStream) in);
            in.reset();
            // With inJustDecodeBounds set, only the out fields are filled; no pixels are decoded.
            BitmapFactory.decodeStream(in, null, o);
        } catch (Exception e) {
            throw LException.wrap(e);
        }
        // The max calls keep the size at 1×1 or more when the bounds could not be read. The info
        // stays in pendingLoad until setNewImage or clearPending drops it.
        pendingLoad = new LoadBitmapInfo(uri, format, Math.max(o.outWidth, 1), Math.max(o.outHeight, 1), maxMemorySize);
        return pendingLoad;
    }

    public void applyLoad(LoadBitmapInfo info, boolean readOnly) throws LException {
        Context context = getContext();
        // Decodes with the config and sample size that LoadBitmapInfo chose. A null result is an
        // error.
        Bitmap bm = BitmapUtils.decodeUri(context, info.getUri(), info.getConfig(), info.getSampleSize(), true, null);
        if (bm == null) throw new LException("decode: " + info.getUri());
        imageInfo.loadFile(context, info.getUri(), info.getWidth(), info.getHeight());
        // The EXIF orientation is written into the pixels. When that makes a new bitmap, the
        // unturned decode is recycled.
        Bitmap oriented = BitmapUtils.applyExifOrientation(bm, imageInfo.getMetadata().getOrientation());
        if (oriented != bm) bm.recycle();
        // An opened file starts unmodified. Its read-only flag is kept and saved with the instance
        // state.
        setNewImage(oriented, readOnly, false);
    }

    /**
     * Draws the SVG source at the given size over the background colour, then takes the result as
     * a new, unmodified image.
     */
    public void applyResize(SvgSource source, int width, int height, int backgroundColor) throws LException {
        Bitmap bm = BitmapUtils.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        source.drawOnto(bm, backgroundColor);
        imageInfo.loadUri(source.getUri(), width, height);
        setNewImage(bm, false, false);
    }

    /** A uri for createFromUri that describes a new blank image. */
    public static Uri createImageUri(String scheme, String authority, String name, int width, int height, int color,
                                     ShapeGradient gradient, Resolution density) {
        // The whole description travels in query parameters. An empty gradient or density means
        // there is none.
        return new Uri.Builder().scheme(scheme).authority(authority).appendPath(name)
                .appendQueryParameter("w", "" + width).appendQueryParameter("h", "" + height)
                .appendQueryParameter("color", "" + color)
                .appendQueryParameter("gradient", gradient != null ? gradient.toSpecString() : "")
                .appendQueryParameter("density", density != null ? density.serialize() : "").build();
    }

    public void createFromUri(Uri uri) throws LException {
        // Reads back what createImageUri wrote. A missing or non-numeric w, h or color throws
        // NumberFormatException, not LException.
        int w = Integer.parseInt(uri.getQueryParameter("w")), h = Integer.parseInt(uri.getQueryParameter("h"));
        Bitmap bm = BitmapUtils.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Paint p = new Paint();
        p.setColor(Integer.parseInt(uri.getQueryParameter("color")));
        String spec = uri.getQueryParameter("gradient");
        if (spec != null && !spec.isEmpty()) {
            ShapeGradient g = new ShapeGradient();
            g.parseSpec(spec);
            // The gradient shader spans the whole canvas at the gradient's own angle; without a
            // gradient the solid colour fills it.
            p.setShader(g.getShader(0, 0, w, h, g.getAngle()));
        }
        new Canvas(bm).drawRect(0, 0, w, h, p);
        imageInfo.loadUri(uri, w, h);
        String density = uri.getQueryParameter("density");
        if (density != null && !density.isEmpty()) imageInfo.getMetadata().getOutputDensity().parse(density);
        // A new blank image counts as modified from the start, unlike a loaded file.
        setNewImage(bm, false, true);
    }

    /** Opens a photo kept by the recent list from its store file. */
    public void openRecent(Uri uri) throws LException {
        String path = null;
        // Scans every recent item; when several share the uri, the last one wins.
        for (Object o : RecentPhotos.getInstance().listPhotos(getContext())) {
            if (uri.equals(((RecentPhotos.PhotoItem) o).uri)) path = ((RecentPhotos.PhotoItem) o).path;
        }
        if (path == null || !holder.restore(path, true)) throw new LException("restore: " + uri);
        imageInfo.loadUri(uri, holder.getWidth(), holder.getHeight());
        setNewImage(holder.releaseBitmap(), false, false);
    }

    public void clearPending() {
        pendingLoad = null;
    }

    /** Drops the image and its history. */
    public void clear() {
        // The tool is left first, so its working copy is recycled before the image it was copied
        // from.
        leaveTool();
        holder.recycle();
        compareHolder.recycle();
        pool.reset();
        modified = false;
        fireSize(4, 0, null);
        postInvalidate();
    }

    /**
     * The steps run in this order for a reason. The old tool is left while its image is still in
     * the holder. The pool is reset before the new image becomes its first entry, and the layer
     * canvas takes the new size before anything is drawn.
     */
    private void setNewImage(Bitmap bm, boolean readOnly, boolean modified) {
        leaveTool();
        holder.setBitmap(bm);
        compareHolder.recycle();
        this.readOnly = readOnly;
        this.modified = modified;
        pool.reset();
        // This first entry is what hasOriginal(true) and compare mode with fromFirst show.
        pool.acquire(holder);
        objects.reset();
        objects.setCanvasSize(bm.getWidth(), bm.getHeight());
        fitRequested = true;
        pendingLoad = null;
        // Posted, so fitting, the tool setup and events 3 and 4 run on the main thread even when
        // the load ran elsewhere. The view's size is read at that time.
        post(new Runnable() {
            @Override
            public void run() {
                updateFit();
                enterTool();
                fireSize(3, 0, null);
                fireSize(4, 0, null);
                invalidate();
            }
        });
    }

    // ---------------------------------------------------------------- history

    /** Replaces the image with the result of an edit and stores it as a new undo step. */
    private void commit(Bitmap result) {
        // The holder takes the result only when it differs from the bitmap it already has;
        // painting tools pass their working copy, which is never the holder's own bitmap.
        if (result != holder.getBitmap()) holder.setBitmap(result);
        pool.acquire(holder);
        // Any commit marks the image modified. Undo and redo set the flag too, even when they lead
        // back to the loaded image.
        modified = true;
        objects.setCanvasSize(holder.getWidth(), holder.getHeight());
        afterImageChange();
    }

    private void afterImageChange() {
        // The fit is kept unless fitRequested is set. enterTool copies the committed image, so the
        // next stroke starts from the new step.
        post(new Runnable() {
            @Override
            public void run() {
                updateFit();
                enterTool();
                fireSize(4, 0, null);
                invalidate();
            }
        });
    }

    public void undo() {
        leaveTool();
        // When there is no earlier step the call returns false, and the view and the modified flag
        // stay as they are.
        if (pool.recycleAndDecode(holder)) {
            modified = true;
            afterImageChange();
        }
    }

    public void redo() {
        leaveTool();
        if (pool.decodeFromSpare(holder)) {
            modified = true;
            afterImageChange();
        }
    }

    public int getUndoCount() {
        return pool.getReuseCount();
    }

    public int getRedoCount() {
        return pool.getSpareCount();
    }

    /** With fromFirst the image as loaded is compared, otherwise the step before the current one. */
    public boolean hasOriginal(boolean fromFirst) {
        return pool.hasReusable(fromFirst);
    }

    // ---------------------------------------------------------------- instance state

    public void saveState(Bundle out) {
        // Only the history, the image info and two flags go into the bundle; the tool settings are
        // saved on their own by saveEditorState.
        pool.saveState(out);
        imageInfo.saveState(out);
        out.putBoolean("modified", modified);
        out.putBoolean("readOnly", readOnly);
    }

    /**
     * Restoring takes three steps. prepareRestore reads the bundle without touching the image,
     * restore decodes the active pool step into the holder, and finishRestore fits the image and
     * enters the tool. readOnly is applied here already, everything else only by restore.
     */
    public RestoreResult prepareRestore(Bundle in) {
        RestoreResult r = new RestoreResult();
        r.pool = pool.readState(in);
        r.info = imageInfo.readState(in);
        r.modified = in.getBoolean("modified", false);
        readOnly = in.getBoolean("readOnly", false);
        r.needsReload = readOnly;
        return r;
    }

    public void restore(RestoreResult r) throws LException {
        pool.applySnapshot(r.pool);
        // The image comes from the pool's active entry; without one, restore throws and the holder
        // stays empty.
        if (!pool.decodeFromActive(holder)) throw new LException("restore: no stored image");
        imageInfo.restoreState(getContext(), r.info);
        modified = r.modified;
    }

    /**
     * Runs at once instead of posting. If the view has no size yet, updateFit returns early and
     * fitRequested stays true, so onSizeChanged fits the image later.
     */
    public void finishRestore(RestoreResult r) {
        objects.setCanvasSize(holder.getWidth(), holder.getHeight());
        fitRequested = true;
        updateFit();
        enterTool();
        fireSize(3, 0, null);
        fireSize(4, 0, null);
        invalidate();
    }

    // ---------------------------------------------------------------- auto-save of the object layers

    public AutoFileSaver getAutoFileSaver() {
        return autoSaver;
    }

    public String getAutoSaveInstanceId() {
        return autoSaveId;
    }

    /** A null id starts a new auto-save file; an id from a saved state picks up its file. */
    public void setAutoSaveInstanceId(String id) {
        // The file is named "layers-" plus the id, so one id always maps to the same file.
        autoSaveId = id != null ? id : UUID.randomUUID().toString();
        autoSaver.configure("layers-" + autoSaveId, 10000);
    }

    @Override
    public AutoFileSaver.SaveData getAutoFileSaverData() throws LException {
        if (objects.getObjectCount() <= 0) return null;
        // The extra is the set of cached files the layers refer to; saveChanges keeps only those.
        HashSet used = new HashSet();
        return new AutoFileSaver.SaveData(objects.serialize(getContext(), used, null), used);
    }

    public boolean getKeepAutoSave() {
        return keepAutoSave;
    }

    public void setKeepAutoSave(boolean keep) {
        keepAutoSave = keep;
    }

    public boolean isSilentRestore() {
        return !keepAutoSave;
    }

    public long getAutoSaveLastModified() {
        // Creating an id here gives the saver a file name before its time stamp is read.
        if (autoSaveId == null) setAutoSaveInstanceId(null);
        return autoSaver.getLastModified();
    }

    public void discardAutoSave() {
        autoSaver.deleteFile();
    }

    public int restoreAutoSave(Context context, boolean force) throws LException {
        // A last-modified time of 0 or less returns 0 without loading anything; otherwise the
        // count from LayerManager is returned.
        if (autoSaver.getLastModified() <= 0) return 0;
        return objects.loadFromPath(context, autoSaver.getFilePath(), false);
    }

    public int restoreBackup(Context context, int index) throws LException {
        return objects.loadFromStorage(context, index);
    }

    /** Writes the layers now; called when the object panel is left. */
    public void saveChanges() throws LException {
        if (keepAutoSave) {
            Object used = autoSaver.saveNow();
            if (used != null) objects.purgeUnusedResources(getContext(), (HashSet) used);
        } else autoSaver.deleteFile();
    }

    public int saveLayers(Context context, boolean selectedOnly, OutputStream out, int flags, ArrayList<String> errors) throws LException {
        return objects.exportLayers(context, selectedOnly, out, flags, errors);
    }

    public int loadLayers(Context context, Uri uri) throws LException {
        return objects.loadFromUri(context, uri);
    }

    public void refreshLayers() {
        objects.commitPendingObjects();
        objectsChanged();
    }

    // ---------------------------------------------------------------- active panel

    public void setActivePanel(String name, int id, ActivityResult result) {
        // Event 2 goes to the panel being left: activeName still names it, and leaveTool has not
        // yet dropped its working copy.
        if (activeName != null) fireSize(2, 0, null);
        leaveTool();
        activeName = name;
        activeId = id;
        overlayController = null;
        overlayObject = null;
        pickActive = false;
        previewing = false;
        showOriginal = false;
        enterTool();
        // Posted: the panel starts after EditorPanel.show has set up its apply button, so the panel's own enabling of it stands.
        post(new Runnable() {
            @Override
            public void run() {
                // A later setActivePanel call before this runs makes it stale, so it is skipped.
                if (!name.equals(activeName) || id != activeId) return;
                fireSize(1, 0, result);
                // Event 5 carries the zoom twice: as a rounded percent in argInt and as the exact
                // scale in argFloat.
                fire(5, 0, 0, Math.round(scale * 100), scale, null);
            }
        });
        invalidate();
    }

    /** Ends any stroke in progress; a final stop also stops the auto-save. */
    public void stopEditing(boolean release) {
        // Clearing strokeActive makes later strokeTo and endStroke calls do nothing; pixels
        // already painted stay in the working copy.
        strokeActive = false;
        if (release) {
            autoSaver.reset();
            leaveTool();
        }
    }

    /** The magnifier shows what is under the finger: always when on, else while picking a colour with the loupe. */
    public void updateMagnifier(int size, boolean on) {
        loupe.setSize(size, on);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The loupe is given the first CoordinatorLayout found going up from this view; if there
        // is none, it never gets a root.
        for (android.view.ViewParent p = getParent(); p != null; p = p.getParent()) {
            if (p instanceof androidx.coordinatorlayout.widget.CoordinatorLayout) {
                loupe.setRootCoordinatorLayout((androidx.coordinatorlayout.widget.CoordinatorLayout) p);
                break;
            }
        }
    }

    public boolean hasPendingEdit() {
        return strokeActive;
    }

    /** Prepares the tool of the active panel for the current image. */
    private void enterTool() {
        leaveTool();
        Bitmap bm = holder.getBitmap();
        // Returns early when there is no usable image; in that case the tool state below is not
        // reset either.
        if (bm == null || bm.isRecycled()) return;
        int w = bm.getWidth(), h = bm.getHeight();
        // Ids 8, 16, 32 and 64 paint on a mutable ARGB_8888 copy. base keeps the image as found,
        // for the erase, clone and cutout shaders. If the copy fails, the error is reported and
        // edit stays null, so startStroke then refuses every stroke.
        if ((activeId & (8 | 16 | 32 | 64)) != 0) {
            try {
                base = bm;
                edit = BitmapUtils.copyBitmap(bm, Bitmap.Config.ARGB_8888, true);
            } catch (Exception e) {
                reportError(LException.wrap(e));
            }
        }
        // Every tool's per-image state goes back to its start: no filter, whole-image mode, no
        // mask, no rotation or flip, and resize and crop set to the full image.
        cloneSource = null;
        cloneOffset = null;
        filter = null;
        filterMode = 1;
        filterShape = null;
        filterInverted = false;
        filterResult = null;
        filterPreview = null;
        filterMask = null;
        rotation = 0;
        flipX = flipY = false;
        resizeW = w;
        resizeH = h;
        cropRect.set(0, 0, w, h);
        colorTuner.reset2();
    }

    private void leaveTool() {
        strokeActive = false;
        // edit is recycled only when it is not the holder's bitmap; saveToFile hands edit over and
        // sets the field to null itself.
        if (edit != null && edit != holder.getBitmap()) edit.recycle();
        edit = null;
        base = null;
        clearToolHistory();
    }

    private void clearToolHistory() {
        for (Bitmap b : toolUndo) {
            b.recycle();
        }
        for (Bitmap b : toolRedo) {
            b.recycle();
        }
        toolUndo.clear();
        toolRedo.clear();
    }

    /** The bitmap the painting tool writes to: the filter mask in filter brush mode, else the working copy. */
    private Bitmap toolTarget() {
        // For panel 4 this is null until brush mode has created the mask.
        return activeId == 4 ? filterMask : edit;
    }

    private void pushToolStep() {
        Bitmap t = toolTarget();
        if (t == null) return;
        try {
            // A copy is taken before each stroke so that undo can put it back. Beyond 10 copies
            // the oldest is recycled, and any new step drops the redo list.
            toolUndo.add(BitmapUtils.copyBitmap(t, t.getConfig(), true));
            if (toolUndo.size() > 10) toolUndo.remove(0).recycle();
            for (Bitmap b : toolRedo) {
                b.recycle();
            }
            toolRedo.clear();
        } catch (Exception e) {
            reportError(LException.wrap(e));
        }
    }

    /**
     * Moves one step between the lists. The current pixels are copied into to first, so a failed
     * copy leaves both lists and the target untouched. The stored step is drawn into the target
     * rather than swapped in, so the target stays the same bitmap object that edit or filterMask
     * refers to.
     */
    private void stepTool(ArrayList<Bitmap> from, ArrayList<Bitmap> to) {
        Bitmap t = toolTarget();
        if (from.isEmpty() || t == null) return;
        try {
            to.add(BitmapUtils.copyBitmap(t, t.getConfig(), true));
        } catch (Exception e) {
            reportError(LException.wrap(e));
            return;
        }
        Bitmap b = from.remove(from.size() - 1);
        // The target is cleared before drawing because drawBitmap blends. Without the clear,
        // transparent pixels of the stored step would keep the newer pixels underneath.
        t.eraseColor(0);
        new Canvas(t).drawBitmap(b, 0, 0, null);
        b.recycle();
        toolChanged();
    }

    /** Undoes the last stroke of the painting tool of the active panel. */
    public void undoTool() {
        stepTool(toolUndo, toolRedo);
    }

    public void redoTool() {
        stepTool(toolRedo, toolUndo);
    }

    public int getToolUndoCount() {
        return toolUndo.size();
    }

    public int getToolRedoCount() {
        return toolRedo.size();
    }

    /** Tells the active painting panel that its image changed: 13 drawing, 14 pixel, 15 clone, 16 cutout, 10 filter brush (with the undo count). */
    private void toolChanged() {
        if (activeId == 4) {
            updateFilterPreview();
            fireSize(10, toolUndo.size(), null);
        } else {
            // Any other painting id is reported as 16, the cutout event.
            fireSize(activeId == 8 ? 13 : activeId == 16 ? 14 : activeId == 32 ? 15 : 16, 0, null);
        }
        postInvalidate();
    }

    private void reportError(LException e) {
        Logger.error(e);
        if (errorListener != null) errorListener.onError(e);
    }

    /**
     * Applies the edit of the active panel to the image as a new undo step. flags is a
     * comma-terminated list; "FilterFitSize," trims a filter result to the rectangle it returns.
     */
    public void saveToFile(String flags) throws LException {
        Bitmap src = holder.getBitmap();
        if (src == null || src.isRecycled()) return;
        Bitmap out = null;
        switch (activeId) {
            case 2:
                // Default adjustments give no output and so add no undo step.
                if (!colorTuner.isDefault()) out = drawFiltered(src, colorTuner.getColorFilter());
                break;
            case 4:
                if (filter != null) out = renderFilter(src, false, flags != null && flags.contains("FilterFitSize,"));
                break;
            case 8: case 16: case 32: case 64:
                // The working copy itself becomes the result. edit is set to null so that
                // leaveTool, run through commit's enterTool, does not recycle the new image.
                out = edit;
                edit = null;
                // Example: a 100×80 cutout whose opaque pixels span x 10 to 59 and y 0 to 79
                // becomes 50×80.
                if (activeId == 64 && cutoutTrim) out = trimTransparent(out);
                break;
            case 128:
                // Visible layers are drawn in list order onto a copy, each between save and
                // restore so one layer's canvas changes do not reach the next.
                out = BitmapUtils.copyBitmap(src, Bitmap.Config.ARGB_8888, true);
                Canvas c = new Canvas(out);
                for (Object o : objects.getObjects()) {
                    if (((BaseShape) o).isVisible()) {
                        c.save();
                        ((BaseShape) o).draw(c, true, false);
                        c.restore();
                    }
                }
                // The layers leave the editor here: keep them as a backup (the object panel's backup list).
                if (objects.hasEditableContent()) objects.saveToStorage(getContext(), imageInfo.getName());
                // After this the layers and their auto-save file are gone; only the backup saved
                // above still holds them.
                objects.reset();
                autoSaver.deleteFile();
                break;
            case 256:
                out = renderRotation(src);
                break;
            case 512:
                Rect r = new Rect();
                cropRect.round(r);
                // A crop of zero size, or one equal to the whole image, gives no step. RectF.round
                // rounds each edge, so 10.4, 0, 110.6, 50 becomes Rect 10, 0, 111, 50.
                if (r.width() > 0 && r.height() > 0 && !r.equals(new Rect(0, 0, src.getWidth(), src.getHeight())))
                    out = Bitmap.createBitmap(src, r.left, r.top, r.width(), r.height());
                break;
            case 1024:
                out = renderResize(src);
                break;
        }
        // A result that is null or the source itself leaves the history unchanged.
        if (out != null && out != src) commit(out);
    }

    /**
     * Renders through the colour filter into a new ARGB_8888 bitmap and leaves the source
     * untouched.
     */
    private static Bitmap drawFiltered(Bitmap src, android.graphics.ColorFilter cf) throws LException {
        Bitmap out = BitmapUtils.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
        p.setColorFilter(cf);
        new Canvas(out).drawBitmap(src, 0, 0, p);
        return out;
    }

    /** Saves what the active tool needs to come back after the activity is recreated. */
    public void saveEditorState(String name, Bundle out) {
        // Every key starts with name. restoreEditorState reads them back only when name + ".size"
        // is present.
        out.putFloat(name + ".angle", rotation);
        out.putBoolean(name + ".flipX", flipX);
        out.putBoolean(name + ".flipY", flipY);
        out.putIntArray(name + ".size", new int[]{resizeW, resizeH, fitOffsetX, fitOffsetY});
        out.putParcelable(name + ".crop", new RectF(cropRect));
        out.putInt(name + ".tolerance", cutoutTolerance);
    }

    public void restoreEditorState(String name, Bundle in) {
        restoreEditorState(name, in, null);
    }

    public void restoreEditorState(String name, Bundle in, Runnable done) {
        // A bundle without this panel's size key changes nothing, and done runs either way.
        if (in != null && in.containsKey(name + ".size")) {
            rotation = in.getFloat(name + ".angle");
            flipX = in.getBoolean(name + ".flipX");
            flipY = in.getBoolean(name + ".flipY");
            int[] s = in.getIntArray(name + ".size");
            resizeW = s[0];
            resizeH = s[1];
            fitOffsetX = s[2];
            fitOffsetY = s[3];
            RectF r = in.getParcelable(name + ".crop");
            if (r != null) cropRect.set(r);
            cutoutTolerance = in.getInt(name + ".tolerance", cutoutTolerance);
            notifyGeometry();
        }
        if (done != null) done.run();
    }

    private void notifyGeometry() {
        // Rotation sends event 18 with the angle and the result bounds. Resize sends event 20 with
        // argInt 1 when the target size differs from the image. Crop sends event 19 with a copy of
        // the rectangle.
        if (activeId == 256) fire(18, getBitmapWidth(), getBitmapHeight(), 0, rotation, rotatedBounds());
        else if (activeId == 1024) fireSize(20, resizeW != getBitmapWidth() || resizeH != getBitmapHeight() ? 1 : 0, new int[]{resizeW, resizeH});
        else if (activeId == 512) fireSize(19, 0, new RectF(cropRect));
        invalidate();
    }

    // ---------------------------------------------------------------- preview, compare and colour picking

    /** Between these two calls (a slider drag) the image is drawn without bitmap filtering. */
    public void startPreview(Object unused) {
        // While previewing is set, onDraw turns off bitmap filtering and the layers are drawn in
        // their preview form.
        previewing = true;
    }

    public void endPreview() {
        previewing = false;
        invalidate();
    }

    public void redraw() {
        objects.invalidateCanvas();
        postInvalidate();
    }

    public int getViewMode() {
        return viewMode;
    }

    /**
     * Mode 2 compares with the image as loaded (fromFirst) or with the step before; compareMode
     * 1 shows that image, 2 splits the view between both, 3 shows it in the left half only.
     */
    public void setViewMode(int mode, int compareMode, boolean fromFirst) {
        viewMode = mode;
        this.compareMode = compareMode;
        // Compare mode fills compareHolder from the pool; any other mode frees it.
        if (mode == 2) pool.reuseFirstOrSecond(fromFirst, compareHolder);
        else compareHolder.recycle();
        invalidate();
    }

    public void setViewCompareMode(int mode) {
        compareMode = mode;
        invalidate();
    }

    /** While set, the image as the active tool found it is shown instead of its preview. */
    public void setShowOriginal(boolean show) {
        showOriginal = show;
        invalidate();
    }

    /** While active, a touch samples the colour under it and sends it as event 21. */
    public void setColorPickerActive(boolean active, boolean loupe) {
        pickActive = active;
        pickLoupe = loupe;
        invalidate();
    }

    public ColorAdjustment getColorTuner() {
        return colorTuner;
    }

    /** The curve or level tool drawn over the image; its tool events reach the panel as event 11. */
    public void setOverlayController(BaseTool tool) {
        // The tool's own events reach the panel as event 11, with the tool event type as argInt
        // and the event as argObject.
        overlayController = tool;
        if (tool != null) {
            tool.setListener(new BaseTool.ToolListener() {
                @Override
                public void onToolEvent(BaseTool.ToolEvent event) {
                    fireSize(11, event.getType(), event);
                }
            });
        }
        invalidate();
    }

    // ---------------------------------------------------------------- filter

    private ImageFilter filter;
    /**
     * filterResult is the filter applied to the whole image. filterMask is the brush mask, whose
     * alpha selects the filtered pixels. filterPreview is the two composed for display.
     */
    private Bitmap filterResult, filterMask, filterPreview;
    /**
     * filterBrushMode 2 is the lasso and 3 the eraser, as startStroke reads them.
     * filterShapeMaskColor tints the shape's area in the preview only.
     */
    private int filterMode = 1, filterBrushMode = 1, filterShapeHardness = 100, filterShapeMaskColor;
    /**
     * In order: brush size, brush hardness, lasso hardness, eraser size, eraser hardness.
     */
    private final int[] filterBrush = {40, 100, 100, 40, 100};
    private boolean filterInverted, enhancedMode;
    private GraphicShape filterShape;
    private String filterShapeGuide = "", filterShapeHandles = "";
    private final BrushHandle brushHandle;
    private final RectTool shapeGuide;

    /** Runs the filter on the image for the preview and tells the panel with event 7. */
    public void applyFilter(ImageFilter f) throws LException {
        // Each call renders the full image into a new bitmap and recycles the previous result; a
        // missing image only stores the filter.
        filter = f;
        Bitmap src = holder.getBitmap();
        if (src == null) return;
        Bitmap dst = BitmapUtils.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        f.apply(src, dst, false);
        Bitmap old = filterResult;
        filterResult = dst;
        if (old != null) old.recycle();
        updateFilterPreview();
        fireSize(7, 0, f);
        postInvalidate();
    }

    /** Composes the image and the filter result through the mask of the filter mode. */
    private void updateFilterPreview() {
        filterPreview = null;
        // Whole-image mode needs no composing; shownBitmap then shows filterResult as it is.
        if (filterResult != null && filterMode != 1) {
            try {
                filterPreview = compose(holder.getBitmap(), filterResult, filterMode == 2 ? filterShapeMaskColor : 0);
            } catch (LException e) {
                reportError(e);
            }
        }
    }

    /** maskColor, when not 0, tints the filtered region (the preview of the shape's mask colour). */
    private Bitmap compose(Bitmap src, Bitmap filtered, int maskColor) throws LException {
        // DST_IN keeps the filtered pixels only where the mask has alpha, and DST_OUT removes the
        // source's pixels there. ADD then sums the two, so a pixel where the mask has alpha 128
        // gets about half of each. Inverting swaps the two modes.
        Bitmap mask = filterMode == 2 ? shapeMask(src.getWidth(), src.getHeight()) : filterMask;
        // Without a mask (brush mode before the mask exists, or shape mode without a shape) the
        // filter shows on the whole image.
        if (mask == null) return filtered;
        // out = src outside the mask + filtered inside it, so a transparent result (free crop) clears pixels.
        Bitmap top = BitmapUtils.copyBitmap(filtered, Bitmap.Config.ARGB_8888, true);
        Paint p = new Paint();
        p.setXfermode(new PorterDuffXfermode(filterInverted ? PorterDuff.Mode.DST_OUT : PorterDuff.Mode.DST_IN));
        Canvas t = new Canvas(top);
        t.drawBitmap(mask, 0, 0, p);
        // SRC_ATOP tints only the pixels the mask kept, leaving the rest of the layer clear.
        if (maskColor != 0) t.drawColor(maskColor, PorterDuff.Mode.SRC_ATOP);
        Bitmap out = BitmapUtils.copyBitmap(src, Bitmap.Config.ARGB_8888, true);
        p.setXfermode(new PorterDuffXfermode(filterInverted ? PorterDuff.Mode.DST_IN : PorterDuff.Mode.DST_OUT));
        Canvas c = new Canvas(out);
        c.drawBitmap(mask, 0, 0, p);
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
        c.drawBitmap(top, 0, 0, p);
        top.recycle();
        return out;
    }

    /** The shape's area, its edge softened by the shape hardness as the brush hardness softens a stroke. */
    private Bitmap shapeMask(int w, int h) throws LException {
        if (filterShape == null) return null;
        Bitmap mask = BitmapUtils.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setMaskFilter(Brush.createBlurFor(getContext(), Brush.baseSizeFor(getContext()), filterShapeHardness));
        new Canvas(mask).drawPath(filterShape.buildMatrixPath(true), p);
        return mask;
    }

    private Bitmap renderFilter(Bitmap src, boolean preview, boolean fitSize) throws LException {
        Bitmap dst = BitmapUtils.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        // Free crop trims to the shape it keeps, in brush mode to the painted area.
        filter.setParameter("shape", filterMode == 2 ? filterShape : null);
        Rect r = filter.apply(src, dst, preview);
        if (filterMode == 3 && fitSize) r = alphaBounds(filterMask);
        Bitmap out = filterMode == 1 ? dst : compose(src, dst, 0);
        // The result is cut only when the rectangle is smaller than the image in width or height;
        // a null or empty rectangle keeps the full size.
        if (fitSize && r != null && !r.isEmpty() && (r.width() < out.getWidth() || r.height() < out.getHeight()))
            out = Bitmap.createBitmap(out, r.left, r.top, r.width(), r.height());
        return out;
    }

    public void refreshFilter() {
        updateFilterPreview();
        postInvalidate();
    }

    /** Drops the filter result and the brush mask. */
    public void resetFilter() {
        // The mask bitmap is kept but cleared. The tool steps go, so event 10 reports a count of
        // 0.
        filterResult = null;
        filterPreview = null;
        if (filterMask != null) filterMask.eraseColor(0);
        clearToolHistory();
        fireSize(10, toolUndo.size(), null);
        postInvalidate();
    }

    /** Sets 1 whole image, 2 shape or 3 brush; true when the mode changed. */
    public boolean setFilterMode(int mode) {
        boolean changed = mode != filterMode;
        filterMode = mode;
        // The mask is created once, at the image size, the first time brush mode is chosen with an
        // image loaded; enterTool drops it again.
        if (mode == 3 && filterMask == null && holder.hasBitmap()) {
            try {
                filterMask = BitmapUtils.createBitmap(getBitmapWidth(), getBitmapHeight(), Bitmap.Config.ARGB_8888);
            } catch (Exception e) {
                reportError(LException.wrap(e));
            }
        }
        updateFilterPreview();
        // Posted: a panel's setup finishes before its mode rule runs, so that rule has the last word.
        post(new Runnable() {
            @Override
            public void run() {
                fireSize(8, mode, null);
            }
        });
        postInvalidate();
        return changed;
    }

    public int getFilterMode() {
        return filterMode;
    }

    public void setEnhancedMode(boolean on) {
        enhancedMode = on;
    }

    public void setFilterInverted(boolean on) {
        filterInverted = on;
        updateFilterPreview();
        postInvalidate();
    }

    public boolean isFilterInverted() {
        return filterInverted;
    }

    /** A new shape is placed on the visible image and takes FilterModeBar's align guides and disabled handles. */
    public void setFilterShapeObject(GraphicShape shape) {
        // Only a shape not set before is set up (its handler, handles and bounds on the visible
        // image). Setting the current shape again, as after a drag, only refreshes the preview and
        // sends event 9.
        if (shape != null && shape != filterShape) {
            shape.setOffset(getBitmapWidth(), getBitmapHeight());
            shapeGuide.setImageSize(getBitmapWidth(), getBitmapHeight());
            shape.setHandler(shapeGuide);
            shape.parseHandles(filterShapeHandles);
            Rect r = visibleRect();
            shape.onBoundsChanged(r.left, r.top, r.right, r.bottom);
        }
        filterShape = shape;
        updateFilterPreview();
        fireSize(9, 0, shape);
        postInvalidate();
    }

    public BaseShape getFilterShapeObject() {
        return filterShape;
    }

    public void setFilterShapeHardness(int v) {
        filterShapeHardness = v;
        updateFilterPreview();
    }

    public int getFilterShapeHardness() {
        return filterShapeHardness;
    }

    public void setFilterShapeMaskColor(int c) {
        filterShapeMaskColor = c;
    }

    public int getFilterShapeMaskColor() {
        return filterShapeMaskColor;
    }

    public void setFilterShapeAlignGuide(String s) {
        filterShapeGuide = s;
        shapeGuide.parseSettings(s);
    }

    public String getFilterShapeAlignGuide() {
        return filterShapeGuide;
    }

    public void setFilterShapeDisabledHandles(String s) {
        filterShapeHandles = s;
        if (filterShape != null) {
            filterShape.parseHandles(s);
        }
    }

    public String getFilterShapeDisabledHandles() {
        return filterShapeHandles;
    }

    public void setFilterBrushMode(int m) {
        filterBrushMode = m;
    }

    public int getFilterBrushMode() {
        return filterBrushMode;
    }

    public void setFilterBrushSize(int v) {
        filterBrush[0] = v;
    }

    public int getFilterBrushSize() {
        return filterBrush[0];
    }

    public void setFilterBrushHardness(int v) {
        filterBrush[1] = v;
    }

    public int getFilterBrushHardness() {
        return filterBrush[1];
    }

    public void setFilterLassoHardness(int v) {
        filterBrush[2] = v;
    }

    public int getFilterLassoHardness() {
        return filterBrush[2];
    }

    public void setFilterEraserSize(int v) {
        filterBrush[3] = v;
    }

    public int getFilterEraserSize() {
        return filterBrush[3];
    }

    public void setFilterEraserHardness(int v) {
        filterBrush[4] = v;
    }

    public int getFilterEraserHardness() {
        return filterBrush[4];
    }

    public BrushHandle getBrushHandle() {
        return brushHandle;
    }

    // ---------------------------------------------------------------- overlay object (filter guides, drawing shapes)

    /** A filter's guide covers the image: it is placed as the object layers place their objects. */
    public void setOverlayObject(BaseShape shape) {
        overlayObject = shape;
        if (shape != null && activeId == 4) {
            shape.setOffset(getBitmapWidth(), getBitmapHeight());
            Rect r = visibleRect();
            shape.onBoundsChanged(r.left, r.top, r.right, r.bottom);
        }
        postInvalidate();
    }

    public BaseShape getOverlayObject() {
        return overlayObject;
    }

    public void setOverlayObjectEnabled(boolean on) {
        overlayEnabled = on;
        postInvalidate();
    }

    public void setOverlayObjectAlignGuide(String s) {
        overlayGuide = s;
    }

    public String getOverlayObjectAlignGuide() {
        return overlayGuide;
    }

    public void setOverlayObjectDisabledHandles(String s) {
        overlayHandles = s;
    }

    public String getOverlayObjectDisabledHandles() {
        return overlayHandles;
    }

    /** Centres a new overlay object on the visible part of the image. */
    public void activateOverlayObject() {
        // The object gets half the visible width and height: a visible area of 800×600 image
        // pixels gives a 400×300 object centred in it.
        if (overlayObject == null) return;
        RectF v = visibleImageRect();
        float w = v.width() / 2, h = v.height() / 2;
        overlayObject.setBounds(v.centerX() - w / 2, v.centerY() - h / 2, v.centerX() + w / 2, v.centerY() + h / 2);
        overlayObject.setSelected(true);
        refreshOverlayObject();
    }

    public void refreshOverlayObject() {
        fireSize(12, 0, overlayObject);
        postInvalidate();
    }

    /** Draws the object onto the working copy of the drawing tool as one undo step. */
    public void applyOverlayObject(BaseShape shape) {
        // Works only while the drawing tool's working copy exists; the current pixels go onto the
        // tool undo stack before the object is drawn.
        if (shape == null || edit == null) return;
        pushToolStep();
        shape.setSelected(false);
        shape.draw(new Canvas(edit), true, false);
        toolChanged();
    }

    // ---------------------------------------------------------------- painting tools

    private int drawingMode = 1, drawingColor = Color.RED;
    /**
     * In order: brush size, brush hardness, lasso hardness, eraser size, eraser hardness.
     */
    private final int[] drawing = {40, 100, 100, 40, 100};
    private boolean drawingAntialias = true;
    private final BlendModeSetting drawingBlend = new BlendModeSetting();

    public void setDrawingMode(int m) {
        drawingMode = m;
    }

    public int getDrawingMode() {
        return drawingMode;
    }

    public void setDrawingColor(int c) {
        drawingColor = c;
    }

    public int getDrawingColor() {
        return drawingColor;
    }

    public void setDrawingBrushSize(int v) {
        drawing[0] = v;
    }

    public int getDrawingBrushSize() {
        return drawing[0];
    }

    public void setDrawingBrushHardness(int v) {
        drawing[1] = v;
    }

    public int getDrawingBrushHardness() {
        return drawing[1];
    }

    public void setDrawingLassoHardness(int v) {
        drawing[2] = v;
    }

    public int getDrawingLassoHardness() {
        return drawing[2];
    }

    public void setDrawingEraserSize(int v) {
        drawing[3] = v;
    }

    public int getDrawingEraserSize() {
        return drawing[3];
    }

    public void setDrawingEraserHardness(int v) {
        drawing[4] = v;
    }

    public int getDrawingEraserHardness() {
        return drawing[4];
    }

    public void setDrawingAntialias(boolean on) {
        drawingAntialias = on;
    }

    public boolean getDrawingAntialias() {
        return drawingAntialias;
    }

    public BlendModeSetting getDrawingBlendMode() {
        return drawingBlend;
    }

    private int cloneMode = 1, cloneAlpha = 255;
    /**
     * In order: brush size, brush hardness, eraser size, eraser hardness.
     */
    private final int[] clone = {40, 100, 40, 100};
    private boolean cloneFixed, cloneLock, cloneReturn;
    /**
     * cloneSource is the sampled point in image coordinates, set by a press in mode 3. cloneOffset
     * is the source minus the stroke's start and holds for the whole stroke.
     */
    private android.graphics.PointF cloneSource, cloneOffset;

    public void setCloneMode(int m) {
        cloneMode = m;
    }

    public int getCloneMode() {
        return cloneMode;
    }

    public void setCloneBrushSize(int v) {
        clone[0] = v;
    }

    public int getCloneBrushSize() {
        return clone[0];
    }

    public void setCloneBrushHardness(int v) {
        clone[1] = v;
    }

    public int getCloneBrushHardness() {
        return clone[1];
    }

    public void setCloneEraserSize(int v) {
        clone[2] = v;
    }

    public int getCloneEraserSize() {
        return clone[2];
    }

    public void setCloneEraserHardness(int v) {
        clone[3] = v;
    }

    public int getCloneEraserHardness() {
        return clone[3];
    }

    public void setCloneBrushAlpha(int v) {
        cloneAlpha = v;
    }

    public int getCloneBrushAlpha() {
        return cloneAlpha;
    }

    public void setCloneSourceFixed(boolean on) {
        cloneFixed = on;
    }

    public boolean getCloneSourceFixed() {
        return cloneFixed;
    }

    public void setCloneSourceLock(boolean on) {
        cloneLock = on;
    }

    public boolean getCloneSourceLock() {
        return cloneLock;
    }

    public void setCloneSourceReturnEnabled(boolean on) {
        cloneReturn = on;
    }

    public boolean getCloneSourceReturnEnabled() {
        return cloneReturn;
    }

    /**
     * pixelColor -1 is 0xFFFFFFFF, opaque white. Modes 1 and 2 paint and erase; other modes make
     * startStroke refuse.
     */
    private int pixelMode = 4, pixelColor = -1, pixelBrush = 1, pixelEraser = 1, pixelScale = 16;

    public void setPixelMode(int m) {
        pixelMode = m;
    }

    public int getPixelMode() {
        return pixelMode;
    }

    public void setPixelColor(int c) {
        pixelColor = c;
    }

    public int getPixelColor() {
        return pixelColor;
    }

    public void setPixelBrushSize(int v) {
        pixelBrush = v;
    }

    public int getPixelBrushSize() {
        return pixelBrush;
    }

    public void setPixelEraserSize(int v) {
        pixelEraser = v;
    }

    public int getPixelEraserSize() {
        return pixelEraser;
    }

    public void setPixelScale(int v) {
        pixelScale = v;
    }

    public int getPixelScale() {
        return pixelScale;
    }

    /** Zooms to the pixel scale around the pixel (x, y) to edit there. */
    public void startPixelEdit(int x, int y) {
        // Example with maxScale of 16 or more, pixelScale 16, a 1080-wide view and x = 100:
        // offsetX = 540 − 100.5 × 16 = −1068, which puts the centre of pixel 100 at the view
        // centre.
        scale = Math.min(pixelScale, maxScale);
        fitRequested = false;
        offsetX = getWidth() / 2f - (x + 0.5f) * scale;
        offsetY = getHeight() / 2f - (y + 0.5f) * scale;
        fire(5, 0, 0, Math.round(scale * 100), scale, null);
        invalidate();
    }

    /**
     * cutoutMode 2 paints the image back from base, 3 clears pixels, and 4 erases by colour at a
     * tap.
     */
    private int cutoutMode = 4, cutoutTolerance = 50, cutoutPlus = 40, cutoutMinus = 40;
    private boolean cutoutAntialias = true, cutoutTrim = true;

    public void setCutoutMode(int m) {
        cutoutMode = m;
    }

    public int getCutoutMode() {
        return cutoutMode;
    }

    public void setCutoutTolerance(int v, boolean notify) {
        cutoutTolerance = v;
        if (notify) fireSize(16, 0, null);
    }

    public int getCutoutTolerance() {
        return cutoutTolerance;
    }

    public void setCutoutAntialias(boolean on, boolean notify) {
        cutoutAntialias = on;
        if (notify) fireSize(16, 0, null);
    }

    public boolean getCutoutAntialias() {
        return cutoutAntialias;
    }

    public void setCutoutTrim(boolean on, boolean notify) {
        cutoutTrim = on;
        if (notify) fireSize(16, 0, null);
    }

    public boolean getCutoutTrim() {
        return cutoutTrim;
    }

    public void setCutoutPlusBrushSize(int v) {
        cutoutPlus = v;
    }

    public int getCutoutPlusBrushSize() {
        return cutoutPlus;
    }

    public void setCutoutMinusBrushSize(int v) {
        cutoutMinus = v;
    }

    public int getCutoutMinusBrushSize() {
        return cutoutMinus;
    }

    public boolean isToleranceActive() {
        return cutoutTolerance > 0;
    }

    public boolean canApplyCutout() {
        // Something has been cut once a step is on the tool undo stack.
        return !toolUndo.isEmpty();
    }

    /** Makes the region of similar colour around (x, y) transparent, within the tolerance; antialias softens its edge. */
    public void cutoutAt(int x, int y) throws LException {
        Bitmap t = edit;
        if (t == null || x < 0 || y < 0 || x >= t.getWidth() || y >= t.getHeight()) return;
        pushToolStep();
        // The native cutout compares colours in base, the image as found, and writes the
        // transparency into the working copy.
        LNativeFilter.applyCutout(base, t, x, y, cutoutAntialias ? 1 : 0, cutoutTolerance);
        toolChanged();
    }

    /** Ends the current cutout step; the trim runs when the cutout is applied. */
    public void completeCutout() throws LException {
        strokeActive = false;
        fireSize(16, 0, null);
    }

    /** Brings back the image as the cutout found it. */
    public void clearCutout() throws LException {
        if (edit == null || base == null) return;
        pushToolStep();
        edit.eraseColor(0);
        new Canvas(edit).drawBitmap(base, 0, 0, null);
        toolChanged();
    }

    /** Leaving the cutout keeps what was cut. */
    public void endCutout() {
        try {
            // Applies only when a step exists, so leaving an untouched cutout adds no undo step.
            if (canApplyCutout()) saveToFile(null);
        } catch (LException e) {
            reportError(e);
        }
    }

    private static Bitmap trimTransparent(Bitmap b) {
        Rect r = alphaBounds(b);
        // A bitmap without any opaque pixel, or one already tight, is returned as it is.
        if (r == null || (r.width() == b.getWidth() && r.height() == b.getHeight())) return b;
        return Bitmap.createBitmap(b, r.left, r.top, r.width(), r.height());
    }

    /** The bounds of the pixels that are not transparent; null when there are none. */
    private static Rect alphaBounds(Bitmap b) {
        // Scans one row at a time into a buffer of width w. The bounds are inclusive during the
        // scan and made exclusive at the end: a single opaque pixel at (3, 5) gives Rect(3, 5, 4,
        // 6).
        int w = b.getWidth(), h = b.getHeight(), l = w, t = h, r = -1, btm = -1;
        int[] row = new int[w];
        for (int y = 0; y < h; y++) {
            b.getPixels(row, 0, w, 0, y, w, 1);
            for (int x = 0; x < w; x++) {
                if (Color.alpha(row[x]) != 0) {
                    l = Math.min(l, x);
                    r = Math.max(r, x);
                    t = Math.min(t, y);
                    btm = Math.max(btm, y);
                }
            }
        }
        return r < 0 ? null : new Rect(l, t, r + 1, btm + 1);
    }

    // ---------------------------------------------------------------- rotation and straighten

    private float rotation, rotationMin = -180, rotationMax = 180;
    private boolean flipX, flipY, autoCrop = true;
    private int rotationBackground, rotationMode = 1;

    public void setRotationMode(int mode) {
        rotationMode = mode;
    }

    public void setRotationRange(float min, float max) {
        rotationMin = min;
        rotationMax = max;
    }

    public void setRotationAngle(float angle) {
        rotation = Math.max(rotationMin, Math.min(rotationMax, angle));
        notifyGeometry();
    }

    public void setRotationFlipX(boolean on) {
        flipX = on;
        notifyGeometry();
    }

    public boolean getRotationFlipX() {
        return flipX;
    }

    public void setRotationFlipY(boolean on) {
        flipY = on;
        notifyGeometry();
    }

    public boolean getRotationFlipY() {
        return flipY;
    }

    public void setRotationAutoCropEnabled(boolean on) {
        autoCrop = on;
        notifyGeometry();
    }

    public boolean getRotationAutoCropEnabled() {
        return autoCrop;
    }

    public void setRotationBackgroundColor(int c) {
        rotationBackground = c;
        invalidate();
    }

    public int getRotationBackgroundColor() {
        return rotationBackground;
    }

    /**
     * The size of the rotated result: a right-angle turn is the turned image itself; other angles
     * give the bounding box of the turned image, or with auto-crop (and always when straightening)
     * the largest rectangle of the image's aspect ratio inside it. Float residue is rounded away.
     */
    private RectF rotatedBounds() {
        float w = getBitmapWidth(), h = getBitmapHeight();
        // The float remainder works for negative angles too: −270 % 90 is −0.0, equal to 0, and
        // −270 % 180 is −90, so width and height swap.
        if (rotation % 90 == 0) {
            return rotation % 180 == 0 ? new RectF(0, 0, w, h) : new RectF(0, 0, h, w);
        }
        double a = Math.toRadians(rotation), c = Math.abs(Math.cos(a)), s = Math.abs(Math.sin(a));
        if (autoCrop || rotationMode == 2) {
            // Example, 1000×500 at 30°: c ≈ 0.866 and s = 0.5, so k = min(1000 / 1116.0, 500 /
            // 933.0) ≈ min(0.896, 0.536) = 0.536, and the crop is 535×267.
            double k = Math.min(w / (w * c + h * s), h / (w * s + h * c));
            return new RectF(0, 0, (float) Math.floor(w * k + 1e-3), (float) Math.floor(h * k + 1e-3));
        }
        // The same 1000×500 at 30° without cropping gives ceil(1116.03) × ceil(933.01) = 1117×934.
        return new RectF(0, 0, (float) Math.ceil(w * c + h * s - 1e-3), (float) Math.ceil(w * s + h * c - 1e-3));
    }

    /** Maps the image onto the result rectangle of size r, centre on centre. */
    private Matrix rotationMatrix(RectF r) {
        Matrix m = new Matrix();
        // Moves the image's centre to the origin, flips, rotates, then moves to the result's
        // centre; post calls apply in the order written.
        m.postTranslate(-getBitmapWidth() / 2f, -getBitmapHeight() / 2f);
        m.postScale(flipX ? -1 : 1, flipY ? -1 : 1);
        m.postRotate(rotation);
        m.postTranslate(r.width() / 2f, r.height() / 2f);
        return m;
    }

    private Bitmap renderRotation(Bitmap src) throws LException {
        if (rotation == 0 && !flipX && !flipY) return null;
        RectF r = rotatedBounds();
        Bitmap out = BitmapUtils.createBitmap(Math.max(1, (int) r.width()), Math.max(1, (int) r.height()), Bitmap.Config.ARGB_8888);
        // The corners the turned image does not cover keep this background colour.
        out.eraseColor(rotationBackground);
        new Canvas(out).drawBitmap(src, rotationMatrix(r), new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG));
        return out;
    }

    // ---------------------------------------------------------------- crop to a ratio

    private final RectF cropRect = new RectF();
    private float cropRatio;

    /** Sets the largest centred crop of ratio w:h; 0:0 frees the ratio and the whole image is taken. */
    public void setCropRatio(int w, int h) {
        float bw = getBitmapWidth(), bh = getBitmapHeight();
        // Example, a 4000×3000 image at 1:1: 4000 / 3000 > 1, so cw = 3000 and the rectangle is
        // 500, 0, 3500, 3000.
        cropRatio = w > 0 && h > 0 ? (float) w / h : 0;
        float cw = bw, ch = bh;
        if (cropRatio > 0) {
            if (bw / bh > cropRatio) cw = bh * cropRatio;
            else ch = bw / cropRatio;
        }
        cropRect.set((bw - cw) / 2, (bh - ch) / 2, (bw + cw) / 2, (bh + ch) / 2);
        notifyGeometry();
    }

    public RectF getCropRect() {
        return cropRect;
    }

    // ---------------------------------------------------------------- resize and fit

    private int resizeMode = 1, resizeW, resizeH, resizeInterpolation = 1, fitBackground = Color.BLACK, fitOffsetX, fitOffsetY;
    private boolean fitNoEnlargement = true;

    /** 1 scales the image to the size, 2 fits it into a canvas of the size. */
    public void setResizeMode(int mode) {
        resizeMode = mode;
        notifyGeometry();
    }

    public void setResizeSize(int w, int h) {
        // Each side is held at 1 or more, so a zero or negative entry gives a 1-pixel side.
        resizeW = Math.max(1, w);
        resizeH = Math.max(1, h);
        notifyGeometry();
    }

    public int getResizeWidth() {
        return resizeW;
    }

    public int getResizeHeight() {
        return resizeH;
    }

    public void setResizeInterpolation(int mode) {
        resizeInterpolation = mode;
    }

    public int getResizeInterpolation() {
        return resizeInterpolation;
    }

    public void setResizeFitBackgroundColor(int c) {
        fitBackground = c;
        invalidate();
    }

    public int getResizeFitBackgroundColor() {
        return fitBackground;
    }

    public void setResizeFitNoEnlargement(boolean on) {
        fitNoEnlargement = on;
        notifyGeometry();
    }

    public boolean getResizeFitNoEnlargement() {
        return fitNoEnlargement;
    }

    public void setResizeFitOffsetX(int v) {
        fitOffsetX = v;
        notifyGeometry();
    }

    public int getResizeFitOffsetX() {
        return fitOffsetX;
    }

    public void setResizeFitOffsetY(int v) {
        fitOffsetY = v;
        notifyGeometry();
    }

    public int getResizeFitOffsetY() {
        return fitOffsetY;
    }

    /** The size of the image at percent of its size, into out[0..1]. */
    public void computeResizeSize(float percent, int[] out) {
        // Example: 4000×3000 at 25 % gives 1000×750; at 0.01 % both sides round to 0 and are
        // raised to 1.
        out[0] = Math.max(1, Math.round(getBitmapWidth() * percent / 100f));
        out[1] = Math.max(1, Math.round(getBitmapHeight() * percent / 100f));
    }

    public void setResizeByRatio(float percent) {
        int[] s = new int[2];
        computeResizeSize(percent, s);
        setResizeSize(s[0], s[1]);
    }

    public void setResizeByWidth(int width) {
        // The height follows the aspect ratio: 4000×3000 at width 1000 gives 750.
        setResizeSize(width, Math.round((float) getBitmapHeight() * width / Math.max(1, getBitmapWidth())));
    }

    private Bitmap renderResize(Bitmap src) throws LException {
        int w = src.getWidth(), h = src.getHeight();
        // Mode 1 stretches to exactly the size; an unchanged size gives null and so no step.
        if (resizeMode == 1) return resizeW == w && resizeH == h ? null : holder.scale(resizeW, resizeH, resizeInterpolation);
        // Fit example: 4000×3000 into 1000×1000 gives f = min(0.25, 0.333) = 0.25, scaled to
        // 1000×750 and drawn at y = 125 plus the offset. With no enlargement, an image smaller
        // than the box stays at f = 1.
        float f = Math.min((float) resizeW / w, (float) resizeH / h);
        if (fitNoEnlargement) f = Math.min(f, 1);
        int sw = Math.max(1, Math.round(w * f)), sh = Math.max(1, Math.round(h * f));
        Bitmap scaled = sw == w && sh == h ? src : holder.scale(sw, sh, resizeInterpolation);
        Bitmap out = BitmapUtils.createBitmap(resizeW, resizeH, Bitmap.Config.ARGB_8888);
        out.eraseColor(fitBackground);
        new Canvas(out).drawBitmap(scaled, (resizeW - sw) / 2f + fitOffsetX, (resizeH - sh) / 2f + fitOffsetY, null);
        if (scaled != src) scaled.recycle();
        return out;
    }

    // ---------------------------------------------------------------- object layers

    private String objectGuide = "", objectHandles = "";

    public LayerManager getObjectManager() {
        return objects;
    }

    public void setObjectAlignGuide(String s) {
        objectGuide = s;
        objects.parseSettings(s);
    }

    public String getObjectAlignGuide() {
        return objectGuide;
    }

    public void setObjectDisabledHandles(String s) {
        objectHandles = s;
    }

    public String getObjectDisabledHandles() {
        return objectHandles;
    }

    public void setObjectOptions(String s) {
        objects.setOptions(s);
    }

    public String getObjectOptions() {
        return objects.getOptions();
    }

    public int getObjectCanvasWidth() {
        return getBitmapWidth();
    }

    public int getObjectCanvasHeight() {
        return getBitmapHeight();
    }

    /** The layer panel's align menu: 'L', 'C', 'R', 'T', 'M' or 'B' aligns the selected objects. */
    public void alignSelection(int keyCode) {
        objects.alignSelection(keyCode);
    }

    public BaseShape getSelectedObject() {
        return objects.getSingleSelected();
    }

    private Rect visibleRect() {
        Rect r = new Rect();
        visibleImageRect().round(r);
        return r;
    }

    public void addObject(BaseShape shape) {
        objects.addObjectAndSelect(shape, visibleRect());
        objectsChanged();
    }

    public void addObjects(ArrayList<? extends BaseShape> list) {
        objects.addObjects(new ArrayList<Object>(list), visibleRect());
        objectsChanged();
    }

    public void deleteSelectedObjects() {
        objects.deleteSelected();
        objectsChanged();
    }

    public void groupSelection() {
        objects.groupSelected(getContext(), visibleRect());
        objectsChanged();
    }

    public void ungroupSelection() {
        objects.ungroupSelected();
        objectsChanged();
    }

    public void replaceShape(BaseShape old, BaseShape shape, boolean dirty) {
        objects.replaceObject(old, shape, dirty);
        objectsChanged();
    }

    public void refreshObject(BaseShape shape) {
        objects.pushHistoryFor(shape);
        objectsChanged();
    }

    public void commitEdit() {
        objects.commitEditing();
        objectsChanged();
    }

    public void enterEditing(BaseShape shape) {
        objects.setFocusedObject(shape);
        objects.notifyEditStarted();
        postInvalidate();
    }

    public void leaveEditing() {
        objects.setFocusedObject(null);
        objects.notifyEditFinished();
        objectsChanged();
    }

    /** Adds a copy of the object next to it. */
    public void exportObject(BaseShape shape) throws LException {
        objects.cloneObject(getContext(), shape, visibleRect());
        objectsChanged();
    }

    /** Moves the selected object one layer up or down. */
    public void moveLayer(boolean up) {
        ArrayList list = objects.getObjects();
        // Up moves the layer toward the end of the list, which saveToFile and flattenSelection
        // draw last. Nothing moves without a single selection, or at either end.
        int i = list.indexOf(objects.getSingleSelected()), j = up ? i + 1 : i - 1;
        if (i < 0 || j < 0 || j >= list.size()) return;
        list.add(j, list.remove(i));
        objects.pushHistory();
        objectsChanged();
    }

    /** Draws the selected objects into the image as a new step and removes them. */
    public void flattenSelection() throws LException {
        Bitmap out = BitmapUtils.copyBitmap(holder.getBitmap(), Bitmap.Config.ARGB_8888, true);
        Canvas c = new Canvas(out);
        // Only layers that are both selected and visible are drawn, but every selected layer is
        // deleted afterwards, hidden ones included.
        for (Object o : objects.getObjects()) {
            BaseShape s = (BaseShape) o;
            if (s.isSelected() && s.isVisible()) {
                c.save();
                s.draw(c, true, false);
                c.restore();
            }
        }
        objects.deleteSelected();
        commit(out);
        objectsChanged();
    }

    /** Changes the canvas: the image keeps its top left corner, new space is transparent. */
    public void setObjectCanvasSize(int w, int h) throws LException {
        // The image keeps its top left corner, so growing adds transparent space to the right and
        // bottom, and shrinking cuts from there.
        Bitmap out = BitmapUtils.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        new Canvas(out).drawBitmap(holder.getBitmap(), 0, 0, null);
        commit(out);
        objects.resizeCanvas(w, h);
    }

    /** The image under an object, for editors that show it behind the object. */
    public BitmapSession getBitmapSession(BaseShape shape) {
        return new BitmapSession() {
            @Override
            protected Bitmap createBitmap() {
                Bitmap b = holder.getBitmap();
                return b == null ? null : b.copy(Bitmap.Config.ARGB_8888, false);
            }
        };
    }

    /** Event 17: argInt 0 with the selected count, argInt 1 with the layers above (bits 8+) and below the selection. */
    private void objectsChanged() {
        post(new Runnable() {
            @Override
            public void run() {
                fireSize(17, 0, objects.countSelected());
                int i = objects.getObjects().indexOf(objects.getSingleSelected());
                // Example: 5 layers with the selected one at index 1 gives (5 − 1 − 1) << 8 | 1 =
                // 0x301, that is 3 layers above and 1 below. Without a single selection the value
                // is 0.
                fireSize(17, 1, i < 0 ? 0 : (objects.getObjectCount() - 1 - i) << 8 | i);
                // Every layer change marks the auto-save as dirty and schedules a write.
                autoSaver.setDirty(true);
                autoSaver.schedule();
                invalidate();
            }
        });
    }

    // ---------------------------------------------------------------- background

    private static final String[] BACKGROUND_NAMES = {"checkerboard", "grid", "box"};

    /** Reads the stored background mode: names joined by "," for the bits 1, 2 and 4. */
    public static int fromValue(String value) {
        // Null or empty means the checkerboard alone (1). Unknown names add nothing, and
        // "box,grid" gives 4 | 2 = 6.
        if (value == null || value.isEmpty()) return 1;
        int mode = 0;
        for (String part : value.split(",")) {
            for (int i = 0; i < BACKGROUND_NAMES.length; i++) {
                if (BACKGROUND_NAMES[i].equals(part)) {
                    mode |= 1 << i;
                }
            }
        }
        return mode;
    }

    public static String encodeBackgroundMode(int mode) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < BACKGROUND_NAMES.length; i++) {
            // Names are written in bit order, so mode 5 gives "checkerboard,box".
            if ((mode & 1 << i) != 0) sb.append(sb.length() > 0 ? "," : "").append(BACKGROUND_NAMES[i]);
        }
        return sb.toString();
    }

    private static void parseColors(String value, int[] out) {
        try {
            String[] p = value.split(",");
            for (int i = 0; i < 2; i++) {
                // Each colour is read as hex through a long and then cast, so eight digits with a
                // leading high bit still fit an int. On a bad second value the first colour has
                // already been replaced.
                out[i] = (int) Long.parseLong(p[i], 16);
            }
        } catch (Exception ignored) {
        }
    }

    private static String formatColors(int[] c) {
        // %08x prints a negative int as its two's-complement bits, so −1 becomes ffffffff and
        // reads back the same.
        return String.format("%08x,%08x", c[0], c[1]);
    }

    public void applyBackgroundMode(int mode) {
        backgroundMode = mode;
        postInvalidate();
    }

    public int getBackgroundMode() {
        return backgroundMode;
    }

    public void setBackgroundCheckerboardScale(int percent) {
        checkerScale = percent;
        postInvalidate();
    }

    public int getBackgroundCheckerboardScale() {
        return checkerScale;
    }

    public void setBackgroundCheckerboardColor(String value) {
        parseColors(value, checkerColors);
        postInvalidate();
    }

    public String getBackgroundCheckerboardColor() {
        return formatColors(checkerColors);
    }

    public int getCheckerboardColor(int index) {
        return checkerColors[index];
    }

    public void setCheckerboardColors(int c1, int c2) {
        checkerColors[0] = c1;
        checkerColors[1] = c2;
    }

    public void setBackgroundGridColor(String value) {
        parseColors(value, gridColors);
        postInvalidate();
    }

    public String getBackgroundGridColor() {
        return formatColors(gridColors);
    }

    public int getGridColor(int index) {
        return gridColors[index];
    }

    public void setGridColors(int c1, int c2) {
        gridColors[0] = c1;
        gridColors[1] = c2;
    }

    public void setGridSize(int w, int h) {
        gridWidth = Math.max(1, w);
        gridHeight = Math.max(1, h);
        postInvalidate();
    }

    public String getBackgroundGridSize() {
        return gridWidth + "," + gridHeight;
    }

    public int getBackgroundGridWidth() {
        return gridWidth;
    }

    public int getBackgroundGridHeight() {
        return gridHeight;
    }

    public void setBackgroundGridAlignment(int x, int y) {
        gridAlignX = x;
        gridAlignY = y;
        postInvalidate();
    }

    public int getBackgroundGridPositionX() {
        return gridAlignX;
    }

    public int getBackgroundGridPositionY() {
        return gridAlignY;
    }

    public void setCanvasBackgroundColor(int c) {
        canvasColor = c;
        postInvalidate();
    }

    public int getCanvasBackgroundColor() {
        return canvasColor;
    }

    /** "on" always filters the bitmap when it is drawn scaled, "off" never, "" up to 200 %. */
    public void setCanvasBitmapInterpolationMode(String mode) {
        interpolationMode = mode != null ? mode : "";
        postInvalidate();
    }

    public String getCanvasBitmapInterpolationMode() {
        return interpolationMode;
    }

    public void setBackgroundGridSize(String value) {
        try {
            String[] p = value.split(",");
            // Expects two comma-separated integers; anything else is ignored and the grid stays as
            // it was.
            setGridSize(Integer.parseInt(p[0]), Integer.parseInt(p[1]));
        } catch (Exception ignored) {
        }
    }

    // ---------------------------------------------------------------- zoom and pan

    public float getScale() {
        return scale;
    }

    public float getMinScale() {
        return minScale;
    }

    public float getMaxScale() {
        return maxScale;
    }

    public void setMaxScale(float max) {
        maxScale = Math.max(1, max);
    }

    /** The zoom label is highlighted at 100 %. */
    public boolean isZoomHighlighted() {
        // Within 0.005 of 1, so a scale of 0.996 still counts as 100 %.
        return Math.abs(scale - 1) < 0.005f;
    }

    /** 0 fits the image to the view; other scales zoom around the view centre. */
    public void setScale(float s) {
        if (s <= 0) {
            fitRequested = true;
            updateFit();
        } else {
            // Clamped into minScale to maxScale before zooming.
            zoomAround(Math.max(minScale, Math.min(maxScale, s)), getWidth() / 2f, getHeight() / 2f);
        }
        invalidate();
    }

    private void zoomAround(float s, float px, float py) {
        fitRequested = false;
        // Keeps the image point under (px, py) fixed on screen. From scale 1 and offset 0, zooming
        // to 2 around 100 gives offset 100 − 100 × 2 = −100, so image x 100 stays at screen x 100.
        offsetX = px - (px - offsetX) * s / scale;
        offsetY = py - (py - offsetY) * s / scale;
        scale = s;
        clampOffsets();
        fire(5, 0, 0, Math.round(scale * 100), scale, null);
    }

    private void updateFit() {
        int vw = getWidth(), vh = getHeight(), bw = getBitmapWidth(), bh = getBitmapHeight();
        // Does nothing until the view and the image both have a size; fitRequested then stays as
        // it was.
        if (vw <= 0 || vh <= 0 || bw <= 0 || bh <= 0) return;
        float fit = Math.min((float) vw / bw, (float) vh / bh);
        // minScale never goes above 1, so an image smaller than the view can still be shown at 100
        // %; a 500×500 image in a 1000×2000 view fits at 2 with minScale 1.
        minScale = Math.min(fit, 1);
        if (fitRequested || scale <= 0) {
            scale = fit;
            offsetX = (vw - bw * fit) / 2;
            offsetY = (vh - bh * fit) / 2;
            fire(5, 0, 0, Math.round(scale * 100), scale, null);
        }
        clampOffsets();
    }

    /** Keeps the image centred along an axis where it is smaller than the view, and the view covered where it is larger. */
    private void clampOffsets() {
        float iw = getBitmapWidth() * scale, ih = getBitmapHeight() * scale;
        // Example: a 2000-wide image at scale 1 in a 1000-wide view keeps offsetX between −1000
        // and 0.
        offsetX = iw <= getWidth() ? (getWidth() - iw) / 2 : Math.min(0, Math.max(getWidth() - iw, offsetX));
        offsetY = ih <= getHeight() ? (getHeight() - ih) / 2 : Math.min(0, Math.max(getHeight() - ih, offsetY));
    }

    private RectF visibleImageRect() {
        // The visible area in image pixels; when it does not overlap the image at all, the whole
        // image is used.
        RectF r = new RectF(-offsetX / scale, -offsetY / scale, (getWidth() - offsetX) / scale, (getHeight() - offsetY) / scale);
        if (!r.intersect(0, 0, getBitmapWidth(), getBitmapHeight())) r.set(0, 0, getBitmapWidth(), getBitmapHeight());
        return r;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateFit();
    }

    // ---------------------------------------------------------------- drawing

    /** The bitmap the active panel shows in place of the image. */
    private Bitmap shownBitmap() {
        Bitmap b = holder.getBitmap();
        // showOriginal wins over everything else; in compare mode 1 the compared image is shown.
        // Otherwise the painting tool's working copy comes next, then the filter preview or
        // result.
        if (showOriginal || (viewMode == 2 && compareMode == 1 && compareHolder.hasBitmap()))
            return showOriginal ? b : compareHolder.getBitmap();
        if (edit != null) return edit;
        if (activeId == 4 && filterResult != null) return filterPreview != null ? filterPreview : filterResult;
        return b;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(canvasColor);
        Bitmap b = holder.getBitmap();
        if (b == null || b.isRecycled()) return;
        RectF img = new RectF(offsetX, offsetY, offsetX + b.getWidth() * scale, offsetY + b.getHeight() * scale);
        matrix.setScale(scale, scale);
        matrix.postTranslate(offsetX, offsetY);
        if ((backgroundMode & 1) != 0) drawCheckerboard(canvas, img);
        // Filtering is off during a slider drag. In the default mode it also turns off beyond 2×
        // zoom, so single pixels show as sharp blocks.
        bitmapPaint.setFilterBitmap(!previewing && ("on".equals(interpolationMode) || (!"off".equals(interpolationMode) && scale <= 2)));
        // The colour panel previews through the paint's colour filter, without making a new
        // bitmap.
        bitmapPaint.setColorFilter(activeId == 2 && !showOriginal ? colorTuner.getColorFilter() : null);
        if (activeId == 256 && !showOriginal) {
            drawRotation(canvas, b);
        } else {
            canvas.drawBitmap(shownBitmap(), matrix, bitmapPaint);
            if (viewMode == 2 && compareMode != 1 && compareHolder.hasBitmap()) {
                canvas.save();
                // Split compare draws the compared image only left of the image's centre; mode 3
                // draws it in the left half of the view.
                canvas.clipRect(0, 0, compareMode == 3 ? getWidth() / 2f : img.centerX(), getHeight());
                canvas.drawBitmap(compareHolder.getBitmap(), matrix, bitmapPaint);
                canvas.restore();
            }
        }
        if ((backgroundMode & 2) != 0) drawGrid(canvas, img);
        if ((backgroundMode & 4) != 0) {
            linePaint.setColor(gridColors[0]);
            canvas.drawRect(img, linePaint);
        }
        RectF screen = new RectF(offsetX / scale, offsetY / scale, offsetX / scale + b.getWidth(), offsetY / scale + b.getHeight());
        // The layers are drawn while the active id has bit 1 or 128; the last flag is false only
        // for the object panel itself.
        if (objects.getObjectCount() > 0 && (activeId & (1 | 128)) != 0) objects.drawAll(canvas, previewing, activeId != 128, null, scale, screen);
        if (activeId == 512) drawCrop(canvas);
        if (activeId == 4 && filterMode == 2 && filterShape != null) {
            // The preview shows the filter through the shape: only the shape's outline and handles are drawn over it.
            filterShape.drawShape(canvas, scale, offsetX, offsetY, false);
            shapeGuide.draw(canvas, scale, offsetX / scale, offsetY / scale);
        }
        if (overlayObject != null && overlayEnabled) drawShape(canvas, overlayObject);
        if (overlayController != null) overlayController.draw(canvas, this, true);
        // The handle is drawn for drawing, clone, cutout and the filter brush. The pixel tool (16)
        // has none, matching startStroke, which turns the handle off for it.
        if ((activeId & (8 | 32 | 64)) != 0 || (activeId == 4 && filterMode == 3)) brushHandle.draw(canvas, offsetX / scale, offsetY / scale, scale, strokeActive);
    }

    private void drawShape(Canvas canvas, BaseShape shape) {
        canvas.save();
        canvas.concat(matrix);
        shape.draw(canvas, previewing, false);
        canvas.restore();
        shape.drawShape(canvas, scale, offsetX, offsetY, false);
    }

    private void drawRotation(Canvas canvas, Bitmap b) {
        RectF r = rotatedBounds();
        Matrix m = rotationMatrix(r);
        // The result rectangle is centred on the image's own area, so the preview stays in place;
        // the white frame marks what the result keeps.
        m.postTranslate((b.getWidth() - r.width()) / 2, (b.getHeight() - r.height()) / 2);
        m.postConcat(matrix);
        canvas.drawBitmap(b, m, bitmapPaint);
        RectF out = new RectF((b.getWidth() - r.width()) / 2, (b.getHeight() - r.height()) / 2, 0, 0);
        out.right = out.left + r.width();
        out.bottom = out.top + r.height();
        matrix.mapRect(out);
        linePaint.setColor(Color.WHITE);
        canvas.drawRect(out, linePaint);
    }

    private void drawCrop(Canvas canvas) {
        RectF r = new RectF(cropRect);
        matrix.mapRect(r);
        Paint shade = new Paint();
        shade.setColor(0x80000000);
        canvas.save();
        canvas.clipOutRect(r);
        canvas.drawRect(0, 0, getWidth(), getHeight(), shade);
        canvas.restore();
        linePaint.setColor(Color.WHITE);
        canvas.drawRect(r, linePaint);
    }

    private void drawCheckerboard(Canvas canvas, RectF img) {
        // A cell is 8 dp scaled by the percent and at least 2 px: at density 2.75 and 100 % a cell
        // is 22 px and the tile 44 px.
        int cell = Math.max(2, Math.round(getResources().getDisplayMetrics().density * 8 * checkerScale / 100));
        Bitmap tile = Bitmap.createBitmap(cell * 2, cell * 2, Bitmap.Config.ARGB_8888);
        tile.eraseColor(checkerColors[0]);
        Paint p = new Paint();
        p.setColor(checkerColors[1]);
        Canvas c = new Canvas(tile);
        c.drawRect(cell, 0, cell * 2, cell, p);
        c.drawRect(0, cell, cell, cell * 2, p);
        p.setShader(new BitmapShader(tile, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
        canvas.drawRect(img, p);
    }

    private void drawGrid(Canvas canvas, RectF img) {
        int bw = getBitmapWidth(), bh = getBitmapHeight();
        // Example: width 1000 with a grid of 32 leaves 1000 % 32 = 8. Lines start at x 4 when
        // centred (0), at 8 when aligned to the end (above 0), and at 0 when aligned to the start
        // (below 0).
        float x0 = gridAlignX < 0 ? 0 : gridAlignX == 0 ? (bw % gridWidth) / 2f : bw % gridWidth;
        float y0 = gridAlignY < 0 ? 0 : gridAlignY == 0 ? (bh % gridHeight) / 2f : bh % gridHeight;
        // Each line is drawn twice, in the second colour one screen pixel right or down from the
        // first.
        for (int pass = 0; pass < 2; pass++) {
            linePaint.setColor(gridColors[pass]);
            float d = pass;
            for (float x = x0; x <= bw; x += gridWidth) {
                canvas.drawLine(img.left + x * scale + d, img.top, img.left + x * scale + d, img.bottom, linePaint);
            }
            for (float y = y0; y <= bh; y += gridHeight) {
                canvas.drawLine(img.left, img.top + y * scale + d, img.right, img.top + y * scale + d, linePaint);
            }
        }
    }

    // ---------------------------------------------------------------- touch

    private boolean strokeActive, moved, handleTool;
    private int touchMode;
    private float lastX, lastY, downX, downY, pinchDist, pinchScale, panX, panY;
    private final Paint strokePaint = new Paint();
    private Path lasso;
    private BaseShape dragShape;
    private int cropCorner;

    private float dp(float v) {
        return v * getResources().getDisplayMetrics().density;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (!holder.hasBitmap()) return false;
        // ix and iy are the touch in image coordinates under the current zoom and pan.
        float x = e.getX(), y = e.getY(), ix = (x - offsetX) / scale, iy = (y - offsetY) / scale;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                moved = false;
                touchMode = touchDown(x, y, ix, iy);
                panX = x;
                panY = y;
                // Strokes and colour picks show the loupe; a pick shows it as a magnifier only
                // when pickLoupe is set.
                if (touchMode == 1 || touchMode == 7) {
                    if (touchMode == 7) loupe.setColorSource(holder);
                    else loupe.setSourceRaw(holder, true);
                    loupe.show(this, touchMode == 7 && pickLoupe);
                    loupe.updateSample(ix, iy, scale, scale);
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger cancels a running stroke (its pixels are put back) or ends an
                // object drag as cancelled, then the pinch takes over.
                if (touchMode == 1) cancelStroke();
                else if (touchMode == 8) objects.onTouchUp(scale, ix, iy, true);
                touchMode = 3;
                pinchDist = spacing(e);
                pinchScale = scale;
                panX = (e.getX(0) + e.getX(1)) / 2;
                panY = (e.getY(0) + e.getY(1)) / 2;
                break;
            case MotionEvent.ACTION_MOVE:
                // moved is set once the finger has gone more than 8 dp (summed x and y distance)
                // from the press; below that, the up counts as a tap.
                if (Math.abs(x - downX) + Math.abs(y - downY) > dp(8)) moved = true;
                touchMove(e, x, y, ix, iy);
                loupe.updateSample(ix, iy, scale, scale);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting one of two fingers ends the gesture; the remaining finger does nothing
                // until a new press.
                touchMode = 0;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touchUp(ix, iy, e.getActionMasked() == MotionEvent.ACTION_CANCEL);
                loupe.hide();
                // Taps are reported after any touch mode except the curve tool's, as long as the
                // finger stayed within 8 dp.
                if (!moved && touchMode != 6 && e.getActionMasked() == MotionEvent.ACTION_UP) onTap((int) Math.floor(ix), (int) Math.floor(iy));
                touchMode = 0;
                break;
        }
        invalidate();
        return true;
    }

    /** Picks what the touch drives: 6 curve tool, 7 colour pick, 4 shape, 8 objects, 5 crop, 1 stroke, 2 pan. */
    private int touchDown(float x, float y, float ix, float iy) {
        // The order sets priority: curve tool, colour pick, filter shape or overlay guide, object
        // layers, crop, then a stroke; anything else pans.
        if (overlayController != null && overlayController.onTouch(MotionEvent.ACTION_DOWN, x, y)) return 6;
        if (pickActive) {
            pickColor(ix, iy);
            return 7;
        }
        BaseShape shape = activeId == 4 && filterMode == 2 ? filterShape : overlayEnabled ? overlayObject : null;
        if (shape != null && shape.beginDrag(scale, ix, iy, dp(24), dp(16))) {
            dragShape = shape;
            return 4;
        }
        if (activeId == 128) {
            objects.onTouchDown(scale, ix, iy, dp(24), dp(16));
            return 8;
        }
        if (activeId == 512) {
            RectF r = cropRect;
            float slop = dp(24) / scale;
            cropCorner = 0;
            // Corners are tested in this order within 24 dp, converted to image units. A press
            // inside the rectangle moves it; a press outside pans.
            if (Math.hypot(ix - r.left, iy - r.top) < slop) cropCorner = 1;
            else if (Math.hypot(ix - r.right, iy - r.top) < slop) cropCorner = 2;
            else if (Math.hypot(ix - r.left, iy - r.bottom) < slop) cropCorner = 3;
            else if (Math.hypot(ix - r.right, iy - r.bottom) < slop) cropCorner = 4;
            lastX = ix;
            lastY = iy;
            return cropCorner > 0 || r.contains(ix, iy) ? 5 : 2;
        }
        return startStroke(ix, iy) ? 1 : 2;
    }

    private void touchMove(MotionEvent e, float x, float y, float ix, float iy) {
        switch (touchMode) {
            case 1:
                // With the handle, only a drag that started on the grip (onMove returns 1) paints,
                // at the tip; other drags just move the handle.
                if (!handleTool) strokeTo(ix, iy);
                else if (brushHandle.onMove(ix, iy, scale) == 1) strokeTo(brushHandle.mapX(ix), brushHandle.mapY(iy));
                break;
            case 2:
                offsetX += x - panX;
                offsetY += y - panY;
                panX = x;
                panY = y;
                fitRequested = false;
                clampOffsets();
                break;
            case 3:
                if (e.getPointerCount() < 2) break;
                float mx = (e.getX(0) + e.getX(1)) / 2, my = (e.getY(0) + e.getY(1)) / 2;
                offsetX += mx - panX;
                offsetY += my - panY;
                panX = mx;
                panY = my;
                float d = spacing(e);
                // The scale follows the ratio of finger distances: from 200 px to 300 px at a
                // start scale of 1 gives 1.5, clamped to the zoom range.
                if (pinchDist > 0 && d > 0) zoomAround(Math.max(minScale, Math.min(maxScale, pinchScale * d / pinchDist)), mx, my);
                break;
            case 4:
                dragShape.handleDrag(scale, ix, iy);
                if (dragShape == overlayObject && filter != null && filter.isInteractive()) {
                    // The filter follows its guide while it is dragged, rendered in its fast form.
                    filter.setRealtime(true);
                    try {
                        applyFilter(filter);
                    } catch (LException ex) {
                        reportError(ex);
                    }
                    filter.setRealtime(false);
                }
                break;
            case 5:
                moveCrop(ix - lastX, iy - lastY);
                lastX = ix;
                lastY = iy;
                break;
            case 6:
                overlayController.onTouch(MotionEvent.ACTION_MOVE, x, y);
                break;
            case 7:
                pickColor(ix, iy);
                break;
            case 8:
                objects.onTouchMove(scale, ix, iy);
                break;
        }
    }

    private void touchUp(float ix, float iy, boolean cancel) {
        switch (touchMode) {
            case 1:
                if (handleTool) brushHandle.onUp(ix, iy, scale);
                if (cancel) cancelStroke();
                else endStroke();
                break;
            case 4:
                dragShape.handleUp(scale, ix, iy);
                shapeGuide.clearSegments();
                // A dragged filter shape goes back through setFilterShapeObject, which for the
                // current shape only refreshes the preview and sends event 9.
                if (dragShape == filterShape) setFilterShapeObject(filterShape);
                else refreshOverlayObject();
                break;
            case 5:
                notifyGeometry();
                break;
            case 6:
                overlayController.onTouch(cancel ? MotionEvent.ACTION_CANCEL : MotionEvent.ACTION_UP, downX, downY);
                break;
            case 8:
                objects.onTouchUp(scale, ix, iy, cancel);
                objectsChanged();
                break;
        }
    }

    /** A tap goes to the panel as event 22; the magic cutout erases at the tapped point itself. */
    private void onTap(int x, int y) {
        if (activeId == 64 && cutoutMode == 4) {
            try {
                cutoutAt(x, y);
            } catch (LException e) {
                reportError(e);
            }
        }
        fireSize(22, 0, new int[]{x, y});
    }

    private static float spacing(MotionEvent e) {
        return e.getPointerCount() < 2 ? 0 : (float) Math.hypot(e.getX(0) - e.getX(1), e.getY(0) - e.getY(1));
    }

    private void pickColor(float ix, float iy) {
        Bitmap b = shownBitmap();
        // Samples the bitmap being shown, so a filter preview or a working copy gives its own
        // colours.
        int x = (int) ix, y = (int) iy;
        if (b == null || x < 0 || y < 0 || x >= b.getWidth() || y >= b.getHeight()) return;
        fireSize(21, b.getPixel(x, y), null);
    }

    /**
     * Without a corner, the rectangle moves and is clamped inside the image. A corner moves its
     * two edges and keeps at least 8 image pixels. With a ratio the height follows the width, and
     * the width is then refit from the height after clipping at the image edge: ratio 2 and a
     * width of 400 give a height of 200.
     */
    private void moveCrop(float dx, float dy) {
        RectF r = cropRect;
        float w = getBitmapWidth(), h = getBitmapHeight(), min = 8;
        if (cropCorner == 0) {
            dx = Math.max(-r.left, Math.min(w - r.right, dx));
            dy = Math.max(-r.top, Math.min(h - r.bottom, dy));
            r.offset(dx, dy);
            return;
        }
        if (cropCorner == 1 || cropCorner == 3) r.left = Math.max(0, Math.min(r.right - min, r.left + dx));
        else r.right = Math.min(w, Math.max(r.left + min, r.right + dx));
        // With a fixed ratio only the horizontal drag counts.
        if (cropRatio > 0) dy = 0;
        if (cropCorner <= 2) r.top = Math.max(0, Math.min(r.bottom - min, r.top + dy));
        else r.bottom = Math.min(h, Math.max(r.top + min, r.bottom + dy));
        if (cropRatio > 0) {
            float nh = r.width() / cropRatio;
            if (cropCorner <= 2) r.top = Math.max(0, r.bottom - nh);
            else r.bottom = Math.min(h, r.top + nh);
            if (cropCorner == 1 || cropCorner == 3) r.left = r.right - r.height() * cropRatio;
            else r.right = r.left + r.height() * cropRatio;
        }
    }

    // ---------------------------------------------------------------- strokes of the painting tools

    /** Sets up the stroke paint for the tool mode at the touch; false when the mode does not paint. */
    private boolean startStroke(float ix, float iy) {
        // The shared paint is reset each time, so shader, blend, blur and alpha from an earlier
        // tool do not carry over.
        Paint p = strokePaint;
        p.reset();
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
        p.setAntiAlias(true);
        int size, hardness = 100;
        boolean isLasso = false;
        switch (activeId) {
            case 8:
                // Drawing mode 4 does not paint, 2 is the lasso, and 3 erases by painting base
                // back.
                if (drawingMode == 4) return false;
                isLasso = drawingMode == 2;
                if (drawingMode == 3) {
                    restoreShader(p, null);
                    size = drawing[3];
                    hardness = drawing[4];
                } else {
                    p.setColor(drawingColor);
                    p.setAntiAlias(drawingAntialias);
                    BlendModeSetting.applyBlend(drawingBlend, p);
                    size = drawing[0];
                    hardness = isLasso ? drawing[2] : drawing[1];
                }
                break;
            case 32:
                if (cloneMode == 3) {
                    // Mode 3 only picks the source point, unless it is locked. The offset is
                    // cleared so the next stroke measures from the new source.
                    if (!cloneLock) cloneSource = new android.graphics.PointF(ix, iy);
                    cloneOffset = null;
                    return false;
                }
                if (cloneMode == 1) {
                    if (cloneSource == null) return false;
                    // The offset is taken at the first stroke after a new source, or at every
                    // stroke when fixed. The shader then samples base at the stroke point plus the
                    // offset, which is the source at the stroke's start.
                    if (cloneOffset == null || cloneFixed) cloneOffset = new android.graphics.PointF(cloneSource.x - ix, cloneSource.y - iy);
                    restoreShader(p, cloneOffset);
                    p.setAlpha(cloneAlpha);
                    size = clone[0];
                    hardness = clone[1];
                } else {
                    restoreShader(p, null);
                    size = clone[2];
                    hardness = clone[3];
                }
                break;
            case 16:
                // The pixel tool paints in mode 1 and erases in mode 2; no hardness applies.
                if (pixelMode != 1 && pixelMode != 2) return false;
                size = pixelMode == 1 ? pixelBrush : pixelEraser;
                break;
            case 64:
                // Cutout mode 2 paints the image back from base, and 3 clears pixels to
                // transparent.
                if (cutoutMode != 2 && cutoutMode != 3) return false;
                if (cutoutMode == 2) restoreShader(p, null);
                else p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                size = cutoutMode == 2 ? cutoutPlus : cutoutMinus;
                break;
            case 4:
                if (filterMode != 3 || filterMask == null) return false;
                isLasso = filterBrushMode == 2;
                p.setColor(Color.WHITE);
                // The filter brush paints white into the mask; its eraser clears the mask's alpha.
                if (filterBrushMode == 3) p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                size = filterBrushMode == 3 ? filterBrush[3] : filterBrush[0];
                hardness = filterBrushMode == 3 ? filterBrush[4] : isLasso ? filterBrush[2] : filterBrush[1];
                break;
            default:
                return false;
        }
        // No target (a failed copy, or no brush mask yet) means no stroke, and the touch pans
        // instead.
        if (toolTarget() == null) return false;
        // The pixel tool draws exactly under the finger, without the handle.
        handleTool = activeId != 16;
        if (handleTool) {
            brushHandle.setSize(size);
            // A press beside the grip only moves the handle; a press on it draws from its tip.
            if (brushHandle.onDown(ix, iy, scale) == 0) return true;
            ix = brushHandle.mapX(ix);
            iy = brushHandle.mapY(iy);
        }
        p.setStrokeWidth(size);
        // Hardness below 100 blurs the edge: size 40 at hardness 50 gives a blur radius of 40 / 2
        // × 50 / 100 = 10.
        if (hardness < 100) p.setMaskFilter(new BlurMaskFilter(Math.max(1, size / 2f * (100 - hardness) / 100), BlurMaskFilter.Blur.NORMAL));
        pushToolStep();
        strokeActive = true;
        lastX = ix;
        lastY = iy;
        if (isLasso) {
            lasso = new Path();
            lasso.moveTo(ix, iy);
        } else {
            lasso = null;
            // A tiny first segment leaves a dot where the finger pressed, even if it never moves.
            strokeTo(ix + 0.01f, iy);
        }
        return true;
    }

    /** A shader that paints the image as the tool found it, moved by offset. */
    private void restoreShader(Paint p, android.graphics.PointF offset) {
        BitmapShader s = new BitmapShader(base, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        if (offset != null) {
            Matrix m = new Matrix();
            m.setTranslate(-offset.x, -offset.y);
            s.setLocalMatrix(m);
        }
        p.setShader(s);
    }

    private void strokeTo(float ix, float iy) {
        Bitmap t = toolTarget();
        if (!strokeActive || t == null) return;
        if (lasso != null) {
            lasso.lineTo(ix, iy);
        } else if (activeId == 16) {
            // Example: size 3 at (10.7, 5.2) gives half 1 and fills pixels 9 to 11 by 4 to 6; size
            // 2 fills 9 to 10 by 4 to 5. Pixels outside the image are skipped.
            int size = pixelMode == 1 ? pixelBrush : pixelEraser, half = size / 2, cx = (int) Math.floor(ix), cy = (int) Math.floor(iy);
            for (int y = cy - half; y < cy - half + size; y++) {
                for (int x = cx - half; x < cx - half + size; x++) {
                    if (x >= 0 && y >= 0 && x < t.getWidth() && y < t.getHeight()) t.setPixel(x, y, pixelMode == 1 ? pixelColor : 0);
                }
            }
        } else {
            // Each move draws one segment from the last point, with the paint set up by
            // startStroke.
            new Canvas(t).drawLine(lastX, lastY, ix, iy, strokePaint);
        }
        lastX = ix;
        lastY = iy;
        // In brush mode the preview is composed again after every move.
        if (activeId == 4) updateFilterPreview();
    }

    private void endStroke() {
        if (!strokeActive) return;
        if (lasso != null) {
            lasso.close();
            strokePaint.setStyle(Paint.Style.FILL);
            // The lasso path is filled only when the finger lifts.
            new Canvas(toolTarget()).drawPath(lasso, strokePaint);
            lasso = null;
        }
        // Unless the source is fixed or set to return, it moves along to where the stroke ended
        // plus the offset, so the next stroke continues from there.
        if (activeId == 32 && cloneMode == 1 && !cloneFixed && !cloneReturn && cloneOffset != null)
            cloneSource = new android.graphics.PointF(lastX + cloneOffset.x, lastY + cloneOffset.y);
        strokeActive = false;
        toolChanged();
    }

    private void cancelStroke() {
        if (!strokeActive) return;
        strokeActive = false;
        lasso = null;
        // The pixels from before the stroke come back through the undo stack, then the redo entry
        // this made is discarded, so a cancelled stroke leaves no step behind.
        stepTool(toolUndo, toolRedo);
        Bitmap b = toolRedo.isEmpty() ? null : toolRedo.remove(toolRedo.size() - 1);
        if (b != null) b.recycle();
    }
}
