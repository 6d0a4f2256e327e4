/*
 * Runs after the delete confirmation. On confirm, a background dialog deletes the chosen items and
 * then reloads the activity's list; cancel does nothing.
 */
package app.activity;

import app.filename.DialogHelper;
import lib.widget.BaseDialog;

import java.util.ArrayList;

class DeleteConfirmCallback implements DialogHelper.Callback {
  final RecentPhotosActivity activity;
  final ArrayList list;

  DeleteConfirmCallback(RecentPhotosActivity owner, ArrayList items) {
    activity = owner;
    list = items;
  }

  @Override
  public void onCancel() {
  }

  @Override
  public void onConfirm() {
    BaseDialog dialog = new BaseDialog(activity);
    // The dismiss callback is set before the work starts, so the reload runs only after the
    // deletion finishes.
    dialog.setDismissCallback(new LoadPhotosCallback(this));
    dialog.runInBackground(new DeleteFilesTask(this));
  }
}
