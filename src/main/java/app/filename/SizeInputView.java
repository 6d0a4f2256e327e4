/*
 * Builds an Android input view where the user enters a width and height in a selectable size unit,
 * together with a density in its own density unit. Every converting path reads the three text
 * fields and the unitIndex and densityUnit state, then writes rounded text back. These paths are
 * the swap, picker and unit buttons, the paper-size view or dialog, and the getters. Unit changes
 * convert both sizes through the current density with FloatFormat.convert. State round-trips as
 * "unit:width,height|densityUnit:density" through encodeState and restoreSizes, and the density
 * alone persists under "Size.Density" in SettingsDatabase. The density button label is only filled
 * by loadDensity, so callers need restoreSizes or loadDefaultDensity after construction.
 */
package app.filename;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatButton;

import com.google.android.material.textfield.TextInputLayout;

import app.database.SettingsDatabase;
import app.exif.Resolution;
import app.format.DefaultValues;
import numbers.FloatFormat;
import app.resources3.DrawableIds;
import app.stringkeys.ResourceUtils;

import java.util.ArrayList;
import java.util.Objects;

import lib.widget.AlertDialogController;
import lib.widget.ViewUtils;

// Width/Height/DensityUnit/Density EditText
public class SizeInputView extends LinearLayout {
    // Size unit ids, one per unit button
    private static final Integer[] unitValues = {0, 1, 2, 3, 4, 5};

    /**
     * Minimum width in pixels for the swap, chooser and edit image buttons, from 42dp.
     */
    private final int buttonWidth;
    /**
     * Parallel to unitValues: button i carries tag i and shows the label of unitValues[i].
     */
    private final Button[] unitButtons = new Button[unitValues.length];
    private final EditText widthInput;
    private final EditText heightInput;
    /**
     * Shared by every image button added to firstRow, including the edit button that setMode
     * recreates.
     */
    private final LinearLayout.LayoutParams buttonParams; // reused param
    private final EditText densityInput;
    private final Button densityButton;
    /**
     * Kept as a field so setMode can append the edit button to the end of this row later.
     */
    private final LinearLayout firstRow;

    /**
     * After any setMode call exactly one of dialogButton and paperView is non-null; before the
     * first call both are null.
     */
    private ImageButton dialogButton;
    private PaperSizeView paperView;

    // State
    private int unitIndex = 0; // unitValues
    /**
     * Starts at 1, and loadDensity falls back to 1 whenever the stored unit is missing or parses
     * to 0.
     */
    private int densityUnit = 1;

    public SizeInputView(Context context) {
        super(context);
        setOrientation(VERTICAL);

        // Converts 42dp to pixels once for the current display.
        buttonWidth = ResourceUtils.dpToPx(context, 42);

        // Zero width with weight 1 makes the width and height inputs split the row's leftover
        // space equally after the fixed-size children.
        LinearLayout.LayoutParams wrapContentHalfParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);

        LinearLayout.LayoutParams wrapContentFullParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The 6dp bottom margin separates the three stacked rows.
        wrapContentFullParams.bottomMargin = ResourceUtils.dpToPx(context, 6);

        buttonParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonParams.gravity = Gravity.CENTER_VERTICAL;


        // Caps each numeric field at 8 characters; the same filter array is shared by all three
        // inputs.
        InputFilter[] floatFilters = new InputFilter[]{
                new InputFilter.LengthFilter(8)
        };

        // ----- Row 1 - Width, Height -----

        firstRow = new LinearLayout(context);
        firstRow.setOrientation(LinearLayout.HORIZONTAL);
        addView(firstRow, wrapContentFullParams);

        TextInputLayout widthInputLayout = ViewUtils.createTextInputLayout(context);
        widthInputLayout.setHint(ResourceUtils.getString(context, 104));

        firstRow.addView(widthInputLayout, wrapContentHalfParams);

        // Fails immediately if the text input layout has no inner EditText, since every later path
        // reads this field.
        widthInput = Objects.requireNonNull(widthInputLayout.getEditText());
        widthInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        ViewUtils.setImeAction(widthInput, EditorInfo.IME_ACTION_NEXT);
        widthInput.setFilters(floatFilters);

