package app.storage2;

import android.content.Context;
import android.os.Message;

import app.fs.FileOps;
import logging.Logger;
import app.storage.StorageUtils;

import java.io.File;

import lib.exception.LException;
import lib.exception.LFileNotFoundException;

/**
 * Periodically saves provider data to a file in the autosave data directory, writing on a
 * FileSaver thread when called from the handler.
 */
public class AutoFileSaver implements WeakHandler.MessageListener
{
	/** your data source must implement this */
	public interface DataProvider
	{
		/** return data for auto-save file, throw LException to stop saving, return null to stop but don't report the error */
		SaveData getAutoFileSaverData() throws LException;
	}

	public static class SaveData
	{
		public SaveData(byte[] bytes, Object extra)
		{
			this.bytes = bytes;
			this.extra = extra;
		}
		public byte[] bytes;
		public Object extra;
	}

	public AutoFileSaver(Context context, DataProvider dataSource)
	{
		this.context = context;
		this.dataSource = dataSource;
	}

	/** specify the auto-file name and save-delay-time in millis. auto-save is disabled if not called */
	public synchronized void configure(String fileName, int saveDelay)
	{
		this.fileName = fileName;
		this.saveDelay = saveDelay;
	}

	/** cancel any pending operations, auto-save is disabled after call. use deleteFile() to remove the existing auto-file */
	public synchronized void reset()
	{
		cancelPending();
		fileName = null;
		saveDelay = 0;
	}

	/** if you need to stop the saver but allow to resume later on, use this pause() */
	public synchronized void pause(boolean immediateSave)
	{
		// Passing true returns at once without touching the schedule; only false stops the timer
		// and saves now.
		if (immediateSave) {
			return;
		}
		if (isConfigured()) {
			handler.removeMessages(0);
			// Called with false so no new timer is queued; resume() restarts it only if a save had
			// been scheduled.
			saveInternal(false);
			Logger.debug(TAG, "paused");
		}
	}

	/** call this method to resume the saver if it was paused earlier */
	public synchronized void resume()
	{
		if (isConfigured() && scheduled) {
			handler.sendEmptyMessageDelayed(0, saveDelay);
			Logger.debug(TAG, "resumed");
		}
	}

	/** cancel any pending operations and delete the existing auto-save file */
	public void deleteFile()
	{
		String f;
		synchronized (this) {
			if (!isConfigured()) {
				return;
			}
			cancelPending();
			// Stops a background write in progress so it cannot rename its temp file over the path
			// after it is deleted.
			saver.cancel();
			f = fileName;
		}

		try {
			FileOps.deletePath(StorageUtils.getDataDir(context, SAVE_DIR, f));
		}
		catch (LException ignored) {
		}
	}

	/** save immediately on the calling thread, returns the extra object of the saved data or null if there was no data */
	public Object saveNow() throws LException
	{
		String f;
		synchronized (this) {
			// Clears the dirty flag and stops pending background work so an older background write
			// cannot land over this newer synchronous one.
			cancelPending();
			saver.cancel();
			f = fileName;
		}

		try {
			long start = System.currentTimeMillis();
			Logger.debug(TAG, "saveNow: start");

			SaveData data = dataSource.getAutoFileSaverData();
			if (data == null) {
				Logger.debug(TAG, "saveNow: no data");
				return null;
			}

			// Runs on the caller's thread; the file name is read under the lock, but the data is
			// fetched outside it.
			FileSaver.writeAtomic(StorageUtils.getDataDir(context, SAVE_DIR, f), data.bytes);
			long end = System.currentTimeMillis();
			Logger.debug(TAG, "saveNow: end: " + (end - start) + "ms");
			return data.extra;
		}
		catch (LException ex) {
			Logger.error(ex);
			Logger.error(TAG, "saveNow: error");
			throw ex;
		}
	}

	/** clear the pending/scheduled save operations and release the handler and the background saver thread */
	public synchronized void release()
	{
		// After this the handler delivers no more saves and the writer thread stops; the object is
		// not meant to be reused.
		handler.clearListener();
		saver.quit();
	}

