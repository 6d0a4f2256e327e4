/*
 * Holds and edits the four mixing weights for one output channel of the channel mixer: integer
 * percents of red, green and blue plus a constant. The weights are stored in the setting's string
 * value in the form that formatSettings writes. parseValue reads that string into values, and
 * exportValues copies values into the mixer matrix, so values match the string only after
 * parseValue runs. showEditor opens a dialog of four sliders; its OK button writes a new string
 * back through setValue and notifies the edit callback.
 */
package app.filter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.gridlayout.widget.GridLayout;

import app.resources3.DrawableIds;
import app.storage2.FormatUtils;
import app.stringkeys.ResourceUtils;
import filter.SettingsPanel;
import lib.widget.AlertDialogController;
import lib.widget.ButtonBar;
import lib.widget.DropdownPopup;
import lib.widget.LabeledSlider;
import lib.widget.StepperView;
import logging.Logger;

public class ChannelMixerOption extends SettingsPanel
{
    private final String label;
    /**
     * Current weights in R, G, B, constant order; defaults uses the same layout.
     */
    private final int[] values;
    private final int[] defaults;
    /**
     * 0, 1 or 2; selects which weight defaults to 100 and which preset entry gets the star.
     */
    private final int channel;

    public ChannelMixerOption(final String name, final String label, final int channel) {
        // The starting value routes this channel's own source straight through: channel 1 gives
        // "R=0,G=100,B=0,C=0". A channel outside 0 to 2 gets all zeros.
        super(name, label, formatSettings((channel != 0) ? 0 : 100, (channel != 1) ? 0 : 100, (channel != 2) ? 0 : 100, 0));
        this.values = new int[4];
        this.defaults = new int[4];
        this.label = label;
        this.channel = channel;
        this.defaults[0] = ((channel != 0) ? 0 : 100);
        this.defaults[1] = ((channel != 1) ? 0 : 100);
        this.defaults[2] = ((channel != 2) ? 0 : 100);
        this.defaults[3] = 0;
        this.values[0] = this.defaults[0];
        this.values[1] = this.defaults[1];
        this.values[2] = this.defaults[2];
        this.values[3] = this.defaults[3];
    }

    /**
     * Builds the stored form that parseValue reads back, with raw integers; formatSettings(100, 0,
     * 0, 0) gives "R=100,G=0,B=0,C=0".
     */
    public static String formatSettings(final int red, final int green, final int blue, final int constant) {
        return "R=" + red + ",G=" + green + ",B=" + blue + ",C=" + constant;
    }

    /**
     * Each of the three entries routes one source channel fully into this channel, and the entry
     * for this option's own channel is starred as the default. Picking one only moves the sliders
     * (position 1 sets 0, 100, 0, 0). Nothing is stored until OK is pressed.
     */
    private void showPresetMenu(final Context context, final LabeledSlider[] sliders, final View view) {
        final DropdownPopup dropdownPopup = new DropdownPopup(context);
        dropdownPopup.setItems(new DropdownPopup.PopupItem[] { new DropdownPopup.PopupItem(0, "" + ResourceUtils.getString(context, 99) + " ➔ " + this.label + ((this.channel == 0) ? " *" : "")), new DropdownPopup.PopupItem(1, "" + ResourceUtils.getString(context, 100) + " ➔ " + this.label + ((this.channel == 1) ? " *" : "")), new DropdownPopup.PopupItem(2, "" + ResourceUtils.getString(context, 101) + " ➔ " + this.label + ((this.channel == 2) ? " *" : "")) }, (DropdownPopup.OnItemClickListener)new DropdownPopup.OnItemClickListener() {
            @Override
            public void onItemClick(final DropdownPopup dropdownPopup, final int position) {
                sliders[0].setProgress((position == 0) ? 100 : 0);
                sliders[1].setProgress((position == 1) ? 100 : 0);
                sliders[2].setProgress((position == 2) ? 100 : 0);
                sliders[3].setProgress(0);
            }
        });
        dropdownPopup.showAbove(view);
    }

    @Override
    public String getText() {
        // Display text: each weight goes through formatPercentLong, so this is not the stored form
        // that formatSettings builds.
        return "R=" + FormatUtils.formatPercentLong(this.values[0]) + ",G=" + FormatUtils.formatPercentLong(this.values[1]) + ",B=" + FormatUtils.formatPercentLong(this.values[2]) + ",C=" + FormatUtils.formatPercentLong(this.values[3]);
    }

