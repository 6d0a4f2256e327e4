/*
 * Builds the save-option bar for an image and edits an ExportOptions record in place.
 * ExportOptions holds a flag bitmask for metadata blocks, the output format, an ICC profile id and
 * two densities, and converts them to and from an &-joined name=value string. The view shows a
 * size button, a format button, a settings button and, in batch mode, a density toggle and a
 * checkbox. Each opens a dialog or popup that writes into the shared ExportOptions and then calls
 * the matching update method to redraw labels. updateFormatText also forces format into the values
 * the mode allows and recomputes which buttons are enabled.
 */
package app.activity;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.resources3.DrawableIds;
import app.exif.ColorProfile;
import app.exif.ImageMetadata;
import app.exif.Resolution;
import app.curve.ImageInfo;
import lib.image.bitmap.LBitmapCodec;
import lib.widget.AlertDialogController;
import lib.widget.ButtonBar;
import lib.widget.CheckableListAdapter;
import lib.widget.DividerView;
import lib.widget.DropdownPopup;
import lib.widget.ViewUtils;
import app.filename.AppLinks;
import logging.Logger;
import app.stringkeys.ResourceUtils;
import units.DensityTable;
import numbers.FloatFormat;

public class ImageOptionsView extends LinearLayout {

    /**
     * Mutable option record shared by this view and the section builders. Every dialog and
     * checkbox writes into it directly, so the holder sees changes without a separate apply step.
     */
    public static class ExportOptions {
        public int format = 1;
        /**
         * 0x7fff sets bits 0 through 14, one bit for each flag named in toQueryString, so every
         * metadata block starts enabled.
         */
        public long flags = 0x7fff;
        public int iccProfile = 0;
        public boolean iccEnabled = true;
        /**
         * Snapshot used by saveFlags and restoreFlags. It starts at 0, so calling restoreFlags
         * before any saveFlags clears every flag.
         */
        private long savedFlags;

        /**
         * Slot 0 holds the density the user chose, and it is the one serialized as Jpeg.Density.
         * Slot 1 holds a density copied in by addSecondDensity. densityIndex becomes 1 only when
         * that copied density is set.
         */
        private int densityIndex = 0;
        private final Resolution[] densities = new Resolution[] {
                new Resolution(), new Resolution() };
        public boolean densityIgnoreSource;
        public boolean preserveDensity;
        public boolean updateNonEmptyOnly;

        public ExportOptions() {
            // Value 0 in unit 1 is the unset state. parseOptions restores the same pair when a
            // parsed density has unit 0, and updateSizeText shows it as a dash.
            densities[0].setValueWithUnit(0, 1);
            densityIgnoreSource = false;
            preserveDensity = true;
            updateNonEmptyOnly = true;
        }

        public Resolution currentDensity() {
            // With densityIgnoreSource set, slot 0 wins even when a source density was added;
            // otherwise densityIndex decides. Example: after addSecondDensity with a set value and
            // densityIgnoreSource false, this returns densities[1].
            int i = densityIgnoreSource ? 0 : densityIndex;
            return densities[i];
        }

        private String flagParam(String name, long value) {
            // Example: with flags 0x7fff, flagParam("Xmp", 4L) yields "Xmp=1"; with bit 4 cleared
            // it yields "Xmp=0".
            return name + "=" + (((flags & value) != 0) ? "1" : "0");
        }

        private void setFlag(String value, long flag) {
            // Only the exact text 1 sets the bit. The text 0, true, an empty value or anything
            // else clears it.
            if (value.equals("1")) {
                flags |= flag;
            } else {
                flags &= ~flag;
            }
        }

        /**
         * The adapter is seeded from the current flags, but flags change only when button 0 is
         * pressed. Button 1 only closes the dialog, so ticking or unticking items and then closing
         * leaves flags as they were.
         */
        private void showXmpDialog(Context context, Button pushButton) {
            final AlertDialogController dlg = new AlertDialogController(context);

            final XmpSectionAdapter adapter = new XmpSectionAdapter(context, flags);
            RecyclerView rview = ViewUtils.createHorizontalRecyclerView(context);
            rview.setLayoutManager(new LinearLayoutManager(context));
            rview.setAdapter(adapter);

            dlg.setButtonText(1, ResourceUtils.getString(context, 52));
            dlg.setButtonText(0, ResourceUtils.getString(context, 54));
            dlg.setButtonListener(new AlertDialogController.OnButtonClickListener() {
                @Override
                public void onClick2(AlertDialogController dialog, int which) {
                    dialog.dismiss3();
                    if (which == 0) {
                        // applyFlags replaces only bits 0x8 to 0x800, so the Exif, Iptc, GPano and
                        // top-level Xmp bits survive this dialog.
                        flags = adapter.applyFlags(flags);
                        updateXmpButton(pushButton);
                    }
                }
            });
            dlg.setCustomView(rview);
            dlg.setSize(420, 0);
            dlg.show();
        }

        private void updateXmpButton(Button button) {
            // bits 0x8..0x800 are the XMP sub-sections
            int count = Long.bitCount(flags & 0xff8L);
            // The mask 0xff8 covers nine bits, one for each adapter item. With the default 0x7fff
            // the button reads (9) and is selected; with nothing ticked it reads (0) and is not
            // selected.
            button.setText("(" + count + ")");
            button.setSelected(count > 0);
        }

