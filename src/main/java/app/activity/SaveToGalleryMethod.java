/*
 * Saves the edited bitmap to the gallery location chosen in settings, writing through MediaStore,
 * through a Storage Access Framework tree, or to a folder path. execute resolves and checks the
 * location; when the location is not writable it shows a permission dialog with a folder chooser,
 * and otherwise it calls scheduleSave. scheduleSave runs doSave and then deleteSavedFile through a
 * BaseDialog task. doSave builds the file name from the gallery template, records in
 * needsMediaScan whether the template is numbered, and hands off to one of three writers. Each
 * writer saves a temporary bitmap, copies it to the target, shows a success message and advances
 * the serial number when needsMediaScan is set.
 */
package app.activity;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.View;

import androidx.core.util.Pair;

import java.io.File;

import app.core.ActivityResult;
import app.core.CoreActivity;
import errno.Errno;
import errno.Plugin;
import app.filename.AppLinks;
import app.filename.FilenameTemplate;
import lib.exception.LErrnoException;
import lib.exception.LException;
import lib.widget.AlertDialogController;
import lib.widget.BaseDialog;
import lib.widget.ButtonBar;
import lib.widget.ErrorReports;
import logging.Logger;
import app.storage3.PhotoPaths;
import app.resources3.DrawableIds;
import app.storage.StorageUtils;
import app.fs.StreamUtils;
import app.stringkeys.ResourceUtils;

public class SaveToGalleryMethod extends BaseImageSaver {
    /**
     * Set by doSave from template.isNumbered() and read by the writer that doSave calls, so it is
     * assigned before any writer runs.
     */
    private boolean needsMediaScan;
    /**
     * Attached to save errors through setInfo and called by the settings button in the permission
     * dialogs; its start method opens SettingsActivity at the Save.Gallery menu.
     */
    private final Plugin settingsAction = new Plugin() {
        @Override  public int getMinVersion() {
            return DrawableIds.ic_settings;
        }
        @Override  public int getMaxVersion() {
            return 723;
        }
        @Override  public void start(Context context) {
            Intent intent = new Intent(context, SettingsActivity.class);
            intent.putExtra("SettingsActivity.extra.MENU", "Save.Gallery");
            context.startActivity(intent);
        }
    };
    
    public SaveToGalleryMethod(Context context) {
        super(context, "SaveMethodGallery", 383, DrawableIds.ic_gallery);
    }
    
    private void doSave(String path) {
        // The base name, without folder or extension, feeds the template; index 0 of the split is
        // the name part.
        String[] nameAndExt = StorageUtils.splitExtension(StorageUtils.getFileNameOnly(getFileName()));
        FilenameTemplate template = new FilenameTemplate(AppSettings.getGalleryFilename());
        needsMediaScan = template.isNumbered();
        
        // Build filename from the template.
        String filename = StorageUtils.sanitizeFileName(
                template.resolve(
                        nameAndExt[0], 0L, 0L,
                        AppSettings.getGallerySerialNumber(),
                        getBitmapSize()
                ),
                getFormatName().length() + 3
        );
        
        // On API 29 and later, a path starting with @ (execute sets @MediaStore@) selects
        // MediaStore. Content URIs go through SAF, and anything else is treated as a folder path.
        if (Build.VERSION.SDK_INT >= 29 && path.startsWith("@")) {
            // Android 10+ with the "@MediaStore@" sentinel — save via MediaStore.
            saveViaMediaStore(filename + getFormatName());
        } else if (StorageHelper.isContentUri(path)) {
            // SAF content URI.
            saveViaSaf(path, filename + getFormatName());
        } else {
            // Absolute path — look for a unique filename on disk, then save.
            for (int i = 0; i < 32; i++) {
                // Candidates are tried in order: i = 0 gives <path>/<name><format>, i = 2 gives
                // <path>/<name>_2<format>, up to the suffix _31. The first name not found on disk
                // is written.
                String candidate = path + "/" + filename + (i > 0 ? "_" + i : "") + getFormatName();
                if (!new File(candidate).exists()) {
                    saveToFile(candidate);
                    return;
                }
            }
            // All 32 candidate names already exist — give up.
            LException e = new LErrnoException(Errno.EINVAL, "Failed to create unique file");
            e.setCode("save-gallery-unique-filename-error");
            e.setInfo(settingsAction);
            Logger.error(e);
            ErrorReports.showError(getContext(), 405, e, false);
        }
    }
    
