/*
 * Shows confirmation dialogs that the user can turn off with a "do not show again" checkbox. The
 * keys of dismissed dialogs are kept as one comma-separated string in SettingsDatabase under
 * "Config.DoNotShowAgain". When a key is already in that list, showConfirmDialog skips the UI and
 * calls onConfirm straight away. Otherwise it builds the dialog, and the button and close
 * listeners share a confirmed flag that decides whether onConfirm or onCancel runs. The back and
 * simple variants only pick texts and keys and then delegate to showConfirmDialog.
 */
package app.filename;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.database.SettingsDatabase;
import logging.Logger;
import app.resources3.DrawableIds;
import app.stringkeys.ResourceUtils;
import app.storage2.TemplateFormatter;
import lib.widget.AlertDialogController;
import lib.widget.ButtonBar;
import lib.widget.ViewUtils;

public abstract class DialogHelper {

    /**
     * Exactly one of these methods runs for each request, except when onConfirm throws; exceptions
     * from both are caught and logged.
     */
    public interface Callback {
        void onConfirm();

        void onCancel();
    }

    /**
     * saveMode picks both the message template and the OK text. The dialog key always gets ".Back"
     * appended, which is the same suffix shouldShowDialog checks.
     */
    public static void showBackDialog(Context context, String menuName, boolean saveMode, Callback callback, String dialogKey) {
        int okTextKey = saveMode ? 364 : 363;
        TemplateFormatter tf = new TemplateFormatter(ResourceUtils.getString(context, saveMode ? 362 : 361));
        tf.set("menu", menuName);
        showConfirmDialog(context, tf.format(), ResourceUtils.getString(context, okTextKey), ResourceUtils.getString(context, 52), null, callback, dialogKey + ".Back");
    }

    /**
     * Pass the same base key given to showBackDialog, because the ".Back" suffix is added here as
     * well.
     */
    public static boolean shouldShowDialog(String dialogKey) {
        return !isDismissed(dialogKey + ".Back");
    }

    /**
     * Both the key and each entry are trimmed, so spaces around the commas in the stored list do
     * not stop a match.
     */
    private static boolean isDismissed(String dialogKey) {
        dialogKey = dialogKey.trim();
        SettingsDatabase db = SettingsDatabase.getInstance();
        String value = db.getString("Config.DoNotShowAgain", "");
        value = value.trim();
        String[] list = value.split(",");
        for (String item : list) {
            item = item.trim();
            if (item.equals(dialogKey)) {
                return true;
            }
        }
        return false;
    }

    public static void showConfirmDialog(Context context, String message, String okText, String cancelText, String helpUrl, Callback callback, String dialogKey) {
        String key = dialogKey.trim();
        SettingsDatabase db = SettingsDatabase.getInstance();
        String value = db.getString("Config.DoNotShowAgain", "").trim();
        String[] list = value.split(",");
        // This is the same parsing as isDismissed. A match counts as an earlier "do not show
        // again", so the dialog is treated as confirmed without asking the user.
        for (String item : list) {
            item = item.trim();
            if (item.equals(key)) {
                // Already dismissed previously
                try {
                    callback.onConfirm();
                } catch (Exception e) {
                    Logger.error(e);
                }
                return;
            }
        }

        LinearLayout container = new LinearLayout(context);
        container.setMinimumWidth(ResourceUtils.dpToPx(context, 280));
        container.setOrientation(LinearLayout.VERTICAL);

        TextView textView = ViewUtils.createStartAlignedTextView(context);
        textView.setText(message);
        textView.setPadding(0, 0, 0, ResourceUtils.dpToPx(context, 8));
        container.addView(textView);

        ButtonBar bar = new ButtonBar(context);
        container.addView(bar);
        if (helpUrl != null) {
            bar.addTextButton(ResourceUtils.getString(context, 63), DrawableIds.ICON_HELP, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppLinks.openUrl(context, helpUrl);
                }
            });
        }
        // If this checkbox is ticked when the user confirms, the key is saved and the dialog is
        // skipped from then on.
        CheckBox checkBox = bar.addCheckBox();
        checkBox.setText(ResourceUtils.getString(context, 366));

        // A one-element array lets the anonymous button and close listeners share one flag they
        // can change.
        final boolean[] confirmed = new boolean[]{false};

        // Button 0 confirms, button 1 cancels
        AlertDialogController dialogController = new AlertDialogController(context);
        // Index 0 is OK and index 1 is Cancel, and the button listener below relies on this
        // mapping.
        dialogController.setButtonText(1, cancelText);
        dialogController.setButtonText(0, okText);
        // With a null cancelText only the OK button shows, which is how showSimpleDialog gets a
        // one-button dialog.
        dialogController.setButtonVisible(1, cancelText != null);
        dialogController.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController controller, int button) {
                if (button == 0) {
                    confirmed[0] = true;
                    // The dialog is dismissed first and the callback runs next. The key is saved
                    // after that, and it is saved even if onConfirm throws, because that exception
                    // is caught.
                    controller.dismiss();
                    try {
                        callback.onConfirm();
                    } catch (Exception e) {
                        Logger.error(e);
                    }
                    if (checkBox.isChecked()) {
                        // The new list is built from the value read before the dialog opened. An
                        // empty list stores just "b.Back", and a list of "a.Back" stores
                        // "a.Back,b.Back".
                        String newValue = key;
                        if (value.length() > 0) {
                            newValue = value + "," + newValue;
                        }
                        SettingsDatabase db = SettingsDatabase.getInstance();
                        db.putString("Config.DoNotShowAgain", newValue);
                    }
                } else {
                    controller.dismiss();
                }
            }
        });
        dialogController.setCloseListener(new AlertDialogController.OnCloseListener() {
            @Override
            public void onClose(AlertDialogController controller) {
                // The flag makes sure that closing after a confirm does not also call onCancel.
                // Any other close, such as the cancel button, counts as a cancel.
                if (!confirmed[0]) {
                    try {
                        callback.onCancel();
                    } catch (Exception e) {
                        Logger.error(e);
                    }
                }
            }
        });
        dialogController.setCustomView(container);
        dialogController.setCustomViewMode(2);
        dialogController.show();
    }


    public static void showSimpleDialog(Context context, String s, Callback callback, String key) {
        // There is no cancel button and no help link; the key is used as given, with no ".Back"
        // suffix.
        showConfirmDialog(context, s, ResourceUtils.getString(context, 49), null, null, callback, key);
    }
}
