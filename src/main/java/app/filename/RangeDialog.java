/*
 * Shows a dialog for editing one integer described by a RangeModel, using a number field with
 * minus, plus and reset buttons above a label and a slider. The field is the central state: its
 * text watcher moves the slider and label, and the buttons and user slider drags write back into
 * the field. The model is read for the initial value and bounds and is written only when the
 * confirm button is pressed, with the typed value clamped into range. After that write an optional
 * callback runs, and any error it throws is logged.
 */
package app.filename;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;

import app.resources3.DrawableIds;
import app.stringkeys.ResourceUtils;
import lib.widget.AlertDialogController;
import lib.widget.LabeledSlider;
import lib.widget.ViewUtils;
import logging.Logger;

public abstract class RangeDialog {
    /**
     * Supplies bounds, default and current value; setValue receives only clamped values, and
     * formatLabel may return null to mean no formatted text.
     */
    public interface RangeModel {
        int getValue();

        void setValue(int value);

        int getMinimum();

        int getMaximum();

        int getDefaultValue();

        String formatLabel(int value);
    }

    /**
     * Same dialog with no callback after confirm.
     */
    public static void showRange(final Context context, final String title, final RangeModel model) {
        showRangeWithCallback(context, title, model, null);
    }

    public static void showRangeWithCallback(final Context context, final String title, final RangeModel model, final Runnable callback) {
        final ColorStateList tintList = ResourceUtils.getIconTint(context);
        final LinearLayout linearLayout;
        linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        linearLayout.setFocusableInTouchMode(true);
        final LinearLayout controlLayout = new LinearLayout(context);
        controlLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.addView(controlLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        final int margin = ResourceUtils.dpToPx(context, 4);
        final LinearLayout.LayoutParams params0 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        final AppCompatImageButton minusButton = ViewUtils.createImageButton(context);
        minusButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.ic_minus, tintList));
        controlLayout.addView(minusButton, params0);
        final EditText edit = ViewUtils.createNoSuggestionsEditText(context);
        // Signed input allows negative bounds; the length filter caps the text at six characters,
        // for example "-99999".
        edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        ViewUtils.setImeAction(edit, EditorInfo.IME_ACTION_DONE);
        edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        final LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(ResourceUtils.dpToPx(context, 160), LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        params1.leftMargin = margin;
        params1.rightMargin = margin;
        controlLayout.addView(edit, params1);
        final AppCompatImageButton plusButton = ViewUtils.createImageButton(context);
        plusButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.ic_plus, tintList));
        controlLayout.addView(plusButton, params0);
        final AppCompatImageButton resetButton = ViewUtils.createImageButton(context);
        resetButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.ic_reset, tintList));
        ViewUtils.setTooltip(resetButton, ResourceUtils.getString(context, 58));
        final LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        params2.setMarginStart(margin);
        controlLayout.addView(resetButton, params2);
        final TextView label = ViewUtils.createGravityTextView(context, Gravity.CENTER_HORIZONTAL);
        final LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params3.topMargin = ResourceUtils.dpToPx(context, 16);
        params3.bottomMargin = ResourceUtils.dpToPx(context, 8);
        linearLayout.addView(label, params3);
        final LabeledSlider slider = new LabeledSlider(context);
        final LinearLayout.LayoutParams params4 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params4.bottomMargin = ResourceUtils.dpToPx(context, 8);
        linearLayout.addView(slider, params4);
        // The field is filled before its watcher is attached, so this first setText does not run
        // the watcher.
        edit.setText("" + model.getValue());
        ViewUtils.moveCursorToEndPosted(edit);
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Unparsable text, such as an empty field, counts as 0 for the slider and label,
                // but the model keeps its old value until confirm.
                final int value = ViewUtils.getIntText(edit, 0);
                slider.setProgress(value);
                updateRangeLabel(label, model, value);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        minusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts from the typed value, or the model value if the text is unparsable, and
                // stops at the minimum: with a minimum of 0, "0" stays 0.
                int value = ViewUtils.getIntText(edit, model.getValue());
                value = Math.max(model.getMinimum(), value - 1);
                edit.setText("" + value);
                ViewUtils.moveCursorToEnd(edit);
                updateRangeLabel(label, model, value);
            }
        });
        plusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int value = ViewUtils.getIntText(edit, model.getValue());
                // Mirrors the minus button and stops at the maximum.
                value = Math.min(model.getMaximum(), value + 1);
                edit.setText("" + value);
                ViewUtils.moveCursorToEnd(edit);
                updateRangeLabel(label, model, value);
            }
        });
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String message = ResourceUtils.getString(context, 59);
                final String title = ResourceUtils.getString(context, 58);
                final String how = ResourceUtils.getString(context, 52);
                final String info = "Reset.RangeDialog";
                // Reset only rewrites the field to the model default after confirmation; the model
                // changes only if the dialog is then confirmed.
                DialogHelper.showConfirmDialog(context, message, title, how, null, new DialogHelper.Callback() {
                    @Override
                    public void onConfirm() {
                        edit.setText("" + model.getDefaultValue());
                        ViewUtils.moveCursorToEnd(edit);
                    }

                    @Override
                    public void onCancel() {
                    }
                }, info);
            }
        });
        // Sets the range before the progress so the initial value is placed within the model's
        // bounds.
        slider.setRange(model.getMinimum(), model.getMaximum());
        slider.setProgress(model.getValue());
        slider.setLabelEnabled(false);
        slider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
            @Override
            public void onProgressChanged3(LabeledSlider view, int progress, boolean byUser) {
                // Only user drags write back to the field, so the watcher's own setProgress call
                // does not echo into the text.
                if (byUser) {
                    edit.setText("" + progress);
                    updateRangeLabel(label, model, progress);
                }
            }

            @Override
            public void onSliderStart(LabeledSlider view) {
            }

            @Override
            public void onSliderStop(LabeledSlider view) {
                // After a drag the cursor is put back at the end of the rewritten number.
                ViewUtils.moveCursorToEnd(edit);
            }

            @Override
            public String formatLabel(int value) {
                return null;
            }
        });
        updateRangeLabel(label, model, model.getValue());
        final AlertDialogController dialog = new AlertDialogController(context);
        dialog.setTitle2(title);
        dialog.setButtonText(1, ResourceUtils.getString(context, 52));
        dialog.setButtonText(0, ResourceUtils.getString(context, 54));
        dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController controller, int buttonId) {
                controller.dismiss();
                if (buttonId == 0) {
                    // Unparsable text falls back to the current model value; a range 1 to 10 with
                    // "25" typed saves 10.
                    final int value = ViewUtils.getIntText(edit, model.getValue());
                    final int result = Math.max(model.getMinimum(), Math.min(model.getMaximum(), value));
                    model.setValue(result);
                    if (callback != null) {
                        // Errors from the callback are logged and not passed on, and the dialog is
                        // already dismissed.
                        try {
                            callback.run();
                        } catch (Throwable error) {
                            Logger.error(error);
                        }
                    }
                }
            }
        });
        dialog.setCustomView(linearLayout);
        dialog.setPercents(90, 0);
        dialog.show();
    }

    // Shows the formatted labels only when they differ from the plain numbers
    private static void updateRangeLabel(TextView label, RangeModel model, int value) {
        final int minimum = model.getMinimum();
        final int maximum = model.getMaximum();
        // Clamps the shown value: in a range 0 to 100, a typed -5 is labelled 0.
        final int progress = Math.min(Math.max(minimum, value), maximum);
        String strMin = model.formatLabel(minimum);
        String strMax = model.formatLabel(maximum);
        // A formatted bound that equals its plain digits counts as absent, so for example "0" for
        // 0 gives the plain form.
        if (strMin != null && strMin.equals("" + minimum)) strMin = null;
        if (strMax != null && strMax.equals("" + maximum)) strMax = null;
        final String strProgress = model.formatLabel(progress);
        // Plain form for a range 0 to 100 at 50 is "0 ~ 100 : 50"; if both bounds format
        // differently, for example as percentages, the label reads "50 ( 50% )", a blank line,
        // then "0 ~ 100 ( 0% ~ 100% )".
        if (strMin == null || strMax == null) {
            label.setText(minimum + " ~ " + maximum + " : " + progress);
        } else {
            final String message = progress + " ( " + strProgress + " )\n\n" +
                    minimum + " ~ " + maximum + " ( " + strMin + " ~ " + strMax + " )";
            label.setText(message);
        }
    }
}