    /**
     * Writes the temporary bitmap, copies it to dstPath, reports success, advances the serial
     * number when the template is numbered, and finally inserts the file into the media store.
     */
    private void saveToFile(String dstPath) {
        Context context = getContext();
        
        // Step 1: save the bitmap to a temporary file.
        String tmpPath;
        try {
            // A failure here is reported with id 404 and stops the save before any destination is
            // touched.
            tmpPath = saveBitmap(null);
        } catch (LException e) {
            Logger.error(e);
            ErrorReports.showError(context, 404, e, true);
            return;
        }
        
        // Step 2: copy the temporary file to the destination path.
        Logger.info(getName(), "doSaveCustomFolder: dstPath=" + dstPath);
        try {
            // ensureParentDir runs before the copy, and an LException from either step lands in
            // the same handler.
            ensureParentDir(context, dstPath);
            StreamUtils.copyFile(tmpPath, dstPath);
        } catch (LException e) {
            Logger.error(e);
            int errno = Errno.getErrnoOf(e);
            // Read-only, access-denied and missing-entry errnos are reported with id 32; any other
            // errno is reported with id 405.
            if (errno == Errno.EROFS || errno == Errno.EACCES || errno == Errno.ENOENT) {
                ErrorReports.showError(context, 32, e, true);
            } else {
                ErrorReports.showError(context, 405, e, true);
            }
            return;
        }
        
        // Step 3: success.
        showMessage(399, Uri.fromFile(new File(dstPath)));
        
        // Advance the serial number if the filename template uses numbering.
        if (needsMediaScan) {
            AppSettings.setGallerySerialNumber(
                    AppSettings.nextSerialNumber(AppSettings.getGallerySerialNumber()));
        }
        
        // Unlike the MediaStore and SAF writers, this writer registers the written file with
        // insertImageIntoMediaStore after the message.
        insertImageIntoMediaStore(dstPath, true);
    }
    
    /**
     * Creates a pending entry under PhotoPaths.photoDirectory on the primary external volume,
     * copies the temporary bitmap into it, then clears is_pending. While is_pending is 1 the entry
     * is hidden from other apps, so a half-written file does not show up in the gallery.
     */
    private void saveViaMediaStore(String filename) {
        Context context = getContext();
        
        // Step 1: save the bitmap to a temporary file.
        String tmpPath;
        try {
            tmpPath = saveBitmap(null);
        } catch (LException e) {
            Logger.error(e);
            ErrorReports.showError(context, 404, e, true);
            return;
        }
        
        // Step 2: create a pending MediaStore entry.
        ContentValues pendingValues = new ContentValues();
        pendingValues.put("_display_name", filename);
        pendingValues.put("mime_type", getMimeType());
        pendingValues.put("relative_path", PhotoPaths.photoDirectory);
        pendingValues.put("is_pending", 1);
        Uri uri;
        try {
            // Any Throwable from insert, as well as a null URI, is marked as a SAF create error,
            // has the settings action attached and is reported with id 405.
            uri = context.getContentResolver().insert(
                    MediaStore.Images.Media.getContentUri("external_primary"),
                    pendingValues
            );
        } catch (Throwable e) {
            Logger.error(e);
            LException safErr = StorageHelper.markSafCreateError(LException.wrap(e));
            safErr.setInfo(settingsAction);
            ErrorReports.showError(context, 405, safErr, true);
            return;
        }
        if (uri == null) {
            LException nullErr = new LException("ContentResolver.insert() failed: uri == null");
            Logger.error(nullErr);
            LException safErr = StorageHelper.markSafCreateError(nullErr);
            safErr.setInfo(settingsAction);
            ErrorReports.showError(context, 405, safErr, true);
            return;
        }
        Logger.info(getName(), "doSaveUsingMediaStoreOfQ: uri=" + uri);
        
        // Step 3: copy the temp file to the MediaStore URI, then clear the pending flag
        // so the file becomes visible in the gallery.
        try {
            StreamUtils.copyFileToUri(context, tmpPath, uri);
            pendingValues.clear();
            pendingValues.put("is_pending", 0);
            // Exceptions from update are wrapped into LException, so the outer handler deletes the
            // pending entry for them too.
            try {
                context.getContentResolver().update(uri, pendingValues, null, null);
            } catch (Exception e) {
                throw LException.wrap(e);
            }
        } catch (LException e) {
            Logger.error(e);
            // If the write failed, delete the pending entry before reporting the error.
            try {
                // Deleting the entry keeps a failed write from leaving a pending item behind; a
                // failure of the delete itself is only logged.
                context.getContentResolver().delete(uri, null, null);
            } catch (Exception delEx) {
                Logger.error(delEx);
            }
            LException safErr = StorageHelper.markSafCreateError(e);
            safErr.setInfo(settingsAction);
            ErrorReports.showError(context, 405, safErr, true);
            return;
        }
        
        // Step 4: success.
        showMessage(399, uri);
        if (needsMediaScan) {
            AppSettings.setGallerySerialNumber(
                    AppSettings.nextSerialNumber(AppSettings.getGallerySerialNumber()));
        }
    }
    
