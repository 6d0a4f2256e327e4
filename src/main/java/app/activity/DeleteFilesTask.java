package app.activity;

import app.curve.EventBus;

/**
 * Runs on the BaseDialog background thread; it must not touch views.
 */
class DeleteFilesTask implements Runnable {
  final DeleteConfirmCallback callback;

  DeleteFilesTask(DeleteConfirmCallback owner) {
    callback = owner;
  }

  @Override
  public void run() {
    EventBus.getInstance().deletePhotos(callback.activity, callback.list);
  }
}
