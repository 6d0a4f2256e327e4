/*
 * Drives a batch image job in two stages. showSetupDialog builds a scrollable dialog of output
 * options (folder, filename template, overwrite, format, quality, background, metadata) from the
 * task's newest saved preset and saves the edits when it closes. startBatch takes an item list and
 * settings, opens a progress dialog and runs the task. While it runs, the task reports through
 * onItemChanged, onValueChanged and setActive, which append to the log, update progress and switch
 * the dialog buttons. finishBatch cancels the worker, passes the successful entries to the
 * listener, saves the preset and turns off keep-screen-on; savedTaskId blocks a second setup
 * dialog until the first one closes.
 */
package app.activity;

import lib.widget.ErrorReports;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;

import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import app.core.ActivityResult;
import app.core.CoreActivity;
import app.database.SettingsDatabase;
import app.exif.ExifManager;
import lib.image.bitmap.LBitmapCodec;
import lib.widget.AlertDialogController;
import lib.widget.ProgressErrorView;
import lib.widget.ViewUtils;
import logging.Logger;
import app.resources3.DrawableIds;
import app.storage.DeviceInfo;
import app.storage.StorageUtils;
import app.resources3.ColorIds;
import app.filename.AppLinks;
import app.filename.FilenameTemplate;
import app.filename.ImageFormatView;
import app.filename.ImageOptionView;
import app.filename.ImageQualityView;
import app.stringkeys.ResourceUtils;

public class BatchTaskController extends ToolPanel {
    /**
     * Error colour, resolved once in the constructor; tints the final status line and the status
     * text of failed items in the log.
     */
    private final int textColor;

    private TextView progressView;
    private BatchTask worker;
    /**
     * Reset to 0 by startBatch and incremented in onItemChanged for each result whose success flag
     * is false, finished summaries included.
     */
    private int completedCount;
    /**
     * Mirrors the last value passed to setActive; startBatch resets it to false for each run.
     */
    private boolean interactive;
    /**
     * Progress dialog of the current run; it is null before the first run and becomes null again
     * when its close listener fires.
     */
    private AlertDialogController optionsDialog;

    /**
     * settings, taskName and taskRecord are held for the length of a run so finishBatch can save
     * them with the worker; all three are cleared once saved.
     */
    private OutputSettings settings;
    private String taskName;
    private SettingsDatabase.PresetEntry taskRecord;

    /**
     * Entries of items reported as successful, handed to notifyListener when the run ends; cleared
     * when a setup dialog opens, not when a run starts.
     */
    private final ArrayList donePaths = new ArrayList<>();
    private ProgressErrorView errorView;

    /**
     * Views registered through attachToView; those present when the setup dialog is built go at
     * its top, above the standard output options, and are cleared on open and on close.
     */
    private final ArrayList extraViews = new ArrayList<>();
    /**
     * Name of the task whose setup dialog is open. While it is non-null, showSetupDialog refuses
     * to open another dialog, and saveState writes it under "TaskId".
     */
    private String savedTaskId = null;

    public BatchTaskController(CoreActivity activity) {
        super(activity);
        textColor = ResourceUtils.getColor(activity,
            ColorIds.ERROR);
    }

