/*
 * When the deletion dialog closes, forces a full reload so the deleted items leave the list.
 */
package app.activity;

import lib.widget.BaseDialog;

class LoadPhotosCallback implements BaseDialog.DismissCallback {
  final DeleteConfirmCallback callback;

  LoadPhotosCallback(DeleteConfirmCallback owner) {
    callback = owner;
  }

  @Override
  public void onDismiss(BaseDialog dialog) {
    callback.activity.loadPhotos(true);
  }
}
