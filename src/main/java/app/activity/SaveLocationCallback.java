/*
 * Once the storage help is confirmed, copies the save dialog's current choices into the activity's
 * saveParams and launches a create-document picker with request code 6070. onPickedResult matches
 * that code and finishes the save. Cancelling does nothing.
 */
package app.activity;

import android.content.Intent;

import app.filename.DialogHelper;

class SaveLocationCallback implements DialogHelper.Callback {
    final SaveDialogAction dialog;

        SaveLocationCallback(SaveDialogAction dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onConfirm() {
            dialog.activity.saveParams = new ToolPdfActivity.SaveParams(dialog.qualityView.getQuality(), dialog.optionView.getImageBackgroundColor(), dialog.options, dialog.firstImageCheck.isChecked(), dialog.ppi[0]);
            Intent intent = StorageHelper.createDocumentIntent(dialog.activity.getRequestTag() + ".SaveUri", "application/pdf", dialog.nameParts[0] + ".pdf");
            dialog.activity.startActivitySafely(intent, 6070, 20);
        }
    }
