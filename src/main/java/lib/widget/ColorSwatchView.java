/*
 * Displays a colour, or a left-to-right gradient, inside a PaddedDrawable built by
 * PatternDrawable.create. The content drawable is swapped between one reused ColorDrawable and a
 * new GradientDrawable. The color field keeps the last solid colour so that setEnabled can restore
 * it after showing the disabled colour.
 */
package lib.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.widget.ImageView;
import ui.drawable.PaddedDrawable;
import ui.drawable.PatternDrawable;
import app.shape.ShapeGradient;
import app.resources3.ColorIds;
import app.stringkeys.ResourceUtils;

/*
 * Shows a selected color as a swatch.
 */

public class ColorSwatchView extends androidx.appcompat.widget.AppCompatImageButton {
    private int color = 0;
    private final ColorDrawable swatchDrawable;
    private final int disabledColor;

    public ColorSwatchView(Context context) {
        super(context);
        swatchDrawable = new ColorDrawable(color);
        PaddedDrawable alphaDrawable = PatternDrawable.create(context, 3);
        alphaDrawable.setContent(swatchDrawable);
        setImageDrawable(alphaDrawable);
        setScaleType(ImageView.ScaleType.FIT_XY);
        disabledColor = ResourceUtils.getColor(context,ColorIds.disabledColor);
    }

    public void setColor(int newColor) {
        color = newColor;
        // Re-installing swatchDrawable is what returns the view to a solid swatch after
        // setColorSource has put a gradient in its place.
        swatchDrawable.setColor(color);
        ((PaddedDrawable) getDrawable()).setContent(swatchDrawable);
        postInvalidate();
    }

    /** A gradient shows its colour stops from left to right; without one, color shows. */
    public void setColorSource(int newColor, ShapeGradient gradient) {
        int[] colors = gradient != null ? gradient.getColors() : null;
        // With fewer than two stops it falls back to a solid colour: the gradient's start colour
        // if a gradient is given, otherwise newColor.
        if (colors == null || colors.length < 2) {
            setColor(gradient != null ? gradient.getStartColor() : newColor);
            return;
        }
        ((PaddedDrawable) getDrawable()).setContent(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors));
        // The cast relies on the constructor having set a PaddedDrawable. The color field is left
        // unchanged on this path.
        postInvalidate();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only swatchDrawable is recoloured, so a gradient installed by setColorSource stays as it
        // is. On re-enable the stored color comes back.
        swatchDrawable.setColor(enabled ? color : disabledColor);
        super.setEnabled(enabled);
    }
}
