/*
 * Backs a RecyclerView layer list over the LayerManager's objects, shown top-first: adapter
 * position p maps to object index count-1-p, and one footer row of view type 1 follows the objects
 * whenever any exist. Each object row holds a visibility toggle, a lock toggle, a scaled preview
 * and a drag handle. Clicks change the shape and then notify the store. Drag-and-drop arrives
 * through the DraggableAdapter callbacks: onItemTouchStart records the touched position,
 * onItemMove reorders the store's list in place, and onItemClear may push history and then
 * restarts editing. Multi-select mode decides whether tapping a preview toggles the selection or
 * replaces it.
 */
package app.shape;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;

import app.resources.ThemeColors;
import app.resources3.ColorIds;
import app.resources3.DrawableIds;
import app.stringkeys.ResourceUtils;
import app.storage.DeviceInfo;
import app.storage2.DeviceQuirks;
import lib.widget.DraggableAdapter;
import lib.widget.ViewUtils;
import ui.drawable.PaddedDrawable;

public class ObjectAdapter extends DraggableAdapter {
    /**
     * Its object list is reordered in place by onItemMove, not copied.
     */
    private final LayerManager store;
    private boolean multiSelect = false;
    /**
     * Position touched when a drag began; onItemClear pushes history only when its position
     * differs from this one.
     */
    private int selectedPosition = -1;

    /**
     * For the footer row, all three view fields are null.
     */
    public static class SelectionHolder extends DraggableAdapter.DraggableHolder {
        public final ImageButton toggleButton;
        public final ImageButton favoriteButton;
        public final PreviewView preview;

        public SelectionHolder(View view, ImageButton toggleButton, ImageButton favoriteButton, PreviewView preview) {
            super(view);
            this.toggleButton = toggleButton;
            this.favoriteButton = favoriteButton;
            this.preview = preview;
        }

        @Override
        public void onItemSelected() {
            // The background is the theme's highlight color while dragged and transparent again
            // when released.
            View view = this.itemView;
            view.setBackgroundColor(ResourceUtils.getColor(view.getContext(), ThemeColors.drag_highlight));
        }

        @Override
        public void onItemClear() {
            // Colour 0 is fully transparent, which clears the drag highlight.
            this.itemView.setBackgroundColor(0);
        }
    }

    public ObjectAdapter(LayerManager store) {
        this.store = store;
        super.setDragEnabled(true);
    }

    @Override
    public void onItemTouchStart(int position) {
        // Editing is reported finished while a row is held; onItemClear reports it started again.
        selectedPosition = position;
        store.notifyEditFinished();
    }

    public BaseShape getItemAt(int position) {
        LayerManager editor = this.store;
        // With 5 objects lastIndex is 4, so position 0 gives index 4 and position 4 gives index 0;
        // the footer position 5 falls outside the range and gives null.
        int lastIndex = editor.getObjectCount() - 1;
        // Objects are listed in reverse order: position 0 is the last object.
        if (position >= 0 && position <= lastIndex) {
            return (BaseShape) editor.getObjects().get(lastIndex - position);
        }
        return null;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    /**
     * Inverse of getItemAt: with 5 objects count is 4, so a last selected index of 1 maps to
     * position 3; no selection or an out-of-range index gives -1.
     */
    public int getCurrentPosition() {
        int count = store.getObjectCount() - 1;
        int sel = store.lastSelectedIndex();
        return (sel >= 0 && sel <= count) ? count - sel : -1;
    }

    /**
     * Two toggle columns plus the content column: 2×64+100 = 228dp on screen tier 3 or above,
     * otherwise 2×48+64 = 160dp.
     */
    public int getPanelWidth(Context context) {
        int toggleSize;
        int contentSize;
        if (DeviceInfo.getScreenTier(context) >= 3) {
            toggleSize = ResourceUtils.dpToPx(context, 64);
            contentSize = ResourceUtils.dpToPx(context, 100);
        } else {
            toggleSize = ResourceUtils.dpToPx(context, 48);
            contentSize = ResourceUtils.dpToPx(context, 64);
        }
        return toggleSize * 2 + contentSize;
    }

    public void updateMultiSelect() {
        // More than one selected object turns the mode on; one or none turns it off.
        this.multiSelect = store.countSelected() > 1;
    }

    public void bindItem(final SelectionHolder holder, int position) {
        // Footer holders have no buttons, so binding them does nothing.
        if (holder.toggleButton == null) {
            return;
        }
        Context context = holder.itemView.getContext();
        BaseShape item = getItemAt(position);

        if (item != null) {
            // The shape travels in the tag because the click listeners are shared by every row and
            // read it back from the view.
            holder.toggleButton.setTag(item);
            holder.toggleButton.setImageDrawable(ResourceUtils.getDrawable(context, item.isVisible() ? DrawableIds.ic_visible : DrawableIds.ic_hidden));

            holder.favoriteButton.setTag(item);
            holder.favoriteButton.setSelected(item.isLockedInput());
            // The icon follows the selected state set just above, so locked shows the locked icon.
            holder.favoriteButton.setImageDrawable(ResourceUtils.getDrawable(context, holder.favoriteButton.isSelected() ? DrawableIds.ic_locked : DrawableIds.ic_unlocked));

            holder.preview.setItem(item);
            return;
        }

        // A recycled holder with no shape is reset, and its null tags make the listeners ignore
        // clicks.
        holder.toggleButton.setTag(null);
        holder.toggleButton.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.ic_visible));

