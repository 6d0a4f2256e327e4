/*
 * Builds an animated GIF from a list of picked images. Each pick passes through addSelectedItem,
 * which splits animated GIFs into one cached frame file per frame. The frame delay dialog sets
 * per-item delays, and the rotate and sort dialogs change the items. The size dialog collects
 * output settings and starts a GifSaveTask; on success, showSaveDialog previews the result and
 * offers share or save. Saving is two steps: prepareSave stores srcPath, saveDialog and
 * saveNameField for the FileSaveHelper callback in initContent, which then calls exportGif. The
 * converter field holds the running task so any dialog or release can cancel it.
 */
package app.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

import app.provider.ShareDatabaseHelper;
import app.resources3.ColorIds;
import app.database.SettingsDatabase;
import app.fs.FileOps;
import app.fs.StreamUtils;
import app.resources3.DrawableIds;
import lib.exception.LErrnoException;
import lib.exception.LException;
import lib.exception.LExternalStorageAccessException;
import lib.image.bitmap.FrameDecoder;
import lib.image.bitmap.LBitmapCodec;
import lib.widget.AlertDialogController;
import lib.widget.BaseDialog;
import lib.widget.DividerView;
import lib.widget.ErrorReports;
import lib.widget.GifPreview;
import lib.widget.ProgressErrorView;
import lib.widget.ScaleModeView;
import lib.widget.SnackbarHelper;
import lib.widget.ViewUtils;
import logging.Logger;
import picker.ImagePicker;
import app.stringkeys.ResourceUtils;
import app.storage.DeviceInfo;
import app.storage.StorageUtils;
import app.filename.AppLinks;
import app.filename.ImageOptionView;
import app.storage2.BackgroundTask;
import app.storage2.FolderCleaner;
import app.storage2.FormatUtils;
import app.storage2.TemplateFormatter;

public class ToolGifActivity extends MediaPickerActivity {
    /**
     * Public storage folder, passed to FileSaveHelper in initContent as its default output
     * directory.
     */
    private static final String outputDir = StorageUtils.getPublicStorageDir("output");

    private ImageButton delayButton;
    private ImageButton sizeButton;

    private FileSaveHelper saveHelper;
    /**
     * Path of the converted GIF waiting to be saved. It is kept in the instance state, so a file
     * choice that arrives after the activity is recreated can still be exported.
     */
    private String srcPath = null;
    /**
     * Preview dialog that exportGif hides while copying. It is nulled on restore because the
     * dialog does not survive recreation.
     */
    private AlertDialogController saveDialog = null;
    /**
     * Created on the first showSizeDialog, then reused. It is passed to GifSaveTask and receives
     * forwarded activity results; until then it is null.
     */
    private OverlayObject settingsPanel;
    /**
     * Filename field of the open save dialog. The file-choose callback writes the chosen name back
     * into it; it is null after restore.
     */
    private EditText saveNameField = null;
    /**
     * Running conversion, or null when none has started or after cancelConversion.
     */
    private GifSaveTask converter;
    /**
     * Next number used to name a cached frame file. While it is zero, the next GIF pick first
     * empties the cache folder; it is saved with the instance state so numbering continues after
     * recreation.
     */
    private long seqNumber = 0;
    /**
     * Set by onPrepareDestroy so onPauseExtra skips its cache clean request.
     */
    private boolean exiting = false;

