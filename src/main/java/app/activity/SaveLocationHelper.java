/*
 * Shows the dialogs that set where gallery images are saved and which filename templates are used.
 * Current values are read from AppSettings and written back only when the user confirms with a
 * non-blank name. The gallery location is first normalized by resolveSaveLocation, then edited in
 * a dialog chosen by API level. Paths move through one-element arrays shared with the pick
 * listeners and their callbacks. pendingState marks an open location dialog, so saveState can
 * record it and resumeDialog can reopen it, passing the result on so a chosen path is applied.
 * showFileNameDialog edits the other templates by mode.
 */
package app.activity;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.util.Pair;

import com.google.android.material.textfield.TextInputLayout;

import java.util.Objects;

import app.core.ActivityResult;
import app.filename.FilenameTemplate;
import app.resources3.DrawableIds;
import app.stringkeys.ResourceUtils;
import app.storage3.PhotoPaths;
import lib.widget.AlertDialogController;
import lib.widget.ErrorReports;
import lib.widget.ViewUtils;

public class SaveLocationHelper {

    /**
     * Holds "SaveGalleryLocation" while a save-location dialog is open and null otherwise.
     * saveState stores this value so resumeDialog can decide whether to reopen that dialog. Only
     * the two save dialogs set it; showFileNameDialog leaves it untouched.
     */
    private String pendingState;

