/*
 * Lets the user choose where to save a file with a fixed extension and reports the choice through
 * FileChooseListener.onFileChosen. When storage-access mode is on, showSaveDialog launches the
 * system create-document screen. The owning activity must then pass its activity result to
 * handleFilePicked, which checks the request code. Otherwise it shows an in-app dialog with a path
 * field, the extension label, a folder-picker button and an overwrite checkbox. Both flows
 * remember the chosen name, and the dialog flow also remembers the directory, in SettingsDatabase
 * under the given preference keys.
 */
package app.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.util.Locale;
import java.util.Objects;

import app.resources3.ColorIds;
import app.core.CoreActivity;
import app.database.SettingsDatabase;
import app.filename.DialogHelper;
import app.resources3.DrawableIds;
import errno.Errno;
import app.fs.FileOps;
import lib.exception.LException;
import lib.widget.AlertDialogController;
import lib.widget.ErrorReports;
import lib.widget.ViewUtils;
import app.stringkeys.ResourceUtils;
import app.storage.StorageUtils;

public class FileSaveHelper {
    private final FileChooseListener listener;

    private final Context context;
    private final int requestCode;
    private final String title;
    /**
     * Key for the last used directory. It is read when the dialog opens and written only after a
     * dialog save whose path contains a slash.
     */
    private final String dirPrefKey;
    private final String defaultDir;
    /**
     * May be null, in which case no name is remembered and showSaveDialog uses its argument or
     * defaultName instead.
     */
    private final String namePrefKey;
    private final String defaultName;
    private final String authority;
    private final String packageName;
    private final String extension;

    public FileSaveHelper(Context context, int requestCode, String title,
                          String dirPrefKey, String defaultDir,
                          String namePrefKey, String defaultName,
                          String authority, String packageName, String extension,
                          FileChooseListener listener) {
        this.context = context;
        this.requestCode = requestCode;
        this.title = title;
        this.dirPrefKey = dirPrefKey;
        this.defaultDir = defaultDir;
        this.namePrefKey = namePrefKey;
        this.defaultName = defaultName;
        this.authority = authority;
        this.packageName = packageName;
        this.extension = extension;
        this.listener = listener;
    }

    /**
     * Silently ignores results for other request codes, cancelled results and results without
     * data, so it can be called for every activity result.
     */
    public final void handleFilePicked(int requestCode, int resultCode, Intent data) {
        if (requestCode != this.requestCode) {
            return;
        }

        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        if (data == null) {
            return;
        }

        // A null URI means no usable document was returned, and the listener is not called.
        Uri uri = StorageHelper.rememberPickedUri(authority, data);
        if (uri == null) {
            return;
        }

        String name = StorageUtils.getDisplayName(context, uri);
        if (name == null) {
            name = defaultName;
        }

        // Forces the helper's extension. Example with ".png": "photo.JPG" becomes "photo.png",
        // "photo" becomes "photo.png", and "Photo.PNG" is kept. Only the name is lowercased, so
        // the check matches only an extension given in lowercase.
        if (!name.toLowerCase(Locale.US).endsWith(extension)) {
            int i = name.lastIndexOf('.');
            if (i >= 0) {
                name = name.substring(0, i) + extension;
            } else {
                name = name + extension;
            }
        }
        if (namePrefKey != null) {
            SettingsDatabase.getInstance().putString(namePrefKey, name);
        }

        listener.onFileChosen(uri, name);
    }

    /**
     * The name argument is used only when namePrefKey is null; otherwise the remembered name, or
     * defaultName, wins.
     */
    public final void showSaveDialog(String name) {
        boolean safEnabled = AppSettings.isSafEnabled();

        if (namePrefKey != null) {
            name = SettingsDatabase.getInstance().getString(namePrefKey, defaultName);
        } else {
            if (name == null) {
                name = defaultName;
            }
        }

        // Only the first element is used, with the helper's extension appended, so any extension
        // in the stored name is replaced.
        final String[] parts = StorageUtils.splitExtension(name);

        if (safEnabled) {
            // In this mode the in-app dialog is never built. After the help dialog is confirmed,
            // the result returns through handleFilePicked with this helper's requestCode.
            StorageHelper.showKitKatHelp(context, new DialogHelper.Callback() {
                @Override
                public void onConfirm() {
                    Intent intent = StorageHelper.createDocumentIntent(authority, packageName,
                            parts[0] + extension);
                    CoreActivity.requireCoreActivity(context).startActivitySafely(intent, requestCode, 20);
                }

                @Override
                public void onCancel() {
                }
            });
            return;
        }

        final String dir = SettingsDatabase.getInstance().getString(dirPrefKey, defaultDir);

        AlertDialogController dc = new AlertDialogController(context);
        dc.setTitle2(title);

        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setGravity(Gravity.CENTER_HORIZONTAL);
        int padding = ResourceUtils.dpToPx(context, 8);

        LinearLayout lineLayout = new LinearLayout(context);
        lineLayout.setOrientation(LinearLayout.HORIZONTAL);
        ll.addView(lineLayout);
        TextInputLayout til = ViewUtils.createTextInputLayout(context);
        til.setHint(ResourceUtils.getString(context, 397));
        lineLayout.addView(til, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));

