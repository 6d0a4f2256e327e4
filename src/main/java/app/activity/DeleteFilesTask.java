/*
 * Background job that deletes the confirmed items through RecentPhotos, using the activity and
 * list held by its callback.
 */
package app.activity;

import app.curve.RecentPhotos;

class DeleteFilesTask implements Runnable {
  final DeleteConfirmCallback callback;

  DeleteFilesTask(DeleteConfirmCallback owner) {
    callback = owner;
  }

  @Override
  public void run() {
    RecentPhotos.getInstance().deletePhotos(callback.activity, callback.list);
  }
}
