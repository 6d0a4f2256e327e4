/*
 * Builds a dialog that edits a ShapeEditorView preview. The preview holds every value being
 * edited: each control starts from the preview's value and writes changes straight back into it.
 * Confirming stores the settings under the prefix and then asks the preview for the result shape.
 * A new shape goes to onCreate, an edited one to onApply along with the original. The picker field
 * holds the colour row whose eyedropper is open, so picked colours and dismissals reach it.
 * setPickerEnabled has to be called before show, because the colour rows read the flag when they
 * are built.
 */
package app.activity;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.shape.ExtraStore;
import app.shape.GraphicShape;
import app.shape.ShapeGradient;
import app.shape.TiltPicker;
import app.stringkeys.ResourceUtils;
import lib.widget.AlertDialogController;
import lib.widget.ColorPickerView2;
import lib.widget.LabeledSlider;
import lib.widget.PickerDialog;
import lib.widget.ViewUtils;

/**
 * Adds or edits a shape object: its type from the strip of object shapes, its fill, outline, line
 * style, opacity and shadow, with a preview drawn at the caller's scale. While a colour row's
 * eyedropper is on, the dialog steps aside (hideSheet) so the photo can be touched, and comes
 * back with showSheet; colours picked on the photo arrive through setPickerColor.
 */
public class ShapeSettingsDialog implements PickerDialog {
    /**
     * onCancel is called for every button except 0. onApply receives the original shape and its
     * replacement, and onCreate the newly built shape.
     */
    public interface ResultCallback {
        void onCancel();

        void onApply(GraphicShape oldShape, GraphicShape newShape);

        void onCreate(GraphicShape shape);
    }

    /**
     * Set by show; hideSheet, showSheet and dismiss use it, so they need show to have run first.
     */
    private AlertDialogController dialog;
    private ShapeEditorView preview;
    /**
     * The colour row whose eyedropper is open, or null when none is.
     */
    private ColorPickerView2 picker;
    private boolean pickerEnabled;

    public void setPickerEnabled(boolean enabled) {
        pickerEnabled = enabled;
    }

    public void hideSheet() {
        dialog.setVisible(false);
    }

    public void showSheet() {
        dialog.setVisible(true);
    }

    @Override
    public void setPickerColor(int color) {
        // Ignored when no eyedropper is open.
        if (picker != null) picker.setPickerColor(color);
    }

    @Override
    public void dismiss() {
        // An open eyedropper is closed before the dialog itself.
        if (picker != null) picker.dismiss();
        dialog.dismiss3();
    }

