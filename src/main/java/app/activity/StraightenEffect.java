/*
 * Batch effect that rotates each image by a stored angle and crops to the largest centred
 * rectangle of the source's aspect ratio that the rotated content fills. The angle comes from a
 * preset entry, or from the angle input that onRun creates, which getTitle reads back and checks.
 * Settings are written back to presets under the "StraightenAngle" key.
 */
package app.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import java.util.Objects;

import app.database.SettingsDatabase;
import app.resources3.ViewIds;
import app.storage2.TemplateFormatter;
import app.stringkeys.ResourceUtils;
import lib.exception.LException;
import geometry.PolygonHitTest;
import lib.image.bitmap.BitmapUtils;
import lib.widget.ViewUtils;

public class StraightenEffect extends BatchTask {
    private float angle;
    private final Paint paint;
    private final TemplateFormatter messageBuilder;

    public StraightenEffect(Context context, String str, String str2) {
        super(context, str, str2);
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setDither(false);
        p.setFilterBitmap(true);
        this.paint = p;
        this.messageBuilder = new TemplateFormatter(ResourceUtils.getString(context, 261));
    }

    @Override // app.activity.BatchTask
    protected Bitmap processBitmap(Context context, EffectResult effectResult, Bitmap bitmap) {
        int srcWidth = bitmap.getWidth();
        int srcHeight = bitmap.getHeight();
        RectF rectF = new RectF();
        PolygonHitTest.computeRotatedBounds(rectF, srcWidth, srcHeight, this.angle);
        float srcAspect = srcWidth;
        float rotatedAspect = rectF.width();
        float srcAspectH = srcHeight;
        float rotatedAspectH = rectF.height();
        float scale = Math.max(rotatedAspect / srcAspect, rotatedAspectH / srcAspectH);
        int cropWidth = (int) (srcAspect / scale);
        int cropHeight = (int) (srcAspectH / scale);
        Bitmap output;
        try {
            output = BitmapUtils.createBitmap(cropWidth, cropHeight, bitmap.getConfig());
        } catch (LException e) {
            setError(e, null);
            return null;
        }
        // The subtraction and halving are done in integer arithmetic, so odd differences round
        // down before the conversion to float.
        float offsetX = (srcWidth - cropWidth) / 2;
        float offsetY = (srcHeight - cropHeight) / 2;
        Canvas canvas = new Canvas(output);
        // Rotating about the output centre while drawing the source shifted by the offsets keeps
        // the source centre on the output centre.
        canvas.rotate(this.angle, cropWidth / 2.0f, cropHeight / 2.0f);
        // The final flag is false for multiples of 90 degrees, including 0, and true for any other
        // angle.
        BitmapUtils.drawBitmapAntiAlias(canvas, bitmap, -offsetX, -offsetY, this.paint, this.angle % 90.0f != 0.0f);
        BitmapUtils.releaseCanvas(canvas);
        effectResult.width = output.getWidth();
        effectResult.height = output.getHeight();
        return output;
    }

    @Override // app.activity.BatchTask
    public void onSettingLoaded(SettingsDatabase.PresetEntry presetEntry) {
        this.angle = presetEntry.getFloat("StraightenAngle", 0.0f);
    }

    @Override // app.activity.BatchTask
    public void onSettingRemoved(SettingsDatabase.PresetEntry presetEntry) {
        onSettingLoaded(presetEntry);
    }

    @Override // app.activity.BatchTask
    public void onSettingReset(SettingsDatabase.PresetEntry presetEntry) {
        presetEntry.putFloat("StraightenAngle", this.angle);
    }

    @Override // app.activity.BatchTask
    public void onSettingApplied(SettingsDatabase.PresetEntry presetEntry) {
        onSettingReset(presetEntry);
    }

    @Override // app.activity.BatchTask
    public String getTitle(ToolPanel dialogRc) {
        EditText editText = dialogRc.createView(0).findViewById(ViewIds.angleInput);
        float floatText = ViewUtils.getFloatText(editText, 0.0f);
        this.angle = floatText;
        if (floatText == 0.0f) {
            this.messageBuilder.set("name", getString(135));
            return this.messageBuilder.format();
        } else if (floatText < -15.0f || floatText > 15.0f) {
            this.messageBuilder.set("name", getString(135));
            return this.messageBuilder.format();
        } else {
            return null;
        }
    }

    @Override // app.activity.BatchTask
    public void onRun(ToolPanel dialogRc, Context context, boolean z) {
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        TextInputLayout textInputLayout = ViewUtils.createTextInputLayout(context);
        textInputLayout.setHint(ResourceUtils.getString(context, 135));
        linearLayout.addView(textInputLayout);
        EditText editText = textInputLayout.getEditText();
        Objects.requireNonNull(editText);
        EditText editText2 = editText;
        editText2.setId(ViewIds.angleInput);
        editText2.setInputType(12290);
        // The flag selects which of the two IME actions the field uses.
        ViewUtils.setImeAction(editText2, z ? 5 : 6);
        editText2.setMinEms(6);
        StringBuilder sb = new StringBuilder();
        // Prefills the field with the current angle as Java formats the float, for example "0.0".
        sb.append(this.angle);
        editText2.setText(sb.toString());
        ViewUtils.moveCursorToEndPosted(editText2);
        TextView createStartAlignedTextView = ViewUtils.createStartAlignedTextView(context);
        createStartAlignedTextView.setText("° ( -15° ~ 15° )");
        linearLayout.addView(createStartAlignedTextView);
        dialogRc.attachToView(linearLayout);
    }
}
