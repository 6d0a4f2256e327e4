/*
 * Holds the metadata edit fields of one form in registration order and keeps their text,
 * visibility and stored state in step. addEntry returns each entry's position, which the other
 * methods take as pos, and paired counterpart and offset fields are found by matching
 * MetadataField objects by identity. load sets the preference key and the first selectable
 * position; showPicker and refreshVisibility do nothing until it has run. Chosen names hide empty
 * or invalid fields from that position on. buildDisplayText turns the current texts into a
 * bold-label, indented-value summary in one of three formats.
 */
package app.activity;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;
import android.text.style.StyleSpan;
import android.view.View;

import androidx.core.util.Pair;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;

import androidx.collection.ArraySet;
import app.exif.DateTimeParser;
import app.exif.ImageMetadata;
import lib.widget.AlertDialogController;
import lib.widget.ButtonBar;
import lib.widget.CheckableListAdapter;
import lib.widget.ViewUtils;
import app.stringkeys.ResourceUtils;
import app.database.SettingsDatabase;
import app.database.SettingsDatabase.PresetEntry;

public class MetadataFieldGroup {
    /**
     * Raw list of FieldEntry objects. The list index is the position handed out by addEntry and
     * expected by every pos parameter.
     */
    private final ArrayList entries = new ArrayList();
    /**
     * Stays -1 until load runs. Entries at or after this index are the ones offered in the picker
     * and subject to hiding.
     */
    private int startIndex = -1;
    /**
     * Settings key under which the chosen names are stored as one comma-separated string.
     */
    private String key;
    /**
     * Names left unchecked in the picker; these fields are hidden while their value is empty or
     * invalid.
     */
    private ArraySet<String> selectedNames;
    /**
     * Optional view whose selected state shows whether any name is chosen.
     */
    private View toggleView;