        TextView sign = ViewUtils.createStartAlignedTextView(context);
        // Multiplication sign placed between the width and height inputs.
        sign.setText(" \u00d7 ");
        firstRow.addView(sign);

        TextInputLayout heightInputLayout = ViewUtils.createTextInputLayout(context);
        heightInputLayout.setHint(ResourceUtils.getString(context, 105));

        firstRow.addView(heightInputLayout, wrapContentHalfParams);

        heightInput = Objects.requireNonNull(heightInputLayout.getEditText());
        heightInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        ViewUtils.setImeAction(heightInput, EditorInfo.IME_ACTION_NEXT);
        heightInput.setFilters(floatFilters);


        AppCompatImageButton swapButton = ViewUtils.createImageButton(context);
        swapButton.setMinimumWidth(buttonWidth);
        swapButton.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.swapIcon));
        swapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Raises a too-low density first, matching every other handler that reads sizes.
                normalizeDensity();

                // Swap width and height

                float w = FloatFormat.round(ViewUtils.getFloatText(widthInput, 0f), unitIndex);
                float h = FloatFormat.round(ViewUtils.getFloatText(heightInput, 0f), unitIndex);

                widthInput.setText(FloatFormat.format(h, unitIndex));
                heightInput.setText(FloatFormat.format(w, unitIndex));

                ViewUtils.moveCursorToEnd(widthInput);
                ViewUtils.moveCursorToEnd(heightInput);

                if (paperView != null) {
                    // After the swap the width field shows h, so orientation is 0 when the new
                    // width h is at most the new height w; 210 by 297 swapped gives 297 by 210 and
                    // orientation 1.
                    paperView.setPaperOrientation(h <= w ? 0 : 1);
                }
            }
        });
        firstRow.addView(swapButton, buttonParams);


        AppCompatImageButton chooserButton = ViewUtils.createImageButton(context);
        chooserButton.setMinimumWidth(buttonWidth);
        chooserButton.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.paperIcon));
        chooserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                normalizeDensity();

                float w = ViewUtils.getFloatText(widthInput, 0f);
                float h = ViewUtils.getFloatText(heightInput, 0f);
                // The raw field values are passed to the picker here without going through
                // FloatFormat.round, unlike the swap and unit handlers.
                SizeDialogs.showSizePicker(context, w, h, unitIndex, null, new SizeDialogs.SizeChosenListener() {
                    @Override
                    public void onSizeChosen(float width, float height, int unit) {
                        // The picker's values are written as returned, in its chosen unit, without
                        // conversion, so unitIndex must take that unit first.
                        unitIndex = unit;
                        widthInput.setText(FloatFormat.format(width, unitIndex));
                        heightInput.setText(FloatFormat.format(height, unitIndex));
                        ViewUtils.moveCursorToEnd(widthInput);
                        ViewUtils.moveCursorToEnd(heightInput);

                        updateUnitButtons();
                    }
                });
            }
        });
        firstRow.addView(chooserButton, buttonParams);


        // ----- Row 2 - Unit buttons (wrapping layout) -----
        ButtonFlowLayout unitLayout = new ButtonFlowLayout(context);
        addView(unitLayout, wrapContentFullParams);

        View.OnClickListener buttonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is the array position set in the button loop; any other tag is ignored.
                Object object = v.getTag();
                if (!(object instanceof Integer))
                    return;

                int index = (Integer) object;
                int unit = unitValues[index];

                // Density normalization runs even when the unit is unchanged and the handler
                // returns early.
                normalizeDensity();
                if (unitIndex == unit)
                    return;

                // Rounds the density the same way encodeDensity and the getters do, so conversions
                // agree with the saved value.
                float density = FloatFormat.roundDensity(ViewUtils.getFloatText(densityInput, 0f), densityUnit);
                // Converts from the old unitIndex to the new unit; this must happen before
                // unitIndex is reassigned.
                float w = FloatFormat.convert(
                        ViewUtils.getFloatText(widthInput, 0f), unitIndex, density, densityUnit, unit);
                float h = FloatFormat.convert(
                        ViewUtils.getFloatText(heightInput, 0f), unitIndex, density, densityUnit, unit);

                // Updated before formatting because round and format take the new unit's
                // precision.
                unitIndex = unit;

                widthInput.setText(FloatFormat.format(FloatFormat.round(w, unitIndex), unitIndex));
                heightInput.setText(FloatFormat.format(FloatFormat.round(h, unitIndex), unitIndex));

                ViewUtils.moveCursorToEnd(widthInput);
                ViewUtils.moveCursorToEnd(heightInput);

                updateUnitButtons();
            }
        };

        // Builds one button per unit; only the shared listener and the tag distinguish them.
        for (int i = 0; i < unitButtons.length; i++) {
            AppCompatButton button = ViewUtils.createPlainButton(context);
            button.setSingleLine(true);
            button.setText(FloatFormat.unitLabel(context, unitValues[i]));
            button.setTag(i);
            button.setOnClickListener(buttonListener);

            unitButtons[i] = button;
        }
        // Places the buttons in the flow layout, which decides whether they fit in one row or two.
        unitLayout.addButtons(unitButtons);


        // ----- Row 3 - Density -----

        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        addView(row, wrapContentFullParams);

        // Plain EditText without a floating hint; the density button next to it shows its unit.
        densityInput = ViewUtils.createNoSuggestionsEditText(context);
        densityInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // Done by default as the last field; setLastEditTextActionNext can switch it to Next.
        ViewUtils.setImeAction(densityInput, EditorInfo.IME_ACTION_DONE);
        densityInput.setFilters(floatFilters);

        row.addView(densityInput, wrapContentHalfParams);


        // Its label is set only by updateDensityLabel, so it stays empty until a density is loaded
        // or chosen.
        densityButton = ViewUtils.createPlainButton(context);
        densityButton.setSingleLine(true);
        densityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                normalizeDensity();

                showDensityDialog();
            }
        });

        row.addView(densityButton, wrapContentHalfParams);


        // Selects the button whose unit equals the initial unitIndex of 0.
        updateUnitButtons();
    }

    /**
     * Opens a dialog with a fresh PaperSizeView. Choosing a paper writes its size into the fields
     * through updateSizes and closes the dialog; the only button just closes it.
     */
    private void showPaperDialog() {
        Context context = getContext();

        AlertDialogController dialog = new AlertDialogController(context);

        float w = ViewUtils.getFloatText(widthInput, 0f);
        float h = ViewUtils.getFloatText(heightInput, 0f);

        PaperSizeView view = new PaperSizeView(context, false, false);
        view.setOnEventListener(new PaperSizeView.PaperSizeListener() {
            @Override
            public void onSizeChanged(String name, float width, float height) {
                // The dialog's own view supplies the orientation, so updateSizes swaps the paper's
                // sides when it is 1.
                updateSizes(width, height, view.getPaperOrientation());
                dialog.dismiss3();
            }

            @Override
            public void onOrientationChanged(int orientation) {
            }
        });
        // Starts in orientation 0 when the current width is at most the height, matching setSizes.
        view.setPaperOrientation(w <= h ? 0 : 1);

        dialog.setButtonText(1, ResourceUtils.getString(context, 52));
        dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController controller, int button) {
                controller.dismiss3();
            }
        });

        ScrollView scrollView = new ScrollView(context);
        scrollView.setScrollbarFadingEnabled(false);
        scrollView.addView(view);

        dialog.setCustomView(scrollView);
        dialog.setSize(420, 0);
        dialog.show();
    }

    /**
     * The label reads as the unit 0 label, a slash, then the density unit label, the same form as
     * the density dialog's list items.
     */
    private void updateDensityLabel() {
        Context context = getContext();

        String au = FloatFormat.unitLabel(context, 0);
        String du = FloatFormat.unitLabel(context, densityUnit);
        densityButton.setText(au + "/" + du);
    }

    /**
     * Only the button whose unit equals unitIndex is selected; a picker unit outside unitValues
     * leaves none selected.
     */
    private void updateUnitButtons() {
        for (int i = 0; i < unitButtons.length; ++i) {
            unitButtons[i].setSelected(unitValues[i] == unitIndex);
        }
    }

    /**
     * The text is only rewritten when the entered density is below the value that FloatFormat.roundDensity
     * returns for it. Otherwise the text is left as it is.
     */
    private void normalizeDensity() {
        // Empty or unparsable text reads as 0 here.
        float density = ViewUtils.getFloatText(densityInput, 0f);
        float round = FloatFormat.roundDensity(density, densityUnit);
        // Values at or above the rounded value stay as typed, so later readers still round them on
        // their own.
        if (density < round) {
            densityInput.setText(FloatFormat.formatDensity(round, densityUnit));
        }
    }

    /**
     * Parses "densityUnit:density". A missing text, a missing colon or a unit that parses to 0
     * resets the unit to 1 and ignores the value text. For example, "abc" gives unit 1 and an
     * empty value, so the default density is used.
     */
    private void loadDensity(String text) {
        String ru = "";
        if (text != null && !text.isEmpty()) {
            String[] pair = text.split(":");
            if (pair.length >= 2) {
                int du = FloatFormat.parseUnit(pair[0], 1);
                if (du != 0) {
                    densityUnit = du;
                    ru = pair[1];
                } else {
                    densityUnit = 1;
                }
            } else {
                densityUnit = 1;
            }
        } else {
            densityUnit = 1;
        }

        // An empty or malformed value, or one that is zero or negative, falls through to the
        // default below.
        float density = 0f;
        try {
            density = Float.parseFloat(ru);
        } catch (Exception e) {
        }
        if (density <= 0)
            density = FloatFormat.convertDensity(DefaultValues.DENSITY, 1, densityUnit);
        density = FloatFormat.roundDensity(density, densityUnit);

        densityInput.setText(FloatFormat.formatDensity(density, densityUnit));
        ViewUtils.moveCursorToEndPosted(densityInput);

        updateDensityLabel();
    }

    /**
     * Produces the "densityUnit:density" half of the state string; the float is written with
     * Java's Float.toString, so 300 becomes "300.0".
     */
    private String encodeDensity() {
        float round = FloatFormat.roundDensity(ViewUtils.getFloatText(densityInput, 0f), densityUnit);

        return FloatFormat.unitKey(densityUnit) + ":" + round;
    }

    private void showDensityDialog() {
        final Context context = getContext();

        // Only units 1 to 5 are offered, so this dialog never sets density unit 0.
        final int[] units = {1, 2, 3, 4, 5};

        AlertDialogController dialog = new AlertDialogController(context);
        dialog.setButtonText(1, ResourceUtils.getString(context, 52));

        ArrayList<AlertDialogController.ListItem> list = new ArrayList<>();

        // If densityUnit is not in the list, the first item is preselected.
        int current = 0;
        String au = FloatFormat.unitLabel(context, 0);
        for (int i = 0; i < units.length; ++i) {
            list.add(new AlertDialogController.ListItem(
                    au + "/" + FloatFormat.unitLabel(context, units[i])));
            if (units[i] == densityUnit)
                current = i;
        }
        dialog.setSingleChoiceItems(list, current);
        dialog.setItemListener(new AlertDialogController.OnItemClickListener() {
            @Override
            public void onItemClick(AlertDialogController dialog, int item) {
                dialog.dismiss3();

                int unit = units[item];

                float density = ViewUtils.getFloatText(densityInput, 0f);
                // Converts the typed value from the old unit to the chosen one before densityUnit
                // changes, so the same density is shown in the new unit.
                density = FloatFormat.convertDensity(density, densityUnit, unit);
                density = FloatFormat.roundDensity(density, unit);

                densityUnit = unit;
                densityInput.setText(FloatFormat.formatDensity(density, densityUnit));
                ViewUtils.moveCursorToEnd(densityInput);

                updateDensityLabel();
            }
        });
        dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController controller, int button) {
                controller.dismiss3();
            }
        });

        dialog.show();
    }

    /**
     * Takes a paper size in unit 1, swaps the sides for orientation 1, and converts both sides
     * into the current size unit through the rounded density. It leaves unitIndex unchanged.
     */
    private void updateSizes(float width, float height, int orientation) {
        if (orientation == 1) {
            float t = width;
            width = height;
            height = t;
        }

        float density = ViewUtils.getFloatText(densityInput, 0f);
        density = FloatFormat.roundDensity(density, densityUnit);

        width = FloatFormat.convert(width, 1, density, densityUnit, unitIndex);
        height = FloatFormat.convert(height, 1, density, densityUnit, unitIndex);

        width = FloatFormat.round(width, unitIndex);
        height = FloatFormat.round(height, unitIndex);

        widthInput.setText(FloatFormat.format(width, unitIndex));
        heightInput.setText(FloatFormat.format(height, unitIndex));

        ViewUtils.moveCursorToEnd(widthInput);
        ViewUtils.moveCursorToEnd(heightInput);
    }


    // ----- PUBLIC -----

    public Resolution getDensityHolder() {
        float density = FloatFormat.convertDensity(ViewUtils.getFloatText(densityInput, 0f), densityUnit,
                densityUnit != 1 ? 4 : 1);

        Resolution holder = new Resolution();
        // The int cast truncates whatever fraction roundDensity leaves.
        holder.setValueWithUnit((int) FloatFormat.roundDensity(density, densityUnit != 1 ? 4 : 1),
                densityUnit != 1 ? 2 : 1);
        return holder;
    }

    /**
     * Converts the height field from the current unit to size unit 0 through the rounded density.
     * It rounds to unit 0 precision and the int cast truncates any remaining fraction.
     */
    public int getPixelHeight() {
        float density = ViewUtils.getFloatText(densityInput, 0f);
        density = FloatFormat.roundDensity(density, densityUnit);

        float height = ViewUtils.getFloatText(heightInput, 0f);
        height = FloatFormat.convert(height, unitIndex, density, densityUnit, 0);

        return (int) FloatFormat.round(height, 0);
    }

    /**
     * Same path as getPixelHeight, applied to the width field.
     */
    public int getPixelWidth() {
        float density = ViewUtils.getFloatText(densityInput, 0f);
        density = FloatFormat.roundDensity(density, densityUnit);

        float width = ViewUtils.getFloatText(widthInput, 0f);
        width = FloatFormat.convert(width, unitIndex, density, densityUnit, 0);

        return (int) FloatFormat.round(width, 0);
    }


    public int getSizeUnit() {
        return unitIndex;
    }

    /**
     * Converts an int in size unit 0 into the current unit, flooring before the final rounding so
     * the result does not exceed the input after rounding up.
     */
    public float convertValue(int value) {
        float density = ViewUtils.getFloatText(densityInput, 0f);
        density = FloatFormat.roundDensity(density, densityUnit);

        float r = FloatFormat.convert(value, 0, density, densityUnit, unitIndex);
        r = FloatFormat.floor(r, unitIndex);
        r = FloatFormat.round(r, unitIndex);
        return r;
    }


    // ----- PUBLIC -----

    public void loadDefaultDensity() {
        SettingsDatabase settings = SettingsDatabase.getInstance();

        loadDensity(settings.getString("Size.Density", ""));
    }

    /**
     * Lets a host form move focus past the density field instead of closing the keyboard.
     */
    public void setLastEditTextActionNext(boolean value) {
        ViewUtils.setImeAction(densityInput, value ? EditorInfo.IME_ACTION_NEXT : EditorInfo.IME_ACTION_DONE);
    }

    /**
     * Each call first removes the previous paper view or edit button, so repeated calls do not
     * stack duplicates of them.
     */
    public void setMode(boolean multiSize) {
        if (multiSize) {
            // Only the paper view is detached from its scroll view here.
            ViewUtils.removeFromParent(paperView);
            ViewUtils.removeFromParent(dialogButton);
            dialogButton = null;

            final Context context = getContext();

            LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            viewParams.bottomMargin = ResourceUtils.dpToPx(context, 6);

            // Inline mode: changes in this view update the fields at once instead of through a
            // dialog.
            paperView = new PaperSizeView(context, false, false);
            paperView.setOnEventListener(new PaperSizeView.PaperSizeListener() {
                @Override
                public void onSizeChanged(String name, float width, float height) {
                    updateSizes(width, height, paperView.getPaperOrientation());
                }

                @Override
                public void onOrientationChanged(int orientation) {
                    float w = FloatFormat.round(ViewUtils.getFloatText(
                                    widthInput, 0f),
                            unitIndex);
                    float h = FloatFormat.round(ViewUtils.getFloatText(
                                    heightInput, 0f),
                            unitIndex);

                    // Swaps only when the fields disagree with the new orientation. Orientation 1
                    // needs width at least height, and 0 needs width at most height. For example,
                    // 210 by 297 with orientation 1 becomes 297 by 210, and equal sides are never
                    // swapped.
                    if (orientation == 1 ? w < h : w > h) {
                        widthInput.setText(FloatFormat.format(h, unitIndex));
                        heightInput.setText(FloatFormat.format(w, unitIndex));

                        ViewUtils.moveCursorToEnd(widthInput);
                        ViewUtils.moveCursorToEnd(heightInput);
                    }
                }
            });

            ScrollView scrollView = new ScrollView(context);
            scrollView.setScrollbarFadingEnabled(false);
            scrollView.addView(paperView);

            addView(scrollView, viewParams);
        } else {
            // Single mode replaces the inline view with an edit button at the end of the first row
            // that opens showPaperDialog.
            ViewUtils.removeFromParent(paperView);
            paperView = null;
            ViewUtils.removeFromParent(dialogButton);

            Context context = getContext();

            dialogButton = ViewUtils.createImageButton(context);
            dialogButton.setMinimumWidth(buttonWidth);

            dialogButton.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.editIcon));
            dialogButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    normalizeDensity();

                    showPaperDialog();
                }
            });

            firstRow.addView(dialogButton, buttonParams);
        }
    }

    // Format: "unit:width,height|densityUnit:density"
    public void restoreSizes(String sizes, float defaultWidth, float defaultHeight, int defaultUnit) {
        // A string without "|" is parsed whole as "width,height" with unit 0 and the default
        // density; "210,297" works, but "0:210,297" fails to parse and takes the defaults.
        int unit = 0;
        String size = sizes;
        float width = 0;
        float height = 0;
        if (sizes != null && !sizes.isEmpty()) {
            String[] parts = sizes.split("\\|");
            if (parts.length >= 2) {
                String[] dp = parts[0].split(":");
                if (dp.length >= 2) {
                    // An unrecognized unit key falls back to 1; a size part without a colon yields
                    // no values.
                    unit = FloatFormat.parseUnit(dp[0], 1);
                    size = dp[1];
                } else {
                    size = "";
                }

                // The density half is loaded even when the size half turns out to be unusable.
                loadDensity(parts[1]);
            } else {
                loadDefaultDensity();
            }

            String[] sz = size.split(",");
            if (sz.length >= 2) {
                try {
                    width = Float.parseFloat(sz[0]);
                } catch (Exception e) {
                }
                try {
                    height = Float.parseFloat(sz[1]);
                } catch (Exception e) {
                }
            }
        } else {
            loadDefaultDensity();
        }

        // Any missing, zero or negative side replaces the unit and both sides with the defaults
        // together; the density already loaded is kept.
        if (width <= 0 || height <= 0) {
            unit = defaultUnit;
            width = defaultWidth;
            height = defaultHeight;
        }

        setSizes(width, height, unit);
    }

    /**
     * Writes the same density string that loadDefaultDensity reads back.
     */
    public void saveDensity() {
        SettingsDatabase settings = SettingsDatabase.getInstance();

        settings.putString("Size.Density", encodeDensity());
    }

    // Format: "unit:width,height|densityUnit:density"
    public String encodeState() {
        float width = ViewUtils.getFloatText(widthInput, 0f);
        float height = ViewUtils.getFloatText(heightInput, 0f);

        width = FloatFormat.round(width, unitIndex);
        height = FloatFormat.round(height, unitIndex);

        return FloatFormat.unitKey(unitIndex) + ":" + width +
                "," +
                height +
                "|" +
                encodeDensity();
    }

    /**
     * Stores the unit without converting, so the given width and height must already be in that
     * unit.
     */
    public void setSizes(float width, float height, int unit) {
        unitIndex = unit;

        width = FloatFormat.round(width, unitIndex);
        height = FloatFormat.round(height, unitIndex);

        widthInput.setText(FloatFormat.format(width, unitIndex));
        heightInput.setText(FloatFormat.format(height, unitIndex));

        ViewUtils.moveCursorToEndPosted(widthInput);
        ViewUtils.moveCursorToEndPosted(heightInput);

        // Keeps the inline paper view's orientation in step with the new sides: 0 when width is at
        // most height, otherwise 1.
        if (paperView != null)
            paperView.setPaperOrientation(width <= height ? 0 : 1);

        updateUnitButtons();
    }


    /**
     * Lays its children out as an equal-cell grid of one or two rows. onMeasure picks the row and
     * column counts and remeasures every child to the cell size. onLayout then places the children
     * left to right, starting the second row at index columnCount.
     */
    private static final class ButtonFlowLayout extends ViewGroup {
        // Number of buttons per row, from the last measure
        private int columnCount = Integer.MAX_VALUE;

        public ButtonFlowLayout(Context context) {
            super(context);
        }

        public void addButtons(Button[] buttons) {
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            for (Button btn : buttons) {
                addView(btn, params);
            }
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            final int count = getChildCount();
            if (count <= 0)
                return;

            final boolean rtl = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;

            final int left = rtl ? getPaddingRight() : getPaddingLeft();
            final int right = rtl ? getPaddingLeft() : getPaddingRight();

            int ll = left;
            int bottom = getPaddingTop();
            int tt = bottom;
            final int width = r - l;

            for (int i = 0; i < count; ++i) {
                View view = getChildAt(i);

                // Start the next row below the previous one
                if (i == columnCount) {
                    ll = left;
                    tt = bottom;
                }

                final int l2 = ll + view.getMeasuredWidth();
                // bottom tracks the last placed child, and all cells share one height, so the
                // second row starts right under the first.
                bottom = tt + view.getMeasuredHeight();

                if (rtl)
                    view.layout(width - l2, tt, width - ll, bottom);
                else
                    view.layout(ll, tt, l2, bottom);

                ll += view.getMeasuredWidth();
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            int heightSize = MeasureSpec.getSize(heightMeasureSpec);

            final int count = getChildCount();
            if (count <= 0) {
                setMeasuredDimension(0, 0);
                columnCount = Integer.MAX_VALUE;
                return;
            }

            int childWidth = 0;
            int childHeight = 0;
            for (int i = 0; i < count; ++i) {
                View view = getChildAt(i);

                // A spec of 0 is UNSPECIFIED with size 0, so each child reports its natural size.
                view.measure(0, 0);

                int w = view.getMeasuredWidth();
                if (w > childWidth)
                    childWidth = w;
                w = view.getMeasuredHeight();
                if (w > childHeight)
                    childHeight = w;
            }

            final int hPadding = getPaddingLeft() + getPaddingRight();
            final int vPadding = getPaddingTop() + getPaddingBottom();

            int width;
            int height;
            int rows;
            int columns;

            // A bounded width takes the full offered size, even under AT_MOST, so the cells
            // stretch to fill it.
            if (widthMode == MeasureSpec.EXACTLY || widthMode == MeasureSpec.AT_MOST) {
                width = widthSize;
            } else {
                width = childWidth * count + hPadding;
            }

            // Two rows when all buttons don't fit in one
            if (width >= childWidth * count + hPadding) {
                rows = 1;
            } else {
                rows = 2;
            }

            if (heightMode == MeasureSpec.EXACTLY || heightMode == MeasureSpec.AT_MOST) {
                // A bounded height may clip the rows, and the cell height then shrinks to fit.
                height = Math.min(childHeight * rows + vPadding, heightSize);
            } else {
                height = childHeight * rows + vPadding;
            }

            // Columns is the ceiling of count over rows; 5 children in 2 rows give 3 columns.
            columns = count / rows + ((count % rows == 0) ? 0 : 1);
            int w = Math.max(width - hPadding, 0) / columns;
            int h = Math.max(height - vPadding, 0) / rows;

            final int ww2 = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
            final int hh2 = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
            for (int i = 0; i < count; ++i) {
                View view = getChildAt(i);

                view.measure(ww2, hh2);
            }

            setMeasuredDimension(width, height);

            // Saved for the next onLayout, which uses it as the index where the second row starts.
            columnCount = columns;
        }
    }
}
