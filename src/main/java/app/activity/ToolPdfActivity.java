/*
 * Collects picked images, lets the user tag them with named colour groups, rotate and sort them,
 * and writes them into one PDF. The groups list is shared state: index 0 is an unnamed default
 * group, new groups are only appended, and thumbnail colours, the group picker and the save task
 * all look a group up by its index. Saving starts in showSaveDialog. Without SAF it calls savePdf
 * directly; with SAF it stores a SaveParams, launches a document picker and resumes in
 * onPickedResult. savePdf runs a PdfSaveTask behind a progress dialog and removes the temp folder
 * and any failed output when the task finishes.
 */
package app.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.DocumentsContract;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.os.BundleCompat;
import androidx.core.os.ParcelCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

import app.provider.ShareDatabaseHelper;
import app.resources3.ColorIds;
import app.filename.AppLinks;
import app.filename.ImageOptionView;
import app.filename.ImageQualityView;
import app.filename.PaperSizeView2;
import errno.Errno;
import app.fs.FileOps;
import picker.ImagePicker;
import lib.exception.LException;
import lib.image.bitmap.LBitmapCodec;
import lib.widget.AlertDialogController;
import lib.widget.DividerView;
import lib.widget.ErrorReports;
import lib.widget.ProgressErrorView;
import lib.widget.DraggableAdapter;
import lib.widget.ViewUtils;
import logging.Logger;
import app.resources3.DimenIds;
import app.resources3.DrawableIds;
import app.database.SettingsDatabase;
import app.stringkeys.ResourceUtils;
import units.PpiOptions;
import numbers.FloatFormat;
import app.storage.DeviceInfo;
import app.storage.StorageUtils;

public class ToolPdfActivity extends MediaPickerActivity {
    /**
     * Default output folder; also used when the remembered save path is unusable.
     */
    private static final String DEFAULT_DIR = StorageUtils.getPublicStorageDir("output");
    private ImageButton pageButton;
    private ImageButton saveButton;
    /**
     * The running save task, or null; cancelTask cancels it and clears the field.
     */
    private PdfSaveTask saveTask;
    /**
     * Index in this list is the group number handed to setItemValue and used as the thumbnail
     * mark position. Entries are only appended, never removed, so indexes stay stable until
     * initContent or onRestoreExtra rebuild the list.
     */
    private final ArrayList groups = new ArrayList<>();
    /**
     * Save choices carried across the SAF document-picker round trip: set by SaveLocationCallback,
     * used once by onPickedResult, and kept across recreation by onSaveExtra and onRestoreExtra.
     */
    SaveParams saveParams = null;

    /**
     * A named group whose display colour comes from its position in the groups list.
     */
    public static class GroupItem {
        public final String name;
        public final int color;

        public GroupItem(String group, int groupIndex) {
            name = group;
            // Colours cycle through the 17 entries of GROUP_COLORS, so group 18 gets slot 18 % 17
            // = 1, the same colour as group 1.
            color = GROUP_COLORS[groupIndex % GROUP_COLORS.length];
        }

        public String getDisplayName() {
            // The default group at index 0 has an empty name and is shown as "/".
            return (name.length() <= 0) ? "/" : name;
        }
    }

    /**
     * Parcelable bundle of the save-dialog choices, so a pending SAF save survives activity
     * recreation.
     */
    static class SaveParams implements Parcelable {
        public int quality;
        public int backgroundColor;
        public HashMap options;
        public boolean firstImageOnly;
        public int ppi;

        /**
         * Used when the Bundle rebuilds SaveParams in onRestoreExtra.
         */
        public static final Creator<SaveParams> CREATOR = new Creator<SaveParams>() {
            @Override
            public SaveParams createFromParcel(Parcel in) {
                return new SaveParams(in);
            }

            @Override
            public SaveParams[] newArray(int size) {
                return new SaveParams[size];
            }
        };

        public SaveParams(int quality, int backgroundColor, HashMap options, boolean firstImageOnly, int ppi) {
            this.quality = quality;
            this.backgroundColor = backgroundColor;
            this.options = options;
            this.firstImageOnly = firstImageOnly;
            this.ppi = ppi;
        }

        /**
         * Fields are read in exactly the order writeToParcel writes them. Changing one order
         * without the other corrupts every later field.
         */
        protected SaveParams(Parcel in) {
            quality = in.readInt();
            backgroundColor = in.readInt();
            options = ParcelCompat.readHashMap(in, HashMap.class.getClassLoader(), String.class, Object.class);
            // The boolean travels as one byte, and any non-zero value reads back as true.
            firstImageOnly = in.readByte() != 0;
            ppi = in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(quality);
            dest.writeInt(backgroundColor);
            dest.writeMap(options);
            dest.writeByte((byte) (firstImageOnly ? 1 : 0));
            dest.writeInt(ppi);
        }
    }

    /**
     * Receives the group number chosen in the picker or created by the add-group dialog.
     */
    private interface ChoiceCallback {
        void onChosen(int index);
    }

    /**
     * Adapter over the activity's groups list itself. Each row shows a group's display name in the
     * group's colour, and a click reports the row position as the group number.
     */
    private static class GroupListAdapter extends DraggableAdapter {
        private final ArrayList groups;
        private OnGroupSelectedListener listener;

