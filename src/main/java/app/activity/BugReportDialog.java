/*
 * Shows error, warning and plain message dialogs, and builds bug and crash reports that are sent
 * by email. showError reads the exception's type and picks the message, the extra details, an FAQ
 * code, a plugin action and whether to offer a report button. That button opens
 * showFeedbackDialog, which collects a description and an attach-log choice and passes them to
 * submitReport. submitReport may first write a logcat file in the background behind a progress
 * dialog; sendBugReport then builds the subject and body and attaches that file through a share
 * URI. show() asks for consent, and emailLogcat then collects a log in the background and mails it
 * as a crash report.
 */
package app.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.core.util.Pair;

import com.google.android.material.textfield.TextInputLayout;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;

import app.provider.ShareDatabaseHelper;
import app.resources3.ColorIds;
import app.core.CoreActivity;
import app.core.SnackbarController;
import errno.Errno;
import errno.Plugin;
import app.filename.AppLinks;
import app.fs.StreamUtils;
import lib.exception.LException;
import lib.exception.LExternalStorageAccessException;
import lib.exception.LExternalStorageNoneException;
import lib.exception.LExternalStorageReadOnlyException;
import lib.exception.LFileFormatException;
import lib.exception.LFileNotFoundException;
import lib.exception.LImageDecodeException;
import lib.exception.LNativeException;
import lib.exception.LOutOfMemoryException;
import lib.widget.AlertDialogController;
import lib.widget.BaseDialog;
import lib.widget.ButtonBar;
import lib.widget.ProgressDialog;
import lib.widget.ViewUtils;
import logging.Logger;
import picker.ImagePicker;
import app.prefs.ConsentManager;
import app.prefs.EventReporter;
import app.resources3.DrawableIds;
import app.storage.DeviceInfo;
import app.storage.StorageUtils;
import app.stringkeys.ResourceUtils;
import app.storage2.TemplateFormatter;

/**
 * Declares no fields of its own: each public method builds new dialog controllers on
 * this.container for every call, so nothing carries over between calls except what the anonymous
 * callbacks capture.
 */
public class BugReportDialog extends SnackbarController {
    public BugReportDialog(CoreActivity activity) {
        super(activity);
    }

    /**
     * Collects the log off the UI thread and sends the crash email from the dismiss callback. It
     * relies on that callback reading what the background Runnable stored, so a null result (no
     * log collected) sends nothing.
     */
    private void emailLogcat(final boolean consent) {
        // A one-element array because the anonymous classes can only capture final locals, yet the
        // worker must hand its result to the callback.
        final String[] logHolder = {null};
        BaseDialog baseDialog = new BaseDialog(this.container);
        baseDialog.setDismissCallback(new BaseDialog.DismissCallback() {
            @Override
            public void onDismiss(BaseDialog dialog) {
                String str = logHolder[0];
                if (str != null) {
                    BugReportDialog.this.emailCrashLog(str);
                }
            }
        });
        baseDialog.runInBackground(new Runnable() {
            @Override
            public void run() {
                logHolder[0] = ConsentManager.getInstance().collectLog(BugReportDialog.this.container, consent);
            }
        });
    }

    /**
     * The subject is the app name and a fixed tag in brackets. The body has a device information
     * section followed by the given crash log text, and nothing is attached.
     */
    private void emailCrashLog(String str) {
        String debugReport = DeviceInfo.buildDebugReport(this.container);
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        sb.append(ResourceUtils.getAppName());
        sb.append(" 9.7.1] Crash Report");
        String sb2 = sb.toString();
        StringBuilder sb3 = new StringBuilder();
        sb3.append("[Device Information]\n");
        sb3.append(debugReport);
        sb3.append("\n[CrashLog]\n");
        sb3.append(str);
        sb3.append("\n\n");
        ImagePicker.sendEmail(this.container, "reports@vendor.example", sb2, sb3.toString(), null);
    }

