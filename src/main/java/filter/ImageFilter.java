package filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.shape.BaseShape;
import app.stringkeys.ResourceUtils;
import lib.exception.LException;

/**
 * Base of every image filter: a key and a label, a list of parameters, keyed values handed in by
 * the caller ("colorMap", "textMap", "color", ...), an optional touch point, overlay and buttons.
 * Flag bits of getFlags: 1/2/4 whole image, shape and brush mode; 0x10 highlighted; 0x20 no
 * hardness; 0x40 no presets; 0x80 no invert; 0x100 enhanced view; 0x200 reset zoom; 0x400 no batch
 * title; 0x800 allowed on objects; 0x1000 allowed in batch.
 */
public abstract class ImageFilter {
    private final Context context;
    private final String key;
    private final String label;
    private String category;
    private final ArrayList<FilterParameter> params = new ArrayList<>();
    /**
     * Keyed values from the caller; prepare() empties this map at the start of every run.
     */
    private final HashMap<String, Object> values = new HashMap<>();
    /**
     * Held only until getTouchPoint reads it or reset drops it.
     */
    private int[] touchPoint;
    private boolean realtime;

    public ImageFilter(Context context, String key, String label) {
        this.context = context;
        this.key = key;
        this.label = label;
    }

    /**
     * Renders src into dst, which has the output size. A non-null result is the part of dst that
     * holds the image; null means all of it.
     */
    public abstract Rect apply(Bitmap src, Bitmap dst, boolean preview) throws LException;

    public Context getContext() {
        return context;
    }

    public String getKey() {
        return key;
    }

    public String getLabel() {
        return label;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public int getFlags() {
        // No flag bits by default; subclasses return combinations of the bits listed on the class.
        return 0;
    }

    /** A hint shown when the filter is selected, or null. */
    public String getHelpText() {
        return null;
    }

    protected void addParam(FilterParameter param) {
        params.add(param);
    }

    public FilterParameter getParam(int index) {
        // Throws IndexOutOfBoundsException for an index outside 0..parameterCount()-1.
        return params.get(index);
    }

    public List<FilterParameter> getParameters() {
        // Returns the live list, not a copy; changes through it alter the filter's parameters.
        return params;
    }

    public int parameterCount() {
        return params.size();
    }

    /** Number of parameters a preset stores; none for filters flagged 0x40. */
    public int getPresetCount() {
        return (getFlags() & 0x40) != 0 ? 0 : params.size();
    }

    public void setParameter(String name, Object value) {
        values.put(name, value);
    }

    public Object getParameter(String name) {
        // Null when the key was never set or was cleared by prepare().
        return values.get(name);
    }

    /** Drops the touch point and the filter's own state (onReset) when it is selected or left. */
    public void reset() {
        touchPoint = null;
        onReset();
    }

    protected void onReset() {
    }

    /** Starts a run: the keyed values of the previous run are cleared. */
    public void prepare() {
        // Only the keyed values are cleared; parameters and the touch point stay as they are.
        values.clear();
    }

    /** Sets the bitmap size the parameters refer to. */
    public void setSize(int width, int height) {
        setParams(width, height);
    }

    protected void setParams(int width, int height) {
    }

    /** True for filters that act on a point the user taps (setSelection). */
    public boolean needsPoint() {
        return false;
    }

    public void setSelection(int[] point) {
        // Cloned so later changes to the caller's array do not move the stored point.
        touchPoint = point != null ? point.clone() : null;
    }

    /** The point tapped since the last call, or null; each tap is handed out once. */
    protected int[] getTouchPoint() {
        int[] point = touchPoint;
        touchPoint = null;
        return point;
    }

    /** The guide shape drawn over the photo, or null. */
    public BaseShape createOverlay(Context context) {
        return null;
    }

    /**
     * Takes over changes made through the overlay; returns bits 1 refresh buttons, 2 re-render, 4
     * progress, 8 and 0x10 overlay on and off.
     */
    public int syncParams(int width, int height) {
        return 0;
    }

    public int getButtonCount() {
        return 0;
    }

    public int getButtonIcon(int index) {
        return 0;
    }

    public String getButtonText(Context context, int index) {
        // Empty text rather than null when a filter has no buttons.
        return "";
    }

    public boolean isButtonEnabled(int index) {
        return false;
    }

    public boolean isButtonSelected(int index) {
        return false;
    }

    /** Returns the same bits as syncParams. */
    public int onButtonClick(int index) {
        return 0;
    }

    public int getActionType() {
        return 0;
    }

    /** False while the filter leaves the image as it is. */
    public boolean hasEffect() {
        return true;
    }

    public boolean isInteractive() {
        return false;
    }

    /**
     * False for interactive filters, which take the correction panel over with their guide and
     * buttons: the panel hides its filter list row for them, and Back returns to the neutral filter.
     */
    public boolean hasToolbar() {
        return !isInteractive();
    }

    public boolean isHidden() {
        return false;
    }

    public boolean supportsPreview() {
        return false;
    }

    /** Set by the photo view while it renders during a drag. */
    public void setRealtime(boolean realtime) {
        this.realtime = realtime;
    }

    public boolean isRealtime() {
        return realtime;
    }

    /** Default brush size in pixels. */
    public int getControlSize() {
        // 8 dp in pixels for this context's density, e.g. 24 px at density 3.
        return ResourceUtils.dpToPx(context, 8);
    }

    public int getBrushHardness() {
        return 100;
    }

    public int getLassoHardness() {
        return 100;
    }

    public int getShapeHardness() {
        return 100;
    }

    protected Paint createPaint() {
        // Each call returns a new Paint, so a subclass may change it without affecting other
        // paints.
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(false);
        paint.setFilterBitmap(true);
        return paint;
    }
}