    /**
     * Starts a run of the current effect on list. In the progress dialog, button 1 stops the run
     * through finishBatch and button 0 only dismisses the dialog. Button 0 starts disabled and the
     * dialog starts non-cancelable; setActive changes both.
     */
    void startBatch(ArrayList list,
                    final OutputSettings settings, final String taskName,
                    final SettingsDatabase.PresetEntry taskRecord) {

        // Cancels and saves any earlier run first, so at most one worker is held at a time.
        finishBatch();
        BatchTask task = getEffect();
        // With no effect there is nothing to run, so no dialog is shown; the keep-screen-on flag
        // stays off because finishBatch has just cleared it.
        if (task == null) {
            Logger.error(this, "BatchWorker destroyed: task == null");
            return;
        }
        CoreActivity activity = getHost();

        errorView = new ProgressErrorView(activity);
        errorView.setOnErrorHelpClickListener(routeId -> AppLinks.openFaq(
            activity, routeId));

        optionsDialog = new AlertDialogController(activity);
        optionsDialog.setButtonText(
            1,
            ResourceUtils.getString(activity,
                52));
        optionsDialog.setButtonText(
            0,
            ResourceUtils.getString(activity,
                49));
        optionsDialog.setCancelable(false);
        optionsDialog.setButtonListener(
            (dlg, which) -> {
                if(which == 1) {
                    finishBatch();
                } else {
                    optionsDialog.dismiss3();
                }
            });
        // Closing the progress dialog in any way ends the run and drops the dialog and log
        // references, so later onItemChanged and setActive calls skip them.
        optionsDialog.setCloseListener(dlg -> {
            finishBatch();
            optionsDialog = null;
            errorView = null;
        });
        optionsDialog.setButtonEnabled(
            0, false);
        optionsDialog.setCustomView(errorView);
        // 90% 90%
        optionsDialog.setPercents(90, 90);
        optionsDialog.show();

        // The settings are stored before start so that finishBatch can save them even if the run
        // ends at once.
        this.settings = settings;
        this.taskName = taskName;
        this.taskRecord = taskRecord;

        // Per-run state is reset before the task starts, because results can begin arriving as
        // soon as start is called.
        completedCount = 0;
        interactive = false;
        worker = task;
        task.start(list, settings);

        // prevent the device from switching off the screen
        // until the task is finished
        DeviceInfo.setKeepScreenOn(activity, true);
    }

    /**
     * Can be called repeatedly. With no worker it only clears the keep-screen-on flag; with a
     * worker it reports donePaths, cancels the worker and saves its state with the run's settings
     * before clearing every run field.
     */
    private void finishBatch() {
        if(worker != null) {
            notifyListener(donePaths);

            worker.cancel();
            ToolPanel.saveEffectState(worker,
                settings, taskName, taskRecord);

            worker = null;
            settings = null;
            taskName = null;
            taskRecord = null;
        }

        // allow system to switch off screen
        // now since task is finished already
        DeviceInfo.setKeepScreenOn(getHost(), false);
    }

