/*
 * Handles the buttons of the PDF save dialog built by ToolPdfActivity.showSaveDialog, holding that
 * dialog's widgets and chosen values so they can be read at click time. With the storage access
 * framework enabled it hands off to SaveLocationCallback; otherwise it checks the typed path and
 * calls savePdf directly.
 */
package app.activity;

import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.util.HashMap;

import app.filename.ImageOptionView;
import app.filename.ImageQualityView;
import lib.widget.AlertDialogController;
import app.storage.StorageUtils;

class SaveDialogAction implements AlertDialogController.OnButtonClickListener {
    final ToolPdfActivity activity;
    final boolean useSaf;
    final ImageQualityView qualityView;
    final ImageOptionView optionView;
    final HashMap options;
    final CheckBox firstImageCheck;
    final int[] ppi;
    final String[] nameParts;
    final EditText filenameField;
    final CheckBox overwriteCheck;
    final TextView errorView;

        SaveDialogAction(ToolPdfActivity activity, boolean useSaf, ImageQualityView qualityView, ImageOptionView optionView, HashMap options, CheckBox firstImageCheck, int[] ppi, String[] nameParts, EditText filenameField, CheckBox overwriteCheck, TextView errorView) {
            this.activity = activity;
            this.useSaf = useSaf;
            this.qualityView = qualityView;
            this.optionView = optionView;
            this.options = options;
            this.firstImageCheck = firstImageCheck;
            this.ppi = ppi;
            this.nameParts = nameParts;
            this.filenameField = filenameField;
            this.overwriteCheck = overwriteCheck;
            this.errorView = errorView;
        }

        @Override
        public void onClick2(AlertDialogController dialog, int buttonId) {
            // Button 0 is the save button; any other button only closes the dialog.
            if (buttonId == 0) {
                // With SAF the destination is picked later by the document picker, so the dialog
                // closes before the help step is shown.
                if (useSaf) {
                    dialog.dismiss();
                    StorageHelper.showKitKatHelp(activity, new SaveLocationCallback(this));
                    return;
                }
                // The text field holds the path without its extension, so .pdf is appended here,
                // matching the fixed label beside the field.
                String s = StorageUtils.sanitizePath(filenameField.getText().toString().trim() + ".pdf");
                // An existing file blocks saving unless overwrite is checked; the dialog stays
                // open with the error text shown.
                if (new File(s).exists() && !overwriteCheck.isChecked()) {
                    errorView.setVisibility(View.VISIBLE);
                    return;
                }
                dialog.dismiss();
                // ppi is the one-element array shared with the PPI picker, so ppi[0] is the latest
                // choice.
                activity.savePdf(false, Uri.fromFile(new File(s)), qualityView.getQuality(), optionView.getImageBackgroundColor(), options, firstImageCheck.isChecked(), ppi[0]);
                return;
            }
            dialog.dismiss();
        }
    }
