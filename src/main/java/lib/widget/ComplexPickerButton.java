/*
 * A button whose label summarises a row of picker items, each a separator name plus a value
 * format, and which opens a dialog to edit them. setItems installs the items, loads stored choices
 * from SettingsDatabase when a preference key is given, and refreshes the label. The dialog
 * snapshots each item with save(), lets separator and format popups change items live while its
 * title shows a preview, and restores the snapshots when it is dismissed. Confirmed choices and an
 * on/off flag are written back as one pipe-delimited string. Each PickerItem pairs a name with a
 * ValueFormat, whose subclasses map a key to how the value is shown.
 */
package lib.widget;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import java.util.Locale;

import app.database.SettingsDatabase;
import logging.Logger;
import app.stringkeys.ResourceUtils;

public class ComplexPickerButton extends AppCompatButton {

    /**
     * Separator choices offered in the popup; "*" stands for no separator, so it is shown blank
     * and left out of the button text. loadPreferences only accepts stored names found in this
     * list.
     */
    private static final String[] SEPARATORS = {".", "_", "-", "*"};

    /**
     * When false, the button shows 🚫 and getSuffix returns an empty string; it is forced back to
     * true whenever turning off is disabled.
     */
    private boolean active = true;

    /**
     * Stays null until setItems; while it is null, showDialog only logs and returns.
     */
    private PickerItem[] items = null;

    /**
     * With a null key, choices live only in memory: setItems loads nothing and a confirmed dialog
     * stores nothing.
     */
    private String preferenceKey = null;

    /**
     * Decides whether the dialog shows the on/off row and whether a stored off flag is honoured.
     */
    private boolean turnOffEnabled = true;

    /**
     * Passed to PickerItem.getButtonText: true shows each format's name, such as "##", and false
     * shows the formatted value.
     */
    private boolean useFormatName = false;

    /**
     * Scratch buffer shared by buildPreview and updateText; each clears it before appending.
     */
    private final StringBuilder builder = new StringBuilder();

