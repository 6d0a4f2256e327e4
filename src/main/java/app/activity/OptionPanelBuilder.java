/*
 * Builds the controls of a floating editing panel for one selected shape, choosing them by an
 * integer mode and by the shape's runtime type. fillPanel is the entry point. It resets the
 * PanelHost, fills a PagedChipBuilder with tabs of buttons, sliders, color pickers and font or
 * pattern choosers, then wraps the pager's view in a row and hands it to the host. Each control
 * writes straight into the shape and reports through EditCallback.notifyChanged, and anything the
 * callback throws is logged rather than passed on. The private dialog helpers edit position, size
 * and corner flags on their own copies and apply them only when button id 0 is pressed. PanelHost
 * hides whether the panel is backed by a DropdownPopup or a PhotoTabFloatingPanel.
 */
package app.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageButton;

import com.google.android.material.textfield.TextInputLayout;

import java.util.Objects;

import app.core.CoreActivity;
import app.storage2.FormatUtils;
import app.resources3.DrawableIds;
import lib.exception.LException;
import lib.widget.AlertDialogController;
import lib.widget.BaseDialog;
import lib.widget.ColorChip;
import lib.widget.ColorPickerView2;
import lib.widget.DropdownPopup;
import lib.widget.ErrorReports;
import lib.widget.LabeledSlider;
import lib.widget.PickerDialog;
import lib.widget.StepperView;
import lib.widget.ViewUtils;
import logging.Logger;
import numbers.FloatFormat;
import app.stringkeys.ResourceUtils;
import app.shape.BaseShape;
import app.shape.BitmapEffect;
import app.shape.ChangeListener;
import app.shape.ColorAdjustment;
import app.shape.FontFace;
import app.shape.GraphicBitmapObject;
import app.shape.GraphicShape;
import app.shape.GraphicTextObject;
import app.shape.MaskObject;
import app.shape.ShapeGradient;
import app.shape.TiltPicker;
import app.shape.TriangleShape;
import app.filename.SizeDialogs;

/**
 * Every member shown is static or a nested type, so callers use it through the class name.
 * fillPanel is the public entry point, and the position, size, flags and apply dialogs are reached
 * only from controls that fillPanel builds, apart from showApplyDialog, which is package-visible.
 */
