/*
 * Builds two pickers over the same pattern strings, each shown as a DashedLineDrawable icon in a
 * two-column grid of buttons. showShapeChooser opens a modal dialog: a tap writes the pattern to a
 * GraphicShape's line or stroke, updates the caller's button icon, closes the dialog and runs a
 * callback. showCurveChooser opens a drop-down that stays open across taps. It reports each
 * choice, checkbox change and slider value through CurveUtils, and calls onReset when the popup is
 * dismissed.
 */
package app.shape;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import androidx.appcompat.widget.AppCompatImageButton;
import app.stringkeys.ResourceUtils;
import app.storage2.FormatUtils;
import lib.widget.AlertDialogController;
import lib.widget.DropdownPopup;
import lib.widget.LabeledSlider;
import lib.widget.ViewUtils;
import ui.drawable.DashedLineDrawable;

/**
 * Tilt picker
 */
public abstract class TiltPicker {
    /**
     * Callback for curve
     */
    public interface CurveUtils {
        /**
         * Callbacks used only by showCurveChooser: getSelection and onSelect for the pattern,
         * isChecked and onCheckChanged for the checkbox, getProgress and onProgress for the
         * slider, and onReset when the popup closes.
         */
        String getSelection();
        void onSelect(String ratio);
        boolean isChecked();
        void onCheckChanged(boolean checked);
        int getProgress();
        void onProgress(int value);
        void onReset();
    }

    /**
     * Ratios
     */
    private static final String[] RATIOS = {
        "",
        "1:1",
        "2:1",
        "2:1:1:1",
        "4:1",
        "4:1:1:1",
        "4:1:1:1:1:1",
        "4:1:2:1:2:1",
    };

    /**
     * Set the icon for the button
     * @param button The button.
     * @param s The ratio.
     */
    public static void setIconFor(ImageButton button, String s) {
        // Uses the app's icon tint so the icon matches other icons in the current theme.
        ColorStateList tint = ResourceUtils.getIconTint(button.getContext());
        setIconTinted(button, s, tint);
    }

    /**
     * Set the tinted icon for the button
     * @param button The button.
     * @param s The ratio.
     */
    public static void setIconTinted(ImageButton button, String s,
                                     ColorStateList tint) {
        DashedLineDrawable d = new DashedLineDrawable(button.getContext(), s);
        button.setImageDrawable(ResourceUtils.tintDrawable(d, tint));
    }