    /**
     * Builds and shows the options dialog for task. The task is stored as the effect, attached,
     * loaded from the preset and run once with true before any view is built. Settings come from
     * the first preset under "Batch.TaskHistory.<task name>", or from a blank preset.
     */
    public void showSetupDialog(final BatchTask task, ArrayList list) {
        // A second call while a setup dialog is open is logged and ignored; the close listener
        // clears savedTaskId again.
        if (savedTaskId != null) {
            Logger.warn(this, "startWorker: " +
                "BatchWorker is in progress. mSaveTaskId=" + savedTaskId);
            return;
        }

        savedTaskId = task.getTaskName();
        setEffect(task);
        final CoreActivity activity = getHost();
        donePaths.clear();
        extraViews.clear();

        final String historyKey = "Batch.TaskHistory." + task.getTaskName();
        List h = SettingsDatabase.getInstance().getPresets(historyKey);
        SettingsDatabase.PresetEntry record;
        // Only the first stored preset is used; an empty history gives a new PresetEntry, so the
        // settings take its defaults.
        if(h.size() > 0) {
            record = (SettingsDatabase.PresetEntry) h.get(0);
        } else {
            record = new SettingsDatabase.PresetEntry();
        }

        final OutputSettings settings = new OutputSettings(record);
        task.attach(this, getMaxBytes());
        task.onSettingLoaded(record);
        task.onRun(this, activity, true);
        // ICC handling is turned on exactly when the task reports that it cannot skip saving.
        settings.iccEnabled = !task.canSkipSave();

        ScrollView scr = new ScrollView(activity);
        LinearLayout dialogView = new LinearLayout(activity);
        dialogView.setOrientation(LinearLayout.VERTICAL);
        dialogView.setFocusableInTouchMode(true);
        scr.addView(dialogView);

        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; every row added with flp gets an 8 dp
        // bottom margin.
        LinearLayout.LayoutParams flp = new LinearLayout.LayoutParams(-1, -2);
        int gmg = ResourceUtils.dpToPx(activity, 8);
        flp.bottomMargin = gmg;

        for(View v : (ArrayList<View>) extraViews) {
            dialogView.addView(v, flp);
        }

        TextView l1 = ViewUtils.createPaddedTextView(activity);
        l1.setText(ResourceUtils.getString(activity,
            396));
        dialogView.addView(l1);

        final AppCompatButton outPath = ViewUtils.createPlainButton(activity);
        outPath.setSingleLine(false);
        dialogView.addView(outPath, flp);

        LinearLayout fieldLayout = new LinearLayout(activity);
        fieldLayout.setOrientation(LinearLayout.HORIZONTAL);
        fieldLayout.setGravity(Gravity.CENTER_VERTICAL);
        dialogView.addView(fieldLayout, flp);

        TextInputLayout fileLayout = ViewUtils.createTextInputLayout(activity);
        fileLayout.setHint(ResourceUtils.getString(activity,
            397));
        fieldLayout.addView(fileLayout, new LinearLayout.LayoutParams(-1, -2, 1));

        // The EditText is required; requireNonNull throws at once if the input layout has none.
        final EditText fileName = Objects.requireNonNull(
            fileLayout.getEditText());
        fileName.setInputType(InputType.TYPE_CLASS_TEXT);
        ViewUtils.setImeAction(fileName, EditorInfo.IME_ACTION_DONE);
        fileName.setSingleLine(true);
        fileName.setText(settings.filename);
        ViewUtils.moveCursorToEndPosted(fileName);

        final AppCompatImageButton toolButton =
            ViewUtils.createImageButton(activity);
        Drawable icon = ResourceUtils.getDrawable(activity,
            DrawableIds.PLACEHOLDER_ICON);
        toolButton.setImageDrawable(icon);
        // The placeholder menu appends text to the filename field and reads or writes the serial
        // number in the shared settings; size placeholders are not offered here.
        toolButton.setOnClickListener(v -> FilenameTemplate.showPlaceholderMenu(
            activity, new FilenameTemplate.FilenameOptions() {
                @Override
                public boolean hasName() {
                    return true;
                }
                @Override
                public boolean hasNumbers() {
                    return true;
                }
                @Override
                public boolean hasSize() {
                    return false;
                }
                @Override
                public boolean hasExif() {
                    return true;
                }
                @Override
                public void setNumber(long number) {
                    settings.serialNumber = number;
                }
                @Override
                public long getNumber() {
                    return settings.serialNumber;
                }
                @Override
                public void insertPlaceholder(String data) {
                    fileName.append(data);
                }
            }));
        fieldLayout.addView(toolButton);

        final CheckBox overwriteBox =
            ViewUtils.createCheckBox(activity);
        overwriteBox.setText(ResourceUtils.getString(activity,
            398));
        overwriteBox.setChecked(settings.overwrite);
        dialogView.addView(overwriteBox);

        final ImageFormatView formatView = new ImageFormatView(activity,
            settings.format2);
        dialogView.addView(formatView, flp);

        // Image quality options
        final ImageQualityView qualityView =
            new ImageQualityView(activity, settings.format2,
                false, true, settings.extraTags);
        qualityView.setQuality(settings.quality);
        dialogView.addView(qualityView, flp);

        // background options
        final ImageOptionView optionView = new ImageOptionView(activity,
            settings.format2);
        dialogView.addView(optionView, flp);

        // EXIF metadata and other options
        final ImageOptionsView optionsView = new ImageOptionsView(
            activity, 2, true,
            settings.exifWriter, settings, null);
        dialogView.addView(optionsView, flp);

        String p = settings.directory;
        // When SAF is off, a stored content-URI folder cannot be used, so the public "output"
        // folder replaces it in settings as well as on the button.
        if(!AppSettings.isSafEnabled() && StorageHelper.isContentUri(p)) {
            p = StorageUtils.getPublicStorageDir("output");
            settings.directory = p;
        }
        outPath.setText(StorageHelper.getDisplayPath(activity, p));

        // Without StorageFileChecker support, the overwrite box is shown only for direct
        // filesystem paths; OutputPathCallback applies the same rule after a new folder is picked.
        if(!StorageFileChecker.SUPPORTED) {
            overwriteBox.setVisibility(StorageHelper.isDirectPath(
                p) ? View.VISIBLE : View.GONE);
        }

        // A new folder choice updates settings.directory, the button label and the overwrite box
        // through OutputPathCallback.
        outPath.setOnClickListener(
            new OutputPathClickListener(this, activity,
                settings, outPath, overwriteBox));

        // Keeps the dependent views in step with the format: quality shows only for formats that
        // support it, metadata options only for formats ExifManager supports, and all three views
        // get the new format.
        ImageFormatView.OnFormatChangedListener formatChangedListener =
            new ImageFormatView.OnFormatChangedListener() {
            @Override
            public void onFormatSelected(LBitmapCodec.ImageFormat format) {
                qualityView.setImageFormat(format);
                qualityView.setVisibility(LBitmapCodec.supportsQuality(format) ?
                    View.VISIBLE : View.GONE);
                if (ExifManager.isSupportedFormat(format)) {
                    optionsView.setVisibility(View.VISIBLE);
                } else {
                    optionsView.setVisibility(View.GONE);
                }
                optionsView.setImageFormat(format);
                optionView.setImageFormat(format);
            }
        };
        formatView.setOnFormatChangedListener(formatChangedListener);

        // Applied after the listener is registered; the JPEG-only branches below set JPEG over
        // this value.
        formatView.setFormat(settings.format2);

        progressView = ViewUtils.createGravityTextView(
            activity, Gravity.CENTER_HORIZONTAL);
        dialogView.addView(progressView, flp);
        // progressView already exists here, so any onValueChanged call made during fillParams
        // shows in the dialog.
        task.fillParams(this);

        // disable unsupported options
        if(task instanceof ColorTask) {
            // Hides every child from the first index after the extra views to the end, the
            // progress line included. For example, with 2 extra views and 12 children, children 2
            // through 11 are hidden.
            int cc = dialogView.getChildCount();
            for(int fp = extraViews.size(); fp < cc; fp++) {
                View v = dialogView.getChildAt(fp);
                if(v != null) {
                    v.setVisibility(View.GONE);
                }
            }
        } else if(task instanceof JpegImageLoader) {
            // JpegImageLoader is fixed to JPEG with format, quality and background hidden but
            // metadata options kept; JpegTimeShiftTask also hides the metadata options.
            formatView.setFormat(LBitmapCodec.ImageFormat.JPEG);
            formatView.setVisibility(View.GONE);
            qualityView.setVisibility(View.GONE);
            optionView.setVisibility(View.GONE);
        } else if(task instanceof JpegTimeShiftTask) {
            formatView.setFormat(LBitmapCodec.ImageFormat.JPEG);
            formatView.setVisibility(View.GONE);
            qualityView.setVisibility(View.GONE);
            optionView.setVisibility(View.GONE);
            optionsView.setVisibility(View.GONE);
        }

        final AlertDialogController d = new AlertDialogController(activity);
        // Flags shared with the close listener, StartButtonListener and ConfirmStartRunnable:
        // fp[0] starts true, so closing saves the edits; while fp[1] is set, the start button does
        // nothing.
        final boolean[] fp = {true, false};
        Runnable r = new ConfirmStartRunnable(this, activity, d,
            fp, list, settings, historyKey, record);

        d.setButtonText(
            1,
            ResourceUtils.getString(activity,
                52));
        d.setButtonText(
            0,
            ResourceUtils.getString(activity,
                61));

        // Button 0 validates and starts through StartButtonListener, which runs r directly or
        // after the overwrite check; any other button dismisses.
        d.setButtonListener(new StartButtonListener(this, fp, task,
            activity, list, r, settings, outPath, fileName, overwriteBox,
            formatView, qualityView, optionView, d));
        d.setCloseListener(new AlertDialogController.OnCloseListener() {
            @Override
            public void onClose(AlertDialogController dlg) {
                // While fp[0] is true, the edited options are copied into settings and saved under
                // historyKey on close, even if no run was started; quality falls back to 100 for
                // formats without a quality setting.
                if(fp[0]) {
                    task.getTitle(BatchTaskController.this);
                    String filename = fileName.getText().toString().trim();
                    settings.filename = filename;
                    settings.overwrite = overwriteBox.isChecked();
                    settings.format2 = formatView.getFormat();
                    settings.quality =
                        (LBitmapCodec.supportsQuality(settings.format2)) ?
                        qualityView.getQuality() : 100;
                    settings.backgroundColor = optionView.getImageBackgroundColor();
                    ToolPanel.saveEffectState(task, settings,
                        historyKey, record);
                }
                // Clearing savedTaskId here is what lets the next showSetupDialog call open a
                // dialog.
                extraViews.clear();
                progressView = null;
                savedTaskId = null;
            }
        });

        d.setCustomView(scr);
        d.setSize(460, 0);
        d.show();
    }