        /**
         * Returns a self-contained block for the Exif flags and stores its detail TextView in
         * views[index], so the caller can fill it later with setTextOf. The main checkbox drives
         * bit 1 (Exif) and enables or disables the rest of the block. The second checkbox drives
         * bit 2 (Exif.Keep).
         */
        public View buildExifSection(Context context, View[] views, int index) {
            LinearLayout shell = new LinearLayout(context);
            shell.setOrientation(LinearLayout.VERTICAL);
            final int dpPad = ResourceUtils.dpToPx(context, 8);
            final int dpIndent = ResourceUtils.dpToPx(context, 32);
            LinearLayout.LayoutParams lParamsWrap = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            final CheckBox checkBoxMain = ViewUtils.createCheckBox(context);
            checkBoxMain.setText(ResourceUtils.getString(context, 382));
            shell.addView(checkBoxMain, lParamsWrap);

            final CheckBox checkBoxSub = ViewUtils.createCheckBox(context);
            checkBoxSub.setText(ResourceUtils.getString(context, 464));
            shell.addView(checkBoxSub, lParamsWrap);

            shell.addView(new DividerView(context));

            final TextView textDetail = ViewUtils.createStartAlignedTextView(context);
            textDetail.setLineSpacing(ResourceUtils.dpToPx(context, 6), 1f);
            textDetail.setPaddingRelative(dpIndent, dpPad, 0, 0);
            if (ResourceUtils.isRtl(context)) textDetail.setTextDirection(View.TEXT_DIRECTION_RTL);
            shell.addView(textDetail);
            views[index] = textDetail;

            final boolean flagExif = (flags & 1L) != 0;
            final boolean flagRetain = (flags & 2L) != 0;

            // setChecked runs before the listener is attached, so the initial state does not fire
            // it. That is why the enabled states are set by hand after the listener.
            checkBoxMain.setChecked(flagExif);
            checkBoxMain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    checkBoxSub.setEnabled(isChecked);
                    textDetail.setEnabled(isChecked);
                    if (isChecked) {
                        flags |= 1L;
                    } else {
                        flags &= ~1L;
                    }
                }
            });

            // The second checkbox and the detail text start enabled only when Exif is on, matching
            // what the main listener would have set.
            checkBoxSub.setEnabled(flagExif);
            textDetail.setEnabled(flagExif);
            checkBoxSub.setChecked(flagRetain);
            checkBoxSub.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        flags |= 2L;
                    } else {
                        flags &= ~2L;
                    }
                }
            });

            return shell;
        }

        /**
         * Same layout and wiring as buildExifSection, but on bits 0x2000 (Iptc) and 0x4000
         * (Iptc.Keep), with an extra switch that can lock the whole block.
         */
        public View buildIptcSection(Context context, View[] views, int index, boolean editable) {
            LinearLayout shell = new LinearLayout(context);
            shell.setOrientation(LinearLayout.VERTICAL);
            final int dpPad = ResourceUtils.dpToPx(context, 8);
            final int dpIndent = ResourceUtils.dpToPx(context, 32);
            LinearLayout.LayoutParams lParamsWrap = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            final CheckBox checkBoxMain = ViewUtils.createCheckBox(context);
            checkBoxMain.setText(ResourceUtils.getString(context, 382));
            shell.addView(checkBoxMain, lParamsWrap);

            final CheckBox checkBoxSub = ViewUtils.createCheckBox(context);
            checkBoxSub.setText(ResourceUtils.getString(context, 464));
            shell.addView(checkBoxSub, lParamsWrap);

            shell.addView(new DividerView(context));

            final TextView textDetail = ViewUtils.createStartAlignedTextView(context);
            textDetail.setLineSpacing(ResourceUtils.dpToPx(context, 6), 1f);
            textDetail.setPaddingRelative(dpIndent, dpPad, 0, 0);
            if (ResourceUtils.isRtl(context)) textDetail.setTextDirection(View.TEXT_DIRECTION_RTL);
            shell.addView(textDetail);
            views[index] = textDetail;

            final boolean flagIptc = (flags & 0x2000L) != 0;
            final boolean flagRetain = (flags & 0x4000L) != 0;

            checkBoxMain.setChecked(flagIptc);
            checkBoxMain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    checkBoxSub.setEnabled(isChecked);
                    textDetail.setEnabled(isChecked);
                    if (isChecked) {
                        flags |= 0x2000L;
                    } else {
                        flags &= ~0x2000L;
                    }
                }
            });

            checkBoxSub.setEnabled(flagIptc);
            textDetail.setEnabled(flagIptc);
            checkBoxSub.setChecked(flagRetain);
            checkBoxSub.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        flags |= 0x4000L;
                    } else {
                        flags &= ~0x4000L;
                    }
                }
            });

            // When the block is not editable, every control is disabled after the listeners are
            // wired. Because the main checkbox cannot be toggled, its listener can never re-enable
            // the second one. The two bits keep whatever they held.
            if (!editable) {
                checkBoxMain.setEnabled(false);
                checkBoxSub.setEnabled(false);
                textDetail.setEnabled(false);
            }
            return shell;
        }

        /**
         * XMP block. The main checkbox drives bit 4 (Xmp). Instead of a second checkbox, a button
         * opens showXmpDialog to pick the sub-section bits 0x8 to 0x800 and shows their count as
         * its text.
         */
        public View buildXmpSection(Context context, View[] views, int index) {
            LinearLayout shell = new LinearLayout(context);
            shell.setOrientation(LinearLayout.VERTICAL);
            final int dpPad = ResourceUtils.dpToPx(context, 8);
            final int dpIndent = ResourceUtils.dpToPx(context, 32);
            LinearLayout.LayoutParams lParamsWrap = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            final CheckBox checkBoxMain = ViewUtils.createCheckBox(context);
            checkBoxMain.setText(ResourceUtils.getString(context, 382));
            shell.addView(checkBoxMain, lParamsWrap);

            LinearLayout lineShell = new LinearLayout(context);
            lineShell.setOrientation(LinearLayout.HORIZONTAL);
            lineShell.setGravity(Gravity.CENTER_VERTICAL);
            lineShell.setPaddingRelative(dpIndent, 0, 0, 0);
            shell.addView(lineShell, lParamsWrap);

            final TextView textLabel = ViewUtils.createStartAlignedTextView(context);
            textLabel.setText(ResourceUtils.getString(context, 464));
            textLabel.setPaddingRelative(0, 0, dpPad, 0);
            LinearLayout.LayoutParams lWeight = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            lineShell.addView(textLabel, lWeight);

            final Button pushButton = ViewUtils.createPlainButton(context);
            Drawable drawableArrow = ResourceUtils.getDrawable(context, DrawableIds.ICON_DROPDOWN);
            pushButton.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, drawableArrow, null);
            pushButton.setCompoundDrawablePadding(ResourceUtils.dpToPx(context, 4));
            pushButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showXmpDialog(context, pushButton);
                }
            });
            lineShell.addView(pushButton, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Sets the initial count text; later updates come from the XMP dialog's button
            // listener.
            updateXmpButton(pushButton);

            shell.addView(new DividerView(context));

            final TextView textDetail = ViewUtils.createStartAlignedTextView(context);
            textDetail.setLineSpacing(ResourceUtils.dpToPx(context, 6), 1f);
            textDetail.setPaddingRelative(dpIndent, dpPad, 0, 0);
            if (ResourceUtils.isRtl(context)) textDetail.setTextDirection(View.TEXT_DIRECTION_RTL);
            shell.addView(textDetail);
            views[index] = textDetail;

            final boolean flagXmp = (flags & 4L) != 0;

            checkBoxMain.setChecked(flagXmp);
            checkBoxMain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    pushButton.setEnabled(isChecked);
                    textDetail.setEnabled(isChecked);
                    if (isChecked) {
                        flags |= 4L;
                    } else {
                        flags &= ~4L;
                    }
                }
            });

            // The sub-section button follows the Xmp bit just as the detail text does, so
            // sub-sections cannot be edited while XMP is off.
            pushButton.setEnabled(flagXmp);
            textDetail.setEnabled(flagXmp);

            return shell;
        }

        /**
         * Fills a detail view stored by one of the build*Section methods. The view must be a
         * TextView, or the cast throws ClassCastException.
         */
        public static void setTextOf(View view, CharSequence text) {
            TextView textView = (TextView) view;
            textView.setText(text);
        }

        /**
         * Puts back the flags from the last saveFlags call, discarding changes made since then by
         * the section checkboxes, the XMP dialog or the GPano box. It covers flags only: format,
         * ICC profile and densities are not restored.
         */
        public void restoreFlags() {
            flags = savedFlags;
        }

        public void saveFlags() {
            savedFlags = flags;
        }

        /**
         * Copies the source density into slot 1. If that density is set, currentDensity and
         * setDensity use slot 1 from then on, unless densityIgnoreSource is true. An unset copy
         * leaves densityIndex unchanged.
         */
        public void addSecondDensity(Resolution density2) {
            densities[1].copyFrom(density2);
            if (densities[1].isSet())
                densityIndex = 1;
        }

        /**
         * Writes Version=1, then the fifteen flags as 0 or 1 in bit order, then the ICC profile
         * name, the slot-0 density and the three booleans. parseOptions accepts these names in any
         * order.
         */
        public String toQueryString() {
            String query = "";
            query += "Version=1";

            query += "&" + flagParam("Exif", 1L);
            query += "&" + flagParam("Exif.Keep", 2L);
            query += "&" + flagParam("Xmp", 4L);
            query += "&" + flagParam("Xmp.Dc", 8L);
            query += "&" + flagParam("Xmp.XmpBasic", 16L);
            query += "&" + flagParam("Xmp.XmpRights", 32L);
            query += "&" + flagParam("Xmp.XmpMedia", 64L);
            query += "&" + flagParam("Xmp.Exif", 128L);
            query += "&" + flagParam("Xmp.Photoshop", 256L);
            query += "&" + flagParam("Xmp.CameraRaw", 512L);
            query += "&" + flagParam("Xmp.Iptc", 1024L);
            query += "&" + flagParam("Xmp.EtcAll", 2048L);
            query += "&" + flagParam("GPano", 4096L);
            query += "&" + flagParam("Iptc", 8192L);
            query += "&" + flagParam("Iptc.Keep", 16384L);
            query += "&IccProfile=" + ColorProfile.nameOf(iccProfile);

            // Only slot 0 is stored. setDensity keeps slot 0 in step with the last edit even when
            // slot 1 is active, so the edit is not lost here.
            query += "&Jpeg.Density=" + densities[0].serialize();
            query += "&Jpeg.DensityIgnoreSource=" + (densityIgnoreSource ? "1" : "0");

            query += "&Batch.PreserveDensity=" + (preserveDensity ? "1" : "0");
            query += "&Batch.UpdateNonEmptyOnly=" + (updateNonEmptyOnly ? "1" : "0");

            return query;
        }

        /**
         * Resets flags to 0x7fff first, so any flag missing from the query stays on. Other fields
         * keep their current values when their name is absent. Names are matched exactly, and
         * unknown names are ignored.
         */
        public void parseOptions(String query) {
            flags = 0x7fff; // default
            String[] params = query.split("&");
            for (String p : params) {
                p = p.trim();
                if (p.length() <= 0)
                    continue;
                // The first = splits name from value, so a value may itself contain =. A part with
                // no =, or with = as its first character (spos 0), is skipped.
                int spos = p.indexOf("=");
                if (spos > 0) {
                    String name = p.substring(0, spos).trim();
                    String value = p.substring(spos + 1).trim();
                    // Version is only checked for being a number. A bad value is logged and
                    // parsing goes on; the number itself is not used.
                    if (name.equals("Version")) {
                        try {
                            Integer.parseInt(value);
                        } catch (Exception ex) {
                            Logger.error(ex);
                        }
                    }
                    if (name.equals("Exif")) {
                        setFlag(value, 1L);
                    } else if (name.equals("Exif.Keep")) {
                        setFlag(value, 2L);
                    } else if (name.equals("Xmp")) {
                        setFlag(value, 4L);
                    } else if (name.equals("Xmp.Dc")) {
                        setFlag(value, 8L);
                    } else if (name.equals("Xmp.XmpBasic")) {
                        setFlag(value, 16L);
                    } else if (name.equals("Xmp.XmpRights")) {
                        setFlag(value, 32L);
                    } else if (name.equals("Xmp.XmpMedia")) {
                        setFlag(value, 64L);
                    } else if (name.equals("Xmp.Exif")) {
                        setFlag(value, 128L);
                    } else if (name.equals("Xmp.Photoshop")) {
                        setFlag(value, 256L);
                    } else if (name.equals("Xmp.CameraRaw")) {
                        setFlag(value, 512L);
                    } else if (name.equals("Xmp.Iptc")) {
                        setFlag(value, 1024L);
                    } else if (name.equals("Xmp.EtcAll")) {
                        setFlag(value, 2048L);
                    } else if (name.equals("GPano")) {
                        setFlag(value, 4096L);
                    } else if (name.equals("Iptc")) {
                        setFlag(value, 8192L);
                    } else if (name.equals("Iptc.Keep")) {
                        setFlag(value, 16384L);
                    } else if (name.equals("IccProfile")) {
                        iccProfile = ColorProfile.nameToId(value);
                    } else if (name.equals("Jpeg.Density")) {
                        // A density that parses with unit 0 is replaced by value 0 in unit 1, the
                        // same unset state the constructor uses.
                        densities[0].parse(value);
                        if (densities[0].getUnit() == 0)
                            densities[0].setValueWithUnit(0, 1);
                    } else if (name.equals("Jpeg.DensityIgnoreSource")) {
                        // As with setFlag, only the exact text 1 means true; any other value means
                        // false.
                        if (value.equals("1")) {
                            densityIgnoreSource = true;
                        } else {
                            densityIgnoreSource = false;
                        }
                    } else if (name.equals("Batch.PreserveDensity")) {
                        if (value.equals("1")) {
                            preserveDensity = true;
                        } else {
                            preserveDensity = false;
                        }
                    } else if (name.equals("Batch.UpdateNonEmptyOnly")) {
                        if (value.equals("1")) {
                            updateNonEmptyOnly = true;
                        } else {
                            updateNonEmptyOnly = false;
                        }
                    }
                }
            }
        }

        /**
         * Writes to the slot that currentDensity will read after this call. Example: with a source
         * density in slot 1 and ignoreSource false, both slot 1 and slot 0 receive ri, so
         * toQueryString saves the edit. With ignoreSource true, only slot 0 is written and slot 1
         * keeps the source value.
         */
        public void setDensity(Resolution ri, boolean ignoreSource) {
            this.densityIgnoreSource = ignoreSource;
            int index = ignoreSource ? 0 : densityIndex;
            this.densities[index].copyFrom(ri);
            if (index != 0) {
                densities[0].copyFrom(ri);
            }
        }

        /**
         * Checkable list of the nine XMP sub-sections, each tied to one bit from 0x8 to 0x800.
         * Items are added in bit order and pre-ticked from the flags passed in.
         */
        private static class XmpSectionAdapter extends CheckableListAdapter {
            public XmpSectionAdapter(Context context, long flags) {
                addItem(new XmpItem("Dublin Core - dc", 8L), ((flags & 8L) != 0));
                addItem(new XmpItem("XMP Basic - xmp", 16L), ((flags & 0x10L) != 0));
                addItem(new XmpItem("XMP Rights - xmpRights", 32L), ((flags & 0x20L) != 0));
                addItem(new XmpItem("XMP Media - xmpMM", 64L), ((flags & 0x40L) != 0));
                addItem(new XmpItem("EXIF - exif, tiff", 128L), ((flags & 0x80L) != 0));
                addItem(new XmpItem("Photoshop - photoshop", 256L), ((flags & 0x100L) != 0));
                addItem(new XmpItem("Camera Raw - crs", 512L), ((flags & 0x200L) != 0));
                addItem(new XmpItem("IPTC - Iptc4xmpCore, Iptc4xmpExt", 1024L), ((flags & 0x400L) != 0));
                addItem(new XmpItem(ResourceUtils.getString(context, 465), 2048L), ((flags & 0x800L) != 0));
            }

            /**
             * Pairs a display label with the single flag bit that item controls.
             */
            private static class XmpItem {
                public long flag;
                public String label;

                public XmpItem(String label, long flag) {
                    this.label = label;
                    this.flag = flag;
                }
            }

            @Override
            protected String getItemText(Context context, Object item) {
                return labelOf(context, (XmpItem) item);
            }

            protected String labelOf(Context context, XmpItem item) {
                return item.label;
            }

            /**
             * Clears all nine sub-section bits, then sets one bit for each ticked item, leaving
             * the other bits alone. Example: base 0x7fff with only the first and fifth items (0x8
             * and 0x80) ticked gives 0x7007 | 0x88 = 0x708F.
             */
            public long applyFlags(long baseFlags) {
                long flags = baseFlags;
                flags &= ~0xff8L;
                // The cast relies on getCheckedItems returning the XmpItem objects that the
                // constructor passed to addItem.
                for (XmpItem item : (ArrayList<XmpItem>) getCheckedItems())
                    flags |= item.flag;
                return flags;
            }
        }
    }

    /**
     * Fired from the settings dialog only when the ICC profile id actually changes as button 0 is
     * pressed.
     */
    public interface OptionChangeListener {
        void onChanged2();
    }

    private final ExportOptions options;
    private final Button sizeButton;
    /**
     * densityButton and batchCheckBox exist only in batch mode and are null otherwise. Every use
     * checks for null.
     */
    private final Button densityButton;
    private final CheckBox batchCheckBox;
    private final Button formatButton;
    /**
     * Source format of the image. Together with options.format, it decides in updateEnabledState
     * whether the size button is enabled. It stays UNKNOWN until setImageFormat is called.
     */
    private LBitmapCodec.ImageFormat imageFormat = LBitmapCodec.ImageFormat.UNKNOWN;
    private OptionChangeListener exifChangeListener;
    /**
     * May be null. It is passed to the metadata editor and used in the constructor to decide
     * whether metadata is editable.
     */
    private final ImageInfo colorProfile;
    /**
     * Selects which formats showFormatDialog offers and how updateFormatText normalizes
     * options.format.
     */
    private final int mode;

    /**
     * Edits a copy of the current density, so closing without pressing button 0 leaves options
     * untouched. The dialog has a number field, a unit button, one preset grid per unit stacked in
     * a FrameLayout, and a checkbox for densityIgnoreSource. The unit button's listeners share the
     * same copy.
     */
    private void showSizeDialog() {
        final Context context = getContext();
        final AlertDialogController dlg = new AlertDialogController(context);

        dlg.setButtonText(1, ResourceUtils.getString(context, 52));
        dlg.setButtonText(0, ResourceUtils.getString(context, 54));
        LinearLayout shell = new LinearLayout(context);
        shell.setOrientation(LinearLayout.VERTICAL);
        shell.setFocusableInTouchMode(true);

        LinearLayout layout1 = new LinearLayout(context);
        layout1.setOrientation(LinearLayout.HORIZONTAL);
        shell.addView(layout1);
        final Resolution resolution = new Resolution();
        resolution.copyFrom(options.currentDensity());
        LinearLayout.LayoutParams llParam = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);

        EditText input = ViewUtils.createNoSuggestionsEditText(context);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        ViewUtils.setImeAction(input, EditorInfo.IME_ACTION_DONE);
        // At most six digits, so the value read back always fits in an int.
        input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(6) });
        input.setText("" + resolution.getValue());
        ViewUtils.moveCursorToEndPosted(input);
        layout1.addView(input, llParam);

        final Button buttonUnit = ViewUtils.createPlainButton(context);
        layout1.addView(buttonUnit, llParam);

        // Shared by all preset buttons. The Integer tag is the value written into the field; a
        // view without an Integer tag is ignored.
        View.OnClickListener l0 = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Object tag = view.getTag();
                if (tag instanceof Integer) {
                    int density = ((Integer) tag).intValue();
                    input.setText("" + density);
                    ViewUtils.moveCursorToEnd(input);
                }
            }
        };

        Button btnAuto = ViewUtils.createPlainButton(context);
        btnAuto.setText(ResourceUtils.getString(context, 116));
        // Tag 0 writes 0 into the field, which updateSizeText later shows as a dash.
        btnAuto.setTag(Integer.valueOf(0));
        btnAuto.setOnClickListener(l0);
        shell.addView(btnAuto);

        final FrameLayout layoutmap = new FrameLayout(context);
        shell.addView(layoutmap);

        // The three groups are added in order, so children 0, 1 and 2 of layoutmap line up with
        // units 1, 2 and 3 in updateDensityButtons.
        int[][] map = new int[][] { DensityTable.GROUP_0, DensityTable.GROUP_1, DensityTable.GROUP_2 };
        for (int g = 0; g < map.length; g++) {
            int[] dpis = map[g];
            LinearLayout layoutg = new LinearLayout(context);
            layoutg.setOrientation(LinearLayout.VERTICAL);
            layoutmap.addView(layoutg);

            Button button = null;
            int cols = g < 2 ? 4 : 3;
            LinearLayout rowbox = null;
            LinearLayout.LayoutParams llp = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            for (int i = 0; i < dpis.length; i++) {
                // A new row starts at every multiple of cols. Example: with four columns, a group
                // of ten values gives rows of 4, 4 and 2.
                if (rowbox == null || i % cols == 0) {
                    rowbox = new LinearLayout(context);
                    rowbox.setOrientation(LinearLayout.HORIZONTAL);
                    layoutg.addView(rowbox);
                }
                int dpi = dpis[i];
                button = ViewUtils.createPlainButton(context);
                button.setText("" + dpi);
                button.setTag(Integer.valueOf(dpi));
                button.setOnClickListener(l0);
                rowbox.addView(button, llp);
            }
        }

        llParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        llParam.topMargin = ResourceUtils.dpToPx(context, 8);

        final CheckBox checkBox = ViewUtils.createCheckBox(context);
        checkBox.setText(ResourceUtils.getString(context, 94));
        // The checkbox starts from the stored flag, but its state reaches options only through
        // setDensity when button 0 is pressed.
        checkBox.setChecked(options.densityIgnoreSource);
        shell.addView(checkBox, llParam);

        // This must come after layoutmap is filled, because updateDensityButtons reads its
        // children 0 to 2.
        buttonUnit.setOnClickListener(new DensityClickListener(this, context, resolution, input, buttonUnit, layoutmap));
        updateDensityButtons(buttonUnit, layoutmap, resolution);

        dlg.setCustomView(shell);
        dlg.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController dialog, int which) {
                dialog.dismiss3();
                // Button 0 commits. The field is read again because the user may have typed after
                // the last unit change. The value is stored with the working unit, which
                // DensityChoiceListener may have converted, and handed to setDensity with the
                // checkbox state.
                if (which == 0) {
                    int newValue = ViewUtils.getIntText(input, 0);
                    resolution.setValueWithUnit(newValue, resolution.getUnit());
                    options.setDensity(resolution, checkBox.isChecked());
                    updateSizeText();
                }
            }
        });
        dlg.show();
    }

    /**
     * Shows the label for the Resolution's unit and makes only the matching preset group visible.
     * The other groups use INVISIBLE rather than GONE, so they still take up space in the
     * FrameLayout. A unit outside 1 to 3 leaves the button text and group visibility unchanged.
     */
    static void updateDensityButtons(Button unitButton, FrameLayout densityButtonLayout, Resolution resolution) {
        Context context = unitButton.getContext();
        if (resolution.getUnit() == 1) {
            unitButton.setText(FloatFormat.unitLabel(context, 0) + "/"
                    + FloatFormat.unitLabel(context, 1));
            densityButtonLayout.getChildAt(0).setVisibility(View.VISIBLE);
            densityButtonLayout.getChildAt(1).setVisibility(View.INVISIBLE);
            densityButtonLayout.getChildAt(2).setVisibility(View.INVISIBLE);
        } else if (resolution.getUnit() == 2) {
            unitButton.setText(FloatFormat.unitLabel(context, 0) + "/"
                    + FloatFormat.unitLabel(context, 4));
            densityButtonLayout.getChildAt(0).setVisibility(View.INVISIBLE);
            densityButtonLayout.getChildAt(1).setVisibility(View.VISIBLE);
            densityButtonLayout.getChildAt(2).setVisibility(View.INVISIBLE);
        } else if (resolution.getUnit() == 3) {
            unitButton.setText(FloatFormat.unitLabel(context, 0) + "/"
                    + FloatFormat.unitLabel(context, 5));
            densityButtonLayout.getChildAt(0).setVisibility(View.INVISIBLE);
            densityButtonLayout.getChildAt(1).setVisibility(View.INVISIBLE);
            densityButtonLayout.getChildAt(2).setVisibility(View.VISIBLE);
        }
    }

    /**
     * selected is a one-element array shared with showExifDialog, so a pick here only stages the
     * id. options.iccProfile changes only when the settings dialog's button 0 is pressed. If no id
     * matches selected[0], the first entry is preselected.
     */
    private void showIccDialog(Button buttonIcc, int[] selected) {
        final Context context = getContext();
        final AlertDialogController dlg = new AlertDialogController(context);
        dlg.setButtonText(1, ResourceUtils.getString(context, 52));
        int[] ids = ColorProfile.allIds();
        String[] strings = new String[ids.length];
        int selectedIndex = 0;
        for (int i = 0; i < ids.length; i++) {
            strings[i] = ColorProfile.describeId(ids[i], true);
            if (ids[i] == selected[0]) selectedIndex = i;
        }
        dlg.setItems(strings, selectedIndex);
        dlg.setItemListener(new AlertDialogController.OnItemClickListener() {
            @Override
            public void onItemClick(AlertDialogController dialog, int which) {
                dialog.dismiss3();
                // Choosing an item both closes the list and refreshes the settings dialog's ICC
                // button from the staged id.
                selected[0] = ids[which];
                updateIccText(buttonIcc, selected);
            }
        });
        dlg.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController dialog, int which) {
                dialog.dismiss3();
            }
        });
        ButtonBar buttonBar = new ButtonBar(context);
        buttonBar.addTextButton(ResourceUtils.getString(context, 95), DrawableIds.ICON_HELP, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLinks.openFaq(context, "save-option-icc-profile");
            }
        });
        dlg.addExtraView(buttonBar, true);
        dlg.show();
    }

    /**
     * Offers the formats allowed in the current mode as buttons in a popup under formatButton.
     * Mode 1 lists ids 1, 2, 3; mode 2 lists 1, 0, 2, 3; any other mode lists 3, 0. The
     * textDefault suffix is added to the label of id 2 or id 0 when that id is the current format.
     */
    private void showFormatDialog(ImageMetadata metadata) {
        final Context context = getContext();
        final DropdownPopup popup = new DropdownPopup(context);
        LinearLayout layout1 = new LinearLayout(context);
        layout1.setOrientation(LinearLayout.VERTICAL);
        // The arrays are sized for the longest list; count limits the loop to the entries filled
        // for this mode.
        int[] idList = new int[4];
        String[] labels = new String[4];
        String textDefault = " (" + ResourceUtils.getString(context, 74) + ")";
        int count = 3;
        if (mode == 1) {
            idList[0] = 1;
            labels[0] = ResourceUtils.getString(context, 418);
            idList[1] = 2;
            labels[1] = ResourceUtils.getString(context, 419) + (options.format == 2 ? textDefault : "");
            idList[2] = 3;
            labels[2] = ResourceUtils.getString(context, 420);
        } else  if (mode == 2) {
            idList[0] = 1;
            labels[0] = ResourceUtils.getString(context, 418);
            idList[1] = 0;
            labels[1] = ResourceUtils.getString(context, 417) + " & " + ResourceUtils.getString(context, 419) + (options.format == 0 ? textDefault : "");
            idList[2] = 2;
            labels[2] = ResourceUtils.getString(context, 419) + (options.format == 2 ? textDefault : "");
            idList[3] = 3;
            labels[3] = ResourceUtils.getString(context, 420);
            count = 4;
        } else {
            idList[0] = 3;
            labels[0] = ResourceUtils.getString(context, 416);
            idList[1] = 0;
            labels[1] = ResourceUtils.getString(context, 417) + (options.format == 0 ? textDefault : "");
            count = 2;
        }
        int textMinWidth = ResourceUtils.dpToPx(context, 160);
        for (int i = 0; i < count; i++) {
            final int id = idList[i];
            Button button = ViewUtils.createPlainButton(context);
            button.setText(labels[i]);
            button.setMinimumWidth(textMinWidth);
            // The button for the current format is drawn selected.
            button.setSelected(id == options.format);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    popup.dismissWindow();
                    options.format = id;
                    updateFormatText();
                    // Choosing format 0 or 2 also opens the metadata editor on the same options,
                    // passing whether the source image is JPEG.
                    if (options.format == 0 || options.format == 2) {
                        MetadataEditor metadataEditor = new MetadataEditor(context);
                        metadataEditor.buildEditor(metadata, options, (imageFormat == LBitmapCodec.ImageFormat.JPEG), colorProfile);
                    }
                }
            });
            layout1.addView(button);
        }
        popup.setContentView(layout1);
        // The list is made at least as wide as the format button, after the popup's own width
        // adjustment.
        layout1.setMinimumWidth(popup.adjustWidth(formatButton.getWidth()));
        popup.showDropDown(formatButton);
    }

    /**
     * Settings dialog for the ICC profile and the GPano bit. Both are staged in the dialog's own
     * widgets and written to options only when button 0 is pressed; button 1 discards them.
     */
    private void showExifDialog() {
        final Context context = getContext();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout lineIcc = new LinearLayout(context);
        lineIcc.setOrientation(LinearLayout.HORIZONTAL);
        lineIcc.setPadding(0, 0, 0, ResourceUtils.dpToPx(context, 8));
        layout.addView(lineIcc, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // One-element array, so the inner listeners and showIccDialog can change the staged id.
        final int[] selected = new int[] { options.iccProfile };

        final Button buttonIcc = ViewUtils.createPlainButton(context);
        buttonIcc.setSingleLine(true);
        // With iccEnabled false the button is GONE, and the confirm step below then leaves
        // iccProfile as it is.
        buttonIcc.setVisibility(options.iccEnabled ? View.VISIBLE : View.GONE);
        buttonIcc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showIccDialog(buttonIcc, selected);
            }
        });
        lineIcc.addView(buttonIcc, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        updateIccText(buttonIcc, selected);

        // toggles the GPano bit (0x1000)
        final CheckBox checkGPano = ViewUtils.createCheckBox(context);
        checkGPano.setText(ResourceUtils.getString(context, 467));
        checkGPano.setChecked((options.flags & 0x1000L) != 0);
        layout.addView(checkGPano, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        final AlertDialogController dlg = new AlertDialogController(context);
        dlg.setTitle2(ResourceUtils.getString(context, 466));
        dlg.setButtonText(1, ResourceUtils.getString(context, 52));
        dlg.setButtonText(0, ResourceUtils.getString(context, 54));
        dlg.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController dlg, int which) {
                dlg.dismiss3();
                if (which == 0) {
                    // changed tracks the ICC id only, so toggling GPano alone does not fire
                    // exifChangeListener.
                    boolean changed = false;
                    if (buttonIcc.getVisibility() == View.VISIBLE) {
                        changed = (options.iccProfile != selected[0]);
                        options.iccProfile = selected[0];
                    }
                    if (checkGPano.isChecked()) {
                        options.flags |= 0x1000L;
                    } else {
                        options.flags &= ~0x1000L;
                    }
                    if (changed && exifChangeListener != null) {
                        exifChangeListener.onChanged2();
                    }
                }
            }
        });
        dlg.setCustomView(layout);
        dlg.show();
    }

    /**
     * In batch mode the view stacks three rows: the density toggle beside the size button, then a
     * row for the format, GPS warning and settings buttons, then batchCheckBox. Otherwise
     * everything sits in one horizontal row inside this view, with the size button first.
     */
    public ImageOptionsView(Context context, int mode, boolean batch, ImageMetadata metadata, ExportOptions options, ImageInfo colorProfile) {
        super(context);
        this.mode = mode;
        this.options = options;
        this.colorProfile = colorProfile;

        LinearLayout.LayoutParams llParamWeight = new LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        LinearLayout.LayoutParams llParamWrap = new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams llParamMatchWrap = new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);

        sizeButton = ViewUtils.createPlainButton(context);
        sizeButton.setSingleLine(true);
        // updateSizeText uses only sizeButton and options, so it can run before the other buttons
        // exist.
        updateSizeText();
        sizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSizeDialog();
            }
        });

        LinearLayout layout;
        if (batch) {
            setOrientation(LinearLayout.VERTICAL);
            int dpPad = ResourceUtils.dpToPx(context, 6);

            LinearLayout layout1 = new LinearLayout(context);
            layout1.setOrientation(LinearLayout.HORIZONTAL);
            layout1.setPadding(0, 0, 0, dpPad);
            addView(layout1);

            densityButton = ViewUtils.createPlainButton(context);
            updateDensityText();
            layout1.addView(densityButton, llParamWeight);
            layout1.addView(sizeButton, llParamWeight);
            densityButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // While preserveDensity is on, updateEnabledState disables the size button;
                    // pressing again turns it back on.
                    options.preserveDensity = !options.preserveDensity;
                    updateDensityText();
                    updateEnabledState();
                }
            });

            layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setPadding(0, 0, 0, dpPad);
            addView(layout);

            batchCheckBox = ViewUtils.createCheckBox(context);
            batchCheckBox.setText(ResourceUtils.getString(context, 468));
            batchCheckBox.setChecked(options.updateNonEmptyOnly);
            batchCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The click listener reads the state after the box has toggled, so the option
                    // follows what the box shows.
                    options.updateNonEmptyOnly = batchCheckBox.isChecked();
                }
            });
            addView(batchCheckBox);
        } else {
            densityButton = null;
            batchCheckBox = null;
            setOrientation(LinearLayout.HORIZONTAL);
            layout = this;
            addView(sizeButton, llParamWrap);
        }

        formatButton = ViewUtils.createPlainButton(context);
        formatButton.setSingleLine(true);
        // This must run after densityButton and batchCheckBox are assigned. It sets batchCheckBox
        // visibility and calls updateEnabledState, which reads densityButton. It may also change
        // options.format to fit the mode.
        updateFormatText();
        formatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFormatDialog(metadata);
            }
        });
        layout.addView(formatButton, llParamWeight);

        // Editable only when an ImageInfo was given and its metadata is writable. This decides
        // whether the GPS warning button appears outside batch mode and what it is told.
        boolean editable = (colorProfile != null && colorProfile.getMetadata().isWritable());
        if (GpsWarningButtons.isAndroidQOrLater && (batch || editable)) {
            View layout1 = GpsWarningButtons.createGpsWarningButton(context, editable);
            layout.addView(layout1, llParamMatchWrap);
        }

        androidx.appcompat.widget.AppCompatImageButton imgButton = ViewUtils.createImageButton(context);
        Drawable drawableOption = ResourceUtils.getDrawable(context, DrawableIds.iconSettings);
        imgButton.setImageDrawable(drawableOption);
        imgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showExifDialog();
            }
        });
        layout.addView(imgButton, llParamMatchWrap);
    }

    /**
     * Shows the current density as its value plus a unit label. A value of 0 or less, or a unit
     * outside 1 to 3, shows a dash instead of the value; the unknown-unit case uses the unit-1
     * label. Example: the constructor default, value 0 in unit 1, shows "- " followed by that
     * label.
     */
    private void updateSizeText() {
        final Context context = getContext();
        Resolution r = options.currentDensity();
        String textUnit;
        int value = 0;
        if (r.getUnit() == 1) {
            textUnit = FloatFormat.unitLabel(context, 0) + "/"
                    + FloatFormat.unitLabel(context, 1);
            value = r.getValue();
        } else if (r.getUnit() == 2) {
            textUnit = FloatFormat.unitLabel(context, 0) + "/"
                    + FloatFormat.unitLabel(context, 4);
            value = r.getValue();
        } else if (r.getUnit() == 3) {
            textUnit = FloatFormat.unitLabel(context, 0) + "/"
                    + FloatFormat.unitLabel(context, 5);
            value = r.getValue();
        } else {
            textUnit = FloatFormat.unitLabel(context, 0) + "/"
                    + FloatFormat.unitLabel(context, 1);
        }
        if (value <= 0) {
            sizeButton.setText("- " + textUnit);
        } else {
            sizeButton.setText(value + " " + textUnit);
        }
    }

    /**
     * The size button is disabled when the source image is WEBP and format 3 is chosen, or in
     * batch mode while preserveDensity is on. Example: a JPEG source with format 3, in batch mode
     * with preserveDensity off, leaves it enabled.
     */
    private void updateEnabledState() {
        boolean sizeEnabled = (imageFormat != LBitmapCodec.ImageFormat.WEBP || options.format != 3);
        if (densityButton != null && options.preserveDensity) sizeEnabled = false;
        sizeButton.setEnabled(sizeEnabled);
    }

    /**
     * Only the batch-mode toggle has text to update; in single mode this does nothing.
     */
    private void updateDensityText() {
        if (densityButton != null) {
            final Context context = getContext();
            if (options.preserveDensity) {
                densityButton.setText("DPI: " + ResourceUtils.getString(context, 418));
            } else {
                densityButton.setText("DPI: " + ResourceUtils.getString(context, 419));
            }
        }
    }

    private void updateIccText(Button button, int[] selected) {
        Context context = button.getContext();
        String textTitle = ResourceUtils.getString(context, 95);
        String textText = ColorProfile.describeId(selected[0], false);
        button.setText(textTitle + " : " + textText);
    }

    /**
     * Besides setting the label, this normalizes options.format to a value the mode allows. Mode 1
     * turns anything but 2 or 3 into 1; mode 2 turns anything but 0, 2 or 3 into 1; other modes
     * turn anything but 0 into 3. So calling it can change the options even when the user picked
     * nothing.
     */
    private void updateFormatText() {
        final Context context = getContext();
        String textFormat = ResourceUtils.getString(context, 91) + ": ";
        String textFormatText;
        if (mode == 1) {
            if (options.format == 2) {
                textFormatText = textFormat + ResourceUtils.getString(context, 419);
            } else if (options.format == 3) {
                textFormatText = textFormat + ResourceUtils.getString(context, 420);
            } else {
                options.format = 1;
                textFormatText = textFormat + ResourceUtils.getString(context, 418);
            }
        } else  if (mode == 2) {
            if (options.format == 0) {
                textFormatText = textFormat + ResourceUtils.getString(context, 417) + " & " + ResourceUtils.getString(context, 419);
            } else if  (options.format == 2) {
                textFormatText = textFormat + ResourceUtils.getString(context, 419);
            } else if (options.format == 3) {
                textFormatText = textFormat + ResourceUtils.getString(context, 420);
            } else {
                options.format = 1;
                textFormatText = textFormat + ResourceUtils.getString(context, 418);
            }
        } else {
            if (options.format == 0) {
                textFormatText = textFormat + ResourceUtils.getString(context, 417);
            } else {
                options.format = 3;
                textFormatText = textFormat + ResourceUtils.getString(context, 416);
            }
        }
        formatButton.setText(textFormatText);

        // The batch checkbox is shown only for formats 0 and 2 and hidden with GONE otherwise.
        if (batchCheckBox != null) {
            int visibility = (options.format == 0 || options.format == 2) ? View.VISIBLE : View.GONE;
            batchCheckBox.setVisibility(visibility);
        }
        updateEnabledState();
    }

    /**
     * Call this after options change outside the view, for example after parseOptions, so both
     * labels and the size button's enabled state match the options again.
     */
    public void refresh() {
        updateSizeText();
        updateFormatText();
    }

    /**
     * The size button's state depends on the source format, so it is recomputed here.
     */
    public void setImageFormat(LBitmapCodec.ImageFormat imageFormat) {
        this.imageFormat = imageFormat;
        updateEnabledState();
    }

    /**
     * Only one listener is kept, so a later call replaces it. Passing null turns notifications
     * off, because the caller checks for null.
     */
    public void setOnExifOptionChangedListener(OptionChangeListener l) {
        exifChangeListener = l;
    }
}
