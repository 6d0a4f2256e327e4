/*
 * Sets the current image as the wallpaper. execute writes it to a share directory in the
 * background and builds a provider URI for it. When that dialog closes with a URI, the system
 * crop-and-set screen opens. If it cannot start, a dialog offers to set the bitmap directly in the
 * background. pendingUri3 carries the URI from the background step to the dismiss callback.
 */
package app.activity;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import app.provider.LShareProvider;
import logging.Logger;
import app.resources3.DrawableIds;
import app.storage.StorageUtils;
import app.stringkeys.ResourceUtils;

import errno.Errno;

import java.io.File;

import lib.exception.LErrnoException;
import lib.exception.LException;
import lib.image.bitmap.LBitmapCodec;
import lib.widget.AlertDialogController;
import lib.widget.BaseDialog;
import lib.widget.ErrorReports;

public class SaveWallpaperMethod extends BaseImageSaver {
	
	/**
	 * Cleared at the start of each run, so a failed save leaves it null and no crop screen opens.
	 */
	private Uri pendingUri3 = null;
	
	public SaveWallpaperMethod(Context context) {
		super(context, "SaveMethodWallpaper", 385, DrawableIds.ic_wallpaper);
	}
	
	/**
	 * Blocks while the wallpaper manager applies the bitmap, so it runs off the main thread. On
	 * failure it shows an error and returns before clearing the saved file.
	 */
	private void setWallpaper() {
		Bitmap bitmap = getBitmap();
		
		try {
			WallpaperManager wallpaperManager = WallpaperManager.getInstance(getContext());
			wallpaperManager.setBitmap(bitmap);
		} catch (Exception e) {
			Logger.error(e);
			
			ErrorReports.showError(getContext(), 407, LException.wrap(e), false);
			return;
		}
		
		clearSavedFile();
		
		showMessage(400, null);
	}
	
	private Uri createWallpaperUri(String mode, String slot, String outDir) throws LException {
		// The file name is fixed apart from the format suffix, so each save in the same directory
		// replaces the last. The current time is passed to the URI builder.
		final String fileName = "wallpaper" + getFormatName();
		LBitmapCodec.saveBitmap(getBitmap(), (outDir + "/" + fileName), getFormat(), getQuality(), getBackgroundColor(), getExifData());
		
		return LShareProvider.buildUri(mode, slot, System.currentTimeMillis(), fileName);
	}
	
	/**
	 * Any LException in the external attempt, including an unwritable directory or a failed write,
	 * causes a retry in internal storage; a failure there reaches the caller.
	 */
	private Uri prepareShareUri() throws LException {
		Uri uri1;
		
		/* try external files share-directory */
		try {
			String externalFilesDir = StorageUtils.getExternalFilesDirectory(getContext(), "share", null, true);
			
			File shareDir = new File(externalFilesDir);
			if (!shareDir.canWrite()) {
				throw new LErrnoException(Errno.EPERM, "not writable path: " + externalFilesDir);
			}
			
			uri1 = createWallpaperUri("e", "share", externalFilesDir);
		} catch (LException e) {
			/* fall back to internal files share-directory */
			uri1 = createWallpaperUri("i", "share", StorageUtils.getInternalFilesDirectory(getContext(), "share", null, true));
		}
		
		if (uri1 == null) throw new LException("uri == null");
		return uri1;
	}
	
	private void cropAndSetWallpaper() {
		Logger.error(getName(), "try CropAndSetWallpaperIntent: uri=" + pendingUri3);
		
		// Completion is signalled before the crop activity starts, whatever happens next.
		notifyCompleted();
		
		try {
			WallpaperManager wallpaperManager = WallpaperManager.getInstance(getContext());
			Intent cropAndSetWallpaperIntent = wallpaperManager.getCropAndSetWallpaperIntent(pendingUri3);
			getContext().startActivity(cropAndSetWallpaperIntent);
			
			clearSavedFile(); completeWithUri(null);
			
			deleteSavedFile();
		} catch (Exception e) {
			Logger.error(e);
			
			Context context = getContext();
			AlertDialogController dialog = new AlertDialogController(context);
			dialog.setMessage(ResourceUtils.getString(context, 391));
			dialog.setButtonText(1, ResourceUtils.getString(context, 52));
			dialog.setButtonText(0, ResourceUtils.getString(context, 54));
			
			// Array holder lets the button listener tell the close listener that the fallback path
			// took over deleting the file.
			final boolean[] isSetWallpaperAsync = { false };
			
			dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
				@Override
				public void onClick2(AlertDialogController dialog, int which) {
					dialog.dismiss3();
					
					if (which == 0) {
						isSetWallpaperAsync[0] = true;
						setWallpaperAsync();
					}
				}
			});
			
			dialog.setCloseListener(new AlertDialogController.OnCloseListener() {
				@Override
				public void onClose(AlertDialogController dialog) {
					// The file is deleted as the dialog closes unless the direct set was chosen,
					// which deletes it itself.
					if (!isSetWallpaperAsync[0]) deleteSavedFile(); } /* delete wallpaper */
			});
			
			dialog.show();
		}
	}
	
	/**
	 * The file is deleted after setWallpaper returns, whether it succeeded or not.
	 */
	private void setWallpaperAsync() {
		Logger.error(getName(), "try setBitmap");
		BaseDialog dialog = new BaseDialog(getContext());
		dialog.runInBackground(new Runnable() {
			@Override
			public void run() {
				setWallpaper(); /* blocked */
				deleteSavedFile(); /* delete wallpaper */
			}
		});
	}
	
	/**
	 * Returns at once when the image exceeds the size limit. The dialog cannot be cancelled, so
	 * the dismiss callback runs after the background save and opens the crop screen only if a URI
	 * was produced.
	 */
	@Override
	public void execute() {
		if (!isWithinSizeLimit()) return;
		
		pendingUri3 = null;
		
		BaseDialog dialog = new BaseDialog(getContext());
		dialog.setCancelable(false);
		dialog.setDismissCallback(new BaseDialog.DismissCallback() {
			@Override
			public void onDismiss(BaseDialog dialog) {
				if (pendingUri3 != null) cropAndSetWallpaper();
			}
		});
		dialog.runInBackground(new Runnable() {
			@Override
			public void run() {
				try {
					pendingUri3 = prepareShareUri();
				} catch (LException e) {
					Logger.error(e);
					ErrorReports.showError(getContext(), 404, e, true);
				}
			}
		});
	}
}
