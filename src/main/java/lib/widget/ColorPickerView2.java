package lib.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.resources3.DrawableIds;
import app.shape.ShapeGradient;
import app.stringkeys.ResourceUtils;

/**
 * A labelled colour row: tapping the preview edits the colour (a gradient in the gradient
 * editor, otherwise in the colour picker), and the eyedropper, when enabled, lets the host pick a
 * colour from the image and hand it back through setPickerColor.
 */
public class ColorPickerView2 extends LinearLayout implements PickerDialog {
    private static final int TYPE_MULTI = 1;

    public interface ColorChangeListener {
        void onPickerOpened(ColorPickerView2 view);

        void onPickerClosed(ColorPickerView2 view);

        void onColorChanged(ColorPickerView2 view, ShapeGradient color);
    }

    private final ShapeGradient color = new ShapeGradient();
    private final TextView labelView;
    private final GradientBar preview;
    private final ImageButton eyedropperButton;
    private ColorChangeListener listener;
    private boolean picking;

    public ColorPickerView2(final Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        labelView = ViewUtils.createStartAlignedTextView(context);
        addView(labelView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f));
        preview = new GradientBar(context);
        preview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showEditor(context);
            }
        });
        addView(preview, new LayoutParams(ResourceUtils.dpToPx(context, 96), ViewUtils.getMinHeight(context)));
        eyedropperButton = ViewUtils.createImageButton(context);
        eyedropperButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.eyedropper));
        eyedropperButton.setVisibility(View.GONE);
        eyedropperButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                picking = true;
                if (listener != null) {
                    listener.onPickerOpened(ColorPickerView2.this);
                }
            }
        });
        addView(eyedropperButton);
        updatePreview();
    }

    private void updatePreview() {
        if (color.getType() == TYPE_MULTI) {
            preview.setStops(color.getColors(), color.getPositions());
        } else {
            preview.setStops(new int[]{color.getStartColor(), color.getEndColor()}, new float[]{0.0f, 1.0f});
        }
    }

    private void notifyChanged() {
        updatePreview();
        if (listener != null) {
            listener.onColorChanged(this, color);
        }
    }

    private void showEditor(Context context) {
        if (color.getType() == TYPE_MULTI) {
            GradientPickerPanel panel = new GradientPickerPanel(context) {
                @Override
                public void onApply(int[] colors, float[] positions) {
                    color.setColorStops(colors, positions);
                    notifyChanged();
                }
            };
            panel.setSavedColors(color.getColors(), color.getPositions());
            panel.createView(context);
        } else {
            new ColorPickerPanel() {
                @Override
                public int getInitialColor() {
                    return color.getSolidColor();
                }

                @Override
                public void onColorSelected(int newColor) {
                    color.setColors(newColor, newColor);
                    notifyChanged();
                }
            }.buildLayout(context);
        }
    }

    public void setText(CharSequence text) {
        labelView.setText(text);
    }

    public void setColor(ShapeGradient gradient) {
        color.copyFrom(gradient);
        updatePreview();
    }

    public void setPickerEnabled(boolean enabled) {
        eyedropperButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    public void setOnEventListener(ColorChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Takes a colour picked from the image as a plain colour and ends the picking.
     */
    @Override
    public void setPickerColor(int pickedColor) {
        color.setType(0);
        color.setColors(pickedColor, pickedColor);
        notifyChanged();
        dismiss();
    }

    @Override
    public void dismiss() {
        if (picking) {
            picking = false;
            if (listener != null) {
                listener.onPickerClosed(this);
            }
        }
    }
}