    /**
     * Creates a new document named filename in the tree at treeUri and copies the temporary bitmap
     * into it. After success it resolves the document URI to a path and hands that path to
     * scanMediaFile.
     */
    private void saveViaSaf(String treeUri, String filename) {
        Context context = getContext();
        
        // Step 1: save the bitmap to a temporary file.
        String tmpPath;
        try {
            tmpPath = saveBitmap(null);
        } catch (LException e) {
            Logger.error(e);
            ErrorReports.showError(context, 404, e, true);
            return;
        }
        
        // Step 2: create a new document in the SAF tree.
        Uri docUri;
        try {
            // A create failure is reported with id 405 and the settings action attached.
            docUri = StorageHelper.createDocumentUri(context, treeUri, getMimeType(), filename);
        } catch (LException e) {
            e.setInfo(settingsAction);
            ErrorReports.showError(context, 405, e, true);
            return;
        }
        Logger.info(getName(), "doSaveUsingSaf: uri=" + docUri);
        
        // Step 3: copy the temp file to the document URI.
        try {
            StreamUtils.copyFileToUri(context, tmpPath, docUri);
        } catch (LException e) {
            Logger.error(e);
            ErrorReports.showError(context, 405, e, true);
            return;
        }
        
        // Step 4: success.
        showMessage(399, docUri);
        if (needsMediaScan) {
            AppSettings.setGallerySerialNumber(
                    AppSettings.nextSerialNumber(AppSettings.getGallerySerialNumber()));
        }
        
        // Resolve the document URI to a file path for scanning.
        String resolvedPath = StorageUtils.getPathFromUri(context, docUri);
        // Scanning happens only after the message and serial update, and only in this writer.
        scanMediaFile(resolvedPath);
    }
    
    /**
     * Handles the folder chooser result for request code 8000, the same code the choosers in
     * execute use. A non-null path becomes gallery location type 1 and message 394 is shown; a
     * null path changes nothing.
     */
    public static void exportToGallery(Context context, ActivityResult result) {
        String newPath = FileChooser.getPathFromResult(context, result, 8000);
        if (newPath != null) {
            AppSettings.setGalleryLocation(1, newPath);
            ErrorReports.showMessage(context, 394);
        }
    }
    
    private void scheduleSave(String path) {
        // notifyCompleted is called before the background work starts. The task then runs doSave
        // and calls deleteSavedFile once doSave returns, whichever writer it used.
        notifyCompleted();
        new BaseDialog(getContext()).runInBackground(new Runnable() {
            @Override
            public void run() {
                doSave(path);
                deleteSavedFile();
            }
        });
    }
    
