/*
 * Renames batch items in four stages. startTask first collects the MediaStore items and, on API 30
 * and above, asks the system for write access to them before running the given Runnable. The panel
 * built by onRun holds the template text; getTitle copies that text into template and drops the
 * cached FilenameTemplate, so buildOutputName rebuilds it on next use. saveToUri then renames each
 * item by one of three routes, and onItemSaved advances serialNumber when the template is
 * numbered, while the onSetting hooks keep template and counter in presets.
 */
package app.activity;

import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageButton;

import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.util.ArrayList;

import app.core.CoreActivity;
import app.database.SettingsDatabase.PresetEntry;
import app.filename.FilenameTemplate;
import app.fs.FileOps;
import app.resources3.DrawableIds;
import app.storage.StorageUtils;
import app.storage2.TemplateFormatter;
import app.stringkeys.ResourceUtils;
import lib.exception.LException;
import lib.widget.ErrorReports;
import lib.widget.ViewUtils;

/**
 * The batch "Rename": gives each file a new name from a filename template, in place, without
 * touching its content. BatchTask.doInBackground drives it through buildOutputName, saveToUri and
 * onItemSaved.
 */
public class ColorTask extends BatchTask {
    /**
     * The current template and counter; onSettingLoaded replaces both from a preset, and the
     * placeholder menu's number editor can change serialNumber.
     */
    private String template = "{#name#}";
    private long serialNumber = 1L;
    /**
     * Cache built from template on first use; null means it must be rebuilt before the next name
     * is made.
     */
    private FilenameTemplate filename;
    /**
     * Set only in onRun, so getTitle, which reads it, must run after onRun.
     */
    private EditText nameField;

    public ColorTask(Context context, String name, String label) {
        super(context, name, label);
    }

    /**
     * Media items of other apps may only be renamed after the user allows it (Android 11 on), so
     * the run starts once the system dialog says yes.
     */
    public void startTask(CoreActivity activity, ArrayList list, final Runnable start) {
        ArrayList<Uri> media = new ArrayList<>();
        for (FileEntry entry : (ArrayList<FileEntry>) list) {
            // Only items whose Uri authority is MediaStore's are added to the write request; plain
            // paths and other Uris are left out.
            if (entry.uri != null && MediaStore.AUTHORITY.equals(entry.uri.getAuthority())) {
                media.add(entry.uri);
            }
        }
        // Below API 30, or when no item needs a request, the run starts at once without a dialog.
        if (Build.VERSION.SDK_INT < 30 || media.isEmpty()) {
            start.run();
            return;
        }
        // A single request covers all collected items, so the user answers one system dialog for
        // the whole batch.
        PendingIntent request = MediaStore.createWriteRequest(activity.getContentResolver(), media);
        activity.startIntentSenderForResultWithCallback(request, 2060, new CoreActivity.ActivityResultCallback() {
            @Override
            public void onResult(int resultCode, Intent data) {
                // Only a result code of -1 starts the run; any other code returns without running
                // start and without showing a message.
                if (resultCode == -1) {
                    start.run();
                }
            }

            @Override
            public void onError(Exception error) {
                // Errors reported for the request are shown through ErrorReports, and start is not
                // run.
                ErrorReports.showError(activity, 45, LException.wrap(error), true);
            }
        });
    }

    public String buildOutputName(String name, long dateMillis, long modifiedMillis, String extension) {
        // Built lazily, so a template that getTitle changed takes effect on the next item.
        if (filename == null) {
            filename = new FilenameTemplate(template);
        }
        // The extension is appended after the template is resolved, and sanitizeFileName sees the
        // whole name. serialNumber is read on every call, so each item gets the counter as
        // onItemSaved last left it.
        return StorageUtils.sanitizeFileName(filename.resolve(name, dateMillis, modifiedMillis, serialNumber, null) + extension);
    }

