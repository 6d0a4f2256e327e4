/*
 * Background step run once write permission is granted: it writes the task's temporary file to the
 * granted path through trySaveLocal, reporting failure with the stored first error, then deletes
 * the temporary file.
 */
package app.activity;

class LocalSaveRunnable implements Runnable {
    final StorageGrantCallback callback;

    LocalSaveRunnable(StorageGrantCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        OverwriteSaveTask task = callback.task;
        String sourcePath = task.sourcePath;
        StorageGrantCallback caller = callback;
        task.trySaveLocal(sourcePath, caller.path, caller.error, caller.task.targetUri);
        callback.task.deleteSavedFile();
    }
}
