/*
 * Saves the current image, copies it into a "share" directory and passes a content URI for the
 * copy to another app. execute first checks the size limit and loads share targets. A negative
 * count sends a plain ACTION_SEND at once, zero shows a message, and a positive count opens a
 * dialog with a file name field, a grid of targets and controls to reorder them. The plain path
 * and a picked target both fill the shared fields (intent, package, component list, base name)
 * before shareInBackground runs shareFile. shareFile reads those fields on a background thread, so
 * they must be set first.
 */
package app.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.recyclerview.widget.RecyclerView;

import app.provider.LShareProvider;
import app.prefs.EventReporter;
import app.storage.StorageUtils;
import app.fs.StreamUtils;
import app.stringkeys.ResourceUtils;
import app.resources3.DrawableIds;
import app.filename.DialogHelper;
import errno.Errno;

import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.util.Objects;

import lib.exception.LErrnoException;
import lib.exception.LException;
import lib.widget.AlertDialogController;
import lib.widget.BaseDialog;
import lib.widget.DividerView;
import lib.widget.ErrorReports;
import lib.widget.LAutoFitGridLayoutManager;
import lib.widget.ViewUtils;
import logging.Logger;
import picker.ImagePicker;

public class SaveMethodShare extends BaseImageSaver {

    /**
     * The intent that is finally launched. When useTargetComponents is true, shareFile replaces it
     * with a chooser wrapping it.
     */
    private Intent shareIntent;
    /**
     * Package handed to launchIntent. startShare resets it to null; otherwise it comes from the
     * target the user picked.
     */
    private String chosenPackage;
    /**
     * When true, shareFile builds a chooser from chosenComponents instead of launching shareIntent
     * directly.
     */
    private boolean useTargetComponents;
    private ComponentName[] chosenComponents;
    /**
     * Sanitized name without the format suffix. buildShareUri appends getFormatName to it.
     */
    private String baseName;

    public SaveMethodShare(Context context) {
        super(context, "SaveMethodShare", 384, DrawableIds.SHARE);
    }

    /**
     * Clears dir first, so a share directory holds only the newest copy. It then copies savedPath
     * to dir/fileName and builds the URI from shortId, subDir, the current time and that same
     * fileName.
     */
    private Uri buildShareUri(String shortId, String subDir, String savedPath, String dir) throws LException {
        StorageUtils.deleteFilesInDirectory(dir);
        String fileName = StorageUtils.getFileNameOnly(baseName).trim();
        // A name that trims to empty, for example "   ", becomes "noname". The file name is then
        // never just the format suffix.
        if (fileName.length() <= 0) fileName = "noname";
        fileName += getFormatName();
        String newPath = dir + '/' + fileName;
        StreamUtils.copyFile(savedPath, newPath);
        return LShareProvider.buildUri(shortId, subDir, System.currentTimeMillis(), fileName);
    }

    /**
     * Runs on the background thread. It saves the bitmap, tries the external share directory,
     * falls back to internal storage, attaches the URI with a read grant and launches. Each
     * failure shows error 404 and returns early.
     */
    private void shareFile() {
        Context context = getContext();
        String savedPath;
        try {
            // The saved file is the copy source. shareInBackground deletes it after this method
            // returns, whether sharing worked or not.
            savedPath = saveBitmap(null);
        } catch (LException e) {
            Logger.error(e);
            ErrorReports.showError(context, 404, e, true);
            return;
        }

        Uri uri;
        try {
            String dir = StorageUtils.getExternalFilesDirectory(context, "share", null, true);
            File file = new File(dir);
            // An unwritable directory is turned into an EPERM error. The catch below then retries
            // on internal storage, just as it does for any LException from buildShareUri.
            if (!file.canWrite()) throw new LErrnoException(Errno.EPERM, "not writable path: " + dir);
            uri = buildShareUri("e", "share", savedPath, dir);
        } catch (LException e) {
            // fall back to the internal storage
            try {
                String dir = StorageUtils.getInternalFilesDirectory(context, "share", null, true);
                // The internal copy uses "i" as the short id instead of "e", so the two storage
                // roots yield different URIs.
                uri = buildShareUri("i", "share", savedPath, dir);
            } catch (LException e2) {
                Logger.error(e2);
                ErrorReports.showError(context, 404, e2, true);
                return;
            }
        }

        if (uri == null) {
            ErrorReports.showMessage(context, 404);
            return;
        }

        Logger.debug(getName(), "uri=" + uri);

        // An ACTION_ATTACH_DATA intent carries the URI as its data plus a "mimeType" extra. Any
        // other action, including the ACTION_SEND built by startShare, gets it as EXTRA_STREAM.
        if (Intent.ACTION_ATTACH_DATA.equals(shareIntent.getAction())) {
            shareIntent.setData(uri);
            shareIntent.putExtra("mimeType", getMimeType());
        } else {
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        }
        // Without this read grant the receiving app could not open the content URI.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        ImagePicker.prepareIntent(getContext(), shareIntent);

        // The chooser built here replaces shareIntent, and it is the chooser that reaches
        // launchIntent.
        if (useTargetComponents) {
            shareIntent = ShareTargetAdapter.createChooserIntent(shareIntent, chosenComponents);
        }

        launchIntent(shareIntent, chosenPackage);
    }

