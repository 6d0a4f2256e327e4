/*
 * Batch task that places each image on a canvas of a fixed width and height. The image is scaled
 * to fit, positioned by percentage offsets, and the uncovered area is filled with a background
 * colour. onSettingLoaded fills the fit fields from a preset and onSettingReset writes them back.
 * onRun shows the fields as editable widgets, and getTitle reads those widgets back into the
 * fields and rejects sizes over the pixel limit. processBitmap uses whatever values the fields
 * hold when it runs.
 */
package app.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.Objects;

import app.storage2.FormatUtils;
import app.storage2.TemplateFormatter;
import app.resources3.ViewIds;
import lib.exception.LException;
import lib.image.bitmap.BitmapUtils;
import lib.widget.ColorChip;
import lib.widget.LabeledSlider;
import lib.widget.ViewUtils;
import app.stringkeys.ResourceUtils;
import app.database.SettingsDatabase.PresetEntry;

public class FitResize extends BatchTask {
    private int fitWidth = 0;
    private int fitHeight = 0;
    /**
     * Placement as a percentage of the free space: 0 puts the image at the left or top edge, 50
     * centres it, 100 puts it at the far edge. The sliders in onRun keep both offsets within
     * 0..100.
     */
    private int offsetX = 50;
    private int offsetY = 50;
    /**
     * Packed ARGB colour painted over the whole canvas before the image is drawn.
     */
    int backgroundColor = Color.TRANSPARENT;
    /**
     * When true, the scale is capped at 1, so images smaller than the canvas keep their size and
     * are only padded.
     */
    private boolean noEnlargement = true;
    /**
     * Shared by every processed image: antialiasing and bitmap filtering smooth the scaled result,
     * and dithering is off.
     */
    private final Paint paint;

    public FitResize(Context context, String source, String target) {
        super(context, source, target);
        var p = new Paint();
        p.setAntiAlias(true);
        p.setDither(false);
        p.setFilterBitmap(true);
        this.paint = p;
    }

    @Override
    protected Bitmap processBitmap(Context context, EffectResult result, Bitmap bitmap) {
        Bitmap output;
        try {
            // The output always has exactly fitWidth by fitHeight pixels and the source's config.
            // If allocation throws, the error is recorded and null is returned instead of an
            // image.
            output = BitmapUtils.createBitmap(fitWidth, fitHeight, bitmap.getConfig());
        } catch (LException e) {
            super.setError(e, null);
            return null;
        }
        int bw = bitmap.getWidth();
        int bh = bitmap.getHeight();
        // Uniform scale that makes the whole image fit. Example: a 1600x900 source into 800x600
        // gives min(0.5, 0.667) = 0.5, so the image becomes 800x450.
        float scale = Math.min((float) fitWidth / bw, (float) fitHeight / bh);
        if (noEnlargement) {
            // With noEnlargement set, a 400x300 source into 800x600 keeps scale 1 instead of 2.
            scale = Math.min(scale, 1.0f);
        }
        Canvas canvas = new Canvas(output);
        int bg = backgroundColor;
        // Splits the packed int into alpha, red, green and blue bytes for drawARGB.
        canvas.drawARGB((bg >> 24) & 0xFF, (bg >> 16) & 0xFF, (bg >> 8) & 0xFF, bg & 0xFF);
        // Once the canvas is scaled, drawing positions are in unscaled source units, which is why
        // the offsets below divide the canvas size by scale.
        canvas.scale(scale, scale);
        // The free space in source units is fitWidth/scale - bw, and offsetX percent of it becomes
        // the left position. Example: 800x600 canvas, 1600x900 source, scale 0.5: 1200 - 900 = 300
        // free vertically, so offsetY 50 gives 150 source units, i.e. 75 output pixels above and
        // below.
        BitmapUtils.drawBitmapAntiAlias(canvas, bitmap, (fitWidth / scale - bw) * offsetX / 100f, (fitHeight / scale - bh) * offsetY / 100f, paint, false);
        BitmapUtils.releaseCanvas(canvas);
        // Reports the output size to the caller through the result object.
        result.width = output.getWidth();
        result.height = output.getHeight();
        return output;
    }

    @Override
    public void onSettingLoaded(PresetEntry settings) {
        // Missing keys fall back to 800x600, centred, a transparent background and no enlargement,
        // which differs from the field initialisers.
        fitWidth = settings.getInt("FitWidth", 800);
        fitHeight = settings.getInt("FitHeight", 600);
        offsetX = settings.getInt("FitOffsetX", 50);
        offsetY = settings.getInt("FitOffsetY", 50);
        backgroundColor = settings.getInt("FitBackgroundColor", Color.TRANSPARENT);
        noEnlargement = settings.getBoolean("FitNoEnlargement", true);
    }