        final EditText editText = til.getEditText();
        Objects.requireNonNull(editText).setInputType(InputType.TYPE_CLASS_TEXT);
        ViewUtils.setImeAction(editText, EditorInfo.IME_ACTION_DONE);
        editText.setSingleLine(true);
        // A remembered content URI cannot be turned into a file path, so defaultDir is shown in
        // the path field instead.
        if (StorageHelper.isContentUri(dir)) {
            editText.setText(defaultDir + "/" + parts[0]);
        } else {
            editText.setText(dir + "/" + parts[0]);
        }
        ViewUtils.moveCursorToEndPosted(editText);

        TextView textView = ViewUtils.createStartAlignedTextView(context);
        textView.setText(extension);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMarginEnd(ResourceUtils.dpToPx(context, 8));
        lineLayout.addView(textView, layoutParams);

        androidx.appcompat.widget.AppCompatImageButton chip = ViewUtils.createImageButton(context);
        chip.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.FOLDER_ICON));
        chip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rebuilds a File from the current field text to split it into a start directory
                // for the picker and the base name. After a folder is picked, the field becomes
                // that folder plus the same base name.
                File file = new File(editText.getText().toString().trim() + extension);
                final String name2 = StorageUtils.splitExtension(file.getName())[0];
                String dir2 = null;
                try {
                    // getParentFile returns null for text without a slash. The exception is
                    // swallowed and the picker then starts from a null directory.
                    dir2 = file.getParentFile().getAbsolutePath();
                } catch (Exception ignored) {
                }
                FileChooser.pickPath(context, dir2, new FileChooser.PathCallback() {
                    @Override
                    public void onPathSelected(String dir) {
                        editText.setText(dir + "/" + name2);
                        ViewUtils.moveCursorToEndPosted(editText);
                    }
                });
            }
        });
        lineLayout.addView(chip, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));

        lineLayout = new LinearLayout(context);
        lineLayout.setOrientation(LinearLayout.HORIZONTAL);
        ll.addView(lineLayout);
        final CheckBox overWriteBox = ViewUtils.createCheckBox(context);
        overWriteBox.setText(ResourceUtils.getString(context, 398));
        lineLayout.addView(overWriteBox, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        final TextView errorView = ViewUtils.createGravityTextView(context, Gravity.CENTER_HORIZONTAL);
        errorView.setText(ResourceUtils.getString(context, 36));
        errorView.setTextColor(ResourceUtils.getColor(context, ColorIds.ERROR));
        errorView.setPadding(padding, padding, padding, padding);
        errorView.setVisibility(View.GONE);
        ll.addView(errorView);

        dc.setButtonText(1, ResourceUtils.getString(context, 52));
        dc.setButtonText(0, ResourceUtils.getString(context, 382));
        dc.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController dialog, int which) {
                // Button index 0 saves; any other index just closes the dialog.
                if (which == 0) {
                    // Save

                    String path = StorageUtils.sanitizePath(editText.getText().toString().trim() + extension);
                    File file = new File(path); // 如果 path 以 / 结尾，则 file 被当成是目录，目录则 .exists 为 true

                    // The dialog stays open with the error shown, so the user can tick overwrite
                    // and press save again.
                    if (file.exists() && !overWriteBox.isChecked()) {
                        errorView.setVisibility(View.VISIBLE);
                        return;
                    } else {
                        // The dialog is closed before the directories are created, so a creation
                        // error is reported after it has gone and the listener is not called.
                        dialog.dismiss();
                    }

                    // Save dir and name for later
                    String dir;
                    String name = null;
                    // Splits at the last slash. Example: "/sdcard/Pictures/a.png" gives dir
                    // "/sdcard/Pictures" and name "a.png". A path without a slash leaves dir null,
                    // stores nothing and passes a null name to the listener.
                    int i = path.lastIndexOf('/');
                    if (i >= 0) {
                        dir = path.substring(0, i);
                        name = path.substring(i + 1);

                        try {
                            FileOps.makeDirs(new File(dir));
                        } catch (LException e) {
                            // An already existing directory is not an error; any other errno
                            // aborts the save.
                            if (Errno.getErrnoOf(e) != Errno.EEXIST) {
                                ErrorReports.showError(context, 32, e, false);
                                return;
                            }
                        }
                    } else {
                        dir = null;
                    }

                    if (dir != null && name != null) {
                        SettingsDatabase.getInstance().putString(dirPrefKey, dir);
                        if (namePrefKey != null) {
                            SettingsDatabase.getInstance().putString(namePrefKey, name);
                        }
                    }

                    // The listener gets a file: URI built from the sanitised path, unlike the
                    // content URI of the storage-access flow.
                    listener.onFileChosen(Uri.fromFile(new File(path)), name);
                } else {
                    dialog.dismiss();
                }
            }
        });
        dc.setCustomView(ll);
        dc.setSize(360, 0);
        dc.show();
    }

    /**
     * Receives the chosen destination from both flows; name may be null on the dialog path.
     */
    public interface FileChooseListener {
        void onFileChosen(Uri uri, String name);
    }
}