    /**
     * Asks before replacing the whole field with a template. Button 0 overwrites the text,
     * including anything typed, and puts the cursor at the end; any other button changes nothing.
     */
    private void showNameTemplateDialog(Context context, EditText name, String template) {
        AlertDialogController dialog = new AlertDialogController(context);

        dialog.setMessage(ResourceUtils.getString(context, 59));
        dialog.setButtonText(1, ResourceUtils.getString(context, 52));
        dialog.setButtonText(0, ResourceUtils.getString(context, 58));
        dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController dialog, int button) {
                // Dismisses first for every button, so the dialog closes whether or not the
                // template is applied.
                dialog.dismiss3();

                if (button == 0) {
                    name.setText(template);
                    ViewUtils.moveCursorToEnd(name);
                }
            }
        });
        dialog.show();
    }

    /**
     * Normalizes the stored gallery location: type 0 becomes type 1 with the DCIM camera
     * folder (an empty path on API 29 and above), and type 2 becomes type 1 with an empty path.
     */
    public static Pair<Integer, String> resolveSaveLocation(Pair<Integer, String> location) {
        // Unboxing throws NullPointerException if the stored type is null.
        int type = location.first;
        String path = location.second;

        if (type == 0) {
            // On Q and above the path is left empty. getLocationLabel and the Q dialog then treat
            // an empty path as the default photo directory.
            path = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? "" : Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/Camera";
            type = 1;
        }

        // Runs after the type 0 branch has already set type to 1, so a type 0 location never
        // reaches this branch.
        if (type == 2) {
            path = "";
            type = 1;
        }

        // Types 1 and 3 pass through unchanged. For example, (2, "/x") becomes (1, "") and (3,
        // "/x") stays (3, "/x").
        return Pair.create(type, path);
    }

    /**
     * The Q variant adds the default-directory check box and can store type 3. The legacy variant
     * always stores type 1.
     */
    private void showSaveDialog(Context context, final ActivityResult file, final Runnable runnable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            showSaveDialogQ(context, file, runnable);
        }
        else {
            showSaveDialogLegacy(context, file, runnable);
        }
    }

    private void showSaveDialogLegacy(Context context, final ActivityResult file, final Runnable runnable) {
        // Only the normalized path is carried into this dialog. On confirm the location is always
        // saved as type 1.
        Pair<Integer, String> location = resolveSaveLocation(AppSettings.getGalleryLocation());

        int locationType = location.first;
        // A one-element array, so FolderPickListener and its callback can replace the path while
        // the dialog is open. The confirm handler then reads the latest value.
        String[] path = {location.second};

        // When the storage access framework setting is off, a stored content URI is reset to an
        // empty path.
        if (!AppSettings.isSafEnabled() && StorageHelper.isContentUri(path[0])) {
            path[0] = "";
        }

        // When reopened through resumeDialog, a path read from the result with the same code 8000
        // that ButtonPickListener uses replaces the stored one. A null path leaves the stored one
        // as it is.
        if (file != null) {
            String newPath = FileChooser.getPathFromResult(context, file, 8000);
            if (newPath != null) {
                path[0] = newPath;
            }
        }

        final AlertDialogController dialog = new AlertDialogController(context);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setFocusableInTouchMode(true);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The same params object is reused for the folder button and the name row, giving each an
        // 8 dp bottom margin.
        layoutParams.bottomMargin = ResourceUtils.dpToPx(context, 8);

        AppCompatButton text = ViewUtils.createPlainButton(context);
        text.setText(StorageHelper.getDisplayPath(context, path[0]));
        // Multi-line, so a long display path wraps instead of being cut off.
        text.setSingleLine(false);
        // The listener gets this same array and button, so a folder chosen there updates both the
        // path saved on confirm and this label.
        text.setOnClickListener(new FolderPickListener(this, context, path, text));
        layout.addView(text, layoutParams);

        LinearLayout child = new LinearLayout(context);
        child.setOrientation(LinearLayout.HORIZONTAL);
        child.setGravity(Gravity.CENTER_VERTICAL);
        layout.addView(child, layoutParams);

        TextInputLayout inputLayout = ViewUtils.createTextInputLayout(context);
        inputLayout.setHint(ResourceUtils.getString(context, 81));
        // Zero width with weight 1 lets the text field take all the width left beside the two
        // image buttons.
        child.addView(inputLayout, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        EditText name = inputLayout.getEditText();
        // Fails at once if the TextInputLayout has no EditText, since every later step uses it.
        Objects.requireNonNull(name);
        name.setInputType(InputType.TYPE_CLASS_TEXT);
        ViewUtils.setImeAction(name, EditorInfo.IME_ACTION_DONE);
        name.setSingleLine(true);

        AppCompatImageButton btnCopy = ViewUtils.createImageButton(context);
        btnCopy.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.ICON_INSERT));
        ViewUtils.setTooltipText(btnCopy, ResourceUtils.getString(context, 58));
        btnCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showNameTemplateDialog(context, name, "IMG_{#date#}_{#time#}");
            }
        });
        child.addView(btnCopy);

        AppCompatImageButton btnMenu = ViewUtils.createImageButton(context);
        btnMenu.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.ICON_MENU));
        child.addView(btnMenu);

        name.setText(AppSettings.getGalleryFilename());
        ViewUtils.moveCursorToEndPosted(name);

        btnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The menu appends placeholder tokens at the end of the field and reads and writes
                // the gallery serial number directly in AppSettings. EXIF placeholders are turned
                // off for this target.
                FilenameTemplate.showPlaceholderMenu(context, new FilenameTemplate.FilenameOptions() {
                    @Override
                    public void insertPlaceholder(String text) {
                        name.append(text);
                    }

                    @Override
                    public boolean hasExif() {
                        return false;
                    }

                    @Override
                    public boolean hasName() {
                        return true;
                    }

                    @Override
                    public boolean hasSize() {
                        return true;
                    }

                    @Override
                    public boolean hasNumbers() {
                        return true;
                    }

                    @Override
                    public long getNumber() {
                        return AppSettings.getGallerySerialNumber();
                    }

                    @Override
                    public void setNumber(long number) {
                        AppSettings.setGallerySerialNumber(number);
                    }
                });
            }
        });

        dialog.setTitle2(ResourceUtils.getString(context, 394));
        dialog.setButtonText(1, ResourceUtils.getString(context, 52));
        dialog.setButtonText(0, ResourceUtils.getString(context, 54));
        dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController dialog, int button) {
                // Only button 0 saves. A blank name returns before dismiss3, so the dialog is not
                // dismissed and nothing is written.
                if (button == 0) {
                    String filename = name.getText().toString().trim();
                    if (filename.isEmpty()) {
                        return;
                    }

                    // The location is always stored as type 1 with whatever path is in the shared
                    // array, which may be empty.
                    AppSettings.setGalleryLocation(1, path[0]);
                    AppSettings.setGalleryFilename(filename);

                    // The callback runs only after both settings are written, so it sees the new
                    // values.
                    if (runnable != null) {
                        runnable.run();
                    }
                }
                // Reached for any other button and after a successful save with button 0.
                dialog.dismiss3();
            }
        });
        // This is set before show() and cleared in onClose, so a restart that comes between the two
        // still reopens the dialog through resumeDialog.
        pendingState = "SaveGalleryLocation";
        dialog.setCloseListener(new AlertDialogController.OnCloseListener() {
            @Override
            public void onClose(AlertDialogController dialog) {
                pendingState = null;
            }
        });
        dialog.setCustomView(layout);
        dialog.setSize(420, 0);
        dialog.show();
    }

    private void showSaveDialogQ(Context context, final ActivityResult file, final Runnable runnable) {
        // One-element array shared with ButtonPickListener and ButtonPickCallback, which write a
        // newly chosen path into it.
        String[] path = new String[1];
        Pair<Integer, String> location = resolveSaveLocation(AppSettings.getGalleryLocation());

        int locationType = location.first;
        path[0] = location.second;

        // A path returned through the result replaces the stored one. If it is a content URI or
        // absolute path, the type becomes 1, so the check box below starts unchecked.
        if (file != null) {
            String newPath = FileChooser.getPathFromResult(context, file, 8000);
            if (newPath != null) {
                path[0] = newPath;
                if (StorageHelper.isContentOrAbsolutePath(path[0])) {
                    locationType = 1;
                }
            }
        }

        final AlertDialogController dialog = new AlertDialogController(context);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setFocusableInTouchMode(true);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.bottomMargin = ResourceUtils.dpToPx(context, 8);

        CheckBox checkBox = ViewUtils.createCheckBox(context);
        // The check box is labelled with the default photo directory itself.
        checkBox.setText(PhotoPaths.photoDirectory);
        layout.addView(checkBox, layoutParams);

        Button text = ViewUtils.createPlainButton(context);
        text.setText(StorageHelper.getDisplayPath(context, path[0]));
        text.setSingleLine(false);
        // ButtonPickListener shares this array and button, so its callback's choice is what the
        // confirm handler saves.
        text.setOnClickListener(new ButtonPickListener(this, context, path, text));
        layout.addView(text, layoutParams);

        // the folder button is only usable while the default photo directory is not selected
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                text.setEnabled(!checkBox.isChecked());
            }
        });
        // setChecked does not fire an OnClickListener, so the next line syncs the button by hand.
        // Example: a stored (3, "/x") starts checked with the button disabled. (1, "") also starts
        // checked, because an empty path is neither a content URI nor absolute.
        checkBox.setChecked(locationType == 3 || !StorageHelper.isContentOrAbsolutePath(path[0]));
        text.setEnabled(!checkBox.isChecked());

        LinearLayout child = new LinearLayout(context);
        child.setOrientation(LinearLayout.HORIZONTAL);
        child.setGravity(Gravity.CENTER_VERTICAL);
        layout.addView(child, layoutParams);

        TextInputLayout inputLayout = ViewUtils.createTextInputLayout(context);
        inputLayout.setHint(ResourceUtils.getString(context, 81));
        child.addView(inputLayout, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        EditText name = inputLayout.getEditText();
        Objects.requireNonNull(name);
        name.setInputType(InputType.TYPE_CLASS_TEXT);
        ViewUtils.setImeAction(name, EditorInfo.IME_ACTION_DONE);
        name.setSingleLine(true);

        AppCompatImageButton btnCopy = ViewUtils.createImageButton(context);
        btnCopy.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.ICON_INSERT));
        ViewUtils.setTooltipText(btnCopy, ResourceUtils.getString(context, 58));
        btnCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showNameTemplateDialog(context, name, "IMG_{#date#}_{#time#}");
            }
        });
        child.addView(btnCopy);

        AppCompatImageButton btnMenu = ViewUtils.createImageButton(context);
        btnMenu.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.ICON_MENU));
        child.addView(btnMenu);

        name.setText(AppSettings.getGalleryFilename());
        ViewUtils.moveCursorToEndPosted(name);

        btnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FilenameTemplate.showPlaceholderMenu(context, new FilenameTemplate.FilenameOptions() {
                    @Override
                    public void insertPlaceholder(String text) {
                        name.append(text);
                    }

                    @Override
                    public boolean hasExif() {
                        return false;
                    }

                    @Override
                    public boolean hasName() {
                        return true;
                    }

                    @Override
                    public boolean hasSize() {
                        return true;
                    }

                    @Override
                    public boolean hasNumbers() {
                        return true;
                    }

                    @Override
                    public long getNumber() {
                        return AppSettings.getGallerySerialNumber();
                    }

                    @Override
                    public void setNumber(long number) {
                        AppSettings.setGallerySerialNumber(number);
                    }
                });
            }
        });

        dialog.setTitle2(ResourceUtils.getString(context, 394));
        dialog.setButtonText(1, ResourceUtils.getString(context, 52));
        dialog.setButtonText(0, ResourceUtils.getString(context, 54));
        dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController dialog, int button) {
                if (button == 0) {
                    String filename = name.getText().toString().trim();
                    if (filename.isEmpty()) {
                        return;
                    }

                    // Checked means type 3. Unchecked means type 1, which needs a content URI or
                    // absolute path; otherwise error 390 is shown and the dialog stays open. The
                    // path is saved even with type 3, so the next dialog still shows it on the
                    // folder button.
                    int newType = checkBox.isChecked() ? 3 : 1;
                    if (newType == 1 && !StorageHelper.isContentOrAbsolutePath(path[0])) {
                        ErrorReports.showError(context, 390);
                        return;
                    }
                    AppSettings.setGalleryLocation(newType, path[0]);
                    AppSettings.setGalleryFilename(filename);

                    if (runnable != null) {
                        runnable.run();
                    }
                }
                // Reached for any other button and after a successful save.
                dialog.dismiss3();
            }
        });
        pendingState = "SaveGalleryLocation";
        dialog.setCloseListener(new AlertDialogController.OnCloseListener() {
            @Override
            public void onClose(AlertDialogController dialog) {
                pendingState = null;
            }
        });
        dialog.setCustomView(layout);
        dialog.setSize(420, 0);
        dialog.show();
    }

    /**
     * On Q and above, returns the default photo directory name whenever the Q dialog's check box
     * would start checked, else the display path. Below Q, always returns the display form of the
     * normalized path.
     */
    public String getLocationLabel(Context context) {
        Pair<Integer, String> location = resolveSaveLocation(AppSettings.getGalleryLocation());
        int locationType = location.first;
        String path = location.second;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return locationType == 3 || !StorageHelper.isContentOrAbsolutePath(path) ? PhotoPaths.photoDirectory : StorageHelper.getDisplayPath(context, path);
        }
        else {
            return StorageHelper.getDisplayPath(context, path);
        }
    }

    /**
     * Writes pendingState, which is null when no save dialog is open, under the key that
     * resumeDialog reads.
     */
    public void saveState(Bundle bundle) {
        bundle.putString("SaveSettingsHelper.DialogState", pendingState);
    }

    /**
     * Reads the state from the result's bundle rather than from pendingState. Only
     * "SaveGalleryLocation" reopens the dialog, and the result is passed on so a chosen path is
     * applied. Any other or missing value returns false.
     */
    public boolean resumeDialog(Context context, ActivityResult result, Runnable runnable) {
        String state = result.bundle.getString("SaveSettingsHelper.DialogState");
        if ("SaveGalleryLocation".equals(state)) {
            showSaveDialog(context, result, runnable);
            return true;
        }
        return false;
    }

    /**
     * Mode 0 opens the gallery save dialog. Modes 1 to 4 each edit one filename template with its
     * own title, template and serial counter. Any other mode returns without showing anything.
     */
    public void showFileNameDialog(Context context, final int mode, final Runnable runnable) {
        if (mode == 0) {
            showSaveDialog(context, null, runnable);
            return;
        }

        String title;
        String text;

        switch (mode) {
            case 1:
                title = ResourceUtils.getString(context, 386);
                text = AppSettings.getExternalFilename();
                break;
            case 2:
                title = ResourceUtils.getString(context, 387);
                text = AppSettings.getStorageFilename();
                break;
            case 3:
                title = ResourceUtils.getString(context, 212);
                text = AppSettings.getCameraFilename();
                break;
            case 4:
                title = ResourceUtils.getString(context, 214);
                text = AppSettings.getNewFilename();
                break;
            default:
                return;
        }

        final AlertDialogController dialog = new AlertDialogController(context);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setFocusableInTouchMode(true);

        TextInputLayout inputLayout = ViewUtils.createTextInputLayout(context);
        inputLayout.setHint(ResourceUtils.getString(context, 81));
        layout.addView(inputLayout, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        EditText name = inputLayout.getEditText();
        Objects.requireNonNull(name);
        name.setInputType(InputType.TYPE_CLASS_TEXT);
        ViewUtils.setImeAction(name, EditorInfo.IME_ACTION_DONE);
        name.setSingleLine(true);

        AppCompatImageButton btnCopy = ViewUtils.createImageButton(context);
        btnCopy.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.ICON_INSERT));
        ViewUtils.setTooltipText(btnCopy, ResourceUtils.getString(context, 58));
        layout.addView(btnCopy);

        AppCompatImageButton btnMenu = ViewUtils.createImageButton(context);
        btnMenu.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.ICON_MENU));
        layout.addView(btnMenu);

        name.setText(text);
        ViewUtils.moveCursorToEndPosted(name);

        btnCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Modes 1 and 2 offer the name-based template; modes 3 and 4 offer the date and
                // time one.
                switch (mode) {
                    case 1:
                        showNameTemplateDialog(context, name, "{#name#}");
                        break;
                    case 2:
                        showNameTemplateDialog(context, name, "{#name#}");
                        break;
                    case 3:
                        showNameTemplateDialog(context, name, "IMG_{#date#}_{#time#}");
                        break;
                    case 4:
                        showNameTemplateDialog(context, name, "IMG_{#date#}_{#time#}");
                        break;
                }
            }
        });

        btnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FilenameTemplate.showPlaceholderMenu(context, new FilenameTemplate.FilenameOptions() {
                    @Override
                    public void insertPlaceholder(String text) {
                        name.append(text);
                    }

                    @Override
                    public boolean hasExif() {
                        return false;
                    }

                    // Name and size placeholders are offered only for modes 1 and 2.
                    @Override
                    public boolean hasName() {
                        return mode == 1 || mode == 2;
                    }

                    @Override
                    public boolean hasSize() {
                        return mode == 1 || mode == 2;
                    }

                    @Override
                    public boolean hasNumbers() {
                        return true;
                    }

                    @Override
                    public long getNumber() {
                        // Each mode reads and writes its own serial counter in AppSettings, so
                        // numbering for one template does not advance the others.
                        switch (mode) {
                            case 1:
                                return AppSettings.getExternalSerialNumber();
                            case 2:
                                return AppSettings.getStorageSerialNumber();
                            case 3:
                                return AppSettings.getCameraSerialNumber();
                            case 4:
                                return AppSettings.getNewSerialNumber();
                            default:
                                return 0;
                        }
                    }

                    @Override
                    public void setNumber(long number) {
                        switch (mode) {
                            case 1:
                                AppSettings.setExternalSerialNumber(number);
                                break;
                            case 2:
                                AppSettings.setStorageSerialNumber(number);
                                break;
                            case 3:
                                AppSettings.setCameraSerialNumber(number);
                                break;
                            case 4:
                                AppSettings.setNewSerialNumber(number);
                                break;
                        }
                    }
                });
            }
        });

        dialog.setTitle2(title);
        dialog.setButtonText(1, ResourceUtils.getString(context, 52));
        dialog.setButtonText(0, ResourceUtils.getString(context, 54));
        dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController dialog, int button) {
                // As in the save dialogs, a blank name keeps the dialog from being dismissed and
                // writes nothing. Otherwise the template is stored for the current mode before the
                // runnable runs.
                if (button == 0) {
                    String filename = name.getText().toString().trim();
                    if (filename.isEmpty()) {
                        return;
                    }

                    switch (mode) {
                        case 1:
                            AppSettings.setExternalFilename(filename);
                            break;
                        case 2:
                            AppSettings.setStorageFilename(filename);
                            break;
                        case 3:
                            AppSettings.setCameraFilename(filename);
                            break;
                        case 4:
                            AppSettings.setNewFilename(filename);
                            break;
                    }

                    if (runnable != null) {
                        runnable.run();
                    }
                }
                dialog.dismiss3();
            }
        });
        // No pendingState is set here, so resumeDialog does not reopen this dialog after a
        // restart.
        dialog.setCustomView(layout);
        dialog.setSize(420, 0);
        dialog.show();
    }

}