        holder.favoriteButton.setTag(null);
        holder.favoriteButton.setSelected(false);
        holder.favoriteButton.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.ic_unlocked));

        holder.preview.setItem(null);
    }

    @Override
    public SelectionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        ImageView radio;
        // Type 0 builds an object row; any other type builds the footer label.
        if (viewType == 0) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            int vPad = ResourceUtils.dpToPx(context, 2);
            row.setPadding(0, vPad, 0, vPad);
            row.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));

            int handleSize = ResourceUtils.dpToPx(context, 48);
            // Fixed widths plus weights of 16, 16 and 36 share the row's leftover width among
            // handle, preview and drag handle.
            LinearLayout.LayoutParams handleParams = new LinearLayout.LayoutParams(handleSize, LinearLayout.LayoutParams.WRAP_CONTENT, 16.0f);
            LinearLayout.LayoutParams radioParams = new LinearLayout.LayoutParams(handleSize, ViewGroup.LayoutParams.MATCH_PARENT, 16.0f);
            LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(ResourceUtils.dpToPx(context, 64), ViewGroup.LayoutParams.WRAP_CONTENT, 36.0f);

            LinearLayout handle = new LinearLayout(context);
            handle.setOrientation(LinearLayout.VERTICAL);
            row.addView(handle, handleParams);

            AppCompatImageButton toggleBtn = ViewUtils.createImageButton(context);
            toggleBtn.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.ic_visible));
            // The initial icons here are placeholders; bindItem sets the real ones for each shape.
            toggleBtn.setOnClickListener(checkListener);
            handle.addView(toggleBtn);

            AppCompatImageButton favoriteBtn = ViewUtils.createImageButton(context);
            favoriteBtn.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.ic_locked));
            favoriteBtn.setOnClickListener(selectedListener);
            handle.addView(favoriteBtn);

            PreviewView preview = new PreviewView(context);
            preview.setOnClickListener(itemClickListener);
            row.addView(preview, previewParams);

            radio = ViewUtils.createImageView(context);
            radio.setScaleType(ImageView.ScaleType.CENTER);
            radio.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.icDragHandle));
            row.addView(radio, radioParams);

            // The drag-handle image is passed to bindListeners so dragging can start from it.
            return (SelectionHolder) this.bindListeners(new SelectionHolder(row, toggleBtn, favoriteBtn, preview), false, false, radio);
        }

        TextView emptyLabel = ViewUtils.createGravityTextView(context, Gravity.CENTER_HORIZONTAL);
        int textPad = ResourceUtils.dpToPx(context, 4);
        emptyLabel.setPadding(textPad, textPad * 2, textPad, textPad);
        emptyLabel.setText(ResourceUtils.getString(context, 178));
        ViewUtils.setTextSizePx(emptyLabel, ResourceUtils.getSmallTextSize(context));
        // The footer passes no drag handle.
        radio = null;

        return (SelectionHolder) this.bindListeners(new SelectionHolder(emptyLabel, null, null, null), false, false, radio);
    }

    public void setMultiSelect(boolean enabled) {
        // Enabling only sets the flag; disabling also clears the selection and tells the store.
        if (enabled != multiSelect) {
            multiSelect = enabled;
            if (!enabled) {
                store.selectOnly(null, true);
                store.notifyContentChanged();
            }
        }
    }

    public void toggleSelectAll() {
        // With anything selected this clears the selection; with nothing selected it selects all
        // and enters multi-select.
        if (store.countSelected() > 0) {
            store.selectOnly(null, true);
        } else {
            store.selectAll(true);
            setMultiSelect(true);
        }
        store.notifyContentChanged();
    }

    private final View.OnClickListener checkListener = new View.OnClickListener() {
        @Override // android.view.View.OnClickListener
        public void onClick(View view) {
            BaseShape tag = (BaseShape) view.getTag();
            if (tag != null) {
                // A visibility change is recorded in history, and every row is rebound.
                tag.setVisible(!tag.isVisible());
                ObjectAdapter.this.notifyDataSetChanged();
                ObjectAdapter.this.store.notifyContentChanged();
                ObjectAdapter.this.store.pushHistory();
            }
        }
    };

    private final View.OnClickListener selectedListener = new View.OnClickListener() {
        @Override // android.view.View.OnClickListener
        public void onClick(View view) {
            BaseShape tag = (BaseShape) view.getTag();
            if (tag != null) {
                // Locking is not pushed to history, but selection listeners are told because a
                // locked shape may change what selection allows.
                tag.setLocked(!tag.isLockedInput());
                ObjectAdapter.this.notifyDataSetChanged();
                ObjectAdapter.this.store.notifyContentChanged();
                ObjectAdapter.this.store.notifySelectionChanged();
            }
        }
    };

    private final View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override // android.view.View.OnClickListener
        public void onClick(View view) {
            BaseShape item = ((PreviewView) view).getItem();
            if (item != null) {
                // In multi-select a tap adds or removes the shape; otherwise it becomes the only
                // selection.
                if (ObjectAdapter.this.multiSelect) {
                    ObjectAdapter.this.store.toggleSelection(item, true);
                    ObjectAdapter.this.store.notifyContentChanged();
                } else {
                    ObjectAdapter.this.store.selectOnly(item, true);
                    ObjectAdapter.this.store.notifyContentChanged();
                }
            }
        }
    };

    /**
     * Draws a thumbnail of one shape fitted inside the check icon's padding, with an optional name
     * strip along the bottom, a corner triangle for groups, and the check icon over the whole
     * view.
     */
    private static class PreviewView extends View {
        private static final int[] stateEnabled = {android.R.attr.state_enabled};
        /**
         * The two state sets pick the tint colour and the check icon's look for unselected and
         * selected rows.
         */
        private static final int[] stateSelected = {android.R.attr.state_enabled, android.R.attr.state_selected};

        private final Paint fillPaint;
        private final Paint textPaint;
        private final int labelBackgroundColor;
        private final int labelTextColor;
        private final int inset;

        private final RectF imageRect;
        private final Path trianglePath;
        private final ColorStateList tintList;
        private final PaddedDrawable checkIcon;

        private BaseShape item;
        private boolean checked;

        public PreviewView(Context context) {
            super(context);

            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setDither(false);
            paint.setFilterBitmap(true);
            paint.setStyle(Paint.Style.FILL);
            // -1 is opaque white; updateState replaces it with the tint colour.
            paint.setColor(-1);
            fillPaint = paint;

            Paint paint2 = new Paint();
            paint2.setAntiAlias(true);
            paint2.setDither(false);
            paint2.setFilterBitmap(true);
            paint2.setStyle(Paint.Style.FILL);
            paint2.setTextSize(ResourceUtils.dpToPx(context, 13));
            textPaint = paint2;

            labelBackgroundColor = ResourceUtils.getColor(context, ColorIds.labelBackground);
            labelTextColor = ResourceUtils.getColor(context, ColorIds.labelText);

            tintList = ResourceUtils.getColorStateList(context, ThemeColors.selection_tint);

            PaddedDrawable paddedDrawable = new PaddedDrawable(context);
            checkIcon = paddedDrawable;
            paddedDrawable.setStrokeWidth(ResourceUtils.dpToPx(context, 3));
            paddedDrawable.setTintList(tintList);

            inset = ResourceUtils.dpToPx(context, 1);
            float width = ResourceUtils.dpToPx(context, 16);
            // Corner marker drawn for group objects.
            Path path = new Path();
            trianglePath = path;
            // A right triangle with 16dp legs at the inner top-left: right by width, diagonally
            // back down-left, then closed.
            path.moveTo(paddedDrawable.getPaddingLeft() + inset, paddedDrawable.getPaddingTop() + inset);
            path.rLineTo(width, 0.0f);
            path.rLineTo(-width, width);
            path.close();

            imageRect = new RectF();
        }

        private void updateState() {
            int[] states = checked ? PreviewView.stateSelected : PreviewView.stateEnabled;
            // States missing from the tint list fall back to its default colour.
            fillPaint.setColor(tintList.getColorForState(states, tintList.getDefaultColor()));
            checkIcon.setState(states);
        }

        public BaseShape getItem() {
            return item;
        }

        public void setItem(BaseShape item) {
            this.item = item;
            // The selection state is cached so onDraw can tell when it changed.
            checked = item != null && item.isSelected();
            updateState();
            postInvalidate();
        }

        @Override // android.view.View
        public void onAttachedToWindow() {
            super.onAttachedToWindow();
            ViewUtils.setSoftwareLayerIfAccelerated(this);
        }

        @Override // android.view.View
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            BaseShape item = this.item;
            if (item == null) {
                return;
            }

            int left = checkIcon.getPaddingLeft();
            int top = checkIcon.getPaddingTop();
            int right = getWidth() - checkIcon.getPaddingRight();
            int bottom = getHeight() - checkIcon.getPaddingBottom();
            canvas.save();
            // Clipping to the padded area keeps the scaled shape and the label off the check
            // icon's frame.
            canvas.clipRect(left, top, right, bottom);
            canvas.translate(left + inset, top + inset);

            canvas.save();
            item.getSortedBounds(imageRect);
            float width = ((right - left) - inset * 2);
            // Fit-inside scaling: a 100×100 inner area and 200×50 bounds give scaleX 0.5 and
            // scaleY 2, so scale is 0.5. The max with 1 avoids dividing by zero for empty bounds.
            float scaleX = width / Math.max(imageRect.width(), 1.0f);
            float height = ((bottom - top) - inset * 2);
            float scaleY = height / Math.max(imageRect.height(), 1.0f);
            float scale = Math.min(scaleX, scaleY);
            // Continuing the example, the drawing is 100×25, so centeredX is 0 and centeredY is
            // (100-25)/2 = 37.5.
            float centeredX = (width - imageRect.width() * scale) / 2.0f;
            float centeredY = (height - imageRect.height() * scale) / 2.0f;
            canvas.translate(centeredX, centeredY);
            canvas.scale(scale, scale);
            // The bounds' top-left is moved to the origin before scaling and centring take effect.
            canvas.translate(-imageRect.left, -imageRect.top);
            // The canvas is counter-rotated by the shape's rotation about its centre before
            // drawing.
            canvas.rotate(-item.getRotation(), item.getCenterX(), item.getCenterY());
            item.drawWithTransform(canvas, DeviceQuirks.isFilterBitmapBroken(false), true, 255, 1.0f);
            canvas.restore();

            String name = item.getName();
            if (name != null && name.length() > 0) {
                float measureWidth = textPaint.measureText(name);
                float ascent = textPaint.ascent();
                float descent = textPaint.descent();
                float textHeight = descent - ascent;
                // The strip has 20% of the text height as padding above and below the text.
                float textPaddingY = textHeight * 0.2f;
                float labelHeight = textHeight + textPaddingY * 2.0f;
                float labelX = (width - measureWidth) / 2.0f;
                // A name wider than the strip starts at its left edge, and the clip cuts off the
                // overflow.
                if (labelX < 0.0f) {
                    labelX = 0.0f;
                }

                textPaint.setColor(labelBackgroundColor);
                canvas.drawRect(0.0f, height - labelHeight, width, height, textPaint);
                textPaint.setColor(labelTextColor);
                // The baseline sits so that the descent ends textPaddingY above the bottom.
                canvas.drawText(name, labelX, (height - textPaddingY) - descent, textPaint);
            }

            canvas.restore();

            // A redraw alone picks up a selection change made since setItem, before the tinted
            // triangle and icon are drawn.
            if (item.isSelected() != checked) {
                checked = item.isSelected();
                updateState();
            }
            if (item instanceof GroupObject) {
                canvas.drawPath(trianglePath, fillPaint);
            }

            // The icon covers the whole view; its padding defines the inner area used above.
            checkIcon.setBounds(0, 0, getWidth(), getHeight());
            checkIcon.draw(canvas);
        }

        @Override // android.view.View
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int size = ViewUtils.resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
            // The measured height is set to the resolved width, which keeps the preview square.
            setMeasuredDimension(size, size);
        }
    }

    /**
     * Moves one element from fromPosition to toPosition by swapping neighbours, shifting the
     * elements between by one: [A,B,C,D] from 0 to 2 becomes [B,C,A,D]. Equal positions leave the
     * list unchanged.
     */
    private static void swapItems(ArrayList list, int fromPosition, int toPosition) {
        int i;
        int i2;
        if (fromPosition < toPosition) {
            for (i = fromPosition; i < toPosition; i = i2) {
                i2 = i + 1;
                Collections.swap(list, i, i2);
            }
            return;
        }
        for (i = fromPosition; i > toPosition; i--) {
            Collections.swap(list, i, i - 1);
        }
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        int count = this.store.getObjectCount() - 1;
        // Adapter positions are checked, so the footer position (count+1) is rejected.
        if (fromPosition < 0 || fromPosition > count || toPosition < 0 || toPosition > count) {
            return false;
        }
        // Converts the reversed adapter positions into list indices.
        int from = count - fromPosition;
        int to = count - toPosition;

        ArrayList<BaseShape> items = this.store.getObjects();
        int size = items.size();
        if (!((BaseShape) items.get(from)).isSelected()) {
            swapItems(items, from, to);
            // count - from and count - to equal the original adapter positions.
            notifyItemMoved(count - from, count - to);
            this.store.notifyContentChanged();
            return true;
        }
        // A selected item is dragged: all selected items move by the same offset.
        if (from > to) {
            int offset = from - to;
            int index = 0;
            for (int i = 0; i < size; i++) {
                if (((BaseShape) items.get(i)).isSelected()) {
                    int ofs;
                    if (index == 0 && i < offset) {
                        if (i <= 0) {
                            return false;
                        }
                        offset = i;
                    }
                    index++;
                    ofs = i - offset;
                    swapItems(items, i, ofs);
                    notifyItemMoved(count - i, count - ofs);
                }
            }
            this.store.notifyContentChanged();
            return true;
        }
        // Mirror case toward the end. A descending scan clamps offset so the last selected item
        // lands on the last index, and refuses the move when that item is already there.
        if (from < to) {
            int offset2 = to - from;
            int last = size - 1;
            int index2 = 0;

            for (int i2 = last; i2 >= 0; i2--) {
                if (((BaseShape) items.get(i2)).isSelected()) {
                    int end;
                    if (index2 == 0 && i2 + offset2 >= size) {
                        offset2 = last - i2;
                        if (offset2 <= 0) {
                            return false;
                        }
                    }
                    index2++;
                    end = i2 + offset2;
                    swapItems(items, i2, end);
                    notifyItemMoved(count - i2, count - end);
                }
            }
            this.store.notifyContentChanged();
            return true;
        }
        // Equal positions make no move.
        return false;
    }

    @Override
    public void onItemClear(int position) {
        if (position != selectedPosition) {
            store.pushHistory();
        }
        store.notifyEditStarted();
    }

    @Override
    public int getItemCount() {
        // The extra row is the footer; an empty store shows no rows at all, not even the footer.
        return store.getObjectCount() > 0 ? store.getObjectCount() + 1 : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Positions past the objects use type 1, the footer.
        return position < store.getObjectCount() ? 0 : 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((SelectionHolder) holder, position);
    }
}