    /**
     * Plain share path used when no target list exists. Resetting the package and components keeps
     * a choice left from an earlier dialog from being reused.
     */
    private void startShare() {
        String name = getSavePath();
        // With no save path, the file name without its directory is used. splitExtension's first
        // element is the name without its extension.
        if (name == null) name = StorageUtils.getFileNameOnly(getFileName());
        String[] sa = StorageUtils.splitExtension(name);

        shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType(getMimeType());
        chosenPackage = null;
        useTargetComponents = false;
        chosenComponents = null;

        baseName = StorageUtils.sanitizeFileName(sa[0], getFormatName().length());

        notifyChosenFileName(baseName + getFormatName());
        shareInBackground();
        EventReporter.track(getContext(), "save-share-system-chooser");
    }

    /**
     * notifyCompleted runs before the background work starts, so the caller is told before the
     * file is actually shared.
     */
    private void shareInBackground() {
        notifyCompleted();
        new BaseDialog(getContext()).runInBackground(new Runnable() {
            public void run() {
                shareFile();
                deleteSavedFile();
            }
        });
    }

    @Override
    public void execute() {
        // Over the size limit the method just returns.
        if (!isWithinSizeLimit()) return;

        Context context = getContext();

        ShareTargetAdapter adapter = new ShareTargetAdapter(getMimeType());
        // The count picks the path: below zero means a plain share, zero means "no targets"
        // message 20, and above zero builds the dialog below.
        int count = adapter.loadTargets(context);
        if (count < 0) {
            // no target list, share through a plain ACTION_SEND intent
            startShare();
            return;
        }
        if (count == 0) {
            ErrorReports.showMessage(context, 20);
            return;
        }

        AlertDialogController dialog = new AlertDialogController(context);

        int margin = ResourceUtils.dpToPx(context, 8);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);

        // Same default name as startShare. The edit box holds the base name, and the label added
        // below shows the format suffix separately.
        String name = getSavePath();
        if (name == null) name = StorageUtils.getFileNameOnly(getFileName());
        String[] sa = StorageUtils.splitExtension(name);

        LinearLayout row = new LinearLayout(context);
        row.setPadding(0, margin, 0, 0);
        row.setOrientation(LinearLayout.HORIZONTAL);

