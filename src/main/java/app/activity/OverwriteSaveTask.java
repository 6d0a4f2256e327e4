/*
 * Overwrites the original image with a newly rendered copy. execute confirms with the user and
 * resolves the original URI into a write target, using a MediaStore URI on API 29 and later and
 * StorageHelper below that. startSave then renders to a temporary file (sourcePath) in a
 * background dialog and copies it over the target. Failures are recorded in pendingException,
 * saveError, localPath and fallbackPath, and the dialog's dismiss callback reads them to choose
 * the next step: a user-consent request, a MediaStore retry, or a direct file write under
 * WRITE_EXTERNAL_STORAGE. Branches that finish an attempt call deleteSavedFile to remove the
 * temporary file.
 */
package app.activity;

import android.Manifest;
import android.app.PendingIntent;
import android.app.RecoverableSecurityException;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;
import java.io.OutputStream;

import app.compat2.UriStreams;
import app.core.CoreActivity;
import app.filename.DialogHelper;
import app.fs.FileOps;
import app.fs.StreamUtils;
import app.resources3.DrawableIds;
import app.storage.ImageLoader;
import app.storage.StorageUtils;
import app.stringkeys.ResourceUtils;
import errno.Errno;
import lib.exception.LErrnoException;
import lib.exception.LException;
import lib.exception.LFileNotFoundException;
import lib.widget.BaseDialog;
import lib.widget.ErrorReports;
import logging.Logger;

public class OverwriteSaveTask extends BaseImageSaver {

    String sourcePath; // 저장된 임시 파일 경로
    Uri targetUri; // 덮어쓸 대상 URI
    /**
     * Set in execute before the confirm dialog, so doSave can rely on it being non-null.
     */
    private Uri originalUri; // 원본 이미지 URI

    /**
     * First failure of a write attempt. It is set only together with localPath in saveToUri, or
     * with fallbackPath, to tell the dismiss callback that a fallback path exists and which error
     * to show if that fallback fails too.
     */
    private LException saveError;
    /**
     * Non-null only when the first open on API 29+ threw a RecoverableSecurityException; the
     * dismiss callbacks then call requestRecoverablePermission to ask the user for consent.
     */
    private Exception pendingException;
    /**
     * Filesystem path read from the content URI's data column on API 29+ after the URI could not
     * be written; it leads to the MediaStore retry in tryMediaStoreQ.
     */
    private String localPath;
    /**
     * Path for a direct file write through trySaveLocalQ; it takes priority over localPath in the
     * dismiss callback.
     */
    private String fallbackPath;

    public OverwriteSaveTask(Context context) {
        super(context, "SaveMethodOverwrite", 388, DrawableIds.OVERWRITE);
    }

    /**
     * Writes with both consent capture and local-path fallback enabled; thumbnail removal and the
     * media scan run only when the write left no pending consent and no error.
     */
    private void doSave(Uri uri) {
        Logger.debug(getName(), "_doSave: uri=" + uri);
        targetUri = uri;
        saveToUri(true, true);
        if (pendingException != null || saveError != null) {
            return;
        }

        String path = StorageUtils.getPathFromUri(getContext(), targetUri);
        if (isCommonImageFormat()) {
            StorageUtils.deleteThumbnail(getContext(), path);
        }
        scanMediaFile(path);

        // 8.0~9.0에서 경로를 찾지 못하면 원본 MediaStore URI로 다시 찾는다
        if (Build.VERSION.SDK_INT >= 26 && Build.VERSION.SDK_INT <= 28 && path == null) {
            String originalUriString = originalUri.toString();
            // Only a MediaStore images URI is looked up again; any other original URI leaves path
            // null and nothing more is scanned.
            if (originalUriString.startsWith("content://media/external/images/media/")) {
                path = StorageUtils.getPathFromUri(getContext(), originalUri);
                if (path != null) {
                    if (isCommonImageFormat()) {
                        StorageUtils.deleteThumbnail(getContext(), path);
                    }
                    scanMediaFile(path);
                }
            }
        }
    }

