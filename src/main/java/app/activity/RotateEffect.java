/*
 * A batch step that rotates each bitmap by -90, +90 or 180 degrees by drawing it onto a new bitmap
 * through a rotated canvas. The EXIF choice instead draws an unrotated copy. All methods share the
 * single angle field. onRun builds a radio group showing the current angle, and getTitle reads the
 * checked button back into the field. processBitmap then applies that angle to every image, while
 * the preset callbacks read or write it under the "RotateAngle" key.
 */
package app.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.RadioGroup;

import androidx.appcompat.widget.AppCompatRadioButton;

import app.resources3.ViewIds;
import lib.exception.LException;
import lib.image.bitmap.BitmapUtils;
import lib.widget.ViewUtils;
import app.database.SettingsDatabase.PresetEntry;

public class RotateEffect extends BatchTask {
    /**
     * Rotation in degrees. The code handles -90, 90, 180 and 0, and the EXIF option sets 0.
     */
    private int angle;
    private final Paint paint;

    public RotateEffect(Context context, String toolName, String assetsPath) {
        super(context, toolName, assetsPath);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(false);
        paint.setFilterBitmap(true);
        this.paint = paint;
    }

    @Override
    protected Bitmap processBitmap(Context context, EffectResult info, Bitmap bitmap) {
        // info carries sizes both ways: it holds the source size here and is overwritten with the
        // output size before returning.
        info.width = bitmap.getWidth();
        info.height = bitmap.getHeight();
        int outW, outH;
        // A quarter turn swaps the sides, so a 400x300 input gives a 300x400 output; 180 and 0
        // keep 400x300.
        if (this.angle == -90 || this.angle == 90) {
            outW = info.height;
            outH = info.width;
        } else {
            outW = info.width;
            outH = info.height;
        }
        Bitmap result;
        try {
            result = BitmapUtils.createBitmap(outW, outH, bitmap.getConfig());
        } catch (LException e) {
            // Allocation failure is recorded through setError, and null is returned instead of a
            // bitmap.
            setError(e, null);
            return null;
        }
        Canvas canvas = new Canvas(result);
        if (this.angle == -90) {
            // Rotating by -90 about the origin sends the image into negative y, so the canvas is
            // first shifted down by the source width. A source point (x, y) then lands at (y,
            // width - x).
            canvas.translate(0.0f, (float) info.width);
            canvas.rotate((float) this.angle, 0.0f, 0.0f);
        } else if (this.angle == 90) {
            // For +90, shifting right by the source height maps (x, y) to (height - y, x).
            canvas.translate((float) info.height, 0.0f);
            canvas.rotate((float) this.angle, 0.0f, 0.0f);
        } else if (this.angle == 180) {
            // For 180, (x, y) maps to (width - x, height - y). With angle 0 no transform runs and
            // the bitmap is copied unchanged.
            canvas.translate((float) info.width, (float) info.height);
            canvas.rotate((float) this.angle, 0.0f, 0.0f);
        }
        BitmapUtils.drawBitmapAntiAlias(canvas, bitmap, 0.0f, 0.0f, this.paint, this.angle % 90 != 0);
        BitmapUtils.releaseCanvas(canvas);
        info.width = result.getWidth();
        info.height = result.getHeight();
        return result;
    }

    @Override
    public void onSettingLoaded(PresetEntry e) {
        // Falls back to -90 when the entry has no stored angle.
        this.angle = e.getInt("RotateAngle", -90);
    }

    @Override
    public void onSettingRemoved(PresetEntry e) {
        // Removing a preset reloads the angle from the given entry, just as loading does.
        onSettingLoaded(e);
    }

    @Override
    public void onSettingReset(PresetEntry e) {
        // Stores the current angle in the entry; applying a preset goes through this same method.
        e.putInt("RotateAngle", this.angle);
    }

    @Override
    public void onSettingApplied(PresetEntry e) {
        onSettingReset(e);
    }

    @Override
    public String getTitle(ToolPanel panel) {
        View view = panel.createView(0);
        RadioGroup spinner = (RadioGroup) view.findViewById(ViewIds.GROUP);
        // getCheckedRadioButtonId returns -1 when nothing is checked, which reaches the last
        // branch. A null return means a valid choice; the error case sets angle to 0 and returns
        // "ERROR".
        int id = spinner.getCheckedRadioButtonId();
        if (id == ViewIds.MINUS_90) {
            this.angle = -90;
            return null;
        } else if (id == ViewIds.PLUS_90) {
            this.angle = 90;
            return null;
        } else if (id == ViewIds.ROTATE_180) {
            this.angle = 180;
            return null;
        } else if (id == ViewIds.EXIF) {
            this.angle = 0;
            return null;
        } else {
            this.angle = 0;
            return "ERROR";
        }
    }

    @Override
    public void onRun(ToolPanel panel, Context context, boolean modeState) {
        RadioGroup rg = new RadioGroup(context);
        rg.setId(ViewIds.GROUP);
        rg.setOrientation(RadioGroup.HORIZONTAL);
        RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(-1, -2, 1.0f);
        AppCompatRadioButton spinner = ViewUtils.createRadioButton(context);
        spinner.setId(ViewIds.MINUS_90);
        spinner.setText("-90°");
        rg.addView(spinner, lp);
        spinner = ViewUtils.createRadioButton(context);
        spinner.setId(ViewIds.PLUS_90);
        spinner.setText("+90°");
        rg.addView(spinner, lp);
        spinner = ViewUtils.createRadioButton(context);
        spinner.setId(ViewIds.ROTATE_180);
        spinner.setText("180°");
        rg.addView(spinner, lp);
        AppCompatRadioButton exifSpinner = ViewUtils.createRadioButton(context);
        exifSpinner.setId(ViewIds.EXIF);
        exifSpinner.setText("EXIF");
        rg.addView(exifSpinner, lp);
        if (this.angle == -90) {
            rg.check(ViewIds.MINUS_90);
        } else if (this.angle == 90) {
            rg.check(ViewIds.PLUS_90);
        } else if (this.angle == 180) {
            rg.check(ViewIds.ROTATE_180);
        } else if (this.angle == 0) {
            rg.check(ViewIds.EXIF);
        } else {
            // Any other stored angle is replaced with -90 so that the field and the checked button
            // agree.
            this.angle = -90;
            rg.check(ViewIds.MINUS_90);
        }
        panel.attachToView(rg);
    }
}