    @Override public void execute() {
        // Nothing happens when the bitmap is over the size limit.
        if (!isWithinSizeLimit()) return;

        // The resolved pair gives the location type first and the path or URI second.
        Pair<Integer, String> savePathExt = SaveLocationHelper.resolveSaveLocation(AppSettings.getGalleryLocation());
        int savePathType = savePathExt.first;
        String savePath = savePathExt.second;

        Context context = getContext();
        if (Build.VERSION.SDK_INT >= 29) {
            // Type 3 or a location that is neither a content URI nor an absolute path
            // goes to MediaStore; other locations must be writable.
            if (savePathType == 3 || !StorageHelper.isContentOrAbsolutePath(savePath)) {
                savePath = "@MediaStore@";
            } else if (!StorageHelper.isPathWritable(context, savePath, true)) {
                // Path not writable — warn the user and offer a folder picker.
                final String currentPath = !StorageHelper.isContentOrAbsolutePath(savePath) ? null : savePath;
                AlertDialogController permDialog = new AlertDialogController(context);
                permDialog.setMessage(ResourceUtils.getString(context, 395));
                permDialog.setButtonText(1, ResourceUtils.getString(context, 52));
                // Button 0 opens the folder chooser and any other button only dismisses; the help
                // and settings buttons sit in an extra row.
                permDialog.setButtonText(0, ResourceUtils.getString(context, 64));
                ButtonBar extras = new ButtonBar(context);
                extras.addTextButton(ResourceUtils.getString(context, 63), DrawableIds.ic_help, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppLinks.openFaq(context, "save-gallery-permission-q-error");
                    }
                });
                extras.addTextButton(ResourceUtils.getString(context, 723), DrawableIds.ic_settings, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        permDialog.dismiss3();
                        settingsAction.start(getContext());
                    }
                });
                permDialog.addExtraView(extras, false);
                permDialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
                    @Override
                    public void onClick2(AlertDialogController ctrl, int which) {
                        ctrl.dismiss3();
                        if (which == 0) {
                            FileChooser.pickFile(CoreActivity.requireCoreActivity(context), 8000, currentPath, new FileChooser.PathCallback() {
                                @Override
                                public void onPathSelected(String path) {
                                    // The picked folder is stored as location type 1 before the
                                    // save is scheduled, so later saves reuse it.
                                    AppSettings.setGalleryLocation(1, path);
                                    scheduleSave(path);
                                }
                            });
                        }
                    }
                });
                permDialog.show();
                // Returning here means no save runs unless a folder is picked.
                return;
            }
        } else {
            // Pre-Q: when SAF is disabled, a content URI location falls back to an empty path.
            if (!AppSettings.isSafEnabled() && StorageHelper.isContentUri(savePath)) {
                savePath = "";
            }
            if (!StorageHelper.isContentOrAbsolutePath(savePath) ||
                    !StorageHelper.isPathWritable(context, savePath, true)) {
                AlertDialogController permDialog = new AlertDialogController(context);
                permDialog.setMessage(ResourceUtils.getString(context, 395));
                permDialog.setButtonText(1, ResourceUtils.getString(context, 52));
                permDialog.setButtonText(0, ResourceUtils.getString(context, 64));
                ButtonBar extras = new ButtonBar(context);
                extras.addTextButton(ResourceUtils.getString(context, 63), DrawableIds.ic_help, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppLinks.openFaq(context, "save-gallery-permission-error");
                    }
                });
                extras.addTextButton(ResourceUtils.getString(context, 723), DrawableIds.ic_settings, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        permDialog.dismiss3();
                        settingsAction.start(getContext());
                    }
                });
                permDialog.addExtraView(extras, false);
                permDialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
                    @Override
                    public void onClick2(AlertDialogController ctrl, int which) {
                        ctrl.dismiss3();
                        if (which == 0) {
                            // Here the chooser starts in the photo editor folder rather than at
                            // the current location.
                            FileChooser.pickFile(CoreActivity.requireCoreActivity(context), 8000, StorageUtils.getPhotoEditorDir(null, false), new FileChooser.PathCallback() {
                                @Override
                                public void onPathSelected(String path) {
                                    AppSettings.setGalleryLocation(1, path);
                                    scheduleSave(path);
                                }
                            });
                        }
                    }
                });
                permDialog.show();
                return;
            }
        }
        // Reached only when the location passed its checks or was switched to MediaStore.
        scheduleSave(savePath);
    }
}
