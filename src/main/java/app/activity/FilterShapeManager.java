package app.activity;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Iterator;

import app.core.CoreActivity;
import app.storage.DeviceInfo;
import lib.widget.DropdownPopup;
import lib.widget.ViewUtils;
import logging.Logger;
import app.shape.BaseShape;
import app.shape.CircleShape;
import app.shape.GraphicShape;
import app.shape.ShapeFactory;
import app.stringkeys.ResourceUtils;

/**
 * Holds the filter shapes; one instance is cached in the extras of each CoreActivity.
 */
public class FilterShapeManager {

    /**
     * Holds GraphicShape instances in the order produced by ShapeFactory; stored indexes depend on
     * that order staying stable.
     */
    private final ArrayList filters = new ArrayList();
    private final int defaultIndex;
    private final int fallbackIndex;

    /** Protected constructor — obtained via getInstance(). */
    protected FilterShapeManager(Context context, View anchor) {
        ShapeFactory factory = ShapeFactory.getInstance(context);
        // defaultIndex is the value returned by addAllShapes and is given to the picker adapter;
        // fallbackIndex is taken from the factory separately.
        defaultIndex = factory.addAllShapes(context, filters, null, false);
        fallbackIndex = ShapeFactory.getShapeCount();

        ObjectMenuPresenter listener = new ObjectMenuPresenter(context, anchor, null);
        Iterator it = filters.iterator();
        while (it.hasNext()) {
            // Every element is cast to GraphicShape, so the list must hold only GraphicShape
            // instances.
            BaseShape shape = (GraphicShape) it.next();
            shape.setLabelListener(listener);
            // Circle shapes have their handles hidden.
            if (shape instanceof CircleShape) {
                shape.setHandlesVisible(false);
            }
        }
    }

    /**
     * Returns the instance for the current CoreActivity,
     * creating one on first call.
     */
    public static FilterShapeManager getInstance(Context context, View anchor) {
        // Reusing the cached instance keeps every caller in the same activity working with the
        // same shape objects and their state.
        CoreActivity activity = CoreActivity.getCoreActivity(context);
        if (activity != null) {
            Object existing = activity.getExtra("FilterShapeManager");
            if (existing instanceof FilterShapeManager) {
                return (FilterShapeManager) existing;
            }
            FilterShapeManager instance = new FilterShapeManager(context, anchor);
            activity.putExtra("FilterShapeManager", instance);
            return instance;
        }
        Logger.error(FilterShapeManager.class, "context != LCoreActivity: " + context);
        // When the context has no CoreActivity, a new uncached instance is returned on every call,
        // so shape state is not shared between callers.
        return new FilterShapeManager(context, anchor);
    }

    /** Finds the filter list index of the shape whose type matches {@code type}, or the fallback index. */
    public int indexOfName(String type) {
        for (int i = 0; i < filters.size(); i++) {
            // Uses the first match; a null type does not throw here and falls through to the
            // fallback index, as long as no shape type is null.
            if (((GraphicShape) filters.get(i)).getShapeType().equals(type)) {
                return i;
            }
        }
        return fallbackIndex;
    }

    /** Returns the fallback index used when no shape matches. */
    public int getFallbackIndex() {
        return fallbackIndex;
    }

    /** Returns the preview drawable of the shape at {@code index}, or null if out of range. */
    public Drawable getDrawable(Context context, int index) {
        if (index >= 0 && index < filters.size()) {
            return ((GraphicShape) filters.get(index)).createIcon(context);
        }
        return null;
    }

    /** Returns the filter shape at {@code index}, or the fallback shape if out of range. */
    public GraphicShape getFilter(int index) {
        if (index >= 0 && index < filters.size()) {
            return (GraphicShape) filters.get(index);
        }
        // The fallback index is assumed to be a valid position in filters; if it is not, this
        // throws IndexOutOfBoundsException.
        return (GraphicShape) filters.get(fallbackIndex);
    }

    /** Returns the shape type string at {@code index}, or "" if out of range. */
    public String getFilterName(int index) {
        if (index >= 0 && index < filters.size()) {
            return ((GraphicShape) filters.get(index)).getShapeType();
        }
        return "";
    }

    /** Resets all shapes to their default state. */
    public void resetFilters() {
        // Restores rotation 0, no flips and an unlocked ratio, and deselects each shape; any other
        // shape state is kept.
        for (int i = 0; i < filters.size(); i++) {
            BaseShape shape = (GraphicShape) filters.get(i);
            shape.onDeselect();
            shape.applyRotation(0f);
            shape.setFlipX(false);
            shape.setFlipY(false);
            shape.setLockRatio(false);
        }
    }

    // ---- Filter-pick popup --------------------------------------------------

    /** Callback invoked when the user selects a filter from the popup. */
    public interface OnFilterSelectedListener {
        void onSelected(int index);
    }

    /**
     * Shows a dropdown with a four-column grid of all filter shapes anchored to {@code anchor}.
     *
     * @param context  the host context
     * @param anchor   View to anchor the popup to
     * @param current  currently selected shape index
     * @param listener called when a new shape is selected; not called if same as current
     */
    public void showFilterPopup(Context context, View anchor, int current, OnFilterSelectedListener listener) {
        DropdownPopup popup = new DropdownPopup(context);

        int screenTier = DeviceInfo.getScreenTier(context);
        // Smaller screen tiers (below 2) use 70dp cells and the rest use 80dp; with 4 columns the
        // minimum popup width is 280dp or 320dp.
        int itemDp = screenTier < 2 ? 70 : 80;
        int visibleItems = 4;

        IconPickerAdapter2 adapter = new IconPickerAdapter2(context, filters, defaultIndex, current, visibleItems);
        adapter.setListener(new IconPickerAdapter2.OnPickListener() {
            @Override
            public void onPick(int index) {
                popup.dismissWindow();
                // Picking the item that is already selected only closes the popup.
                if (current != index) {
                    listener.onSelected(index);
                }
            }
        });

        RecyclerView rv = ViewUtils.createHorizontalRecyclerView(context);
        rv.setScrollbarFadingEnabled(false);
        rv.setLayoutManager(new GridLayoutManager(context, visibleItems));
        rv.setAdapter(adapter);
        rv.setMinimumWidth(ResourceUtils.dpToPx(context, visibleItems * itemDp));

        popup.setContentView(rv);
        popup.showAbove(anchor);
    }
}
