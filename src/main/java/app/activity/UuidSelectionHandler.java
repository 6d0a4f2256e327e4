/*
 * Removes each granted uuid from the shared volumes map. While any volumes remain, it reopens the
 * volume dialog 500 ms later on the main looper; once the map is empty, it runs the completion
 * runnable.
 */
package app.activity;

import android.os.Handler;
import android.os.Looper;

import logging.Logger;

class UuidSelectionHandler implements StorageHelper.UuidCallback
{
    final DialogButtonListener owner;

    UuidSelectionHandler(DialogButtonListener owner)
    {
        this.owner = owner;
    }

    @Override
    public void onUuidSelected(String uuid)
    {
        owner.volumes.remove(uuid);
        Logger.debug("StorageHelper", "selected uuid=" + uuid + ",remains=" + owner.volumes.size());
        if (owner.volumes.size() > 0)
        {
            Handler initHandler = new Handler(Looper.getMainLooper());
            initHandler.postDelayed(new RetryDialogRunnable(this), 500);
        }
        else
        {
            owner.onDone.run();
        }
    }
}
