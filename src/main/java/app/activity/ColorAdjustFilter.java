/*
 * Applies a stored color adjustment preset to an image by drawing a source bitmap through a color
 * filter built from the preset's values.
 */
package app.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import app.database.SettingsDatabase;
import app.shape.ColorAdjustment;
import lib.image.bitmap.BitmapUtils;

public class ColorAdjustFilter extends PresetTool {
    private final ColorAdjustment colorMatrix;
    private final Paint paint;

    public ColorAdjustFilter(Context context, String filterName, String presetName) {
        super(context, filterName, presetName);
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setDither(false);
        p.setFilterBitmap(true);
        // SRC transfer mode makes the drawn pixels replace the target's pixels instead of blending
        // over them.
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        this.paint = p;
        ColorAdjustment colorAdjustment = new ColorAdjustment();
        this.colorMatrix = colorAdjustment;
    }

    @Override
    protected String getPresetGroup() {
        return "Color.Values";
    }

    @Override
    protected void applyPreset(Bitmap imageMask, Bitmap image, SettingsDatabase.PresetEntry preset) {
        // Values are reset first, so a null preset draws with ColorAdjustment's reset values.
        // Fields missing from a preset fall back to the defaults given here: saturation 100,
        // temperature 6500 and 0 for the rest.
        this.colorMatrix.reset2();
        if (preset != null) {
            this.colorMatrix.setValue(0, preset.getInt("exposure", 0));
            this.colorMatrix.setValue(1, preset.getInt("brightness", 0));
            this.colorMatrix.setValue(2, preset.getInt("contrast", 0));
            this.colorMatrix.setValue(3, preset.getInt("saturation", 100));
            this.colorMatrix.setValue(4, preset.getInt("temperature", 6500));
            this.colorMatrix.setValue(5, preset.getInt("tintGreen", 0));
            this.colorMatrix.setValue(6, preset.getInt("hue", 0));
        }
        Canvas canvas = new Canvas(image);
        // The shared paint's color filter is replaced on each call with one built from the values
        // just set. imageMask is then drawn at the origin onto image, and the canvas is released
        // afterwards.
        this.paint.setColorFilter(this.colorMatrix.getColorFilter());
        BitmapUtils.drawBitmapAntiAlias(canvas, imageMask, 0.0f, 0.0f, this.paint, false);
        BitmapUtils.releaseCanvas(canvas);
    }
}
