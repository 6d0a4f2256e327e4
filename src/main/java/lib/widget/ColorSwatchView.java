package lib.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;
import ui.drawable.PaddedDrawable;
import ui.drawable.PatternDrawable;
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
        // Starts as color 0, fully transparent, so the checker pattern behind it shows through.
        swatchDrawable = new ColorDrawable(color);
        PaddedDrawable alphaDrawable = PatternDrawable.create(context, 3);
        alphaDrawable.setContent(swatchDrawable);
        setImageDrawable(alphaDrawable);
        setScaleType(ImageView.ScaleType.FIT_XY);
        disabledColor = ResourceUtils.getColor(context,ColorIds.disabledColor);
    }

    public void setColor(int newColor) {
        color = newColor;
        swatchDrawable.setColor(color);
        postInvalidate();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The chosen color is kept while disabled, so enabling again restores it.
        swatchDrawable.setColor(enabled ? color : disabledColor);
        super.setEnabled(enabled);
    }
}
