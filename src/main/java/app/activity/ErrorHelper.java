/*
 * Shows explanatory dialogs for a few error codes: a prompt to open the system developer options
 * when the global always_finish_activities setting is on, and a notice about the image picker.
 * Each public method returns true only when it showed a dialog, so a caller can fall back to its
 * own handling when it gets false. Every dialog closes from its single button and reports its
 * display through EventReporter.
 */
package app.activity;

import android.content.Context;
import android.provider.Settings;
import android.view.View;

import app.filename.AppLinks;
import lib.widget.AlertDialogController;
import lib.widget.ButtonBar;
import logging.Logger;
import app.resources3.DrawableIds;
import app.stringkeys.ResourceUtils;
import system.DeveloperOptions;
import app.storage2.TemplateFormatter;
import app.prefs.EventReporter;

public abstract class ErrorHelper {

    /**
     * Returns false without showing anything when the setting cannot be read (the failure is
     * logged) or is zero or negative, so only a positive setting produces the prompt.
     */
    private static boolean showDeveloperOptionsPrompt(final Context context) {
        int value;
        try {
            value = Settings.Global.getInt(context.getContentResolver(), "always_finish_activities", 0);
        } catch (Throwable e) {
            Logger.error(e);
            return false;
        }
        if (value <= 0) {
            return false;
        }

        final AlertDialogController dialog = new AlertDialogController(context);
        ButtonBar bar = new ButtonBar(context);
        // The first bar button opens a help page and leaves the dialog open; the second dismisses
        // the dialog before opening the system developer options screen.
        bar.addTextButton(ResourceUtils.getString(context, 63), DrawableIds.DEV_OPTIONS_ICON, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLinks.openFaq(context, "developer-options-afa");
            }
        });
        bar.addTextButton(ResourceUtils.getString(context, 40), DrawableIds.OK_ICON, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss3();
                DeveloperOptions.open(context);
            }
        });

        dialog.setTitle2(ResourceUtils.getString(context, 18));
        dialog.setMessage(ResourceUtils.getString(context, 41));
        dialog.addExtraView(bar, false);
        dialog.setButtonText(0, ResourceUtils.getString(context, 49));
        dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController controller, int button) {
                controller.dismiss3();
            }
        });
        dialog.show();
        // Tracked only after show(), so each event stands for one displayed prompt.
        EventReporter.track(context, "dev-opt-afa");
        return true;
    }

    public static boolean handleErrorCode(Context context, int errorCode) {
        // Drops the last decimal digit so a whole block of ten codes matches: 7023 becomes 7020
        // and shows the prompt, 3009 becomes 3000, while 7015 becomes 7010 and returns false.
        int category = (errorCode / 10) * 10;
        if (category == 7000
                || category == 7020
                || category == 3000) {
            return showDeveloperOptionsPrompt(context);
        }
        return false;
    }

    public static boolean handleImagePickerCode(Context context, int errorCode) {
        if (errorCode == 3000) {
            String source = ImagePicker.getImageSourceLabel(context);
            showImagePickerRestartDialog(context, source);
            return true;
        }
        return false;
    }

    private static void showImagePickerRestartDialog(final Context context, String source) {
        final AlertDialogController dialog = new AlertDialogController(context);
        // The message template is filled through its app_name and image_picker_builtin
        // placeholders, from the app name string and the picker's source label, before format()
        // builds the text.
        TemplateFormatter formatter = new TemplateFormatter(ResourceUtils.getString(context, 228));
        formatter.set("app_name", ResourceUtils.getString(context, 1));
        formatter.set("image_picker_builtin", source);

        dialog.setTitle2(ResourceUtils.getString(context, 18));
        dialog.setMessage(formatter.format());
        dialog.setButtonText(0, ResourceUtils.getString(context, 49));
        dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController controller, int button) {
                controller.dismiss3();
            }
        });
        dialog.show();
        EventReporter.track(context, "image-picker-restart");
    }

}