    /**
     * Dialog for frame delays. With a selection, it edits only the selected items. With no
     * selection, it edits every item and also stores the value as the default. It also opens the
     * rotate and sort lists, which close this dialog when used.
     */
    private void showFrameDelayDialog() {
        AlertDialogController dialog = new AlertDialogController(this);

        LinearLayout listLayout = new LinearLayout(this);
        listLayout.setOrientation(LinearLayout.VERTICAL);
        listLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        listLayout.setFocusableInTouchMode(true);

        int layoutMargin = ResourceUtils.dpToPx(this, 8);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
        layoutParams.leftMargin = layoutMargin;
        layoutParams.rightMargin = layoutMargin;
        layoutParams.topMargin = layoutMargin;
        layoutParams.bottomMargin = layoutMargin;

        // Read once. It decides the count label, the starting value, the apply button text and the
        // scope of setItemValue.
        boolean useSelection = hasSelection();
        // Three selected items give " (3)"; no selection gives " (*)".
        String countText = " (" + (useSelection ? getSelectedCount() : "*") + ")";

        LinearLayout.LayoutParams fullMatchParams = new LinearLayout.LayoutParams(-1, -2);
        TextView frameLabel = ViewUtils.createStartAlignedTextView(this);
        frameLabel.setText(ResourceUtils.getString(this, 293) + countText);
        listLayout.addView(frameLabel);

        LinearLayout inputLayout = new LinearLayout(this);
        inputLayout.setOrientation(LinearLayout.VERTICAL);
        listLayout.addView(inputLayout, layoutParams);

        LinearLayout editLayout = new LinearLayout(this);
        editLayout.setOrientation(LinearLayout.HORIZONTAL);
        inputLayout.addView(editLayout, fullMatchParams);

        EditText frameEdit = ViewUtils.createNoSuggestionsEditText(this);
        frameEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        ViewUtils.setImeAction(frameEdit, EditorInfo.IME_ACTION_DONE);
        // Five digits cap typed input at 99999, the same upper bound clampFrameDelay applies.
        frameEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});
        frameEdit.setMinimumWidth(ResourceUtils.dpToPx(this, 100));
        LinearLayout.LayoutParams editParams = new LinearLayout.LayoutParams(-2, -2);
        editParams.setMarginEnd(layoutMargin);
        editLayout.addView(frameEdit);

        TextView secondsLabel = ViewUtils.createStartAlignedTextView(this);
        editLayout.addView(secondsLabel);
        frameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int intText = ViewUtils.getIntText(frameEdit, 0);
                // Integer division drops the last digit before converting, matching the 10 ms
                // steps of clampFrameDelay. For example, 1234 becomes 123, shown as "1.23sec".
                secondsLabel.setText(" ms" + " ( " + ((intText / 10) / 100.0d) + "sec )");
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        View.OnClickListener applyDelayListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The value is clamped before use. It is written as the stored default even when
                // only the selection changed, and refreshItems redraws the list with the new
                // values.
                int delayMs = clampFrameDelay(ViewUtils.getIntText(frameEdit, 0));
                setItemValue(useSelection, delayMs);
                refreshItems();
                SettingsDatabase.getInstance().putInt("Tool.Gif.FrameDelay", delayMs);
                dialog.dismiss();
            }
        };

        LinearLayout applyLayout = new LinearLayout(this);
        applyLayout.setOrientation(LinearLayout.VERTICAL);
        applyLayout.setPadding(0, layoutMargin, 0, 0);
        inputLayout.addView(applyLayout, fullMatchParams);
        if (!useSelection) {
            // Starts from the stored default, or 500 if none is stored, clamped in case the stored
            // value is out of range.
            frameEdit.setText("" + clampFrameDelay(SettingsDatabase.getInstance().getInt("Tool.Gif.FrameDelay", 500)));
            ViewUtils.moveCursorToEndPosted(frameEdit);
            androidx.appcompat.widget.AppCompatButton applyDelayButton = ViewUtils.createPlainButton(this);
            applyDelayButton.setText(ResourceUtils.getString(this, 294));
            applyDelayButton.setOnClickListener(applyDelayListener);
            applyLayout.addView(applyDelayButton, fullMatchParams);
        } else {
            // With a selection, the field starts from getSelectedRotation() rather than from the
            // stored default.
            frameEdit.setText("" + getSelectedRotation());
            ViewUtils.moveCursorToEndPosted(frameEdit);
            androidx.appcompat.widget.AppCompatButton applyDelayButton2 = ViewUtils.createPlainButton(this);
            applyDelayButton2.setText(ResourceUtils.getString(this, 295));
            applyDelayButton2.setOnClickListener(applyDelayListener);
            applyLayout.addView(applyDelayButton2, fullMatchParams);
        }

        View selectDivider = new DividerView(this);
        selectDivider.setPadding(0, 0, 0, layoutMargin);
        listLayout.addView(selectDivider);
        LinearLayout buttonGroup = new LinearLayout(this);
        buttonGroup.setOrientation(LinearLayout.HORIZONTAL);
        listLayout.addView(buttonGroup);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(-2, -2, 1.0f);
        androidx.appcompat.widget.AppCompatButton rotateButton = ViewUtils.createPlainButton(this);
        rotateButton.setText(ResourceUtils.getString(this, 704) + countText);
        rotateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The rotate list receives this dialog so it can dismiss it after a choice is
                // made.
                showRotateDialog(dialog, useSelection);
            }
        });
        buttonGroup.addView(rotateButton, buttonParams);
        androidx.appcompat.widget.AppCompatButton sortButton = ViewUtils.createPlainButton(this);
        sortButton.setText(ResourceUtils.getString(this, 239));
        sortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSortDialog(dialog);
            }
        });
        buttonGroup.addView(sortButton, buttonParams);

        // Button 1 is only a close button here; changes are applied by the apply button.
        dialog.setButtonText(1, ResourceUtils.getString(this, 52));
        dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController dialog2, int which) {
                dialog2.dismiss();
            }
        });
        dialog.setCustomView(listLayout);
        dialog.setSize(360, 0);
        dialog.show();
    }

    /**
     * Starts a GIF conversion with the given output size and options. The output path is resolved
     * first; if that fails, an error is shown and nothing else happens. A non-cancelable progress
     * dialog follows, where button 1 cancels the task and button 0 closes the dialog. On success,
     * the progress dialog is replaced by the save dialog; on failure or cancel, the output file is
     * deleted and the dialog stays open to show the error.
     */
    private void startConversion(int width, int height, int minOpaque, int bg, int thr, int mode) {
        String outputPath;
        try {
            outputPath = createOutputPath();
        } catch (LException e) {
            Logger.error(e);
            ErrorReports.showError(this, 404, e, true);
            return;
        }

        ProgressErrorView convertLog = new ProgressErrorView(this);
        // Tapping help on a reported error opens the FAQ entry for that error id.
        convertLog.setOnErrorHelpClickListener(new ProgressErrorView.ErrorHelpClickListener() {
            @Override
            public void onHelpClick(String errorId) {
                AppLinks.openFaq(ToolGifActivity.this, errorId);
            }
        });
        AlertDialogController convertDialog = new AlertDialogController(this);
        convertDialog.setButtonText(1, ResourceUtils.getString(this, 52));
        convertDialog.setButtonText(0, ResourceUtils.getString(this, 49));
        convertDialog.setCancelable(false);
        convertDialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController dialog, int which) {
                // Button 1 stops the task. Any other button only dismisses, which also triggers
                // the close listener below.
                if (which == 1) {
                    cancelConversion();
                } else {
                    dialog.dismiss();
                }
            }
        });
        convertDialog.setCloseListener(new AlertDialogController.OnCloseListener() {
            @Override
            public void onClose(AlertDialogController dialog) {
                // Closing cancels any task still held and undoes the keep-screen-on set after
                // start.
                cancelConversion();
                DeviceInfo.setKeepScreenOn(ToolGifActivity.this, false);
            }
        });
        // While the task runs, only the cancel button works and the dialog cannot be dismissed
        // otherwise.
        convertDialog.setButtonEnabled(1, true);
        convertDialog.setButtonEnabled(0, false);
        convertDialog.setCustomView(convertLog);
        convertDialog.setPercents(90, 90);
        convertDialog.show();

        converter = new GifSaveTask(this, getAllItems(), outputPath, width, height, minOpaque, bg, thr, mode,
                settingsPanel, new GifSaveTask.GifSaveCallback() {
            @Override
            public void setProgress(int progress, CharSequence message) {
                // Every message is logged; a negative progress value leaves the bar where it is.
                convertLog.appendLog(message);
                if (progress >= 0) {
                    convertLog.setProgress(progress);
                }
            }

            @Override
            public void setResult(String result, String errorId, boolean cancelled) {
                // A non-null result counts as failure, and so does cancellation; only a null
                // result without cancel is success.
                boolean success = result == null && !cancelled;
                convertLog.setErrorId(errorId);
                convertLog.showResult(success);
                // Once the task is finished, cancel is disabled and the close button and back
                // dismissal are allowed.
                convertDialog.setButtonEnabled(1, false);
                convertDialog.setButtonEnabled(0, true);
                convertDialog.setCancelable(true);
                if (success) {
                    convertDialog.dismiss();
                    showSaveDialog(outputPath, width, height);
                    return;
                }
                // Failed or cancelled runs remove the output file so no partial GIF is left at the
                // path.
                FileOps.deletePathQuietly(outputPath);
            }
        });
        converter.start2();
        // The screen is kept on only after the task starts; the close listener is the matching
        // reset.
        DeviceInfo.setKeepScreenOn(this, true);
    }

    /**
     * Returns "gif/animation.gif" under the app's external files area. If that throws an
     * LException, it falls back to the internal files area. Each conversion uses the same file
     * name; an exception from the fallback reaches startConversion.
     */
    private String createOutputPath() throws LErrnoException, LExternalStorageAccessException {
        try {
            return StorageUtils.getExternalFilesDirectory(this, "gif", "animation.gif", true);
        } catch (LException e) {
            return StorageUtils.getInternalFilesDirectory(this, "gif", "animation.gif", true);
        }
    }

    // Animated GIFs are split into one entry per frame; anything else is added as is.
    private void addSelectedItem(final ArrayList list, final FileEntry entry) {
        // An entry without a URI gets one only when its path is absolute. A relative path leaves
        // it null, so the entry is added as is, with no GIF splitting.
        Uri sourceUri = entry.uri;
        if (sourceUri == null) {
            if (entry.path.startsWith("/")) {
                sourceUri = Uri.fromFile(new File(entry.path));
            } else {
                sourceUri = null;
            }
        }
        // The GIF check uses only the file name, ignoring case with a fixed locale.
        if (sourceUri != null && entry.name.toLowerCase(Locale.US).endsWith(".gif")) {
            // A one-element array lets the anonymous callback count frames.
            final int[] frameCount = {0};
            try {
                final String frameCacheDir = StorageUtils.getCacheDirectory(this, "gif", null, true);
                // The cache is emptied only when no frame has been numbered yet. Frames from
                // earlier picks keep their files while their list entries still point at them.
                if (seqNumber == 0) {
                    StorageUtils.deleteFilesInDirectory(frameCacheDir);
                }
                new FrameDecoder().decode(this, sourceUri, new FrameDecoder.FrameCallback() {
                    @Override
                    public String framePath(int index) {
                        // Frame files are named by a running number. Two 3-frame GIFs picked in
                        // turn get files 0 to 2 and then 3 to 5, so names never collide.
                        long current = seqNumber;
                        seqNumber = 1 + current;
                        return frameCacheDir + "/" + String.format(Locale.US, "%d", Long.valueOf(current));
                    }

                    @Override
                    public boolean shouldStop() {
                        // Decoding is never stopped early; every frame is produced.
                        return false;
                    }

                    @Override
                    public void onFrame(int index, String path, int delay) {
                        // The frame's own delay becomes the entry's value. The name and sort key
                        // get " #index", so "a.gif" frame 2 becomes "a.gif #2", sorting next to
                        // its source.
                        FileEntry newItem = new FileEntry(path, null, delay);
                        newItem.name = entry.name + " #" + index;
                        newItem.sortKey = entry.sortKey + " #" + index;
                        newItem.modified = entry.modified;
                        list.add(newItem);
                        frameCount[0] = frameCount[0] + 1;
                    }
                });
            } catch (LException e) {
                // A decode failure is only logged. If no frame was produced, the code below adds
                // the original entry instead.
                Logger.error(e);
            }
            // Frames produced before a failure are kept, and the original entry is then not added.
            if (frameCount[0] > 0) {
                return;
            }
        }
        list.add(entry);
    }

    /**
     * Limits a delay to 10..99999 ms and rounds it down to a multiple of 10. For example, 5 gives
     * 10, 1234 gives 1230, and 100000 gives 99990.
     */
    private int clampFrameDelay(int delayMs) {
        return (Math.min(Math.max(delayMs, 10), 99999) / 10) * 10;
    }

    /**
     * Output settings dialog. It restores the last width, height, background color, color mode and
     * fit mode from settings, with 500, 500 and white as defaults. OK checks the size and starts
     * the conversion. The close listener writes the current field values back to settings.
     */
    private void showSizeDialog() {
        AlertDialogController dialog = new AlertDialogController(this);
        int width = SettingsDatabase.getInstance().getInt("Tool.Gif.Width", 500);
        int height = SettingsDatabase.getInstance().getInt("Tool.Gif.Height", 500);
        int backgroundColor = SettingsDatabase.getInstance().getInt("Tool.Gif.BackgroundColor", Color.WHITE);
        String colorMode = SettingsDatabase.getInstance().getString("Tool.Gif.ColorMode", "");
        String scaleMode = SettingsDatabase.getInstance().getString("Tool.Gif.Fit", "");

        LinearLayout rootLayout = new LinearLayout(this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        rootLayout.setFocusableInTouchMode(true);
        rootLayout.setMinimumWidth(ResourceUtils.dpToPx(this, 280));

        int margin = ResourceUtils.dpToPx(this, 8);
        LinearLayout whLayout = new LinearLayout(this);
        whLayout.setOrientation(LinearLayout.HORIZONTAL);
        rootLayout.addView(whLayout);
        TextInputLayout widthLayout = ViewUtils.createTextInputLayout(this);
        widthLayout.setHint(ResourceUtils.getString(this, 104));
        whLayout.addView(widthLayout);
        EditText widthEdit = widthLayout.getEditText();
        Objects.requireNonNull(widthEdit);
        // Input type 2 is InputType.TYPE_CLASS_NUMBER, so the keyboard offers digits only; the
        // height field below uses it too.
        widthEdit.setInputType(2);
        ViewUtils.setImeAction(widthEdit, EditorInfo.IME_ACTION_NEXT);
        widthEdit.setMinimumWidth(ResourceUtils.dpToPx(this, 90));
        widthEdit.setText("" + width);
        ViewUtils.moveCursorToEndPosted(widthEdit);

        TextView crossLabel = ViewUtils.createStartAlignedTextView(this);
        crossLabel.setText(" × ");
        whLayout.addView(crossLabel);

        TextInputLayout heightLayout = ViewUtils.createTextInputLayout(this);
        heightLayout.setHint(ResourceUtils.getString(this, 105));
        whLayout.addView(heightLayout);
        EditText heightEdit = heightLayout.getEditText();
        Objects.requireNonNull(heightEdit);
        heightEdit.setInputType(2);
        ViewUtils.setImeAction(heightEdit, EditorInfo.IME_ACTION_DONE);
        heightEdit.setMinimumWidth(ResourceUtils.dpToPx(this, 90));
        heightEdit.setText("" + height);
        ViewUtils.moveCursorToEndPosted(heightEdit);

        ScaleModeView scaleView = new ScaleModeView(this);
        scaleView.setScaleModeByName(scaleMode);
        LinearLayout.LayoutParams scaleParams = new LinearLayout.LayoutParams(-2, -2, 1.0f);
        scaleParams.gravity = Gravity.CENTER_VERTICAL;
        whLayout.addView(scaleView, scaleParams);

        ImageOptionView imageOption = new ImageOptionView(this, LBitmapCodec.ImageFormat.GIF);
        imageOption.setUseGlobalConfig(false);
        imageOption.setImageBackgroundColor(backgroundColor);
        imageOption.setGifColorMode(colorMode);
        LinearLayout.LayoutParams optionParams = new LinearLayout.LayoutParams(-1, -2);
        optionParams.topMargin = margin;
        rootLayout.addView(imageOption, optionParams);

        // The panel is built once and reused, so onPickedResult and the conversion task use the
        // same instance the user edited.
        if (settingsPanel == null) {
            settingsPanel = new OverlayObject("Tool.Gif");
        }
        rootLayout.addView(settingsPanel.createOptionsView(this));

        TextView errorText = ViewUtils.createStartAlignedTextView(this);
        errorText.setPadding(margin, margin, margin, 0);
        errorText.setTextColor(ResourceUtils.getColor(this, ColorIds.DIALOG_TEXTCOLOR));
        // The message is filled with the 2048 × 2048 limit that the OK handler enforces. INVISIBLE
        // keeps its space in the layout while hidden.
        TemplateFormatter formatter = new TemplateFormatter(ResourceUtils.getString(this, 202));
        formatter.set("maxSize", FormatUtils.formatSizeInt(2048, 2048));
        errorText.setText(formatter.format());
        errorText.setVisibility(View.INVISIBLE);
        rootLayout.addView(errorText);

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any non-empty edit hides the error again; validity is only checked when OK is
                // pressed.
                if (s.length() > 0) {
                    errorText.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        widthEdit.addTextChangedListener(textWatcher);
        heightEdit.addTextChangedListener(textWatcher);

        dialog.setButtonText(1, ResourceUtils.getString(this, 52));
        dialog.setButtonText(0, ResourceUtils.getString(this, 49));
        dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController dialog, int which) {
                if (which == 0) {
                    int w = ViewUtils.getIntText(widthEdit, 0);
                    int h = ViewUtils.getIntText(heightEdit, 0);
                    // Each side must be 1..2048. Empty text reads as 0 and is rejected. On failure
                    // the dialog stays open with the error visible.
                    if (w <= 0 || w > 2048 || h <= 0 || h > 2048) {
                        errorText.setVisibility(View.VISIBLE);
                        return;
                    }
                    dialog.dismiss();
                    // The threshold argument is always 0. Scale mode and the color options come
                    // straight from the dialog's views.
                    startConversion(w, h, imageOption.getGifMinOpaqueValue(),
                            imageOption.getImageBackgroundColor(), 0, scaleView.getScaleMode());
                } else {
                    dialog.dismiss();
                }
            }
        });
        dialog.setCustomView(rootLayout);
        dialog.setCloseListener(new AlertDialogController.OnCloseListener() {
            @Override
            public void onClose(AlertDialogController dialog) {
                // Values are saved on every close, including cancel or invalid sizes, so the next
                // opening shows exactly what was typed.
                SettingsDatabase.getInstance().putInt("Tool.Gif.Width", ViewUtils.getIntText(widthEdit, 0));
                SettingsDatabase.getInstance().putInt("Tool.Gif.Height", ViewUtils.getIntText(heightEdit, 0));
                SettingsDatabase.getInstance().putInt("Tool.Gif.BackgroundColor", imageOption.getImageBackgroundColor());
                SettingsDatabase.getInstance().putString("Tool.Gif.ColorMode", imageOption.getGifColorMode());
                SettingsDatabase.getInstance().putString("Tool.Gif.Fit", scaleView.getScaleModeName());
            }
        });
        dialog.show();
    }

    /**
     * Stores the source, preview dialog and name field in fields, because FileSaveHelper reports
     * the chosen file later through the callback set up in initContent. It then opens the file
     * chooser with the ".gif" name.
     */
    private void prepareSave(String path, String filename, AlertDialogController dialog,
                             EditText editText) {
        srcPath = path;
        saveDialog = dialog;
        saveNameField = editText;
        saveHelper.showSaveDialog(filename + ".gif");
    }

    /**
     * Copies the finished GIF to the chosen URI and does nothing if the source path is null. The
     * parent dialog is hidden during the copy. If the copy fails, the partly written destination
     * is removed and the error is stored. If it succeeds, the file is passed to the media scanner.
     * When the progress dialog is dismissed, the parent is shown again, followed by either a
     * success snackbar or the stored error.
     */
    private void exportGif(final String sourcePath, final Uri destUri,
                           final AlertDialogController parentDialog) {
        if (sourcePath == null) {
            return;
        }
        if (parentDialog != null) {
            parentDialog.setVisible(false);
        }
        // A one-element holder lets the copy runnable pass its exception to the dismiss callback.
        final LException[] errorHolder = {null};
        final BaseDialog progressDialog = new BaseDialog(this);
        progressDialog.setDismissCallback(new BaseDialog.DismissCallback() {
            @Override
            public void onDismiss(BaseDialog dialog) {
                if (parentDialog != null) {
                    parentDialog.setVisible(true);
                }
                if (errorHolder[0] == null) {
                    if (parentDialog != null) {
                        // Posted to the main looper so the snackbar runs after this callback, once
                        // the parent dialog has been made visible again; its context is used as
                        // the anchor.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                SnackbarHelper.showResource(parentDialog.getContext(), 399, -1);
                            }
                        });
                    } else {
                        SnackbarHelper.showResource(ToolGifActivity.this, 399, -1);
                    }
                } else {
                    ErrorReports.showError(ToolGifActivity.this, 404, errorHolder[0], false);
                }
            }
        });
        progressDialog.runWithDelay(new Runnable() {
            @Override
            public void run() {
                try {
                    StreamUtils.copyFileToUri(ToolGifActivity.this, sourcePath, destUri);
                } catch (LException e) {
                    Logger.error(e);
                    // "file" URIs are deleted by path; any other URI is deleted as a document.
                    // Failures of that cleanup are ignored so the copy error is the one reported.
                    if ("file".equals(destUri.getScheme())) {
                        FileOps.deletePathQuietly(destUri.getPath());
                    } else {
                        try {
                            DocumentsContract.deleteDocument(getContentResolver(), destUri);
                        } catch (Throwable ignored) {
                        }
                    }
                    errorHolder[0] = e;
                }
                // The media scan runs only when the copy succeeded.
                if (errorHolder[0] == null) {
                    StorageUtils.scanFile(ToolGifActivity.this,
                            StorageUtils.getPathFromUri(ToolGifActivity.this, destUri), null);
                }
            }
        }, 500L);
    }

    /**
     * Registers the file with ShareDatabaseHelper under the given display name and MIME type. A
     * null URI shows an error; otherwise the returned URI is shared.
     */
    private void shareGif(String path, String filename) {
        Uri insertFile = ShareDatabaseHelper.getInstance()
                .insertFile(path, filename, "image/gif");
        if (insertFile == null) {
            ErrorReports.showError(this, 45);
            return;
        }
        ImagePicker.share(this, "image/gif", insertFile);
    }

    /**
     * Shows the finished GIF with share and save buttons. The filename field starts from the last
     * saved name without its extension; ".gif" is a fixed label. The preview is fitted to the
     * screen and is started only after the dialog is shown.
     */
    private void showSaveDialog(final String srcPath, int width, int height) {
        String[] splitExtension = StorageUtils.splitExtension(SettingsDatabase.getInstance()
                .getString("Tool.Gif.SaveFilename", "animation.gif"));
        final GifPreview previewView = GifPreview.create(this);
        final AlertDialogController saveDialog = new AlertDialogController(this);
        // Hardware acceleration is turned on only when the preview animates.
        if (previewView.isAnimated()) {
            saveDialog.setHardwareAccelerated(true);
        }

        LinearLayout rootLayout = new LinearLayout(this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        rootLayout.setFocusableInTouchMode(true);

        int maxDim = Math.max(width, height);
        // Previews fit 80% of the smallest screen width in dp. For example, 1000×500 on a 400 dp
        // screen has a limit of 320, a factor of 0.32 and a preview of 320×160 dp; a 200×100 GIF
        // stays at 200×100 with factor 1.
        int maxPreviewSize = (int) (DeviceInfo.getSmallestScreenWidthDp(this) * 0.8f);
        int scaledWidth;
        int scaledHeight;
        float scaleFactor;
        if (maxDim > maxPreviewSize) {
            scaleFactor = (float) maxPreviewSize / maxDim;
            scaledWidth = (int) (width * scaleFactor);
            scaledHeight = (int) (height * scaleFactor);
        } else {
            scaledWidth = width;
            scaledHeight = height;
            scaleFactor = 1.0f;
        }

        // The dp sizes are converted to pixels for the layout, and the factor is passed so the
        // preview view can scale its frames to match.
        int previewWidth = ResourceUtils.dpToPx(this, scaledWidth);
        int previewHeight = ResourceUtils.dpToPx(this, scaledHeight);
        rootLayout.addView(previewView.getView(scaleFactor),
                new LinearLayout.LayoutParams(previewWidth, previewHeight, 1.0f));

        LinearLayout optionsLayout = new LinearLayout(this);
        optionsLayout.setOrientation(LinearLayout.HORIZONTAL);
        optionsLayout.setPadding(0, ResourceUtils.dpToPx(this, 8), 0, 0);
        LinearLayout.LayoutParams optParams = new LinearLayout.LayoutParams(-1, -2);
        rootLayout.addView(optionsLayout, optParams);

        TextInputLayout filenameLayout = ViewUtils.createTextInputLayout(this);
        filenameLayout.setHint(ResourceUtils.getString(this, 397));
        LinearLayout.LayoutParams filenameParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
        optionsLayout.addView(filenameLayout, filenameParams);
        final EditText nameEdit = filenameLayout.getEditText();
        Objects.requireNonNull(nameEdit);
        nameEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        ViewUtils.setImeAction(nameEdit, EditorInfo.IME_ACTION_DONE);
        nameEdit.setSingleLine(true);
        nameEdit.setText(splitExtension[0]);
        ViewUtils.moveCursorToEndPosted(nameEdit);

        TextView extensionLabel = ViewUtils.createStartAlignedTextView(this);
        extensionLabel.setText(".gif");
        LinearLayout.LayoutParams extParams = new LinearLayout.LayoutParams(-2, -2);
        extParams.rightMargin = ResourceUtils.dpToPx(this, 4);
        optionsLayout.addView(extensionLabel, extParams);

        int minWidth = ResourceUtils.dpToPx(this, 48);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(-2, -1);
        androidx.appcompat.widget.AppCompatImageButton shareButton = ViewUtils.createImageButton(this);
        shareButton.setImageDrawable(ResourceUtils.getDrawable(this, DrawableIds.iconShare));
        shareButton.setMinimumWidth(minWidth);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The typed name is trimmed and sanitized before ".gif" is added. The save button
                // below does the same before the file chooser opens.
                String sanitized = StorageUtils.sanitizeFileName(nameEdit.getText().toString().trim(), 4);
                shareGif(srcPath, sanitized + ".gif");
            }
        });
        optionsLayout.addView(shareButton, iconParams);

        androidx.appcompat.widget.AppCompatImageButton saveButton = ViewUtils.createImageButton(this);
        saveButton.setImageDrawable(ResourceUtils.getDrawable(this, DrawableIds.iconSave));
        saveButton.setMinimumWidth(minWidth);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String sanitized = StorageUtils.sanitizeFileName(nameEdit.getText().toString().trim(), 4);
                prepareSave(srcPath, sanitized, saveDialog, nameEdit);
            }
        });
        optionsLayout.addView(saveButton, iconParams);

        saveDialog.setCustomView(optionsLayout);
        saveDialog.setButtonText(0, ResourceUtils.getString(this, 53));
        saveDialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController dialog, int which) {
                dialog.dismiss();
            }
        });
        saveDialog.setCloseListener(new AlertDialogController.OnCloseListener() {
            @Override
            public void onClose(AlertDialogController dialog) {
                // The preview is cleared whenever this dialog closes, by button or otherwise.
                previewView.clear();
            }
        });
        saveDialog.setCustomView(rootLayout);
        saveDialog.show();
        previewView.showGif(srcPath, width, height);
    }

    /**
     * Maps the picked row to a rotation step: 0, -90, +90 or +180 degrees. Both this list and the
     * delay dialog are dismissed first. Any other index returns without rotating. The third
     * argument to rotateItems is true only for a non-zero step.
     */
    private void showRotateDialog(final AlertDialogController parentDialog,
                                  final boolean selectionOnly) {
        final AlertDialogController listDialog = new AlertDialogController(this);
        listDialog.setItems(new String[]{"0°", "-90°", "+90°", "+180°"}, -1);
        listDialog.setItemListener(new AlertDialogController.OnItemClickListener() {
            @Override
            public void onItemClick(AlertDialogController dialog, int which) {
                dialog.dismiss();
                parentDialog.dismiss();
                int step = 0;
                if (which == 0) {
                    step = 0;
                } else if (which == 1) {
                    step = -90;
                } else if (which == 2) {
                    step = 90;
                } else if (which != 3) {
                    return;
                } else {
                    step = 180;
                }
                rotateItems(selectionOnly, step, step != 0);
                refreshItems();
            }
        });
        listDialog.setButtonText(1, ResourceUtils.getString(this, 52));
        listDialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController dialog, int which) {
                dialog.dismiss();
            }
        });
        listDialog.show();
    }

    /**
     * Maps the four rows to name or time order, ascending or descending. Any other index only
     * closes the dialogs.
     */
    private void showSortDialog(final AlertDialogController parentDialog) {
        final AlertDialogController listDialog = new AlertDialogController(this);
        listDialog.setItems(new String[]{
                ResourceUtils.getString(this, 240),
                ResourceUtils.getString(this, 241),
                ResourceUtils.getString(this, 242),
                ResourceUtils.getString(this, 243)
        }, -1);
        listDialog.setItemListener(new AlertDialogController.OnItemClickListener() {
            @Override
            public void onItemClick(AlertDialogController listDialog2, int which) {
                listDialog2.dismiss();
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
        listDialog.setButtonText(1, ResourceUtils.getString(this, 52));
        listDialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController dialog, int which) {
                dialog.dismiss();
            }
        });
        listDialog.show();
    }

    /**
     * Called from the cancel button, the progress dialog's close listener and releaseExtra. Once
     * the field is null, later calls do nothing.
     */
    private void cancelConversion() {
        BackgroundTask task = converter;
        if (task != null) {
            task.cancel();
            converter = null;
        }
    }

    @Override
    protected void onPickedResult(int requestCode, int resultCode, Intent data) {
        OverlayObject settings = settingsPanel;
        if (settings != null) {
            settings.onActivityResult(this, requestCode, resultCode, data);
        }
        saveHelper.handleFilePicked(requestCode, resultCode, data);
    }

    @Override
    protected void initContent() {
        // The delay button opens the frame delay dialog. The second button, shown with the save
        // icon, opens the size dialog that leads to conversion.
        delayButton = addToolButton(ResourceUtils.getDrawable(this, DrawableIds.icon_frame_delay));
        delayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFrameDelayDialog();
            }
        });
        sizeButton = addToolButton(ResourceUtils.getDrawable(this, DrawableIds.iconSave));
        sizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSizeDialog();
            }
        });
        setSelectionEnabled(true);
        setDeferLoad(true);
        // Request code 6080 identifies the file chooser result. The last folder is stored under
        // "Tool.Gif.SavePath" and the last URI under the request tag plus ".SaveUri".
        saveHelper = new FileSaveHelper(this, 6080, null, "Tool.Gif.SavePath",
                outputDir, null, "animation.gif", getRequestTag() + ".SaveUri", "image/gif",
                ".gif", new FileSaveHelper.FileChooseListener() {
            @Override
            public void onFileChosen(Uri uri, String filename) {
                // A chosen filename becomes the next default name and is copied, without its
                // extension, into the save dialog's field if that dialog is still held.
                if (filename != null) {
                    SettingsDatabase.getInstance().putString("Tool.Gif.SaveFilename", filename);
                    String[] splitExtension = StorageUtils.splitExtension(filename);
                    if (saveNameField != null) {
                        saveNameField.setText(splitExtension[0]);
                    }
                }
                // Exports using the stored srcPath. After recreation, saveDialog is null, so
                // exportGif shows its snackbar on the activity instead.
                exportGif(srcPath, uri, saveDialog);
            }
        });
    }

    @Override
    protected void releaseExtra() {
        cancelConversion();
    }

    @Override
    protected void onPauseExtra() {
        // When the activity finishes without going through onPrepareDestroy, the frame cache
        // folder is queued for cleaning.
        if (isFinishing() && !exiting) {
            FolderCleaner.getInstance().requestClean("cache:gif");
        }
    }

    @Override
    protected boolean isSingleTaskActivity() {
        return true;
    }

    @Override
    protected PickerPolicy createPolicy() {
        // Every picked entry goes through addSelectedItem, so animated GIFs arrive as separate
        // frames.
        return new PickerPolicy() {
            @Override
            public void addItem(Context context, ArrayList list, FileEntry fileEntry) {
                addSelectedItem(list, fileEntry);
            }
        };
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The pending source and frame counter survive recreation. A non-zero counter also keeps
        // the next GIF pick from wiping frames that restored entries still use.
        srcPath = savedInstanceState.getString("srcPath", null);
        seqNumber = savedInstanceState.getLong("seqNumber", 0);
        // Dialog and field references are dropped because those views do not exist after
        // recreation.
        saveDialog = null;
        saveNameField = null;
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putString("srcPath", srcPath);
        bundle.putLong("seqNumber", seqNumber);
    }

    @Override
    protected String getRequestTag() {
        return "Tool.Gif";
    }

    @Override
    public void onPrepareDestroy() {
        exiting = true;
        super.onPrepareDestroy();
    }

    @Override
    protected ThumbnailStyle createThumbnailStyle() {
        return new ThumbnailStyle() {
            @Override
            public int getColumnCount() {
                // Returns the stored default frame delay, clamped the same way as in the delay
                // dialog.
                return clampFrameDelay(SettingsDatabase.getInstance().getInt("Tool.Gif.FrameDelay",
                        500));
            }

            @Override
            public String getBadgeText(int value) {
                // Millisecond values show as seconds; for example, 1230 becomes "1.23s".
                return (value / 1000.0d) + "s";
            }
        };
    }

    @Override
    protected String getStoreName() {
        return "gif";
    }

    @Override
    protected String getMimeTypeKey() {
        return ResourceUtils.getString(this, 292);
    }

    @Override
    protected void updateContent() {
        // Both tool buttons stay disabled while the list is empty.
        delayButton.setEnabled(getItemCount() > 0);
        sizeButton.setEnabled(getItemCount() > 0);
    }
}
