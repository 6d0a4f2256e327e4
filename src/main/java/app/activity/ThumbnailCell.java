/*
 * Vertical list cell that shows a preview bitmap above a text label, with dimensions derived from
 * a view mode (0 gives the small layout, any other value the larger one). Static helpers compute
 * cell sizes from density-scaled base sizes and can be used without an instance. update recomputes
 * the layout into the shared metrics object only when the mode or highlight flag changes.
 * ItemSpacingDecoration adds fixed gaps around each cell in a RecyclerView.
 */
package app.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Size;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ui.drawable.PaddedDrawable;
import lib.widget.ViewUtils;
import app.resources.ThemeColors;
import app.stringkeys.ResourceUtils;

class ThumbnailCell extends LinearLayout {
    public ThumbnailCell(Context context) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);

        PaddedDrawable paddedDrawable = new PaddedDrawable(context);
        paddedDrawable.setStrokeWidth(ResourceUtils.dpToPx(context, 2));
        paddedDrawable.setTintList(ResourceUtils.getColorStateList(context, ThemeColors.thumbnailTint));
        setBackground(paddedDrawable);
        imageParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        addView(container, imageParams);
        imageView = new BitmapPreviewView(context);
        imageView.setStretch(true);
        // The image takes all container height left after the label, through weight 1 with zero
        // height.
        container.addView(imageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        label = ViewUtils.createGravityTextView(context, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        labelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        container.addView(label, labelParams);
    }

    public static class ItemSpacingDecoration extends RecyclerView.ItemDecoration {
        private final int horizontal;
        private final int vertical;

        public ItemSpacingDecoration(Context context) {
            horizontal = ResourceUtils.dpToPx(context, 4);
            vertical = ResourceUtils.dpToPx(context, 8);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Adds 4dp on both the left and right and 8dp below, so neighbouring cells end up 8dp
            // apart horizontally.
            outRect.set(horizontal, 0, horizontal, vertical);
        }
    }

    /**
     * Returns the pixel area of the mode's base size after density scaling. For example, mode 1 at
     * density 3 turns 80dp into 240px, which divided by 1.5 gives 160 by 160, an area of 25600.
     */
    public static int cellArea(Context context, int viewMode) {
        int width;
        int height;

        if (viewMode == 0) {
            width = ResourceUtils.dpToPx(context, 64);
            height = ResourceUtils.dpToPx(context, 42);
        } else {
            width = ResourceUtils.dpToPx(context, 80);
            height = ResourceUtils.dpToPx(context, 80);
        }

        Size scaledSize;
        scaledSize = scaledSize(context, width, height);
        return scaledSize.getWidth() * scaledSize.getHeight();
    }

    private static Size scaledSize(Context context, int width, int height) {
        float density;
        // Half the screen density is clamped to between 1 and 2. Density 2 or less therefore
        // leaves sizes unchanged, density 3 divides them by 1.5, and density 4 or more halves
        // them.
        density = ResourceUtils.getDensity(context) / 2.0f;
        density = Math.min(Math.max(density, 1), 2);
        // Adding 0.5 before truncating rounds to the nearest pixel.
        int scaledWidth = (int) ((width / density) + 0.5f);
        int scaledHeight = (int) ((height / density) + 0.5f);
        return new Size(scaledWidth, scaledHeight);
    }

    /**
     * Returns the scaled cell dimensions from computeMetrics, whose area matches the scaledSize
     * area.
     */
    public static Size cellSize(Context context, int viewMode) {
        LayoutMetrics metrics = new LayoutMetrics();
        computeMetrics(context, viewMode, metrics);
        return new Size(metrics.scaledWidth, metrics.scaledHeight);
    }

    private static void computeMetrics(Context context, int mode, LayoutMetrics metrics) {
        int width;
        int height;
        int labelLines;
        int gap;

        if (mode == 0) {
            width = ResourceUtils.dpToPx(context, 64);
            height = ResourceUtils.dpToPx(context, 42);
            gap = ResourceUtils.spToPx(context, 8 + 2);
            labelLines = 2;
        } else {
            width = ResourceUtils.dpToPx(context, 80);
            height = ResourceUtils.dpToPx(context, 80);
            gap = ResourceUtils.spToPx(context, 12);
            labelLines = 3;
        }

        Size size = scaledSize(context, width, height);
        int screenHeight = ViewUtils.getMinHeight(context);
        int margin = ResourceUtils.dpToPx(context, 12);
        // Both values are taken from the minimum height less a 12dp margin. The full height starts
        // at twice that height, and the label height at once.
        int newFullHeight = screenHeight * 2 - margin;
        int textHeight = screenHeight - margin;
        // The image area grows so that the whole cell reaches the minimum height.
        if ((height + (gap * 2)) < newFullHeight) {
            height = newFullHeight - (gap * 2);
        } else {
            // When the image plus two gaps is already tall enough, the image keeps its height and
            // the full height follows from it.
            newFullHeight = height + (gap * 2);
        }
        int displayHeight = height + gap;
        // For example, 2 lines with a 20px gap give 50px. The label is never shorter than
        // textHeight.
        int labelHeight = Math.round((labelLines + 0.5f) * gap);
        labelHeight = Math.max(labelHeight, textHeight);
        // Scale the cell so that it covers the same pixel area as the scaled size.
        double scale = Math.sqrt((float) size.getWidth() * size.getHeight() / ((float) width * displayHeight));

        // Each dimension is at least 1 pixel, even when the scale rounds it toward zero.
        metrics.scaledWidth = (int) Math.max(width * scale, 1);
        metrics.scaledHeight = (int) Math.max(displayHeight * scale, 1);
        metrics.baseWidth = width;
        metrics.fullHeight = newFullHeight;
        metrics.textMinHeight = labelHeight;
        metrics.cellHeight = displayHeight;
        metrics.gap = gap;
        metrics.maxLines = labelLines;
    }

    public void setImage(Bitmap previewBitmap) {
        imageView.setBitmap(previewBitmap);
    }

    public void setHighlighted(boolean highlighted) {
        imageView.setShowLabel(highlighted);
    }

    public void setLabel(CharSequence text) {
        label.setText(text);
    }

    public void update(int viewMode, boolean highlighted) {
        // Layout work is skipped unless the mode or the highlight flag changed since the last
        // call.
        if (viewMode != mode || highlighted != large) {
            mode = viewMode;
            large = highlighted;

            computeMetrics(getContext(), mode, metrics);
            int width = metrics.baseWidth;
            // Highlighted cells show the image and use the full height. Otherwise the image is
            // hidden and the label fills the text-height area.
            int height = large ? metrics.fullHeight : metrics.textMinHeight;
            imageParams.width = width;
            imageParams.height = height;
            container.setLayoutParams(imageParams);
            imageView.setVisibility(large ? View.VISIBLE : View.GONE);
            // A zero width leaves the preview width to the view. Only the height is fixed to the
            // cell height.
            imageView.setTargetSize(0, metrics.cellHeight);
            imageView.setLabelSize(metrics.gap);
            labelParams.height = large ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT;
            label.setLayoutParams(labelParams);
            ViewUtils.setTextSizePx(label, metrics.gap);
            label.setMaxLines(metrics.maxLines);
        }
    }

    private static class LayoutMetrics {
        private int scaledWidth;
        private int scaledHeight;
        private int baseWidth;
        private int fullHeight;
        private int textMinHeight;
        private int cellHeight;
        private int gap;
        private int maxLines;
    }

    /**
     * These start values make the first update call recompute, unless it is called with mode -1
     * and highlighted true.
     */
    private int mode = -1;
    private boolean large = true;
    private final LinearLayout container;
    private final BitmapPreviewView imageView;
    private final TextView label;
    private final LinearLayout.LayoutParams imageParams;
    private final LinearLayout.LayoutParams labelParams;
    private final LayoutMetrics metrics = new LayoutMetrics();
}