public abstract class OptionPanelBuilder {
    /**
     * Resets the host, builds the controls for one mode and target type, and installs the result
     * as the host's view. The mode 4, 6, 7, 18 and 19 branches call methods on target directly, so
     * those modes expect a non-null shape. panned is passed to createView and, in several
     * branches, also decides whether pager.build is called. pickerRemote goes to each
     * ColorPickerView2 and to the shadow color listeners, and step only affects the mode 4 arrows.
     */
    public static void fillPanel(Context context, PanelHost panel, int width, boolean panned, BaseShape target, float step, int mode, EditCallback callback, boolean pickerRemote) {
        panel.setMode(mode);
        // The listener is cleared before setTarget because setTarget calls whatever listener is
        // stored, and a listener left from an earlier fill still refers to buttons of the old
        // view. Clearing it first keeps that old listener from being told about the new target.
        // Within this method only the mode 4 branch installs a new listener, after all its buttons
        // exist.
        panel.setListener(null);
        panel.setTarget(target);

        // 120 dp converted to pixels for this device's density. Each StepperView label and each
        // plain label button below is capped at this width through setMaxWidth, so a long
        // translated label cannot take the row away from its control.
        int labelMaxWidth = ResourceUtils.dpToPx(context, 120);
        // Tabs and their views are added in call order. Two calling patterns appear below:
        // addItem(-1, view) gives a tab a single view, and addItem(0, label) followed by
        // addItem(1, control) gives it a label and a control. A mode with no branch, or a target
        // type its branch does not handle, adds nothing before createView runs.
        PagedChipBuilder pager = new PagedChipBuilder();

        // Mode 4 builds four arrow buttons that nudge the shape, plus buttons that open the
        // position and size dialogs. Each of these reads the shape through panel.getTarget when
        // pressed, not through the captured parameter, so the buttons follow later setTarget calls
        // on the same host.
        if (mode == 4) {
            ColorStateList tintList = ResourceUtils.getIconTint(context);

            // Only a host built around a PhotoTabFloatingPanel gets this extra first row with a
            // lock toggle and a close button. The Space with weight 4 takes four sixths of the
            // width and pushes the two weight-1 buttons to the end of the row.
            if (panel.isDialogBased()) {
                LinearLayout linear21 = new LinearLayout(context);
                linear21.setOrientation(LinearLayout.HORIZONTAL);
                pager.addTab(ResourceUtils.getString(context, 125));
                pager.addItem(-1, linear21);
                linear21.addView(new Space(context), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 4f));
                LinearLayout.LayoutParams weight21 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);

                ImageButton imageButton20 = ViewUtils.createImageButton(context);
                imageButton20.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.ICON_LOCK));
                imageButton20.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Flips the panel's outside-touchable setting and mirrors the new value in
                        // the button's selected state. The button therefore shows as selected
                        // exactly while outside touches are enabled. The setting is read back from
                        // the panel on each press, so it stays correct even if something else
                        // changed it.
                        boolean isOutsideTouchable = !panel.isOutsideTouchable();
                        panel.setOutsideTouchable(isOutsideTouchable);
                        imageButton20.setSelected(isOutsideTouchable);
                    }
                });
                linear21.addView(imageButton20, weight21);

                AppCompatImageButton imageButton21 = ViewUtils.createImageButton(context);
                imageButton21.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.ICON_CLOSE));
                imageButton21.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Close button: for this dialog-based host, dismiss ends the floating
                        // panel itself rather than hiding it, which differs from cancel.
                        panel.dismiss();
                    }
                });
                linear21.addView(imageButton21, weight21);
            }

            // Main row: the arrow group has weight 4 and each of the two dialog buttons weight 1.
            // With a total weight of 6, the arrows fill two thirds of the row and each dialog
            // button one sixth.
            LinearLayout linear20 = new LinearLayout(context);
            linear20.setOrientation(LinearLayout.HORIZONTAL);
            pager.addTab(ResourceUtils.getString(context, 125));
            pager.addItem(-1, linear20);

            LinearLayout linear19 = new LinearLayout(context);
            linear19.setOrientation(LinearLayout.HORIZONTAL);
            // Forced to left-to-right so the four arrows keep the order up, down, left, right even
            // when the app runs in a right-to-left locale. Without this, the row would mirror and
            // the arrows would appear in reverse.
            linear19.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            linear20.addView(linear19, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 4f));
            LinearLayout.LayoutParams weight20 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);

            // One listener serves all four arrows, and the Integer tag set on each button picks
            // the axis and the sign. A view without an Integer tag, or with a tag outside 0..3,
            // leaves both offsets at zero, and the check before translate then does nothing.
            View.OnClickListener clickListener19 = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Object tag = view.getTag();
                    if (tag instanceof Integer) {
                        int index = (int) tag;
                        float relativeX = 0f;
                        float relativeY = 0f;
                        // The nudge distance is step rounded to a whole number, but never less
                        // than 1. For example, step 0.3 rounds to 0 and becomes 1, and step 2.6
                        // becomes 3. A press therefore always moves the shape by at least one
                        // unit.
                        float stepRatio = Math.max(Math.round(step), 1);
                        switch (index) {
                            // Screen Y grows downward on Android, so up (tag 0) is a negative Y
                            // offset and down (tag 1) a positive one. Left and right use the X
                            // offset in the same way.
                            case 0:
                                relativeY = -stepRatio;
                                break;
                            case 1:
                                relativeY = stepRatio;
                                break;
                            case 2:
                                relativeX = -stepRatio;
                                break;
                            case 3:
                                relativeX = stepRatio;
                                break;
                        }
                        if (relativeX != 0f || relativeY != 0f) {
                            // The shape is looked up when the button is pressed. If the host has
                            // no target at that moment, the press is ignored and nothing is
                            // reported. A callback failure is logged, so a held arrow keeps moving
                            // the shape on later presses.
                            BaseShape target = panel.getTarget();
                            if (target != null) {
                                target.translate(relativeX, relativeY);
                                try {
                                    callback.notifyChanged(target, mode);
                                } catch (Throwable e) {
                                    Logger.error(e);
                                }
                            }
                        }
                    }
                }
            };
            ImageButton imageButton19 = ViewUtils.createImageButton(context);
            imageButton19.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.ICON_ARROW_UP, tintList));
            imageButton19.setTag(0);
            ViewUtils.setRepeatClickListener(imageButton19, clickListener19);
            linear19.addView(imageButton19, weight20);

            ImageButton imageButton18 = ViewUtils.createImageButton(context);
            imageButton18.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.ICON_ARROW_DOWN, tintList));
            imageButton18.setTag(1);
            ViewUtils.setRepeatClickListener(imageButton18, clickListener19);
            linear19.addView(imageButton18, weight20);

            ImageButton imageButton17 = ViewUtils.createImageButton(context);
            imageButton17.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.ICON_ARROW_LEFT, tintList));
            imageButton17.setTag(2);
            ViewUtils.setRepeatClickListener(imageButton17, clickListener19);
            linear19.addView(imageButton17, weight20);

            ImageButton imageButton16 = ViewUtils.createImageButton(context);
            imageButton16.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.ICON_ARROW_RIGHT, tintList));
            imageButton16.setTag(3);
            ViewUtils.setRepeatClickListener(imageButton16, clickListener19);
            linear19.addView(imageButton16, weight20);

            ImageButton imageButton15 = ViewUtils.createImageButton(context);
            imageButton15.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.iconCrop, tintList));
            // The starting enabled states come from the target passed to fillPanel. After that,
            // the listener installed at the end of this branch recomputes them each time setTarget
            // is called on the host.
            imageButton15.setEnabled(target.isSelectable());
            imageButton15.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Like the arrows, this reads the host's current target when pressed and does
                    // nothing if there is none. The position dialog then applies its result to
                    // that same shape.
                    BaseShape target = panel.getTarget();
                    if (target != null) {
                        showPositionDialog(context, target, callback, mode);
                    }
                }
            });
            linear20.addView(imageButton15, weight20);

            ImageButton imageButton14 = ViewUtils.createImageButton(context);
            imageButton14.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.ICON_RESIZE, tintList));
            imageButton14.setEnabled(target.isClickable());
            imageButton14.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the size dialog for the current target. That dialog reports through
                    // notifyChanged and notifyUpdated only when confirmed with a changed, positive
                    // size.
                    BaseShape target = panel.getTarget();
                    if (target != null) {
                        showSizeDialog(context, target, callback, mode);
                    }
                }
            });
            linear20.addView(imageButton14, weight20);

            // Installed last because it refers to all six buttons. setTarget(null) disables every
            // button. A non-null target re-enables the four arrows and recomputes the two dialog
            // buttons from isSelectable and isClickable, the same checks used when the buttons
            // were created.
            panel.setListener(new ChangeListener() {
                @Override
                public void onChanged(BaseShape target) {
                    if (target != null) {
                        imageButton19.setEnabled(true);
                        imageButton18.setEnabled(true);
                        imageButton17.setEnabled(true);
                        imageButton16.setEnabled(true);
                        imageButton15.setEnabled(target.isSelectable());
                        imageButton14.setEnabled(target.isClickable());
                    } else {
                        imageButton19.setEnabled(false);
                        imageButton18.setEnabled(false);
                        imageButton17.setEnabled(false);
                        imageButton16.setEnabled(false);
                        imageButton15.setEnabled(false);
                        imageButton14.setEnabled(false);
                    }
                }
            });
        }

        else if (mode == 6) {
            // The angle is kept to one decimal. For example, 45.37 becomes Math.round(453.7) =
            // 454, and 454 / 10f = 45.4. The second slot starts at 1, so the slider listener is
            // active until the fine-step buttons clear it.
            float angle = target.getAngle();
            // [0] holds the angle, [1] is 0 while the slider is moved programmatically
            float[] floats14 = { Math.round(angle * 10f) / 10f, 1f };
            // One-slot holder so the fine-step listener, created before the slider exists, can
            // reach the slider later. The slot is filled only after the slider's own listener is
            // attached.
            LabeledSlider[] sliders5 = new LabeledSlider[] { null };

            LinearLayout linear18 = new LinearLayout(context);
            linear18.setOrientation(LinearLayout.HORIZONTAL);
            linear18.setGravity(Gravity.CENTER_VERTICAL);
            pager.addTab("");
            pager.addItem(-1, linear18);
            // Single-line text showing the current angle in two forms. It takes the remaining
            // width of the row, next to the two fixed fine-step buttons.
            TextView textView8 = ViewUtils.createGravityTextView(context, 1);
            textView8.setSingleLine(true);
            linear18.addView(textView8, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

            Runnable runnable7 = new Runnable() {
                @Override
                public void run() {
                    // Shows the angle together with the same direction measured the other way
                    // round. For example, 45.4 becomes "45.4°   -314.6°", because 45.4 - 360 =
                    // -314.6. The difference is rounded to one decimal again because float
                    // subtraction can add stray digits.
                    float floatValue = Math.round(floats14[0] * 10f) / 10f;
                    float negativeValue = Math.round((floatValue - 360) * 10f) / 10f;
                    textView8.setText(floatValue + "\u00b0   " + negativeValue + "\u00b0");
                }
            };
            // Run once at build time so the label shows the starting angle before any button or
            // slider is used.
            runnable7.run();

            View.OnClickListener clickListener18 = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Object tag = view.getTag();
                    if (tag instanceof Integer) {
                        int index = (int) tag;
                        float floatValue = 0.1f;
                        // Each press moves the angle by 0.1; a tag of 0 or less means down. The
                        // result is rounded to one decimal and clamped to 0..359.9. For example,
                        // 0.0 - 0.1 stays 0.0, 359.9 + 0.1 stays 359.9, and 45.4 + 0.1 gives 45.5.
                        if (index <= 0) {
                            floatValue = -floatValue;
                        }
                        floatValue = Math.round((floats14[0] + floatValue) * 10f) / 10f;
                        if (floatValue < 0f) {
                            floatValue = 0f;
                        }
                        if (floatValue > 359.9f) {
                            floatValue = 359.9f;
                        }
                        // The flag is cleared around setProgress in case moving the slider calls
                        // back into onProgressChanged3. Without that, the callback would overwrite
                        // the fine value with the slider's whole number, so 45.5 would become 46.
                        // The flag is set again right after the slider has moved.
                        floats14[1] = 0f;
                        sliders5[0].setProgress(Math.round(floatValue));
                        floats14[1] = 1f;
                        // The fine value is stored only after the slider has moved. The label, the
                        // target and any later slider callback then work from the 0.1-precision
                        // angle, while the slider itself shows the rounded value.
                        floats14[0] = floatValue;
                        runnable7.run();
                        target.setAngle(floatValue);
                        try {
                            callback.notifyChanged(target, mode);
                        } catch (Throwable e) {
                            Logger.error(e);
                        }
                    }
                }
            };
            AppCompatButton editText11 = ViewUtils.createPlainButton(context);
            editText11.setText("-0.1\u00b0");
            editText11.setTag(-1);
            editText11.setOnClickListener(clickListener18);
            linear18.addView(editText11);
            AppCompatButton editText10 = ViewUtils.createPlainButton(context);
            editText10.setText("+0.1\u00b0");
            editText10.setTag(1);
            editText10.setOnClickListener(clickListener18);
            linear18.addView(editText10);

            LabeledSlider slider5 = new LabeledSlider(context);
            // The slider works in whole degrees from 0 to 359, so it starts at the rounded angle:
            // 45.4 is shown as 45, while floats14[0] keeps the fraction for the label.
            slider5.setRange(0, 359);
            slider5.setProgress(Math.round(floats14[0]));
            slider5.setLabelEnabled(false);
            slider5.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
                @Override
                public String formatLabel(int progress) {
                    return null;
                }

                @Override
                public void onSliderStart(LabeledSlider slider) {
                }

                @Override
                public void onSliderStop(LabeledSlider slider) {
                }

                @Override
                public void onProgressChanged3(LabeledSlider slider, int progress, boolean fromUser) {
                    // Returns early while the fine-step buttons are moving the slider, so their
                    // 0.1-precision angle is not replaced by the slider's whole number.
                    if (floats14[1] == 0f) {
                        return;
                    }
                    // A drag by the user snaps the stored angle to a whole degree. The label is
                    // then refreshed, the angle is written to the target, and the change is
                    // reported.
                    floats14[0] = progress;
                    runnable7.run();
                    target.setAngle(progress);
                    try {
                        callback.notifyChanged(target, mode);
                    } catch (Throwable e) {
                        Logger.error(e);
                    }
                }
            });
            sliders5[0] = slider5;

            // Each slider tab in this method follows this pattern: a StepperView built around the
            // slider is the label, its text becomes the tab title, and the label and slider are
            // added as items 0 and 1. Reading the title back with getText keeps the tab title
            // identical to the label.
            StepperView stepperView6 = new StepperView(slider5, context);
            stepperView6.setSingleLine(true);
            stepperView6.setText(ResourceUtils.getString(context, 135));
            stepperView6.setMaxWidth(labelMaxWidth);
            pager.addTab(stepperView6.getText());
            pager.addItem(0, stepperView6);
            pager.addItem(1, slider5);
        }

        else if (mode == 7) {
            // Mode 7 is a single alpha slider from 0 to 255, starting at the target's current
            // alpha. Each progress change goes straight to setAlpha and is reported with mode 7.
            LabeledSlider slider5 = new LabeledSlider(context);
            slider5.setRange(0, 255);
            slider5.setProgress(target.getAlpha());
            slider5.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
                @Override
                public String formatLabel(int progress) {
                    return null;
                }

                @Override
                public void onSliderStart(LabeledSlider slider) {
                }

                @Override
                public void onSliderStop(LabeledSlider slider) {
                }

                @Override
                public void onProgressChanged3(LabeledSlider slider, int progress, boolean fromUser) {
                    target.setAlpha(progress);
                    try {
                        callback.notifyChanged(target, mode);
                    } catch (Throwable e) {
                        Logger.error(e);
                    }
                }
            });

            StepperView stepperView5 = new StepperView(slider5, context);
            stepperView5.setSingleLine(true);
            stepperView5.setText(ResourceUtils.getString(context, 103));
            stepperView5.setMaxWidth(labelMaxWidth);
            pager.addTab(stepperView5.getText());
            pager.addItem(0, stepperView5);
            pager.addItem(1, slider5);
        }

        else if (mode == 8) {
            // Mode 8 edits colors, and the set of pickers depends on the target's type. The
            // instanceof checks run in this order, so a shape that matches more than one type gets
            // only the first matching branch. A target that matches none of the four types leaves
            // the pager empty.
            if (target instanceof GraphicTextObject) {
                GraphicTextObject textObject = (GraphicTextObject) target;
                final ColorPickerView2 picker2 = new ColorPickerView2(context);
                picker2.setPickerEnabled(pickerRemote);
                ShapeGradient gradient4 = textObject.getFillColor();
                picker2.setColor(gradient4);
                pager.addTab(ResourceUtils.getString(context, 616));
                pager.addItem(-1, picker2);
                // When this picker opens, panel.cancel either hides the floating panel or
                // dismisses the dropdown, and only then is the callback told which picker is
                // showing. On close, notifyDismissed comes first and confirm then shows the panel
                // again or re-lays out the dropdown. Every ColorPickerView2 in this method follows
                // this same order.
                picker2.setOnEventListener(new ColorPickerView2.ColorChangeListener() {
                    @Override
                    public void onPickerOpened(ColorPickerView2 picker) {
                        panel.cancel();
                        callback.notifySelected(picker2);
                    }

                    @Override
                    public void onPickerClosed(ColorPickerView2 picker) {
                        callback.notifyDismissed();
                        panel.confirm();
                    }

                    @Override
                    public void onColorChanged(ColorPickerView2 picker, ShapeGradient gradient) {
                        // Puts the chosen gradient into the text's fill and reports it. The
                        // outline and background pickers below do the same for their own
                        // gradients, all under the same mode.
                        textObject.setFillColor(gradient);
                        try {
                            callback.notifyChanged(textObject, mode);
                        } catch (Throwable e) {
                            Logger.error(e);
                        }
                    }
                });

                final ColorPickerView2 picker3 = new ColorPickerView2(context);
                picker3.setPickerEnabled(pickerRemote);
                ShapeGradient gradient5 = textObject.getOutlineColor();
                picker3.setColor(gradient5);
                pager.addTab(ResourceUtils.getString(context, 630));
                pager.addItem(-1, picker3);
                picker3.setOnEventListener(new ColorPickerView2.ColorChangeListener() {
                    @Override
                    public void onPickerOpened(ColorPickerView2 picker) {
                        panel.cancel();
                        callback.notifySelected(picker3);
                    }

                    @Override
                    public void onPickerClosed(ColorPickerView2 picker) {
                        callback.notifyDismissed();
                        panel.confirm();
                    }

                    @Override
                    public void onColorChanged(ColorPickerView2 picker, ShapeGradient gradient) {
                        textObject.setOutlineColor(gradient);
                        try {
                            callback.notifyChanged(textObject, mode);
                        } catch (Throwable e) {
                            Logger.error(e);
                        }
                    }
                });

                final ColorPickerView2 picker4 = new ColorPickerView2(context);
                picker4.setPickerEnabled(pickerRemote);
                ShapeGradient gradient6 = textObject.getBackgroundColor();
                picker4.setColor(gradient6);
                pager.addTab(ResourceUtils.getString(context, 634));
                pager.addItem(-1, picker4);
                picker4.setOnEventListener(new ColorPickerView2.ColorChangeListener() {
                    @Override
                    public void onPickerOpened(ColorPickerView2 picker) {
                        panel.cancel();
                        callback.notifySelected(picker4);
                    }

                    @Override
                    public void onPickerClosed(ColorPickerView2 picker) {
                        callback.notifyDismissed();
                        panel.confirm();
                    }

                    @Override
                    public void onColorChanged(ColorPickerView2 picker, ShapeGradient gradient) {
                        textObject.setBackgroundColor(gradient);
                        try {
                            callback.notifyChanged(textObject, mode);
                        } catch (Throwable e) {
                            Logger.error(e);
                        }
                    }
                });

                // Here pager.build runs only when the host is panned. The bitmap branch below
                // calls build regardless of panned.
                if (panned) {
                    pager.build(context);
                }
            } else if (target instanceof GraphicBitmapObject) {
                final GraphicBitmapObject bitmapObject = (GraphicBitmapObject) target;
                // The sliders edit a separate ColorAdjustment that starts as a copy of the
                // bitmap's current filter. The bitmap is not touched while a slider moves; it
                // changes only when the copy is applied through showApplyDialog.
                ColorAdjustment adjustment6 = new ColorAdjustment();
                ColorAdjustment adjustment7 = bitmapObject.getColorFilter();
                adjustment6.copyFrom(adjustment7);

                // colorValues holds the ColorAdjustment channel indices and stringIds the matching
                // tab title resources, pair by pair. Both arrays, sliders7 and the loop bound of 7
                // must keep the same length, or the loop reads past an array.
                int[] colorValues = new int[] { 0, 1, 2, 3, 4, 5, 6 };
                int[] stringIds = new int[] { 480, 481, 482, 478, 479, 483, 477 };
                LabeledSlider[] sliders7 = new LabeledSlider[7];

                for (int index20 = 0; index20 < 7; index20++) {
                    // Per-iteration final copies for the anonymous listener. localAdjust is the
                    // same working copy for all seven sliders, so a value set on one channel is
                    // kept while another channel is dragged and is applied along with it.
                    final ColorAdjustment localAdjust = adjustment6;
                    final int localIndex = colorValues[index20];
                    LabeledSlider sliderColor = new LabeledSlider(context);
                    // Each channel's slider range and centre value come from ColorAdjustment for
                    // that channel index, not from constants here. Changing a channel's limits
                    // therefore only needs a change in ColorAdjustment.
                    sliderColor.setPivotRange(ColorAdjustment.getMinValue(localIndex), ColorAdjustment.getDefaultValue(localIndex), ColorAdjustment.getMaxValue(localIndex));
                    if (localIndex == 4) {
                        sliderColor.setStepBase(200);
                    }
                    // Starts at the working copy's value for this channel, which equals the
                    // bitmap's filter at build time.
                    sliderColor.setProgress(adjustment6.getValue(localIndex));
                    sliderColor.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
                        @Override
                        public String formatLabel(int progress) {
                            return null;
                        }

                        @Override
                        public void onSliderStart(LabeledSlider slider) {
                        }

                        @Override
                        public void onSliderStop(LabeledSlider slider) {
                            // Releasing the slider stores its final value and starts
                            // showApplyDialog with the whole working copy. The bitmap is
                            // recomputed once per release rather than on every progress step, and
                            // edits made earlier on other channels are applied in the same pass.
                            localAdjust.setValue(localIndex, slider.getProgress());
                            showApplyDialog(context, bitmapObject, localAdjust, callback, mode);
                        }

                        @Override
                        public void onProgressChanged3(LabeledSlider slider, int progress, boolean fromUser) {
                            // While dragging, only the working copy changes. No callback is made
                            // until the slider is released.
                            localAdjust.setValue(localIndex, progress);
                        }
                    });
                    // Kept so the reset action can reach every channel slider once the loop has
                    // finished.
                    sliders7[index20] = sliderColor;
                    pager.addTab(ResourceUtils.getString(context, stringIds[index20]));
                    pager.addItem(-1, sliderColor);
                }

                // The reset action receives the working copy, all seven sliders, the channel
                // indices, the bitmap, the callback and the mode.
                pager.addAction(new ResetColorsClickListener(context, adjustment6, sliders7, colorValues, bitmapObject, callback, mode));
                pager.build(context);
            } else if (target instanceof GraphicShape) {
                // Shapes get two pickers, one for fill and one for stroke, each following the same
                // hide, report, restore sequence as the text pickers.
                final GraphicShape graphicShape9 = (GraphicShape) target;
                final ColorPickerView2 picker5 = new ColorPickerView2(context);
                picker5.setPickerEnabled(pickerRemote);
                ShapeGradient gradient7 = graphicShape9.getFillColor();
                picker5.setColor(gradient7);
                pager.addTab(ResourceUtils.getString(context, 629));
                pager.addItem(-1, picker5);
                picker5.setOnEventListener(new ColorPickerView2.ColorChangeListener() {
                    @Override
                    public void onPickerOpened(ColorPickerView2 picker) {
                        panel.cancel();
                        callback.notifySelected(picker5);
                    }

                    @Override
                    public void onPickerClosed(ColorPickerView2 picker) {
                        callback.notifyDismissed();
                        panel.confirm();
                    }

                    @Override
                    public void onColorChanged(ColorPickerView2 picker, ShapeGradient gradient) {
                        graphicShape9.setFillColor(gradient);
                        try {
                            callback.notifyChanged(graphicShape9, mode);
                        } catch (Throwable e) {
                            Logger.error(e);
                        }
                    }
                });

                final ColorPickerView2 picker6 = new ColorPickerView2(context);
                picker6.setPickerEnabled(pickerRemote);
                ShapeGradient gradient8 = graphicShape9.getStrokeColor();
                picker6.setColor(gradient8);
                pager.addTab(ResourceUtils.getString(context, 630));
                pager.addItem(-1, picker6);
                picker6.setOnEventListener(new ColorPickerView2.ColorChangeListener() {
                    @Override
                    public void onPickerOpened(ColorPickerView2 picker) {
                        panel.cancel();
                        callback.notifySelected(picker6);
                    }

                    @Override
                    public void onPickerClosed(ColorPickerView2 picker) {
                        callback.notifyDismissed();
                        panel.confirm();
                    }

                    @Override
                    public void onColorChanged(ColorPickerView2 picker, ShapeGradient gradient) {
                        graphicShape9.setStrokeColor(gradient);
                        try {
                            callback.notifyChanged(graphicShape9, mode);
                        } catch (Throwable e) {
                            Logger.error(e);
                        }
                    }
                });

                if (panned) {
                    pager.build(context);
                }
            } else if (target instanceof MaskObject) {
                // A mask has a single fill picker. Its color is read with getFillStyle2 but
                // written with setFillStyle, and the mode 10 angle slider reads through
                // getFillStyle2 as well.
                final MaskObject maskObject = (MaskObject) target;
                final ColorPickerView2 picker7 = new ColorPickerView2(context);
                picker7.setPickerEnabled(pickerRemote);
                ShapeGradient gradient9 = maskObject.getFillStyle2();
                picker7.setColor(gradient9);
                pager.addTab(ResourceUtils.getString(context, 629));
                pager.addItem(-1, picker7);
                picker7.setOnEventListener(new ColorPickerView2.ColorChangeListener() {
                    @Override
                    public void onPickerOpened(ColorPickerView2 picker) {
                        panel.cancel();
                        callback.notifySelected(picker7);
                    }

                    @Override
                    public void onPickerClosed(ColorPickerView2 picker) {
                        callback.notifyDismissed();
                        panel.confirm();
                    }

                    @Override
                    public void onColorChanged(ColorPickerView2 picker, ShapeGradient gradient) {
                        maskObject.setFillStyle(gradient);
                        try {
                            callback.notifyChanged(maskObject, mode);
                        } catch (Throwable e) {
                            Logger.error(e);
                        }
                    }
                });
            }
        }

        else if (mode == 9) {
            // Mode 9 applies only to bitmaps and shows a GraphicFilterView in one tab. Any other
            // target type leaves the pager empty.
            if (target instanceof GraphicBitmapObject) {
                final GraphicBitmapObject bitmapObject = (GraphicBitmapObject) target;
                GraphicFilterView filterView = new GraphicFilterView(context);
                filterView.setDimBehind(true);
                filterView.setCloseButtonEnabled(false);
                filterView.setOnEventListener(new GraphicFilterView.FilterListener() {
                    @Override
                    public void onSelectionChanged(boolean selected) {

                    }

                    @Override
                    public void onBitmapChanged(Bitmap bitmap) {
                        try {
                            callback.notifyChanged(bitmapObject, mode);
                        } catch (Throwable e) {
                            Logger.error(e);
                        }
                    }

                    @Override
                    public void onReset() {
                        // A reset from the filter view hides the panel through cancel. Unlike the
                        // color pickers, nothing here calls confirm to show it again.
                        panel.cancel();
                    }
                });

                // panel.getFilter() is null unless the caller has called setFilter on this host.
                // The effect is handed to the view first, then the bitmap is attached and
                // restoreSelection runs, in that order.
                filterView.setGraphicBitmapFilter(panel.getFilter());
                filterView.setFilterObject(bitmapObject);
                filterView.restoreSelection();
                pager.addTab(ResourceUtils.getString(context, 644));
                pager.addItem(-1, filterView);
            }
        }

        else if (mode == 10) {
            // gradient angles are shown shifted by 180 degrees
            if (target instanceof GraphicTextObject) {
                final GraphicTextObject textObject = (GraphicTextObject) target;
                LabeledSlider slider9 = new LabeledSlider(context);
                slider9.setRange(0, 359);
                // A stored angle of 0 shows as 180, and a stored 270 shows as 90. Because the
                // shift is half a turn, the same (x + 180) % 360 converts in both directions, from
                // storage to slider here and from slider to storage in the listener.
                slider9.setProgress((textObject.getFillColor().getAngle() + 180) % 360);
                slider9.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
                    @Override
                    public String formatLabel(int progress) {
                        return progress + "\u00b0";
                    }

                    @Override
                    public void onSliderStart(LabeledSlider slider) {

                    }

                    @Override
                    public void onSliderStop(LabeledSlider slider) {

                    }

                    @Override
                    public void onProgressChanged3(LabeledSlider slider, int progress, boolean fromUser) {
                        // Converts the slider position back to the stored angle. For example, a
                        // slider value of 90 stores 270, and 200 stores 20. The angle is set on
                        // the gradient the getter returns, and no setter runs afterwards.
                        progress = (progress + 180) % 360;
                        textObject.getFillColor().setAngle(progress);
                        try {
                            callback.notifyChanged(textObject, mode);
                        } catch (Throwable e) {
                            Logger.error(e);
                        }
                    }
                });
                // Fill angle tab. The label text comes from the same resource id as the mode 8
                // fill tab.
                StepperView stepperView11 = new StepperView(slider9, context);
                stepperView11.setSingleLine(true);
                stepperView11.setText(ResourceUtils.getString(context, 616));
                stepperView11.setMaxWidth(labelMaxWidth);
                pager.addTab(stepperView11.getText());
                pager.addItem(0, stepperView11);
                pager.addItem(1, slider9);

                LabeledSlider slider10 = new LabeledSlider(context);
                slider10.setRange(0, 359);
                slider10.setProgress((textObject.getOutlineColor().getAngle() + 180) % 360);
                slider10.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
                    @Override
                    public String formatLabel(int progress) {
                        return progress + "\u00b0";
                    }

                    @Override
                    public void onSliderStart(LabeledSlider slider) {

                    }

                    @Override
                    public void onSliderStop(LabeledSlider slider) {

                    }

                    @Override
                    public void onProgressChanged3(LabeledSlider slider, int progress, boolean fromUser) {
                        progress = (progress + 180) % 360;
                        textObject.getOutlineColor().setAngle(progress);
                        try {
                            callback.notifyChanged(textObject, mode);
                        } catch (Throwable e) {
                            Logger.error(e);
                        }
                    }
                });
                StepperView stepperView12 = new StepperView(slider10, context);
                stepperView12.setSingleLine(true);
                stepperView12.setText(ResourceUtils.getString(context, 630));
                stepperView12.setMaxWidth(labelMaxWidth);
                pager.addTab(stepperView12.getText());
                pager.addItem(0, stepperView12);
                pager.addItem(1, slider10);

                LabeledSlider slider11 = new LabeledSlider(context);
                slider11.setRange(0, 359);
                slider11.setProgress((textObject.getBackgroundColor().getAngle() + 180) % 360);
                slider11.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
                    @Override
                    public String formatLabel(int progress) {
                        return progress + "\u00b0";
                    }

                    @Override
                    public void onSliderStart(LabeledSlider slider) {

                    }

                    @Override
                    public void onSliderStop(LabeledSlider slider) {

                    }

                    @Override
                    public void onProgressChanged3(LabeledSlider slider, int progress, boolean fromUser) {
                        progress = (progress + 180) % 360;
                        textObject.getBackgroundColor().setAngle(progress);
                        try {
                            callback.notifyChanged(textObject, mode);
                        } catch (Throwable e) {
                            Logger.error(e);
                        }
                    }
                });
                StepperView stepperView13 = new StepperView(slider11, context);
                stepperView13.setSingleLine(true);
                stepperView13.setText(ResourceUtils.getString(context, 634));
                stepperView13.setMaxWidth(labelMaxWidth);
                pager.addTab(stepperView13.getText());
                pager.addItem(0, stepperView13);
                pager.addItem(1, slider11);

                // For text, build runs only when the host is panned. The bitmap, shape and mask
                // branches of mode 10 never call build.
                if (panned) {
                    pager.build(context);
                }
            }

            else if (target instanceof GraphicBitmapObject) {
                final GraphicBitmapObject bitmapObject = (GraphicBitmapObject) target;
                LabeledSlider slider12 = new LabeledSlider(context);
                slider12.setRange(0, 359);
                // Bitmaps have one gradient, the background fill, shifted by 180 degrees in the
                // same way as the text gradients.
                slider12.setProgress((bitmapObject.getBackgroundFill().getAngle() + 180) % 360);
                slider12.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
                    @Override
                    public String formatLabel(int progress) {
                        return progress + "\u00b0";
                    }

                    @Override
                    public void onSliderStart(LabeledSlider slider) {

                    }

                    @Override
                    public void onSliderStop(LabeledSlider slider) {

                    }

                    @Override
                    public void onProgressChanged3(LabeledSlider slider, int progress, boolean fromUser) {
                        progress = (progress + 180) % 360;
                        // Like the other angle sliders, this writes the angle into the gradient
                        // object returned by getBackgroundFill rather than passing a new gradient
                        // to a setter.
                        bitmapObject.getBackgroundFill().setAngle(progress);
                        try {
                            callback.notifyChanged(bitmapObject, mode);
                        } catch (Throwable e) {
                            Logger.error(e);
                        }
                    }
                });
                StepperView stepperView14 = new StepperView(slider12, context);
                stepperView14.setSingleLine(true);
                stepperView14.setText(ResourceUtils.getString(context, 634));
                stepperView14.setMaxWidth(labelMaxWidth);
                pager.addTab(stepperView14.getText());
                pager.addItem(0, stepperView14);
                pager.addItem(1, slider12);
            }

            else if (target instanceof GraphicShape) {
                final GraphicShape graphicShape10 = (GraphicShape) target;
                LabeledSlider slider13 = new LabeledSlider(context);
                slider13.setRange(0, 359);
                slider13.setProgress((graphicShape10.getFillColor().getAngle() + 180) % 360);
                slider13.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
                    @Override
                    public String formatLabel(int progress) {
                        return progress + "\u00b0";
                    }

                    @Override
                    public void onSliderStart(LabeledSlider slider) {

                    }

                    @Override
                    public void onSliderStop(LabeledSlider slider) {

                    }

                    @Override
                    public void onProgressChanged3(LabeledSlider slider, int progress, boolean fromUser) {
                        progress = (progress + 180) % 360;
                        graphicShape10.getFillColor().setAngle(progress);
                        try {
                            callback.notifyChanged(graphicShape10, mode);
                        } catch (Throwable e) {
                            Logger.error(e);
                        }
                    }
                });
                StepperView stepperView15 = new StepperView(slider13, context);
                stepperView15.setSingleLine(true);
                stepperView15.setText(ResourceUtils.getString(context, 629));
                stepperView15.setMaxWidth(labelMaxWidth);
                pager.addTab(stepperView15.getText());
                pager.addItem(0, stepperView15);
                pager.addItem(1, slider13);

                LabeledSlider slider14 = new LabeledSlider(context);
                slider14.setRange(0, 359);
                slider14.setProgress((graphicShape10.getStrokeColor().getAngle() + 180) % 360);
                slider14.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
                    @Override
                    public String formatLabel(int progress) {
                        return progress + "\u00b0";
                    }

                    @Override
                    public void onSliderStart(LabeledSlider slider) {

                    }

                    @Override
                    public void onSliderStop(LabeledSlider slider) {

                    }

                    @Override
                    public void onProgressChanged3(LabeledSlider slider, int progress, boolean fromUser) {
                        progress = (progress + 180) % 360;
                        graphicShape10.getStrokeColor().setAngle(progress);
                        try {
                            callback.notifyChanged(graphicShape10, mode);
                        } catch (Throwable e) {
                            Logger.error(e);
                        }
                    }
                });
                StepperView stepperView16 = new StepperView(slider14, context);
                stepperView16.setSingleLine(true);
                stepperView16.setText(ResourceUtils.getString(context, 630));
                stepperView16.setMaxWidth(labelMaxWidth);
                pager.addTab(stepperView16.getText());
                pager.addItem(0, stepperView16);
                pager.addItem(1, slider14);
            }

            else if (target instanceof MaskObject) {
                final MaskObject maskObject7 = (MaskObject) target;
                LabeledSlider slider15 = new LabeledSlider(context);
                slider15.setRange(0, 359);
                slider15.setProgress((maskObject7.getFillStyle2().getAngle() + 180) % 360);
                slider15.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
                    @Override
                    public String formatLabel(int progress) {
                        return progress + "\u00b0";
                    }

                    @Override
                    public void onSliderStart(LabeledSlider slider) {

                    }

                    @Override
                    public void onSliderStop(LabeledSlider slider) {

                    }

                    @Override
                    public void onProgressChanged3(LabeledSlider slider, int progress, boolean fromUser) {
                        progress = (progress + 180) % 360;
                        maskObject7.getFillStyle2().setAngle(progress);
                        try {
                            callback.notifyChanged(maskObject7, mode);
                        } catch (Throwable e) {
                            Logger.error(e);
                        }
                    }
                });

                StepperView stepperView17 = new StepperView(slider15, context);
                stepperView17.setSingleLine(true);
                stepperView17.setText(ResourceUtils.getString(context, 629));
                stepperView17.setMaxWidth(labelMaxWidth);
                pager.addTab(stepperView17.getText());
                pager.addItem(0, stepperView17);
                pager.addItem(1, slider15);
            }
        }

        else if (mode == 11) {
            if (target instanceof GraphicTextObject) {
                // Mode 11 gives text two tabs: a font row with previous and next chevrons around a
                // font button, and a style row with flag buttons and an alignment selector.
                final GraphicTextObject textObject2 = (GraphicTextObject) target;
                LinearLayout linear22 = new LinearLayout(context);
                linear22.setOrientation(LinearLayout.HORIZONTAL);

                pager.addTab(ResourceUtils.getString(context, 317));
                pager.addItem(-1, linear22);
                Button button5 = ViewUtils.createPlainButton(context);

                // Shared by the font dialog and both chevrons. The font and its source path are
                // stored together, then onReset and applyLockRatio run before the button is
                // updated and the change is reported. The listener therefore has to receive the
                // font object and the path as a pair.
                FontManager.FontSelectListener fontSelectListener1 = new FontManager.FontSelectListener() {
                    @Override
                    public void onFontSelected(FontFace font, String filePath) {
                        textObject2.setFont(font);
                        textObject2.setFontSource(filePath);
                        textObject2.onReset();
                        textObject2.applyLockRatio();
                        // The font button previews the choice by drawing its own label in the
                        // chosen typeface.
                        button5.setTypeface(font.getTypeface(context));
                        button5.setText(font.getLabel(context));

                        try {
                            callback.notifyChanged(textObject2, mode);
                        } catch (Throwable e) {
                            Logger.error(e);
                        }
                    }
                };

                // The button starts out showing the current font's label, drawn in that font's
                // typeface.
                FontFace textFont = textObject2.getFont();
                button5.setTypeface(textFont.getTypeface(context));
                button5.setText(textFont.getLabel(context));
                button5.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The context must resolve to a CoreActivity. requireCoreActivity is
                        // called on each click, not once when the panel is built.
                        CoreActivity activity = CoreActivity.requireCoreActivity(context);
                        FontManager.showFontDialog(activity, textObject2.getFont(), textObject2.getFontSource(), fontSelectListener1);
                    }
                });

                LinearLayout.LayoutParams wrapParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                AppCompatImageButton imageView16 = ViewUtils.createImageButton(context);
                imageView16.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.ICON_CHEVRON_LEFT));
                imageView16.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Moves through fonts relative to the current font and source. The left
                        // chevron passes -1 and the right chevron passes 1, and the result arrives
                        // through the same listener as a dialog choice.
                        FontManager.applyFontSelection(context, -1, textObject2.getFont(), textObject2.getFontSource(), fontSelectListener1);
                    }
                });
                linear22.addView(imageView16, wrapParams);
                // The font button takes all the width left between the two wrap-content chevrons.
                linear22.addView(button5, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));

                AppCompatImageButton imageView17 = ViewUtils.createImageButton(context);
                imageView17.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.ICON_CHEVRON_RIGHT));
                imageView17.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FontManager.applyFontSelection(context, 1, textObject2.getFont(), textObject2.getFontSource(), fontSelectListener1);
                    }
                });
                linear22.addView(imageView17, wrapParams);

                LinearLayout linear23 = new LinearLayout(context);
                linear23.setOrientation(LinearLayout.HORIZONTAL);
                pager.addTab(ResourceUtils.getString(context, 146));
                pager.addItem(-1, linear23);

                FlagButtonRow flagButton4 = new FlagButtonRow(context);
                flagButton4.addTo(linear23);
                // Starts with the text's current style flags. Each change is stored, followed by
                // onReset and applyLockRatio, like a font change.
                flagButton4.setFlags(textObject2.getFontStyle());
                flagButton4.setListener(new FlagButtonRow.FlagsListener() {
                    @Override
                    public void onFlagsChanged(int flags) {
                        textObject2.setFontStyle(flags);
                        textObject2.onReset();
                        textObject2.applyLockRatio();
                        try {
                            callback.notifyChanged(textObject2, mode);
                        } catch (Throwable e) {
                            Logger.error(e);
                        }
                    }
                });

                ModeSelector modeSelector8 = new ModeSelector(context);
                modeSelector8.addTo(linear23);
                int alignMode = textObject2.getTextAlign();
                // Starts on the text's current alignment. Unlike style changes, an alignment
                // change is stored and reported without onReset or applyLockRatio.
                modeSelector8.setSelectedMode(alignMode);
                modeSelector8.setListener(new ModeSelector.OnModeChangeListener() {
                    @Override
                    public void onModeSelected(int selectedMode) {
                        textObject2.setTextAlign(selectedMode);
                        try {
                            callback.notifyChanged(textObject2, mode);
                        } catch (Throwable e) {
                            Logger.error(e);
                        }
                    }
                });
            }
        }

        else if (mode == 12) {
            if (target instanceof GraphicTextObject) {
                // Mode 12 edits line height (50..150) and letter spacing (-25..25), each in its
                // own slider tab. Every change runs onReset and applyLockRatio before it is
                // reported, as font changes do.
                final GraphicTextObject textObject3 = (GraphicTextObject) target;
                LabeledSlider labeledSlider11 = new LabeledSlider(context);
                labeledSlider11.setRange(50, 150);
                labeledSlider11.setProgress(textObject3.getLineHeight());
                labeledSlider11.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
                    @Override
                    public String formatLabel(int i) {
                        return FormatUtils.formatPercentLong(i);
                    }

                    @Override
                    public void onSliderStart(LabeledSlider labeledSlider) {

                    }

                    @Override
                    public void onSliderStop(LabeledSlider labeledSlider) {

                    }

                    @Override
                    public void onProgressChanged3(LabeledSlider labeledSlider, int i, boolean b) {
                        textObject3.setLineHeight(i);
                        textObject3.onReset();
                        textObject3.applyLockRatio();
                        try {
                            callback.notifyChanged(textObject3, mode);
                        } catch (Throwable e) {
                            Logger.error(e);
                        }
                    }
                });

                StepperView stepperView21 = new StepperView(labeledSlider11, context);
                stepperView21.setSingleLine(true);
                stepperView21.setText(ResourceUtils.getString(context, 650));
                stepperView21.setMaxWidth(labelMaxWidth);
                pager.addTab(stepperView21.getText());
                pager.addItem(0, stepperView21);
                pager.addItem(1, labeledSlider11);

                LabeledSlider labeledSlider12 = new LabeledSlider(context);
                // The letter-spacing range includes negative values, so letters can be drawn
                // tighter than normal. The slider starts at the text's stored spacing.
                labeledSlider12.setRange(-25, 25);
                labeledSlider12.setProgress(textObject3.getLetterSpacing());
                labeledSlider12.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
                    @Override
                    public String formatLabel(int i) {
                        return FormatUtils.formatPercentLong(i);
                    }

                    @Override
                    public void onSliderStart(LabeledSlider labeledSlider) {

                    }

                    @Override
                    public void onSliderStop(LabeledSlider labeledSlider) {

                    }

                    @Override
                    public void onProgressChanged3(LabeledSlider labeledSlider, int i, boolean b) {
                        textObject3.setLetterSpacing(i);
                        textObject3.onReset();
                        textObject3.applyLockRatio();
                        try {
                            callback.notifyChanged(textObject3, mode);
                        } catch (Throwable e) {
                            Logger.error(e);
                        }
                    }
                });

                StepperView stepperView22 = new StepperView(labeledSlider12, context);
                stepperView22.setSingleLine(true);
                stepperView22.setText(ResourceUtils.getString(context, 649));
                stepperView22.setMaxWidth(labelMaxWidth);
                pager.addTab(stepperView22.getText());
                pager.addItem(0, stepperView22);
                pager.addItem(1, labeledSlider12);
            }
        }

        else if (mode == 13) {
            if (target instanceof GraphicShape) {
                // Mode 13 edits a shape's line pattern: a label button and a row holding the
                // pattern icon and a round-cap check box, followed by a pattern-interval slider.
                final GraphicShape graphicShape11 = (GraphicShape) target;
                AppCompatButton editText12 = ViewUtils.createPlainButton(context);
                editText12.setSingleLine(true);
                editText12.setText(ResourceUtils.getString(context, 632));
                editText12.setMaxWidth(labelMaxWidth);

                LinearLayout linear24 = new LinearLayout(context);
                linear24.setOrientation(LinearLayout.HORIZONTAL);
                pager.addTab(ResourceUtils.getString(context, 632));
                // The label button is item 0 and the row is item 1, the same pairing that slider
                // tabs use with a StepperView.
                pager.addItem(0, editText12);
                pager.addItem(1, linear24);

                LinearLayout.LayoutParams weightParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
                ImageButton imageView18 = ViewUtils.createImageButton(context);
                imageView18.setScaleType(ImageView.ScaleType.FIT_XY);
                // The image button shows an icon for the shape's current line pattern, drawn with
                // FIT_XY.
                TiltPicker.setIconFor(imageView18, graphicShape11.getLinePattern());
                linear24.addView(imageView18, weightParams);

                // Handed to the chooser, which runs it to report a change. A callback failure is
                // logged here rather than thrown into the chooser.
                final Runnable runnable19 = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            callback.notifyChanged(target, mode);
                        } catch (Throwable e) {
                            Logger.error(e);
                        }
                    }
                };
                View.OnClickListener clickListener20 = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The label and the icon open the same chooser, anchored on the icon. Here
                        // the flag is true; the stroke chooser in mode 14 passes false for the
                        // same shape type.
                        TiltPicker.showShapeChooser(context, imageView18, graphicShape11, true, runnable19);
                    }
                };

                editText12.setOnClickListener(clickListener20);
                imageView18.setOnClickListener(clickListener20);

                CheckBox checkBox14 = ViewUtils.createCheckBox(context);
                checkBox14.setSingleLine(true);
                checkBox14.setText(ResourceUtils.getString(context, 162));
                checkBox14.setChecked(graphicShape11.isLineCapRound());
                checkBox14.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // On click the check box has already toggled, so isChecked gives the new
                        // value, which is written to the shape and reported.
                        graphicShape11.setLineCapRound(checkBox14.isChecked());
                        try {
                            callback.notifyChanged(target, mode);
                        } catch (Throwable e) {
                            Logger.error(e);
                        }

                    }
                });
                linear24.addView(checkBox14, weightParams);

                LabeledSlider labeledSlider13 = new LabeledSlider(context);
                labeledSlider13.setRange(10, 200);
                // The interval ranges from 10 to 200 and starts at the shape's current value.
                labeledSlider13.setProgress(graphicShape11.getLinePatternInterval());
                labeledSlider13.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
                    @Override
                    public String formatLabel(int i) {
                        return FormatUtils.formatPercentLong(i);
                    }

                    @Override
                    public void onSliderStart(LabeledSlider labeledSlider) {

                    }

                    @Override
                    public void onSliderStop(LabeledSlider labeledSlider) {

                    }

                    @Override
                    public void onProgressChanged3(LabeledSlider labeledSlider, int i, boolean b) {
                        graphicShape11.setLinePatternInterval(i);
                        try {
                            callback.notifyChanged(target, mode);
                        } catch (Throwable e) {
                            Logger.error(e);
                        }
                    }
                });

                StepperView stepperView23 = new StepperView(labeledSlider13, context);
                stepperView23.setSingleLine(true);
                stepperView23.setText(ResourceUtils.getString(context, 633));
                stepperView23.setMaxWidth(labelMaxWidth);
                pager.addTab(stepperView23.getText());
                pager.addItem(0, stepperView23);
                pager.addItem(1, labeledSlider13);
            }
        }

        else if (mode == 14) {
            if (target instanceof GraphicTextObject) {
                // Mode 14 gives text a single outline-size slider (0..100). Shapes get stroke
                // thickness, stroke pattern and pattern interval instead.
                final GraphicTextObject textObject4 = (GraphicTextObject) target;
                LabeledSlider labeledSlider14 = new LabeledSlider(context);
                labeledSlider14.setRange(0, 100);
                labeledSlider14.setProgress(textObject4.getOutlineSize());
                labeledSlider14.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
                    @Override
                    public String formatLabel(int i) {
                        return FormatUtils.formatPercentLong(i);
                    }

                    @Override
                    public void onSliderStart(LabeledSlider labeledSlider) {

                    }

                    @Override
                    public void onSliderStop(LabeledSlider labeledSlider) {

                    }

                    @Override
                    public void onProgressChanged3(LabeledSlider labeledSlider, int i, boolean b) {
                        textObject4.setOutlineSize(i);
                        try {
                            callback.notifyChanged(textObject4, mode);
                        } catch (Throwable e) {
                            Logger.error(e);
                        }
                    }
                });

                StepperView stepperView24 = new StepperView(labeledSlider14, context);
                stepperView24.setSingleLine(true);
                stepperView24.setText(ResourceUtils.getString(context, 630));
                stepperView24.setMaxWidth(labelMaxWidth);
                pager.addTab(stepperView24.getText());
                pager.addItem(0, stepperView24);
                pager.addItem(1, labeledSlider14);
            }

            else if (target instanceof GraphicShape) {
                final GraphicShape graphicShape12 = (GraphicShape) target;
                LabeledSlider labeledSlider15 = new LabeledSlider(context);
                labeledSlider15.setRange(0, 100);
                labeledSlider15.setProgress(graphicShape12.getStrokeThickness());
                labeledSlider15.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
                    @Override
                    public String formatLabel(int i) {
                        // Stroke thickness is labelled as a raw pixel count, unlike the other
                        // 0..100 sliders, which use FormatUtils.formatPercentLong.
                        return i + "px";
                    }

                    @Override
                    public void onSliderStart(LabeledSlider labeledSlider) {

                    }

                    @Override
                    public void onSliderStop(LabeledSlider labeledSlider) {

                    }

                    @Override
                    public void onProgressChanged3(LabeledSlider labeledSlider, int i, boolean b) {
                        graphicShape12.setStrokeThickness(i);
                        try {
                            callback.notifyChanged(graphicShape12, mode);
                        } catch (Throwable e) {
                            Logger.error(e);
                        }
                    }
                });

                StepperView stepperView25 = new StepperView(labeledSlider15, context);
                stepperView25.setSingleLine(true);
                stepperView25.setText(ResourceUtils.getString(context, 630));
                stepperView25.setMaxWidth(labelMaxWidth);
                pager.addTab(stepperView25.getText());
                pager.addItem(0, stepperView25);
                pager.addItem(1, labeledSlider15);

                // The stroke pattern row mirrors the mode 13 line pattern row but reads and writes
                // the stroke pattern, cap and interval.
                AppCompatButton editText13 = ViewUtils.createPlainButton(context);
                editText13.setSingleLine(true);
                editText13.setText(ResourceUtils.getString(context, 632));
                editText13.setMaxWidth(labelMaxWidth);

                LinearLayout linear25 = new LinearLayout(context);
                linear25.setOrientation(LinearLayout.HORIZONTAL);
                pager.addTab(ResourceUtils.getString(context, 632));
                pager.addItem(0, editText13);
                pager.addItem(1, linear25);

                LinearLayout.LayoutParams weightParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
                ImageButton imageView19 = ViewUtils.createImageButton(context);
                imageView19.setScaleType(ImageView.ScaleType.FIT_XY);
                TiltPicker.setIconFor(imageView19, graphicShape12.getStrokePattern());
                linear25.addView(imageView19, weightParams);

                final Runnable runnable20 = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            callback.notifyChanged(target, mode);
                        } catch (Throwable e) {
                            Logger.error(e);
                        }
                    }
                };
                View.OnClickListener clickListener21 = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The same chooser as for line patterns, but with the flag set to false.
                        TiltPicker.showShapeChooser(context, imageView19, graphicShape12, false, runnable20);
                    }
                };

                editText13.setOnClickListener(clickListener21);
                imageView19.setOnClickListener(clickListener21);

                CheckBox checkBox15 = ViewUtils.createCheckBox(context);
                checkBox15.setSingleLine(true);
                checkBox15.setText(ResourceUtils.getString(context, 162));
                checkBox15.setChecked(graphicShape12.isStrokeCapRound());
                checkBox15.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        graphicShape12.setStrokeCapRound(checkBox15.isChecked());
                        try {
                            callback.notifyChanged(target, mode);
                        } catch (Throwable e) {
                            Logger.error(e);
                        }
                    }
                });
                linear25.addView(checkBox15, weightParams);

                LabeledSlider labeledSlider16 = new LabeledSlider(context);
                labeledSlider16.setRange(10, 200);
                labeledSlider16.setProgress(graphicShape12.getStrokePatternInterval());
                labeledSlider16.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
                    @Override
                    public String formatLabel(int i) {
                        return FormatUtils.formatPercentLong(i);
                    }

                    @Override
                    public void onSliderStart(LabeledSlider labeledSlider) {

                    }

                    @Override
                    public void onSliderStop(LabeledSlider labeledSlider) {

                    }

                    @Override
                    public void onProgressChanged3(LabeledSlider labeledSlider, int i, boolean b) {
                        graphicShape12.setStrokePatternInterval(i);
                        try {
                            callback.notifyChanged(target, mode);
                        } catch (Throwable e) {
                            Logger.error(e);
                        }
                    }
                });
                StepperView stepperView26 = new StepperView(labeledSlider16, context);
                stepperView26.setSingleLine(true);
                stepperView26.setText(ResourceUtils.getString(context, 633));
                stepperView26.setMaxWidth(labelMaxWidth);
                pager.addTab(stepperView26.getText());
                pager.addItem(0, stepperView26);
                pager.addItem(1, labeledSlider16);

                // Only this shape branch of mode 14 calls build, and only when the host is panned.
                if (panned) {
                    pager.build(context);
                }
            }
        }

        else if (mode == 15) {
            if (target instanceof GraphicTextObject) {
                // Mode 15: text and bitmaps each get horizontal and vertical padding, a background
                // color and a background corner rounding tab.
                final GraphicTextObject textObject5 = (GraphicTextObject) target;
                LabeledSlider labeledSlider17 = new LabeledSlider(context);
                labeledSlider17.setRange(0, 100);
                labeledSlider17.setProgress(textObject5.getPaddingX());
                labeledSlider17.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
                    @Override
                    public String formatLabel(int i) {
                        return FormatUtils.formatPercentLong(i);
                    }

                    @Override
                    public void onSliderStart(LabeledSlider labeledSlider) {

                    }

                    @Override
                    public void onSliderStop(LabeledSlider labeledSlider) {

                    }

                    @Override
                    public void onProgressChanged3(LabeledSlider labeledSlider, int i, boolean b) {
                        // For text, each padding change runs onReset and applyLockRatio before it
                        // is reported.
                        textObject5.setPaddingX(i);
                        textObject5.onReset();
                        textObject5.applyLockRatio();
                        try {
                            callback.notifyChanged(textObject5, mode);
                        } catch (Throwable e) {
                            Logger.error(e);
                        }
                    }
                });

                StepperView stepperView27 = new StepperView(labeledSlider17, context);
                stepperView27.setSingleLine(true);
                // Both padding tabs use the same string resource and differ only in the appended "
                // (X)" or " (Y)".
                stepperView27.setText(ResourceUtils.getString(context, 119) + " (X)");
                stepperView27.setMaxWidth(labelMaxWidth);
                pager.addTab(stepperView27.getText());
                pager.addItem(0, stepperView27);
                pager.addItem(1, labeledSlider17);

                LabeledSlider labeledSlider18 = new LabeledSlider(context);
                labeledSlider18.setRange(0, 100);
                labeledSlider18.setProgress(textObject5.getPaddingY());
                labeledSlider18.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
                    @Override
                    public String formatLabel(int i) {
                        return FormatUtils.formatPercentLong(i);
                    }

                    @Override
                    public void onSliderStart(LabeledSlider labeledSlider) {

                    }

                    @Override
                    public void onSliderStop(LabeledSlider labeledSlider) {

                    }

                    @Override
                    public void onProgressChanged3(LabeledSlider labeledSlider, int i, boolean b) {
                        textObject5.setPaddingY(i);
                        textObject5.onReset();
                        textObject5.applyLockRatio();
                        try {
                            callback.notifyChanged(textObject5, mode);
                        } catch (Throwable e) {
                            Logger.error(e);
                        }
                    }
                });
                StepperView stepperView28 = new StepperView(labeledSlider18, context);
                stepperView28.setSingleLine(true);
                stepperView28.setText(ResourceUtils.getString(context, 119) + " (Y)");
                stepperView28.setMaxWidth(labelMaxWidth);
                pager.addTab(stepperView28.getText());
                pager.addItem(0, stepperView28);
                pager.addItem(1, labeledSlider18);

                final ColorPickerView2 picker8 = new ColorPickerView2(context);
                picker8.setPickerEnabled(pickerRemote);
                ShapeGradient gradient10 = textObject5.getBackgroundColor();
                picker8.setColor(gradient10);
                pager.addTab(ResourceUtils.getString(context, 141));
                pager.addItem(-1, picker8);
                picker8.setOnEventListener(new ColorPickerView2.ColorChangeListener() {
                    @Override
                    public void onPickerOpened(ColorPickerView2 picker) {
                        panel.cancel();
                        callback.notifySelected(picker8);
                    }

                    @Override
                    public void onPickerClosed(ColorPickerView2 picker) {
                        callback.notifyDismissed();
                        panel.confirm();
                    }

                    @Override
                    public void onColorChanged(ColorPickerView2 picker, ShapeGradient gradient) {
                        textObject5.setBackgroundColor(gradient);
                        try {
                            callback.notifyChanged(textObject5, mode);
                        } catch (Throwable e) {
                            Logger.error(e);
                        }
                    }
                });

                LinearLayout linear26 = new LinearLayout(context);
                linear26.setOrientation(LinearLayout.HORIZONTAL);
                // One-slot holder for the corner bitmask, shared by the flags dialog and the
                // runnable that applies it. It starts with the text's current corners.
                int[] flagsBox = new int[] { textObject5.getBackgroundRoundCorners() };
                LabeledSlider labeledSlider19 = new LabeledSlider(context);
                labeledSlider19.setRange(0, 100);
                labeledSlider19.setProgress(textObject5.getBackgroundRound());
                labeledSlider19.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
                    @Override
                    public String formatLabel(int i) {
                        return FormatUtils.formatPercentLong(i);
                    }

                    @Override
                    public void onSliderStart(LabeledSlider labeledSlider) {

                    }

                    @Override
                    public void onSliderStop(LabeledSlider labeledSlider) {

                    }

                    @Override
                    public void onProgressChanged3(LabeledSlider labeledSlider, int i, boolean b) {
                        textObject5.setBackgroundRound(i);
                        try {
                            callback.notifyChanged(textObject5, mode);
                        } catch (Throwable e) {
                            Logger.error(e);
                        }
                    }
                });

                // The rounding slider takes the width that the fixed flags button leaves free.
                linear26.addView(labeledSlider19, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

                // Runs only when the flags dialog is confirmed. It copies the edited mask into the
                // text and reports it.
                final Runnable runnable21 = new Runnable() {
                    @Override
                    public void run() {
                        textObject5.setBackgroundRoundCorners(flagsBox[0]);
                        try {
                            callback.notifyChanged(textObject5, mode);
                        } catch (Throwable e) {
                            Logger.error(e);
                        }
                    }
                };

                AppCompatImageButton imageButton11 = ViewUtils.createImageButton(context);
                imageButton11.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.ICON_FLAGS));
                imageButton11.setMinimumWidth(ResourceUtils.dpToPx(context, 42));
                imageButton11.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The mask is read again from the text before each dialog opens. Toggles
                        // left behind by a cancelled dialog are therefore dropped and never reach
                        // the object.
                        flagsBox[0] = textObject5.getBackgroundRoundCorners();
                        showFlagsDialog(context, flagsBox, runnable21);
                    }
                });

                linear26.addView(imageButton11, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));

                StepperView stepperView29 = new StepperView(labeledSlider19, context);
                stepperView29.setSingleLine(true);
                stepperView29.setText(ResourceUtils.getString(context, 162));
                stepperView29.setMaxWidth(labelMaxWidth);
                pager.addTab(stepperView29.getText());
                pager.addItem(0, stepperView29);
                // The label is item 0 and the row with slider and flags button is item 1, so the
                // flags button sits beside the slider in the same tab.
                pager.addItem(1, linear26);

                if (panned) {
                    pager.build(context);
                }
            }

            else if (target instanceof GraphicBitmapObject) {
                // The bitmap branch has the same layout as the text branch but reads and writes
                // the bitmap's padding, background fill and corner fields.
                final GraphicBitmapObject bitmapObject2 = (GraphicBitmapObject) target;
                LabeledSlider labeledSlider20 = new LabeledSlider(context);
                labeledSlider20.setRange(0, 100);
                labeledSlider20.setProgress(bitmapObject2.getPaddingX());
                labeledSlider20.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
                    @Override
                    public String formatLabel(int i) {
                        return FormatUtils.formatPercentLong(i);
                    }

                    @Override
                    public void onSliderStart(LabeledSlider labeledSlider) {

                    }

                    @Override
                    public void onSliderStop(LabeledSlider labeledSlider) {

                    }

                    @Override
                    public void onProgressChanged3(LabeledSlider labeledSlider, int i, boolean b) {
                        bitmapObject2.setPaddingX(i);
                        // After a bitmap padding change only onReset runs; the text branch also
                        // calls applyLockRatio.
                        bitmapObject2.onReset();
                        try {
                            callback.notifyChanged(bitmapObject2, mode);
                        } catch (Throwable e) {
                            Logger.error(e);
                        }
                    }
                });

                StepperView stepperView30 = new StepperView(labeledSlider20, context);
                stepperView30.setSingleLine(true);
                stepperView30.setText(ResourceUtils.getString(context, 119) + " (X)");
                stepperView30.setMaxWidth(labelMaxWidth);
                pager.addTab(stepperView30.getText());
                pager.addItem(0, stepperView30);
                pager.addItem(1, labeledSlider20);

                LabeledSlider labeledSlider21 = new LabeledSlider(context);
                labeledSlider21.setRange(0, 100);
                labeledSlider21.setProgress(bitmapObject2.getPaddingY());
                labeledSlider21.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
                    @Override
                    public String formatLabel(int i) {
                        return FormatUtils.formatPercentLong(i);
                    }

                    @Override
                    public void onSliderStart(LabeledSlider labeledSlider) {

                    }

                    @Override
                    public void onSliderStop(LabeledSlider labeledSlider) {

                    }

                    @Override
                    public void onProgressChanged3(LabeledSlider labeledSlider, int i, boolean b) {
                        bitmapObject2.setPaddingY(i);
                        bitmapObject2.onReset();
                        try {
                            callback.notifyChanged(bitmapObject2, mode);
                        } catch (Throwable e) {
                            Logger.error(e);
                        }
                    }
                });

                StepperView stepperView31 = new StepperView(labeledSlider21, context);
                stepperView31.setSingleLine(true);
                stepperView31.setText(ResourceUtils.getString(context, 119) + " (Y)");
                stepperView31.setMaxWidth(labelMaxWidth);
                pager.addTab(stepperView31.getText());
                pager.addItem(0, stepperView31);
                pager.addItem(1, labeledSlider21);

                final ColorPickerView2 picker9 = new ColorPickerView2(context);
                picker9.setPickerEnabled(pickerRemote);
                ShapeGradient gradient11 = bitmapObject2.getBackgroundFill();
                picker9.setColor(gradient11);
                pager.addTab(ResourceUtils.getString(context, 141));
                pager.addItem(-1, picker9);
                picker9.setOnEventListener(new ColorPickerView2.ColorChangeListener() {
                    @Override
                    public void onPickerOpened(ColorPickerView2 picker) {
                        panel.cancel();
                        callback.notifySelected(picker9);
                    }

                    @Override
                    public void onPickerClosed(ColorPickerView2 picker) {
                        callback.notifyDismissed();
                        panel.confirm();
                    }

                    @Override
                    public void onColorChanged(ColorPickerView2 picker, ShapeGradient gradient) {
                        bitmapObject2.setBackgroundFill(gradient);
                        try {
                            callback.notifyChanged(bitmapObject2, mode);
                        } catch (Throwable e) {
                            Logger.error(e);
                        }
                    }
                });

                LinearLayout linear27 = new LinearLayout(context);
                linear27.setOrientation(LinearLayout.HORIZONTAL);
                // Corner bitmask holder for the bitmap, used in the same way as the text's holder.
                int[] flagsBox2 = new int[] { bitmapObject2.getBackgroundRoundCorners() };
                LabeledSlider labeledSlider22 = new LabeledSlider(context);
                labeledSlider22.setRange(0, 100);
                labeledSlider22.setProgress(bitmapObject2.getBackgroundRound());
                labeledSlider22.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
                    @Override
                    public String formatLabel(int i) {
                        return FormatUtils.formatPercentLong(i);
                    }

                    @Override
                    public void onSliderStart(LabeledSlider labeledSlider) {

                    }

                    @Override
                    public void onSliderStop(LabeledSlider labeledSlider) {

                    }

                    @Override
                    public void onProgressChanged3(LabeledSlider labeledSlider, int i, boolean b) {
                        bitmapObject2.setBackgroundRound(i);
                        try {
                            callback.notifyChanged(bitmapObject2, mode);
                        } catch (Throwable e) {
                            Logger.error(e);
                        }
                    }
                });

                linear27.addView(labeledSlider22, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

                final Runnable runnable22 = new Runnable() {
                    @Override
                    public void run() {
                        bitmapObject2.setBackgroundRoundCorners(flagsBox2[0]);
                        try {
                            callback.notifyChanged(bitmapObject2, mode);
                        } catch (Throwable e) {
                            Logger.error(e);
                        }
                    }
                };

                AppCompatImageButton imageButton12 = ViewUtils.createImageButton(context);
                imageButton12.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.ICON_FLAGS));
                imageButton12.setMinimumWidth(ResourceUtils.dpToPx(context, 42));
                imageButton12.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Reloads the bitmap's mask before each dialog, so a cancelled dialog
                        // leaves no trace.
                        flagsBox2[0] = bitmapObject2.getBackgroundRoundCorners();
                        showFlagsDialog(context, flagsBox2, runnable22);
                    }
                });

                linear27.addView(imageButton12, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));

                StepperView stepperView32 = new StepperView(labeledSlider22, context);
                stepperView32.setSingleLine(true);
                stepperView32.setText(ResourceUtils.getString(context, 162));
                stepperView32.setMaxWidth(labelMaxWidth);
                pager.addTab(stepperView32.getText());
                pager.addItem(0, stepperView32);
                pager.addItem(1, linear27);

                if (panned) {
                    pager.build(context);
                }
            }
        }

        else if (mode == 16) {
            if (target instanceof GraphicTextObject) {
                // Mode 16 sets blur amounts for text only: fill and outline range from 0 to 50,
                // and the background ranges from 0 to 100.
                final GraphicTextObject textObject6 = (GraphicTextObject) target;
                LabeledSlider labeledSlider23 = new LabeledSlider(context);
                labeledSlider23.setRange(0, 50);
                labeledSlider23.setProgress(textObject6.getTextBlur());
                labeledSlider23.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
                    @Override
                    public String formatLabel(int progress) {
                        // The blur label is the bare number, with no unit or percent formatting.
                        return progress + "";
                    }

                    @Override
                    public void onSliderStart(LabeledSlider slider) {

                    }

                    @Override
                    public void onSliderStop(LabeledSlider slider) {

                    }

                    @Override
                    public void onProgressChanged3(LabeledSlider slider, int progress, boolean fromUser) {
                        textObject6.setTextBlur(progress);
                        try {
                            callback.notifyChanged(textObject6, mode);
                        } catch (Throwable e) {
                            Logger.error(e);
                        }
                    }
                });
                StepperView stepperView33 = new StepperView(labeledSlider23, context);
                stepperView33.setSingleLine(true);
                stepperView33.setText(ResourceUtils.getString(context, 616));
                stepperView33.setMaxWidth(labelMaxWidth);
                pager.addTab(stepperView33.getText());
                pager.addItem(0, stepperView33);
                pager.addItem(1, labeledSlider23);

                LabeledSlider labeledSlider24 = new LabeledSlider(context);
                labeledSlider24.setRange(0, 50);
                labeledSlider24.setProgress(textObject6.getOutlineBlur());
                labeledSlider24.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
                    @Override
                    public String formatLabel(int progress) {
                        return progress + "";
                    }

                    @Override
                    public void onSliderStart(LabeledSlider slider) {

                    }

                    @Override
                    public void onSliderStop(LabeledSlider slider) {

                    }

                    @Override
                    public void onProgressChanged3(LabeledSlider slider, int progress, boolean fromUser) {
                        textObject6.setOutlineBlur(progress);
                        try {
                            callback.notifyChanged(textObject6, mode);
                        } catch (Throwable e) {
                            Logger.error(e);
                        }
                    }
                });

                StepperView stepperView34 = new StepperView(labeledSlider24, context);
                stepperView34.setSingleLine(true);
                stepperView34.setText(ResourceUtils.getString(context, 630));
                stepperView34.setMaxWidth(labelMaxWidth);
                pager.addTab(stepperView34.getText());
                pager.addItem(0, stepperView34);
                pager.addItem(1, labeledSlider24);

                LabeledSlider labeledSlider25 = new LabeledSlider(context);
                // The background blur range is twice as wide as the fill and outline blur ranges.
                labeledSlider25.setRange(0, 100);
                labeledSlider25.setProgress(textObject6.getBackgroundBlur());
                labeledSlider25.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
                    @Override
                    public String formatLabel(int progress) {
                        return progress + "";
                    }

                    @Override
                    public void onSliderStart(LabeledSlider slider) {

                    }

                    @Override
                    public void onSliderStop(LabeledSlider slider) {

                    }

                    @Override
                    public void onProgressChanged3(LabeledSlider slider, int progress, boolean fromUser) {
                        textObject6.setBackgroundBlur(progress);
                        try {
                            callback.notifyChanged(textObject6, mode);
                        } catch (Throwable e) {
                            Logger.error(e);
                        }
                    }
                });

                StepperView stepperView35 = new StepperView(labeledSlider25, context);
                stepperView35.setSingleLine(true);
                stepperView35.setText(ResourceUtils.getString(context, 634));
                stepperView35.setMaxWidth(labelMaxWidth);
                pager.addTab(stepperView35.getText());
                pager.addItem(0, stepperView35);
                pager.addItem(1, labeledSlider25);

                if (panned) {
                    pager.build(context);
                }
            }
        }

        else if (mode == 18) {
            // Mode 18 edits the drop shadow of any BaseShape: distance, angle, blur and color. It
            // is not restricted to a particular subtype.
            LabeledSlider labeledSlider26 = new LabeledSlider(context);
            labeledSlider26.setRange(0, 100);
            labeledSlider26.setProgress(target.getShadowDistance());
            labeledSlider26.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
                @Override
                public String formatLabel(int i) {
                    return FormatUtils.formatPercentLong(i);
                }

                @Override
                public void onSliderStart(LabeledSlider labeledSlider) {

                }

                @Override
                public void onSliderStop(LabeledSlider labeledSlider) {

                }

                @Override
                public void onProgressChanged3(LabeledSlider labeledSlider, int i, boolean b) {
                    target.setShadowDistance(i);
                    try {
                        callback.notifyChanged(target, mode);
                    } catch (Throwable e) {
                        Logger.error(e);
                    }
                }
            });

            StepperView stepperView36 = new StepperView(labeledSlider26, context);
            stepperView36.setSingleLine(true);
            stepperView36.setText(ResourceUtils.getString(context, 138));
            stepperView36.setMaxWidth(labelMaxWidth);
            pager.addTab(stepperView36.getText());
            pager.addItem(0, stepperView36);
            pager.addItem(1, labeledSlider26);

            LabeledSlider labeledSlider27 = new LabeledSlider(context);
            // The shadow angle slider runs from 0 to 360 inclusive, so both ends give the same
            // direction. The mode 6 and gradient sliders stop at 359.
            labeledSlider27.setRange(0, 360);
            labeledSlider27.setProgress(target.getShadowAngle());
            labeledSlider27.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
                @Override
                public String formatLabel(int i) {
                    return i + "\u00b0";
                }

                @Override
                public void onSliderStart(LabeledSlider labeledSlider) {

                }

                @Override
                public void onSliderStop(LabeledSlider labeledSlider) {

                }

                @Override
                public void onProgressChanged3(LabeledSlider labeledSlider, int i, boolean b) {
                    target.setShadowAngle(i);
                    try {
                        callback.notifyChanged(target, mode);
                    } catch (Throwable e) {
                        Logger.error(e);
                    }
                }
            });

            StepperView stepperView37 = new StepperView(labeledSlider27, context);
            stepperView37.setSingleLine(true);
            stepperView37.setText(ResourceUtils.getString(context, 135));
            stepperView37.setMaxWidth(labelMaxWidth);
            pager.addTab(stepperView37.getText());
            pager.addItem(0, stepperView37);
            pager.addItem(1, labeledSlider27);

            LabeledSlider labeledSlider28 = new LabeledSlider(context);
            labeledSlider28.setRange(0, 100);
            labeledSlider28.setProgress(target.getShadowBlur());
            labeledSlider28.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
                @Override
                public String formatLabel(int i) {
                    return FormatUtils.formatPercentLong(i);
                }

                @Override
                public void onSliderStart(LabeledSlider labeledSlider) {

                }

                @Override
                public void onSliderStop(LabeledSlider labeledSlider) {

                }

                @Override
                public void onProgressChanged3(LabeledSlider labeledSlider, int i, boolean b) {
                    target.setShadowBlur(i);
                    try {
                        callback.notifyChanged(target, mode);
                    } catch (Throwable e) {
                        Logger.error(e);
                    }
                }
            });

            StepperView stepperView38 = new StepperView(labeledSlider28, context);
            stepperView38.setSingleLine(true);
            stepperView38.setText(ResourceUtils.getString(context, 635));
            stepperView38.setMaxWidth(labelMaxWidth);
            pager.addTab(stepperView38.getText());
            pager.addItem(0, stepperView38);
            pager.addItem(1, labeledSlider28);

            // The color tab pairs a label button with a ColorChip that shows the shadow color.
            // Both views use the same click listener, so pressing either opens the same color
            // picker.
            AppCompatButton editText7 = ViewUtils.createPlainButton(context);
            editText7.setSingleLine(true);
            editText7.setText(ResourceUtils.getString(context, 141));
            editText7.setMaxWidth(labelMaxWidth);
            final ColorChip chip5 = new ColorChip(context);
            chip5.setColor(target.getShadowColor());
            pager.addTab(ResourceUtils.getString(context, 141));
            pager.addItem(0, editText7);
            pager.addItem(1, chip5);

            // Receives the target, the callback, the mode, the chip, the host, the context and the
            // pickerRemote flag.
            ColorPickerClickListener listener17 = new ColorPickerClickListener(target, callback, mode, chip5, panel, context, pickerRemote);
            chip5.setOnClickListener(listener17);
            editText7.setOnClickListener(listener17);

            if (panned) {
                pager.build(context);
            }
        }

        else if (mode == 19) {
            // Mode 19 repeats the mode 18 layout for the inner shadow, reading and writing the
            // inner-shadow distance, angle, blur and color.
            LabeledSlider labeledSlider29 = new LabeledSlider(context);
            labeledSlider29.setRange(0, 100);
            labeledSlider29.setProgress(target.getInnerShadowDistance());
            labeledSlider29.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
                @Override
                public String formatLabel(int i) {
                    return FormatUtils.formatPercentLong(i);
                }

                @Override
                public void onSliderStart(LabeledSlider labeledSlider) {

                }

                @Override
                public void onSliderStop(LabeledSlider labeledSlider) {

                }

                @Override
                public void onProgressChanged3(LabeledSlider labeledSlider, int i, boolean b) {
                    target.setInnerShadowDistance(i);
                    try {
                        callback.notifyChanged(target, mode);
                    } catch (Throwable e) {
                        Logger.error(e);
                    }
                }
            });
            StepperView stepperView39 = new StepperView(labeledSlider29, context);
            stepperView39.setSingleLine(true);
            stepperView39.setText(ResourceUtils.getString(context, 138));
            stepperView39.setMaxWidth(labelMaxWidth);
            pager.addTab(stepperView39.getText());
            pager.addItem(0, stepperView39);
            pager.addItem(1, labeledSlider29);

            LabeledSlider labeledSlider30 = new LabeledSlider(context);
            labeledSlider30.setRange(0, 360);
            labeledSlider30.setProgress(target.getInnerShadowAngle());
            labeledSlider30.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
                @Override
                public String formatLabel(int i) {
                    return i + "\u00b0";
                }

                @Override
                public void onSliderStart(LabeledSlider labeledSlider) {

                }

                @Override
                public void onSliderStop(LabeledSlider labeledSlider) {

                }

                @Override
                public void onProgressChanged3(LabeledSlider labeledSlider, int i, boolean b) {
                    target.setInnerShadowAngle(i);
                    try {
                        callback.notifyChanged(target, mode);
                    } catch (Throwable e) {
                        Logger.error(e);
                    }

                }
            });

            StepperView stepperView40 = new StepperView(labeledSlider30, context);
            stepperView40.setSingleLine(true);
            stepperView40.setText(ResourceUtils.getString(context, 135));
            stepperView40.setMaxWidth(labelMaxWidth);
            pager.addTab(stepperView40.getText());
            pager.addItem(0, stepperView40);
            pager.addItem(1, labeledSlider30);

            LabeledSlider labeledSlider31 = new LabeledSlider(context);
            labeledSlider31.setRange(0, 100);
            labeledSlider31.setProgress(target.getInnerShadowBlur());
            labeledSlider31.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
                @Override
                public String formatLabel(int i) {
                    return FormatUtils.formatPercentLong(i);
                }

                @Override
                public void onSliderStart(LabeledSlider labeledSlider) {

                }

                @Override
                public void onSliderStop(LabeledSlider labeledSlider) {

                }

                @Override
                public void onProgressChanged3(LabeledSlider labeledSlider, int i, boolean b) {
                    target.setInnerShadowBlur(i);
                    try {
                        callback.notifyChanged(target, mode);
                    } catch (Throwable e) {
                        Logger.error(e);
                    }
                }
            });

            StepperView stepperView41 = new StepperView(labeledSlider31, context);
            stepperView41.setSingleLine(true);
            stepperView41.setText(ResourceUtils.getString(context, 635));
            stepperView41.setMaxWidth(labelMaxWidth);
            pager.addTab(stepperView41.getText());
            pager.addItem(0, stepperView41);
            pager.addItem(1, labeledSlider31);

            AppCompatButton editText8 = ViewUtils.createPlainButton(context);
            editText8.setSingleLine(true);
            editText8.setText(ResourceUtils.getString(context, 141));
            editText8.setMaxWidth(labelMaxWidth);
            final ColorChip chip6 = new ColorChip(context);
            chip6.setColor(target.getInnerShadowColor());

            pager.addTab(ResourceUtils.getString(context, 141));
            pager.addItem(0, editText8);
            pager.addItem(1, chip6);

            // The inner shadow color uses AltColorPickerClickListener, with the same arguments as
            // the drop shadow's ColorPickerClickListener.
            AltColorPickerClickListener listener18 = new AltColorPickerClickListener(target, callback, mode, chip6, panel, context, pickerRemote);
            chip6.setOnClickListener(listener18);
            editText8.setOnClickListener(listener18);

            if (panned) {
                pager.build(context);
            }
        }

        // The pager's view goes into a horizontal row, which becomes the host's content.
        LinearLayout mainLinear = new LinearLayout(context);
        mainLinear.setOrientation(LinearLayout.HORIZONTAL);
        View pagerView = pager.createView(context, panned);
        // The pager's width is the width argument with weight 1.
        LinearLayout.LayoutParams pagerWeight = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        mainLinear.addView(pagerView, pagerWeight);
        // setView sends the row to whichever backing the host has, the dropdown or the floating
        // panel.
        panel.setView(mainLinear);
    }

    /**
     * Applies a ColorAdjustment to a bitmap object behind a dialog that cannot be cancelled. The
     * color-filter sliders call it each time a slider is released, passing the shared working
     * copy.
     */
    static void showApplyDialog(Context context, GraphicBitmapObject bitmapObject, ColorAdjustment adjustment, EditCallback callback, int mode) {
        BaseDialog dialog = new BaseDialog(context);
        dialog.setCancelable(false);
        // Reports the change when the dialog is dismissed. The callback does not check whether
        // setColorFilter threw, so the change is reported either way.
        dialog.setDismissCallback(new BaseDialog.DismissCallback() {
            @Override
            public void onDismiss(BaseDialog dialog) {
                try {
                    callback.notifyChanged(bitmapObject, mode);
                } catch (Throwable e) {
                    Logger.error(e);
                }
            }
        });
        // setColorFilter runs inside the runnable handed to runInBackground. An LException is
        // shown to the user through ErrorReports instead of being thrown.
        dialog.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    bitmapObject.setColorFilter(adjustment);
                } catch (LException e) {
                    ErrorReports.showError(context, 45, e, true);
                }
            }
        });
    }

    /**
     * This dialog edits the position: the X and Y of the top-left corner of the
     * rotated bounds. Confirming translates the target by the difference.
     */
    private static void showPositionDialog(Context context, BaseShape target, EditCallback callback, int mode) {
        AlertDialogController dialog = new AlertDialogController(context);
        RectF rectF12 = new RectF();
        // The starting X and Y are the top-left of the rotated bounds as floats, kept unrounded
        // for the comparison on confirm.
        target.getRotatedBounds(rectF12);
        float targetX = rectF12.left;
        float targetY = rectF12.top;

        LinearLayout linear5 = new LinearLayout(context);
        linear5.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams weightParams = new LinearLayout.LayoutParams(ResourceUtils.dpToPx(context, 100), LinearLayout.LayoutParams.WRAP_CONTENT, 1f);

        final TextInputLayout layout7 = ViewUtils.createTextInputLayout(context);
        layout7.setHint("X");
        linear5.addView(layout7, weightParams);
        final EditText editX = layout7.getEditText();
        Objects.requireNonNull(editX);
        // Signed number input, because a position may lie left of or above the origin. The size
        // dialog uses unsigned input.
        editX.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        ViewUtils.setImeAction(editX, EditorInfo.IME_ACTION_NEXT);
        // The field shows the position rounded to a whole number.
        editX.setText(Math.round(targetX) + "");
        ViewUtils.moveCursorToEndPosted(editX);

        TextView textView3 = ViewUtils.createStartAlignedTextView(context);
        textView3.setText(" \u00D7 ");
        linear5.addView(textView3);

        final TextInputLayout layout8 = ViewUtils.createTextInputLayout(context);
        layout8.setHint("Y");
        linear5.addView(layout8, weightParams);
        final EditText editY = layout8.getEditText();
        Objects.requireNonNull(editY);
        editY.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        ViewUtils.setImeAction(editY, EditorInfo.IME_ACTION_DONE);
        editY.setText(Math.round(targetY) + "");
        ViewUtils.moveCursorToEndPosted(editY);

        String resString25 = ResourceUtils.getString(context, 52);
        // Button id 0 applies the entered values. The other button only closes the dialog.
        dialog.setButtonText(1, resString25);
        String resString26 = ResourceUtils.getString(context, 54);
        dialog.setButtonText(0, resString26);

        dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController dialog, int id11) {
                if (id11 == 0) {
                    // An empty or unparsable field counts as 0.
                    int int1 = ViewUtils.getIntText(editX, 0);
                    int int2 = ViewUtils.getIntText(editY, 0);
                    // The entered whole numbers are compared with the unrounded floats. For
                    // example, a left edge of 10.4 is shown as "10", and confirming it unchanged
                    // still compares 10 with 10.4 and translates by -0.4. The shift is always the
                    // difference between the entered value and the original float.
                    if (int1 != targetX || int2 != targetY) {
                        target.translate(int1 - targetX, int2 - targetY);
                        try {
                            callback.notifyChanged(target, mode);
                        } catch (Throwable e) {
                            Logger.error(e);
                        }
                        // notifyUpdated has its own try block, so a failure in notifyChanged does
                        // not skip it.
                        try {
                            callback.notifyUpdated(target);
                        } catch (Throwable e) {
                            Logger.error(e);
                        }
                    }
                }
                // Any button press closes the dialog, after the target has been updated if the
                // pressed button was id 0.
                dialog.dismiss3();
            }
        });

        dialog.setCustomView(linear5);
        dialog.show();
    }

    /**
     * Edits a four-bit corner mask held in valueHolder[0]. The check boxes change the holder as
     * soon as they are clicked, but onComplete runs only when button id 0 is pressed. Callers
     * reload the holder before each call, so toggles from a cancelled dialog are dropped.
     */
    private static void showFlagsDialog(Context context, int[] valueHolder, Runnable onComplete) {
        String[] labels = new String[] {
                ResourceUtils.getString(context, 112) + " - " + ResourceUtils.getString(context, 109),
                ResourceUtils.getString(context, 112) + " - " + ResourceUtils.getString(context, 111),
                ResourceUtils.getString(context, 114) + " - " + ResourceUtils.getString(context, 109),
                ResourceUtils.getString(context, 114) + " - " + ResourceUtils.getString(context, 111)
        };
        // One bit per label, in the same order as labels: 1, 2, 4 and 8. Both arrays must stay the
        // same length for the loop below.
        int[] values = new int[] { 1, 2, 4, 8 };

        // Sets or clears the box's bit depending on its new checked state. For example, with mask
        // 5 (1|4), unchecking 4 gives 5 & ~4 = 1, and checking 2 then gives 3. A view without a
        // tag is ignored.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Integer integer = (Integer) view.getTag();
                if (integer != null) {
                    int flags = valueHolder[0];
                    if (((CheckBox) view).isChecked()) {
                        flags = flags | integer;
                    } else {
                        flags = flags & (~integer);
                    }
                    valueHolder[0] = flags;
                }
            }
        };
        // The container is forced left-to-right so the grid of corners keeps its left and right
        // columns in place. In a right-to-left locale only each check box's own text and box order
        // are mirrored.
        boolean boolean9 = ResourceUtils.isRtl(context);

        LinearLayout linear7 = new LinearLayout(context);
        linear7.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        linear7.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams weightParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);

        // two check boxes per row
        LinearLayout linearRow = null;
        // With four labels, index 0 starts the first row, index 1 completes it and resets
        // linearRow, and index 2 starts the second row. An odd number of labels would leave a last
        // row with a single box.
        for (int index8 = 0; index8 < labels.length; index8++) {
            if (linearRow == null) {
                linearRow = new LinearLayout(context);
                linearRow.setOrientation(LinearLayout.HORIZONTAL);
                linear7.addView(linearRow);
            }
            AppCompatCheckBox checkBox16 = ViewUtils.createCheckBox(context);
            if (boolean9) {
                checkBox16.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            }
            checkBox16.setSingleLine(true);
            checkBox16.setText(labels[index8]);
            int intValue7 = values[index8];
            checkBox16.setTag(intValue7);
            // Each box starts checked when its bit is set in the current mask.
            checkBox16.setChecked((valueHolder[0] & intValue7) != 0);
            checkBox16.setOnClickListener(clickListener);
            linearRow.addView(checkBox16, weightParams);
            if ((index8 + 1) % 2 == 0) {
                linearRow = null;
            }
        }

        AlertDialogController dialog6 = new AlertDialogController(context);
        String resString27 = ResourceUtils.getString(context, 52);
        dialog6.setButtonText(1, resString27);
        String resString28 = ResourceUtils.getString(context, 54);
        dialog6.setButtonText(0, resString28);
        dialog6.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController dialog, int id12) {
                // The dialog is dismissed before onComplete runs, and an exception from onComplete
                // is logged. If onComplete fails, the dialog is already gone.
                dialog.dismiss3();
                if (id12 == 0) {
                    try {
                        onComplete.run();
                    } catch (Exception e) {
                        Logger.error(e);
                    }
                }
            }
        });
        dialog6.setCustomView(linear7);
        dialog6.setSize(420, 0);
        dialog6.show();
    }

    /**
     * Edits the width and height of the target, with optional linking of the two through the
     * shape's aspect scale. sizeBox holds the values the dialog applies on confirm; the text
     * fields are only their display.
     */
    private static void showSizeDialog(Context context, BaseShape target, EditCallback callback, int mode) {
        AlertDialogController dialog = new AlertDialogController(context);

        int targetWidth = Math.round(target.getWidth());
        // Width comes from getWidth and height from getBoundsHeight. The confirm check compares
        // against the same two getters.
        int targetHeight = Math.round(target.getBoundsHeight());
        // third slot is 1 when width and height are kept in proportion
        int validSize = (target.isKeepAspectRatio() || target.isSizeValid()) ? 1 : 0;
        // sizeBox[2] is read by the text watchers and the triangle button, but nothing in this
        // dialog changes it. Whether the fields are linked is therefore fixed when the dialog
        // opens.
        final int[] sizeBox = new int[] { targetWidth, targetHeight, validSize };

        LinearLayout linear9 = new LinearLayout(context);
        linear9.setOrientation(LinearLayout.VERTICAL);
        linear9.setGravity(Gravity.CENTER_VERTICAL);

        LinearLayout linear10 = new LinearLayout(context);
        linear10.setOrientation(LinearLayout.HORIZONTAL);
        // 8 dp of bottom padding separates the input row from the triangle button added below it.
        linear10.setPadding(0, 0, 0, ResourceUtils.dpToPx(context, 8));
        linear9.addView(linear10);

        LinearLayout.LayoutParams weightParams = new LinearLayout.LayoutParams(ResourceUtils.dpToPx(context, 100), LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        LinearLayout.LayoutParams gravityParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        gravityParams.gravity = Gravity.CENTER_VERTICAL;

        final TextInputLayout layout6 = ViewUtils.createTextInputLayout(context);
        layout6.setHint(ResourceUtils.getString(context, 104));
        linear10.addView(layout6, weightParams);
        final EditText editWidth = layout6.getEditText();
        Objects.requireNonNull(editWidth);
        editWidth.setInputType(InputType.TYPE_CLASS_NUMBER);
        ViewUtils.setImeAction(editWidth, EditorInfo.IME_ACTION_NEXT);
        editWidth.setText(sizeBox[0] + "");
        ViewUtils.moveCursorToEndPosted(editWidth);

        TextView separator2 = ViewUtils.createStartAlignedTextView(context);
        separator2.setText(" \u00D7 ");
        linear10.addView(separator2);

        final TextInputLayout layout7 = ViewUtils.createTextInputLayout(context);
        layout7.setHint(ResourceUtils.getString(context, 105));
        linear10.addView(layout7, weightParams);
        final EditText editHeight = layout7.getEditText();
        Objects.requireNonNull(editHeight);
        editHeight.setInputType(InputType.TYPE_CLASS_NUMBER);
        ViewUtils.setImeAction(editHeight, EditorInfo.IME_ACTION_DONE);
        editHeight.setText(sizeBox[1] + "");
        ViewUtils.moveCursorToEndPosted(editHeight);

        AppCompatImageButton buttonPicker = ViewUtils.createImageButton(context);
        buttonPicker.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.iconSizePicker));
        linear10.addView(buttonPicker, gravityParams);

        AppCompatImageButton buttonDimensions = ViewUtils.createImageButton(context);
        buttonDimensions.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.ICON_CHEVRON_RIGHT));
        linear10.addView(buttonDimensions, gravityParams);

        // Updates sizeBox[0] when the parsed width changes. When the fields are linked, it also
        // computes the matching height and writes it into the height field.
        editWidth.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                int int1 = ViewUtils.getIntText(editWidth, 0);
                // Comparing with the stored value stops the linked fields from echoing back and
                // forth. Setting the height text fires the height watcher, which parses the value
                // it was just given, finds it equal to sizeBox[1] and does nothing more.
                if (int1 != sizeBox[0]) {
                    sizeBox[0] = int1;
                    if (sizeBox[2] == 0) {
                        return;
                    }
                    // getAspectScale is told, through the true flag, that the input is a width.
                    // The result is rounded to a whole number before it is stored and shown.
                    int1 = Math.round(target.getAspectScale(int1, true));
                    sizeBox[1] = int1;
                    editHeight.setText(sizeBox[1] + "");
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // The mirror of the width watcher: a height change computes the width with the false flag
        // when the fields are linked.
        editHeight.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                int int1 = ViewUtils.getIntText(editHeight, 0);
                if (int1 != sizeBox[1]) {
                    sizeBox[1] = int1;
                    if (sizeBox[2] == 0) {
                        return;
                    }
                    int1 = Math.round(target.getAspectScale(int1, false));
                    sizeBox[0] = int1;
                    editWidth.setText(sizeBox[0] + "");
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        buttonPicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int int1 = ViewUtils.getIntText(editWidth, 0);
                int int2 = ViewUtils.getIntText(editHeight, 0);
                // The size picker starts from the parsed field values. Its result is written back
                // as text, so the watchers update sizeBox and, when the fields are linked,
                // overwrite the other field.
                SizeDialogs.showSingleSizePicker(context, int1, int2, 0, new SizeDialogs.SizeChosenListener() {
                    @Override
                    public void onSizeChosen(float f, float f2, int i) {
                        editWidth.setText(FloatFormat.format(f, i));
                        editHeight.setText(FloatFormat.format(f2, i));
                        ViewUtils.moveCursorToEnd(editWidth);
                        ViewUtils.moveCursorToEnd(editHeight);
                    }
                });
            }
        });

        buttonDimensions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int int1 = ViewUtils.getIntText(editWidth, 0);
                int int2 = ViewUtils.getIntText(editHeight, 0);
                // Same flow as the size picker, but it returns two integers, which are written
                // straight into the fields.
                SizeDialogs.showDimensionsDialog(context, int1, int2, new SizeDialogs.DimensionsListener() {
                    @Override
                    public void onDimensionsChosen(int i, int i1) {
                        editWidth.setText(i + "");
                        editHeight.setText(i1 + "");
                        ViewUtils.moveCursorToEnd(editWidth);
                        ViewUtils.moveCursorToEnd(editHeight);
                    }
                });
            }
        });

        // Triangles get an extra button that sets the height from the width and TriangleShape's
        // height ratio, rounded to a whole number. Setting the height text goes through the height
        // watcher, which finds sizeBox[1] already equal and stops.
        if (target instanceof TriangleShape) {
            AppCompatButton editText = ViewUtils.createPlainButton(context);
            editText.setText(ResourceUtils.getString(context, 661));
            editText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    sizeBox[1] = Math.round(sizeBox[0] / TriangleShape.getHeightRatio());
                    editHeight.setText(sizeBox[1] + "");
                    ViewUtils.moveCursorToEnd(editHeight);
                }
            });
            linear9.addView(editText);
            // This button is enabled only when width and height are not linked, because a linked
            // height would otherwise be recomputed from the aspect scale.
            editText.setEnabled(sizeBox[2] == 0);
        }

        String resString23 = ResourceUtils.getString(context, 52);
        dialog.setButtonText(1, resString23);
        String resString24 = ResourceUtils.getString(context, 54);
        dialog.setButtonText(0, resString24);

        dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController dialog, int id10) {
                if (id10 == 0) {
                    int width = sizeBox[0];
                    int height = sizeBox[1];
                    // A width or height of 0 or less returns before dismiss3, so this listener
                    // leaves the dialog open and nothing is applied. Empty fields parse to 0 and
                    // land here too.
                    if (width <= 0 || height <= 0) {
                        return;
                    }
                    // Applies and reports only when the size differs from the getters.
                    // notifyChanged and notifyUpdated each have their own try block, as in the
                    // position dialog.
                    if (width != target.getWidth() || height != target.getBoundsHeight()) {
                        target.moveTo(width, height);
                        try {
                            callback.notifyChanged(target, mode);
                        } catch (Throwable e) {
                            Logger.error(e);
                        }
                        try {
                            callback.notifyUpdated(target);
                        } catch (Throwable e) {
                            Logger.error(e);
                        }
                    }
                }
                dialog.dismiss3();
            }
        });

        dialog.setCustomView(linear9);
        dialog.show();
    }

    /**
     * Wraps one of two possible panel backings. Each constructor sets one of panel and dropdown
     * and leaves the other null. It also holds the state the built controls share: the current
     * target, mode, bitmap filter and the change listener that setTarget notifies.
     */
    public static class PanelHost {
        private final PhotoTabFloatingPanel panel;
        private final DropdownPopup dropdown;
        private BaseShape target;
        private BitmapEffect filter;
        private int mode;
        private ChangeListener listener;

        /**
         * Dropdown-backed host: isDialogBased is false, and the outside-touch methods do nothing.
         */
        public PanelHost(DropdownPopup dropdown) {
            this.dropdown = dropdown;
            this.panel = null;
        }

        /**
         * Floating-panel host: isDialogBased is true, which gives mode 4 its lock and close row.
         */
        public PanelHost(PhotoTabFloatingPanel panel) {
            this.dropdown = null;
            this.panel = panel;
        }

        /**
         * True only for the floating-panel backing. fillPanel uses it to decide whether to add the
         * lock and close row.
         */
        public boolean isDialogBased() {
            return panel != null;
        }

        public void dismiss() {
            if (dropdown != null) {
                dropdown.dismissWindow();
            } else if (panel != null) {
                panel.dismiss();
            }
        }

        /**
         * Used when a color picker opens and when the filter view resets. A dropdown is dismissed
         * outright, while a floating panel is only hidden so that confirm can show it again.
         */
        public void cancel() {
            if (dropdown != null) {
                dropdown.dismissWindow();
            } else if (panel != null) {
                panel.setVisible(false);
            }
        }

        /**
         * Counterpart of cancel, used when a color picker closes: a dropdown is re-laid out and a
         * floating panel is made visible again.
         */
        public void confirm() {
            if (dropdown != null) {
                dropdown.relayout();
            } else if (panel != null) {
                panel.setVisible(true);
            }
        }

        public void setView(View view) {
            if (dropdown != null) {
                dropdown.setContentView(view);
            } else if (panel != null) {
                panel.setView(view);
            }
        }

        public void setListener(ChangeListener listener) {
            this.listener = listener;
        }

        /**
         * Stores the target, then notifies the current listener, if there is one. An Exception
         * thrown by the listener is logged so the new target is still stored. fillPanel clears the
         * listener before calling this so the previous panel's listener is not notified.
         */
        public void setTarget(BaseShape target) {
            this.target = target;
            if (listener != null) {
                try {
                    listener.onChanged(target);
                } catch (Exception e) {
                    Logger.error(e);
                }
            }
        }

        public void setMode(int mode) {
            this.mode = mode;
        }

        public void setFilter(BitmapEffect filter) {
            this.filter = filter;
        }

        public BitmapEffect getFilter() {
            return filter;
        }

        public BaseShape getTarget() {
            return target;
        }

        public int getMode() {
            return mode;
        }

        /**
         * A dropdown backing reports false, and setOutsideTouchable ignores it. Only the floating
         * panel keeps a real value.
         */
        public boolean isOutsideTouchable() {
            if (panel != null) {
                return panel.isOutsideTouchable();
            }
            return false;
        }

        public void setOutsideTouchable(boolean outsideTouchable) {
            if (panel != null) {
                panel.setOutsideTouchable(outsideTouchable);
            }
        }
    }

    /**
     * Receives everything the panel controls do. notifyChanged follows each edit, together with
     * the mode that produced it. notifySelected and notifyDismissed bracket the time a color
     * picker is shown. notifyUpdated is sent only by the position and size dialogs, after their
     * notifyChanged.
     */
    public interface EditCallback {
        void notifyChanged(BaseShape shape, int mode);
        void notifyDismissed();
        void notifySelected(PickerDialog dialog);
        void notifyUpdated(BaseShape shape);
    }
}