    /**
     * Appends the label in bold, a newline, then the content indented by indentPx on its first and
     * following lines, then another newline. An empty label or content still leaves its newline,
     * e.g. label "Artist" with content "A" gives "Artist\nA\n".
     */
    private static void appendSection(SpannableStringBuilder ssb, String label, String content, int indentPx) {
        if (label.length() > 0) {
            int s = ssb.length();
            ssb.append(label);
            ssb.setSpan(new StyleSpan(Typeface.BOLD), s, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        ssb.append('\n');
        if (content.length() > 0) {
            int s = ssb.length();
            ssb.append(content);
            ssb.setSpan(new LeadingMarginSpan.Standard(indentPx, indentPx), s, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        ssb.append('\n');
    }

    /**
     * One registered field with its input layout and the two views whose visibility is switched
     * together.
     */
    private static class FieldEntry {
        ImageMetadata.MetadataField field;
        TextInputLayout layout;
        View primaryView;
        View secondaryView;
    }

    /**
     * Returns the position of the entry whose field is the very object returned by getOffsetEntry.
     * Returns -1 when pos is out of range, there is no offset entry, or that entry was never
     * registered. The scan is linear over all entries.
     */
    private int findPairIndex(int pos) {
        if (pos < 0 || pos >= entries.size()) return -1;
        ImageMetadata.MetadataField offsetEntry = ((FieldEntry) entries.get(pos)).field.getOffsetEntry();
        if (offsetEntry == null) return -1;
        for (int i = 0; i < entries.size(); i++) {
            if (((FieldEntry) entries.get(i)).field == offsetEntry) return i;
        }
        return -1;
    }

    public int addEntry(ImageMetadata.MetadataField field, TextInputLayout layout, View primaryView, View secondaryView) {
        var e = new FieldEntry();
        e.field = field;
        e.layout = layout;
        e.primaryView = primaryView;
        e.secondaryView = secondaryView;
        entries.add(e);
        return entries.size() - 1;
    }

    /**
     * Copies every input's untrimmed text into its field as the edited value.
     */
    public void saveAll() {
        int size = entries.size();
        for (int i = 0; i < size; i++) {
            FieldEntry e = (FieldEntry) entries.get(i);
            e.field.setEditedValue(e.layout.getEditText().getText().toString());
        }
    }

    /**
     * Trimmed text of the offset entry paired with pos, or an empty string when none is
     * registered.
     */
    public String getCompanionText(int pos) {
        int pi = findPairIndex(pos);
        if (pi >= 0) {
            return ((FieldEntry) entries.get(pi)).layout.getEditText().getText().toString().trim();
        }
        return "";
    }

    /**
     * Same identity lookup as findPairIndex but through getCounterpart. Returns that entry's
     * trimmed text, or an empty string when pos is out of range or nothing matches.
     */
    public String getPairedText(int pos) {
        if (pos < 0 || pos >= entries.size()) return "";
        ImageMetadata.MetadataField pairField = ((FieldEntry) entries.get(pos)).field.getCounterpart();
        if (pairField == null) return "";
        for (int i = 0; i < entries.size(); i++) {
            if (((FieldEntry) entries.get(i)).field == pairField) {
                return ((FieldEntry) entries.get(i)).layout.getEditText().getText().toString().trim();
            }
        }
        return "";
    }

    public void load(String prefKey, int startFrom) {
        key = prefKey;
        startIndex = startFrom;
        // A fresh set on each load, so names from an earlier load don't carry over.
        selectedNames = new ArraySet<String>();
        var hiddenSet = new ArraySet<String>();
        int size = entries.size();
        for (int i = startIndex; i < size; i++) {
            hiddenSet.add(((FieldEntry) entries.get(i)).field.getName());
        }
        // Keep only the stored names that belong to the selectable fields
        var names = SettingsDatabase.getInstance().getString(key, "").split(",");
        for (String name : names) {
            if (hiddenSet.contains(name)) {
                selectedNames.add(name);
            }
        }
        if (toggleView != null) {
            // Marks the toggle selected when at least one name is chosen.
            toggleView.setSelected(!selectedNames.isEmpty());
        }
        refreshVisibility();
    }

    /**
     * formatType 0 lists fields with tag info plus a Gps summary. 1 lists IPTC tags plus date and
     * time pairs from DateTimeOriginal. 2 lists XMP properties plus Gps pairs. Any other value
     * gives an empty result. Fields whose validated value is empty are skipped.
     */
    public SpannableStringBuilder buildDisplayText(Context context, int formatType) {
        // 16dp converted to pixels so the indent scales with screen density.
        int indentPx = ResourceUtils.dpToPx(context, 16);
        SpannableStringBuilder result = new SpannableStringBuilder();

        int size = entries.size();
        for (int i = 0; i < size; i++) {
            FieldEntry e = (FieldEntry) entries.get(i);
            TextInputLayout layout = e.layout;
            ImageMetadata.MetadataField entry = e.field;
            String name = entry.getName();
            if (formatType == 0) {
                if (entry.hasTagInfo()) {
                    // Validation receives the counterpart's text, so each field is checked
                    // together with its pair.
                    String companion = getPairedText(i);
                    String val = entry.validateValue(layout.getEditText().getText().toString().trim(), companion);
                    if (!val.isEmpty()) {
                        // The three date fields have any sub-second part moved into a suffix, e.g.
                        // a split part "123" becomes " (+123ms)". If splitSubSeconds returns
                        // false, the field is left out entirely.
                        if ("DateTime".equals(name) || "DateTimeOriginal".equals(name) || "DateTimeDigitized".equals(name)) {
                            var split = new String[]{"", ""};
                            if (DateTimeParser.splitSubSeconds(val, split)) {
                                String appended = split[0];
                                if (split[1].length() > 0) appended = appended + " (+" + split[1] + "ms)";
                                appendSection(result, entry.getTagName(), appended, indentPx);
                            }
                        } else {
                            appendSection(result, entry.getTagName(), val, indentPx);
                        }
                    }
                } else if ("Gps".equals(name)) {
                    String val = layout.getEditText().getText().toString().trim();
                    if (val.length() > 0) {
                        var exifPairs = ImageMetadata.readExifSummary(val);
                        if (exifPairs != null) {
                            for (Pair p : (ArrayList<Pair>) exifPairs)
                                appendSection(result, (String) p.first, (String) p.second, indentPx);
                        }
                    }
                }
            } else if (formatType == 1) {
                ImageMetadata.IptcTag iptcTag = entry.getIptcTag();
                if (iptcTag != null) {
                    String companion = getPairedText(i);
                    String val = entry.validateValue(layout.getEditText().getText().toString().trim(), companion);
                    if (!val.isEmpty()) {
                        appendSection(result, iptcTag.iptcType.label, val, indentPx);
                    }
                } else if ("DateTimeOriginal".equals(name)) {
                    String companion = getPairedText(i);
                    String val = entry.validateValue(layout.getEditText().getText().toString().trim(), companion);
                    if (!val.isEmpty()) {
                        var split = new String[]{"", ""};
                        if (DateTimeParser.splitSubSeconds(val, split)) {
                            String offset = getCompanionText(i);
                            // An invalid offset is left out
                            String validOffset = "";
                            // An empty offset passes through unchanged, so both empty and invalid
                            // offsets end up as an empty string.
                            if (offset.isEmpty() || DateTimeParser.isValidOffset(offset)) {
                                validOffset = offset;
                            }
                            var iptcPairs = ImageMetadata.buildDateTimePairs(split, validOffset);
                            if (iptcPairs != null) {
                                for (Pair p : (ArrayList<Pair>) iptcPairs)
                                    appendSection(result, (String) p.first, (String) p.second, indentPx);
                            }
                        }
                    }
                }
            } else if (formatType == 2) {
                ImageMetadata.XmpProperty xmpProp = entry.getXmpProperty();
                if (xmpProp != null) {
                    // XMP values combine the field text with both its counterpart's text and its
                    // offset entry's text.
                    String resolved = entry.resolveWithOffset(layout.getEditText().getText().toString().trim(), getPairedText(i), getCompanionText(i));
                    if (!resolved.isEmpty()) {
                        appendSection(result, xmpProp.name, resolved, indentPx);
                    }
                } else if ("Gps".equals(name)) {
                    String gpsVal = layout.getEditText().getText().toString().trim();
                    if (gpsVal.length() > 0) {
                        var xmpGpsPairs = ImageMetadata.buildGpsPairs(gpsVal);
                        if (xmpGpsPairs != null) {
                            for (Pair p : (ArrayList<Pair>) xmpGpsPairs)
                                appendSection(result, (String) p.first, (String) p.second, indentPx);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Only text-kind fields accept the value. A registered offset entry receives offset at the
     * same time, even when offset is empty.
     */
    public void setValueAt(int pos, String val, String offset) {
        if (pos < 0 || pos >= entries.size()) return;
        FieldEntry e = (FieldEntry) entries.get(pos);
        if (!e.field.isTextKind()) return;
        e.layout.getEditText().setText(val);
        int pi = findPairIndex(pos);
        if (pi >= 0) ((FieldEntry) entries.get(pi)).layout.getEditText().setText(offset);
    }

    /**
     * Applies setValueAt's rule to each registered entry in list order.
     */
    public void setValuesAll(String val, String offset) {
        int size = entries.size();
        for (int i = 0; i < size; i++) {
            FieldEntry e = (FieldEntry) entries.get(i);
            if (!e.field.isTextKind()) continue;
            e.layout.getEditText().setText(val);
            int pi = findPairIndex(i);
            if (pi >= 0) ((FieldEntry) entries.get(pi)).layout.getEditText().setText(offset);
        }
    }

    /**
     * Fields with no stored string keep their current text. Visibility is recomputed because the
     * text may have changed.
     */
    public void restoreFrom(PresetEntry item) {
        int size = entries.size();
        for (int i = 0; i < size; i++) {
            FieldEntry e = (FieldEntry) entries.get(i);
            String stored = item.getString(e.field.getName(), null);
            if (stored != null) e.layout.getEditText().setText(stored);
        }
        refreshVisibility();
    }

    /**
     * Sets text only on offset-kind fields; other and out-of-range positions are ignored.
     */
    public void setFieldText(int pos, String value) {
        if (pos >= 0 && pos < entries.size()) {
            FieldEntry e = (FieldEntry) entries.get(pos);
            if (e.field.isOffsetKind()) e.layout.getEditText().setText(value);
        }
    }

    /**
     * Puts each field's original value back, then recomputes visibility.
     */
    public void resetValues() {
        int size = entries.size();
        for (int i = 0; i < size; i++) {
            FieldEntry e = (FieldEntry) entries.get(i);
            e.layout.getEditText().setText(e.field.getOriginalValue());
        }
        refreshVisibility();
    }

    /**
     * Stores each field's untrimmed text under its name, which is the key restoreFrom reads, plus
     * its label as extra data under the same name.
     */
    public void saveTo(Context context, PresetEntry item) {
        int size = entries.size();
        for (int i = 0; i < size; i++) {
            FieldEntry e = (FieldEntry) entries.get(i);
            String name = e.field.getName();
            item.putString(name, e.layout.getEditText().getText().toString());
            item.addExtra(name, e.field.getLabel(context));
        }
    }

    public void setToggleViewRef(View tv) {
        this.toggleView = tv;
    }

    /**
     * Lists the selectable fields as checkable items, where checked means always shown. Confirming
     * with button 0 stores the unchecked ones as the chosen names.
     */
    public void showPicker(Context context) {
        if (startIndex < 0 || selectedNames == null) return;
        var dialog = new AlertDialogController(context);
        var adapter = new FieldListAdapter(entries, startIndex, selectedNames);
        var recyclerView = ViewUtils.createHorizontalRecyclerView(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
        var buttonBar = new ButtonBar(context);
        buttonBar.addImageButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If hasCheckedItems is true, every item is unchecked; otherwise every item is
                // checked.
                adapter.setAllChecked(!adapter.hasCheckedItems());
            }
        });
        dialog.setButtonText(1, ResourceUtils.getString(context, 52));
        dialog.setButtonText(0, ResourceUtils.getString(context, 54));
        dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController ctrl, int id) {
                ctrl.dismiss();
                // The dialog closes for either button, but only button 0 saves.
                if (id == 0) {
                    selectedNames.clear();
                    var sb = "";
                    // Rebuilds the stored list from scratch: unchecked A and C store "A,C" and
                    // make exactly those names chosen, and with nothing unchecked an empty string
                    // is stored.
                    for (Object obj : adapter.getUncheckedItems()) {
                        var fld = (ImageMetadata.MetadataField) obj;
                        var fieldName = fld.getName();
                        if (!sb.isEmpty()) {
                            sb += ",";
                        }
                        sb += fieldName;
                        selectedNames.add(fieldName);
                    }
                    SettingsDatabase.getInstance().putString(key, sb);
                    if (toggleView != null) {
                        toggleView.setSelected(!selectedNames.isEmpty());
                    }
                    refreshVisibility();
                }
            }
        });
        dialog.setCustomView(recyclerView);
        dialog.addExtraView(buttonBar, true);
        dialog.setSize(420, 0);
        dialog.show();
    }

    /**
     * Only positions from startIndex on are touched. A field is hidden when its name is chosen and
     * its text is empty or invalid, and shown otherwise, so clearing a chosen field hides it at
     * the next refresh.
     */
    public void refreshVisibility() {
        if (startIndex < 0 || selectedNames == null) return;
        int size = entries.size();
        for (int j = startIndex; j < size; j++) {
            FieldEntry e = (FieldEntry) entries.get(j);
            // Selected fields are hidden while their value is empty or invalid
            int vis = selectedNames.contains(e.field.getName())
                    && e.field.isEmptyOrInvalid(e.layout.getEditText().getText().toString())
                    ? View.GONE : View.VISIBLE;
            e.primaryView.setVisibility(vis);
            e.secondaryView.setVisibility(vis);
        }
    }

    /**
     * Picker items are built from entries starting at startIndex. Each item starts checked when
     * its name is not among the chosen names.
     */
    private static class FieldListAdapter extends CheckableListAdapter {
        public FieldListAdapter(ArrayList entries, int startIndex, ArraySet<String> selectedNames) {
            int size = entries.size();
            for (int i = startIndex; i < size; i++) {
                ImageMetadata.MetadataField f = ((FieldEntry) entries.get(i)).field;
                addItem(f, !selectedNames.contains(f.getName()));
            }
        }

        @Override
        protected String getItemText(Context context, Object item) {
            return describeTag(context, (ImageMetadata.MetadataField) item);
        }

        /**
         * Item text is the field's context-dependent label.
         */
        protected String describeTag(Context context, ImageMetadata.MetadataField f) {
            return f.getLabel(context);
        }
    }

}