    /** A null shape adds a new one from the settings saved under prefix; alpha -1 and a null blend keep those of the shape. */
    public void show(final Context context, final String prefix, float scale, final GraphicShape shape, int alpha, String blendName,
                     ExtraStore owner, final ResultCallback callback) {
        preview = new ShapeEditorView(context);
        preview.setOwner(owner);
        preview.setZoom(scale);
        // loadShape must come first, since every control below is initialised from the preview's
        // values.
        preview.loadShape(prefix, shape, alpha, blendName);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // -1 is MATCH_PARENT; the preview is 160 dp tall.
        layout.addView(preview, new LinearLayout.LayoutParams(-1, ResourceUtils.dpToPx(context, 160)));

        // The strip starts at the preview's current type, and a selection changes only the
        // preview.
        ShapeAdapter adapter = new ShapeAdapter(context, preview.getShapeType());
        adapter.setOnItemSelectedListener(new ShapeAdapter.OnItemSelectedListener() {
            @Override
            public void onItemSelected(String shapeName) {
                preview.setShapeType(shapeName);
            }
        });
        RecyclerView types = ViewUtils.createHorizontalRecyclerView(context);
        types.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        types.setAdapter(adapter);
        layout.addView(types);

        LinearLayout settings = new LinearLayout(context);
        settings.setOrientation(LinearLayout.VERTICAL);
        LinearLayout fillRow = new LinearLayout(context);
        final CheckBox filled = ViewUtils.createCheckBox(context);
        filled.setText(ResourceUtils.getString(context, 629));
        filled.setChecked(preview.isFilled());
        filled.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preview.setFilled(filled.isChecked());
            }
        });
        fillRow.addView(filled);
        // Label 0 leaves the fill row without text. Weight 1 lets it fill the width beside the
        // checkbox, and -2 is WRAP_CONTENT.
        fillRow.addView(createColorRow(context, 0, preview.getFillColor(), 0), new LinearLayout.LayoutParams(0, -2, 1.0f));
        settings.addView(fillRow);
        addSlider(context, settings, 155, 100, preview.getHardness(), 0);
        settings.addView(createColorRow(context, 630, preview.getStrokeColor(), 1));
        addSlider(context, settings, 157, 100, preview.getStrokeThickness(), 1);
        settings.addView(createPatternButton(context, 632, false));
        settings.addView(createPatternButton(context, 631, true));
        // Opacity runs from 0 to 255; the other sliders run to 100, apart from the angle, which
        // runs to 360.
        addSlider(context, settings, 103, 255, preview.getShapeAlpha(), 2);
        // The shadow has a single colour, so it is shown as a gradient with equal start and end,
        // and only the start colour is read back.
        settings.addView(createColorRow(context, 636, new ShapeGradient(preview.getShadowColor(), preview.getShadowColor()), 2));
        addSlider(context, settings, 138, 100, preview.getShadowDistance(), 3);
        addSlider(context, settings, 135, 360, preview.getShadowAngle(), 4);
        addSlider(context, settings, 635, 100, preview.getShadowBlur(), 5);
        ScrollView scroll = new ScrollView(context);
        scroll.addView(settings);
        layout.addView(scroll);

        dialog = new AlertDialogController(context);
        dialog.setTitle2(ResourceUtils.getString(context, 618));
        dialog.setCustomView(layout);
        dialog.setButtonText(1, ResourceUtils.getString(context, 52));
        // The confirm button is labelled differently for adding and for editing.
        dialog.setButtonText(0, ResourceUtils.getString(context, shape == null ? 73 : 54));
        dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController d, int which) {
                // The dialog is closed before either callback runs.
                d.dismiss3();
                if (which != 0) {
                    callback.onCancel();
                    return;
                }
                // The settings are saved under the prefix first, so the next new shape opened with
                // that prefix starts from them.
                preview.saveShape(prefix);
                // replaceShape(null) builds a fresh shape. Given the original, it builds the
                // replacement passed to onApply with that original.
                if (shape == null) callback.onCreate(preview.replaceShape(null));
                else callback.onApply(shape, preview.replaceShape(shape));
            }
        });
        dialog.show();
    }

    /** Colour row 0 is the fill, 1 the outline, 2 the shadow; its eyedropper is offered when the caller enabled the picker. */
    private ColorPickerView2 createColorRow(Context context, int label, ShapeGradient color, final int row) {
        ColorPickerView2 view = new ColorPickerView2(context);
        // A zero label leaves the row without text.
        if (label != 0) view.setText(ResourceUtils.getString(context, label));
        view.setColor(color);
        view.setPickerEnabled(pickerEnabled);
        view.setOnEventListener(new ColorPickerView2.ColorChangeListener() {
            @Override
            public void onPickerOpened(ColorPickerView2 view) {
                // Remembers the row so setPickerColor and dismiss reach it. The dialog hides until
                // the eyedropper closes.
                picker = view;
                hideSheet();
            }

            @Override
            public void onPickerClosed(ColorPickerView2 view) {
                picker = null;
                showSheet();
            }

            @Override
            public void onColorChanged(ColorPickerView2 view, ShapeGradient color) {
                // The row index chooses which preview colour changes.
                if (row == 0) preview.setFillColor(color);
                else if (row == 1) preview.setStrokeColor(color);
                else preview.setShadowColor(color.getStartColor());
            }
        });
        return view;
    }

    /** Slider 0 is the fill hardness, 1 the outline thickness, 2 the opacity, 3 to 5 the shadow's distance, angle and blur. */
    private void addSlider(Context context, LinearLayout layout, int label, int max, int value, final int slider) {
        LabeledSlider view = new LabeledSlider(context);
        view.setRange(0, max);
        // The starting value is set before the listener is attached, so it is not written back
        // into the preview.
        view.setProgress(value);
        view.addStepButton(ResourceUtils.getString(context, label));
        view.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
            @Override
            public void onSliderStart(LabeledSlider view) {
            }

            @Override
            public void onSliderStop(LabeledSlider view) {
            }

            @Override
            public String formatLabel(int value) {
                return null;
            }

            @Override
            public void onProgressChanged3(LabeledSlider view, int value, boolean fromUser) {
                // The slider index chooses the preview property; fromUser is not checked, so any
                // change is applied.
                if (slider == 0) preview.setHardness(value);
                else if (slider == 1) preview.setStrokeThickness(value);
                else if (slider == 2) preview.setShapeAlpha(value);
                else if (slider == 3) preview.setShadowDistance(value);
                else if (slider == 4) preview.setShadowAngle(value);
                else preview.setShadowBlur(value);
            }
        });
        layout.addView(view);
    }

    /** The dash pattern, round cap and pattern interval of the outline, or with line set those of a line shape. */
    private Button createPatternButton(final Context context, int label, final boolean line) {
        final Button button = ViewUtils.createButton(context);
        button.setText(ResourceUtils.getString(context, label));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chooser reads and writes through these callbacks, and the line flag chooses
                // between the preview's outline and line-shape settings.
                TiltPicker.showCurveChooser(context, button, new TiltPicker.CurveUtils() {
                    @Override
                    public String getSelection() {
                        return line ? preview.getPatternName() : preview.getStrokePattern();
                    }

                    @Override
                    public void onSelect(String pattern) {
                        if (line) preview.setPatternName(pattern);
                        else preview.setStrokePattern(pattern);
                    }

                    @Override
                    public boolean isChecked() {
                        return line ? preview.isLineCapRound() : preview.isRoundStrokeCap();
                    }

                    @Override
                    public void onCheckChanged(boolean checked) {
                        if (line) preview.setLineCapRound(checked);
                        else preview.setRoundStrokeCap(checked);
                    }

                    @Override
                    public int getProgress() {
                        return line ? preview.getLinePatternInterval() : preview.getStrokePatternInterval();
                    }

                    @Override
                    public void onProgress(int value) {
                        if (line) preview.setLinePatternInterval(value);
                        else preview.setStrokePatternInterval(value);
                    }

                    @Override
                    public void onReset() {
                    }
                });
            }
        });
        return button;
    }
}
