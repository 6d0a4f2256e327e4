/*
 * Builds and shows the image metadata editor dialog. buildEditor lays out each metadata field as a
 * row in a two-column grid on the first tab and registers it in a MetadataFieldGroup. It then adds
 * EXIF, IPTC and XMP tabs, whose preview views are collected in a three-slot array. Switching tabs
 * or picking a preset refreshes the matching slot through applyPreview. The positive button saves
 * the field group, and the other button restores the export option flags saved when the dialog was
 * built.
 */
package app.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;

import com.google.android.material.textfield.TextInputLayout;

import java.util.List;
import java.util.Objects;

import app.resources3.DrawableIds;
import androidx.gridlayout.widget.GridLayout;
import app.curve.ImageInfo;
import lib.widget.AlertDialogController;
import lib.widget.ButtonBar;
import lib.widget.DividerView;
import lib.widget.ScrollContainer;
import lib.widget.TabStripLayout;
import lib.widget.ViewUtils;
import app.exif.ImageMetadata;
import app.stringkeys.ResourceUtils;

/**
 * Holds only the context; each buildEditor call creates its own views, field group and dialog.
 */
public class MetadataEditor {
    /**
     * Also read directly by ExifClickListener and ExifWriteCallback to build the preset dialog and
     * previews.
     */
    final Context context;

    public MetadataEditor(Context context) {
        this.context = context;
    }

    /**
     * These are column kinds for makeLayoutParams despite the ROW prefix: 0 is the stretching
     * field column, 1 the action button column, 2 a full-width cell spanning both.
     */
    private static final int ROW_NORMAL = 0;
    private static final int ROW_LABEL = 1;
    private static final int ROW_HINT = 2;

    /**
     * Every cell is centred vertically in its row and gets the given bottom margin; any column
     * value other than 0 or 1 is treated as the spanning kind.
     */
    private GridLayout.LayoutParams makeLayoutParams(int row, int column, int margin) {
        GridLayout.LayoutParams layoutParams;
        if (column == ROW_NORMAL) {
            // Width 0 with weight 1 makes column 0 take all the width left after column 1, so the
            // action buttons keep their natural size.
            layoutParams = new GridLayout.LayoutParams(GridLayout.spec(row, GridLayout.CENTER), GridLayout.spec(0, 1f));
            layoutParams.width = 0;
        } else if (column == ROW_LABEL) {
            layoutParams = new GridLayout.LayoutParams(GridLayout.spec(row, GridLayout.CENTER), GridLayout.spec(1));
        } else {
            // Starts at column 0 and spans 2 columns with FILL, so hints and the GPS header
            // stretch under both the field and its buttons.
            layoutParams = new GridLayout.LayoutParams(GridLayout.spec(row, GridLayout.CENTER), GridLayout.spec(0, 2, GridLayout.FILL));
        }
        layoutParams.bottomMargin = margin;
        return layoutParams;
    }

    /**
     * Edits a copy of target's text in a dialog; only button 0 writes the result back, so any
     * other button leaves target unchanged.
     */
    private void showTextEditor(String title, EditText target, boolean multiline) {
        AlertDialogController dialog = new AlertDialogController(context);
        dialog.setTitle2(title);
        dialog.setButtonText(1, ResourceUtils.getString(context, 52));
        dialog.setButtonText(0, ResourceUtils.getString(context, 49));

        EditText editText = ViewUtils.createNoSuggestionsEditText(context);
        editText.setText(target.getText().toString());

        if (multiline) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        } else {
            // setSingleLine also turns on horizontal scrolling and caps the lines at one; undoing
            // those two lets a long value wrap across display lines while the input type still
            // allows no newline.
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
            editText.setSingleLine(true);
            editText.setHorizontallyScrolling(false);
            editText.setMaxLines(Integer.MAX_VALUE);
        }

        editText.setGravity(Gravity.TOP);
        dialog.setCustomView(editText);

        dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController dialog, int which) {
                // The keyboard is hidden before dismissing, while the edit text is still attached
                // to the dialog.
                ViewUtils.hideKeyboard(editText);
                dialog.dismiss3();
                if (which == 0) {
                    target.setText(editText.getText().toString());
                }
            }
        });

        dialog.setPercents(100, -1);
        dialog.show();
    }

    /**
     * sectionIndex 0, 1 and 2 are the EXIF, IPTC and XMP slots filled in by buildEditor; any other
     * index, such as -1 for the fields tab, does nothing.
     */
    final void applyPreview(Context context, View[] views, int sectionIndex, MetadataFieldGroup fields) {
        if (sectionIndex >= 0 && sectionIndex < 3) {
            ImageOptionsView.ExportOptions.setTextOf(views[sectionIndex], fields.buildDisplayText(context, sectionIndex));
        }
    }

    public void buildEditor(ImageMetadata metadata, final ImageOptionsView.ExportOptions options, boolean multiline, ImageInfo imageInfo) {
        // Snapshots the option flags first, so the non-positive button at the end can call
        // restoreFlags on the same options object.
        options.saveFlags();

        final LinearLayout matchParentWidth = new LinearLayout(context);
        matchParentWidth.setOrientation(LinearLayout.VERTICAL);
        matchParentWidth.setFocusableInTouchMode(true);

        final TabStripLayout tabStripLayout = new TabStripLayout(context);
        matchParentWidth.addView(tabStripLayout);

        // Pages are matched to tabs by order: the field grid's scroll view is the first child and
        // first tab, followed by EXIF, IPTC and XMP, linked by setupWithPageLayout below.
        final ScrollContainer scrollContainer = new ScrollContainer(context);
        matchParentWidth.addView(scrollContainer);

        final ScrollView scrollView = new ScrollView(context);
        scrollContainer.addView(scrollView);

        tabStripLayout.addTab(ResourceUtils.getString(context, 74));

        GridLayout gridLayout = new GridLayout(context);
        int padding = ResourceUtils.dpToPx(context, 8);
        gridLayout.setPadding(padding, padding, padding, padding);
        int margin = ResourceUtils.dpToPx(context, 4);

        ColorStateList whiteTint = ResourceUtils.getIconTint(context);

        final MetadataFieldGroup fieldGroup = new MetadataFieldGroup();

        // Each field uses one grid row, plus one for an editor's secondary view and one for the
        // GPS header. With fields A, Gps (with a secondary view) and B, A sits on row 0, Gps on 1,
        // its secondary view on 2, the GPS header on 3 and B on 4.
        int rowIndex = 0;
        // Entry index following the GPS field, or -1 when there is none
        int secondRowIndex = -1;
        for (final ImageMetadata.MetadataField field : (List<ImageMetadata.MetadataField>) metadata.getFields()) {
            final TextInputLayout inputLayout = ViewUtils.createTextInputLayout(context);
            inputLayout.setHint(field.getDisplayName(context));

            final EditText editText = inputLayout.getEditText();
            // requireNonNull makes a layout without an inner edit text fail here with a
            // NullPointerException.
            Objects.requireNonNull(editText).setText(field.getEditedValue());

            // Flag bit 1 gives a three-line, top-aligned multi-line box; otherwise the field is
            // single-line.
            if ((field.getFlags() & 1) != 0) {
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                editText.setGravity(Gravity.TOP);
                editText.setLines(3);
            } else {
                editText.setInputType(InputType.TYPE_CLASS_TEXT);
                editText.setSingleLine(true);
            }

            // The editor may be null; then the input layout itself is the row's main view, and
            // there is no secondary view or picker.
            final FieldEditors.BaseEditor editor = FieldEditors.createEditor(context, inputLayout, field, imageInfo);

            View primaryView = (editor != null) ? editor.getPrimaryView() : inputLayout;
            final View secondaryView = (editor != null) ? editor.getSecondaryView() : null;
            // When a secondary view follows on the next row, the field and button cells drop their
            // bottom margin so the pair stays together, and the secondary view carries the margin
            // instead.
            int effectiveMargin = (secondaryView != null) ? 0 : margin;

            gridLayout.addView(primaryView, makeLayoutParams(rowIndex, ROW_NORMAL, effectiveMargin));

            LinearLayout actionLayout = new LinearLayout(context);
            actionLayout.setOrientation(LinearLayout.HORIZONTAL);
            actionLayout.setGravity(Gravity.CENTER_VERTICAL);
            gridLayout.addView(actionLayout, makeLayoutParams(rowIndex, ROW_LABEL, effectiveMargin));

            // The returned entry index is what the picker button passes to openEditor and what the
            // GPS case uses for secondRowIndex.
            final int index = fieldGroup.addEntry(field, inputLayout, primaryView, actionLayout);

            // Every row gets this clear button, which only empties the text field.
            AppCompatImageButton x = ViewUtils.createImageButton(context);
            x.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.CLEAR, whiteTint));
            x.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editText.setText("");
                }
            });
            actionLayout.addView(x);

            // At most one edit button follows. It is the editor's picker when it has one, or, for
            // fields with flag bit 1 or 2 set, a dialog text editor; other fields get only the
            // clear button.
            if (editor != null && editor.opensPicker()) {
                AppCompatImageButton y = ViewUtils.createImageButton(context);
                y.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.EDIT, whiteTint));
                y.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        editor.openEditor(context, fieldGroup, index);
                    }
                });
                actionLayout.addView(y);
                // The picker button is handed to the editor as its anchor view.
                editor.setAnchorView(y);
            } else if ((field.getFlags() & 3) != 0) {
                AppCompatImageButton y = ViewUtils.createImageButton(context);
                y.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.EDIT, whiteTint));
                y.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Focus moves to the field before the dialog opens; the dialog is always
                        // opened in multi-line mode here, whatever the field's own input type.
                        editText.requestFocus();
                        showTextEditor(field.getDisplayName(context), editText, true);
                    }
                });
                actionLayout.addView(y);
            }

            if (secondaryView != null) {
                rowIndex += 1;
                gridLayout.addView(secondaryView, makeLayoutParams(rowIndex, ROW_HINT, margin));
            }

            // The GPS field gets an extra full-width row below it, holding a divider, a bold title
            // with a location picker button, and a small hint.
            if ("Gps".equals(field.getName())) {
                // Stays -1 if no field is named Gps; if several are, the last one wins.
                secondRowIndex = index + 1;

                LinearLayout gpsHeader = new LinearLayout(context);
                gpsHeader.setOrientation(LinearLayout.VERTICAL);
                DividerView dividerView = new DividerView(context);
                gpsHeader.addView(dividerView);

                LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParam.bottomMargin = margin;

                LinearLayout gpsRow = new LinearLayout(context);
                gpsRow.setOrientation(LinearLayout.HORIZONTAL);
                gpsHeader.addView(gpsRow, layoutParam);

                TextView label = ViewUtils.createGravityTextView(context, Gravity.CENTER);
                label.setText(ResourceUtils.getString(context, 462));
                label.setTypeface(null, Typeface.BOLD);
                LinearLayout.LayoutParams labelLayout = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
                gpsRow.addView(label, labelLayout);

                AppCompatImageButton locationPickerBtn = ViewUtils.createImageButton(context);
                locationPickerBtn.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.LOCATION));
                locationPickerBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fieldGroup.showPicker(context);
                    }
                });
                gpsRow.addView(locationPickerBtn, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
                fieldGroup.setToggleViewRef(locationPickerBtn);

                TextView hint = ViewUtils.createGravityTextView(context, Gravity.CENTER_HORIZONTAL);
                hint.setText(ResourceUtils.getString(context, 463));
                ViewUtils.setTextSizePx(hint, ResourceUtils.getSmallTextSize(context));
                gpsHeader.addView(hint, layoutParam);

                rowIndex += 1;
                // Uses effectiveMargin, so when the GPS field has a secondary view this header row
                // gets no bottom margin.
                gridLayout.addView(gpsHeader, makeLayoutParams(rowIndex, ROW_HINT, effectiveMargin));
            }

            // Moves past the field's own row; the secondary and GPS rows were already counted
            // above.
            rowIndex += 1;
        }

        // Runs only after every field is registered, so all entries exist when the group loads
        // with this key and the index after GPS.
        fieldGroup.load("MetadataEditor.HiddenKeys", secondRowIndex);
        scrollView.addView(gridLayout);

        // These three preview slots are filled by the section builders with indices 0, 1 and 2,
        // and are shared with applyPreview and both button bar listeners.
        final View[] views = new View[3];

        ScrollView exifScrollView = new ScrollView(context);
        scrollContainer.addView(exifScrollView);
        tabStripLayout.addTab("EXIF");
        View exifView = options.buildExifSection(context, views, 0);
        exifView.setPadding(padding, padding, padding, padding);
        exifScrollView.addView(exifView);

        ScrollView iptcScrollView = new ScrollView(context);
        scrollContainer.addView(iptcScrollView);
        tabStripLayout.addTab("IPTC");
        View iptcView = options.buildIptcSection(context, views, 1, multiline);
        iptcView.setPadding(padding, padding, padding, padding);
        iptcScrollView.addView(iptcView);

        ScrollView xmpScrollView = new ScrollView(context);
        scrollContainer.addView(xmpScrollView);
        tabStripLayout.addTab("XMP");
        View xmpView = options.buildXmpSection(context, views, 2);
        xmpView.setPadding(padding, padding, padding, padding);
        xmpScrollView.addView(xmpView);

        // Called once all four pages and tabs exist, so tab positions 0 to 3 line up with the
        // pages.
        tabStripLayout.setupWithPageLayout(scrollContainer);

        tabStripLayout.addTabTextListener(new TabStripLayout.OnTabTextListener() {
            @Override
            public void onTabText(int position, String title) {
                // Tabs 1 to 3 map to slots 0 to 2, while the fields tab gives -1, which
                // applyPreview ignores; the keyboard is hidden on every tab change.
                applyPreview(context, views, position - 1, fieldGroup);
                ViewUtils.hideKeyboard(matchParentWidth);
            }
        });

        ButtonBar buttonBar = new ButtonBar(context);
        // Both listeners get this editor, the field group, the preview slots and the tab strip;
        // the preset listener uses them to refill the fields and refresh the selected tab's
        // preview.
        buttonBar.addTextButton(ResourceUtils.getString(context, 686), DrawableIds.presets, new ExifClickListener(this, fieldGroup, views, tabStripLayout));
        buttonBar.addTextButton(ResourceUtils.getString(context, 58), DrawableIds.RESET, new ResetClickListener(this, fieldGroup, views, tabStripLayout));

        AlertDialogController alertDialogController = new AlertDialogController(context);
        alertDialogController.setButtonText(1, ResourceUtils.getString(context, 52));
        alertDialogController.setButtonText(0, ResourceUtils.getString(context, 54));
        alertDialogController.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController dialog, int which) {
                // Button 0 saves every field entry; any other button restores the flags
                // snapshotted at the start of buildEditor.
                if (which == 0) {
                    fieldGroup.saveAll();
                } else {
                    options.restoreFlags();
                }

                // Dismissal happens for either button, after the save or the restore.
                dialog.dismiss3();
            }
        });

        alertDialogController.setCustomView(matchParentWidth);
        alertDialogController.setCustomViewMode(0);
        alertDialogController.addExtraView(buttonBar, true);
        alertDialogController.setPercents(100, 0);
        alertDialogController.show();
    }
}