    /**
     * firstTry allows a RecoverableSecurityException on API 29+ to be kept for user consent
     * instead of reported; canTryEtcLocalFsApi allows a failed content URI to be recorded with its
     * local path for a later fallback. The result is read from the fields: success shows a
     * message, pendingException means consent is needed, saveError with localPath means a fallback
     * is possible, and otherwise the error has already been shown or a direct copy was attempted.
     */
    private void saveToUri(boolean firstTry, boolean canTryEtcLocalFsApi) {
        Logger.debug(getName(),
                "_saveToUri: mUri=" + targetUri + ",checkRecoverableSecurityExceptionOfQ=" +
                        firstTry + ",checkEtcExceptionOfQ=" + canTryEtcLocalFsApi);

        OutputStream os = null;
        // Outcome fields are cleared on each call so callers read only this attempt's result;
        // startSave restores saveError after a retry for that reason.
        pendingException = null;
        saveError = null;
        localPath = null;
        if (targetUri == null) {
            ErrorReports.showError(getContext(), 411,
                    new LErrnoException(Errno.EINVAL), false);
            return;
        }

        try {
            LException error;
            try {
                try {
                    os = UriStreams.openOutputStream2(getContext(), targetUri);
                } catch (Exception e) {
                    // 상호작용이 필요한 권한 Exception인 경우, pendingException 변수에 보관
                    if (!firstTry || Build.VERSION.SDK_INT < 29 ||
                            !(e instanceof RecoverableSecurityException)) {
                        Logger.error(e);
                        throw LException.wrap(e);
                    }
                    // Returns without showing an error, because the dismiss callback will launch
                    // the consent request.
                    pendingException = e;
                    Logger.error(e);
                    return;
                }
                StreamUtils.copyFileToStream(sourcePath, os);
                try {
                    os.close();
                } catch (Exception e) {
                    throw LException.wrap(e);
                }
                // Cleared after a clean close so the finally block does not close the stream a
                // second time.
                os = null;
                showMessage(399, targetUri);
                return;
            } catch (LException e) {
                error = e;
            }

            // Reached after a failed open, copy or close.
            Logger.error(error);
            if (Build.VERSION.SDK_INT >= 29) {
                // On API 29+ only a content URI that ImageLoader.isSupported rejects, with local
                // fallback allowed, is mapped to a filesystem path.
                if (canTryEtcLocalFsApi && "content".equals(targetUri.getScheme()) &&
                        !ImageLoader.isSupported(targetUri, 0)) {
                    String path = StorageUtils.getDataColumn(getContext(), targetUri, null, null);
                    if (path != null && path.startsWith("/")) {
                        Logger.debug(getName(), "_saveToUri: local path: " +
                                targetUri + " -> " + path);
                        // The error is stored rather than shown, so the caller can try MediaStore
                        // or a direct file write first and report this error only if those fail.
                        saveError = error;
                        localPath = path;
                        return;
                    }
                    Logger.debug(getName(), "_saveToUri: can't find local path: mUri=" + targetUri);
                }
                showSaveError(error, targetUri);
            } else {
                // function check file path
                String path = StorageUtils.getPathFromUri(getContext(), targetUri);
                if (path != null && path.startsWith("/")) {
                    Logger.debug(getName(), "_saveToUri: local path: " + targetUri + " -> " + path);
                    // Below API 29 the fallback runs right away: the temporary file is copied
                    // straight to the resolved path.
                    copyToLocalPath(sourcePath, path, error);
                } else {
                    Logger.debug(getName(), "_saveToUri: can't find local path: mUri=" + targetUri);
                    showSaveError(error, targetUri);
                }
            }
        } finally {
            if (os != null) {
                StreamUtils.closeQuietly(os);
            }
        }
    }