    @Override
    public void attachToView(View view) {
        extraViews.add(view);
    }

    @Override
    public View createView(int position) {
        // Out-of-range positions, negative ones included, give null instead of throwing.
        if(position < 0 || position >= extraViews.size()) {
            return null;
        }
        return (View) extraViews.get(position);
    }

    @Override
    public void release() {
        // Ends any running batch, saving its state, before the base class releases.
        finishBatch();
        super.release();
    }

    @Override
    public void onValueChanged(String message, boolean error) {
        // progressView exists only while the setup dialog is open, so messages sent after it
        // closes are dropped.
        if(progressView != null) {
            progressView.setText(message);
            progressView.setTextColor(ResourceUtils.getColor(getContext(),
                error ? ColorIds.ERROR :
                    android.R.attr.textColorPrimary));
        }
    }

    @Override
    public void setActive(boolean active) {
        // Once the task calls this, stopping is no longer offered: button 1 is disabled, button 0
        // is enabled and the dialog can be cancelled.
        if(optionsDialog != null) {
            optionsDialog.setButtonEnabled(
                1, false);
            optionsDialog.setButtonEnabled(
                0, true);
            optionsDialog.setCancelable(true);
        }

        if(errorView != null) {
            // The error view shows its result state when active is false.
            errorView.showResult(!active);
        }

        interactive = active;
    }