    public ComplexPickerButton(Context context) {
        super(context);
        // Gives the button a 48dp minimum width; a click opens the editing dialog.
        setMinimumWidth(ResourceUtils.dpToPx(context, 48));
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ComplexPickerButton.this.showDialog();
            }
        });
    }

    /**
     * Exact-match lookup in SEPARATORS, used to accept only known names from storage.
     */
    private boolean isSeparator(String label) {
        for (String sep : SEPARATORS) {
            if (sep.equals(label)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Joins the preview of every item: its name, unless it is "*", followed by its value in the
     * current format. Example: items ("*", 5, key "2") and ("-", 3, key "") give "05" + "-3" =
     * "05-3".
     */
    private String buildPreview() {
        this.builder.delete(0, this.builder.length());
        int i = 0;
        while (true) {
            PickerItem[] pickerItemArr = this.items;
            if (i < pickerItemArr.length) {
                this.builder.append(pickerItemArr[i].getPreviewText());
                i++;
            } else {
                return this.builder.toString();
            }
        }
    }

    /**
     * Every item is first reset to its initial name and the key "", so anything missing from
     * storage falls back to the defaults instead of to earlier choices.
     */
    private void loadPreferences() {
        this.active = true;
        int i = 0;
        while (true) {
            PickerItem[] pickerItemArr = this.items;
            if (i >= pickerItemArr.length) {
                break;
            }
            PickerItem pickerItem = pickerItemArr[i];
            pickerItem.reset();
            i++;
        }
        // Stored as "<active flag>|<tab-separated names>|<tab-separated format keys>"
        String data = SettingsDatabase.getInstance().getString(this.preferenceKey, "");
        if (data != null) {
            String[] values = data.split("\\|");
            // With fewer than two fields or fewer names than items, the reset defaults stay and
            // active stays true. Names not in SEPARATORS are skipped, so those items keep their
            // initial name.
            if (values.length >= 2) {
                String[] names = values[1].split("\t");
                if (names.length >= this.items.length) {
                    this.active = "1".equals(values[0]);
                    for (int i2 = 0; i2 < this.items.length; i2++) {
                        if (isSeparator(names[i2])) {
                            this.items[i2].setName(names[i2]);
                        }
                    }
                    // The split on "|" drops trailing empty strings, so a stored "1|.|" for one
                    // item with key "" yields only two fields and this step is skipped; the reset
                    // key "" already matches.
                    if (values.length >= 3) {
                        // The -1 limit keeps trailing empty keys, so "2\t" splits into "2" and ""
                        // and still covers two items.
                        String[] vs = values[2].split("\t", -1);
                        if (vs.length >= this.items.length) {
                            for (int i3 = 0; i3 < this.items.length; i3++) {
                                this.items[i3].getFormat().setKey(vs[i3]);
                            }
                        }
                    }
                }
            }
        }
        // Applied last, so a stored off flag never disables a button that cannot be turned off.
        if (!this.turnOffEnabled) {
            this.active = true;
        }
    }

    /**
     * Writes the layout that loadPreferences reads. Example: items named "." and "*" with keys "2"
     * and "" give "1|.\t*|2\t".
     */
    private void savePreferences() {
        String namePrefStr = "";
        String formatPrefStr = "";
        for (int i = 0; i < this.items.length; i++) {
            if (i > 0) {
                namePrefStr = namePrefStr + "\t";
                formatPrefStr = formatPrefStr + "\t";
            }
            namePrefStr = namePrefStr + this.items[i].getName();
            formatPrefStr = formatPrefStr + this.items[i].getFormat().getKey();
        }
        String prefStr = (this.active ? "1" : "0") + "|" + namePrefStr + "|" + formatPrefStr;
        SettingsDatabase.getInstance().putString(this.preferenceKey, prefStr);
    }

    private void showDialog() {
        if (this.items == null) {
            Logger.debug(this, "showDialog: mItems is not initialized");
            return;
        }
        Context context = getContext();
        AlertDialogController dlg = new AlertDialogController(context);
        LinearLayout customViewLv = new LinearLayout(context);
        // Vertical column (orientation 1), centred horizontally (gravity 1), holding the title
        // preview, the item row and the on/off row.
        customViewLv.setOrientation(1);
        customViewLv.setGravity(1);
        int padding = ResourceUtils.dpToPx(context, 16);
        int padding_candidate = ResourceUtils.dpToPx(context, 48);
        final TextView tv_title = ViewUtils.createGravityTextView(context, 1);
        ViewUtils.setTextSizePx(tv_title, ResourceUtils.spToPx(context, 24));
        customViewLv.addView(tv_title);
        final LinearLayout mainLv = new LinearLayout(context);
        mainLv.setOrientation(0);
        mainLv.setPadding(0, padding, 0, padding);
        customViewLv.addView(mainLv, new LinearLayout.LayoutParams(-2, -2));
        // WRAP_CONTENT (-2) sizes with weight 1, shared by every view in the horizontal item row
        // so they split its width.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2, 1.0f);
        int count = this.items.length;
        // Indexed like items, so the click listeners, which read the index from the view tag, can
        // update the matching view.
        final TextView[] nameViews = new TextView[count];
        final TextView[] valueTextViews = new TextView[count];
        View.OnClickListener nameClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object tagObj = v.getTag();
                if (tagObj instanceof Integer) {
                    int index = ((Integer) tagObj).intValue();
                    ComplexPickerButton.this.showSeparatorPopup(v, ComplexPickerButton.this.items[index], nameViews[index], tv_title);
                }
            }
        };
        View.OnClickListener formatClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object tagObj = v.getTag();
                if (tagObj instanceof Integer) {
                    int index = ((Integer) tagObj).intValue();
                    ComplexPickerButton.this.showFormatPopup(v, ComplexPickerButton.this.items[index], valueTextViews[index], tv_title);
                }
            }
        };
        for (int i = 0; i < count; i++) {
            PickerItem item = this.items[i];
            // Snapshot taken before any popup edits, so the dismiss listener can roll back to it.
            item.save();
            AppCompatButton nameView = ViewUtils.createButton(context);
            nameView.setSingleLine(true);
            nameView.setMinimumWidth(padding_candidate);
            nameView.setText(item.getDisplayName());
            nameView.setTag(Integer.valueOf(i));
            nameView.setOnClickListener(nameClickListener);
            mainLv.addView(nameView, params);
            nameViews[i] = nameView;
            TextView valueTextView;
            // Only a format with more than one choice gets a clickable button showing the format's
            // name; a single-choice format gets plain centred text (gravity 17) with the formatted
            // value.
            if (item.getFormat().getCount() > 1) {
                valueTextView = ViewUtils.createButton(context);
                valueTextView.setTag(Integer.valueOf(i));
                valueTextView.setOnClickListener(formatClickListener);
                valueTextView.setText(item.getFormatText(true));
            } else {
                valueTextView = ViewUtils.createGravityTextView(context, 17);
                valueTextView.setText(item.getFormatText(false));
            }
            valueTextView.setSingleLine(true);
            valueTextView.setMinimumWidth(padding_candidate);
            mainLv.addView(valueTextView, params);
            valueTextViews[i] = valueTextView;
        }
        LinearLayout buttonLv = new LinearLayout(context);
        buttonLv.setOrientation(0);
        // VISIBLE (0) or GONE (8): without turnOffEnabled the user has no way to change active.
        buttonLv.setVisibility(this.turnOffEnabled ? 0 : 8);
        customViewLv.addView(buttonLv);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
        final Button onButton = ViewUtils.createButton(context);
        onButton.setSingleLine(true);
        onButton.setText(ResourceUtils.getString(context, 88));
        onButton.setSelected(this.active);
        buttonLv.addView(onButton, buttonParams);
        final Button offButton = ViewUtils.createButton(context);
        offButton.setSingleLine(true);
        offButton.setText(ResourceUtils.getString(context, 89));
        offButton.setSelected(!this.active);
        buttonLv.addView(offButton, buttonParams);
        // On and off act as a radio pair that only changes view state; active is read from
        // onButton only when the dialog is confirmed.
        onButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButton.setSelected(true);
                offButton.setSelected(false);
                tv_title.setEnabled(true);
                ViewUtils.setEnabledRecursive(mainLv, true);
            }
        });
        offButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButton.setSelected(false);
                offButton.setSelected(true);
                tv_title.setEnabled(false);
                ViewUtils.setEnabledRecursive(mainLv, false);
            }
        });
        // The initial preview and enabled state follow the current active flag.
        tv_title.setText(buildPreview());
        tv_title.setEnabled(onButton.isSelected());
        ViewUtils.setEnabledRecursive(mainLv, onButton.isSelected());
        dlg.setButtonText(1, ResourceUtils.getString(context, 52));
        dlg.setButtonText(0, ResourceUtils.getString(context, 54));
        dlg.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController dialog, int which) {
                dialog.dismiss();
                // Button 0 applies the edit: active comes from the on button, the items are
                // snapshotted again, the label is refreshed and the string is stored when a key
                // exists. Any other button only dismisses.
                if (which == 0) {
                    ComplexPickerButton.this.active = onButton.isSelected();
                    for (int i = 0; i < ComplexPickerButton.this.items.length; i++) {
                        ComplexPickerButton.this.items[i].save();
                    }
                    ComplexPickerButton.this.updateText();
                    if (ComplexPickerButton.this.preferenceKey != null) {
                        ComplexPickerButton.this.savePreferences();
                    }
                }
            }
        });
        // Reverts unconfirmed changes; after a confirmed edit the saved state is the current one.
        dlg.setDismissListener(new AlertDialogController.OnDismissListener() {
            @Override
            public void onDismiss(AlertDialogController dialog) {
                for (int i = 0; i < ComplexPickerButton.this.items.length; i++) {
                    ComplexPickerButton.this.items[i].restore();
                }
                ComplexPickerButton.this.updateText();
            }
        });
        dlg.setCustomView(customViewLv);
        dlg.show();
    }

    /**
     * Lists every separator as a button tagged with the raw separator, with "*" shown blank.
     * Picking one renames the item at once and refreshes its name button and the preview title;
     * nothing is stored until the dialog is confirmed.
     */
    private void showSeparatorPopup(View anchorView, final PickerItem item, final TextView nameView, final TextView titleView) {
        Context context = getContext();
        final DropdownPopup popup = new DropdownPopup(context);
        LinearLayout contentLv = new LinearLayout(context);
        contentLv.setOrientation(1);
        int padding_candidate = ResourceUtils.dpToPx(context, 80);
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismissWindow();
                Object tagObj = v.getTag();
                if (tagObj instanceof String) {
                    String tag = (String) tagObj;
                    item.setName(tag);
                    nameView.setText(item.getDisplayName());
                    titleView.setText(ComplexPickerButton.this.buildPreview());
                }
            }
        };
        for (int i = 0; i < SEPARATORS.length; i++) {
            AppCompatButton iv = ViewUtils.createButton(context);
            iv.setSingleLine(true);
            iv.setMinimumWidth(padding_candidate);
            iv.setText("*".equals(SEPARATORS[i]) ? "" : SEPARATORS[i]);
            iv.setTag(String.valueOf(SEPARATORS[i]));
            iv.setOnClickListener(clickListener);
            contentLv.addView(iv);
        }
        popup.setContentView(contentLv);
        popup.showDropDown(anchorView);
    }

    /**
     * Builds one button per format choice, labelled by getLabelAt and tagged with its key. Picking
     * one sets the key, which also moves the format's index, then refreshes the value button and
     * the preview.
     */
    private void showFormatPopup(View anchorView, final PickerItem item, final TextView valueTextView, final TextView titleView) {
        Context context = getContext();
        final DropdownPopup popup = new DropdownPopup(context);
        LinearLayout contentLv = new LinearLayout(context);
        contentLv.setOrientation(1);
        int padding_candidate = ResourceUtils.dpToPx(context, 80);
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismissWindow();
                Object tagObj = v.getTag();
                if (tagObj instanceof String) {
                    String tag = (String) tagObj;
                    item.getFormat().setKey(tag);
                    valueTextView.setText(item.getFormatText(true));
                    titleView.setText(ComplexPickerButton.this.buildPreview());
                }
            }
        };
        ValueFormat format = item.getFormat();
        int count = format.getCount();
        for (int i = 0; i < count; i++) {
            AppCompatButton iv = ViewUtils.createButton(context);
            iv.setSingleLine(true);
            iv.setMinimumWidth(padding_candidate);
            iv.setText(format.getLabelAt(i));
            iv.setTag(format.getKeyAt(i));
            iv.setOnClickListener(clickListener);
            contentLv.addView(iv);
        }
        popup.setContentView(contentLv);
        popup.showDropDown(anchorView);
    }

    /**
     * Example: items ("*", 5, key "2") and ("-", 3, key "") give "05-3" when useFormatName is
     * false, and "##" + "-#" = "##-#" when it is true.
     */
    private void updateText() {
        if (this.active) {
            this.builder.delete(0, this.builder.length());
            for (int i = 0; i < this.items.length; i++) {
                this.builder.append(this.items[i].getButtonText(this.useFormatName));
            }
            setText(this.builder.toString());
            return;
        }
        setText("🚫");
    }

    /**
     * Empty while inactive or before items are set; otherwise the same text the dialog title
     * previews.
     */
    public String getSuffix() {
        PickerItem[] pickerItemArr;
        if (!this.active || (pickerItemArr = this.items) == null) {
            return "";
        }
        return buildPreview();
    }

    /**
     * Replaces the items and the key, loads stored choices only for a non-null key, then refreshes
     * the label by walking the items.
     */
    public void setItems(PickerItem[] items, String preferenceKey) {
        this.items = items;
        this.preferenceKey = preferenceKey;
        if (preferenceKey != null) {
            loadPreferences();
        }
        updateText();
    }

    /**
     * Disabling also forces active to true, while enabling leaves active unchanged; neither
     * refreshes the label.
     */
    public void setTurnOffEnabled(boolean enabled) {
        this.turnOffEnabled = enabled;
        if (!enabled) {
            this.active = true;
        }
    }

    /**
     * Takes effect at the next updateText, which runs in setItems and after a confirmed or
     * dismissed dialog.
     */
    public void setUseFormatNameForButtonText(boolean value) {
        this.useFormatName = value;
    }

    /**
     * Holds one separator name, a value and its format in three name states: initialName for
     * reset, name for the live edit, and savedName with savedFormatKey as the snapshot that
     * restore returns to.
     */
    public static class PickerItem {

        private final String initialName;

        private String name;

        private Object value;

        private ValueFormat format;

        private String savedName;

        private String savedFormatKey;

        public PickerItem(String name, Object value, ValueFormat format) {
            this.initialName = name;
            this.name = name;
            this.value = value;
            this.format = format;
            // Until the first save, restore returns the initial name and the key "".
            this.savedName = name;
            this.savedFormatKey = "";
        }

        public void save() {
            this.savedName = this.name;
            this.savedFormatKey = this.format.getKey();
        }

        /**
         * A name of "*" adds nothing, so only the format text appears.
         */
        public String getButtonText(boolean isButton) {
            if ("*".equals(this.name)) {
                return getFormatText(isButton);
            }
            return this.name + getFormatText(isButton);
        }

        public String getName() {
            return this.name;
        }

        public String getDisplayName() {
            return "*".equals(this.name) ? "" : this.name;
        }

        /**
         * Formats the item's own value, so the value's type must match the format: Integer for
         * NumericFormat, String for TextFormat.
         */
        public String getPreviewText() {
            return formatValue(this.value);
        }

        public String formatValue(Object value) {
            if ("*".equals(this.name)) {
                return this.format.formatValue(value);
            }
            return this.name + this.format.formatValue(value);
        }

        public String getFormatText(boolean isButton) {
            return isButton ? this.format.getSelectedName() : this.format.formatValue(this.value);
        }

        public ValueFormat getFormat() {
            return this.format;
        }

        /**
         * The key "" selects index 0, the unpadded choice of NumericFormat and the only choice of
         * TextFormat.
         */
        public void reset() {
            this.name = this.initialName;
            this.format.setKey("");
        }

        public void restore() {
            this.name = this.savedName;
            this.format.setKey(this.savedFormatKey);
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    /**
     * Keeps a selected key and the index that indexOf derives from it; setKey is the only place
     * either changes, so the two stay in step. Subclasses supply the choices by index.
     */
    public abstract static class ValueFormat {

        private String key = "";

        /**
         * Index 0 until the first setKey; formatValue and getSelectedName both read it.
         */
        private int index = 0;

        protected abstract int indexOf(String key);

        public final String getKey() {
            return this.key;
        }

        public abstract int getCount();

        public abstract String getLabelAt(int index);

        public abstract String getKeyAt(int index);

        public final String getSelectedName() {
            return getNameAt(this.index);
        }

        public abstract String getNameAt(int index);

        protected abstract String formatAt(int index, Object value);

        public final String formatValue(Object value) {
            return formatAt(this.index, value);
        }

        public final void setKey(String key) {
            this.key = key;
            this.index = indexOf(key);
        }
    }

    /**
     * Five zero-padding choices, indexed in parallel across keys, names, examples and formats.
     * Example: key "3" gives index 2, name "###", label "###  -  007", and the value 7 formats as
     * "007".
     */
    public static class NumericFormat extends ValueFormat {

        private String[] keys = {"", "2", "3", "4", "5"};

        private String[] names = {"#", "##", "###", "####", "#####"};

        private String[] examples = {"7", "07", "007", "0007", "00007"};

        private String[] formats = {"%d", "%02d", "%03d", "%04d", "%05d"};

        /**
         * Unknown keys fall back to index 0, the unpadded "%d".
         */
        @Override
        protected int indexOf(String v) {
            int ret = 0;
            while (true) {
                String[] strArr = this.keys;
                if (ret < strArr.length) {
                    if (strArr[ret].equals(v)) {
                        return ret;
                    }
                    ret++;
                } else {
                    return 0;
                }
            }
        }

        @Override
        public int getCount() {
            return this.keys.length;
        }

        @Override
        public String getLabelAt(int index) {
            if (index < 0 || index >= this.names.length) {
                return "???";
            }
            return this.names[index] + "  -  " + this.examples[index];
        }

        @Override
        public String getKeyAt(int index) {
            if (index >= 0) {
                String[] strArr = this.keys;
                if (index < strArr.length) {
                    return strArr[index];
                }
            }
            return "";
        }

        @Override
        public String getNameAt(int start) {
            if (start >= 0) {
                String[] strArr = this.names;
                if (start < strArr.length) {
                    return strArr[start];
                }
            }
            return "???";
        }

        @Override
        protected String formatAt(int index, Object value) {
            return formatNumber(index, (Integer) value);
        }

        /**
         * Locale.US keeps plain ASCII digits whatever the device locale.
         */
        protected String formatNumber(int index, Integer value) {
            return String.format(Locale.US, this.formats[index], value);
        }
    }

    /**
     * A single choice that returns the value text unchanged; every key maps to index 0, and with a
     * count of 1 the dialog shows plain text instead of a format button.
     */
    public static class TextFormat extends ValueFormat {

        @Override
        protected int indexOf(String v) {
            return 0;
        }

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public String getLabelAt(int index) {
            return "";
        }

        @Override
        public String getKeyAt(int index) {
            return "";
        }

        @Override
        public String getNameAt(int start) {
            return "";
        }

        @Override
        protected String formatAt(int index, Object value) {
            return formatText(index, (String) value);
        }

        protected String formatText(int index, String value) {
            return value;
        }
    }
}
