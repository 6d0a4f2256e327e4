/*
 * Shows a row of image export options for the current format. The row has a background color chip,
 * a GIF transparency chip and a help button. setImageFormat decides which parts are visible. When
 * useGlobalConfig is true, it loads the stored values for that format from AppSettings, and user
 * edits are written back to AppSettings. The color picker and the alpha dialog both notify
 * OnOptionChangedListener after a change. The GIF setting is held as gifMode plus alpha and
 * travels as the string "O:n" or "T:n", which getGifColorMode writes and setGifColorMode parses.
 * putOptions exports the GIF threshold into an options map.
 */
package app.filename;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.activity.AppSettings;

import ui.drawable.PaddedDrawable;

import java.util.Map;

import lib.image.bitmap.LBitmapCodec;
import lib.widget.AlertDialogController;
import lib.widget.ColorChip;
import lib.widget.ColorPickerPanel;
import lib.widget.LabeledSlider;
import lib.widget.ViewUtils;

import logging.Logger;

import app.resources.ThemeColors;
import app.resources3.DrawableIds;

import app.stringkeys.ResourceUtils;

import app.storage2.TemplateFormatter;

public class ImageOptionView extends LinearLayout {

    // ===== Public interfaces ===== //

    public interface OnOptionChangedListener {

        /**
         * Fired after a color change or a confirmed alpha dialog, never from the setters.
         */
        public void onChanged();
    }

    // ===== Public instance methods ===== //

    public ImageOptionView(final Context context, final LBitmapCodec.ImageFormat format) {
        super(context);
        setOrientation(LinearLayout.HORIZONTAL);

        offLabel = ResourceUtils.getString(context,  416);
        // Shared by the alpha chip label and the alpha dialog's option button. Each use sets
        // "alpha" right before format, so a value left over from an earlier use never shows.
        alphaTemplate = new TemplateFormatter(ResourceUtils.getString(context,  102) + " < {#alpha#}");

        LinearLayout.LayoutParams layout_params;

        // Background color button
        layout_params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);

