/*
 * Saves the edited image under a chosen name and location. execute builds a dialog where the user
 * picks a directory, edits a name generated from the configured filename template and can tick an
 * overwrite box; confirming validates the input and calls saveAndClose, which runs saveToFile in
 * the background. saveToFile writes the image once with saveBitmap, then copies it to a plain file
 * path or, for content URIs, through the Storage Access Framework in saveViaSaf. The fields
 * directory, fileName2, pendingUri2 and overwriteEnabled are set in execute and its dialog and
 * read by the save steps, so they must be set before saveAndClose runs.
 */
package app.activity;

import android.content.Context;
import android.net.Uri;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.util.Objects;

import app.resources3.ColorIds;
import app.filename.FilenameTemplate;
import app.core.ActivityResult;
import app.core.CoreActivity;
import app.database.SettingsDatabase;
import errno.Errno;
import lib.exception.LException;
import lib.widget.AlertDialogController;
import lib.widget.BaseDialog;
import lib.widget.ErrorReports;
import lib.widget.ViewUtils;
import logging.Logger;
import app.resources3.DrawableIds;
import app.stringkeys.ResourceUtils;
import app.storage.StorageUtils;
import app.fs.StreamUtils;

public class SaveAsFragment extends BaseImageSaver {

    /**
     * When not null, an existing document that saveViaSaf writes over; it is cleared on each
     * confirm and filled only by createSafDocument.
     */
    private Uri pendingUri2;
    private String fileName2;
    String directory;
    /**
     * True when the filename template is numbered; each successful save then advances the stored
     * serial number.
     */
    private boolean overwriteEnabled;

    public SaveAsFragment(Context context) {
        super(context, "SaveMethodAs", 386, DrawableIds.SAVE_AS_ICON);
    }