    /**
     * Show shape chooser
     * @param context The context
     * @param button The button associated with
     * @param shape The shape.
     * @param line True for line or false for stroke
     * @param done The callback to run
     */
    public static void showShapeChooser(Context context,
                                        final ImageButton button,
                                        final GraphicShape shape,
                                        final boolean line,
                                        final Runnable done) {
        // The tapped pattern goes to the line or stroke pattern depending on line. The anchor
        // button's icon is updated, the dialog dismissed, and done runs after the shape has
        // already changed.
        final AlertDialogController dialog = new AlertDialogController(context);
        final ColorStateList tint = ResourceUtils.getIconTint(context);

        LinearLayout contentView = new LinearLayout(context);
        contentView.setGravity(Gravity.CENTER_VERTICAL);
        contentView.setOrientation(LinearLayout.VERTICAL);

        final int count = RATIOS.length;
        LinearLayout ll = null;
        // Each button is 140 dp wide with wrapped height; two fit per row.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ResourceUtils.dpToPx(context, 140), -2);
        final ImageButton[] buttons = new ImageButton[count];
        // A one-element array so the selected index can be set from inside the loop and from
        // listeners, which may only capture effectively final locals.
        final int[] selected = {0};
        String current = line ? shape.getLinePattern() : shape.getStrokePattern();
        for (int i = 0; i < count; i++) {
            // Starts a new horizontal row at each even index, filling two columns; the null check
            // starts the first row.
            if (ll == null || i % 2 == 0) {
                ll = new LinearLayout(context);
                ll.setOrientation(LinearLayout.HORIZONTAL);
                contentView.addView(ll);
            }
            final int index = i;
            final String value = RATIOS[index];
            if (value.equals(current)) {
                selected[0] = index;
            }

            AppCompatImageButton btn = ViewUtils.createImageButton(context);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (line) {
                        shape.setLinePattern(value);
                    } else {
                        shape.setStrokePattern(value);
                    }
                    setIconTinted(button, value, tint);
                    dialog.dismiss3();
                    done.run();
                }
            });
            btn.setScaleType(ImageView.ScaleType.FIT_XY);
            setIconTinted(btn, value, tint);
            ll.addView(btn, lp);
            buttons[index] = btn;
        }

        // Highlights the entry equal to the current pattern, or the first entry when none match.
        buttons[selected[0]].setSelected(true);
        // An odd count leaves a single button in the last row, so a spacer fills the second
        // column; with eight entries this branch is not taken.
        if (count % 2 != 0) {
            // Add more space
            Space sp = new Space(context);
            ll.addView(sp);
        }

        // Setup dialog
        dialog.setButtonText(1, ResourceUtils.getString(context, 52));
        // The only dialog button just dismisses, leaving the pattern unchanged.
        dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController dialog, int id) {
                dialog.dismiss3();
            }
        });
        dialog.setCustomView(contentView);
        dialog.show();
    }

    /**
     * Show curve chooser
     * @param context The context
     * @param anchor The button associated with
     * @param utils The callback
     */
    public static void showCurveChooser(Context context, final View anchor,
                                        final CurveUtils utils) {
        // Taps do not close this popup: each one calls onSelect and moves the highlight, so
        // several patterns can be tried in turn.
        final DropdownPopup popup = new DropdownPopup(context);
        final ColorStateList tint = ResourceUtils.getIconTint(context);

        LinearLayout contentView = new LinearLayout(context);
        contentView.setGravity(Gravity.CENTER_VERTICAL);
        contentView.setOrientation(LinearLayout.VERTICAL);

        final int count = RATIOS.length;
        LinearLayout ll = null;
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ResourceUtils.dpToPx(context, 140), -2);
        final ImageButton[] buttons = new ImageButton[count];
        final int[] selected = {0};
        String current = utils.getSelection();
        for (int i = 0; i < count; i++) {
            if (ll == null || i % 2 == 0) {
                ll = new LinearLayout(context);
                ll.setOrientation(LinearLayout.HORIZONTAL);
                contentView.addView(ll);
            }
            final int index = i;
            final String value = RATIOS[index];
            if (value.equals(current)) {
                selected[0] = index;
            }

            AppCompatImageButton btn = ViewUtils.createImageButton(context);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    utils.onSelect(value);
                    buttons[selected[0]].setSelected(false);
                    // Clears the old highlight, then stores the new index and highlights it in the
                    // same expression.
                    buttons[selected[0] = index].setSelected(true);
                }
            });
            btn.setScaleType(ImageView.ScaleType.FIT_XY);
            setIconTinted(btn, value, tint);
            ll.addView(btn, lp);
            buttons[index] = btn;
        }
        buttons[selected[0]].setSelected(true);
        if (count % 2 != 0) {
            // Add more space
            Space sp = new Space(context);
            ll.addView(sp);
        }

        final CheckBox checkBox = ViewUtils.createCheckBox(context);
        checkBox.setSingleLine(true);
        checkBox.setText(ResourceUtils.getString(context, 162));
        // The checked state is set before the click listener exists, and a click listener fires
        // only on taps, so the initial value is not reported back.
        checkBox.setChecked(utils.isChecked());
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                utils.onCheckChanged(checkBox.isChecked());
            }
        });
        contentView.addView(checkBox);

        // Add slider
        int padding = ResourceUtils.dpToPx(context, 8);
        LinearLayout content2 = new LinearLayout(context);
        content2.setOrientation(LinearLayout.HORIZONTAL);
        content2.setPadding(padding, 0, padding, padding);
        contentView.addView(content2);

        final LabeledSlider slider = new LabeledSlider(context);
        // The slider runs from 10 to 200 with percent labels. Each change goes to onProgress,
        // including changes not made by the user, since fromUser is not checked.
        slider.setRange(10, 200);
        slider.setProgress(utils.getProgress());
        slider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
            @Override
            public void onSliderStart(LabeledSlider sliderEditor) {
                // Nothing to do
            }

            @Override
            public void onSliderStop(LabeledSlider sliderEditor) {
                // Nothing to do
            }

            @Override
            public String formatLabel(int value) {
                return FormatUtils.formatPercentLong(value);
            }

            @Override
            public void onProgressChanged3(LabeledSlider sliderEditor, int value, boolean fromUser) {
                utils.onProgress(value);
            }
        });
        slider.addStepButton(null);
        content2.addView(slider, new LinearLayout.LayoutParams(0, -2, 1));

        // Setup drop down popup
        popup.setContentView(contentView);
        // onReset runs on every dismissal, whatever was chosen in the popup.
        popup.setDismissCallback(new DropdownPopup.OnDismissCallback() {
            @Override
            public void onDismissed(DropdownPopup popup) {
                utils.onReset();
            }
        });
        popup.showAsDropDown(anchor, 2, 33,
                             0, 0, false);
    }
}