    /**
     * Tags the error with a code for the API band (33+, 29 to 32, below 29) before showing it, so
     * reports tell the platform behaviours apart.
     */
    final void showSaveError(LException e, Uri uri) {
        if (Build.VERSION.SDK_INT >= 33) {
            e.setCode("save-overwrite-t-error");
            ErrorReports.showError(getContext(), 411, e, false);
        } else if (Build.VERSION.SDK_INT >= 29) {
            e.setCode("save-overwrite-q-error");
            ErrorReports.showError(getContext(), 411, e, false);
        } else {
            e.setCode("save-overwrite-error");
            ErrorReports.showError(getContext(), 411, e, false);
        }
    }

    /**
     * Finds the MediaStore image row whose DATA column equals the canonical form of path and
     * returns EXTERNAL_CONTENT_URI with that row's _ID appended; e.g. id "42" yields the images
     * URI ending in "/42". Any query error, no matching row or a null path returns null. prefix
     * only labels the log line.
     */
    private Uri convertPathToMediaStoreUri(Context context, String path, String prefix) {
        String tag = (prefix != null) ? (prefix + ": ") : "";
        String tag2 = (tag + "convertPathToMediaStoreUriQ: " + path + " -> ");
        if (path == null) {
            Logger.debug(getName(), tag2 + "null");
            return null;
        }

        String path2 = null;
        try {
            // If canonicalisation fails, the path is looked up as given.
            path2 = (new File(path)).getCanonicalPath();
        } catch (Exception e) {
            Logger.error(e);
        }
        if (path2 != null) {
            path = path2;
        }

        Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = new String[]{ MediaStore.Images.Media._ID };
        Cursor c = null;
        try {
            c = context.getContentResolver().query(
                    contentUri, projection, MediaStore.Images.Media.DATA + " = ?",
                    new String[]{ path }, null);
            // Only the first matching row is used.
            if (c != null && c.moveToNext()) {
                int col = c.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
                String id = c.getString(col);
                if (id != null) {
                    Uri uri = Uri.withAppendedPath(contentUri, id);
                    Logger.debug(getName(), tag2 + uri);
                    return uri;
                }
            }
        } catch (Exception e) {
            Logger.error(e);
        } finally {
            if (c != null) {
                c.close();
            }
        }

        Logger.debug(getName(), tag2 + "null");
        return null;
    }

    /**
     * Writes through a file URI. If that copy fails, the error shown is the first failure e0,
     * unless the copy error is not a file-not-found error and e0 is not ENOSPC; in that case the
     * copy's own error is shown. For example, with e0 carrying ENOSPC, e0 is shown whatever the
     * copy error was.
     */
    private void copyToLocalPath(String from, String path, LException e0) {
        Uri uri = Uri.fromFile(new File(path));
        LException e = null;
        try {
            StreamUtils.copyFileToUri(getContext(), from, uri);
        } catch (LException e2) {
            Logger.error(e2);
            e = e0;
            if (!(e2 instanceof LFileNotFoundException) &&
                    Errno.getErrnoOf(e0) != Errno.ENOSPC) {
                e = e2;
            }
            ErrorReports.showError(getContext(), 411, e, true);
        }

        showMessage(399, uri);
        if (isCommonImageFormat()) {
            StorageUtils.deleteThumbnail(getContext(), path);
        }
        scanMediaFile(path);
    }

    /**
     * Runs after the user granted consent. Both retry flags are off, so a second security
     * exception is shown as an error rather than deferred again, and the temporary file is deleted
     * afterwards.
     */
    private void retryOverwrite() {
        (new BaseDialog(getContext())).runInBackground(() -> {
            saveToUri(false, false);
            deleteSavedFile();
        });
    }

