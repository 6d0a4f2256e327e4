/*
 * Lets the user pick either one solid colour or a multi-stop gradient, and switches between the
 * two with a toggle button. The toggle's selected state is the only mode flag. updateVisibility
 * reads it to show either the colour chip, or the gradient bar together with colorBar. getColor
 * and getGraphicColor read it to decide which value to report. Tapping the chip opens a
 * ColorPickerPanel that writes back into the chip, while tapping the gradient bar opens a
 * GradientPickerPanel whose onApply updates both graphicColor and the bar.
 */
package lib.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import app.resources3.DrawableIds;
import app.shape.ShapeGradient;
import app.stringkeys.ResourceUtils;

public class ColorChooserView extends LinearLayout {
    // Color Box
    private final ColorChip colorPreview;
    // Graphic Box
    private final GradientBar gradientPreview;
    /**
     * One instance lasts for the view's whole life: colorBar receives this object in the
     * constructor and the gradient editor writes into it, so it is changed in place and never
     * replaced.
     */
    private final ShapeGradient graphicColor;
    // Bar
    private final ColorPickerView2 colorBar;
    // Toggle
    private final ImageButton toggleButton;

    public ColorChooserView(final Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        // Graphic Color
        graphicColor = new ShapeGradient();
        graphicColor.setType(1);
        // Toggle Box
        final int height = ResourceUtils.dpToPx(context, 42);
        toggleButton = ViewUtils.createImageButton(context);
        toggleButton.setImageDrawable(ResourceUtils.getDrawable(context,DrawableIds.gradientToggle));
        toggleButton.setMinimumWidth(height);
        addView(toggleButton);
        // Preview Box
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
        LinearLayout previewBox = new LinearLayout(context);
        previewBox.setOrientation(HORIZONTAL);
        addView(previewBox,layoutParams);
        // Color Box
        colorPreview = new ColorChip(context);
        colorPreview.setColor(Color.WHITE);
        previewBox.addView(colorPreview,layoutParams);
        colorPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ColorPickerPanel(){
                    @Override
                    public int getInitialColor() {
                        return colorPreview.getColor();
                    }
                    @Override
                    public void onColorSelected(int color) {
                        colorPreview.setColor(color);
                    }
                }.buildLayout(context);
            }
        });

        // Gradient Box
        gradientPreview = new GradientBar(context);
        gradientPreview.setStops(graphicColor.getColors(), graphicColor.getPositions());
        previewBox.addView(gradientPreview,layoutParams);
        gradientPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GradientPickerPanel colorGraphicPane = new GradientPickerPanel(context) {
                    @Override
                    public void onApply(int[] colors, float[] positions) {
                        graphicColor.setColorStops(colors, positions);
                        gradientPreview.setStops(colors, positions);
                    }
                };
                colorGraphicPane.setAlphaEnabled(false);
                colorGraphicPane.setPaletteEnabled(true);
                colorGraphicPane.setSavedColors(graphicColor.getColors(), graphicColor.getPositions());
                colorGraphicPane.createView(context);
            }
        });
        // Color Bar
        colorBar = new ColorPickerView2(context);
        colorBar.setMinimumWidth(height);
        colorBar.setColor(graphicColor);
        previewBox.addView(colorBar);
        // Listeners
        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setSelected(!v.isSelected());
                updateVisibility();
            }
        });
        // The toggle starts unselected, so the view opens in solid-colour mode.
        updateVisibility();
    }

    private void updateVisibility() {
        if (toggleButton.isSelected()) {
            colorPreview.setVisibility(GONE);
            gradientPreview.setVisibility(VISIBLE);
            colorBar.setVisibility(VISIBLE);
        } else {
            colorPreview.setVisibility(VISIBLE);
            gradientPreview.setVisibility(GONE);
            colorBar.setVisibility(GONE);
        }
    }

    /**
     * A non-null gradient wins and switches to gradient mode, leaving the chip's colour as it was.
     * With null, the colour goes to the chip and graphicColor keeps its previous stops.
     */
    public void setColorSource(int color, ShapeGradient colorGraphic) {
        if (colorGraphic != null) {
            // Loads the stops into the existing graphicColor rather than storing the caller's
            // object, so colorBar still holds the same instance.
            this.graphicColor.copyFrom(colorGraphic);
            gradientPreview.setStops(this.graphicColor.getColors(), this.graphicColor.getPositions());
            toggleButton.setSelected(true);
        } else {
            colorPreview.setColor(color);
            toggleButton.setSelected(false);
        }
        updateVisibility();
    }

    public int getColor() {
        // In gradient mode this reports white rather than the chip's colour, so a caller needs
        // getGraphicColor to tell the two modes apart.
        return toggleButton.isSelected() ? Color.WHITE : colorPreview.getColor();
    }

    public ShapeGradient getGraphicColor() {
        // Returns the field itself, so a caller's edits reach the same object that colorBar and
        // the gradient editor use.
        return toggleButton.isSelected() ? graphicColor : null;
    }

}