    @Override
    public void onItemChanged(EffectResult result) {
        SpannableStringBuilder rawText =
            new SpannableStringBuilder();
        // A finished summary shows only its status, in the error colour. Item results read
        // "displayName ➔ fileName : status"; a success adds its entry to donePaths, and a failure
        // tints the status. Each entry is followed by a blank line.
        if(result.finished) {
            rawText.append(ResourceUtils.colorText(result.status,
                textColor));
        } else if(result.success) {
            donePaths.add(result.entry);
            rawText.append(result.displayName);
            rawText.append(" \u2794 ");
            rawText.append(result.fileName);
            rawText.append(" : ");
            rawText.append(result.status);
        } else {
            rawText.append(result.displayName);
            rawText.append(" \u2794 ");
            rawText.append(result.fileName);
            rawText.append(" : ");
            rawText.append(ResourceUtils.colorText(result.status,
                textColor));
        }

        rawText.append("\n\n");

        // errorView is null once the progress dialog has closed; late results are then not shown.
        if (errorView != null) {
            errorView.appendLog(rawText);
            errorView.setErrorId(result.statusDetail);
            errorView.setProgress(result.percent);
        }

        // Counts every result whose success flag is false, finished summaries included.
        if (!result.success) {
            completedCount ++;
        }
    }

    /**
     * Handles the folder chooser result for request code 8000, the code OutputPathClickListener
     * uses. The task id is read from the "TaskId" key that saveState writes. The trimmed path is
     * then stored as the directory of that task's first preset (or a new one) and saved back to
     * its history.
     */
    public void onResultReceived(Context context, ActivityResult result) {
        String path = FileChooser.getPathFromResult(context, result, 8000);
        if (path != null) {
            final String name = result.bundle.getString("TaskId");
            if (name != null) {
                final String historyKey = "Batch.TaskHistory." + name;
                List h = SettingsDatabase.getInstance().getPresets(historyKey);
                SettingsDatabase.PresetEntry record;
                if (h.size() > 0) {
                    record = (SettingsDatabase.PresetEntry) h.get(0);
                } else {
                    record = new SettingsDatabase.PresetEntry();
                }
                final OutputSettings settings = new OutputSettings(record);
                settings.directory = path.trim();
                settings.saveSettings(record);
                ToolPanel.saveHistory(historyKey, record);
                ErrorReports.showMessage(context, 396);
            }
        }
    }

    public void saveState(Bundle state) {
        // A null id is stored when no setup dialog is open.
        state.putString("TaskId", savedTaskId);
    }
}