        TextInputLayout inputLayout = ViewUtils.createTextInputLayout(context);
        inputLayout.setHint(ResourceUtils.getString(context, 81));
        row.addView(inputLayout, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        // Throws if the created layout has no EditText.
        EditText editText = Objects.requireNonNull(inputLayout.getEditText());
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        ViewUtils.setImeAction(editText, 6);
        editText.setSingleLine(true);
        editText.setText(sa[0]);

        TextView label = ViewUtils.createPaddedTextView(context);
        label.setText(getFormatName());
        row.addView(label);

        int targetSpacing = ResourceUtils.dpToPx(context, 80);
        RecyclerView grid = ViewUtils.createHorizontalRecyclerView(context);
        grid.setLayoutManager(new LAutoFitGridLayoutManager(context, targetSpacing));
        grid.setAdapter(adapter);
        adapter.attachToRecyclerView(grid);

        // Runs when a target is picked. It reads the edit box at click time, so a name typed in
        // the dialog is the one sanitized and shared.
        adapter.setLauncher(new ShareTargetAdapter.ShareLauncher() {
            public void launch(String packageName, Intent intent, boolean use, ComponentName[] components) {
                dialog.dismiss();
                shareIntent = intent;
                chosenPackage = packageName;
                useTargetComponents = use;
                chosenComponents = components;
                baseName = StorageUtils.sanitizeFileName(editText.getText().toString().trim(), getFormatName().length());
                notifyChosenFileName(baseName + getFormatName());
                shareInBackground();
            }
        });

        int btsz = ResourceUtils.dpToPx(context, 64);

        // shareRow (edit button) and editRow (cancel, reset, save) swap visibility. Entering edit
        // mode also hides the name row and enables dragging. Every way out turns dragging off and
        // shows shareRow and the name row again.
        LinearLayout shareRow = new LinearLayout(context);
        shareRow.setOrientation(LinearLayout.HORIZONTAL);
        shareRow.setGravity(Gravity.END);
        root.addView(shareRow, lp);

        LinearLayout editRow = new LinearLayout(context);
        editRow.setOrientation(LinearLayout.VERTICAL);
        editRow.setVisibility(View.GONE);
        root.addView(editRow, lp);

        final AppCompatImageButton editBt = ViewUtils.createImageButton(context);
        editBt.setMinimumWidth(btsz);
        editBt.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.EDIT));
        shareRow.addView(editBt);
        editBt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                shareRow.setVisibility(View.GONE);
                editRow.setVisibility(View.VISIBLE);
                row.setVisibility(View.GONE);
                adapter.setDragEnabled(true);
                // Cancel's restoreOrder returns to the order backed up here, when edit mode began.
                adapter.backupOrder();
            }
        });

        LinearLayout linear = new LinearLayout(context);
        linear.setOrientation(LinearLayout.HORIZONTAL);
        linear.setGravity(Gravity.END);
        editRow.addView(linear, lp);

        final AppCompatImageButton cancelBt = ViewUtils.createImageButton(context);
        cancelBt.setMinimumWidth(btsz);
        cancelBt.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.CANCEL));
        ViewUtils.setTooltip(cancelBt, ResourceUtils.getString(context, 52));
        cancelBt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                shareRow.setVisibility(View.VISIBLE);
                editRow.setVisibility(View.GONE);
                row.setVisibility(View.VISIBLE);
                adapter.setDragEnabled(false);
                // Cancel throws away drags made since backupOrder.
                adapter.restoreOrder();
            }
        });
        linear.addView(cancelBt);

        final AppCompatImageButton resetBt = ViewUtils.createImageButton(context);
        resetBt.setMinimumWidth(btsz);
        resetBt.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.RESET));
        ViewUtils.setTooltip(resetBt, ResourceUtils.getString(context, 58));
        resetBt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Reset acts only after confirmation. onCancel does nothing, so the dialog stays
                // in edit mode.
                DialogHelper.showConfirmDialog(context,
                        ResourceUtils.getString(context, 59),
                        ResourceUtils.getString(context, 58),
                        ResourceUtils.getString(context, 52),
                        null,
                        new DialogHelper.Callback() {
                            public void onCancel() { }
                            public void onConfirm() {
                                shareRow.setVisibility(View.VISIBLE);
                                editRow.setVisibility(View.GONE);
                                row.setVisibility(View.VISIBLE);
                                adapter.setDragEnabled(false);
                                adapter.resetOrder();
                            }
                        },
                        "Reset.SaveMethodShare");
            }
        });
        linear.addView(resetBt);

        final AppCompatImageButton saveBt = ViewUtils.createImageButton(context);
        saveBt.setMinimumWidth(btsz);
        saveBt.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.SAVE));
        ViewUtils.setTooltip(saveBt, ResourceUtils.getString(context, 54));
        saveBt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                shareRow.setVisibility(View.VISIBLE);
                editRow.setVisibility(View.GONE);
                row.setVisibility(View.VISIBLE);
                adapter.setDragEnabled(false);
                // Save keeps the dragged order through persistOrder, instead of restoring or
                // resetting it.
                adapter.persistOrder();
            }
        });
        linear.addView(saveBt);

        TextView prompt = ViewUtils.createGravityTextView(context, 1);
        prompt.setText(ResourceUtils.getString(context, 178));
        prompt.setPadding(0, margin, 0, 0);
        editRow.addView(prompt);

        View div = new DividerView(context);
        div.setPadding(0, margin, 0, margin);
        root.addView(div, lp);

        // The grid gets weight 1 to fill the spare height. Top to bottom the dialog shows
        // shareRow, editRow, the divider, the grid and the name row.
        root.addView(grid, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        root.addView(row, lp);

        // The only button set here simply dismisses the dialog without sharing.
        dialog.setButtonText(1, ResourceUtils.getString(context, 52));
        dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            public void onClick2(AlertDialogController dialog, int button) {
                dialog.dismiss();
            }
        });
        dialog.setCloseListener(new AlertDialogController.OnCloseListener() {
            public void onClose(AlertDialogController dialog) {
                // Targets are cleared once the dialog closes.
                adapter.clearTargets();
            }
        });
        dialog.setCustomView(root);
        dialog.setPercents(90, 0);
        dialog.show();
    }
}
