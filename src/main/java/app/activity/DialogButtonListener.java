/*
 * Handles the buttons of the volume-list dialog. Any click dismisses the dialog, and button 0
 * starts a volume-root picker. That picker reports to a UuidSelectionHandler, which shares this
 * listener's activity, volumes map and completion runnable.
 */
package app.activity;

import app.core.CoreActivity;

import java.util.HashMap;

import lib.widget.AlertDialogController;

class DialogButtonListener implements AlertDialogController.OnButtonClickListener
{
    final CoreActivity activity;
    final HashMap<CharSequence, String> volumes;
    final Runnable onDone;

    DialogButtonListener(CoreActivity activity, HashMap<CharSequence, String> volumes, Runnable onDone)
    {
        this.activity = activity;
        this.volumes = volumes;
        this.onDone = onDone;
    }

    @Override
    public void onClick2(AlertDialogController dialog, int which)
    {
        dialog.dismiss3();
        if (which == 0)
        {
            StorageHelper.pickTreeRoot(activity, new UuidSelectionHandler(this));
        }
    }
}