    @Override
    public void onSettingRemoved(PresetEntry item) {
        // Removing a preset reloads the fields from the given entry, the same as loading it.
        onSettingLoaded(item);
    }

    @Override
    public void onSettingReset(PresetEntry item) {
        // Writes under the same keys that onSettingLoaded reads, so a stored preset loads back to
        // the same values.
        item.putInt("FitWidth", fitWidth);
        item.putInt("FitHeight", fitHeight);
        item.putInt("FitOffsetX", offsetX);
        item.putInt("FitOffsetY", offsetY);
        item.putInt("FitBackgroundColor", backgroundColor);
        item.putBoolean("FitNoEnlargement", noEnlargement);
    }

    @Override
    public void onSettingApplied(PresetEntry settings) {
        // Applying stores the current values exactly as a reset does.
        onSettingReset(settings);
    }

    @Override
    public String getTitle(ToolPanel parent) {
        // Reads the current input values by id from the panel's views 0, 1 and 2 into the fields.
        // Returns null when the size is accepted, otherwise a message naming the largest allowed
        // size.
        View panel = parent.createView(0);
        EditText widthView = panel.findViewById(ViewIds.widthInput);
        // 0 is passed as the fallback value, and a 0 width or height fails the size check below.
        fitWidth = ViewUtils.getIntText(widthView, 0);
        EditText heightTextView = panel.findViewById(ViewIds.heightInput);
        fitHeight = ViewUtils.getIntText(heightTextView, 0);

        CheckBox noEnlargementCheckBox = panel.findViewById(ViewIds.optionCheck);
        noEnlargement = noEnlargementCheckBox.isChecked();

        View offsetXPanel = parent.createView(1);
        LabeledSlider offsetXSlider = offsetXPanel.findViewById(ViewIds.offsetXSlider);
        offsetX = offsetXSlider.getProgress();

        View offsetYPanel = parent.createView(2);
        LabeledSlider offsetYSlider = offsetYPanel.findViewById(ViewIds.offsetYSlider);
        offsetY = offsetYSlider.getProgress();

        // Check if dimensions are too large
        long maxPixels = getMaxPixels();
        // Accepted only when both sides are positive and their product stays within the pixel
        // limit. The product is computed in long so that sizes like 50000x50000 cannot overflow
        // int.
        if (fitWidth > 0 && fitHeight > 0 && (long) fitWidth * fitHeight <= maxPixels) {
            return null; // Dimensions OK
        }
        // Dimensions exceed limit, build the message with the largest allowed size
        TemplateFormatter tf = new TemplateFormatter(getString(202));
        int displayWidth;
        int displayHeight;
        // Chooses the size shown in the message. A side below 1 gives a square of sqrt(maxPixels).
        // A side above 30000 is clamped to 30000, with the other side derived from the limit.
        // Otherwise the height is shrunk to fit: if getMaxPixels returned 100000000, a request of
        // 20000x8000 would show 20000x5000.
        if (fitWidth < 1 || fitHeight < 1) {
            displayWidth = displayHeight = (int) Math.sqrt(maxPixels);
        } else if (fitWidth > 30000) {
            displayWidth = 30000;
            displayHeight = (int) (maxPixels / 30000);
        } else if (fitHeight > 30000) {
            displayWidth = (int) (maxPixels / 30000);
            displayHeight = 30000;
        } else if ((long) fitWidth * fitHeight > maxPixels) {
            displayWidth = fitWidth;
            displayHeight = (int) (maxPixels / fitWidth);
        } else {
            displayWidth = fitWidth;
            displayHeight = fitHeight;
        }
        // Fills the template's maxSize placeholder with the chosen size.
        tf.set("maxSize", FormatUtils.formatSizeInt(displayWidth, displayHeight));
        return tf.format();
    }

