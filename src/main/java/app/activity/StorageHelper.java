/*
 * Static helpers around Android's Storage Access Framework. They build picker intents, remember
 * the last picked location for each picker id in SettingsDatabase, take and release persistable
 * URI permissions, and turn document URIs or file paths into something the app can write.
 * resolveUriPath is the main entry: it maps a URI to a file URI on primary storage, a tree
 * document URI on a secondary volume, or the unchanged URI. convertForNougat and
 * convertForMarshmallow detect secondary-volume paths, and pickTreeForUuid asks the user for the
 * volume root when no writable grant exists. pickTreeRoot and showVolumeDialog, with
 * DialogButtonListener, UuidSelectionHandler and RetryDialogRunnable, loop over volumes until
 * every listed root is granted. The remember methods write the same Storage.<pickerId> key that
 * the intent builders read back.
 */
package app.activity;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.core.CoreActivity;
import app.database.SettingsDatabase;
import androidx.documentfile.provider.DocumentFile;
import errno.Errno;
import errno.Plugin;
import app.fs.FileOps;
import app.filename.AppLinks;
import app.filename.DialogHelper;
import lib.exception.LException;
import lib.widget.AlertDialogController;
import lib.widget.ButtonBar;
import lib.widget.ErrorReports;
import logging.Logger;
import app.resources3.DrawableIds;
import app.storage.DeviceInfo;
import app.storage.StorageUtils;
import app.stringkeys.ResourceUtils;

public abstract class StorageHelper
{
    /**
     * Receives the outcome of resolveUriPath and its converters, always through notifyResult. It
     * is not called when the user cancels a confirmation dialog or a picker, or when a pick is
     * rejected with an error.
     */
    public interface UriCallback
    {
        void onUri(Uri uri);
    }

