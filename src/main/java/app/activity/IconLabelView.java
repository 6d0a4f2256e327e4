/*
 * Shows a centered vertical column with a tinted icon above a two-line label, inside a frame.
 * create builds the view, binds the icon and text with one theme tint, and attaches the tag and
 * click listener to the inner column rather than to the frame. updateIconSize reads the icon
 * dimensions again and applies them only if they changed.
 */
package app.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import lib.widget.ViewUtils;
import app.resources.ThemeColors;
import app.resources3.DimenIds;
import app.stringkeys.ResourceUtils;

public class IconLabelView extends FrameLayout {
    private LinearLayout container;
    private ImageView icon;
    private TextView label;
    private LinearLayout.LayoutParams iconParams;

    public IconLabelView(Context context) {
        super(context);
        initViews(context);
    }

    /**
     * The tag and listener are set on the inner container. The view passed to the listener is that
     * container, and its getTag returns the tag; the outer frame gets no listener.
     */
    public static IconLabelView create(Context context, int icon, String name, Object tag, OnClickListener click) {
        IconLabelView view = new IconLabelView(context);
        view.bind(icon, name);
        view.container.setTag(tag);
        view.container.setOnClickListener(click);
        return view;
    }

    private void initViews(Context context) {
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setGravity(Gravity.CENTER_HORIZONTAL);
        // The column is kept at least 64 dp wide even for short labels.
        container.setMinimumWidth(ResourceUtils.dpToPx(context, 64));

        LayoutParams frame_params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        frame_params.gravity = Gravity.CENTER;
        this.addView(container, frame_params);

        this.icon = ViewUtils.createImageView(context);
        // The icon and label copy the container's pressed and selected state, so the state-based
        // tint set in bind follows clicks on the container.
        this.icon.setDuplicateParentStateEnabled(true);
        // Kept in a field so updateIconSize can compare against it and reuse it.
        this.iconParams = new LinearLayout.LayoutParams(ResourceUtils.getDimensionPixelSize(context, DimenIds.iconWidth), ResourceUtils.getDimensionPixelSize(context, DimenIds.iconHeight));
        this.iconParams.topMargin = ResourceUtils.dpToPx(context, 16);
        this.container.addView(this.icon, this.iconParams);

        this.label = ViewUtils.createGravityTextView(context, 1);
        this.label.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
        // A fixed two-line height keeps items the same height whether or not the name wraps.
        this.label.setLines(2);
        this.label.setDuplicateParentStateEnabled(true);

        LinearLayout.LayoutParams layout_param3 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        int param = ResourceUtils.dpToPx(context, 4);
        layout_param3.topMargin = param;
        layout_param3.leftMargin = param;
        layout_param3.rightMargin = param;
        this.container.addView(this.label, layout_param3);
    }

    private void bind(int icon, String name) {
        Context context = getContext();
        int dimens = ThemeColors.iconLabelTint;
        // One ColorStateList serves as both the icon tint and the text color.
        ColorStateList color = ResourceUtils.getColorStateList(context, dimens);
        this.icon.setImageDrawable(ResourceUtils.getTintedDrawable(context, icon, color));
        this.label.setText(name);
        this.label.setTextColor(color);
    }

    public void updateIconSize() {
        Context context = getContext();
        int icon_width = ResourceUtils.getDimensionPixelSize(context, DimenIds.iconWidth);
        int icon_height = ResourceUtils.getDimensionPixelSize(context, DimenIds.iconHeight);
        // setLayoutParams runs only when a dimension differs, so no layout is requested when the
        // sizes are unchanged.
        if (icon_width != this.iconParams.width || icon_height != this.iconParams.height) {
            this.iconParams.width = icon_width;
            this.iconParams.height = icon_height;
            this.icon.setLayoutParams(this.iconParams);
        }
    }
}