    /**
     * Returns the renamed item's Uri, or null after setting the error.
     */
    public Uri saveToUri(Context context, EffectResult res, String newName) {
        FileEntry entry = res.entry;
        try {
            // An item with only a path is moved to res.outputPath, and the result is a file Uri
            // for it; newName is not used on this route.
            if (entry.uri == null) {
                FileOps.renamePath(entry.path, res.outputPath);
                return Uri.fromFile(new File(res.outputPath));
            }
            // Document Uris are renamed by their provider, which may return a new Uri; when it
            // returns null, the old Uri is kept.
            if (DocumentsContract.isDocumentUri(context, entry.uri)) {
                Uri renamed = DocumentsContract.renameDocument(context.getContentResolver(), entry.uri, newName);
                return renamed != null ? renamed : entry.uri;
            }
            // Any other content Uri is renamed by updating its display name column.
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, newName);
            if (context.getContentResolver().update(entry.uri, values, null, null) > 0) {
                return entry.uri;
            }
            // An update that changes no row is turned into an exception, so it takes the same
            // error path as other failures.
            throw new LException("update failed: " + entry.uri);
        } catch (Exception e) {
            // Every failure ends here: the error is recorded with string resource 260, and the
            // null result marks the item as not renamed.
            setError(LException.wrap(e), getString(260));
            return null;
        }
    }

    /**
     * Numbers only advance for names that were used.
     */
    public void onItemSaved() {
        // Templates without a number leave the counter unchanged.
        if (filename != null && filename.isNumbered()) {
            serialNumber++;
        }
    }

    @Override
    protected Bitmap processBitmap(Context context, EffectResult res, Bitmap bitmap) {
        // This task changes no pixels, so processBitmap returns null.
        return null;
    }

    @Override
    public void onSettingLoaded(PresetEntry e) {
        // RenameFilename and RenameSerialNumber are the preset keys. A removed preset reloads
        // them; reset and apply write the current fields back into the entry.
        template = e.getString("RenameFilename", "{#name#}");
        serialNumber = e.getLong("RenameSerialNumber", 1L);
    }

    @Override
    public void onSettingRemoved(PresetEntry e) {
        onSettingLoaded(e);
    }

    @Override
    public void onSettingReset(PresetEntry e) {
        e.putString("RenameFilename", template);
        e.putLong("RenameSerialNumber", serialNumber);
    }

    @Override
    public void onSettingApplied(PresetEntry e) {
        onSettingReset(e);
    }

    @Override
    public String getTitle(ToolPanel panel) {
        // The field's trimmed text becomes the template, and the cached FilenameTemplate is
        // dropped. A non-empty template returns null. An empty one returns string resource 261
        // with its "name" value set to string resource 397, the same text as the field's hint.
        template = nameField.getText().toString().trim();
        filename = null;
        if (template.length() > 0) {
            return null;
        }
        TemplateFormatter formatter = new TemplateFormatter(ResourceUtils.getString(panel.getContext(), 261));
        formatter.set("name", ResourceUtils.getString(panel.getContext(), 397));
        return formatter.format();
    }

    @Override
    public void onRun(ToolPanel panel, final Context context, boolean batch) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);

        TextInputLayout fileLayout = ViewUtils.createTextInputLayout(context);
        fileLayout.setHint(ResourceUtils.getString(context, 397));
        // The weight of 1 lets the field take the space left beside the placeholder button.
        layout.addView(fileLayout, new LinearLayout.LayoutParams(-1, -2, 1));
        nameField = fileLayout.getEditText();
        nameField.setInputType(InputType.TYPE_CLASS_TEXT);
        nameField.setSingleLine(true);
        // The field starts from template, which may already have been set from a preset by
        // onSettingLoaded.
        nameField.setText(template);

        AppCompatImageButton button = ViewUtils.createImageButton(context);
        button.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.PLACEHOLDER_ICON));
        // The menu offers name, EXIF and number placeholders, but no size. Its number editor reads
        // and writes serialNumber directly, so the number chosen there is where the run's
        // numbering starts. Chosen placeholders are appended to the end of the field's text, not
        // inserted at the cursor.
        button.setOnClickListener(v -> FilenameTemplate.showPlaceholderMenu(context, new FilenameTemplate.FilenameOptions() {
            @Override
            public boolean hasName() {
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
            public boolean hasNumbers() {
                return true;
            }

            @Override
            public long getNumber() {
                return serialNumber;
            }

            @Override
            public void setNumber(long number) {
                serialNumber = number;
            }

            @Override
            public void insertPlaceholder(String text) {
                nameField.append(text);
            }
        }));
        layout.addView(button);
        panel.attachToView(layout);
    }
}
