/*
 * Reopens the volume dialog with the handler owner's activity, its remaining volumes map and its
 * completion runnable.
 */
package app.activity;

class RetryDialogRunnable implements Runnable
{
    final UuidSelectionHandler handler;

    RetryDialogRunnable(UuidSelectionHandler handler)
    {
        this.handler = handler;
    }

    @Override
    public void run()
    {
        DialogButtonListener listener = handler.owner;
        StorageHelper.showVolumeDialog(listener.activity, listener.volumes, listener.onDone);
    }
}
