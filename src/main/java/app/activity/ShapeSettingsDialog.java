package app.activity;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.ArrayList;

import app.shape.ExtraStore;
import app.shape.GraphicShape;
import app.shape.ShapeFactory;
import app.shape.ShapeGradient;
import app.stringkeys.ResourceUtils;
import lib.widget.AlertDialogController;
import lib.widget.ColorPickerPanel;
import lib.widget.PickerDialog;
import lib.widget.ViewUtils;

/**
 * Adds or edits a shape object: its type and fill colour, with a preview. While the colour
 * picker's eyedropper is on, the dialog steps aside (unlockSheet) so the photo can be touched, and
 * comes back with lockSheet; colours picked on the photo arrive through setPickerColor.
 */
public class ShapeSettingsDialog implements PickerDialog {
    public interface ResultCallback {
        void onCancel();

        void onApply(GraphicShape oldShape, GraphicShape newShape);

        void onCreate(GraphicShape shape);
    }

    private AlertDialogController dialog;
    private ShapeEditorView preview;
    private ColorPickerPanel picker;
    private boolean pickerEnabled;

    public void setPickerEnabled(boolean enabled) {
        pickerEnabled = enabled;
    }

    public void unlockSheet() {
        dialog.setVisible(false);
    }

    public void lockSheet() {
        dialog.setVisible(true);
    }

    @Override
    public void setPickerColor(int color) {
        if (picker != null) picker.setPickerColor(color);
    }

    @Override
    public void dismiss() {
        if (picker != null) picker.dismiss();
        dialog.dismiss3();
    }

    /** A null shape adds a new one from the settings saved under prefix; alpha -1 and a null blend keep those of the shape. */
    public void show(final Context context, final String prefix, float scale, final GraphicShape shape, int alpha, String blendName,
                     ExtraStore owner, final ResultCallback callback) {
        preview = new ShapeEditorView(context);
        preview.setOwner(owner);
        preview.loadShape(prefix, shape, alpha, blendName);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(preview, new LinearLayout.LayoutParams(-1, ResourceUtils.dpToPx(context, 160)));

        LinearLayout types = new LinearLayout(context);
        ArrayList list = ShapeFactory.getInstance(context).getBasicShapes(context);
        for (Object o : list) {
            final ShapeFactory.ShapeEntry entry = (ShapeFactory.ShapeEntry) o;
            Button button = ViewUtils.createButton(context);
            button.setCompoundDrawablesWithIntrinsicBounds(null, entry.getDrawable(context), null, null);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    preview.setShapeType(entry.getName());
                }
            });
            types.addView(button);
        }
        HorizontalScrollView scroll = ViewUtils.createHorizontalScrollView(context);
        scroll.addView(types);
        layout.addView(scroll);

        Button color = ViewUtils.createButton(context);
        color.setText(ResourceUtils.getString(context, 629));
        color.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showColorPicker(context);
            }
        });
        layout.addView(color);

        dialog = new AlertDialogController(context);
        dialog.setTitle2(ResourceUtils.getString(context, 618));
        dialog.setCustomView(layout);
        dialog.setButtonText(1, ResourceUtils.getString(context, 52));
        dialog.setButtonText(0, ResourceUtils.getString(context, shape == null ? 73 : 54));
        dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController d, int which) {
                d.dismiss3();
                if (which != 0) {
                    callback.onCancel();
                    return;
                }
                preview.saveShape(prefix);
                if (shape == null) callback.onCreate(preview.replaceShape(null));
                else callback.onApply(shape, preview.replaceShape(shape));
            }
        });
        dialog.show();
    }

    private void showColorPicker(Context context) {
        picker = new ColorPickerPanel() {
            @Override
            public int getInitialColor() {
                return preview.getFillColor().getStartColor();
            }

            @Override
            public void onColorSelected(int color) {
                preview.setFillColor(new ShapeGradient(color, color));
            }

            @Override
            public void collapseDialog() {
                super.collapseDialog();
                unlockSheet();
            }

            @Override
            public void expandDialog() {
                lockSheet();
                super.expandDialog();
            }
        };
        picker.setEyedropperEnabled(pickerEnabled);
        picker.buildLayout(context);
    }
}
