/*
 * Builds and shows a dialog for creating a new blank image with a size, a file name and a fill
 * color, seeded from settings history. Defaults come from a memory budget, the last non-empty size
 * entry and up to five parsed color entries, and recent colors appear as swatches that load into
 * the chooser. On confirm the size and name are checked, the dialog closes, both histories are
 * updated, and the image URI is created and handed to the callback. The filename serial number
 * advances only after a non-null URI. ColorSpec converts between stored history strings and a
 * color or gradient.
 */
package app.activity;

import android.content.Context;
import android.net.Uri;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import java.util.Iterator;
import java.util.List;

import app.core.CoreActivity;
import app.curve.ColorMode;
import app.database.SettingsDatabase;
import app.filename.FilenameTemplate;
import app.filename.SizeInputView;
import app.shape.ShapeGradient;
import app.storage.StorageUtils;
import app.stringkeys.ResourceUtils;
import app.resources3.ColorIds;
import lib.widget.AlertDialogController;
import lib.widget.ColorChooserView;
import lib.widget.ColorSwatchView;
import lib.widget.ErrorReports;
import lib.widget.ViewUtils;
import logging.Logger;

public abstract class CreateImageDialog {

    public interface OnUriCreated {
        void onCreated(Uri imageUri);
    }

    public static void showCreateImageDialog(Context context, OnUriCreated callback) {
        CoreActivity core = CoreActivity.requireCoreActivity(context);
        // Largest square that fits in the memory budget, rounded down to a multiple of 10
        int squareSize = (int) (Math.sqrt(CacheBudget.getBudgetAvailable(core) / 8L) * 0.9F / 10) * 10;
        // Worked example: a budget of 80,000,000 gives sqrt(10,000,000) ≈ 3162.3, times 0.9 ≈
        // 2846.1, divided by 10 and truncated to 284, so squareSize is 2840.
        int initDefaultW, initDefaultH;
        long maxPixels = (long) squareSize * squareSize;
        // The square is the default only when its area is under 1280 × 800 = 1,024,000 pixels. For
        // example, 900 gives 810,000 and so a 900 × 900 default, while 2840 falls back to 1280 ×
        // 800. maxPixels is also the cap passed to the size check on confirm.
        if (maxPixels < 1280 * 800) {
            initDefaultW = initDefaultH = squareSize;
        } else {
            initDefaultW = 1280;
            initDefaultH = 800;
        }

        // history1 is kept so it can be passed back to addHistory when the dialog is confirmed.
        List history1 = SettingsDatabase.getInstance().getHistory("View.Create.Size");

        String sizeSpec = null;

        // Takes the first entry with non-empty data and stops. An entry that throws, such as one
        // with null data, is skipped. With no usable entry, sizeSpec stays null and is passed on
        // with the computed defaults.
        for (Iterator it = history1.iterator(); it.hasNext();) {
            SettingsDatabase.HistoryEntry entry = (SettingsDatabase.HistoryEntry) it.next();
            try {
                if (!entry.data.isEmpty()) {
                    sizeSpec = entry.data;
                    break;
                }
            } catch (Exception e) {}
        }

        // Slot 0 is the chooser's starting color, white unless history supplies one; slots 1 to 5
        // hold recent colors in history order.
        final ColorSpec[] recents = new ColorSpec[6];
        recents[0] = new ColorSpec(0xFFFFFFFF, null);

        List history2 = SettingsDatabase.getInstance().getHistory("View.Create.Color");

        // colorCount is the next free slot, so it ends at one more than the number of parsed
        // colors.
        int colorCount = 1;
        for (Iterator it = history2.iterator(); it.hasNext();) {
            SettingsDatabase.HistoryEntry entry = (SettingsDatabase.HistoryEntry) it.next();
            // Once five colors are stored, the remaining entries are still iterated but ignored,
            // and entries that fail to parse use no slot.
            if (colorCount < 6) {
                ColorSpec spec = ColorSpec.parse(entry.data);
                if (spec != null) {
                    recents[colorCount++] = spec;
                }
            }
        }

        // With at least one recent color, the chooser starts on the first one instead of white.
        if (colorCount > 1) {
            recents[0] = recents[1];
        }

        LinearLayout rootLayout = new LinearLayout(context);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rowLp.bottomMargin = ResourceUtils.dpToPx(context, 6);

        LinearLayout scrollInner = new LinearLayout(context);
        scrollInner.setOrientation(LinearLayout.VERTICAL);

        ScrollView scrollView = new ScrollView(context);
        scrollView.setScrollbarFadingEnabled(false);
        scrollView.addView(scrollInner);
        rootLayout.addView(scrollView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        final SizeInputView sizeInput = new SizeInputView(context);
        sizeInput.setMode(false);
        sizeInput.setLastEditTextActionNext(true);
        sizeInput.restoreSizes(sizeSpec, initDefaultW, initDefaultH, 0);
        scrollInner.addView(sizeInput, 0);

        TextInputLayout nameLayout = ViewUtils.createTextInputLayout(context);
        nameLayout.setHint(ResourceUtils.getString(context, 81));
        scrollInner.addView(nameLayout, rowLp);
        final EditText nameEdit = nameLayout.getEditText();
        nameEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        ViewUtils.setImeAction(nameEdit, EditorInfo.IME_ACTION_DONE);
        nameEdit.setSingleLine(true);
        FilenameTemplate tpl = new FilenameTemplate(AppSettings.getNewFilename());
        // The default name resolves the configured template with the current serial number, then
        // adds .jpg and is sanitized the same way as the name read on confirm.
        String defaultName = tpl.resolve("", 0, 0, AppSettings.getNewSerialNumber(), null) + ".jpg";
        nameEdit.setText(StorageUtils.sanitizeFileName(defaultName));
        ViewUtils.moveCursorToEndPosted(nameEdit);

        final ColorChooserView colorChooser = new ColorChooserView(context);
        colorChooser.setColorSource(recents[0].colorValue, recents[0].gradient);
        scrollInner.addView(colorChooser, rowLp);

        LinearLayout swatchRow = new LinearLayout(context);
        swatchRow.setOrientation(LinearLayout.HORIZONTAL);
        scrollInner.addView(swatchRow, rowLp);
        // The row is shown only when there are at least two recent colors (colorCount > 2).
        swatchRow.setVisibility(colorCount > 2 ? View.VISIBLE : View.GONE);

        LinearLayout.LayoutParams swatchLp = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        // Each of the five columns gets equal weight, and unused ones hold a Space so swatches
        // keep the same width whatever the count; for example, two colors fill two fifths of the
        // row.
        for (int i = 1; i < 6; i++) {
            if (i < colorCount) {
                final ColorSpec spec = recents[i];
                ColorSwatchView swatch = new ColorSwatchView(context);
                swatch.setColorSource(spec.colorValue, spec.gradient);
                // A swatch tap only loads its color or gradient into the chooser; nothing is saved
                // until confirm.
                swatch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        colorChooser.setColorSource(spec.colorValue, spec.gradient);
                    }
                });
                swatchRow.addView(swatch, swatchLp);
            } else {
                swatchRow.addView(new Space(context), swatchLp);
            }
        }

        final TextView sizeInfoView = ViewUtils.createStartAlignedTextView(context);
        sizeInfoView.setTextColor(ResourceUtils.getColor(context, ColorIds.TEXT_PRIMARY));
        rootLayout.addView(sizeInfoView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        AlertDialogController dialog = new AlertDialogController(context);
        dialog.setButtonText(1, ResourceUtils.getString(context, 52));
        dialog.setButtonText(0, ResourceUtils.getString(context, 49));
        dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController controller, int which) {
                // Button 0 is the confirm action; any other button just closes the dialog.
                if (which == 0) {
                    int w = sizeInput.getPixelWidth();
                    int h = sizeInput.getPixelHeight();
                    // If the size check against maxPixels fails, the method returns and the dialog
                    // stays open.
                    if (!ImageSizeFields.showPhysicalSize(sizeInfoView, sizeInput, w, h, maxPixels)) {
                        return;
                    }
                    String name = StorageUtils.sanitizeFileName(nameEdit.getText().toString());
                    // A name that is empty after sanitizing also keeps the dialog open.
                    if (name.length() <= 0) {
                        return;
                    }
                    // After this point the dialog is closed, so a null URI is reported through
                    // ErrorReports rather than inside the dialog.
                    controller.dismiss3();
                    ColorSpec selected = new ColorSpec(colorChooser.getColor(), colorChooser.getGraphicColor());
                    // Both histories are written before the image is created, so they record this
                    // choice even if creation then fails.
                    SettingsDatabase.getInstance().addHistory("View.Create.Size", history1, sizeInput.encodeState(), 5);
                    SettingsDatabase.getInstance().addHistory("View.Create.Color", history2, selected.encode(), 5);
                    Uri uri = ColorMode.createImageUri("create", "com.example.photoeditor", name, w, h,
                            selected.colorValue, selected.gradient, sizeInput.getDensityHolder());
                    if (uri != null) {
                        try {
                            // An exception from the callback is only logged, so the serial number
                            // below still advances.
                            callback.onCreated(uri);
                        } catch (Exception e) {
                            Logger.error(e);
                        }
                        // The serial number advances only for a numbered template and a non-null
                        // URI, so the next default name gets a fresh number.
                        if (tpl.isNumbered()) {
                            AppSettings.setNewSerialNumber(AppSettings.nextSerialNumber(AppSettings.getNewSerialNumber()));
                        }
                    } else {
                        ErrorReports.showError(context, 45);
                    }
                } else {
                    controller.dismiss3();
                }
            }
        });
        dialog.setCustomView(rootLayout);
        dialog.setSize(360, 0);
        dialog.setSoftInputHidden();
        dialog.show();
    }

    /**
     * Holds either a plain color (gradient null) or a gradient, in the form stored in the color
     * history.
     */
    private static class ColorSpec {
        int colorValue;
        ShapeGradient gradient;

        public ColorSpec(int color, ShapeGradient grad) {
            this.colorValue = color;
            this.gradient = grad;
        }

        // Accepts "c:<color>", "g:<gradient>" or a bare color value
        public static ColorSpec parse(String spec) {
            // Returns null when the text after "c:", or a bare value, is not a valid int; this is
            // how the history loop skips bad entries.
            if (spec.startsWith("c:")) {
                try {
                    int color = Integer.parseInt(spec.substring(2));
                    return new ColorSpec(color, null);
                } catch (Exception e) {}
            } else if (spec.startsWith("g:")) {
                // A "g:" entry yields a spec with colorValue 0 unless parseSpec throws.
                ShapeGradient grad = new ShapeGradient();
                grad.parseSpec(spec.substring(2));
                return new ColorSpec(0, grad);
            } else {
                try {
                    int color = Integer.parseInt(spec);
                    return new ColorSpec(color, null);
                } catch (Exception e) {}
            }
            return null;
        }

        /**
         * The gradient takes precedence over colorValue. Plain white 0xFFFFFFFF is stored as
         * "c:-1", which parse reads back to the same int.
         */
        public String encode() {
            if (gradient != null) {
                return "g:" + gradient.toSpecString();
            }
            return "c:" + colorValue;
        }
    }
}