    private void startSave(Uri uri) {
        Logger.debug(getName(), "startSave: uri=" + uri);
        notifyCompleted();

        Context context = getContext();
        // The permission is sampled before background work starts; it decides whether the
        // MediaStore retry can run inside the background job.
        boolean checkMediaStore = ImageLoader.hasPermission(context, 0);
        // Cleared so a failed render leaves no stale temporary path for the fallbacks to copy.
        sourcePath = null;

        BaseDialog dialog = new BaseDialog(context);
        // Runs after the background job ends. A pending consent is handled first; otherwise a
        // stored error goes to the direct file write when fallbackPath is set, or to the
        // permission-gated MediaStore retry when only localPath is set.
        dialog.setDismissCallback(d -> {
            if (pendingException != null) {
                requestRecoverablePermission();
            } else if (saveError != null) {
                if (fallbackPath != null) {
                    trySaveLocalQ(context, fallbackPath, saveError);
                } else if (localPath != null) {
                    tryMediaStoreQ(context, localPath, saveError);
                }
            }
        });
        dialog.runInBackground(() -> {
            try {
                sourcePath = saveBitmap(null);
            } catch (LException e) {
                Logger.error(e);
                ErrorReports.showError(context, 404, e, true);
                return;
            }

            // On API 29 a file URI is not opened: EACCES is recorded with the URI's path as
            // fallbackPath, so the dismiss callback goes straight to trySaveLocalQ.
            if (Build.VERSION.SDK_INT == 29 && "file".equals(uri.getScheme())) {
                Logger.debug(getName(), "startSave: FileUriOfQ: uri=" + uri);
                targetUri = uri;
                fallbackPath = uri.getPath();
                saveError = new LErrnoException(Errno.EACCES);
                localPath = null;
                return;
            }

            doSave(uri);
            // The temporary file is kept because the consent retry still has to copy it.
            if (pendingException != null) {
                return;
            } else if (saveError == null) {
                deleteSavedFile();
                return;
            }

            // With image permission already held, the MediaStore retry runs here at once.
            // tryMediaStoreThread returns the path only when no MediaStore row matched, and that
            // path becomes fallbackPath. saveError is restored because saveToUri clears it, and
            // localPath is cleared so the dismiss callback does not also start tryMediaStoreQ.
            if (localPath != null) {
                if (checkMediaStore) {
                    // keep first error
                    LException errorIgnored = saveError;
                    fallbackPath = tryMediaStoreThread(context, localPath);
                    saveError = errorIgnored;
                    localPath = null;
                }
            } else {
                deleteSavedFile();
                return;
            }
        });
    }