    @Override
    public void onRun(ToolPanel panel, Context context, boolean tablet) {
        // One layout-params object with weight 1 is reused for several children. Three views are
        // attached to the panel in order: the size and options rows, the X slider and the Y
        // slider.
        var layoutParam = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        var layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        var subLayout = new LinearLayout(context);
        subLayout.setOrientation(LinearLayout.HORIZONTAL);

        layout.addView(subLayout, layoutParam);

        var widthTextInputLayout = ViewUtils.createTextInputLayout(context);
        widthTextInputLayout.setHint(ResourceUtils.getString(context, 104));
        subLayout.addView(widthTextInputLayout, layoutParam);
        var widthTextInputEditText = widthTextInputLayout.getEditText();
        // Fails immediately if the input layout has no edit text, instead of failing later at
        // setId.
        Objects.requireNonNull(widthTextInputEditText);
        widthTextInputEditText.setId(ViewIds.widthInput);
        widthTextInputEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        ViewUtils.setImeAction(widthTextInputEditText, EditorInfo.IME_ACTION_NEXT);
        // Shows the current field value as text, so an unset width appears as "0".
        widthTextInputEditText.setText(fitWidth + "");
        ViewUtils.moveCursorToEndPosted(widthTextInputEditText);

        var sepTextView = ViewUtils.createStartAlignedTextView(context);
        sepTextView.setText(" \u00d7 ");
        subLayout.addView(sepTextView);

        var heightTextInputLayout = ViewUtils.createTextInputLayout(context);
        heightTextInputLayout.setHint(ResourceUtils.getString(context, 105));
        subLayout.addView(heightTextInputLayout, layoutParam);
        var heightTextInputEditText = heightTextInputLayout.getEditText();
        Objects.requireNonNull(heightTextInputEditText);
        heightTextInputEditText.setId(ViewIds.heightInput);
        heightTextInputEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        // On tablets the height field's action moves on to the next field. Elsewhere it is Done.
        ViewUtils.setImeAction(heightTextInputEditText, (tablet ? EditorInfo.IME_ACTION_NEXT : EditorInfo.IME_ACTION_DONE));
        heightTextInputEditText.setText(fitHeight + "");
        ViewUtils.moveCursorToEndPosted(heightTextInputEditText);

        var layout2 = new LinearLayout(context);
        layout2.setOrientation(LinearLayout.HORIZONTAL);
        layout2.setGravity(Gravity.CENTER_VERTICAL);
        layout.addView(layout2, layoutParam);

        var optionsCheckBox = ViewUtils.createCheckBox(context);
        optionsCheckBox.setId(ViewIds.optionCheck);
        optionsCheckBox.setText(ResourceUtils.getString(context, 712));
        // Reflects noEnlargement; getTitle reads the checked state back into the field.
        optionsCheckBox.setChecked(noEnlargement);
        layout2.addView(optionsCheckBox, layoutParam);

        var colorPicker = new ColorChip(context);
        colorPicker.setColor(backgroundColor);
        // The listener holds this task, so the picker can read and write backgroundColor directly
        // and then recolour this chip.
        colorPicker.setOnClickListener(new ColorPickClickListener(this, colorPicker, context));
        layout2.addView(colorPicker, layoutParam);
        panel.attachToView(layout);

        var slider = new LabeledSlider(context);
        slider.setId(ViewIds.offsetXSlider);
        // The 0-100 range matches the percentage used by processBitmap for placement.
        slider.setRange(0, 100);
        slider.setProgress(offsetX);
        // Each progress change is written straight into offsetX, so the field follows the slider
        // as it moves. The start and stop callbacks do nothing, and formatLabel returns null.
        var label = new LabeledSlider.OnSliderChangeListener() {
            @Override
            public void onSliderStart(LabeledSlider slider) {
            }

            @Override
            public void onSliderStop(LabeledSlider slider) {
            }

            @Override
            public String formatLabel(int progress) {
                return null;
            }

            @Override
            public void onProgressChanged3(LabeledSlider slider, int progress, boolean fromUser) {
                offsetX = progress;
            }
        };
        slider.setOnSliderChangeListener(label);
        slider.addStepButton(ResourceUtils.getString(context, 167) + "(X)");
        var sliderLayout = new LinearLayout(context);
        sliderLayout.setOrientation(LinearLayout.HORIZONTAL);
        sliderLayout.addView(slider, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, 1));
        panel.attachToView(sliderLayout);

        var slider2 = new LabeledSlider(context);
        slider2.setId(ViewIds.offsetYSlider);
        slider2.setRange(0, 100);
        // Same setup as the X slider, feeding offsetY instead.
        slider2.setProgress(offsetY);
        var label2 = new LabeledSlider.OnSliderChangeListener() {
            @Override
            public void onSliderStart(LabeledSlider slider) {
            }

            @Override
            public void onSliderStop(LabeledSlider slider) {
            }

            @Override
            public String formatLabel(int progress) {
                return null;
            }

            @Override
            public void onProgressChanged3(LabeledSlider slider, int progress, boolean fromUser) {
                offsetY = progress;
            }
        };
        slider2.setOnSliderChangeListener(label2);
        slider2.addStepButton(ResourceUtils.getString(context, 167) + "(Y)");
        var sliderLayout2 = new LinearLayout(context);
        sliderLayout2.setOrientation(LinearLayout.HORIZONTAL);
        sliderLayout2.addView(slider2, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, 1));
        panel.attachToView(sliderLayout2);
    }


}
