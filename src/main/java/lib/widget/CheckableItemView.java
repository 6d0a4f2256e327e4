package lib.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import app.stringkeys.ResourceUtils;

/**
 * A thumbnail cell: an image filling the cell, an optional label along the bottom and optional
 * views in the top corners. When checked it is tinted with the accent colour.
 */
public class CheckableItemView extends FrameLayout implements Checkable {
    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};
    private boolean checked;

    public CheckableItemView(Context context) {
        super(context);
    }

    public ImageView addNewImageView() {
        ImageView imageView = new AppCompatImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addImageView(imageView);
        return imageView;
    }

    public void addImageView(ImageView imageView) {
        // Inserted at index 0 so the image is drawn below the label and corner views, whatever
        // order they were added in.
        addView(imageView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public TextView addTextView() {
        TextView textView = ViewUtils.createGravityTextView(getContext(), Gravity.CENTER);
        textView.setSingleLine(true);
        addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        return textView;
    }

    public void setStartView(View view) {
        addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START));
    }

    public void setEndView(View view) {
        addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
    }

    @Override
    public void setChecked(boolean checked) {
        // Only a real change rebuilds the foreground and the drawable state.
        if (this.checked != checked) {
            this.checked = checked;
            int accent = ResourceUtils.getColor(getContext(), androidx.appcompat.R.attr.colorAccent);
            // Keeps the accent's RGB and sets alpha to 0x60, about 38% opaque, e.g. 0xFF112233
            // becomes 0x60112233.
            setForeground(checked ? new ColorDrawable(accent & 0xffffff | 0x60000000) : null);
            // Makes onCreateDrawableState run again so state-based drawables see the change.
            refreshDrawableState();
        }
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved so the checked state can be merged in without overflowing the
        // array.
        int[] state = super.onCreateDrawableState(extraSpace + 1);
        if (checked) {
            mergeDrawableStates(state, CHECKED_STATE_SET);
        }
        return state;
    }
}