    /**
     * Writes a header and then a full logcat dump to a fixed file in the cache directory. Returns
     * that file, or null when the path can't be resolved, an IOException occurs, or logcat added
     * nothing beyond the header.
     */
    private static File writeLogcatFile(Context context, String str, String str2) {
        File file;
        try {
            // A failure to resolve the cache path ends the method before any process is started.
            file = new File(StorageUtils.getCacheDirectory(context, null, "PhotoEditorLog.txt", true));
        } catch (LException e) {
            Logger.error(e);
            return null;
        }
        try {
            // Removes the file left by an earlier report; an error here is only logged, and the
            // FileOutputStream below truncates the file anyway.
            file.delete();
        } catch (Exception e) {
            Logger.error(e);
        }
        BufferedReader bufferedReader = null;
        BufferedOutputStream bufferedOutputStream = null;
        try {
            // With -d, logcat dumps the current buffer and exits, so the readLine loop below
            // reaches end of stream instead of blocking forever.
            Process exec = Runtime.getRuntime().exec("/system/bin/logcat -v threadtime -d");
            bufferedReader = new BufferedReader(new InputStreamReader(exec.getInputStream()));
            bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(file));
            // Size of the header (UTF-8 BOM plus the given texts), used to detect an empty logcat dump
            int i = 3;
            bufferedOutputStream.write(new byte[]{-17, -69, -65});
            if (str != null) {
                byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
                bufferedOutputStream.write(bytes);
                bufferedOutputStream.write(10);
                // For a header text of 10 UTF-8 bytes, i becomes 3 + 10 + 1 = 14, where 1 counts
                // the newline byte written after it.
                i = 3 + bytes.length + 1;
            }
            if (str2 != null) {
                byte[] bytes2 = str2.getBytes(StandardCharsets.UTF_8);
                bufferedOutputStream.write(bytes2);
                bufferedOutputStream.write(10);
                // Adds to the running total: with 14 from above and a 5-byte second text, i
                // becomes 14 + 5 + 1 = 20.
                i += bytes2.length + 1;
            }
            while (true) {
                String readLine = bufferedReader.readLine();
                if (readLine == null) {
                    break;
                }
                bufferedOutputStream.write(readLine.getBytes());
                bufferedOutputStream.write("\n".getBytes());
            }
            // Closing before the length check flushes the buffered bytes into the file, so
            // file.length() is accurate. Setting the field to null keeps the catch blocks from
            // closing the stream a second time.
            bufferedOutputStream.close();
            bufferedOutputStream = null;
            // If logcat wrote no lines, the length equals the header size: with i = 20 and an
            // empty dump, length is 20, so null is returned and the caller sends no attachment.
            if (file.length() <= i) {
                StreamUtils.closeQuietly(bufferedReader);
                return null;
            }
            StreamUtils.closeQuietly(bufferedReader);
            return file;
        } catch (IOException e) {
            Logger.error(e);
            if (bufferedReader != null) {
                StreamUtils.closeQuietly(bufferedReader);
            }
            if (bufferedOutputStream != null) {
                StreamUtils.closeQuietly(bufferedOutputStream);
            }
            return null;
        } catch (Throwable th) {
            if (bufferedReader != null) {
                StreamUtils.closeQuietly(bufferedReader);
            }
            if (bufferedOutputStream != null) {
                StreamUtils.closeQuietly(bufferedOutputStream);
            }
            throw th;
        }
    }

    /**
     * Builds a form with a ten-line text field and a checkbox for attaching the log. The exception
     * may be null (dismiss passes null), and it is handed unchanged to submitReport.
     */
    private void showFeedbackDialog(final LException exception) {
        final CheckBox checkBox;
        final AlertDialogController dialog = new AlertDialogController(this.container);
        LinearLayout linearLayout = new LinearLayout(this.container);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        TextInputLayout textInputLayout = ViewUtils.createTextInputLayout(this.container);
        textInputLayout.setHint(ResourceUtils.getString(this.container, 785));
        linearLayout.addView(textInputLayout, new LinearLayout.LayoutParams(-1, -2, 1.0f));
        EditText editText = textInputLayout.getEditText();
        Objects.requireNonNull(editText);
        editText.setInputType(131073);
        ViewUtils.setImeAction(editText, 6);
        editText.setGravity(48);
        editText.setLines(10);
        checkBox = ViewUtils.createCheckBox(this.container);
        checkBox.setText(ResourceUtils.getString(this.container, 786));
        linearLayout.addView(checkBox);
        // Checking the box shows an informational dialog with a single button that only closes it;
        // unchecking shows nothing, and the choice is read later from isChecked.
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (checkBox.isChecked()) {
                    final AlertDialogController alertDialogController = new AlertDialogController(BugReportDialog.this.container);
                    alertDialogController.setMessage(ResourceUtils.getString(BugReportDialog.this.container, 788));
                    alertDialogController.setButtonText(0, ResourceUtils.getString(BugReportDialog.this.container, 49));
                    alertDialogController.setButtonListener(new AlertDialogController.OnButtonClickListener() {
                        @Override
                        public void onClick2(AlertDialogController clickedDialog, int i) {
                            alertDialogController.dismiss3();
                        }
                    });
                    alertDialogController.show();
                }
            }
        });
        ButtonBar buttonBar = new ButtonBar(this.container);
        // The extra button opens a fixed web page through AppLinks and does not close the form.
        buttonBar.addTextButton(ResourceUtils.getString(this.container, 760), 0, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLinks.openUrl(BugReportDialog.this.container, "https://www.vendor.example/privacy#data-for-customer-support");
            }
        });
        dialog.addExtraView(buttonBar, true);
        dialog.setButtonText(1, ResourceUtils.getString(this.container, 52));
        dialog.setButtonText(0, ResourceUtils.getString(this.container, 784));
        // Every button closes the form, but only button 0 submits. The description is trimmed, and
        // device information is always requested from this path.
        dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController clickedDialog, int i) {
                clickedDialog.dismiss3();
                if (i == 0) {
                    BugReportDialog.this.submitReport(editText.getText().toString().trim(), true, exception, checkBox.isChecked());
                }
            }
        });
        dialog.setCustomView(linearLayout);
        dialog.setSize(420, 0);
        dialog.show();
    }

    /**
     * Builds the device report first, on the calling thread. It serves both as the email's device
     * section and as the header text of the logcat file.
     */
    private void submitReport(final String description, final boolean includeDeviceInfo, final LException exception, final boolean attachLog) {
        final String debugReport = DeviceInfo.buildDebugReport(this.container);
        // Without a log, the email is sent at once with no attachment.
        if (!attachLog) {
            sendBugReport(description, !includeDeviceInfo ? null : debugReport, exception, null);
        } else {
            final File[] fileArr = {null};
            ProgressDialog progressDialog = new ProgressDialog(this.container);
            progressDialog.setMessage(ResourceUtils.getString(this.container, 787));
            // Sends on dismiss whether or not the file was written; a null fileArr[0] just means
            // the email has no attachment.
            progressDialog.setDismissCallback(new BaseDialog.DismissCallback() {
                @Override
                public void onDismiss(BaseDialog progressDialog2) {
                    BugReportDialog.this.sendBugReport(description, !includeDeviceInfo ? null : debugReport, exception, fileArr[0]);
                }
            });
            progressDialog.runInBackground(new Runnable() {
                @Override
                public void run() {
                    // The header has the device report, then the action log; both are counted in
                    // the size that writeLogcatFile uses to detect an empty dump.
                    fileArr[0] = BugReportDialog.writeLogcatFile(BugReportDialog.this.container, debugReport, Logger.getActionLog());
                }
            });
        }
    }

    /**
     * Builds the body in this order: Description, Device Information only when str2 is non-null,
     * and then ActionLog, ExtraInfo and StackTrace only when an exception is given. Two trailing
     * newlines end the body.
     */
    private void sendBugReport(String str, String str2, LException exception, File file) {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        sb.append(ResourceUtils.getAppName());
        sb.append(" 9.7.1] Bug Report");
        String sb2 = sb.toString();
        StringBuilder sb3 = new StringBuilder();
        sb3.append("[Description]\n");
        sb3.append(str);
        sb3.append('\n');
        if (str2 != null) {
            sb3.append("\n[Device Information]\n");
            sb3.append(str2);
        }
        if (exception != null) {
            sb3.append("\n[ActionLog]\n");
            sb3.append(Logger.getActionLog());
            // Each extra becomes a "key: value" line. A null list skips the whole ExtraInfo
            // section, including its heading.
            ArrayList<Pair<String, String>> extras = exception.getExtras();
            if (extras != null) {
                sb3.append("\n[ExtraInfo]\n");
                Iterator<Pair<String, String>> it = extras.iterator();
                while (it.hasNext()) {
                    Pair<String, String> next = it.next();
                    sb3.append(next.first);
                    sb3.append(": ");
                    sb3.append(next.second);
                    sb3.append('\n');
                }
            }
            sb3.append("\n[StackTrace]\n");
            sb3.append(Logger.formatStackTrace(exception));
            sb3.append('\n');
        }
        sb3.append("\n\n");
        String sb4 = sb3.toString();
        Uri uri = null;
        // The log file is registered with ShareDatabaseHelper to get a URI the email app can read.
        // When the type can't be detected, the generic binary type is used.
        if (file != null) {
            String mimeType = StorageUtils.getMimeType(this.container, Uri.fromFile(file));
            if (mimeType == null) {
                mimeType = "application/octet-stream";
            }
            uri = ShareDatabaseHelper.getInstance().insertFile(file.getPath(), null, mimeType);
        }
        ImagePicker.sendEmail(this.container, "reports@vendor.example", sb2, sb4, uri);
    }

    /**
     * Opens the feedback form with no exception, so that report carries only the description,
     * device information and the optional log.
     */
    @Override
    public void dismiss() {
        showFeedbackDialog(null);
    }

    /**
     * Asks for consent with a message template whose app_name placeholder is filled in. Whatever
     * button is used, closing the dialog starts the log email flow.
     */
    @Override
    public void show() {
        final AlertDialogController alertDialogController = new AlertDialogController(this.container);
        // Stays false unless button 0 was pressed, so cancelling or closing otherwise passes false
        // as consent.
        final boolean[] confirmed = {false};
        TemplateFormatter templateFormatter = new TemplateFormatter(ResourceUtils.getString(this.container, 789));
        templateFormatter.set("app_name", ResourceUtils.getString(this.container, 1));
        alertDialogController.setMessage(templateFormatter.format());
        ButtonBar buttonBar = new ButtonBar(this.container);
        buttonBar.addTextButton(ResourceUtils.getString(this.container, 760), 0, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLinks.openUrl(BugReportDialog.this.container, "https://www.vendor.example/privacy#data-for-customer-support");
            }
        });
        alertDialogController.addExtraView(buttonBar, true);
        alertDialogController.setButtonText(1, ResourceUtils.getString(this.container, 52));
        alertDialogController.setButtonText(0, ResourceUtils.getString(this.container, 784));
        alertDialogController.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController clickedDialog, int i) {
                // The flag is set before dismiss3 so the close listener, which fires on closing,
                // already sees the choice.
                if (i == 0) {
                    confirmed[0] = true;
                }
                clickedDialog.dismiss3();
            }
        });
        alertDialogController.setCloseListener(new AlertDialogController.OnCloseListener() {
            @Override
            public void onClose(AlertDialogController alertDialogController2) {
                BugReportDialog.this.emailLogcat(confirmed[0]);
            }
        });
        alertDialogController.show();
    }

    @Override
    public void showError(CharSequence charSequence, final LException exception, boolean allowReport) {
        CharSequence message = charSequence;
        CharSequence details = null;
        String code = null;
        Plugin plugin = null;
        boolean showReport = false;
        if (exception != null) {
            if (exception instanceof LExternalStorageNoneException) {
                message = exception.localize(this.container, message);
                // The details join a fixed explanation with the exception's own message, separated
                // by a blank line and coloured as error text.
                details = ResourceUtils.colorText(ResourceUtils.getString(this.container, 33) + "\n\n" + exception.getMessage(), ResourceUtils.getColor(this.container, ColorIds.errorText));
                code = exception.getCode();
                plugin = exception.getInfo();
                showReport = false;
            } else if (exception instanceof LExternalStorageReadOnlyException) {
                message = exception.localize(this.container, message);
                details = ResourceUtils.colorText(ResourceUtils.getString(this.container, 34), ResourceUtils.getColor(this.container, ColorIds.errorText));
                code = exception.getCode();
                plugin = exception.getInfo();
                showReport = false;
            } else if (exception instanceof LExternalStorageAccessException) {
                message = exception.localize(this.container, message);
                details = ResourceUtils.colorText(ResourceUtils.getString(this.container, 35), ResourceUtils.getColor(this.container, ColorIds.errorText));
                code = exception.getCode();
                plugin = exception.getInfo();
                showReport = false;
            } else if (exception instanceof LOutOfMemoryException) {
                message = exception.localize(this.container, message);
                code = exception.getCode();
                plugin = exception.getInfo();
                int memoryClass = CacheBudget.getMemoryClass(this.container);
                // Event name tells the device's memory class bucket
                EventReporter.track(this.container, memoryClass < 128 ? "oom-127" : memoryClass < 256 ? "oom-255" : memoryClass < 384 ? "oom-383" : memoryClass < 512 ? "oom-511" : memoryClass < 768 ? "oom-767" : memoryClass < 1024 ? "oom-1023" : "oom");
                Logger.error(exception);
                showReport = false;
                details = null;
            } else if (exception instanceof LNativeException) {
                message = exception.localize(this.container, message);
                code = exception.getCode();
                plugin = exception.getInfo();
                EventReporter.track(this.container, "native-exception");
                // Native failures offer a report even when allowReport is false, and they are
                // tracked as their own event.
                showReport = true;
                details = null;
            } else if (exception instanceof LFileNotFoundException) {
                message = exception.localize(this.container, message);
                details = exception.getMessage();
                code = exception.getCode();
                plugin = exception.getInfo();
                showReport = false;
            } else if (exception instanceof LFileFormatException) {
                message = exception.localize(this.container, message);
                code = exception.getCode();
                plugin = exception.getInfo();
                showReport = false;
                details = null;
            } else if (exception instanceof LImageDecodeException) {
                message = exception.localize(this.container, message);
                details = exception.getMessage();
                code = exception.getCode();
                plugin = exception.getInfo();
                showReport = false;
            } else {
                message = exception.localize(this.container, message);
                // A no-space error shows only the localized message, with no details and no report
                // button.
                if (Errno.getErrnoOf(exception) == Errno.ENOSPC) {
                    code = exception.getCode();
                    plugin = exception.getInfo();
                    showReport = false;
                } else {
                    details = exception.getMessage();
                    String code2 = exception.getCode();
                    Plugin info = exception.getInfo();
                    // In the generic case, a report is offered only when the caller allows it and
                    // the exception says it is reportable; code and plugin are kept either way.
                    if (allowReport && exception.isReportable()) {
                        showReport = true;
                        plugin = info;
                        code = code2;
                    } else {
                        code = code2;
                        plugin = info;
                        showReport = false;
                    }
                }
            }
        }
        final AlertDialogController alertDialogController2 = new AlertDialogController(this.container);
        ButtonBar buttonBar = null;
        // An FAQ button appears only when the exception has a code. str is a final copy so the
        // click listener can capture it.
        if (code != null) {
            final String str = code;
            ButtonBar buttonBar2 = new ButtonBar(this.container);
            buttonBar2.addTextButton(ResourceUtils.getString(this.container, 63), DrawableIds.ICON_HELP, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppLinks.openFaq(BugReportDialog.this.container, str);
                }
            });
            buttonBar = buttonBar2;
        }
        // The restart button closes the error dialog and then starts RestartActivity.
        if (exception instanceof LOutOfMemoryException) {
            if (buttonBar == null) {
                buttonBar = new ButtonBar(this.container);
            }
            buttonBar.addTextButton(ResourceUtils.getString(this.container, 359), DrawableIds.iconRestart, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    alertDialogController2.dismiss3();
                    Intent intent = new Intent(BugReportDialog.this.container, RestartActivity.class);
                    BugReportDialog.this.container.startActivity(intent);
                }
            });
        }
        if (plugin != null) {
            if (buttonBar == null) {
                buttonBar = new ButtonBar(this.container);
            }
            final Plugin pluginAction = plugin;
            // The button's label resource and icon come from the plugin's getMaxVersion and
            // getMinVersion values; the click closes the dialog before starting the plugin.
            buttonBar.addTextButton(ResourceUtils.getString(this.container, plugin.getMaxVersion()), plugin.getMinVersion(), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    alertDialogController2.dismiss3();
                    pluginAction.start(BugReportDialog.this.container);
                }
            });
        }
        // The report button closes the error dialog and opens the feedback form with this
        // exception, whose details then go into the email body.
        if (showReport) {
            if (buttonBar == null) {
                buttonBar = new ButtonBar(this.container);
            }
            buttonBar.addTextButton(ResourceUtils.getString(this.container, 784), DrawableIds.ICON_REPORT, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    alertDialogController2.dismiss3();
                    showFeedbackDialog(exception);
                }
            });
        }
        alertDialogController2.setButtonText(0, ResourceUtils.getString(this.container, 49));
        alertDialogController2.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController clickedDialog, int i) {
                clickedDialog.dismiss3();
            }
        });
        // Empty details are skipped. Otherwise a SpannableStringBuilder is used when either part
        // is Spanned so that styling such as the error colour is kept; plain text uses a
        // StringBuilder.
        if (details != null && details.length() > 0) {
            message = message instanceof Spanned || details instanceof Spanned ?
                    new SpannableStringBuilder().append(message).append("\n\n").append(details) :
                    new StringBuilder().append(message).append("\n\n").append(details);
        }
        alertDialogController2.setTitle2(ResourceUtils.getString(this.container, 18));
        alertDialogController2.setMessage(message);
        // The button bar exists only if at least one of the FAQ, restart, plugin or report buttons
        // was added.
        if (buttonBar != null) {
            alertDialogController2.addExtraView(buttonBar, false);
        }
        alertDialogController2.show();
    }

    @Override
    public void showMessage(CharSequence charSequence) {
        AlertDialogController alertDialogController = new AlertDialogController(this.container);
        alertDialogController.setButtonText(0, ResourceUtils.getString(this.container, 49));
        alertDialogController.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController clickedDialog, int i) {
                clickedDialog.dismiss3();
            }
        });
        alertDialogController.setMessage(charSequence);
        // Same as showWarning except for the error icon instead of the warning icon.
        alertDialogController.setIcon(ResourceUtils.getDrawable(this.container, DrawableIds.ICON_ERROR));
        alertDialogController.show();
    }

    @Override
    public void showWarning(CharSequence charSequence) {
        AlertDialogController alertDialogController = new AlertDialogController(this.container);
        alertDialogController.setButtonText(0, ResourceUtils.getString(this.container, 49));
        alertDialogController.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController clickedDialog, int i) {
                clickedDialog.dismiss3();
            }
        });
        alertDialogController.setMessage(charSequence);
        alertDialogController.setIcon(ResourceUtils.getDrawable(this.container, DrawableIds.ICON_WARNING));
        alertDialogController.show();
    }
}