    public static boolean isContentOrAbsolutePath(String path)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            return path.startsWith("content://");
        }
        else
        {
            return path.startsWith("content://") || path.startsWith("/");
        }
    }

    /**
     * Tags a create-document failure with the code saf-create-file-error and decides whether it is
     * reportable. Messages about failing to build or create a unique file, or containing uri ==
     * null (the text createDocumentUri uses for a null result), are marked not reportable; any
     * other message, or a null message, stays reportable. Returns the same exception so callers
     * can throw the result directly.
     */
    public static LException markSafCreateError(LException e)
    {
        String message = e.getMessage();
        boolean reportable = true;
        if (message != null)
        {
            boolean filenameError = message.contains("Failed to build unique file") ||
                    message.contains("Failed to create unique file") ||
                    message.contains("uri == null");
            reportable = filenameError ? false : true;
        }

        e.setCode("saf-create-file-error");
        e.setReportable(reportable);

        return e;
    }

    public static Uri buildDocumentUri(String parentDocId, String docName)
    {
        // Builds a document URI inside a tree rooted at a volume of the external storage documents
        // provider. Example: parentDocId 1234-ABCD with docName DCIM/x gives tree document id
        // 1234-ABCD: and document id 1234-ABCD:DCIM/x. A null docName yields the volume root
        // document 1234-ABCD:.
        return DocumentsContract.buildDocumentUriUsingTree(
            DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", parentDocId + ":"),
            parentDocId + ":" + (docName != null ? docName : ""));
    }

    /**
     * Builds a create-document picker intent, and docName, when given, becomes the suggested
     * title. From Q on, with a non-empty pickerId, the URI last stored under Storage.<pickerId>
     * becomes the picker's starting location. That URI is written by rememberPickedUri,
     * rememberPickedDocument or collectPickedUris.
     */
    public static Intent createDocumentIntent(String pickerId, String mimeType, String docName)
    {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mimeType);
        if (docName != null)
        {
            intent.putExtra(Intent.EXTRA_TITLE, docName);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && (pickerId != null && !pickerId.isEmpty()))
        {
            SettingsDatabase db = SettingsDatabase.getInstance();
            String savedUri;
            String key = "Storage." + pickerId;
            savedUri = db.getString(key, "");
            if (savedUri != null && !savedUri.isEmpty())
            {
                // A stored value that cannot be parsed or attached is only logged; the intent is
                // still returned, without a starting location.
                try
                {
                    intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(savedUri));
                }
                catch (Throwable tr)
                {
                    Logger.error(tr);
                }
            }
        }

        return intent;
    }

    /**
     * Opens a single existing document with no suggested title, and reads the same
     * Storage.<pickerId> key as createDocumentIntent to choose the starting location.
     */
    public static Intent openDocumentIntent(String pickerId, String mimeType)
    {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mimeType);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && (pickerId != null && !pickerId.isEmpty()))
        {
            SettingsDatabase db = SettingsDatabase.getInstance();
            String savedUri;
            String key = "Storage." + pickerId;
            savedUri = db.getString(key, "");
            if (savedUri != null && !savedUri.isEmpty())
            {
                try
                {
                    intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(savedUri));
                }
                catch (Throwable tr)
                {
                    Logger.error(tr);
                }
            }
        }

        return intent;
    }

    /**
     * Builds a folder-tree picker. From Q on, when currentPath is a content URI, the picker starts
     * at that tree's root document; for a tree whose id is 1234-ABCD:DCIM, the initial URI is
     * document 1234-ABCD:DCIM within it. A path that is not a tree URI, or cannot be parsed, is
     * logged and the intent is returned without a start point.
     */
    public static Intent openTreeIntent(String currentPath)
    {
        Logger.debug("StorageHelper", "ACTION_OPEN_DOCUMENT_TREE");

        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && (currentPath != null && currentPath.startsWith("content://")))
        {
            try
            {
                Uri uri = Uri.parse(currentPath);
                String treeDocumentId = DocumentsContract.getTreeDocumentId(uri);
                Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(uri, treeDocumentId);
                if (documentUri != null)
                {
                    intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, documentUri);
                }
            }
            catch (Throwable tr)
            {
                Logger.error(tr);
            }
        }

        return intent;
    }

    /**
     * Open-document intent that allows several selections. Its result is meant for
     * collectPickedUris, which reads both the clip data and the single data URI.
     */
    public static Intent openMultipleDocumentsIntent(String pickerId, String mimeType)
    {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.setType(mimeType);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && (pickerId != null && !pickerId.isEmpty()))
        {
            SettingsDatabase db = SettingsDatabase.getInstance();
            String savedUri;
            String key = "Storage." + pickerId;
            savedUri = db.getString(key, "");
            if (savedUri != null && !savedUri.isEmpty())
            {
                try
                {
                    intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(savedUri));
                }
                catch (Throwable tr)
                {
                    Logger.error(tr);
                }
            }
        }

        return intent;
    }

    /**
     * Releases every persisted URI grant the app holds. getPersistedPermissions returns an empty
     * list when it fails, in which case nothing is released.
     */
    public static void releaseAllPermissions(Context context)
    {
        releasePermissions(context, getPersistedPermissions(context));
    }

    public static void releasePermissions(Context context, List<UriPermission> list)
    {
        // A null or empty list does nothing and logs nothing.
        if (list != null && list.size() > 0)
        {
            ContentResolver contentResolver = context.getContentResolver();
            for (UriPermission item : list)
            {
                Logger.debug("StorageHelper", "release " + item.toString());
                try
                {
                    // The flags are rebuilt from each grant's own read and write bits, so the
                    // release names exactly what was granted. A failure on one grant is logged and
                    // the loop goes on with the rest.
                    int flags = 0;
                    if (item.isReadPermission())
                    {
                        flags |= Intent.FLAG_GRANT_READ_URI_PERMISSION;
                    }
                    if (item.isWritePermission())
                    {
                        flags |= Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                    }
                    contentResolver.releasePersistableUriPermission(item.getUri(), flags);
                }
                catch (Throwable tr)
                {
                    Logger.error(tr);
                }
            }

            Logger.debug("StorageHelper", "released " + list.size() + " permissions");
        }
    }

    /**
     * Asks the user to pick the root folder of a non-primary volume on the external storage
     * documents provider, and hands its uuid to callback. A cancelled picker does nothing. Picking
     * another provider, the primary volume or a subfolder shows error 39, and callback is not
     * called.
     */
    public static void pickTreeRoot(CoreActivity activity, UuidCallback callback)
    {
        Logger.debug("StorageHelper", "ACTION_OPEN_DOCUMENT_TREE");

        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        activity.startActivityForResultWithCallback(intent, 7020, new CoreActivity.ActivityResultCallback()
        {
            @Override
            public void onResult(int resultCode, Intent data)
            {
                if (resultCode != Activity.RESULT_OK)
                {
                    return;
                }

                Uri treeUri = data.getData();
                Logger.debug("StorageHelper", "treeUri=" + treeUri);

                if (treeUri == null || !isExternalStorageUri(treeUri))
                {
                    Logger.debug("StorageHelper", "error: the external SD was not selected");
                    ErrorReports.showError(activity, 39);
                    return;
                }

                try
                {
                    String treeDocumentId = DocumentsContract.getTreeDocumentId(treeUri);
                    // parts[0] is used as the volume uuid and parts[1] as the path inside the
                    // volume; an empty parts[1] is what a root pick produces.
                    String[] parts = StorageUtils.splitDocumentId(treeDocumentId);
                    String uuid = parts[0];

                    if ("primary".equalsIgnoreCase(uuid))
                    {
                        Logger.debug("StorageHelper", "error: the primary SD was selected");
                        ErrorReports.showError(activity, 39);
                        return;
                    }

                    if (parts[1].length() > 0)
                    {
                        Logger.debug("StorageHelper", "error: non-root folder was selected");
                        ErrorReports.showError(activity, 39);
                        return;
                    }

                    // A failure to persist the grant is only logged, and the uuid is still
                    // reported afterwards.
                    try
                    {
                        activity.getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    }
                    catch (Throwable tr)
                    {
                        Logger.error(tr);
                    }

                    // Exceptions thrown by the callback are caught here, so they are not reported
                    // as a picker error by the outer catch.
                    try
                    {
                        callback.onUuidSelected(uuid);
                    }
                    catch (Throwable tr)
                    {
                        Logger.error(tr);
                    }
                }
                catch (Throwable tr)
                {
                    // Any failure while reading or splitting the tree id ends here and is shown as
                    // error 39 with the wrapped cause.
                    Logger.error(tr);
                    Logger.debug("StorageHelper", "error: exception");
                    ErrorReports.showError(activity, 39, LException.wrap(tr),
                            true);
                }
            }

            // Used when CoreActivity reports a failure instead of a result; shows error 20 rather
            // than 39.
            @Override
            public void onError(Exception e)
            {
                ErrorReports.showError(activity, 20);
            }
        });
    }

    /**
     * One secondary volume: its uuid, its /storage path as built by listVolumes, and an optional
     * label. An empty label is stored as null, so showVolumeDialog prints the uuid alone.
     */
    public static class VolumeInfo
    {
        public final String uuid;
        public final String path;
        public final String label;

        public VolumeInfo(String uuid, String path)
        {
            this.uuid = uuid;
            this.path = path;
            this.label = null;
        }

        public VolumeInfo(String uuid, String path, String label)
        {
            this.uuid = uuid;
            this.path = path;
            this.label = label != null && !label.isEmpty() ? label : null;
        }

        /**
         * True only for strict descendants. With path /storage/1234-ABCD, /storage/1234-ABCD/DCIM
         * matches, but the volume path itself and /storage/1234-ABCDE do not.
         */
        public boolean isUnderPath(String p)
        {
            if (p == null)
            {
                return false;
            }
            if (p.startsWith(path + "/"))
            {
                return true;
            }
            return false;
        }

        @Override
        public String toString()
        {
            return "uuid=" + uuid + ",path=" + path + ",name=" + label;
        }
    }

    /**
     * Shows the volume dialog and runs callback once the uuid map has been emptied by granted
     * picks. Entries are keyed by uuid, so duplicate uuids collapse into one and the last label
     * wins. The HashMap does not keep the list's order.
     */
    public static void confirmVolumes(CoreActivity activity, ArrayList<VolumeInfo> list, Runnable callback)
    {
        HashMap<CharSequence, String> volumes = new HashMap<>();
        for (VolumeInfo item : list)
        {
            volumes.put(item.uuid, item.label);
        }
        showVolumeDialog(activity, volumes, callback);
    }

    /**
     * The volumes map is passed to DialogButtonListener by reference. UuidSelectionHandler removes
     * granted uuids from it, and RetryDialogRunnable calls back here, so each reopening lists only
     * the volumes still missing a grant.
     */
    static void showVolumeDialog(CoreActivity activity, HashMap<CharSequence, String> volumes, Runnable callback)
    {
        AlertDialogController dialog = new AlertDialogController(activity);

        // The message is a header string followed by one line per volume: the uuid, then the label
        // in parentheses when there is one, e.g. 1234-ABCD (SD card).
        String message = ResourceUtils.getString(activity, 368) + "\n\n";
        for (Map.Entry<CharSequence, String> entry : volumes.entrySet())
        {
            message += entry.getKey();
            if (entry.getValue() != null)
            {
                message += " (" + entry.getValue() + ")";
            }
            message += "\n";
        }
        dialog.setMessage(message);

        // Only button 0 starts the picker (see DialogButtonListener). Button 1 just dismisses the
        // dialog, which ends the loop without running callback.
        dialog.setButtonText(1, ResourceUtils.getString(activity, 52));
        dialog.setButtonText(0, ResourceUtils.getString(activity, 49));

        dialog.setButtonListener(new DialogButtonListener(activity, volumes, callback));

        dialog.show();
    }

    /**
     * For a content-URI save path, shows error 406 with an attached action whose start() clicks
     * the given button, so the report can re-run that button's action. Any other path gets the
     * plain error.
     */
    public static void showSavePathError(Context context, String path, Button button)
    {
        if (isContentUri(path))
        {
            LException e = new LException();
            e.setCode("save-path-permission-error");
            e.setInfo(new Plugin()
            {
                @Override
                public int getMinVersion()
                {
                    return DrawableIds.ICON_ERROR;
                }

                @Override
                public int getMaxVersion()
                {
                    return 396;
                }

                @Override
                public void start(Context context)
                {
                    button.callOnClick();
                }
            });
            ErrorReports.showError(context, 406, e, false);
        }
        else
        {
            ErrorReports.showError(context, 406);
        }
    }

    /**
     * Every resolution result passes through here: the reason is logged with the URI, then
     * callback receives it.
     */
    private static void notifyResult(Uri uri, String reason, UriCallback callback)
    {
        Logger.debug("StorageHelper", reason + ": result=" + uri);
        callback.onUri(uri);
    }

    /**
     * Pre-Nougat handling: parses /storage/<uuid>/<docPath> directly. Returns false when the path
     * is not on a usable secondary volume, so the caller reports the original URI. True means
     * callback has been called or a confirmation dialog is now pending.
     */
    private static boolean convertForMarshmallow(CoreActivity activity, Uri uri, String path, UriCallback callback)
    {
        Logger.debug("StorageHelper", "converter for Marshmallow");

        if (!path.startsWith("/storage/"))
        {
            return false;
        }

        String uuid;
        String docPath;

        // Index 9 is just past the /storage/ prefix. For /storage/1234-ABCD/DCIM the slash is at
        // 18, giving uuid 1234-ABCD and docPath DCIM. /storage/1234-ABCD gives an empty docPath,
        // and /storage/ gives an empty uuid, which is rejected below.
        int p = path.indexOf('/', 9);
        if (p < 0)
        {
            uuid = path.substring(9);
            docPath = "";
        }
        else
        {
            uuid = path.substring(9, p);
            docPath = path.substring(p + 1);
        }

        if (uuid.length() <= 0)
        {
            return false;
        }

        // Directory names in this list are never treated as secondary volumes; listVolumes leaves
        // out exactly the same names.
        if (uuid.equals("emulated") || uuid.equals("self") || uuid.equals("enc_emulated") || uuid.equals("extSdCard") || uuid.equals("external_SD") || uuid.equals("ext_sd") || uuid.startsWith("sdcard"))
        {
            return false;
        }

        File file = new File("/storage/" + uuid);
        if (!file.exists())
        {
            Logger.debug("StorageHelper", file.getAbsolutePath() + " : not exist");
            return false;
        }
        if (!file.isDirectory())
        {
            Logger.debug("StorageHelper", file.getAbsolutePath() + " : not directory");
            return false;
        }
        // A directly writable volume directory needs no tree grant, so the original URI is
        // reported unchanged.
        if (file.canWrite())
        {
            Logger.debug("StorageHelper", file.getAbsolutePath() + " : writable directory");
            notifyResult(uri, "uri is writable", callback);
            return true;
        }

        // An existing grant shows up as a writable document at the volume-root tree URI. Any
        // failure here falls through to asking the user.
        try
        {
            Uri docUri = buildDocumentUri(uuid, docPath);
            DocumentFile file2 = DocumentFile.fromTreeUri(activity, docUri);
            if (file2.canWrite())
            {
                notifyResult(docUri, "converted to tree document uri #M", callback);
                return true;
            }
        }
        catch (Throwable tr)
        {
            Logger.error(tr);
        }

        {
            // Copies into finals for the anonymous callback. On confirm, the user picks the volume
            // root through pickTreeForUuid; on cancel nothing happens and callback is never
            // called. True is still returned so the caller does not also report the original URI.
            final String uuid2 = uuid;
            final String docPath2 = docPath;
            DialogHelper.showConfirmDialog(activity,
                    ResourceUtils.getString(activity, 368),
                    ResourceUtils.getString(activity, 64),
                    ResourceUtils.getString(activity, 52),
                    "https://www.vendor.example/photoeditor/help/lollipop-storage-root-access.html",
                    new DialogHelper.Callback()
                    {
                        @Override
                        public void onCancel()
                        {
                        }

                        @Override
                        public void onConfirm()
                        {
                            pickTreeForUuid(activity, uuid2, docPath2, callback);
                        }
                    },
                    "StorageHelper.PickerRootOption");
        }

        return true;
    }

    /**
     * Nougat and later: uses StorageManager to find the mounted non-primary volume whose
     * /storage/<uuid> path equals or contains path. Returns false when none matches or the scan
     * throws. Otherwise it returns true, with either an immediate result or a pending confirmation
     * dialog, as in convertForMarshmallow.
     */
    private static boolean convertForNougat(CoreActivity activity, Uri uri, String path, UriCallback callback)
    {
        Logger.debug("StorageHelper", "converter for Nougat");

        String docPath = null;
        String uuid = null;

        StorageManager sm = (StorageManager) activity.getSystemService(Context.STORAGE_SERVICE);
        if (sm != null)
        {
            try
            {
                // Find the mounted secondary volume that contains the path
                for (StorageVolume volume : sm.getStorageVolumes())
                {
                    if (!volume.isPrimary() && Environment.MEDIA_MOUNTED.equals(volume.getState()))
                    {
                        String volumeUuid = volume.getUuid();
                        if (volumeUuid != null)
                        {
                            String volumePath = "/storage/" + volumeUuid;
                            if (volumePath.endsWith("/"))
                            {
                                volumePath = volumePath.substring(0, volumePath.length() - 1);
                            }
                            if (path.equals(volumePath))
                            {
                                uuid = volumeUuid;
                                docPath = "";
                                break;
                            }
                            // The added slash keeps /storage/1234-ABCDE from matching volume
                            // 1234-ABCD. For /storage/1234-ABCD/DCIM/a, docPath becomes DCIM/a.
                            if (path.startsWith(volumePath + "/"))
                            {
                                uuid = volumeUuid;
                                docPath = path.substring(volumePath.length() + 1);
                                break;
                            }
                        }
                    }
                }
            }
            catch (Throwable tr)
            {
                Logger.error(tr);
                // A failure during the scan discards any match, so the method returns false and
                // the original URI is reported.
                uuid = null;
            }
        }

        if (uuid != null)
        {
            Logger.debug("StorageHelper", "uuid=" + uuid + ",path=" + docPath);
            // Same order as the Marshmallow case: reuse an existing writable grant first, and only
            // otherwise ask the user.
            try
            {
                Uri docUri = buildDocumentUri(uuid, docPath);
                DocumentFile file2 = DocumentFile.fromTreeUri(activity, docUri);
                if (file2.canWrite())
                {
                    notifyResult(docUri, "converted to tree document uri #N", callback);
                    return true;
                }
            }
            catch (Throwable tr)
            {
                Logger.error(tr);
            }

            final String uuid2 = uuid;
            final String docPath2 = docPath;
            DialogHelper.showConfirmDialog(activity,
                    ResourceUtils.getString(activity, 368),
                    ResourceUtils.getString(activity, 64),
                    ResourceUtils.getString(activity, 52),
                    "https://www.vendor.example/photoeditor/help/lollipop-storage-root-access.html",
                    new DialogHelper.Callback()
                    {
                        @Override
                        public void onCancel()
                        {
                        }

                        @Override
                        public void onConfirm()
                        {
                            pickTreeForUuid(activity, uuid2, docPath2, callback);
                        }
                    },
                    "StorageHelper.PickerRootOption");

            // Returned even when only the dialog was shown, so the caller does not also report the
            // original URI.
            return true;
        }

        return false;
    }

    /**
     * Runs the tree picker for one specific volume and reports the document at docPath inside it.
     * The pick must come from the external storage documents provider, must not be the primary
     * volume and must match the requested uuid. If any check fails, or the built document is not
     * writable, error 39 is shown and callback is not called.
     */
    private static void pickTreeForUuid(final CoreActivity activity, final String uuid, final String docPath, final UriCallback callback)
    {
        Logger.debug("StorageHelper", "ACTION_OPEN_DOCUMENT_TREE for uuid=" + uuid);

        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        activity.startActivityForResultWithCallback(intent, 7020, new CoreActivity.ActivityResultCallback()
        {
            @Override
            public void onResult(int resultCode, Intent data)
            {
                if (resultCode != Activity.RESULT_OK)
                {
                    return;
                }

                Uri treeUri = data.getData();
                Logger.debug("StorageHelper", "treeUri=" + treeUri);

                if (treeUri == null || !isExternalStorageUri(treeUri))
                {
                    Logger.debug("StorageHelper", "error: the external SD was not selected");
                    ErrorReports.showError(activity, 39);
                    return;
                }

                try
                {
                    String treeDocumentId = DocumentsContract.getTreeDocumentId(treeUri);
                    String[] parts = StorageUtils.splitDocumentId(treeDocumentId);
                    String uuid2 = parts[0];

                    if ("primary".equalsIgnoreCase(uuid2))
                    {
                        Logger.debug("StorageHelper", "error: the primary SD was selected");
                        ErrorReports.showError(activity, 39);
                        return;
                    }

                    // Any folder on the right volume passes this check; the writability test below
                    // decides whether the grant actually covers docPath.
                    if (!uuid.equals(uuid2))
                    {
                        Logger.debug("StorageHelper", "error: the external SD was not selected: requestedUuid(" + uuid + ") != uuid(" + uuid2 + ")");
                        ErrorReports.showError(activity, 39);
                        return;
                    }

                    // The URI is rebuilt from the requested docPath inside the volume-root tree
                    // rather than taken from treeUri, so the result addresses the path that was
                    // originally asked for.
                    Uri docUri = buildDocumentUri(uuid2, docPath);
                    DocumentFile file = DocumentFile.fromTreeUri(activity, docUri);
                    if (file.canWrite())
                    {
                        // The grant is persisted before callback is notified; a failure to persist
                        // is only logged.
                        try
                        {
                            activity.getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        }
                        catch (Throwable tr)
                        {
                            Logger.error(tr);
                        }

                        notifyResult(docUri, "converted to tree document uri", callback);
                    }
                    else
                    {
                        Logger.debug("StorageHelper", "error: not writable");
                        ErrorReports.showError(activity, 39);
                    }
                }
                catch (Throwable tr)
                {
                    Logger.error(tr);
                    Logger.debug("StorageHelper", "error: exception");
                    ErrorReports.showError(activity, 39, LException.wrap(tr),
                            true);
                }
            }

            @Override
            public void onError(Exception e)
            {
                ErrorReports.showError(activity, 20);
            }
        });
    }

    /**
     * From API 30 the explanation is skipped, onConfirm is called at once and any exception is
     * logged. On earlier versions a confirm dialog is shown, with a help page chosen by whether
     * the device is on Q or later, and the last argument is the option key handed to DialogHelper.
     */
    public static void showKitKatHelp(Context context, DialogHelper.Callback callback)
    {
        if (Build.VERSION.SDK_INT >= 30)
        {
            try
            {
                callback.onConfirm();
            }
            catch (Exception e)
            {
                Logger.error(e);
            }
            return;
        }

        String message;
        String url;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            message = ResourceUtils.getString(context, 367);
            url = "https://www.vendor.example/photoeditor/help/q-saf-create-document.html";
        }
        else
        {
            message = ResourceUtils.getString(context, 367);
            url = "https://www.vendor.example/photoeditor/help/l-saf-create-document.html";
        }
        DialogHelper.showConfirmDialog(context,
                message, ResourceUtils.getString(context, 64), ResourceUtils.getString(context, 52),
                url,
                callback, "KitKat.PickerOption");
    }

    /**
     * Same flow as showKitKatHelp, with the open-document help pages and its own option key.
     */
    public static void showOpenDocumentHelp(Context context, DialogHelper.Callback callback)
    {
        if (Build.VERSION.SDK_INT >= 30)
        {
            try
            {
                callback.onConfirm();
            }
            catch (Exception e)
            {
                Logger.error(e);
            }
            return;
        }

        String message;
        String url;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            message = ResourceUtils.getString(context, 367);
            url = "https://www.vendor.example/photoeditor/help/q-saf-open-document.html";
        }
        else
        {
            message = ResourceUtils.getString(context, 367);
            url = "https://www.vendor.example/photoeditor/help/l-saf-open-document.html";
        }
        DialogHelper.showConfirmDialog(context,
                message, ResourceUtils.getString(context, 64), ResourceUtils.getString(context, 52),
                url,
                callback, "StorageHelper.OpenDocumentOption");
    }

    /**
     * Same flow as showKitKatHelp, with the document-tree help pages and its own option key.
     */
    public static void showOpenTreeHelp(Context context, DialogHelper.Callback callback)
    {
        if (Build.VERSION.SDK_INT >= 30)
        {
            try
            {
                callback.onConfirm();
            }
            catch (Exception e)
            {
                Logger.error(e);
            }
            return;
        }

        String message;
        String url;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            message = ResourceUtils.getString(context, 367);
            url = "https://www.vendor.example/photoeditor/help/q-saf-open-document-tree.html";
        }
        else
        {
            message = ResourceUtils.getString(context, 367);
            url = "https://www.vendor.example/photoeditor/help/l-saf-open-document-tree.html";
        }
        DialogHelper.showConfirmDialog(context,
                message, ResourceUtils.getString(context, 64), ResourceUtils.getString(context, 52),
                url,
                callback, "StorageHelper.PickerOption");
    }

    /**
     * Same flow as showOpenDocumentHelp, but the message gets string 369 appended after a blank
     * line, and a separate option key is used.
     */
    public static void showOpenDocumentsHelp(Context context, DialogHelper.Callback callback)
    {
        if (Build.VERSION.SDK_INT >= 30)
        {
            try
            {
                callback.onConfirm();
            }
            catch (Exception e)
            {
                Logger.error(e);
            }
            return;
        }

        String message;
        String url;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            message = ResourceUtils.getString(context, 367);
            url = "https://www.vendor.example/photoeditor/help/q-saf-open-document.html";
        }
        else
        {
            message = ResourceUtils.getString(context, 367);
            url = "https://www.vendor.example/photoeditor/help/l-saf-open-document.html";
        }
        DialogHelper.showConfirmDialog(context,
                message + "\n\n" + ResourceUtils.getString(context, 369),
                ResourceUtils.getString(context, 64), ResourceUtils.getString(context, 52),
                url,
                callback, "StorageHelper.OpenDocumentsOption");
    }

    /**
     * Resolves uri to what later writes should use, then passes it to callback. With SAF disabled,
     * or on Q and later, the URI goes through unchanged. On older versions, primary storage
     * becomes a file URI and a secondary volume becomes a writable tree document URI or triggers a
     * grant request; anything else passes through.
     */
    public static void resolveUriPath(CoreActivity activity, Uri uri, UriCallback callback)
    {
        Logger.debug("StorageHelper", "uri=" + uri);

        if (!AppSettings.isSafEnabled())
        {
            notifyResult(uri, "SAF disabled", callback);
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            notifyResult(uri, "Direct SDCard access disabled", callback);
        }
        else if (isExternalStorageUri(uri))
        {
            try
            {
                // Works on the picked document's own id. For example, primary:DCIM/a maps to the
                // external storage directory plus /DCIM/a, and primary: maps to that directory
                // itself.
                String docId = DocumentsContract.getDocumentId(uri);
                String[] parts = StorageUtils.splitDocumentId(docId);
                String uuid = parts[0];

                if ("primary".equalsIgnoreCase(uuid))
                {
                    String path;
                    if (parts[1].length() <= 0)
                    {
                        path = Environment.getExternalStorageDirectory().getAbsolutePath();
                    }
                    else
                    {
                        path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + parts[1];
                    }
                    notifyResult(Uri.fromFile(new File(path)), "converted to local path", callback);
                }
                else
                {
                    // Secondary volume: an existing writable grant is reused; otherwise the user
                    // is asked to pick that volume's root.
                    try
                    {
                        Uri docUri = buildDocumentUri(uuid, parts[1]);
                        DocumentFile file2 = DocumentFile.fromTreeUri(activity, docUri);
                        if (file2.canWrite())
                        {
                            notifyResult(docUri, "converted to tree document uri ##", callback);
                            return;
                        }
                    }
                    catch (Throwable tr)
                    {
                        Logger.error(tr);
                    }

                    DialogHelper.showConfirmDialog(activity,
                        ResourceUtils.getString(activity,368),
                            ResourceUtils.getString(activity, 64),
                            ResourceUtils.getString(activity, 52),
                        "https://www.vendor.example/photoeditor/help/lollipop-storage-root-access.html",
                        new DialogHelper.Callback()
                        {
                            @Override
                            public void onCancel()
                            {
                            }

                            @Override
                            public void onConfirm()
                            {
                                pickTreeForUuid(activity, uuid, parts[1], callback);
                            }
                        },
                        "StorageHelper.PickerRootOption");
                }
            }
            catch (Throwable tr)
            {
                // Any failure while reading the document id falls back to the original URI, so
                // callback still fires.
                Logger.error(tr);
                notifyResult(uri, "error", callback);
            }
        }
        else
        {
            // Other URIs are mapped to a local path through StorageUtils.getPathFromUri, and only
            // absolute results are examined further.
            String localPath = StorageUtils.getPathFromUri(activity, uri);
            if (localPath != null && localPath.startsWith("/"))
            {
                // The canonical path resolves symbolic links, so a path that reaches primary
                // storage only through a link is still recognised. It is kept only when it differs
                // from localPath, so later checks use it only when it adds something.
                String canonicalPath = null;
                try
                {
                    File file = new File(localPath);
                    canonicalPath = file.getCanonicalPath();
                }
                catch (Throwable tr)
                {
                    Logger.error(tr);
                }
                if (canonicalPath != null && canonicalPath.equals(localPath))
                {
                    canonicalPath = null;
                }

                Logger.debug("StorageHelper", "local path=" + localPath + ",canonical path=" + canonicalPath);

                String externalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
                String externalStoragePathSlash = externalStoragePath + "/";
                // Both the raw and the canonical form are tested, with a trailing slash added.
                // With directory D, D/Pictures matches but Dx does not. The file URI always uses
                // the raw localPath.
                if (localPath.equals(externalStoragePath) || localPath.startsWith(externalStoragePathSlash))
                {
                    notifyResult(Uri.fromFile(new File(localPath)), "uri is primary sd", callback);
                }
                else if (canonicalPath != null && (canonicalPath.equals(externalStoragePath) || canonicalPath.startsWith(externalStoragePathSlash)))
                {
                    notifyResult(Uri.fromFile(new File(localPath)), "uri is primary sd", callback);
                }
                else if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N)
                {
                    // Secondary-volume detection depends on the version, and the canonical path is
                    // preferred when it differs. A false return means no secondary volume matched,
                    // so the original URI is reported.
                    if (convertForNougat(activity, uri, canonicalPath != null ? canonicalPath : localPath, callback))
                    {
                        return;
                    }
                    notifyResult(uri, "uri is not external sd path", callback);
                }
                else
                {
                    if (convertForMarshmallow(activity, uri, canonicalPath != null ? canonicalPath : localPath, callback))
                    {
                        return;
                    }
                    notifyResult(uri, "uri is not external sd path", callback);
                }
            }
            else
            {
                notifyResult(uri, "uri is not local path", callback);
            }
        }
    }

    /**
     * Creates displayName with mimeType inside the tree URI string dirPath and returns the new
     * document's URI. Every failure throws an LException passed through markSafCreateError. A
     * thrown cause is wrapped. A null result, including when no DocumentFile could be made,
     * becomes an exception whose message contains uri == null, so it is marked not reportable.
     */
    public static Uri createDocumentUri(Context context, String dirPath, String mimeType, String displayName) throws LException
    {
        Uri uri;
        try
        {
            DocumentFile file2 = DocumentFile.fromTreeUri(context, Uri.parse(dirPath));
            if (file2 != null)
            {
                uri = DocumentsContract.createDocument(context.getContentResolver(), file2.getUri(),
                        mimeType, displayName);
            }
            else
            {
                uri = null;
            }
        }
        catch (Throwable tr)
        {
            Logger.error(tr);
            throw markSafCreateError(LException.wrap(tr));
        }

        if (uri != null)
        {
            return uri;
        }

        LException e = new LException("DocumentsContract.createDocument() failed: uri == null");
        e.appendDetail("path=" + dirPath + ",displayName=" + displayName);
        Logger.error(e);

        throw markSafCreateError(e);
    }

    /**
     * Never returns null: if the content resolver throws, the error is logged and an empty list is
     * returned.
     */
    public static List<UriPermission> getPersistedPermissions(Context context)
    {
        try
        {
            return context.getContentResolver().getPersistedUriPermissions();
        }
        catch (Exception e)
        {
            Logger.error(e);
        }

        return new ArrayList<>();
    }

    /**
     * Returns the picked URI. From Q on, with a non-empty pickerId, the URI is also stored under
     * Storage.<pickerId>, so the next picker intent built for that id starts there. A null URI is
     * returned but not stored.
     */
    public static Uri rememberPickedUri(String pickerId, Intent data)
    {
        Uri uri = data.getData();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && (pickerId != null && !pickerId.isEmpty()) && uri != null)
        {
            SettingsDatabase db = SettingsDatabase.getInstance();
            String key = "Storage." + pickerId;
            db.putString(key, uri.toString());
        }

        return uri;
    }

    /**
     * Text for showing a stored path. A content URI becomes <provider label>:<tree document id>,
     * e.g. Label:1234-ABCD:DCIM, with *** when no label is known; a parse failure returns the raw
     * string. Direct paths are shown as they are. Anything else, including every non-content path
     * from Q on, shows string 390.
     */
    public static String getDisplayPath(Context context, String path)
    {
        if (isContentUri(path))
        {
            try
            {
                Uri uri = Uri.parse(path);
                String provider = getVolumeName(context, uri);
                return (provider != null ? provider : "***") + ":" + DocumentsContract.getTreeDocumentId(uri);
            }
            catch (Throwable tr)
            {
                Logger.error(tr);
                return path;
            }
        }
        else if (isDirectPath(path))
        {
            return path;
        }
        else
        {
            return ResourceUtils.getString(context, 390);
        }
    }

    /**
     * Lists mounted secondary volumes. Nougat and later ask StorageManager and describe each
     * volume as /storage/<uuid> with its description; volumes without a uuid are left out, and a
     * failure returns what was collected so far. Older versions scan /storage directly, and a
     * missing or unreadable folder gives an empty list.
     */
    public static ArrayList<VolumeInfo> listVolumes(Context context)
    {
        ArrayList<VolumeInfo> result = new ArrayList<>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            if (sm != null)
            {
                try
                {
                    for (StorageVolume volume : sm.getStorageVolumes())
                    {
                        if (!volume.isPrimary() && Environment.MEDIA_MOUNTED.equals(volume.getState()))
                        {
                            String uuid = volume.getUuid();
                            if (uuid != null)
                            {
                                String volumePath = "/storage/" + uuid;
                                if (volumePath.endsWith("/"))
                                {
                                    volumePath = volumePath.substring(0, volumePath.length() - 1);
                                }
                                result.add(new VolumeInfo(uuid, volumePath, volume.getDescription(context)));
                            }
                        }
                    }
                }
                catch (Throwable tr)
                {
                    Logger.error(tr);
                }
            }
        }
        else
        {
            File storageFolder = new File("/storage");
            if (!storageFolder.exists())
            {
                return result;
            }

            File[] files = storageFolder.listFiles();
            if (files == null)
            {
                return result;
            }

            for (File file : files)
            {
                // Only unwritable, non-hidden directories are listed, leaving out the same names
                // convertForMarshmallow rejects. A writable volume is usable directly, and
                // convertForMarshmallow accepts such a volume without a grant.
                if (file.isDirectory() && !file.canWrite())
                {
                    String name = file.getName();
                    if (!name.startsWith("."))
                    {
                        if (name.equals("emulated") || name.equals("self") || name.equals("enc_emulated") || name.equals("extSdCard") || name.equals("external_SD") || name.equals("ext_sd") || name.startsWith("sdcard"))
                        {
                            continue;
                        }

                        result.add(new VolumeInfo(name, file.getAbsolutePath()));
                    }
                }
            }
        }

        return result;
    }

    /**
     * Cache mapping a provider authority to its display label for getVolumeName. It holds labels
     * for one language at a time, tracked by currentLanguage.
     */
    private static final HashMap<String, String> authorityNames = new HashMap<String, String>();
    private static String currentLanguage = "en";

    /**
     * Returns the label of the package behind uri's authority via DeviceInfo.getPackageLabel, or
     * null for a null URI or authority. A missing or empty locale language counts as en.
     */
    private static String getVolumeName(Context context, Uri uri)
    {
        if (uri == null)
        {
            return null;
        }

        String authority = uri.getAuthority();
        if (authority == null)
        {
            return null;
        }

        Locale locale = ResourceUtils.getLocale(context.getResources().getConfiguration());
        String language = locale != null ? locale.getLanguage() : null;
        if (language == null || language.isEmpty())
        {
            language = "en";
        }

        // A language change empties the whole cache, so labels are read again in the new language.
        if (!currentLanguage.equals(language))
        {
            currentLanguage = language;
            authorityNames.clear();
        }

        // containsKey is used instead of a null check, so a null label is cached too and an
        // unknown authority is looked up only once per language.
        if (authorityNames.containsKey(authority))
        {
            return authorityNames.get(authority);
        }

        String label = DeviceInfo.getPackageLabel(context, authority);
        authorityNames.put(authority, label);
        return label;
    }

    /**
     * Stores the URI under the same Storage.<pickerId> key, and under the same conditions, as
     * rememberPickedUri.
     */
    public static Uri rememberPickedDocument(String pickerId, Intent data)
    {
        Uri uri = data.getData();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && (pickerId != null && !pickerId.isEmpty()) && uri != null)
        {
            SettingsDatabase db = SettingsDatabase.getInstance();
            String key = "Storage." + pickerId;
            db.putString(key, uri.toString());
        }

        return uri;
    }

    /**
     * Handles a tree-picker result and returns the string to store as the folder. It returns null
     * when there is no URI or when the downloads provider is refused. Other trees stay as their
     * URI string and get a persistable read/write grant.
     */
    public static String takeTreeUri(Context activity, Intent data, Runnable callback)
    {
        Uri treeUri = data.getData();
        Logger.debug("StorageHelper", "treeUri=" + treeUri);

        if (treeUri == null)
        {
            return null;
        }

        String path = treeUri.toString();

        // Only before Q are trees on the external storage documents provider examined, and a tree
        // on the primary volume becomes a plain file path. From Q on, every tree stays a content
        // URI.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && isExternalStorageUri(treeUri))
        {
            try
            {
                String treeDocumentId = DocumentsContract.getTreeDocumentId(treeUri);
                String[] parts = StorageUtils.splitDocumentId(treeDocumentId);
                String uuid = parts[0];
                Logger.debug("StorageHelper", "treeUri=" + treeUri + ",docId=" + treeDocumentId);
                if ("primary".equalsIgnoreCase(uuid))
                {
                    // primary: gives the external storage directory, and primary:DCIM gives that
                    // directory plus /DCIM.
                    if (parts[1].length() <= 0)
                    {
                        path = Environment.getExternalStorageDirectory().getAbsolutePath();
                    }
                    else
                    {
                        path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + parts[1];
                    }
                }
            }
            catch (Throwable tr)
            {
                Logger.error(tr);
            }
        }

        if (isContentUri(path))
        {
            // Tree URIs of the downloads provider are refused before Android 11
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R && path.startsWith("content://com.android.providers.downloads.documents/"))
            {
                // The dialog has a help button and, when callback is given, a continue button that
                // dismisses the dialog and runs callback. null is returned right away, not after
                // the dialog closes.
                final AlertDialogController dialog = new AlertDialogController(activity);
                dialog.setMessage(ResourceUtils.getString(activity, 370));
                dialog.setButtonText(0, ResourceUtils.getString(activity, 49));

                ButtonBar buttonBar = new ButtonBar(activity);
                buttonBar.addTextButton(ResourceUtils.getString(activity, 63), DrawableIds.ICON_HELP, new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        AppLinks.openUrl(activity, "https://www.vendor.example/photoeditor/help/q-saf-open-document-tree-downloads.html");
                    }
                });
                if (callback != null)
                {
                    buttonBar.addTextButton(ResourceUtils.getString(activity, 64), DrawableIds.ICON_CONTINUE, new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            dialog.dismiss3();
                            try
                            {
                                callback.run();
                            }
                            catch (Exception e)
                            {
                                Logger.error(e);
                            }
                        }
                    });
                }
                dialog.addExtraView(buttonBar, false);

                // The dialog's own button only dismisses it.
                dialog.setButtonListener(new AlertDialogController.OnButtonClickListener()
                {
                    @Override
                    public void onClick2(AlertDialogController _dialog, int which)
                    {
                        _dialog.dismiss3();
                    }
                });

                dialog.show();

                return null;
            }

            try
            {
                // The grant is requested for every accepted content tree; a failure is only
                // logged, and the path is still returned.
                activity.getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            catch (Throwable tr)
            {
                Logger.error(tr);
            }
        }

        return path;
    }

    /**
     * Without clip data, the single data URI is added, even when it is null. With clip data, every
     * non-null item URI is added in order. From Q on, the first entry, if it is non-null, is
     * stored under Storage.<pickerId>.
     */
    public static ArrayList<Uri> collectPickedUris(String pickerId, Intent data)
    {
        ArrayList<Uri> results = new ArrayList<>();

        ClipData clip = data.getClipData();
        if (clip == null)
        {
            results.add(data.getData());
        }
        else
        {
            int n = clip.getItemCount();
            for (int i = 0; i < n; i++)
            {
                ClipData.Item item = clip.getItemAt(i);
                Uri uri = item.getUri();
                if (uri != null)
                {
                    results.add(uri);
                }
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && (pickerId != null && !pickerId.isEmpty()))
        {
            if (results.size() > 0)
            {
                Uri uri = results.get(0);
                if (uri != null)
                {
                    SettingsDatabase db = SettingsDatabase.getInstance();
                    String key = "Storage." + pickerId;
                    db.putString(key, uri.toString());
                }
            }
        }

        return results;
    }

    public static boolean isContentUri(String path)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            return path.startsWith("content://");
        }
        else
        {
            return path.startsWith("content://");
        }
    }

    /**
     * Compares the URI's authority with the external storage documents provider. A null authority
     * yields false, because equals is called on the constant.
     */
    private static boolean isExternalStorageUri(Uri uri)
    {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    /**
     * Plain file paths count only before Q. From Q on every path is rejected here, so callers fall
     * to their content-URI or fallback branches.
     */
    public static boolean isDirectPath(String path)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            return false;
        }
        else
        {
            return path.startsWith("/");
        }
    }

    /**
     * A stored folder can no longer be used when it is not an absolute path, or when it is gone or
     * no longer writable, for example on a removed card.
     */
    public static boolean isUnusablePath(String path)
    {
        File dir = new File(path);
        return !path.startsWith("/") || !dir.isDirectory() || !dir.canWrite();
    }

    /**
     * Content paths from the downloads provider are always false, and other content trees are
     * checked through DocumentFile. Direct paths can have their directories created first and must
     * then be an existing writable directory. Exceptions and any other path give false.
     */
    public static boolean isPathWritable(Context activity, String path, boolean createIfMissing)
    {
        if (isContentUri(path))
        {
            if (path.startsWith("content://com.android.providers.downloads.documents/"))
            {
                Logger.debug("StorageHelper", "isPathWritable: contentPath: " + path + ",downloads provider");
                return false;
            }

            try
            {
                DocumentFile file = DocumentFile.fromTreeUri(activity, Uri.parse(path));
                boolean writable = file.canWrite();
                Logger.debug("StorageHelper", "isPathWritable: contentPath: " + path + "," + writable);
                return writable;
            }
            catch (Throwable tr)
            {
                Logger.error(tr);
                Logger.debug("StorageHelper", "isPathWritable: contentPath: " + path + ",error");
            }
        }
        else if (isDirectPath(path))
        {
            File file = new File(path);
            if (createIfMissing)
            {
                try
                {
                    FileOps.makeDirs(file);
                }
                catch (LException e)
                {
                    // An existing directory is expected when creating, so EEXIST is not logged.
                    // Any other failure is logged, and the checks below still run.
                    if (Errno.getErrnoOf(e) != Errno.EEXIST)
                    {
                        Logger.error(e);
                    }
                }
            }

            try
            {
                Logger.debug("StorageHelper", "isPathWritable: localPath: " + path + "," + file.exists() + "," + file.isDirectory() + "," + file.canWrite());
                return file.exists() && file.isDirectory() && file.canWrite();
            }
            catch (Throwable tr)
            {
                Logger.error(tr);
                Logger.debug("StorageHelper", "isPathWritable: localPath: " + path + ",error");
            }
        }
        else
        {
            return false;
        }

        return false;
    }

    /**
     * Receives the uuid of the volume root picked in pickTreeRoot, after the grant has been
     * attempted.
     */
    public interface UuidCallback
    {
        void onUuidSelected(String uuid);
    }
}