    /**
     * The direct file write is attempted only on API 29; other versions report the stored error
     * and delete the temporary file. Without WRITE_EXTERNAL_STORAGE the request goes out, and
     * StorageGrantCallback continues the work, so the temporary file is kept until then.
     */
    private void trySaveLocalQ(Context context, String path, LException error) {
        if (Build.VERSION.SDK_INT != 29) {
            Logger.debug(getName(), "tryLocalFileQ: SDK_INT(" + Build.VERSION.SDK_INT + ") != Q");
            showSaveError(error, targetUri);
            deleteSavedFile();
            return;
        }

        CoreActivity siblingAct = CoreActivity.requireCoreActivity(context);
        if (siblingAct.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Logger.debug(getName(), "tryLocalFileQ: has WRITE_EXTERNAL_STORAGE");
            (new BaseDialog(getContext())).runInBackground(() -> {
                trySaveLocal(sourcePath, path, error, targetUri);
                deleteSavedFile();
            });
        } else {
            Logger.debug(getName(), "tryLocalFileQ: request WRITE_EXTERNAL_STORAGE");
            siblingAct.requestPermissionsWithCallback(new String[] {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, new StorageGrantCallback(this, path, error));
        }
    }

    /**
     * Asks for the image permission; a denial reports the first error and deletes the temporary
     * file, and a grant continues in saveViaMediaStore.
     */
    private void tryMediaStoreQ(Context context, String path, LException error) {
        Logger.debug(getName(), "tryMediaStoreQ:");

        ImageLoader.ImageLoadCallback callback = new ImageLoader.ImageLoadCallback() {
            @Override
            public void onLoaded(boolean granted) {
                if (!granted) {
                    showSaveError(error, targetUri);
                    deleteSavedFile();
                    return;
                }

                saveViaMediaStore(context, path, error);
            }
        };
        ImageLoader.requestPermission(context, 0, callback);
    }

    /**
     * A matching MediaStore row is written with consent capture on but no local fallback, so the
     * dismiss callback only has to handle pendingException. When no row matches, the method falls
     * back to the direct file write.
     */
    private void saveViaMediaStore(Context context, String path, LException error) {
        Uri uri = convertPathToMediaStoreUri(context, path, "tryMediaStoreQ_Main");
        if (uri != null) {
            targetUri = uri;

            BaseDialog dialog = new BaseDialog(context);
            dialog.setDismissCallback(d -> {
                if (pendingException != null) {
                    requestRecoverablePermission();
                }
            });
            dialog.runInBackground(() -> {
                saveToUri(true, false);
                // The temporary file is kept while consent is pending, because retryOverwrite
                // still has to copy it.
                if (pendingException == null) {
                    deleteSavedFile();
                }
            });
        } else {
            // change file saving method
            trySaveLocalQ(context, path, error);
        }
    }

    /**
     * Runs on the caller's thread. It returns null when a MediaStore URI was found and written,
     * leaving the outcome in the fields, and returns path unchanged when no row matched.
     */
    private String tryMediaStoreThread(Context context, String path) {
        Uri uri = convertPathToMediaStoreUri(context, path, "tryMediaStoreQ_Thread");
        if (uri != null) {
            targetUri = uri;
            saveToUri(true, false);
            return null;
        } else {
            return path;
        }
    }

    /**
     * Anything other than a RecoverableSecurityException on API 29+ just ends the attempt. The
     * field is cleared before the intent is launched so a later dismiss cannot launch it again.
     */
    private void requestRecoverablePermission() {
        if (Build.VERSION.SDK_INT < 29 || !(pendingException instanceof RecoverableSecurityException)) {
            pendingException = null;
            deleteSavedFile();
            return;
        }

        RecoverableSecurityException e = (RecoverableSecurityException) pendingException;
        pendingException = null;

        PendingIntent intent = e.getUserAction().getActionIntent();
        CoreActivity.ActivityResultCallback callback = new CoreActivity.ActivityResultCallback() {
            @Override
            public void onResult(int resultCode, Intent data) {
                // -1 is Activity.RESULT_OK, meaning the user granted access; any other result ends
                // the attempt.
                if (resultCode == -1) {
                    retryOverwrite();
                } else {
                    deleteSavedFile();
                }
            }

            @Override
            public void onError(Exception e) {
                ErrorReports.showError(getContext(), 45,
                        LException.wrap(e), true);
                deleteSavedFile();
            }
        };
        CoreActivity siblingAct = CoreActivity.requireCoreActivity(getContext());
        // 2050 is the request code passed with the consent intent; the callback receives the
        // outcome.
        siblingAct.startIntentSenderForResultWithCallback(intent, 2050, callback);
    }

    /**
     * Copies to path + ".tmp" and then renames it, so a partial copy only ever sits under the .tmp
     * name; e.g. "/x/a.jpg" is staged as "/x/a.jpg.tmp". On failure the error passed in is shown
     * rather than the copy error, and the finally block removes any leftover .tmp file. On success
     * the file URI is broadcast for media scanning.
     */
    final void trySaveLocal(String from, String path, LException error, Uri uri) {
        Logger.debug(getName(), "trySaveLocal: path=" + path);
        String pathTemp = null;
        try {
            pathTemp = path + ".tmp";
            StreamUtils.copyFile(from, pathTemp);
            FileOps.renamePath(pathTemp, path);
            // 이름이 바뀐 뒤에는 임시 파일을 지우지 않는다
            pathTemp = null;
        } catch (LException e) {
            Logger.error(e);
            showSaveError(error, uri);
            return;
        } finally {
            if (pathTemp != null) {
                FileOps.deletePathQuietly(pathTemp);
            }
        }

        showMessage(399, uri);
        StorageUtils.sendMediaScanBroadcast(getContext(), Uri.fromFile(new File(path)));
    }

    @Override
    public void execute() {
        // Nothing is saved, and no dialog is shown, when the size check fails.
        if (!isWithinSizeLimit()) {
            return;
        }

        Context context = getContext();
        originalUri = getImageOptions().getUri();
        if (originalUri == null) {
            ErrorReports.showMessage(getContext(), 46);
            return;
        }
        Logger.debug(getName(), "mOriginalUri=" + originalUri);

        DialogHelper.Callback callback = new DialogHelper.Callback() {
            @Override
            public void onCancel() {}

            @Override
            public void onConfirm() {
                if (Build.VERSION.SDK_INT >= 29) {
                    Uri uri = null;
                    boolean skipMediaStore = false;
                    // On API 29+ a file URI is swapped for its MediaStore row, when one exists,
                    // before saving.
                    if ("file".equals(originalUri.getScheme())) {
                        uri = convertPathToMediaStoreUri(context, originalUri.getPath(), null);
                    } else if (DocumentsContract.isDocumentUri(context, originalUri) &&
                            StorageUtils.isMediaDocument(originalUri)) {
                        // The image-permission check is skipped only when getMediaUri produces a
                        // URI on API 31+; the other outcomes reset this to false.
                        skipMediaStore = true;
                        if (Build.VERSION.SDK_INT >= 31) {
                            Logger.debug(getName(), "convert MediaDocumentsProvider URI using getMediaUri");
                            try {
                                uri = MediaStore.getMediaUri(context, originalUri);
                                if (uri == null) {
                                    skipMediaStore = false;
                                }
                            } catch (Throwable e) {
                                Logger.error(e);
                                skipMediaStore = false;
                            }
                        } else {
                            Logger.debug(getName(), "convert MediaDocumentsProvider URI using Document Id");
                            // The document id is split into a type and a numeric id; e.g. type
                            // "image" with id "57" gives EXTERNAL_CONTENT_URI/57. A non-image
                            // type, a non-numeric id or an id of 0 or less leaves uri null, so the
                            // original URI is used.
                            String docId = DocumentsContract.getDocumentId(originalUri);
                            String[] split = StorageUtils.splitDocumentId(docId);
                            if ("image".equals(split[0]) && !split[1].isEmpty()) {
                                try {
                                    long idValue = Long.parseLong(split[1]);
                                    if (idValue > 0) {
                                        uri = ContentUris.withAppendedId(
                                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, idValue);
                                    }
                                } catch (Throwable e) {
                                    Logger.error(e);
                                }
                            }
                            skipMediaStore = false;
                        }
                    }
                    if (uri != null) {
                        Logger.debug(getName(), "changed uri: " + originalUri + " -> " + uri);
                        final Uri targetUri = uri;
                        String checkStr = ImageLoader.getPermissionName(0);
                        if (skipMediaStore) {
                            Logger.debug(getName(), "skip " + checkStr);
                            startSave(uri);
                        } else if (ImageLoader.hasPermission(context, 0)) {
                            Logger.debug(getName(), "has " + checkStr);
                            startSave(uri);
                        } else {
                            ImageLoader.ImageLoadCallback callback = new ImageLoader.ImageLoadCallback() {
                                @Override
                                public void onLoaded(boolean granted) {
                                    // The save starts whether or not the permission was granted.
                                    startSave(targetUri);
                                }
                            };
                            ImageLoader.requestPermission(context, 0, callback);
                        }
                        return;
                    }
                    // No conversion applied, so the original URI is written as is.
                    startSave(originalUri);
                } else {
                    // Below API 29 StorageHelper resolves the URI, and the save starts with
                    // whatever URI it returns.
                    StorageHelper.UriCallback callback = new StorageHelper.UriCallback() {
                        @Override
                        public void onUri(Uri uri) {
                            startSave(uri);
                        }
                    };
                    StorageHelper.resolveUriPath(CoreActivity.requireCoreActivity(context),
                            originalUri, callback);
                }
            }
        };
        DialogHelper.showConfirmDialog(context,
                ResourceUtils.getString(context, 410),
                ResourceUtils.getString(context, 388),
                ResourceUtils.getString(context, 52),
                null, callback, "SaveMethodOverwrite");
    }
}
