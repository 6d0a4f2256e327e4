/*
 * Holds one bitmap that is made lazily by the subclass's createBitmap on a background task run by
 * a dialog, and released through recycle. A second load while a holder exists only fires the
 * callback, and the callback otherwise fires when the dialog is dismissed.
 */
package app.image;

import android.content.Context;
import android.graphics.Bitmap;

import logging.Logger;
import lib.image.bitmap.BitmapHolder;
import lib.widget.BaseDialog;

public abstract class BitmapSession {
	private BitmapHolder bitmap;

	/**
	 * Releases the held bitmap and clears the holder, so the next load decodes again.
	 */
	public final void recycle() {
		BitmapHolder bm = this.bitmap;
		if (bm != null)
			bm.releaseBitmap();
		bitmap = null;
	}

	public final Bitmap getBitmap() {
		BitmapHolder bm = this.bitmap;
		return (bm != null)? bm.getBitmap(): null;
	}

	public final boolean hasBitmap() {
		BitmapHolder bm = this.bitmap;
		return ((bm != null) && bm.hasBitmap());
	}

	protected abstract Bitmap createBitmap();

	public final void load(Context context, boolean cancelable,
			final DoneCallback callback) {
		if (this.bitmap != null) {
			// Already loaded: report completion right away
			if (callback != null) {
				try {
					callback.onDone();
				} catch (Exception ex) {
					Logger.error(ex);
				}
			}
			return;
		}

		final BitmapHolder holder = new BitmapHolder(context);
		// The holder is stored before the background work starts, so a repeated load in the
		// meantime takes the early-return path instead of decoding twice.
		this.bitmap = holder;
		BaseDialog dialog = new BaseDialog(context);
		dialog.setCancelable(cancelable);
		dialog.setDismissCallback(new BaseDialog.DismissCallback() {
			@Override
			public void onDismiss(BaseDialog dlg) {
				if (callback != null) {
					try {
						callback.onDone();
					} catch (Exception ex) {
						Logger.error(ex);
					}
				}
			}
		});
		dialog.runInBackground(new Runnable() {
			@Override
			public void run() {
				holder.setBitmap(createBitmap());
				// If recycle or a newer load replaced the holder while createBitmap ran, nothing
				// else refers to this holder, so its fresh bitmap is released at once.
				if (bitmap != holder)
					holder.releaseBitmap();
			}
		});
	}

	/**
	 * To be called after the bitmap is (re)loaded.
	 */
	public interface DoneCallback {
		public void onDone();
	}
}