        colorButton = new ColorChip(context);
        colorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final ColorPickerPanel panel = new ColorPickerPanel() {
                    @Override
                    public int getInitialColor() {
                        return colorButton.getColor();
                    }

                    @Override
                    public void onColorSelected(final int color) {
                        // Compared before setColor, because after it the chip would always equal
                        // the new color.
                        final boolean changed = (color != colorButton.getColor());
                        colorButton.setColor(color);

                        if (changed) {
                            // Only JPEG, PDF and GIF have stored background colors; for other
                            // formats the change is only reported.
                            if (useGlobalConfig) {
                                if (ImageOptionView.this.format == LBitmapCodec.ImageFormat.JPEG) {
                                    AppSettings.setDefaultBackgroundColor(color);
                                } else if (ImageOptionView.this.format == LBitmapCodec.ImageFormat.PDF) {
                                    AppSettings.setPdfBackgroundColor(color);
                                } else if (ImageOptionView.this.format == LBitmapCodec.ImageFormat.GIF) {
                                    AppSettings.setGifBackgroundColor(color);
                                }
                            }

                            if (listener != null) {
                                try {
                                    listener.onChanged();
                                } catch(Exception e) {
                                    Logger.error(e);
                                }
                            }
                        }
                    }
                };
                panel.setTitle(ResourceUtils.getString(context,  142));
                panel.setAlphaEnabled(false);
                panel.setEyedropperEnabled(false);
                panel.buildLayout(context);
            }
        });
        addView(colorButton, layout_params);

        // Background alpha button
        alphaButton = new ColorChip(context);
        alphaButton.setColor(0);
        alphaButton.setText("");
        alphaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final  View v) {
                showAlphaDialog();
            }
        });
        addView(alphaButton, layout_params);

        // Help button
        helpButton = ViewUtils.createImageButton(context);
        helpButton.setImageDrawable(ResourceUtils.getDrawable(context,  DrawableIds.ICON_HELP));
        final PaddedDrawable helpButtonBack= new PaddedDrawable(context);
        helpButtonBack.setInsets(ViewUtils.getTwoDp(context));
        helpButtonBack.setTintList(ResourceUtils.getColorStateList(context, ThemeColors.BUTTON_TINT));
        helpButton.setBackground(helpButtonBack);
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                showHelpDialog();
            }
        });

        // Both params objects must exist before setImageFormat below, which assigns one of them to
        // the help button.
        weightParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        wrapParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        addView(helpButton, wrapParams);

        // Field initializers have already run, so useGlobalConfig is true here and the stored
        // AppSettings values are loaded. Calling setUseGlobalConfig(false) later does not undo
        // this.
        setImageFormat(format);
        // Needed for non-GIF formats, where setGifColorMode is not called and the alpha chip would
        // otherwise keep its empty text.
        updateAlphaLabel();
    }

    public void setImageFormat(final LBitmapCodec.ImageFormat format) {
        this.format = format;

        // With the alpha chip gone, the help button takes the weighted params and fills the
        // remaining width. For GIF it wraps instead so the two chips share the space.
        if (format == LBitmapCodec.ImageFormat.JPEG) {
            alphaButton.setVisibility(View.GONE);
            helpButton.setLayoutParams(weightParams);
            setVisibility(View.VISIBLE);

            if (useGlobalConfig) {
                setImageBackgroundColor(AppSettings.getDefaultBackgroundColor());
            }
        } else if (format == LBitmapCodec.ImageFormat.PDF) {
            alphaButton.setVisibility(View.GONE);
            helpButton.setLayoutParams(weightParams);
            setVisibility(View.VISIBLE);

            if (useGlobalConfig) {
                setImageBackgroundColor(AppSettings.getPdfBackgroundColor());
            }
        } else if (format == LBitmapCodec.ImageFormat.GIF) {
            alphaButton.setVisibility(View.VISIBLE);
            helpButton.setLayoutParams(wrapParams);
            setVisibility(View.VISIBLE);

            if (useGlobalConfig) {
                setImageBackgroundColor(AppSettings.getGifBackgroundColor());
                setGifColorMode(AppSettings.getGifColorMode());
            }
        } else {
            // Any format other than JPEG, PDF or GIF hides the whole row.
            setVisibility(View.GONE);
        }
    }

    public int getImageBackgroundColor() {
        return colorButton.getColor();
    }

    public void setImageBackgroundColor(final int color) {
        colorButton.setColor(color);
    }

    public int getGifMinOpaqueValue() {
        // Only "T" mode returns the threshold; off mode reports 0.
        if (gifMode == 1) {
            return alpha;
        } else {
            return 0;
        }
    }

    /**
     * Always includes alpha, even in off mode, so a threshold chosen earlier survives a round trip
     * through AppSettings. For example, mode 0 with alpha 150 gives "O:150".
     */
    public String getGifColorMode() {
        return ((gifMode == 0) ? "O" : "T") + ":" + alpha;
    }

    public void setGifColorMode(final String mode) {
        // Resets first, so null or malformed input yields mode 0 with alpha 128.
        gifMode = 0;
        alpha = 128;

        if (mode != null) {
            final String[] parts = mode.split(":");

            // Needs at least two parts. "T" alone keeps the defaults. "T:300" gives mode 1 with
            // alpha clamped to 192. "T:abc" gives mode 1 with alpha 128. Any first part other than
            // "T" means off.
            if ((parts != null) && (parts.length >= 2)) {
                if ("T".equals(parts[0])) {
                    gifMode = 1;
                } else {
                    gifMode = 0;
                }

                try {
                    alpha = Integer.parseInt(parts[1]);
                } catch(Exception e) {
                    // Keep the default alpha
                }

                // Same 64 to 192 range as the slider in showAlphaDialog.
                alpha = Math.min(Math.max(alpha, 64), 192);
            }
        }

        updateAlphaLabel();
    }

    /**
     * Adds minOpaqueAlpha only for GIF, with 0 when transparency is off. Other formats leave the
     * map untouched.
     */
    public void putOptions(final Map map) {
        if (format == LBitmapCodec.ImageFormat.GIF) {
            map.put("minOpaqueAlpha", getGifMinOpaqueValue());
        }
    }

    public void setOnImageBackgroundOptionChangedListener(final OnOptionChangedListener listener) {
        this.listener = listener;
    }

    public void setUseGlobalConfig(final boolean enabled) {
        useGlobalConfig = enabled;
    }

    // ===== Private instance methods ===== //

    private void showAlphaDialog() {
        // Edits happen on local widgets. gifMode and alpha change only when button 0 is pressed;
        // other buttons discard everything.
        final Context context = getContext();
        final AlertDialogController dialog = new AlertDialogController(context);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout buttonGroup = new LinearLayout(context);
        buttonGroup.setOrientation(LinearLayout.HORIZONTAL);
        layout.addView(buttonGroup);

        LinearLayout.LayoutParams layout_params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);

        final Button offOption = ViewUtils.createButton(context);
        offOption.setText(offLabel);
        offOption.setSingleLine(true);
        buttonGroup.addView(offOption, layout_params);

        final Button alphaOption = ViewUtils.createButton(context);
        // Starts from the committed alpha even when off mode is active, so the option shows the
        // threshold that would apply.
        alphaTemplate.set("alpha", "" + alpha);
        alphaOption.setText(alphaTemplate.format());
        alphaOption.setSingleLine(true);
        buttonGroup.addView(alphaOption, layout_params);

        final LinearLayout sliderGroup = new LinearLayout(context);
        sliderGroup.setOrientation(LinearLayout.HORIZONTAL);
        sliderGroup.setPadding(0, ResourceUtils.dpToPx(context,  16), 0, 0);
        layout.addView(sliderGroup, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        final LabeledSlider slider = new LabeledSlider(context);
        slider.setRange(64, 192);
        slider.setProgress(alpha);
        slider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
            @Override
            public void onSliderStart(final LabeledSlider labeledSlider) {
            }

            @Override
            public void onSliderStop(final LabeledSlider labeledSlider) {
            }

            @Override
            public void onProgressChanged3(final LabeledSlider slider, final int value, final boolean fromUser) {
                // Updates only the option label while dragging. The committed alpha is untouched
                // until confirmation.
                alphaTemplate.set("alpha", "" + value);
                alphaOption.setText(alphaTemplate.format());
            }

            @Override
            public String formatLabel(final int value) {
                return null;
            }
        });
        slider.addStepButton(null);
        sliderGroup.addView(slider, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        // In off mode the slider is INVISIBLE rather than GONE, which keeps its space reserved in
        // the layout.
        if (gifMode == 1) {
            offOption.setSelected(false);
            alphaOption.setSelected(true);
            sliderGroup.setVisibility(View.VISIBLE);
        } else {
            offOption.setSelected(true);
            alphaOption.setSelected(false);
            sliderGroup.setVisibility(View.INVISIBLE);
        }

        // The two buttons act as a radio pair; selection state alone decides the mode on
        // confirmation.
        final View.OnClickListener button_listener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (v == offOption) {
                    offOption.setSelected(true);
                    alphaOption.setSelected(false);
                    sliderGroup.setVisibility(View.INVISIBLE);
                } else if (v == alphaOption) {
                    offOption.setSelected(false);
                    alphaOption.setSelected(true);
                    sliderGroup.setVisibility(View.VISIBLE);
                }
            }
        };
        offOption.setOnClickListener(button_listener);
        alphaOption.setOnClickListener(button_listener);

        dialog.setTitle2(ResourceUtils.getString(context,  143));
        dialog.setButtonText(1, ResourceUtils.getString(context,  52));
        dialog.setButtonText(0, ResourceUtils.getString(context,  54));
        dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(final AlertDialogController dialog, final int which) {
                dialog.dismiss3();

                if (which == 0) {
                    if (alphaOption.isSelected()) {
                        gifMode = 1;
                    } else {
                        gifMode = 0;
                    }

                    // Slider progress is stored even when off is chosen, so the threshold is
                    // remembered for a later switch back.
                    alpha = slider.getProgress();
                    updateAlphaLabel();

                    if (useGlobalConfig) {
                        AppSettings.setGifColorMode(getGifColorMode());
                    }

                    // Notifies on every confirmation, whether or not the values changed.
                    if (listener != null) {
                        try {
                            listener.onChanged();
                        } catch(Exception e) {
                            Logger.error(e);
                        }
                    }
                }
            }
        });
        dialog.setCustomView(layout);
        dialog.setSize(420, 0);
        dialog.show();
    }

    private void showHelpDialog() {
        final Context context = getContext();
        final AlertDialogController dialog = new AlertDialogController(context);

        final LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        final int dp8 = ResourceUtils.dpToPx(context,  8);

        // Background color help
        {
            final TextView titleView = ViewUtils.createTextView(context);
            titleView.setText(ResourceUtils.getString(context,  142));
            titleView.setTypeface(null, Typeface.BOLD);
            layout.addView(titleView);

            final TextView textView = ViewUtils.createTextView(context);
            textView.setText(ResourceUtils.getString(context,  392));
            textView.setPaddingRelative(dp8, dp8 / 2, 0, 0);
            layout.addView(textView);
        }

        // Background alpha help
        if (format == LBitmapCodec.ImageFormat.GIF) {
            final TextView titleView = ViewUtils.createTextView(context);
            titleView.setText(ResourceUtils.getString(context,  143));
            titleView.setTypeface(null, Typeface.BOLD);
            // Top padding separates this section from the background color section above.
            titleView.setPadding(0, dp8 * 2, 0, 0);
            layout.addView(titleView);

            final TextView textView = ViewUtils.createTextView(context);
            textView.setText(ResourceUtils.getString(context,  393));
            textView.setPaddingRelative(dp8, dp8 / 2, 0, 0);
            layout.addView(textView);
        }

        dialog.setButtonText(0, ResourceUtils.getString(context,  49));
        dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(final AlertDialogController dialog, final int which) {
                dialog.dismiss3();
            }
        });
        dialog.setCustomView(layout);
        dialog.show();
    }

    /**
     * Called after every change to gifMode or alpha, so the chip shows either the current
     * threshold or the off label.
     */
    private void updateAlphaLabel() {
        if (gifMode == 1) {
            alphaTemplate.set("alpha", "" + alpha);
            alphaButton.setText(alphaTemplate.format());
        } else {
            alphaButton.setText(offLabel);
        }
    }

    // ===== Private instance variables ===== //

    private final TemplateFormatter alphaTemplate;
    private final ColorChip colorButton, alphaButton;
    private final ImageButton helpButton;
    private final LinearLayout.LayoutParams weightParams, wrapParams;
    private final String offLabel;
    /**
     * 0 is off ("O"), 1 is threshold mode ("T"); no other value is ever assigned.
     */
    private int gifMode = 0;
    /**
     * Kept within 64 to 192 by the clamp in setGifColorMode and by the slider range.
     */
    private int alpha = 128;
    private LBitmapCodec.ImageFormat format;
    private OnOptionChangedListener listener;
    /**
     * Gates both loading from and saving to AppSettings.
     */
    private boolean useGlobalConfig = true;
}