	/** set to `true` before any change to data, set back to `false` after finishing saving */
	public synchronized void setDirty(boolean dirty)
	{
		this.dirty = dirty;
	}

	/** schedule a save operation after the configured delay */
	public synchronized void schedule()
	{
		// Does nothing while a save is already scheduled, so repeated calls do not push the save
		// later.
		if ((!scheduled) && isConfigured()) {
			scheduled = true;
			handler.removeMessages(0);
			handler.sendEmptyMessageDelayed(0, saveDelay);
		}
	}

	/** cancel pending operations */
	public synchronized void cancelPending()
	{
		scheduled = false;
		dirty = false;
		handler.removeMessages(0);
	}

	/** cancel the pending save and schedule it again after the given delay */
	public synchronized void reschedule(int delayMillis)
	{
		if (isConfigured()) {
			handler.removeMessages(0);
			handler.sendEmptyMessageDelayed(0, delayMillis);
			Logger.debug(TAG, "reschedule");
		}
	}

	/** return file path of the auto-save file, throws LFileNotFoundException if auto-file-saver is disabled */
	public String getFilePath() throws LFileNotFoundException
	{
		String f;
		synchronized (this) {
			if (!isConfigured()) {
				throw new LFileNotFoundException(null);
			}
			f = fileName;
		}
		return StorageUtils.getDataDir(context, SAVE_DIR, f);
	}

	/** no auto-save file if the data was never saved or the saved data was deleted... */
	public long getLastModified()
	{
		String f;
		synchronized (this) {
			if (!isConfigured()) {
				return 0;
			}
			f = fileName;
		}

		final File file = new File(StorageUtils.getDataDir(context, SAVE_DIR, f));
		if (file.exists() && (file.length() > 0)) {
			return file.lastModified();
		}

		return 0;
	}

	/** interface for saving */
	@Override
	public void onMessage2(WeakHandler owner, Message msg)
	{
		if (msg.what == 0) {
			// Timer saves always queue the next run, so once scheduled, saving continues every
			// saveDelay until the schedule is cancelled.
			saveInternal(true);
		}
	}

	private synchronized void saveInternal(boolean reschedule)
	{
		if (!isConfigured()) {
			Logger.debug(TAG, "save: disabled");
			return;
		}
		try {
			do {
				// Skipping is fine: dirty stays true, so a later run saves the change.
				if (!dirty) {
					Logger.debug(TAG, "save: no change after last save");
					break;
				}

				// While the previous write is still running, this run is skipped instead of
				// queueing a second write.
				if (saver.isWriting()) {
					Logger.debug(TAG, "save: the previous write operation was not finished");
					break;
				}

				Logger.debug(TAG, "save: start");
				SaveData data = dataSource.getAutoFileSaverData();
				if (data == null) {
					dirty = false;
					Logger.debug(TAG, "save: no data");
					break;
				}
				saver.save(StorageUtils.getDataDir(context, SAVE_DIR, fileName), data.bytes);
				// Cleared only after handing off the data; a failed background write is not
				// retried unless setDirty(true) is called again.
				dirty = false;
				Logger.debug(TAG, "save: end");
			}
			while (false);
		}
		catch (LException ex) {
			Logger.error(ex);
			Logger.error(TAG, "save: error");
		}
		finally {
			// Queued even after an error, so one failed provider call does not stop auto-saving.
			if (reschedule) {
				handler.sendEmptyMessageDelayed(0, saveDelay);
			}
		}
	}

	private boolean isConfigured()
	{
		// Auto-save needs a name, a positive delay and a data source; configure() with delay 0
		// disables it.
		return (fileName != null) && (saveDelay > 0) && (dataSource != null);
	}

	private final Context context;
	private final DataProvider dataSource;
	private final WeakHandler handler = new WeakHandler(this);
	private boolean scheduled = false;
	private boolean dirty = false;

	private final FileSaver saver = new FileSaver("FileSaver");
	private String fileName;
	private long saveDelay;

	private static final String TAG = "LAutoFileSaver";
	private static final String SAVE_DIR = "autosave";
}
