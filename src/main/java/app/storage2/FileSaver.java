/*
 * Background thread that writes byte arrays to files. save() queues a request tagged with a new
 * generation number. The thread's handler writes the request to a temporary file and renames that
 * file over the target. cancel() bumps the generation, drops queued requests and interrupts a
 * write in progress. A request whose number no longer matches is then skipped, or its temporary
 * file is not renamed. writeAtomic() performs the same temp-then-rename write synchronously on the
 * caller's thread. The generation counter and the writing flag are shared between callers and the
 * worker, and the object's lock guards them.
 */
package app.storage2;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;

import app.fs.FileOps;
import app.fs.StreamUtils;
import logging.Logger;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import lib.exception.LException;

public class FileSaver extends HandlerThread
{
	public FileSaver(String name)
	{
		super(name, Process.THREAD_PRIORITY_BACKGROUND);
		// The thread must be running before getLooper() is used, so start() comes before the
		// handler is built.
		start();
		handler = new Handler(getLooper()) {
			@Override
			public void handleMessage(Message msg)
			{
				if (msg.what == 0) {
					final Object[] args = (Object[]) msg.obj;
					// Clearing obj drops the message's reference to the path and data array once
					// they have been taken out.
					msg.obj = null;
					doWrite((String)args[0], (byte[])args[1], (Integer)args[2]);
				}
			}
		};
	}

	public synchronized void save(String filePath, byte[] data)
	{
		// Every later save() or cancel() makes this number stale, so when several saves are queued
		// only the last one is written to its target.
		int req = ++generation;
		handler.sendMessage(handler.obtainMessage(0, new Object[]{ filePath, data, req }));
	}

	public synchronized void cancel()
	{
		++generation;
		handler.removeMessages(0);
		if (writing) {
			interrupt();
			Logger.debug(getName(), "cancelSave");
		}
	}

	public synchronized boolean isWriting()
	{
		return writing;
	}

	/** write the buffer into file, throw LException if error occurred */
	public static void writeAtomic(String filePath, byte[] bufferToBeWritten) throws LException
	{
		FileOutputStream os = null;
		try {
			// The "__" suffix differs from the "_" suffix doWrite uses, so a synchronous write and
			// a background write to the same path use different temporary files.
			final String tmpFile = filePath + "__";
			try {
				os = new FileOutputStream(tmpFile);
				if (bufferToBeWritten != null) {
					os.write(bufferToBeWritten);
				}
				os.close();
				os = null;

				FileOps.renamePath(tmpFile, filePath);
			}
			catch (Exception | OutOfMemoryError ex) {
				Logger.error(ex);
				throw LException.wrap(ex);
			}
		}
		finally {
			if (os != null) {
				StreamUtils.closeQuietly(os);
			}
		}
	}

	/** writes into a temporary file, then renames it unless the request was canceled meanwhile */
	private void doWrite(String filePath, byte[] bufferToBeWritten, int req)
	{
		synchronized (FileSaver.this) {
			// A request that went stale while queued is dropped before any file is opened, and the
			// writing flag stays false.
			if (req != generation) {
				Logger.debug(getName(), "canceled: " + filePath);
				return;
			}

			writing = true;
		}

		Logger.debug(getName(), "start: " + filePath);
		long start = System.currentTimeMillis();

		boolean saved = false;
		int total = 0;
		FileOutputStream os = null;
		FileChannel fch = null;
		try {
			final String tmpFile = filePath + "_";
			os = new FileOutputStream(tmpFile);
			ByteBuffer buffer;
			if (bufferToBeWritten != null) {
				total = bufferToBeWritten.length;
				buffer = ByteBuffer.wrap(bufferToBeWritten);
				fch = os.getChannel();
				while (buffer.remaining() > 0) {
					fch.write(buffer);
				}
				fch.close();
				fch = null;
			}
			os.close();
			os = null;

			// Thread.interrupted() both reads and clears the flag; either an interrupt from
			// cancel() or a changed generation leaves the temporary file unrenamed.
			boolean cancel = Thread.interrupted();
			if (!cancel) {
				synchronized (this) {
					cancel = (req != generation);
				}
			}
			if (!cancel) {
				FileOps.renamePath(tmpFile, filePath);
				saved = true;
			}
		}
		catch (Exception | OutOfMemoryError ex) {
			Logger.error(ex);
		}
		finally {
			if (fch != null) {
				StreamUtils.closeQuietly(fch);
			}
			if (os != null) {
				StreamUtils.closeQuietly(os);
			}
		}

		// Clears any interrupt that arrived after the check so it cannot cut short the next queued
		// write.
		Thread.interrupted();
		long elapsed = (System.currentTimeMillis() - start);
		Logger.debug(getName(), "end: " + filePath + " : " + saved + "," + total + "," + elapsed + "ms");

		synchronized (this) {
			writing = false;
		}
	}

	@Override
	public void run()
	{
		Logger.debug(getName(), "started: " + this);
		long start = System.currentTimeMillis();
		super.run();
		long elapsed = (System.currentTimeMillis() - start);
		Logger.debug(getName(), "finished: " + this + ", runningTime=" + elapsed + "ms");
	}

	private int generation = 0;
	private boolean writing;
	private final Handler handler;
}