        public static class GroupViewHolder extends DraggableAdapter.DraggableHolder {
            public final TextView textView;

            public GroupViewHolder(TextView view) {
                super(view);
                textView = view;
            }
        }

        public interface OnGroupSelectedListener {
            void onGroupSelected(int groupIndex);
        }

        public GroupListAdapter(ArrayList groups) {
            this.groups = groups;
        }

        @Override
        public void onItemClick(int i, DraggableAdapter.DraggableHolder holder) {
            dispatchSelected(i, (GroupViewHolder) holder);
        }

        /**
         * Exceptions from the listener are logged instead of being thrown back into the click
         * handling.
         */
        public void dispatchSelected(int i, GroupViewHolder holder) {
            if (listener != null) {
                try {
                    listener.onGroupSelected(i);
                } catch (Exception exception) {
                    Logger.error(exception);
                }
            }
        }

        public void bindText(GroupViewHolder holder, int i) {
            GroupItem item = (GroupItem) groups.get(i);
            holder.textView.setText(item.getDisplayName());
            holder.textView.setTextColor(item.color);
        }

        public void setOnGroupSelectedListener(OnGroupSelectedListener listener) {
            this.listener = listener;
        }

        @Override
        public int getItemCount() {
            return groups.size();
        }

        @Override
        public GroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            androidx.appcompat.widget.AppCompatTextView label = ViewUtils.createGravityTextView(context, 16);
            label.setSingleLine(true);
            label.setEllipsize(TextUtils.TruncateAt.END);
            label.setBackgroundResource(DrawableIds.bg_list_item);
            int padding = ResourceUtils.getDimensionPixelSize(context, DimenIds.list_item_padding);
            label.setPadding(padding, 0, padding, 0);
            label.setMinimumHeight(ResourceUtils.getDimensionPixelSize(context, DimenIds.listItemMinHeight));
            // The row fills the list's width, and its height wraps the text but is at least the
            // list-item minimum.
            label.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
            return (GroupViewHolder) bindListeners(new GroupViewHolder(label), true, false, null);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
            bindText((GroupViewHolder) holder, i);
        }
    }

    /**
     * Builds the page menu. Without a selection every action applies to all items, and the count
     * shows as "*"; with a selection the same actions apply only to the selected items, passed as
     * the first argument of setItemValue.
     */
    private void showPageSelectDialog() {
        AlertDialogController dialog = new AlertDialogController(this);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        int margin = ResourceUtils.dpToPx(this, 8);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = margin;
        lp.rightMargin = margin;
        lp.topMargin = margin;
        lp.bottomMargin = margin;
        boolean hasSelection = hasSelection();
        // The header and the rotate button both carry this suffix, e.g. " (3)" with three items
        // selected or " (*)" with none.
        String selectionCount = " (" + (hasSelection ? Integer.valueOf(getSelectedCount()) : "*") + ")";
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp2.bottomMargin = margin;
        TextView label = ViewUtils.createStartAlignedTextView(this);
        label.setText(ResourceUtils.getString(this, 282) + selectionCount);
        content.addView(label);
        LinearLayout menu = new LinearLayout(this);
        menu.setOrientation(LinearLayout.VERTICAL);
        content.addView(menu, lp);
        // Both branches offer the same four actions. They differ only in their labels and in the
        // first argument passed to setItemValue.
        if (!hasSelection) {
            androidx.appcompat.widget.AppCompatButton noSelectionButton = ViewUtils.createButton(this);
            noSelectionButton.setText(ResourceUtils.getString(this, 284));
            noSelectionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Group 0 is the unnamed default group.
                    setItemValue(false, 0);
                    refreshItems();
                    dialog.dismiss();
                }
            });
            menu.addView(noSelectionButton, lp2);
            // Choosing an existing group is offered only when at least one named group exists
            // besides the default at index 0.
            if (groups.size() > 1) {
                androidx.appcompat.widget.AppCompatButton groupButton = ViewUtils.createButton(this);
                groupButton.setText(ResourceUtils.getString(this, 285));
                groupButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showGroupPicker(new ChoiceCallback() {
                            @Override
                            public void onChosen(int groupNumber) {
                                setItemValue(false, groupNumber);
                                refreshItems();
                                dialog.dismiss();
                            }
                        });
                    }
                });
                menu.addView(groupButton, lp2);
            }
            androidx.appcompat.widget.AppCompatButton addGroupButton = ViewUtils.createButton(this);
            addGroupButton.setText(ResourceUtils.getString(this, 286));
            addGroupButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The new group's number is its index in groups, assigned by
                    // showAddGroupDialog.
                    showAddGroupDialog(new ChoiceCallback() {
                        @Override
                        public void onChosen(int groupNumber) {
                            setItemValue(false, groupNumber);
                            refreshItems();
                            dialog.dismiss();
                        }
                    });
                }
            });
            menu.addView(addGroupButton, lp2);
            androidx.appcompat.widget.AppCompatButton groupGroupButton = ViewUtils.createButton(this);
            groupGroupButton.setText(ResourceUtils.getString(this, 287));
            groupGroupButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A negative number lies outside groups, so the thumbnail style gives it
                    // background -1 and no badge.
                    setItemValue(false, -1);
                    refreshItems();
                    dialog.dismiss();
                }
            });
            menu.addView(groupGroupButton, lp2);
        } else {
            androidx.appcompat.widget.AppCompatButton topButton = ViewUtils.createButton(this);
            topButton.setText(ResourceUtils.getString(this, 288));
            topButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same actions as above, but only for the selected items.
                    setItemValue(true, 0);
                    refreshItems();
                    dialog.dismiss();
                }
            });
            menu.addView(topButton, lp2);
            if (groups.size() > 1) {
                androidx.appcompat.widget.AppCompatButton selectedGroupButton = ViewUtils.createButton(this);
                selectedGroupButton.setText(ResourceUtils.getString(this, 289));
                selectedGroupButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showGroupPicker(new ChoiceCallback() {
                            @Override
                            public void onChosen(int groupNumber) {
                                setItemValue(true, groupNumber);
                                refreshItems();
                                dialog.dismiss();
                            }
                        });
                    }
                });
                menu.addView(selectedGroupButton, lp2);
            }
            androidx.appcompat.widget.AppCompatButton newGroupButton = ViewUtils.createButton(this);
            newGroupButton.setText(ResourceUtils.getString(this, 290));
            newGroupButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAddGroupDialog(new ChoiceCallback() {
                        @Override
                        public void onChosen(int groupNumber) {
                            setItemValue(true, groupNumber);
                            refreshItems();
                            dialog.dismiss();
                        }
                    });
                }
            });
            menu.addView(newGroupButton, lp2);
            androidx.appcompat.widget.AppCompatButton groupButton = ViewUtils.createButton(this);
            groupButton.setText(ResourceUtils.getString(this, 291));
            groupButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setItemValue(true, -1);
                    refreshItems();
                    dialog.dismiss();
                }
            });
            menu.addView(groupButton, lp2);
        }
        DividerView divider = new DividerView(this);
        divider.setPadding(0, 0, 0, margin);
        content.addView(divider);
        LinearLayout bottomRow = new LinearLayout(this);
        bottomRow.setOrientation(LinearLayout.HORIZONTAL);
        content.addView(bottomRow);
        LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        androidx.appcompat.widget.AppCompatButton rotateButton = ViewUtils.createButton(this);
        rotateButton.setText(ResourceUtils.getString(this, 704) + selectionCount);
        rotateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The rotation and sort dialogs close this menu themselves once a choice is made.
                showRotationDialog(dialog, hasSelection);
            }
        });
        bottomRow.addView(rotateButton, lp3);
        androidx.appcompat.widget.AppCompatButton sortButton = ViewUtils.createButton(this);
        sortButton.setText(ResourceUtils.getString(this, 239));
        sortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSortDialog(dialog);
            }
        });
        bottomRow.addView(sortButton, lp3);
        // Only button 1 is set, and a click on any button just closes the menu.
        dialog.setButtonText(1, ResourceUtils.getString(this, 52));
        dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController controller, int buttonId) {
                controller.dismiss();
            }
        });
        // The menu sits in a scroll view so it can scroll when it is taller than the dialog.
        ScrollView scrollView = new ScrollView(this);
        scrollView.setScrollbarFadingEnabled(false);
        scrollView.addView(content);
        dialog.setCustomView(scrollView);
        dialog.setSize(360, 0);
        dialog.show();
    }

    /**
     * Builds the save dialog from the last used settings and hands its widgets to
     * SaveDialogAction. Quality, size mode, PPI and paper options are written back on every
     * dismiss, whether the user saved or cancelled. The path and filename are stored only by
     * savePdf.
     */
    private void showSaveDialog() {
        boolean useSaf = AppSettings.isSafEnabled();
        AlertDialogController dialog = new AlertDialogController(this);
        int currentQuality = SettingsDatabase.getInstance().getInt("Tool.Pdf.SaveQuality", 95);
        String currentSaveSize = SettingsDatabase.getInstance().getString("Tool.Pdf.SaveSizeMode", "");
        String currentSavePath = SettingsDatabase.getInstance().getString("Tool.Pdf.SavePath", DEFAULT_DIR);
        // The remembered filename is split at its extension. Index 0, the base name, fills the
        // path field and, with SAF, becomes the suggested document name.
        String[] filenameParts = StorageUtils.splitExtension(SettingsDatabase.getInstance().getString("Tool.Pdf.SaveFilename", "a.pdf"));
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        content.setMinimumWidth(ResourceUtils.dpToPx(this, 280));
        int margin = ResourceUtils.dpToPx(this, 8);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        lp2.topMargin = margin;
        // One map instance goes to both the quality view and the paper size view and is later
        // passed to savePdf as the options.
        HashMap map = new HashMap<>();
        ImageQualityView qualityView = new ImageQualityView(this, LBitmapCodec.ImageFormat.PDF, false, true, map);
        qualityView.setQuality(currentQuality);
        qualityView.setDefaultQuality(95);
        content.addView(qualityView, lp);
        ImageOptionView optionView = new ImageOptionView(this, LBitmapCodec.ImageFormat.PDF);
        content.addView(optionView, lp2);
        CheckBox samePageSizeBox = ViewUtils.createCheckBox(this);
        samePageSizeBox.setText(ResourceUtils.getString(this, 281));
        // The checkbox is ticked only when the stored mode is "firstImage"; any other stored
        // value, including the empty default, leaves it clear.
        samePageSizeBox.setChecked("firstImage".equals(currentSaveSize));
        content.addView(samePageSizeBox, lp2);
        String unitText = FloatFormat.unitLabel(this, 0) + "/" + FloatFormat.unitLabel(this, 1);
        // A one-element array lets the PPI dialog and the anonymous listeners change the value,
        // since anonymous classes can only capture effectively final variables.
        final int[] ppi = new int[]{
                SettingsDatabase.getInstance().getInt("Tool.Pdf.SavePPI", PpiOptions.DEFAULT_PPI)
        };
        Button ppiButton = ViewUtils.createButton(this);
        ppiButton.setText(ppi[0] + " " + unitText);
        ppiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDpiDialog(ppiButton, ppi, unitText);
            }
        });
        final PaperSizeView2 paperSizeView = new PaperSizeView2(this, "Tool.Pdf.PageOption", map);
        paperSizeView.setAltSizeButton(ppiButton);
        // When the same-size-as-first-image box is checked, the paper size button is disabled. The
        // click listener below keeps the two in step.
        paperSizeView.setSizeButtonEnabled(!samePageSizeBox.isChecked());
        content.addView(paperSizeView, lp2);
        samePageSizeBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                paperSizeView.setSizeButtonEnabled(!samePageSizeBox.isChecked());
            }
        });
        LinearLayout pathLayout = new LinearLayout(this);
        pathLayout.setOrientation(LinearLayout.HORIZONTAL);
        content.addView(pathLayout, lp2);
        TextInputLayout inputLayout = ViewUtils.createTextInputLayout(this);
        inputLayout.setHint(ResourceUtils.getString(this, 397));
        LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        pathLayout.addView(inputLayout, lp3);
        final EditText editText = inputLayout.getEditText();
        Objects.requireNonNull(editText);
        editText.setInputType(1);
        ViewUtils.setImeAction(editText, 6);
        editText.setSingleLine(true);
        // The field shows the directory plus the base name without extension. An unusable
        // remembered directory falls back to DEFAULT_DIR.
        if (StorageHelper.isUnusablePath(currentSavePath)) {
            editText.setText(DEFAULT_DIR + "/" + filenameParts[0]);
        } else {
            editText.setText(currentSavePath + "/" + filenameParts[0]);
        }
        ViewUtils.moveCursorToEndPosted(editText);
        TextView extensionLabel = ViewUtils.createStartAlignedTextView(this);
        extensionLabel.setText(".pdf");
        LinearLayout.LayoutParams lp4 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp4.setMarginEnd(ResourceUtils.dpToPx(this, 8));
        pathLayout.addView(extensionLabel, lp4);
        androidx.appcompat.widget.AppCompatImageButton browseButton = ViewUtils.createImageButton(this);
        browseButton.setImageDrawable(ResourceUtils.getDrawable(this, DrawableIds.ic_folder));
        browseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-appends .pdf so the field is parsed the same way the save parses it, giving a
                // base name and a parent directory.
                File dialogPdfFile = new File(editText.getText().toString().trim() + ".pdf");
                String basename = StorageUtils.splitExtension(dialogPdfFile.getName())[0];
                String currentDir = null;
                try {
                    // A bare name has no parent, so getParentFile returns null. The exception is
                    // swallowed and the chooser opens with a null start directory.
                    currentDir = dialogPdfFile.getParentFile().getAbsolutePath();
                } catch (Exception ignored) {
                }
                FileChooser.pickPath(ToolPdfActivity.this, currentDir, new FileChooser.PathCallback() {
                    @Override
                    public void onPathSelected(String selectedDir) {
                        // Only the directory is replaced; the base name typed earlier is kept.
                        editText.setText(selectedDir + "/" + basename);
                        ViewUtils.moveCursorToEndPosted(editText);
                    }
                });
            }
        });
        pathLayout.addView(browseButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        LinearLayout optionLayout = new LinearLayout(this);
        optionLayout.setOrientation(LinearLayout.HORIZONTAL);
        content.addView(optionLayout);
        AppCompatCheckBox overwriteBox = ViewUtils.createCheckBox(this);
        overwriteBox.setText(ResourceUtils.getString(this, 398));
        optionLayout.addView(overwriteBox, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        androidx.appcompat.widget.AppCompatTextView errorMessage = ViewUtils.createGravityTextView(this, 1);
        errorMessage.setText(ResourceUtils.getString(this, 36));
        errorMessage.setTextColor(ResourceUtils.getColor(this, ColorIds.errorText));
        errorMessage.setPadding(margin, margin, margin, margin);
        // Stays hidden until SaveDialogAction finds an existing file and overwrite is not checked.
        errorMessage.setVisibility(View.GONE);
        content.addView(errorMessage);
        // With SAF the document picker chooses the name and place, so the path and overwrite rows
        // are hidden.
        if (useSaf) {
            pathLayout.setVisibility(View.GONE);
            optionLayout.setVisibility(View.GONE);
        }
        dialog.setButtonText(1, ResourceUtils.getString(this, 52));
        dialog.setButtonText(0, ResourceUtils.getString(this, 382));
        dialog.setButtonListener(new SaveDialogAction(this, useSaf, qualityView, optionView, map, samePageSizeBox, ppi, filenameParts, editText, overwriteBox, errorMessage));
        // Runs on every dismiss, including cancel and the SAF hand-off, so these settings persist
        // even when nothing is saved.
        dialog.setDismissListener(new AlertDialogController.OnDismissListener() {
            @Override
            public void onDismiss(AlertDialogController controller) {
                SettingsDatabase.getInstance().putInt("Tool.Pdf.SaveQuality", qualityView.getQuality());
                SettingsDatabase.getInstance().putString("Tool.Pdf.SaveSizeMode", samePageSizeBox.isChecked() ? "firstImage" : "");
                SettingsDatabase.getInstance().putInt("Tool.Pdf.SavePPI", ppi[0]);
                paperSizeView.save();
            }
        });
        dialog.setCustomView(content);
        dialog.setSize(360, 0);
        dialog.show();
    }

    /**
     * Records the destination in settings, prepares a temp cache folder, shows a progress dialog
     * and starts PdfSaveTask. usedSaf tells whether destUri came from the document picker or was
     * built from a typed path. It decides which name is remembered and how failed output is
     * deleted.
     */
    final void savePdf(boolean usedSaf, Uri destUri, int quality, int backgroundColor, HashMap options, boolean firstImageOnly, int ppi) {
        String tempPath;
        String filename;
        String dirPath;
        if (usedSaf) {
            // For SAF only the display name is remembered. A missing name becomes "a.pdf", "Scan"
            // becomes "Scan.pdf", and "x.PDF" is kept as is because the check ignores case.
            String filename2 = StorageUtils.getDisplayName(this, destUri);
            if (filename2 == null) {
                filename2 = "a.pdf";
            }
            if (!filename2.toLowerCase(Locale.US).endsWith(".pdf")) {
                filename2 = filename2 + ".pdf";
            }
            SettingsDatabase.getInstance().putString("Tool.Pdf.SaveFilename", filename2);
        } else {
            String uriPath = destUri.getPath();
            // Splits the path at the last occurrence of char code 47. The part before it is the
            // directory to create and remember, and the part after it is the filename. Without
            // that character neither is stored and no directory is created.
            int lastSlash = uriPath.lastIndexOf(47);
            if (lastSlash >= 0) {
                dirPath = uriPath.substring(0, lastSlash);
                filename = uriPath.substring(lastSlash + 1);
                try {
                    FileOps.makeDirs(new File(dirPath));
                } catch (LException e) {
                    // An already existing directory is fine. Any other error is shown and ends the
                    // save before the progress dialog appears or any output is written.
                    if (Errno.getErrnoOf(e) != Errno.EEXIST) {
                        ErrorReports.showError(this, 32, e, false);
                        return;
                    }
                }
            } else {
                filename = null;
                dirPath = null;
            }
            if (dirPath != null && filename != null) {
                SettingsDatabase.getInstance().putString("Tool.Pdf.SavePath", dirPath);
                SettingsDatabase.getInstance().putString("Tool.Pdf.SaveFilename", filename);
            }
        }
        try {
            // Scratch space for the task. It is deleted when the task finishes, whatever the
            // outcome.
            tempPath = StorageUtils.getCacheDirectory(this, null, "tool-pdf.tmp", true);
        } catch (LException e2) {
            // Without scratch space the save is abandoned before the progress dialog appears.
            ErrorReports.showError(this, 45, e2, true);
            return;
        }

        final ProgressErrorView progressView = new ProgressErrorView(this);
        progressView.setOnErrorHelpClickListener(new ProgressErrorView.ErrorHelpClickListener() {
            @Override
            public void onHelpClick(String errorId) {
                AppLinks.openFaq(ToolPdfActivity.this, errorId);
            }
        });
        progressView.setResultText(StorageUtils.getDisplayName(this, destUri));
        androidx.appcompat.widget.AppCompatImageButton openButton = ViewUtils.createImageButton(this);
        openButton.setImageDrawable(ResourceUtils.getDrawable(this, DrawableIds.ic_open));
        openButton.setMinimumWidth(ResourceUtils.dpToPx(this, 64));
        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri openUri = destUri;
                // A file: URI is registered with ShareDatabaseHelper to get the URI handed to the
                // viewer. A null result shows an error instead.
                if ("file".equals(openUri.getScheme())) {
                    openUri = ShareDatabaseHelper.getInstance().insertFile(destUri.getPath(), null, "application/pdf");
                    if (openUri == null) {
                        ErrorReports.showError(ToolPdfActivity.this, 45);
                        return;
                    }
                }
                ImagePicker.openWith(ToolPdfActivity.this, "application/pdf", openUri);
            }
        });
        progressView.addActionButton(openButton);
        androidx.appcompat.widget.AppCompatImageButton shareButton = ViewUtils.createImageButton(this);
        shareButton.setImageDrawable(ResourceUtils.getDrawable(this, DrawableIds.ic_share));
        shareButton.setMinimumWidth(ResourceUtils.dpToPx(this, 64));
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri shareUri = destUri;
                // Same conversion as the open button, applied before sharing.
                if ("file".equals(shareUri.getScheme())) {
                    shareUri = ShareDatabaseHelper.getInstance().insertFile(destUri.getPath(), null, "application/pdf");
                    if (shareUri == null) {
                        ErrorReports.showError(ToolPdfActivity.this, 45);
                        return;
                    }
                }
                ImagePicker.share(ToolPdfActivity.this, "application/pdf", shareUri);
            }
        });
        progressView.addActionButton(shareButton);

        final AlertDialogController dialog = new AlertDialogController(this);
        dialog.setButtonText(1, ResourceUtils.getString(this, 52));
        dialog.setButtonText(0, ResourceUtils.getString(this, 49));
        // The dialog stays non-cancelable until onFinished enables cancelling again.
        dialog.setCancelable(false);
        dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController controller, int buttonId) {
                // While the task runs only button 1 is enabled, and it cancels the task. Button 0
                // is enabled after finishing and closes the dialog.
                if (buttonId == 1) {
                    cancelTask();
                } else {
                    controller.dismiss();
                }
            }
        });
        dialog.setDismissListener(new AlertDialogController.OnDismissListener() {
            @Override
            public void onDismiss(AlertDialogController controller) {
                // Closing the dialog in any way also goes through cancelTask.
                cancelTask();
            }
        });
        dialog.setButtonEnabled(1, true);
        dialog.setButtonEnabled(0, false);
        dialog.setCustomView(progressView);
        dialog.setPercents(90, 90);
        dialog.show();

        // Names are collected in groups order, so position i in this list belongs to group number
        // i, with the empty default name first.
        ArrayList groupNames = new ArrayList<>();
        for (GroupItem item : (ArrayList<GroupItem>) groups) {
            groupNames.add(item.name);
        }
        saveTask = new PdfSaveTask(this, getAllItems(), groupNames, destUri, quality, backgroundColor, options, firstImageOnly, ppi, tempPath,
                new PdfSaveTask.ProgressCallback() {
                    @Override
                    public void onProgress(int i, CharSequence charSequence) {
                        progressView.appendLog(charSequence);
                        // A negative progress value only adds a log line and leaves the bar
                        // unchanged.
                        if (i >= 0) {
                            progressView.setProgress(i);
                        }
                    }

                    @Override
                    public void onFinished(String errorMessage, String errorId, boolean cancelled) {
                        // Completed only without an error and without cancellation
                        boolean completed = errorMessage == null && !cancelled;
                        progressView.setErrorId(errorId);
                        progressView.showResultState(completed, completed);
                        dialog.setButtonEnabled(1, false);
                        dialog.setButtonEnabled(0, true);
                        dialog.setCancelable(true);
                        // The temp folder is removed in every outcome.
                        FileOps.deletePathQuietly(tempPath);
                        // On success the resolved file path goes to StorageUtils.scanFile. On
                        // error or cancel the partial output is deleted: through DocumentsContract
                        // for SAF, and by path otherwise.
                        if (completed) {
                            StorageUtils.scanFile(ToolPdfActivity.this, StorageUtils.getPathFromUri(ToolPdfActivity.this, destUri), null);
                        } else if (usedSaf) {
                            try {
                                // Any failure to delete the SAF document is ignored.
                                DocumentsContract.deleteDocument(getContentResolver(), destUri);
                            } catch (Throwable ignored) {
                            }
                        } else {
                            FileOps.deletePathQuietly(destUri.getPath());
                        }
                        DeviceInfo.setKeepScreenOn(ToolPdfActivity.this, false);
                    }
                });
        saveTask.start2();
        // The screen is kept on while the task runs, and onFinished releases it.
        DeviceInfo.setKeepScreenOn(this, true);
    }

    /**
     * Asks for a new group name and appends it to groups. An empty name, or one that matches an
     * existing group, leaves the dialog open with nothing added. Otherwise the dialog closes and
     * the callback gets the new index; e.g. with groups [default, "A"], adding "B" yields group 2.
     */
    private void showAddGroupDialog(ChoiceCallback callback) {
        final AlertDialogController dialog = new AlertDialogController(this);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        final EditText input = ViewUtils.createNoSuggestionsEditText(this);
        input.setInputType(1);
        ViewUtils.setImeAction(input, 6);
        input.setSingleLine(true);
        input.setMinimumWidth(ResourceUtils.dpToPx(this, 280));
        content.addView(input);
        dialog.setButtonText(1, ResourceUtils.getString(this, 52));
        dialog.setButtonText(0, ResourceUtils.getString(this, 49));
        dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController controller, int buttonId) {
                if (buttonId != 0) {
                    controller.dismiss();
                    return;
                }
                String value = input.getText().toString().trim();
                if (value.length() > 0) {
                    // Names are compared exactly after trimming, so "a" and "A" are separate
                    // groups.
                    for (GroupItem item : (ArrayList<GroupItem>) groups) {
                        if (item.name.equals(value)) {
                            return;
                        }
                    }
                    controller.dismiss();
                    try {
                        // The group number is the list size before adding, which keeps each
                        // group's index and colour slot aligned.
                        int groupNumber = groups.size();
                        groups.add(new GroupItem(value, groupNumber));
                        callback.onChosen(groupNumber);
                    } catch (Throwable throwable) {
                        Logger.error(throwable);
                    }
                }
            }
        });
        dialog.setCustomView(content);
        dialog.show();
    }

    /**
     * Single-choice list of PpiOptions.VALUES for the save dialog's PPI button. The choice is
     * written into the shared ppi[0] and the button label; SaveDialogAction and the dismiss
     * listener read it later.
     */
    private void showDpiDialog(Button ppiButton, final int[] ppi, final String unitText) {
        AlertDialogController dialog = new AlertDialogController(this);
        dialog.setTitle2(ResourceUtils.getString(this, 93) + " - " + unitText);
        dialog.setButtonText(1, ResourceUtils.getString(this, 52));
        ArrayList items = new ArrayList<>();
        int selected = 0;
        for (int value : PpiOptions.VALUES) {
            items.add(new AlertDialogController.ListItem(value + ""));
            if (value == ppi[0]) {
                // If the current value is not among the options, the first entry stays
                // preselected.
                selected = items.size() - 1;
            }
        }
        dialog.setSingleChoiceItems(items, selected);
        dialog.setItemListener(new AlertDialogController.OnItemClickListener() {
            @Override
            public void onItemClick(AlertDialogController controller, int index) {
                controller.dismiss();
                int selectedPpi = PpiOptions.VALUES[index];
                // Picking the value already in use skips the update.
                if (selectedPpi != ppi[0]) {
                    ppi[0] = selectedPpi;
                    ppiButton.setText(selectedPpi + " " + unitText);
                }
            }
        });
        dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController controller, int buttonId) {
                controller.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Lists every group, including the default at index 0 shown as "/", and reports the tapped
     * position to the callback as the group number.
     */
    private void showGroupPicker(ChoiceCallback callback) {
        final AlertDialogController dialog = new AlertDialogController(this);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        GroupListAdapter adapter = new GroupListAdapter(groups);
        adapter.setOnGroupSelectedListener(new GroupListAdapter.OnGroupSelectedListener() {
            @Override
            public void onGroupSelected(int groupNumber) {
                // The picker closes before the callback runs; the callbacks in
                // showPageSelectDialog then close the page menu.
                dialog.dismiss();
                try {
                    callback.onChosen(groupNumber);
                } catch (Throwable throwable) {
                    Logger.error(throwable);
                }
            }
        });
        RecyclerView recyclerView = ViewUtils.createHorizontalRecyclerView(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        content.addView(recyclerView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
        dialog.setTitle2(ResourceUtils.getString(this, 283));
        dialog.setButtonText(1, ResourceUtils.getString(this, 52));
        dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController controller, int buttonId) {
                controller.dismiss();
            }
        });
        dialog.setCustomView(content);
        dialog.setSize(420, 0);
        dialog.show();
    }

    /**
     * Offers four fixed rotations. Choosing one closes both this list and the page menu, then
     * rotates the selected items or all items depending on selected, and refreshes the view.
     */
    private void showRotationDialog(final AlertDialogController parentDialog, final boolean selected) {
        AlertDialogController rotationDialog = new AlertDialogController(this);
        String[] labels = {"0°", "-90°", "+90°", "+180°"};
        rotationDialog.setItems(labels, -1);
        rotationDialog.setItemListener(new AlertDialogController.OnItemClickListener() {
            @Override
            public void onItemClick(AlertDialogController controller, int index) {
                controller.dismiss();
                parentDialog.dismiss();
                int angle;
                if (index == 0) {
                    angle = 0;
                } else if (index == 1) {
                    angle = -90;
                } else if (index == 2) {
                    angle = 90;
                } else if (index == 3) {
                    angle = 180;
                } else {
                    // Positions outside the four labels do nothing.
                    return;
                }
                // The third argument is false only for the 0° choice.
                rotateItems(selected, angle, angle != 0);
                refreshItems();
            }
        });
        rotationDialog.setButtonText(1, ResourceUtils.getString(this, 52));
        rotationDialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController controller, int buttonId) {
                controller.dismiss();
            }
        });
        rotationDialog.show();
    }

    /**
     * Each of the four positions maps to a field and direction for setSortOrder. This list and the
     * page menu both close first, and any other position changes nothing.
     */
    private void showSortDialog(final AlertDialogController parentDialog) {
        AlertDialogController sortDialog = new AlertDialogController(this);
        String[] labels = {
                ResourceUtils.getString(this, 240),
                ResourceUtils.getString(this, 241),
                ResourceUtils.getString(this, 242),
                ResourceUtils.getString(this, 243)
        };
        sortDialog.setItems(labels, -1);
        sortDialog.setItemListener(new AlertDialogController.OnItemClickListener() {
            @Override
            public void onItemClick(AlertDialogController controller, int which) {
                controller.dismiss();
                parentDialog.dismiss();
                if (which == 0) {
                    setSortOrder("name:asc");
                } else if (which == 1) {
                    setSortOrder("name:desc");
                } else if (which == 2) {
                    setSortOrder("time:asc");
                } else if (which == 3) {
                    setSortOrder("time:desc");
                }
            }
        });
        sortDialog.setButtonText(1, ResourceUtils.getString(this, 52));
        sortDialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController controller, int buttonId) {
                controller.dismiss();
            }
        });
        sortDialog.show();
    }

    /**
     * Cancels the running save, if any, and drops the reference, so a second call does nothing.
     */
    private void cancelTask() {
        if (saveTask != null) {
            saveTask.cancel();
            saveTask = null;
        }
    }

    /**
     * Finishes a SAF save. 6070 is the request code launched by SaveLocationCallback, and -1 is
     * Activity.RESULT_OK.
     */
    @Override
    protected void onPickedResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 6070 && resultCode == -1 && data != null) {
            // The picked URI is remembered under the same tag key used when the create-document
            // intent was built.
            Uri uri = StorageHelper.rememberPickedUri(getRequestTag() + ".SaveUri", data);
            if (saveParams != null) {
                SaveParams params = saveParams;
                // Cleared before saving so a later result cannot reuse the same settings. With no
                // pending params the URI is only remembered and nothing is saved.
                saveParams = null;
                savePdf(true, uri, params.quality, params.backgroundColor, params.options, params.firstImageOnly, params.ppi);
            }
        }
    }

    /**
     * Resets groups to just the default and adds the page-menu and save buttons to the toolbar.
     */
    @Override
    protected void initContent() {
        groups.clear();
        groups.add(new GroupItem("", 0));

        pageButton = addToolButton(ResourceUtils.getDrawable(this, DrawableIds.ic_menu));
        pageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPageSelectDialog();
            }
        });
        saveButton = addToolButton(ResourceUtils.getTintedDrawable(this, DrawableIds.ic_save));
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSaveDialog();
            }
        });
        setSelectionEnabled(true);
        setDeferLoad(true);
    }

    /**
     * Stops a running save when the activity releases its resources.
     */
    @Override
    protected void releaseExtra() {
        cancelTask();
    }

    /**
     * Restores the pending SAF params and the named groups. The class loader is set first so
     * SaveParams can be unparceled, and a failure drops the pending save. Groups are rebuilt with
     * the default at index 0 and the saved names appended in order, so each group keeps its former
     * number and colour.
     */
    @Override
    protected void onRestoreExtra(Bundle savedInstanceState) {
        try {
            savedInstanceState.setClassLoader(getClass().getClassLoader());
            saveParams = BundleCompat.getParcelable(savedInstanceState, "SaveParams", SaveParams.class);
        } catch (Exception exception) {
            saveParams = null;
            Logger.error(exception);
        }
        groups.clear();
        groups.add(new GroupItem("", 0));
        ArrayList<String> groupNames = savedInstanceState.getStringArrayList("GroupNameList");
        if (groupNames != null) {
            for (String name : groupNames) {
                int groupNumber = groups.size();
                groups.add(new GroupItem(name, groupNumber));
            }
        }
    }

    /**
     * Saves the pending params, which may be null, and the names of groups 1 and up. With only the
     * default group no list is written, and restore then yields just the default.
     */
    @Override
    protected void onSaveExtra(Bundle outState) {
        outState.putParcelable("SaveParams", saveParams);
        int groupCount = groups.size();
        if (groupCount > 1) {
            ArrayList<String> names = new ArrayList<>();
            for (int i = 1; i < groupCount; i++) {
                names.add(((GroupItem) groups.get(i)).name);
            }
            outState.putStringArrayList("GroupNameList", names);
        }
    }

    /**
     * Also the prefix of the remembered SAF URI key, giving "Tool.Pdf.SaveUri".
     */
    @Override
    protected String getRequestTag() {
        return "Tool.Pdf";
    }

    /**
     * Colours thumbnails by group. A position inside groups gets that group's colour and a " B "
     * badge; any other position gets background -1 and no badge. The badge colour is left to the
     * parent style.
     */
    @Override
    protected MediaPickerActivity.ThumbnailStyle createThumbnailStyle() {
        return new MediaPickerActivity.ThumbnailStyle() {
            @Override
            public int getBackgroundColor(int position) {
                if (position < 0 || position >= groups.size()) {
                    return -1;
                }
                return ((GroupItem) groups.get(position)).color;
            }

            @Override
            public int getColumnCount() {
                return -1;
            }

            @Override
            public String getBadgeText(int position) {
                return position < 0 || position >= groups.size() ? null : " B ";
            }

            @Override
            public int getBadgeColor(int position) {
                return super.getBadgeColor(position);
            }
        };
    }

    @Override
    protected String getStoreName() {
        return "pdf";
    }

    @Override
    protected String getMimeTypeKey() {
        return ResourceUtils.getString(this, 280);
    }

    /**
     * The page menu and saving need at least one item, so both buttons are disabled while the list
     * is empty.
     */
    @Override
    protected void updateContent() {
        pageButton.setEnabled(getItemCount() > 0);
        saveButton.setEnabled(getItemCount() > 0);
    }

    /**
     * Group colour palette cycled by GroupItem. Reordering or resizing it changes the colour of
     * every existing group.
     */
    private static final int[] GROUP_COLORS = new int[]{
            -6381922,
            -769226,
            -10011977,
            -16537100,
            -5317,
            -43230,
            -10453621,
            -1499549,
            -12627531,
            -16728876,
            -7617718,
            -16121,
            -8825528,
            -14575885,
            -16738680,
            -3285959,
            -26624
    };
}
