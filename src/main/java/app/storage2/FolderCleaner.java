/*
 * Lazily created background thread that empties app folders on request. requestClean() posts a
 * "type:code" string to the thread's handler. cleanFolder() parses that string and deletes the
 * files in both the internal and the external directory for the code. Requests are handled one at
 * a time, in the order they are posted.
 */
package app.storage2;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;

import app.application.LApplication;

import logging.Logger;
import app.storage.StorageUtils;

import lib.exception.LException;

public class FolderCleaner extends HandlerThread
{
	/** format: "type:code", type is "data" or "cache" */
	public void requestClean(String type_code)
	{
		handler.sendMessage(handler.obtainMessage(0, type_code));
	}

	public static FolderCleaner getInstance()
	{
		if (instance == null) {
			instance = new FolderCleaner();
		}

		return instance;
	}

	protected FolderCleaner()
	{
		super("LFolderCleaner", Process.THREAD_PRIORITY_BACKGROUND);
		start();
		handler = new Handler(getLooper()) {
			@Override
			public void handleMessage(Message msg)
			{
				if (msg.what == 0) {
					cleanFolder((String)msg.obj);
				}
			}
		};
	}

	private void cleanFolder(String req)
	{
		Logger.debug(this, "started: req=" + req);
		long start = System.currentTimeMillis();
		if (req != null) {
			// With "cache:thumbs" the split yields type "cache" and code "thumbs"; text after a
			// second colon is ignored, and a string without a colon gives fewer than two parts, so
			// nothing is deleted.
			String[] type_code = req.split(":");
			if (type_code.length >= 2) {
				final String type = type_code[0];
				final String code = StorageUtils.sanitizeFileName(type_code[1]);
				// The code is sanitized first, and an empty result stops the request before any
				// directory lookup.
				if (!code.isEmpty()) {
					if ("data".equals(type)) {
						// In the data branch each location has its own try, so a failure on the
						// internal directory still lets the external one be cleaned.
						try {
							StorageUtils.deleteFilesInDirectory(StorageUtils.getInternalFilesDirectory(LApplication.getContext(), code, null, false));
						}
						catch (LException ex) {
							Logger.error(ex);
						}
						try {
							StorageUtils.deleteFilesInDirectory(StorageUtils.getExternalFilesDirectory(LApplication.getContext(), code, null, false));
						}
						catch (LException ex) {
							Logger.error(ex);
						}
					}
					else if ("cache".equals(type)) {
						StorageUtils.deleteFilesInDirectory(StorageUtils.getInternalCacheDirectory(LApplication.getContext(), code, null, false));
						try {
							 StorageUtils.deleteFilesInDirectory(StorageUtils.getExternalCacheDirectory(LApplication.getContext(), code, null, false));
						}
						catch (LException ex) {
							Logger.error(ex);
						}
					}
				}
			}
		}

		Logger.debug(this, "finished: req=" + req + ",elapsed=" + (System.currentTimeMillis() - start) + "ms");
	}

	private static FolderCleaner instance;
	private final Handler handler;
}