    /**
     * Looks up an existing document for the name in a background task behind a non-cancelable
     * dialog. The error is passed out through a one-element array because the inner class cannot
     * assign a local. On failure the error is shown and the save dialog stays open; on success the
     * dialog is dismissed and saving starts, and a null lookup result makes saveViaSaf create a
     * new document.
     */
    private void createSafDocument(final AlertDialogController alertDialog, final String directory, final String fileName) {
        final Context context = getContext();
        final LException[] errors = {null};
        BaseDialog dlg = new BaseDialog(context);
        dlg.setCancelable(false);
        dlg.setDismissCallback(new BaseDialog.DismissCallback() {
            @Override
            public void onDismiss(BaseDialog dialog) {
                if (errors[0] != null) {
                    StorageFileChecker.showFindError(context, 37, errors[0]);
                } else {
                    alertDialog.dismiss3();
                    saveAndClose();
                }
            }
        });
        dlg.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    pendingUri2 = StorageFileChecker.getExistingUriInPath(context, directory, fileName);
                } catch (LException e) {
                    errors[0] = e;
                }
            }
        });
    }

    private void saveToFile() {
        Logger.debug(getName(), "path=" + directory + ",filename=" + fileName2);
        String sourcePath;
        try {
            // Writes the image once; the returned path is the copy source for both destination
            // kinds.
            sourcePath = saveBitmap(null);
        } catch (LException e) {
            Logger.error(e);
            ErrorReports.showError(getContext(), 404, e, true);
            return;
        }
        if (StorageHelper.isContentUri(directory)) {
            saveViaSaf(sourcePath);
        } else {
            String fullPath = directory + "/" + fileName2;
            File destFile = new File(fullPath);
            // Checked before the copy, since afterwards the file exists either way; it decides
            // between rescanning and inserting a new media entry.
            boolean fileExisted = destFile.exists();
            try {
                ensureParentDir(getContext(), fullPath);
                StreamUtils.copyFile(sourcePath, fullPath);
            } catch (LException e) {
                Logger.error(e);
                int errno = Errno.getErrnoOf(e);
                // Read-only, permission and missing-path errors get message 32 with false as the
                // last argument; any other errno gets message 409 with true.
                if (errno == Errno.EROFS || errno == Errno.EACCES || errno == Errno.ENOENT) {
                    ErrorReports.showError(getContext(), 32, e, false);
                } else {
                    ErrorReports.showError(getContext(), 409, e, true);
                }
                return;
            }

            showMessage(399, Uri.fromFile(destFile));
            if (overwriteEnabled) {
                AppSettings.setExternalSerialNumber(AppSettings.nextSerialNumber(AppSettings.getExternalSerialNumber()));
            }

            // An overwritten file keeps its media entry: its thumbnail is dropped for common image
            // formats and it is rescanned. A new file is inserted as an image or as a generic
            // file.
            if (fileExisted) {
                if (isCommonImageFormat()) {
                    StorageUtils.deleteThumbnail(getContext(), fullPath);
                }
                scanMediaFile(fullPath);
            } else if (isCommonImageFormat()) {
                insertImageIntoMediaStore(fullPath, true);
            } else {
                insertFileIntoMediaStore(fullPath, true);
            }
        }
    }

    /**
     * Request code 8000 matches the one pathButton uses in execute; a null path leaves the stored
     * location unchanged.
     */
    public static void handleDirectoryPick(Context context, ActivityResult result) {
        String dir = FileChooser.getPathFromResult(context, result, 8000);
        if (dir != null) {
            dir = dir.trim();
            AppSettings.setExternalLocation(dir);
            ErrorReports.showMessage(context, 396);
        }
    }

    private void saveViaSaf(String sourcePath) {
        // A pending URI from createSafDocument is written over; otherwise a new document is
        // created with the format's MIME type, and isOverwriting is only logged.
        Uri targetUri = pendingUri2;
        boolean isOverwriting;
        if (targetUri != null) {
            isOverwriting = true;
        } else {
            try {
                targetUri = StorageHelper.createDocumentUri(getContext(), directory, getMimeType(), fileName2);
                isOverwriting = false;
            } catch (LException e) {
                ErrorReports.showError(getContext(), 409, e, true);
                return;
            }
        }
        Logger.debug(getName(), "saveUsingSaf: uri=" + targetUri + ",isOverwriting=" + isOverwriting);
        try {
            StreamUtils.copyFileToUri(getContext(), sourcePath, targetUri);
        } catch (LException e) {
            Logger.error(e);
            ErrorReports.showError(getContext(), 409, e, true);
            return;
        }
        showMessage(399, targetUri);
        if (overwriteEnabled) {
            AppSettings.setExternalSerialNumber(AppSettings.nextSerialNumber(AppSettings.getExternalSerialNumber()));
        }
        // The URI is turned back into a path for the media scan.
        scanMediaFile(StorageUtils.getPathFromUri(getContext(), targetUri));
    }

    /**
     * notifyCompleted runs first on the calling thread; deleteSavedFile runs after saveToFile
     * returns, also after its early error returns, since those errors are caught inside it.
     */
    private void saveAndClose() {
        notifyCompleted();
        BaseDialog progress = new BaseDialog(getContext());
        progress.runInBackground(new Runnable() {
            @Override
            public void run() {
                saveToFile();
                deleteSavedFile();
            }
        });
    }

    @Override
    public void execute() {
        if (!isWithinSizeLimit()) {
            return;
        }
        final Context context = getContext();

        // The template gets the base part of the current file name, the stored serial number and
        // the bitmap size; the result is sanitized with room kept for the extension length.
        String fileNameOnly = StorageUtils.getFileNameOnly(getFileName());
        String[] nameExtPair = StorageUtils.splitExtension(fileNameOnly);
        FilenameTemplate template = new FilenameTemplate(AppSettings.getExternalFilename());
        overwriteEnabled = template.isNumbered();
        int extensionLength = getFormatName().length();
        String resolved = template.resolve(nameExtPair[0], 0L, 0L, AppSettings.getExternalSerialNumber(), getBitmapSize()).trim();
        resolved = StorageUtils.sanitizeFileName(resolved, extensionLength);

        directory = AppSettings.getExternalLocation();
        final boolean forceContent = AppSettings.isSafEnabled();
        // Content locations are only kept when SAF is enabled
        if (!forceContent && StorageHelper.isContentUri(directory)) {
            directory = "";
        }

        final AlertDialogController alertDialog = new AlertDialogController(context);
        final int dp8 = ResourceUtils.dpToPx(context, 8);

        LinearLayout rootLayout = new LinearLayout(context);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams matchWrapParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        matchWrapParams.bottomMargin = dp8;

        final TextView pathLabel = ViewUtils.createPaddedTextView(context);
        pathLabel.setText(ResourceUtils.getString(context, 396));
        rootLayout.addView(pathLabel);

        final Button pathButton = ViewUtils.createPlainButton(context);
        pathButton.setText(StorageHelper.getDisplayPath(context, directory));
        pathButton.setSingleLine(false);
        rootLayout.addView(pathButton, matchWrapParams);

        LinearLayout filenameRow = new LinearLayout(context);
        filenameRow.setOrientation(LinearLayout.HORIZONTAL);
        rootLayout.addView(filenameRow, matchWrapParams);

        TextInputLayout inputLayout = ViewUtils.createTextInputLayout(context);
        inputLayout.setHint(ResourceUtils.getString(context, 397));
        filenameRow.addView(inputLayout, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

        final EditText nameInput = inputLayout.getEditText();
        Objects.requireNonNull(nameInput);
        nameInput.setInputType(InputType.TYPE_CLASS_TEXT);
        ViewUtils.setImeAction(nameInput, EditorInfo.IME_ACTION_DONE);
        nameInput.setSingleLine(true);
        nameInput.setText(resolved);
        ViewUtils.moveCursorToEndPosted(nameInput);
        nameInput.requestFocus();

        final TextView extensionLabel = ViewUtils.createStartAlignedTextView(context);
        extensionLabel.setText(getFormatName());
        extensionLabel.setSingleLine(true);
        filenameRow.addView(extensionLabel);

        final CheckBox overwriteBox = ViewUtils.createCheckBox(context);
        overwriteBox.setText(ResourceUtils.getString(context, 398));
        // With StorageFileChecker.SUPPORTED the box is always shown and starts from the saved
        // preference; without it, it is shown only for direct paths, and onPathSelected applies
        // the same rule when the directory changes.
        if (StorageFileChecker.SUPPORTED) {
            SettingsDatabase db = SettingsDatabase.getInstance();
            overwriteBox.setChecked(db.getBoolean("Home.Save.As.Overwrite2", false));
        } else {
            overwriteBox.setVisibility(StorageHelper.isDirectPath(directory) ? View.VISIBLE : View.GONE);
        }
        rootLayout.addView(overwriteBox, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        final TextView errorLabel = ViewUtils.createGravityTextView(context, Gravity.CENTER_HORIZONTAL);
        errorLabel.setText(ResourceUtils.getString(context, 36));
        final int errorColor = ResourceUtils.getColor(context, ColorIds.errorText);
        errorLabel.setTextColor(errorColor);
        errorLabel.setPadding(0, 0, 0, dp8);
        // Hidden until a confirm finds an existing direct-path file while the box is unticked.
        errorLabel.setVisibility(View.GONE);
        rootLayout.addView(errorLabel);

        pathButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FileChooser.pickFile(CoreActivity.requireCoreActivity(getContext()),
                        8000, directory, new FileChooser.PathCallback() {
                            @Override
                            public void onPathSelected(String path) {
                                directory = path.trim();
                                pathButton.setText(StorageHelper.getDisplayPath(context, directory));
                                if (!StorageFileChecker.SUPPORTED) {
                                    overwriteBox.setVisibility(StorageHelper.isDirectPath(directory) ? View.VISIBLE : View.GONE);
                                }
                                // The picked directory is stored in settings at once, before the
                                // dialog is confirmed.
                                AppSettings.setExternalLocation(directory);
                            }
                        });
            }
        });

        alertDialog.setButtonText(1, ResourceUtils.getString(context, 52));
        alertDialog.setButtonText(0, ResourceUtils.getString(context, 382));
        alertDialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController controller, int button) {
                // Button 0 confirms. An empty sanitized name returns without closing, so the user
                // can correct it; the directory must then be a content or absolute path and
                // writable.
                if (button == 0) {
                    String entered = nameInput.getText().toString().trim();
                    String saveName = StorageUtils.sanitizeFileName(entered, getFormatName().length());
                    if (saveName.isEmpty()) {
                        return;
                    }
                    fileName2 = saveName + getFormatName();
                    if (!StorageHelper.isContentOrAbsolutePath(directory)) {
                        ErrorReports.showMessage(getContext(), 390);
                        return;
                    }
                    if (!StorageHelper.isPathWritable(context, directory, true)) {
                        StorageHelper.showSavePathError(context, directory, pathButton);
                        return;
                    }
                    // Cleared so a URI from an earlier attempt is never reused.
                    pendingUri2 = null;
                    if (StorageHelper.isDirectPath(directory)) {
                        File target = new File(directory + "/" + fileName2);
                        // An existing file blocks the save unless overwrite is ticked; the dialog
                        // stays open and shows errorLabel.
                        if (target.exists() && !overwriteBox.isChecked()) {
                            errorLabel.setVisibility(View.VISIBLE);
                            return;
                        }
                    } else if (StorageHelper.isContentUri(directory) && StorageFileChecker.SUPPORTED && overwriteBox.isChecked()) {
                        // For a content URI with overwrite ticked and SUPPORTED, the existing
                        // document is looked up first; createSafDocument closes the dialog itself
                        // on success.
                        createSafDocument(controller, directory, fileName2);
                        return;
                    }
                    controller.dismiss3();
                    saveAndClose();
                } else {
                    controller.dismiss3();
                }
            }
        });
        if (StorageFileChecker.SUPPORTED) {
            alertDialog.setCloseListener(new AlertDialogController.OnCloseListener() {
                @Override
                public void onClose(AlertDialogController controller) {
                    // The checkbox state is saved whenever the dialog closes, only when SUPPORTED,
                    // matching where it is read.
                    SettingsDatabase db = SettingsDatabase.getInstance();
                    db.putBoolean("Home.Save.As.Overwrite2", overwriteBox.isChecked());
                }
            });
        }
        alertDialog.setCustomView(rootLayout);
        alertDialog.setSize(460, 0);
        alertDialog.show();
    }

}