    @Override
    public void parseValue() {
        // Because parsing starts from the defaults, a key missing from the string keeps its
        // default: for the red channel, "G=50" yields 100, 50, 0, 0.
        this.values[0] = this.defaults[0];
        this.values[1] = this.defaults[1];
        this.values[2] = this.defaults[2];
        this.values[3] = this.defaults[3];
        final String[] entries = this.getValue().split(",");
        for (final String entry : entries) {
            final String[] pair = entry.split("=");
            if (pair != null) {
                // Entries without '=' are skipped; with extra '=' signs, as in "R=1=2", only the
                // text between the first two is used.
                if (pair.length >= 2) {
                    int index = -1;
                    if ("R".equals(pair[0])) {
                        index = 0;
                    }
                    else if ("G".equals(pair[0])) {
                        index = 1;
                    }
                    else if ("B".equals(pair[0])) {
                        index = 2;
                    }
                    else if ("C".equals(pair[0])) {
                        index = 3;
                    }
                    // Unknown keys are ignored, and a key given twice keeps its last value.
                    if (index >= 0) {
                        try {
                            this.values[index] = Integer.parseInt(pair[1]);
                        }
                        catch (Exception ex) {
                            // A non-numeric weight falls back to the default for that slot alone
                            // and is logged.
                            this.values[index] = this.defaults[index];
                            Logger.error(ex);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void showEditor(final Context context, final EditCallback editCallback, final boolean flag) {
        final AlertDialogController alertDialogController = new AlertDialogController(context);
        final LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(1);
        final GridLayout gridLayout = new GridLayout(context);
        final ScrollView scrollView = new ScrollView(context);
        scrollView.setScrollbarFadingEnabled(false);
        scrollView.addView((View)gridLayout);
        // The scroll view fills the width and takes the spare height through its weight, so the
        // grid scrolls when the dialog is short.
        linearLayout.addView((View)scrollView, new LinearLayout.LayoutParams(-1, -2, 1.0f));
        final int labelMaxWidth = ResourceUtils.dpToPx(context, 120);
        // One label per slider row; the fourth names the constant term.
        final String[] labels = { ResourceUtils.getString(context, 99), ResourceUtils.getString(context, 100), ResourceUtils.getString(context, 101), ResourceUtils.getString(context, 513) };
        final LabeledSlider[] sliders = new LabeledSlider[4];
        // Shared by all four sliders; only formatLabel acts, showing each position as a percent.
        final LabeledSlider.OnSliderChangeListener onSliderChangeListener = new LabeledSlider.OnSliderChangeListener() {
            @Override
            public void onSliderStart(final LabeledSlider labeledSlider) {
            }

            @Override
            public void onSliderStop(final LabeledSlider labeledSlider) {
            }

            @Override
            public String formatLabel(final int value) {
                return FormatUtils.formatPercentLong(value);
            }

            @Override
            public void onProgressChanged3(final LabeledSlider labeledSlider, final int value, final boolean fromUser) {
            }
        };
        // Row i holds the label in column 0 and slider i in column 1; values, labels and sliders
        // all have four slots, so index i lines up across them.
        for (int i = 0; i < this.values.length; ++i) {
            final LabeledSlider labeledSlider = new LabeledSlider(context);
            labeledSlider.setRange(-200, 200);
            labeledSlider.setProgress(this.values[i]);
            labeledSlider.setOnSliderChangeListener((LabeledSlider.OnSliderChangeListener)onSliderChangeListener);
            final ViewGroup.MarginLayoutParams params = new GridLayout.LayoutParams(GridLayout.spec(i), GridLayout.spec(1, 1.0f));
            // Width 0 with column weight 1 lets the slider take the space left beside the label
            // column.
            params.width = 0;
            ((ViewGroup)gridLayout).addView((View)labeledSlider, (ViewGroup.LayoutParams)params);
            final StepperView stepperView = new StepperView(labeledSlider, context);
            stepperView.setSingleLine(true);
            stepperView.setText(labels[i]);
            // The label text is capped at 120 dp on one line, so the label column has a bounded
            // width.
            stepperView.setMaxWidth(labelMaxWidth);
            ((ViewGroup)gridLayout).addView((View)stepperView, (ViewGroup.LayoutParams)new GridLayout.LayoutParams(GridLayout.spec(i), GridLayout.spec(0)));
            sliders[i] = labeledSlider;
        }
        final ButtonBar buttonBar = new ButtonBar(context);
        buttonBar.addTextButton(ResourceUtils.getString(context, 58), DrawableIds.ic_preset, new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                ChannelMixerOption.this.showPresetMenu(context, sliders, view);
            }
        });
        alertDialogController.setTitle2(this.getLabel());
        alertDialogController.setButtonText(1, ResourceUtils.getString(context, 52));
        alertDialogController.setButtonText(0, ResourceUtils.getString(context, 54));
        alertDialogController.setButtonListener((AlertDialogController.OnButtonClickListener)new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(final AlertDialogController alertDialogController, final int button) {
                alertDialogController.dismiss3();
                if (button == 0) {
                    // The string is rebuilt from the slider positions, and setValue and onChanged
                    // run only when it differs from the stored value, so OK without changes raises
                    // no edit.
                    final String formatSettings = formatSettings(sliders[0].getProgress(), sliders[1].getProgress(), sliders[2].getProgress(), sliders[3].getProgress());
                    if (!formatSettings.equals(ChannelMixerOption.this.getValue())) {
                        ChannelMixerOption.this.setValue(formatSettings);
                        editCallback.onChanged();
                    }
                }
            }
        });
        alertDialogController.setCustomView(linearLayout);
        alertDialogController.addExtraView((View)buttonBar, true);
        alertDialogController.setSize(420, 0);
        alertDialogController.show();
    }

    /**
     * Writes four consecutive ints starting at offset, so target needs at least offset + 4 slots;
     * ChannelMixerFilter uses offsets 0, 4 and 8 of a 12-slot array.
     */
    public void exportValues(final int[] target, final int offset) {
        target[offset] = this.values[0];
        target[offset + 1] = this.values[1];
        target[offset + 2] = this.values[2];
        target[offset + 3] = this.values[3];
    }
}
